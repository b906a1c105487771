/*
 * Implements a scaleable door, rotatable about z, that separates world sections. A state machine
 * in SectionSeparator calls setState on transitions and calls open and close each step until they
 * return true. Opening lifts the door mesh with an accelerate-then-brake profile, and closing
 * drops it under gravity. While the door is closing, the player is registered for collision
 * callbacks, so that being crushed hurts or kills. Each step also advances a water wheel, emits
 * waterfall smoke near the camera and adds water noise to the player. The room and door meshes are
 * hidden and drawn from render instead.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.VolObjMesh;
import game.environment.World;
import game.particles.Smash;
import game.particles.Smoke;

import graphics.BlendMode;
import graphics.GFX;
import graphics.HPRF;
import graphics.Model;

import main.Main;

import mechanics.AttackTarget;
import mechanics.CollisionNotifyable;
import mechanics.MotionAxis;
import mechanics.editor.FixedRotateable;
import mechanics.editor.Scaleable;

import util.Calc;
import util.V3D;

public class SectionDoor extends SectionSeparator implements Scaleable, FixedRotateable, CollisionNotifyable {
	static final float DOOR_ACCELERATION=0.15f;
	
	/**
	 * Height in units of scale; at the default scale of 48 the door rises 230.4.
	 */
	static final float DOOR_OPEN_HEIGHT=4.8f;
	
	float scale;
	
	VolObjMesh roomModel, doorModel;
	Model waterWheelModel;
	
	/**
	 * One quad shared by all doors, created when the class loads.
	 */
	static HPRF waterfallModel=GFX.genSquare(GL2.GL_STATIC_DRAW, 1, 10, "WaterFallModel");
	
	/**
	 * Fraction of a wheel turn in [0,1); it advances 1/37 per step, so the wheel turns once every
	 * 37 steps.
	 */
	float wheelProg=0;
	
	/**
	 * Crush counter: it rises by 2 per crushing contact and falls by 1 per step. With one contact
	 * per step it goes 2,3,4,5,6, so the fifth contact is lethal.
	 */
	float killTimer=0;
	
	public SectionDoor(V3D pos) {
		super(pos, (1<<30)-1);
		
		scale=48;
		xScale=scale;
		yScale=scale;
		waterWheelModel=Model.get("waterWheel.obj", null, null);
		// The instance is released in destroy and acquired again in revive.
		waterWheelModel=Model.getUnusedInstance(waterWheelModel, null, null, true);
		doorModel=new VolObjMesh(pos.clone(), "sectionDoor.obj", null, scale, null, MotionAxis.NONE, false);
		// Hidden so that the generic renderer skips it; render draws it directly.
		doorModel.visible=false;
		roomModel=new VolObjMesh(pos.clone(), "sectionDoorRoom.obj", "sectionDoorRoomLowPoly.obj", scale, null, MotionAxis.NONE, false);
		roomModel.visible=false;
	}
	
	public double getRotation() {
		return angle;
	}

	public void setRotation(double rotation) {
		angle=(float)rotation;
		
		// sin is negated so the axes match the glRotatef about -z in render; for rotation π/2, x
		// becomes (0,-1,0) and y becomes (1,0,0).
		double cosA=Math.cos(rotation), sinA=-Math.sin(rotation);
		
		V3D xVector=new V3D(cosA,sinA,0), yVector=new V3D(-sinA,cosA,0);
		
		roomModel.getXVector().set(xVector);
		roomModel.getYVector().set(yVector);
		
		doorModel.getXVector().set(xVector);
		doorModel.getYVector().set(yVector);
	}

	public double getAxisX() {
		return 0;
	}

	public double getAxisY() {
		return 0;
	}
	
	public void setSectionMask(long mask) {
		super.setSectionMask(mask);
		
		roomModel.setSectionMask(mask);
		doorModel.setSectionMask(mask);
	}

	public double getAxisZ() {
		return 1;
	}

	public void setScale(float xScale, float yScale, float zScale) {
		// Kept uniform by averaging; for example, (48,48,60) gives 52, which getZScale also
		// reports.
		scale=(xScale+yScale+zScale)/3;
		
		this.xScale=scale;
		this.yScale=scale;
		
		roomModel.setScale(scale, scale, scale);
		doorModel.setScale(scale, scale, scale);
	}

	public float getZScale() {
		return scale;
	}
	
	public void transformationChanged(byte mask) {
		// When bit 0x20 of the mask is set, the meshes are neither moved nor updated.
		if((mask&0x20)==0) {
			doorModel.pos.set(pos);
			roomModel.pos.set(pos);
			
			doorModel.transformationChanged(mask);
			roomModel.transformationChanged(mask);
		}
	}
	
	public void destroy() {
		doorModel.destroy();
		roomModel.destroy();
		
		waterWheelModel.isInUse=false;
		
		super.destroy();
	}
	
	public void revive() {
		doorModel.revive();
		roomModel.revive();
		
		waterWheelModel=Model.getUnusedInstance(waterWheelModel, null, null, true);
		
		super.revive();
	}
	
	public void step() {
		if(killTimer>0) {
			killTimer--;
			if(killTimer<=0)
				killTimer=0;
		}
		
		super.step();
		
		wheelProg+=1/37f;
		
		if(wheelProg>=1)
			wheelProg-=1;
		
		// The waterfall base sits 8.43 scale units along the door's rotated x axis and 2 scale
		// units below it; smoke spawns there only within 1280 of the camera.
		V3D waterPos=pos.clone().add(-8.43*Math.cos(angle)*scale, 8.43*Math.sin(angle)*scale, -scale*2);
		float sqDist=(float)Camera.me.fromPos().sqDistance(waterPos);
		
		if(sqDist<1280*1280) {
			Smoke smoke=new Smoke(waterPos);
			
			smoke.color=GFX.WHITE;
			smoke.speed.add((-Math.sin(angle)+Math.cos(angle)/4)*scale/8+(Math.random()-0.5)*(32+scale)/24, (-Math.cos(angle)-Math.sin(angle)/4)*scale/8+(Math.random()-0.5)*(32+scale)/24, -3);
			smoke.gravityMultiplier*=20;
			smoke.scaleIncrease=0.01f;
			smoke.speedIncrease=-0.02f;
			smoke.duration=50;
		}
		
		// Noise is 1.5 when the door is a barrier and the player is outside its section, otherwise
		// 4. It is halved at 384 units away.
		float noiseRate=isBarrier()&&(Player.me.getSectionMask()&getSectionMask(false,isFlipSidesEnabled()))==0?1.5f:4;
		
		Player.me.waterSourceNoise+=noiseRate/(1+sqDist/(384*384));
	}
	
	public void render() {
		// The room is always drawn; the door, wheel and waterfall are drawn only within detail
		// range. 57.29578 converts radians to degrees.
		roomModel.render();
		
		if(World.me.isInDetailRange(pos)) {
			doorModel.render();
			
			GL2 gl=GFX.gl;
			
			gl.glPushMatrix();
			gl.glTranslated(pos.x(), pos.y(), pos.z());
			gl.glRotatef(angle*57.29578f, 0, 0, -1);
			gl.glScalef(scale, scale, scale);
			gl.glTranslatef(-7.58918F, -1.25093F, -0.70285F);
			gl.glRotatef(-wheelProg*360, 1, 0, 0);
			waterWheelModel.render();
			gl.glPopMatrix();
			
			gl.glColor3f(1, 1, 1);
			BlendMode.ADD_RGB.set();
			GFX.tex("waterfall").enable(0);
			gl.glPushMatrix();
			gl.glTranslated(pos.x(), pos.y(), pos.z());
			gl.glRotatef(angle*57.29578f, 0, 0, -1);
			gl.glScalef(scale, scale, scale);
			// (wheelProg*4)%1 cycles four times per wheel turn, scrolling the waterfall down by up
			// to 4 scale units.
			gl.glTranslatef(-8.43725F, 0.90644F, -0.00578F-(((wheelProg*4)%1)*4));
			gl.glScalef(1, 1, 10);
			gl.glRotatef(25, 0, 0, 1);
			gl.glRotatef(90, 1, 0, 0);
			waterfallModel.render();
			gl.glPopMatrix();
			GFX.texDisable();
			BlendMode.NORMAL.set();
		}
	}
	
	public void reset() {
		super.reset();
		Audio.stop("metalScrape");
		Audio.stop("machineChain");
		doorModel.speed.set(0, 0, 0);
		doorModel.pos.set(pos);
		doorModel.transformationChanged((byte)1);
		Player.me.removeCollisionNotifyable(this);
	}
	
	public void notifyCollision(Entity geometry, SphereEntity object, V3D referencePoint, V3D referenceSpeed, V3D normal, double referenceRadius, double friction, byte topologyLevel, byte passIndex) {
		// Only door contacts whose normal points downward count. The player takes damage pushing
		// away from the door horizontally, and attack targets are despawned.
		if(geometry==doorModel&&normal.z()<0)
			if(object==Player.me) {
				new Smash(Player.me.pos.clone(), GFX.RED, 10);
				killTimer+=2;
				if(killTimer>5)
					Player.me.hit(Float.MAX_VALUE, Player.me.pos.clone().sub(doorModel.pos).z(0).normalize(), 16);
				else
					Player.me.hit(10, Player.me.pos.clone().sub(doorModel.pos).z(0).normalize(), 16);
			} else if(object instanceof AttackTarget.Target)
				((AttackTarget.Target)object).despawn();
	}
	
	/**
	 * Only positions inside the room get a mask. The side is the sign of the offset dotted with
	 * the door's y axis, and the mask is ORed in, keeping existing bits.
	 */
	public void getMasksFor(V3D[] positions, long[] buffer, boolean[] vetoMasks, double slack) {
		long[] results=roomModel.getMasksFor(positions,vetoMasks,slack);
		
		double cosA=Math.cos(angle),sinA=-Math.sin(angle);
		
		for(int i=0;i<results.length;++i)
			if(results[i]!=0) {
				boolean side=(positions[i].x()-pos.x())*-sinA+(positions[i].y()-pos.y())*cosA>=0;
				buffer[i]|=getSectionMask(side,isFlipSidesEnabled());
			}
	}
	
	public boolean isInside(V3D position, double slack) {
		return roomModel.isInside(position, slack);
	}
	
	/**
	 * Entering the closing state registers for crush callbacks; open and closed snap the door mesh
	 * exactly, which corrects the drift left by open and close.
	 */
	protected void setState(int newState) {
		if(newState==1) { // opening
			Audio.loop("machineChain", pos, 1, speed, 1);
		} else if(newState==3) { // closing
			Audio.loop("metalScrape", pos, 1, speed, 1);
			Audio.play("clunk1", pos, 1, speed, 1);
			Player.me.addCollisionNotifyable(this);
		} else if(newState==2) { // open
			doorModel.pos.z(pos.z()+scale*DOOR_OPEN_HEIGHT);
			doorModel.speed.z(0);
			Audio.stop("machineChain");
		} else if(newState==0) { // closed
			// Smoke and a closing sound play only if the door has started; otherwise the chain
			// sound is just stopped.
			if(isStarted()) {
				double cosA=Math.cos(angle),sinA=-Math.sin(angle);
				
				for(int i=0;i<32;++i) {
					Smoke smoke=new Smoke(pos.clone().add(cosA*(Math.random()-0.5)*2*2*scale, sinA*(Math.random()-0.5)*2*2*scale, -2*scale));
					smoke.speed.set((Math.random()-0.5)*12,(Math.random()-0.5)*12,0);
					smoke.speedIncrease=-0.05f;
					smoke.gravityMultiplier=-0.1f;
					smoke.duration=60;
					smoke.color=GFX.RUST;
				}
				Audio.play("heavyClose", pos, 1, speed, 1);
			} else
				Audio.stop("machineChain");
			
			Audio.stop("metalScrape");
			doorModel.speed.set(0, 0, 0);
			doorModel.pos.set(pos);

			Player.me.removeCollisionNotifyable(this);
		}
		super.setState(newState);
	}

	protected boolean open() {
		Audio.position("machineChain", pos, Calc.limit(doorModel.speed.z()/4,0,1));
		Audio.speed("machineChain", doorModel.speed, 0.66+doorModel.speed.z()/64);
		
		// Accelerates up to half height, then brakes by the same amount until upward speed reaches
		// 0, which happens near full height. At scale 48 the switch point is 115.2.
		if(doorModel.pos.z()<pos.z()+scale*DOOR_OPEN_HEIGHT/2)
			doorModel.speed.add(0, 0, DOOR_ACCELERATION);
		else {
			doorModel.speed.add(0, 0, -DOOR_ACCELERATION);
			if(doorModel.speed.z()<=0)
				return true;
		}
		
		return false;
	}

	protected boolean close() {
		Audio.position("metalScrape", pos, Calc.limit(-doorModel.speed.z()/16,0,1));
		Audio.speed("metalScrape", doorModel.speed, Calc.limit(0.25-doorModel.speed.z()/32,0,1));
		
		// Falls with 1.5× gravity until it reaches its base; the closed state then resets the
		// position and speed.
		if(doorModel.pos.z()>pos.z()) {
			doorModel.speed.add(Main.gravity,1.5);
			
			return false;
		}
		return true;
	}

	protected V3D getYVector() {
		return doorModel.getYVector();
	}
}
