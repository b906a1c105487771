/*
 * An eye on an eel tail segment that opens and closes on command and can be damaged only while
 * open. On death it shakes and explodes for 45 steps, then turns its segment into a dead body.
 * Each step it eases its openness, resolves attack collisions and re-attaches itself to the
 * segment's surface before the base step runs.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.particles.Explosion;
import game.particles.Smash;

import graphics.GFX;
import graphics.Model;

import main.Scene;

import mechanics.AttackTarget;
import mechanics.RegisteredTerrain;

import util.Calc;
import util.V3D;

public class EelEye extends SphereEntity implements AttackTarget.Target {
	
	private static Model eyeModel = StaticModel.procureStaticModel( "curseTreeEye.obj" );
	
	private boolean shouldBeOpen;
	private float open;
	public final Eel.Tail segment;
	public final int direction;

	private float life;
	public final float maxLife = 6;

	public EelEye( Eel.Tail tail, int direction, double eelScale ) {
		// Starts recessed one eye radius below the segment's surface.
		super( adjustPos( new V3D(), tail, direction, - eelScale * 0.167 ), 1073741824 );
		gravity = V3D.ZERO;
		this.segment = tail;
		this.direction = direction;
		shouldBeOpen = false;
		open = 0;
		this.radius = 0.167 * eelScale;
		this.scale = (float) radius / 1.44f;
		
		mass = 0;
		
		life = maxLife;
		AttackTarget.add( this );
	}
	
	private static V3D adjustPos( V3D pos, Eel.Tail tail, int direction, double offset ) {
		
		pos.set( tail.m.pos );

		// The angle is direction × 120 degrees around the segment in its Y-Z plane, and r is the
		// surface distance plus offset.
		double d1 = direction * Math.PI * 2 / 3d;
		double r = 0.3294 * tail.m.getZScale() + offset;
		
		double h = Math.cos( d1 );
		double v = - Math.sin( d1 );
		
		pos.add( tail.m.getZVector(), h * r );
		pos.add( tail.m.getYVector(), v * r );
		
		return pos;
		
	}
	
	@Override
	public void step() {
		
		// Openness moves 1/15 per step toward the target, so a full open or close takes 15 steps.
		// A dead eye is forced open.
		if ( !shouldBeOpen && !( life <= 0 ) ) {
			if ( open > 0 ) {
				open -= 1f / 15;
				if ( open <= 0 ) {
					open = 0;
				}
			}
		} else { //open
			if ( open < 1 ) {
				open += 1f / 15;
				if ( open >= 1 ) {
					open = 1;
				}
			}
		}
		
		AttackTarget.collisions( this );

		speed.set( 0, 0, 0 );
		
		// Pushes the eye out by up to half its radius as it opens.
		adjustPos( pos, segment, direction, radius * open * 0.5 );
		
		super.step();
		
		speed.set( segment.m.speed );
		
		if ( life <= 0 ) {
			// Life keeps falling below zero as a death timer; at -45 the eye despawns.
			life -= 1;
			if ( life <= -45 ) {
				despawn();
			} else {
				if ( Scene.fourstage == 0 ) {
					new Explosion( adjustPos( new V3D(), segment, direction, radius ).add( V3D.unitRandom(), Math.random() * radius ), 1, true );
				}
			}
		}
		
	}
	
	@Override
	public void render() {
		GL2 gl = GFX.gl;
		
		gl.glPushMatrix();
		
		double hDir = Calc.dir( pos.x(), pos.y(), Player.me.pos.x(), Player.me.pos.y() );
		double hDist = Calc.dist( pos.x(), pos.y(), Player.me.pos.x(), Player.me.pos.y() );
		double vDir = Calc.dir( 0, pos.z(), hDist, Player.me.pos.z() );

		if ( life <= 0 ) {
			// A dying eye looks around at random, with the jitter growing from none to ±90 degrees
			// as life goes from 0 to -45.
			hDir += ( Math.random() - 0.5 ) * (float) Math.PI * ( - life / 45f );
			vDir += ( Math.random() - 0.5 ) * (float) Math.PI * ( - life / 45f );
		}
		
		V3D p = iPos();
		gl.glTranslated( p.x(), p.y(), p.z() );
		
		gl.glRotated( hDir * ( 180f / (float) Math.PI ), 0, 0, -1 );
		gl.glRotated( 90.0 - vDir * ( 180f / (float) Math.PI ), 0, -1, 0 );

		
		gl.glScalef( scale, scale, scale );
		eyeModel.render();
		gl.glPopMatrix();
		
	}
	
	@Override
	public AttackTarget.Hit hit( float damage, V3D impulse, double multiplicator ) {
		// A closed eye takes no damage.
		if ( !isOpen() ) {
			return AttackTarget.Hit.ARMORED;
		}
		if ( life > 0 ) {
			life -= damage;
			if ( life <= 0 ) {
				// The scream plays only on the hit that takes life to zero or below; later hits
				// return FALSE.
				Audio.play( "scream" + (int) ( 2 + 2*Math.random() ), pos, 0.8, speed, 1 );
			}
			return AttackTarget.Hit.TRUE;
		}
		return AttackTarget.Hit.FALSE;
	}

	@Override
	public float getLife() {
		return life;
	}

	@Override
	public float getMaxLife() {
		return maxLife;
	}

	@Override
	public void despawn() {
		Player.me.unsetTarget( this );
		segment.eyeDied();
		destroy();
		
		new Smash( pos.clone(), GFX.RED, 15 );

	}

	@Override
	public boolean isTargetable() {
		return true;
	}

	@Override
	public int getHardness() {
		return 3;
	}
	
	public float getOpen() {
		return open;
	}
	
	public boolean isOpen() {
		if ( open > 0 ) {
			return true;
		}
		return false;
	}
	
	@Override
	public boolean isHostile() {
		return isOpen();
	}
	
	@Override
	public boolean canCollideWith( Object other ) {
		return !( other instanceof RegisteredTerrain );
	}
	
	public void setOpen( boolean b ) {
		shouldBeOpen = b;
	}
	
}
