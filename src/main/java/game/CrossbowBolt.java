/*
 * Flies a crossbow bolt that sweeps each step from pos to pos + speed, first against the player
 * and then against the attack targets, dealing 3 damage to the first one it meets other than its
 * parent and then vanishing. Hitting world geometry instead lodges it: it stops colliding, rides
 * the geometry's speed and fades out by blinking over 60 steps before destroying itself.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Particle;
import game.particles.Smash;

import graphics.BlendMode;
import graphics.GFX;
import graphics.Model;

import main.Scene;

import mechanics.AttackTarget;
import mechanics.BlockingCurseShape;

import util.Calc;
import util.V3D;

public class CrossbowBolt extends SphereEntity implements Particle
{
	static Model crossbowBoltModel = StaticModel.procureStaticModel("crossbowBolt.obj");
	static Model crossbowBoltGlowModel = StaticModel.procureStaticModel("crossbowBoltGlow.obj");
	static
	{
		// The glow mesh is drawn in one additive colour set in render, so its materials are off.
		crossbowBoltGlowModel.useMaterials = false;
	}
	
	public final Entity parent;
	public Entity lodgeGeometry = null; 
	/**
	 * Negative while flying; after lodging it counts from 0 to 1 in steps of 1/60.
	 */
	public float fadeTimer = -1;
	public float fadeBlink = 0;		// Used when dying, and then not rendered at random pseudo-intervals

	public CrossbowBolt(V3D pos, V3D speed, Entity parent, float scale)
	{
		super(pos, 65536);
		World.me.addCollisionListener(this);
		z = (speed.clone().normalize());
		this.speed.set(speed);
		this.parent = parent;
		
		this.scale = scale;
		radius = 0.02f * scale;
		
		Audio.play("bow", pos, 1.0, speed, 1.5 + Math.random() * 0.2);
	}
	
	@Override
	public void step()
	{
		super.step();
		if(fadeTimer >= 0)
		{
			// fadeBlink advances faster as fadeTimer grows, and render hides the bolt when it
			// exceeds 1 - fadeTimer / 2. At 0 the bolt never hides, and at fadeTimer 0.5 it hides
			// whenever fadeBlink is above 0.75.
			fadeBlink = (fadeBlink + fadeTimer / 2) % 1;
			if(lodgeGeometry != null)
				speed.set(lodgeGeometry.speed);
			fadeTimer += 1f / 60;
			if(fadeTimer >= 1.0)
			{
				destroy();
			}
		}
		else
		{
			z.set(speed).normalize();
			double g = World.me.getGround(pos);
			// No ground under the bolt means it has left the world.
			if(g <= -Double.MAX_VALUE)
				destroy();
			else if(Player.me.collisionRoundedCylinder(this, pos.clone(), V3D.ZERO, radius, pos.clone().add(speed), V3D.ZERO, radius, 0.0, 0, false, (byte) -1))
				hit(Player.me);
			else
			{
				// Only the first target hit counts; hit destroys the bolt.
				for(SphereEntity e : AttackTarget.getTargets())
				{
					if(e != parent &&
							e.collisionRoundedCylinder(this, pos.clone(), V3D.ZERO, radius, pos.clone().add(speed), V3D.ZERO, radius, 0.0, 0, false, (byte) -1))
					{
						hit(e);
						break;
					}
				}
			}
		}
	}
	
	@Override
	public void render()
	{
		if(fadeBlink > 1 - fadeTimer / 2)
			return;
		GL2 gl = GFX.gl;
		gl.glPushMatrix();
			V3D p = iPos();
		    gl.glTranslated(p.x(), p.y(), p.z());
		    GFX.transformInto(z);
		    gl.glScalef(scale, scale, scale);
		    crossbowBoltModel.render();
		    
		    // Lighting and depth writes are off so the additive glow neither shades nor hides what
		    // lies behind it; both are restored after.
		    gl.glDisable(GL2.GL_LIGHTING);
		    gl.glColor3f(0.5f + Calc.patrol(Scene.sixtystage / 30f, 0.5f), 
		    		0.25f + Calc.patrol(Scene.sixtystage * 0.75f / 30f, 0.75f), 
		    		Calc.patrol(Scene.sixtystage / 60f, 0.25f));
		    BlendMode.ADD_RGB.set();
		    gl.glDepthMask(false);
		    crossbowBoltGlowModel.render();
		    gl.glDepthMask(true);
		    BlendMode.NORMAL.set();
		    gl.glEnable(GL2.GL_LIGHTING);
		gl.glPopMatrix();
	}
	
	@Override
	public boolean sphereEntityCollide(SphereEntity other)
	{
		hit(other);
		return false;
	}

	private void hit(SphereEntity other)
	{
		// The shooter is immune; damage goes through Player.hit and Target.hit, whichever ones
		// other supports.
		if(other != parent)
		{
			final float IMPULSE_MULTIPLICATOR = 1;
			final float DAMAGE = 3;
			new Smash(pos.clone(), GFX.RED, DAMAGE);
			if(other instanceof Player)
				((Player)other).hit(DAMAGE, speed, IMPULSE_MULTIPLICATOR);
			if(other instanceof AttackTarget.Target)
				((AttackTarget.Target)other).hit(DAMAGE, speed, IMPULSE_MULTIPLICATOR);
			destroy();
		}
	}
	
	@Override
	public void collide(Entity geometry,
			V3D referencePoint, V3D referenceSpeed,
			V3D normal, double spin, double referenceRadius,
			double friction, int soundParam, byte topologyLevel, byte passIndex)
	{
		// Curse shapes don't stop the bolt.
		if(geometry instanceof BlockingCurseShape)
			return;
		lodge(referencePoint, geometry);
	}

	private void lodge(V3D referencePosition, Entity geometry)
	{
		// Only the first contact lodges; later collide calls leave pos and the timer alone.
		if(fadeTimer < 0)
		{
			lodgeGeometry = geometry;
			pos.set(referencePosition);
			if(lodgeGeometry != null)
				speed.set(lodgeGeometry.speed);
			else speed.set(V3D.ZERO);
			fadeTimer = 0;
			gravity = V3D.ZERO;
			// Stops world collisions so the lodged bolt isn't pushed out.
			World.me.removeCollisionListener(this);
			Audio.play("earth4", pos, 0.35, speed, 1.5 + Math.random() * 0.25);
		}
	}
}
