/*
 * A ring hazard that grows over leadIn steps, holds for duration steps, fades over falloff steps
 * and then destroys itself. It hits the player on contact with its tube. A negative duration stops
 * the timer after growth, so the ring stays and keeps hitting.
 */
package game;

import com.jogamp.opengl.GL2;

import game.particles.Particle;
import game.particles.Smash;

import graphics.BlendMode;
import graphics.GFX;

import util.Calc;
import util.V3D;

public class EelTorus extends Entity implements Particle {
	
	private short leadIn;
	private short duration;
	private short falloff;
	private int timer;
	private V3D z;
	
	private float targetMajorRadius;
	private float targetMinorRadius;
	private float majorRadius;
	private float minorRadius;
	
	public EelTorus( V3D pos, V3D z, float minorRadius, float majorRadius, int leadIn, int duration, int falloff ) {
		super( pos, 256 );
		
		color = new float[] { 1, 0.5f, 1, 1 };
		bm = BlendMode.ADD_RGB;

		this.leadIn = (short) leadIn;
		this.duration = (short) duration;
		this.falloff = (short) falloff;
		timer = 0;
		this.z = z;
		this.majorRadius = 0;
		this.minorRadius = 0;
		
		targetMinorRadius = minorRadius;
		targetMajorRadius = majorRadius;
		
		// With no lead-in, step never sets the radii, so they start at full size.
		if ( leadIn == 0 ) {
			this.majorRadius = majorRadius;
			this.minorRadius = minorRadius;
		}
		
	}

	@Override
	public void step() {
		super.step();
		
		if ( duration >= 0 || timer < leadIn ) {
			timer ++;
			if ( timer <= leadIn ) {
				minorRadius = targetMinorRadius * timer / leadIn;
				majorRadius = targetMajorRadius * timer / leadIn;
			} else if ( timer > leadIn + duration + falloff ) {
				destroy();
			}
		}

		if ( timer < leadIn + duration || duration < 0 ) {
			// Finds the point on the ring's centre circle nearest the player: the direction to the
			// player, flattened into the plane perpendicular to z and scaled to majorRadius.
			V3D flat = Player.me.pos.clone().sub( pos ).normalize();
			flat.add( z, - z.dot( flat ) );
			flat.normalize();
			flat.multiply( majorRadius );
			flat.add( pos );
			float r = (float) ( Player.me.radius * .75 + minorRadius );
			if ( !Player.me.isInvulnerable() && flat.sqDistance( Player.me.pos ) < r * r ) {
				new Smash( flat.clone(), GFX.MAGENTA, 10 );
				// Knockback points outward from the ring's centre through the contact point.
				Player.me.hit( 10, flat.clone().sub( pos ).normalize(), 6 );
			}
		}
		

	}
	

	@Override
	public void render() {
		
		GL2 gl = GFX.gl;
		
		if ( bm != null ) {
			bm.set();
		}
		
		gl.glPushMatrix();
		gl.glTranslated( pos.x(), pos.y(), pos.z() );
		GFX.transformInto( z );
		
		// Alpha fades linearly during falloff; with leadIn 16, duration 128, falloff 16 and timer
		// 152, cm is 0.5.
		float cm = 1 - Calc.limit( (float) ( timer - duration - leadIn ) / falloff, 0, 1 );
		
		gl.glColor4f(  color[ 0 ], color[ 1 ], color[ 2 ], color[ 3 ] * cm );
		
		gl.glDisable( GL2.GL_LIGHTING );

		gl.glEnable( GL2.GL_TEXTURE_GEN_S );
		gl.glEnable( GL2.GL_TEXTURE_GEN_T );
		gl.glTexGeni( GL2.GL_S, GL2.GL_TEXTURE_GEN_MODE, GL2.GL_NORMAL_MAP );
		gl.glTexGeni( GL2.GL_T, GL2.GL_TEXTURE_GEN_MODE, GL2.GL_NORMAL_MAP );
		
		GFX.tex( "alphaCircle64" ).enable( 0 );
		gl.glMatrixMode( GL2.GL_TEXTURE );
		gl.glPushMatrix();
		// Normal-map texture coordinates run from -1 to 1, and the texture matrix maps them to 0
		// to 1 for the circle texture.
		gl.glTranslatef( 0.5f, 0.5f, 0 );
		gl.glScalef( 0.5f, 0.5f, 1 );

		GFX.glut.glutSolidTorus( minorRadius, majorRadius, 8, 16 );

		gl.glPopMatrix();
		gl.glMatrixMode( GL2.GL_MODELVIEW );
		
		GFX.texDisable();

		gl.glPopMatrix();
		
		gl.glDisable( GL2.GL_TEXTURE_GEN_S );
		gl.glDisable( GL2.GL_TEXTURE_GEN_T );

		gl.glEnable( GL2.GL_LIGHTING );

		if ( bm != null ) {
			BlendMode.NORMAL.set();
		}
		
	}

}
