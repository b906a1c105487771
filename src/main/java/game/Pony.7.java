package game;

import audio.Audio;
import game.environment.World;
import game.particles.Smoke;
import game.particles.Spark;
import graphics.BlendMode;
import graphics.Bone;
import graphics.GFX;
import graphics.LightUser;

import java.awt.Color;
import java.util.ArrayList;
import main.Scene;
import mechanics.AbstractWorld;
import mechanics.CollisionNotifyable;
import mechanics.PonyData;
import mechanics.RegisteredTerrain;
import mechanics.Sonancy;
import mechanics.ThreePassCollisionListener;

import util.Calc;
import util.V3D;

public abstract class Pony extends SphereEntity implements LightUser, ThreePassCollisionListener
{
	protected ArrayList<CollisionNotifyable> collisionNotifyables = new ArrayList<>();
	LineTrail lastRainbowTrail;
	public V3D vX, vY, vZ;
	protected PonyData appearance;
	public float interp, wingInterp;
	protected V3D c5, c1, c4;
	protected double[] dirChangeQueue;
	protected float rollTime;
	protected float dodgeSpeedMultiplier = 1;
	
	
	//dodge
	protected boolean dodgeRoll;
	protected float[] rollAxis;
	protected float rollAmount;
	
	protected final AbstractWorld world;
	protected V3D targetVector;
	protected Sonancy sonancy;
	protected Bone back, master;
	protected float dashTimer;
	protected boolean dashOffensive;
	protected SphereEntity target;
	protected int state;
	public float frame, lastFrame;
	public float wingFrame;
	protected boolean flapping;
	protected float flapAccelerator;
	public float flapGauge;
	protected float flapGaugeDecrement = 1;
	private int dashLight = -1;
	/*States
	 * 8, 10 in the air
	 * 11 dodging
	 * 12 climbing
	 * 22 to 37 attacks
	 * */
	protected boolean isAttacking()
	{
		// Attack states are 22 to 37 inclusive.
		if(state < 22 || state >= 38)return false;
		return true;
	}
	protected boolean isInAir()
	{
		if(state == 8 || state == 10)
			return true;
		return false;
	}
	protected void resetDirQueue()
	{
		for(int i = 0; i < dirChangeQueue.length; ++i)
		{
			dirChangeQueue[i] = 0;
		}
	}
	//true if the animation crossed the given frame during the last step
	protected boolean framePassed(int frame)
	{
		// True only on the step that reaches the frame. For example, lastFrame 9.5 and frame 10
		// with frame 10 gives true; the next step (10 to 10.5) gives false.
		if(lastFrame < frame && this.frame >= frame)return true;
		return false;
	}
	@Override
	protected double getDistTolerance(V3D normal, byte topologyLevel, byte passIndex)
	{
		// The distance tolerance applies only in the first collision pass, and not while a dodge
		// roll still has time left.
		if(passIndex == 0 && (state != 11 || rollTime <= 0))
		{
			return this.distTolerance*z.dot(normal);
		}
		return 0;
	}
	public void addCollisionNotifyable(CollisionNotifyable object)
	{
		assert !collisionNotifyables.contains(object);
		collisionNotifyables.add(object);
	}
	public boolean removeCollisionNotifyable(CollisionNotifyable object)
	{
		return collisionNotifyables.remove(object);
	}
	@Override
	public void collide(Entity geometry, V3D referencePoint, V3D referenceSpeed,
		V3D normal, double spin, double referenceRadius, double friction, int soundParam, byte topologyLevel, byte passIndex)
	{
		//while climbing, treat steep surfaces as vertical walls
		if(state == 12 && normal.z() < .85 && normal.z() > 0)
		{
			double d = referencePoint.distance(pos);
			// Blends the contact depth toward the radius as the surface gets flatter. The normal
			// is then flattened to horizontal and the contact point moved behind pos along it, so
			// the pony meets an upright wall.
			d = d*(1-normal.z()) + radius*normal.z();
			normal = normal.clone().z(0).normalize();
			referencePoint = pos.clone().add(normal, -d);
		}
		V3D rest = referenceSpeed.clone();
		// Negative pass indices take every contact. Otherwise geometry above this pass's topology
		// level is skipped, and notifiers are never told about it.
		if(passIndex >= 0 && topologyLevel > passIndex)return;
		for(CollisionNotifyable c : collisionNotifyables)
		{
			c.notifyCollision(geometry, this, referencePoint, referenceSpeed, normal, referenceRadius, friction, topologyLevel, passIndex);
		}
		referenceSpeed = speed.clone().sub(referenceSpeed);
		// d is the approach speed into the surface. It is cancelled only when moving into it, or
		// when the surface faces against gravity (a floor), which also pulls off a separating
		// pony.
		double d = -normal.dot(referenceSpeed);
		double ng = normal.dot(gravity.clone().normalize());
		if(d > 0)normalLog += d;
		if(d > 0 || ng < -.1)
			speed.add(normal, d);
		// While grounded, a hit on a surface facing against z (a ceiling) halves the speed toward
		// the surface's own speed.
		if(gnd > 0 && passIndex != -1 && z.dot(normal) < -.75) speed.makeAverage(rest, .5);
		// Places the sphere exactly touching the contact.
		pos.set(referencePoint).add(normal, referenceRadius + radius);
		if(!(ng < -.1) && !(normal.dot(vZ) > .5))
		{
			//not a supporting surface
			speed.accelerateTowards(rest, Math.min(d, 1)*friction*frict/2);
		}
		else
		{
			double sp = referenceSpeed.len();
			if(passIndex != -1)
			{
				// Re-orients only if moving relative to the surface or if the normal differs from
				// z.
				if(sp > 0 || !z.equals(normal))
				if(gnd < 1 || normal.z() > z.z())//only set new z if it's support change or overriding some normal (i.e. a moving ramp)
				{
					if((geometry instanceof RegisteredTerrain.NoisyTerrain))
						sonancy = ((RegisteredTerrain.NoisyTerrain)geometry).getNoise(normal, soundParam);
					else sonancy = Sonancy.Default;
					restSpeed.set(rest);
					//set z now
					z = normal;
					// Nearly still: keep the current heading and rebuild a right-handed frame
					// around the new z. y is built first unless x is parallel to z, where the
					// cross product would vanish.
					if(sp < .02)
					{
						if(x.isMultipleOf(z))
						{
							x.setCross(y, z);
							y.setCross(z, x).normalize();
							x.setCross(y, z);
						}
						else
						{
							y.setCross(z, x);
							x.setCross(y, z).normalize();
							y.setCross(z, x);
						}
					}
					else
					{
						// Moving: face along the motion relative to the surface.
						x = referenceSpeed.clone().multiply(1/sp);
						y.setCross(z, x);
					}
					// Only on the first grounding step, so that a spinning platform turns the
					// facing. c5 keeps the old vX because vX is overwritten before vY needs it.
					if(spin != 0 && gnd != 1)
					{
						//rotate the facing by the surface's spin
						double h = Math.cos(spin);
						double v = -Math.sin(spin);
						c5.set(vX);
						vX.multiply(h).add(vY, v);
						vY.multiply(h).add(c5, -v);
					}
				}
				gnd = 1;
			}
			// Without steering input, floors facing against gravity brake harder. On a level floor
			// (ng = -1) the friction is 2.5 times as strong.
			speed.accelerateTowards(rest, Math.min(d, 1)*friction*frict*
				(1 + Math.pow(Math.max(0, -ng), 2)*(targetVector.isZero()?1.5:0)));
		}
	}
	protected void dash(boolean offensive)
	{
		dashOffensive = offensive;
		dashTimer = 0;
		flapping = true;
		wingFrame = 26;
		wingInterp = .15f;
		// -1 means no light is held. One light is requested per pony and reused by later dashes.
		if(dashLight == -1)
		{
			dashLight = GFX.requestLight(this, 1, 1);
			setDashLight();
		}
	}
	protected void dashBoost()
	{
		if(target != null)
		{
			//make pony face the target!
			c5.set(target.pos).sub(pos);
			// On the ground the turn stays in the surface plane.
			if(!isInAir())c5.add(z, -z.dot(c5));
			c5.normalize();
			vX.accelerateTowards(c5, .25);
			vY.setCross(vZ, vX).normalize();
			vZ.setCross(vX, vY);
		}
		speed.add(vX, 16);
		Audio.play("whoosh3", pos, 1, speed, appearance.isFilly?1.6:1);
	}
	protected void land()
	{
		if(state == 21)return;
		double relSp = speed.distance(restSpeed);
		if(isInAir())interp = .5f;
		if(relSp > 10)
		{
			setState(5);
			frame = 90;
		}
		else if(relSp > 2)
		{
			setState(4);
			frame = 44;
		}
		else
		{
			setState(0);
			frame = 0;
		}
		clop(2);
	}
	protected void flap(double strength)
	{
		Audio.play("flap", pos, 0.26f * strength - 0.1, speed, strength + Math.random()/8 + (appearance.isFilly?.7:0));
		flapGauge -= flapGaugeDecrement;
		if(flapGauge < 0)
			flapGauge = 0;
		flapAccelerator = 1;
	}
	protected void whoosh(int type)
	{
		String s;
		if(type == 0)
			s = "whoosh0";
		else if(type == 1)
			s = "whoosh1";
		else
			s = "whoosh2";
		Audio.play(s, pos, 0.3+0.1*Math.random(), speed, (appearance.isFilly?1.8:0.9)+0.2*Math.random());
	}
	protected void clop(int level)
	{
		// Footfalls sound only when well grounded or in air state 8.
		if(gnd < 0.89 && state != 8)return;
		String s = "minorClop";
		double mul = .95;
		if(level > 0)
		{
			Smoke smoke = spawnSmoke();
			smoke.speed.add(speed, .25).add(back.units[0][1], back.units[1][1], back.units[2][1]);
			smoke.duration *= 1 + smoke.color[2];
			if(level == 1)
			{
				s = "clop";
				mul = .85;
				smoke.maxAlpha = (float) .05f + smoke.color[2]/8;
			}
			else
			{
				s = "doubleClop";
				mul = 1;
				smoke.maxAlpha = (float) .25f + smoke.color[2]/4;
			}
			smoke.color[3] = smoke.maxAlpha;
		}
		// Pitch is divided by mul, so lighter steps sound higher.
		Audio.play(s + sonancy.soundIndex, pos, .25 * mul + .1*Math.random(), speed, (appearance.isFilly?2:1.2)/mul + .1*Math.random());
	}
	protected Smoke spawnSmoke()
	{
		Smoke smoke = new Smoke(pos.clone().add(vZ, -radius*.75));
		if(gameState == Scene.me)
		{
			World w = (World) world;
			Double height = w.getMapHeight(pos.x(), pos.y(), pos.z(), pos.x(), pos.y());
			//only on the map's terrain itself: take the dust color from the terrain texture
			if(height != null && height == (w.getGround(pos)) && pos.z() < height + radius*2)
			{
				float texZValue = w.getMapTexZValue(pos.x(), pos.y());
				float color = w.getMapColorValue(pos.x(), pos.y());
				// Splits the value into a table entry and a blend toward the next one. For
				// example, 0.5 gives 1.5, which is entry 1 blended halfway into entry 2. The clamp
				// keeps the ci+1 entry within the table at value 1.0 or above.
				int ci = (int) (texZValue*3);
				float blend = (texZValue*3) - ci;
				if(ci >= 3)
				{
					ci = 2;
					blend = 1;
				}
				smoke.color = new float[] {
					((World.terrainColorBytes[ci*3+0]&0xFF)*(1-blend)+(World.terrainColorBytes[(ci+1)*3+0]&0xFF)*blend)/255,
					((World.terrainColorBytes[ci*3+1]&0xFF)*(1-blend)+(World.terrainColorBytes[(ci+1)*3+1]&0xFF)*blend)/255,
					((World.terrainColorBytes[ci*3+2]&0xFF)*(1-blend)+(World.terrainColorBytes[(ci+1)*3+2]&0xFF)*blend)/255,
					1};
				smoke.color[0] *= color;
				smoke.color[1] *= color;
				smoke.color[2] *= color;
				// Only the blue channel decides the surface sound and whether sparks are thrown.
				if(smoke.color[2] > .54)sonancy = Sonancy.Snow;
				else if(smoke.color[2] > .28)sonancy = Sonancy.Rock;
				else sonancy = Sonancy.Dirt;
				if(smoke.color[2] > .54)
					for(int j = 0; j < 2; ++j)
					{
						Spark sj = new Spark(pos.clone().add((Math.random() - .5)*16, (Math.random()-.5)*16, 0).add(vZ, -radius*.9));
						sj.speed.set(speed).multiply(.4).add((Math.random()-.5)*6, (Math.random()-.5)*6, 8 * Math.random());
						sj.gravity = new V3D(0, 0, -.1);
						sj.duration = 60;
					}
				else if(smoke.color[2] <= .34)
				{
					// Dark dust is pulled halfway toward fixed values.
					smoke.color[0] = (smoke.color[0] + .5f)/2;
					smoke.color[1] = (smoke.color[1] + .5f)/2;
					smoke.color[2] = (smoke.color[2] + .34f)/2;
				}
				return smoke;
			}
		}
		// Off the map terrain, or outside this scene, the current sound's default color is used.
		smoke.color = sonancy.defaultColor.clone();
		return smoke;
	}
	protected void dodge(boolean forceBackwards)
	{
		dodge(true, forceBackwards);
	}
	protected void dodge(boolean adjustSpeed, boolean forceBackwards)
	{
		if(state == 21)return;
		V3D rest = getRestSpeed();
		setState(11);
		rollTime = 15;
		dodgeRoll = true;
		if(adjustSpeed)
		{
			double h;//horizontal speed
			double v;//vertical speed
			if(forceBackwards)
			{
				h = 9;
				v = 3;
			}
			else
			{
				// Standing upright (gravity · vZ = -1) gives h = 18. Without a target direction,
				// the pony then moves backward along vX at 18 times the multiplier.
				h = -18 * Calc.signedPow(gravity.clone().normalize().dot(vZ), 1.6);
				v = 3.5;
			}
			if(!targetVector.isZero() && !forceBackwards)
			{
				speed.set(targetVector).multiply(h*dodgeSpeedMultiplier).add(rest);
			}
			else
			{
				speed.set(vX).normalize().multiply(-h*dodgeSpeedMultiplier).add(rest);
			}
			speed.add(z, v);
			pos.add(z, 2*v);
		}
		rollAxis = c5.setCross(vZ, c4.set(speed).sub(getRestSpeed())).normalize().toFloat();
		// A full turn spread over rollTime + 2 steps: 2π/17 per step.
		rollAmount = (float) (Math.PI*2/(rollTime+2));
		Audio.play("whoosh0", pos, .85, speed, (appearance.isFilly?1.4:.6)+Math.random()*.1);
		// The clop comes before gnd is cleared, because clop checks gnd.
		if(gnd > 0)clop(2);
		gnd = 0;
	}
	protected int impact(String boneName, double radius, float damage)
	{
		return 0;
	}
	protected void rainbowLine(float hue)
	{
		boolean minion = appearance == PonyData.MINION || appearance == PonyData.MINION_PEGASUS;
		float[] myColor;
		if(appearance.hairColorTexture != null)
		{
			myColor = Color.getHSBColor(hue, 1, 1).getRGBComponents(null);
		}
		else
		{
			if(minion)myColor = GFX.LTGRAY;
			else myColor = Calc.multiply(appearance.outline, 2);
		}
		for(int i = 0; i < 8; ++i)
		{
			Spark s = new Spark(pos.clone().add(vX, scale*1.8).add(vZ, scale*.66));
			double dir = Math.random()*2*Math.PI;
			double h = 6 * Math.cos(dir);
			double v = 8 * Math.sin(dir);
			s.speed.set(speed).multiply(.8).add(vY, h).add(vZ, v);
			if(minion)s.bm = BlendMode.SUBTRACT_RGB;
			s.color = myColor;
		}
		Bone rainbowSrc = master;
		LineTrail rbt = new LineTrail
			(pos.clone().add
			(
				scale*(rainbowSrc.currentPosition[0] - rainbowSrc.units[0][1]*.5 + rainbowSrc.units[0][2]*.3),
				scale*(rainbowSrc.currentPosition[1] - rainbowSrc.units[1][1]*.5 + rainbowSrc.units[1][2]*.3),
				scale*(rainbowSrc.currentPosition[2] - rainbowSrc.units[2][1]*.5 + rainbowSrc.units[2][2]*.3)
			));
		c1.set
			(
				rainbowSrc.units[0][2],
				rainbowSrc.units[1][2],
				rainbowSrc.units[2][2]
			);
		rbt.startMax = hue;
		if(appearance.hairColorTexture != null)
			rbt.tex = GFX.tex(appearance.hairColorTexture);
		else
			rbt.color = myColor;
		if(minion)rbt.bm = BlendMode.SUBTRACT_RGB;
		rbt.sR = 0;
		rbt.growSlowness = 15;
		rbt.targetSR = 64;
		rbt.targetER = 64;
		rbt.sZ.set(vY);
		//join the new segment onto the previous one, if any
		if(lastRainbowTrail == null)
		{
			rbt.eR = 2;
			rbt.endPos.set(rbt.pos).sub(speed);
			rbt.endMax = 0;
			rbt.eZ.set(vY);
			rbt.makeY(true);
		}
		else
		{
			rbt.eR = lastRainbowTrail.sR;
			rbt.endPos.set(lastRainbowTrail.pos);
			rbt.endMax = lastRainbowTrail.startMax;
			rbt.eZ.set(lastRainbowTrail.sZ);
			rbt.eY.set(lastRainbowTrail.sY);
			rbt.makeY(false);
		}
		lastRainbowTrail = rbt;		
	}
}
