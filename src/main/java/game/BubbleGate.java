/*
 * Builds a ring-shaped gate that, once started and switched on, watches the player pass through
 * its ring and pushes its configured message to every linked object. If no link accepts that
 * message, a fail message goes out instead and a fault flash is drawn. Leaving the ring, or being
 * switched off by another link's message, sends the inverse message. lastOutput suppresses
 * repeated sends of the same message. start() must run before step() does anything; it creates the
 * light entity that reset() destroys. Collisions model a post plus a ring of tube radius
 * MINOR_RADIUS times the scale.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Spark;

import graphics.BlendMode;
import graphics.GFX;
import graphics.Model;

import main.Scene;

import mechanics.MotionAxis;
import mechanics.RegisteredTerrain;
import mechanics.editor.Customizable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.FreeRotateableImpl;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;

import util.Calc;
import util.PN;
import util.V3D;

public class BubbleGate extends FreeRotateableImpl implements Placeable, Scaleable, FreeRotateable, Linkable, Customizable, StartResettable, RegisteredTerrain.MovableTerrain {

	private static final float MAJOR_RADIUS = 1.0f;
	private static final float MINOR_RADIUS = 0.15f;

	public static enum Parameters {
		@PN("Message")
		MESSAGE,
		@PN("Initially off")
		INITIALLY_OFF
	}

	/**
	 * Shared by every instance; render scales it uniformly by xScale.
	 */
	public static Model model = StaticModel.procureStaticModel("bubbleGate.obj");

	protected V3D center;
	protected boolean isStarted;
	protected boolean isTriggering;
	protected boolean initiallyOff;

	protected boolean on;
	
	protected MotionAxis motionAxis;

	protected LinkState links;
	protected DefaultMessage message;
	/**
	 * Last message sent to the links, or null right after start(); fire() and triggerOff() skip
	 * sending when it already equals what they would send.
	 */
	protected DefaultMessage lastOutput;
	
	protected Entity lightParticle;
	
	/**
	 * Step counters for the success spiral (starts at 20) and the fault flash (starts at 8); both
	 * count down once per step.
	 */
	protected short sparkTimer;
	protected short faultTimer;

	public BubbleGate(V3D pos) {
		super(pos);
		stepOnlyInSection = true;
		setScale(64, 64, 64);
		on = false;
		links = new LinkState();
		isStarted = false;
		message = DefaultMessage.TriggerOn;
		lastOutput = null;
		motionAxis = MotionAxis.NONE;
		center = new V3D();
		setCenter();
		isTriggering = false;
		initiallyOff = false;
		World.me.addTerrain(this);
		color[0] = 1f;
		color[1] = 0.5f;
		color[2] = 0.25f;
		sparkTimer = 0;
	}

	private void setCenter() {
		// With the default scale of 64, the ring centre lies 128 units from pos along the local z
		// axis; the bounding box below spans centre plus or minus 128.
		center.set(pos).add(z, 2 * xScale);
	}

	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
		if (propertyName == Parameters.MESSAGE)
			message = (DefaultMessage) value;
		else if (propertyName == Parameters.INITIALLY_OFF)
			initiallyOff = (boolean) value;
	}

	public Object getParameterValue(Enum<?> propertyName) {
		if (propertyName == Parameters.MESSAGE)
			return message;
		if (propertyName == Parameters.INITIALLY_OFF)
			return initiallyOff;
		return null;
	}

	public boolean isParameterEnabled(Enum<?> propertyName) {
		return true;
	}

	public Enum<?>[] getParameterNames() {
		return Parameters.values();
	}

	@Override
	public void addLink(Linkable other) throws IllegalArgumentException {
		links.addIfAccepted(this, other);
	}

	@Override
	public boolean acceptLink(Linkable source) throws IllegalArgumentException {
		return true;
	}

	@Override
	public void breakLink(Linkable other) {
		links.breakLink(other);
	}

	@Override
	public Linkable[] getLinks() {
		return links.getLinks();
	}

	@Override
	public void setLinks(Linkable[] links) {
		this.links.setLinks(links);
	}

	/**
	 * A TriggerOn message switches the gate on only if it was off. Any other message switches it
	 * off only if it was on, scattering 160 red sparks over a square of side 2*xScale around the
	 * centre and sending the off message. The result is true only when the state changed.
	 */
	public Object push(Linkable source, Object message) {
		if (message == DefaultMessage.TriggerOn) {
			if (!on) {
				if (lightParticle != null)
					lightParticle.visible = true;
				on = true;
				return true;
			}
		} else {
			if (on) {
				for (int i = 0; i < 160; i++) {
					Spark s = new Spark(center.clone().add(y, (Math.random() - 0.5) * 2 * xScale * MAJOR_RADIUS).add(z, (Math.random() - 0.5) * 2 * xScale * MAJOR_RADIUS));
					s.color = GFX.RED;
				}
				if (lightParticle != null)
					lightParticle.visible = false;
				on = false;
				triggerOff();
				return true;
			}
		}
		return false;
	}

	private boolean fire() {
		// Already sent this message since the last change, so nothing is resent.
		if (lastOutput == message)
			return false;
		boolean ok = false;
		// Success means at least one link returned Boolean.TRUE. With no links at all, ok stays
		// false, no pushes happen, and lastOutput becomes TriggerFail.
		for (Linkable l : links)
			if (Boolean.TRUE.equals(l.push(this, message)))
				ok = true;
		if (!ok) {
			for (Linkable l : links)
				l.push(this, DefaultMessage.TriggerFail);
			lastOutput = DefaultMessage.TriggerFail;
		} else
			lastOutput = message;
		return ok;
	}
	
	private void triggerOff() {
		// The off message is whatever DefaultMessage.inverseOf gives for the configured message,
		// so the off signal always matches what fire() sends.
		DefaultMessage offMsg = DefaultMessage.inverseOf(message);
		if (lastOutput == offMsg)
			return;
		for (Linkable l : links)
			l.push(this, offMsg);
		lastOutput = offMsg;
	}

	@Override
	public void sendInitialMessage() {
		// Sends the off message only if nothing has been sent since start().
		if (lastOutput == null)
			triggerOff();
	}
	
	@Override
	public void setScale(float xScale, float yScale, float zScale) {
		this.xScale = xScale; // Note: setting Z Scale does nothing as Z scaling is tied to X scaling
		this.yScale = yScale;
	}

	@Override
	public float getZScale() {
		return xScale;
	}

	@Override
	protected void transformationChangedExt(byte mask) {
		setCenter();
	}

	@Override
	public void start() {
		isStarted = true;
		lastOutput = null;
		// Clearing lastOutput lets the first fire() or triggerOff() after a restart send again.
		on = !initiallyOff;
		lightParticle = new Entity(pos) {
			{
				setDepth(288);
				tex = GFX.tex("inverseLamp");
				imageSpeed = 0.5f;
			}
			public void step() {
				super.step();
				angle += 0.05f;
			}
			public void render() {
				GL2 gl = GFX.gl;
				gl.glPushMatrix();
				gl.glMultMatrixf(BubbleGate.this.transformationMatrix, 0);
				// 0.9 * 2.2222223 is 2, so after this scale the translate below lands the sprite
				// on the ring centre at 2*xScale along z.
				gl.glScalef(1, BubbleGate.this.xScale * 0.9f, BubbleGate.this.xScale * 0.9f);
				gl.glTranslatef(0, 0, 2.2222223f);
				if (BubbleGate.this.faultTimer <= 0)
					BlendMode.ADD_RGB.set();
				else
					BlendMode.SUBTRACT_RGB.set();
				// tex.length is added before the modulo so a small negative frame offset still
				// gives a valid frame index.
				tex.enable((int) ((image + 2 * Scene.blink - 2 * Scene.interp + tex.length) % tex.length));
				gl.glDisable(GL2.GL_LIGHTING);
				gl.glAlphaFunc(GL2.GL_GREATER, 0.000f);
				gl.glEnable(GL2.GL_ALPHA_TEST);
				gl.glDisable(GL2.GL_CULL_FACE);
				gl.glRotatef(90, 0, 1, 0);
				// The glow dims as the ambient multiplier rises.
				float m = 1 - GFX.ambientMultiplier / 2;
				gl.glColor3f(BubbleGate.this.color[0] * m, BubbleGate.this.color[1] * m, BubbleGate.this.color[2] * m);
				GFX.unitSquare.render();
				if (BubbleGate.this.sparkTimer > 0 || BubbleGate.this.faultTimer > 0) {
					GFX.tex("sparkSphere").enable(0);
					// At a fresh success the overlay is at full strength (20/20) and fades to zero
					// over 20 steps; a fault likewise starts at 8/8 and fades over 8 steps.
					m = BubbleGate.this.sparkTimer / 20.0f + BubbleGate.this.faultTimer / 8.0f;
					gl.glColor3f(BubbleGate.this.color[0] * m, BubbleGate.this.color[1] * m, BubbleGate.this.color[2] * m);
					GFX.unitSquare.render();
				}
				// Puts back the alpha test, lighting, culling, blend mode and texture state that
				// this method changed.
				gl.glAlphaFunc(GL2.GL_GEQUAL, 1f);
				gl.glDisable(GL2.GL_ALPHA_TEST);
				gl.glEnable(GL2.GL_LIGHTING);
				gl.glEnable(GL2.GL_CULL_FACE);
				BlendMode.NORMAL.set();
				GFX.texDisable();
				gl.glPopMatrix();
			}
		};
		lightParticle.setSectionMask(getSectionMask());
		lightParticle.visible = on;
	}

	@Override
	public void reset() {
		on = false;
		isStarted = false;
		isTriggering = false;
		if (lightParticle != null) {
			lightParticle.destroy();
			lightParticle = null;
		}
	}

	public void step() {
		super.step();
		if (isStarted && on) {
			// The player's offset from the centre is projected onto the gate's local axes; x runs
			// through the ring and y and z lie in its plane.
			V3D offset = Player.me.pos.clone().sub(center);
			double dx = offset.dot(x);
			double dy = offset.dot(y);
			double dz = offset.dot(z);
			// Adding the player's speed along x widens the slab, so a player moving fast along the
			// axis is still caught within one step. At scale 64, the limit is -9.6 plus the player
			// radius plus that speed. The radial test keeps the player inside the ring's major
			// radius.
			if (Math.abs(dx) < -0.15 * xScale + Player.me.radius + Math.abs(Player.me.speed.dot(x)) && Calc.dist(dy, dz) < xScale * MAJOR_RADIUS) {
				// isTriggering makes this fire once per pass; it is cleared, and the off message
				// is sent, only after the player leaves the ring.
				if (!isTriggering) {
					boolean b = fire();
					if (b) {
						Audio.play("power1", pos, 1, null, 1);
						sparkTimer = 20;
					} else {
						Audio.play("shieldFailure", pos, 0.5, null, 1.8 + Math.random() * 0.2);
						faultTimer = 8;
					}
					isTriggering = true;
				}
			} else if (isTriggering) {
				triggerOff();
				isTriggering = false;
			}
		}
		if (sparkTimer > 0) {
			// The angle starts at 4.5*pi when sparkTimer is 20 and drops by 0.2*pi each step. Two
			// sparks on opposite sides, 6 units out in the player's vY/vZ plane, spiral around the
			// player.
			float dir = (2 * sparkTimer / 10.0f + 0.5f) * 3.1415927f;
			float h = 6 * Calc.fastCos(dir);
			float v = 6 * Calc.fastSin(dir);
			Spark s1 = new Spark(Player.me.pos.clone().add(Player.me.vY, h).add(Player.me.vZ, v));
			s1.speed.set(Player.me.speed).multiply(0.8).add(Player.me.vY, h).add(Player.me.vZ, v);
			// Spark colour fades with the remaining timer; for example, 10/20 gives half the gate
			// colour.
			s1.color = Calc.multiply(color, Calc.limit(sparkTimer / 20.0f, 0, 1));
			Spark s2 = new Spark(Player.me.pos.clone().add(Player.me.vY, -h).add(Player.me.vZ, -v));
			s2.speed.set(Player.me.speed).multiply(0.8).add(Player.me.vY, -h).add(Player.me.vZ, -v);
			s2.color = s1.color;
			sparkTimer--;
		}
		if (faultTimer > 0)
			faultTimer--;
	}

	public void render() {
		GL2 gl = GFX.gl;
		gl.glColor3f(1, 1, 1);
		gl.glPushMatrix();
		gl.glMultMatrixf(transformationMatrix, 0);
		gl.glScaled(xScale, xScale, xScale);
		model.render();
		gl.glPopMatrix();
	}

	public Double getGround(V3D position) {
		// The gate reports no ground height at any position.
		return null;
	}

	public void testCollisions(SphereEntity[] entities, byte passIndex) {
		double friction = 0.3;
		// The post runs from pos to the bottom of the ring. The ring centre sits at 2*xScale and
		// has radius 1*xScale, so the bottom is at xScale along z.
		V3D stickJoint = pos.clone().add(z, xScale * MAJOR_RADIUS);
		float r = xScale * MINOR_RADIUS;
		for (SphereEntity e : entities) {
			e.collisionRoundedCylinder(this, pos, speed, r, stickJoint, speed, r, friction, 0, true, passIndex);
			V3D offset = e.pos.clone().sub(center);
			// Distance along the ring axis; the offset is then flattened into the ring plane to
			// find the radial distance l.
			double dx = x.dot(offset);
			if (Math.abs(dx) < MINOR_RADIUS * xScale + 256.0f + e.radius) {
				offset.add(x, -dx);
				double l = offset.len();
				// l > 0 avoids dividing by zero for an entity exactly on the axis.
				if (l > 0 && l < (1 + MINOR_RADIUS) * xScale + 256.0f + e.radius) {
					// Scaling the offset to length MAJOR_RADIUS*xScale gives the nearest point on
					// the ring's centre circle. A ball of tube radius r at that point stands in
					// for the torus locally.
					if (l > MAJOR_RADIUS * xScale || e.radius < (1 + MINOR_RADIUS) * xScale)
						offset.multiply(MAJOR_RADIUS * xScale / l);
					// offset.add(center) turns the relative point into a world position in place.
					e.collisionBall(this, offset.add(center), r, speed, null, friction, 0, true, (byte) 0, passIndex);
				}
			}
		}
	}

	@Override
	public Double getMinimumX() {
		return center.x() - 2 * xScale;
	}

	@Override
	public Double getMinimumY() {
		return center.y() - 2 * xScale;
	}

	@Override
	public Double getMinimumZ() {
		return center.z() - 2 * xScale;
	}

	@Override
	public Double getMaximumX() {
		return center.x() + 2 * xScale;
	}

	@Override
	public Double getMaximumY() {
		return center.y() + 2 * xScale;
	}

	@Override
	public Double getMaximumZ() {
		return center.z() + 2 * xScale;
	}

	@Override
	public void setMotionAxis(MotionAxis newMotionAxis) {
		motionAxis = newMotionAxis;
	}

	@Override
	public MotionAxis getMotionAxis() {
		return motionAxis;
	}
}
