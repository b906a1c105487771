/*
 * A placeable, scalable mushroom whose hat launches entities upward. Each active step moves a
 * non-hostile hit target to the hat, spawns sparks near the camera, bounces nearby collision
 * listeners and advances a damped spring for the hat height. A hit on the target only records the
 * player in bounced. The next collision loop treats that as a contact, and step then clears it.
 * Rendering reads the same hat offset to raise the hat, stretch the stem and tilt the plants, and
 * the editor reads and writes the two Parameters keys.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Smoke;
import game.particles.Spark;

import graphics.GFX;
import graphics.Model;

import main.Main;
import main.Scene;

import mechanics.AttackTarget;
import mechanics.editor.Customizable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.FreeRotateableImpl;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;

import util.Calc;
import util.PN;
import util.V3D;

public class SpringyMushroom extends FreeRotateableImpl implements Placeable,Scaleable,FreeRotateable,Customizable,
		AttackTarget.HitListener{

	public enum Parameters {
		BOUNCE_SPEED, FIX_DIRECTION;
	}
	/**
	 * Both models are procured once when the class loads, each adding one user to the shared
	 * reference-counted cache in StaticModel.
	 */
	static final Model mushroomHat = StaticModel.procureStaticModel("springyMushroomHat.obj");
	static final Model mushroomStem = StaticModel.procureStaticModel("springyMushroomStem.obj");

	private boolean fixDirection;
	private float bounceSpeed, zScale;
	/**
	 * Set only by hit. The collision loop bounces this entity even when it is out of range, and
	 * step resets it to null afterwards.
	 */
	private Object bounced = null;
	
	private AuxTarget target;
	
	/** vertical hat offset relative to the scale, never below 0, 1 is the rest position */
	private float hatZOffset = 1, hatZsp = 0;
	/**
	 * xScale and yScale are inherited fields and zScale is this class's own; all three start equal
	 * to size.
	 */
	public SpringyMushroom(V3D p0, @PN("Scale") float size, @PN("Bounce Speed") float bounce,
			@PN("Fix Direction") boolean fixGeneralDirection){
		super(p0);
		this.bounceSpeed = bounce;
		this.xScale = size;
		this.yScale = size;
		this.zScale = size;
		this.fixDirection = fixGeneralDirection;
	}
	public SpringyMushroom(V3D p0, @PN("Scale") float size, @PN("Bounce Speed") float bounce){
		this(p0, size, bounce, true);
	}
	@Override
	public void step(){
		// Everything below runs only when this object's section overlaps the world's active
		// sections and the editor is off. Otherwise the hat stops and the target is removed.
		if((getSectionMask() & World.me.getSectionMask()) != 0 && !WorldEditor.me.isEditingEnabled()){
			V3D hatPos = pos.clone().add(z, zScale*hatZOffset);
			// target management
			if(target == null){
				// The target is created on the first active step and reports hits back through
				// hit.
				target = new AuxTarget(hatPos, this, 3, true, false);
				target.radius = 8;
				target.scale = 4;
				target.setHitListener(this);
				target.setHostile(false);
			}else{
				target.pos.set(hatPos); // move target
			}
			// particle effects
			if(pos.sqDistance(Camera.me.pos) < 6.7108864E7 && Scene.fourstage == 0 && Math.random() < 0.5){
				// gs = 1 - r² lies in (0, 1] and leans towards large values. Sparks near the rim
				// (gs near 1) start at height 1.25·zScale and barely rise, while sparks near the
				// centre (gs near 0) start at 1.75·zScale with upward speed near 2.
				double ga = Math.random() * Math.PI * 2, gs = 1-Math.pow(Math.random(),2), cos = Math.cos(ga), nsin = -Math.sin(ga);
				Spark s = new Spark(
						pos.clone()
						.add(z, zScale * (1.75 - gs/2))
						.add(x, cos * gs * xScale)
						.add(y, nsin * gs * yScale)
						);
				s.color = GFX.mix4f(GFX.GREEN, GFX.WHITE, Calc.random());
				s.tex = GFX.tex("sparkSphere");
				s.gravity = Main.gravity.clone().multiply(-0.05f);
				s.xScale *= 0.1 + 0.2 * Math.random();
				s.yScale = s.xScale;
				s.scaleIncrease = 0.01f;
				s.speedIncrease = -0.025f;
				s.duration = 45 + Calc.random() * 45;
				s.speed.set(x).multiply(cos * gs).add(y, nsin * gs).add(z, 2-2 * gs);
			}
			// collision
			float minSqDist = (float) Math.pow(xScale, 2);
			for(SphereEntity e:World.me.getCollisionListeners()){
				if( (e instanceof Camera.CameraCollider || e instanceof TailLink || e instanceof Camera) ){
					continue;
				}else if(bounced == e || e.pos.sqDistance(hatPos) < minSqDist + e.radius * e.radius){
					bounce(e);
				}
			}
			// springing hat
			if(Math.abs(hatZsp) > 0.002 || hatZOffset < 0.999 || hatZOffset > 1.001){
				hatZOffset += hatZsp;
				// Offset 0 is a floor: reaching it zeroes the velocity instead of reflecting it.
				if(hatZOffset < 0){
					hatZsp = 0;
					hatZOffset = 0;
				}else{
					// The restoring term comes from the displacement from 1, passed through
					// Calc.signedMin with 0.2 and divided by 4, followed by 0.95 damping. After a
					// bounce sets hatZsp to -0.5, the first step drops the offset from 1 to 0.5.
					hatZsp -= Calc.signedMin(hatZOffset - 1, 0.2f) / 4;
				}
				hatZsp *= 0.95;
			}
		}else{
			// inactive: stop the hat and remove the target
			hatZsp = 0;
			if(target != null){
				if(!target.isDestroyed()){
					target.destroy();
				}
				target = null;
			}
		}
		super.step();
		// Clearing here means a recorded hit forces at most one bounce.
		bounced = null;
	}
	private void bounce(SphereEntity e){
		// Read before the speed is changed; only the non-fixed branch uses it, to strip the speed
		// along z.
		double zd = e.speed.dot(z);
		V3D planarOffset;
		// With fixDirection the entity loses all speed and faces the mushroom's centre within the
		// plane normal to z. Otherwise it keeps its planar speed and faces against it.
		if(fixDirection){
			e.speed.set(0, 0, 0);
			planarOffset = pos.clone().sub(e.pos);
			planarOffset.add(z, -z.dot(planarOffset));
			planarOffset.normalize();
		}else{
			e.speed.add(z, -zd);
			planarOffset = e.speed.clone().normalize().reverse();
		}
		Smoke s = new Smoke(pos.clone().add(z, zScale * hatZOffset));
		s.color = Calc.toFloat(0x7ace50);
		s.xScale = (yScale + xScale) / 64;
		s.yScale = (xScale + yScale) / 64;
		Audio.play("mushroom2", pos, 0.67, speed, 0.9 + Math.random() * 0.2);
		// The entity is placed at the hat's rest height whatever its current compression, then
		// given bounceSpeed along the mushroom's z axis.
		e.pos.set(pos).add(z, zScale + e.radius);
		e.speed.add(z, bounceSpeed);
		if(e instanceof Pony){
			((Pony) e).setOrientation(planarOffset, z, true);
			e.gnd = 0;
			((Pony) e).dodge(false, false);
			((Pony) e).dodgeRoll = false;
		}
		// Pushes the hat down, which starts the spring motion in step.
		hatZsp = -0.5f;
	}
	@Override
	public void render(){
		GL2 gl=GFX.gl;
		gl.glPushMatrix();
		// The mushroom's transform is applied and then its scale, so the hat offset below is in
		// units of zScale.
		gl.glMultMatrixf(transformationMatrix, 0);
		gl.glScaled(xScale, yScale, zScale);
		// render hat
		gl.glTranslatef(0, 0, hatZOffset);
		mushroomHat.render();
		if(World.me.isInDetailRange(pos)){
			// render stem
			gl.glTranslatef(0, 0, -hatZOffset);
			// The stem is stretched by hatZOffset so it reaches the hat. The matrix is restored
			// after the stem.
			gl.glPushMatrix();
			gl.glScalef(1, 1, hatZOffset);
			mushroomStem.render();
			gl.glPopMatrix();
			// render plants
			gl.glDisable(GL2.GL_CULL_FACE);
			gl.glEnable(GL2.GL_ALPHA_TEST);
			// The tilt changes by 20 degrees per unit of hat offset: 21 at rest, 11 when
			// compressed to 0.5.
			float xsc = 0.02F, ysc = 0.025F, tilt = 21 + (hatZOffset - 1) * 20;
			gl.glPushMatrix();
			gl.glRotatef(tilt, -1, 0, 0);
			GFX.drawTexture(GFX.tex("genericPlant"), 0, 0, 0, 0, 6, xsc, ysc, 0);
			gl.glPopMatrix();
			// This turn is outside any push, so the third plant's extra 120 degrees makes 240 in
			// total. The outer pop at the end undoes it.
			gl.glRotatef(120, 0, 0, -1);
			gl.glPushMatrix();
			gl.glRotatef(tilt, -1, 0, 0);
			GFX.drawTexture(GFX.tex("genericPlant"), 3, 0, 0, 0, 6, -xsc, ysc, 0);
			gl.glPopMatrix();
			gl.glPushMatrix();
			gl.glRotatef(120, 0, 0, -1);
			gl.glRotatef(tilt, -1, 0, 0);
			GFX.drawTexture(GFX.tex("genericPlant"), 7, 0, 0, 0, 6, -xsc, ysc, 0);
			gl.glPopMatrix();
			gl.glDisable(GL2.GL_ALPHA_TEST);
			gl.glEnable(GL2.GL_CULL_FACE);
		}
		gl.glPopMatrix();
	}
	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException{
		if(propertyName == Parameters.BOUNCE_SPEED){
			// The value must be a Float here and a Boolean below; any other type throws
			// ClassCastException.
			bounceSpeed = (Float) value;
		}else if(propertyName == Parameters.FIX_DIRECTION){
			fixDirection = (Boolean) value;
		}
	}
	@Override
	public Object getParameterValue(Enum<?> propertyName){
		if(propertyName == Parameters.BOUNCE_SPEED){
			return bounceSpeed;
		}else if(propertyName == Parameters.FIX_DIRECTION){
			return fixDirection;
		}
		// Unknown keys yield null.
		return null;
	}
	@Override
	public boolean isParameterEnabled(Enum<?> propertyName){
		return true;
	}
	@Override
	public Enum<?>[] getParameterNames(){
		return Parameters.values();
	}
	@Override
	protected void transformationChangedExt(byte mask){
	}
	@Override
	public void setScale(float scaleX, float scaleY, float scaleZ){
		this.xScale = scaleX;
		this.yScale = scaleY;
		this.zScale = scaleZ;
	}
	@Override
	public float getZScale(){
		return zScale;
	}
	@Override
	public AttackTarget.Hit hit(SphereEntity source, float damage, V3D impactPos,
			double spinMagnitude){
		// Whatever the source, the player is recorded for a forced bounce and no hit is reported.
		bounced = Player.me;
		return AttackTarget.Hit.FALSE;
	}
	
	@Override
	public float getLife(SphereEntity source){
		return 0;
	}
	
	@Override
	public float getMaxLife(SphereEntity source){
		return 0;
	}
	
}
