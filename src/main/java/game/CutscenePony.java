/*
 * A pony for cutscenes, whose mood, pose and appearance the editor sets through the parameter
 * interface. Gravity stays zero until start, which also snapshots position, orientation, mood,
 * pose and rest speed; reset restores that snapshot only if start ran. Each step pushes nearby
 * colliders, moves the applied head rotation smoothly toward headRot and eases lookAt toward its
 * target. It neither makes nor accepts links.
 */
package game;

import game.environment.World;
import game.particles.Particle;

import main.Main;

import mechanics.AttackTarget;
import mechanics.PonyData;
import mechanics.editor.Customizable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.Calc;
import util.PN;
import util.V3D;

public class CutscenePony extends Pony implements Placeable, FreeRotateable, Customizable, StartResettable, Linkable {
	
	public enum Parameters {
		@PN("Mood") MOOD,
		@PN("Pose") POSE,
		@PN("Appearance") APPEARANCE;
	}
	
	public enum Pose {
		STAND(0),
		/**
		 * The sitting frame lies 84 frames past START_FRAME_EXT.
		 */
		SIT(START_FRAME_EXT + 84);
		
		short frame;
		private Pose(int frame) {
			this.frame = (short) frame;
		}
	}
	
	V3D startPos;
	V3D startX;
	V3D startZ;
	V3D startRestSpeed;
	Mood startMood;
	Pose pose;
	Pose startPose;
	
	boolean started = false;
	
	V3D targetLookAt;
	public V3D headRot = new V3D();
	/**
	 * smoothHeadRot is the rotation actually applied; headRotFSp holds a signed follow speed for
	 * each axis.
	 */
	V3D smoothHeadRot = new V3D();
	V3D headRotFSp = new V3D();
	
	public CutscenePony(V3D pos, PonyData appearance) {
		super(pos, appearance);
		targetLookAt = lookAt.clone();
		World.me.addCollisionListener(this);
		pose = Pose.STAND;
		setPose(pose);
		// With no gravity a placed pony stays where the editor puts it; start switches on
		// Main.gravity.
		gravity = V3D.ZERO;
	}
	
	public void setPose(Pose newPose) {
		setState(15);
		pose = newPose;
		// Jumps straight to the pose's frame.
		frame = newPose.frame;
	}
	
	@Override
	public void step() {
		super.step();
		// Pushes other colliders, but not attack targets, tail links, the camera collider,
		// particles or itself.
		for (SphereEntity e: World.me.getCollisionListeners())
			if (!(e instanceof AttackTarget.Target) && e != this && !(e instanceof TailLink) && !(e instanceof Camera.CameraCollider) && !(e instanceof Particle))
				e.collisionSphereEntity(this);
		for (int i = 0; i < 3; i++) {
			double diff = headRot.p[i] - smoothHeadRot.p[i];
			// The threshold is one degree in radians. Outside it, the speed grows by 0.1 per step
			// up to 1, and restarts at 0.1 when the direction flips. The new value is a weighted
			// average: smooth 0, target 0.3 and speed 0.5 give (0 + 0.15) / 1.5 = 0.1.
			if (diff > 0.01745329238474369) {
				if (headRotFSp.p[i] < 0)
					headRotFSp.p[i] = 0.1;
				else if (headRotFSp.p[i] < 1)
					headRotFSp.p[i] += 0.1;
				else
					headRotFSp.p[i] = 1;
				smoothHeadRot.p[i] = (smoothHeadRot.p[i] + (headRot.p[i] * headRotFSp.p[i])) / (1 + headRotFSp.p[i]);
			} else if (diff < -0.01745329238474369) {
				if (headRotFSp.p[i] > 0)
					headRotFSp.p[i] = -0.1;
				else if (headRotFSp.p[i] > -1)
					headRotFSp.p[i] -= 0.1;
				else
					headRotFSp.p[i] = -1;
				smoothHeadRot.p[i] = (smoothHeadRot.p[i] + (headRot.p[i] * -headRotFSp.p[i])) / (1 + (-headRotFSp.p[i]));
			} else if (headRotFSp.p[i] != 0) {
				smoothHeadRot.p[i] = headRot.p[i];
				headRotFSp.p[i] = Calc.signedAdd(headRotFSp.p[i], -0.1);
			}
		}
		rotateHead((float)smoothHeadRot.x(), (float)smoothHeadRot.y(), (float)smoothHeadRot.z(), false);
		// lookAt eases toward targetLookAt instead of jumping.
		lookAt.makeAverage(targetLookAt, 0.33);
		lookAt(lookAt);
	}
	@Override public void render() {
		super.render();
	}
	
	@Override protected void drowning() { }
	
	@Override public V3D getXVector() { return vX; }
	@Override public V3D getYVector() { return vY; }
	@Override public V3D getZVector() { return vZ; }
	/**
	 * After an editor move or rotation, speed is cleared and the gaze snaps to two radii ahead
	 * along vX; vX is then rebuilt as the normalized cross of vY and vZ.
	 */
	@Override public void transformationChanged(byte mask) {
		speed.set(V3D.ZERO);
		setLookAt(c0.set(pos).add(vX, radius * 2), true);
		if (gnd > 0)
			vZ.set(z);
		vX.setCross(vY, vZ);
		vX.normalize();
		vX.isMultipleOf(vZ);
	}
	
	/**
	 * hard sets the current gaze as well, skipping the easing in step.
	 */
	public void setLookAt(V3D target, boolean hard) {
		targetLookAt.set(target);
		if (hard)
			lookAt.set(target);
	}
	
	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
		// The value is cast to the property's type; unknown properties are ignored.
		if (propertyName.equals(Parameters.MOOD))
			setMood((Mood) value, true);
		else if (propertyName.equals(Parameters.POSE))
			setPose((Pose) value);
		else if (propertyName.equals(Parameters.APPEARANCE))
			setAppearance((PonyData) value);
	}
	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		if (propertyName.equals(Parameters.MOOD))
			return currentMood;
		if (propertyName.equals(Parameters.POSE))
			return pose;
		if (propertyName.equals(Parameters.APPEARANCE))
			return appearance;
		return null;
	}
	@Override
	public Enum<?>[] getParameterNames() {
		return Parameters.values();
	}
	@Override
	public boolean isParameterEnabled(Enum<?> propertyName) {
		return true;
	}
	@Override
	public void start() {
		started = true;
		startMood = currentMood;
		startPose = pose;
		startPos = pos.clone();
		startX = vX.clone();
		startZ = vZ.clone();
		startRestSpeed = restSpeed.clone();
		gravity = Main.gravity;
	}
	@Override
	public void reset() {
		// Without this guard, a reset before start would use null snapshot fields.
		if (started) {
			headRotFSp.set(V3D.ZERO);
			smoothHeadRot.set(V3D.ZERO);
			headRot.set(V3D.ZERO);
			setMood(startMood, true);
			setLocation(startPos);
			setOrientation(startX, startZ, true);
			interp = 1;
			setLookAt(c0.set(pos).add(vX, radius * 2), true);
			restSpeed.set(startRestSpeed);
			blush = 0;
			stop();
			setPose(startPose);
			started = false;
			gravity = V3D.ZERO;
		}
	}
	/**
	 * Cannot link to anything; adding a link always throws.
	 */
	@Override public void addLink(Linkable other) throws IllegalArgumentException { throw new IllegalArgumentException(this+" does not support outgoing links."); }
	@Override public boolean acceptLink(Linkable source) throws IllegalArgumentException { return false; }
	@Override public void breakLink(Linkable other) { }
	@Override public Linkable[] getLinks() { return new Linkable[0]; }
	@Override public void setLinks(Linkable[] links) { }
	@Override public Object push(Linkable source, Object message) { return false; }
	@Override public void sendInitialMessage() { }
	@Override
	public String getDefaultName() {
		return appearance.toString();
	}
}
