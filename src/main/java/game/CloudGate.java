/*
 * A torus-shaped volumetric cloud that works as a gate. While on, it draws a spinning textured
 * plane inside its ring, and each step it checks whether the player passes through the ring's
 * disc. A pass sends the configured message to every linked object through trigger. If a link
 * accepts it, the gate plays a four-note melody resampled from a tone, starts a spark trail and
 * turns itself off. If none accepts, it plays an error sound and flashes the plane. Linked objects
 * can switch the gate on or off through push; start must run before step does any detection.
 */
package game;

import audio.Audio;
import audio.Clip;

import com.jogamp.opengl.GL2;

import game.environment.VolCloud;
import game.particles.Spark;

import graphics.BlendMode;
import graphics.GFX;
import graphics.Tex;

import java.io.File;

import javax.sound.sampled.AudioSystem;

import main.Scene;

import mechanics.MotionAxis;
import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.StartResettable;

import util.Calc;
import util.PN;
import util.SP;
import util.V3D;

public class CloudGate extends VolCloud implements Linkable, Customizable, StartResettable {

	/**
	 * Half-extent, in units of xScale and yScale, of the square over which push scatters red
	 * sparks.
	 */
	private static final float MAJOR_RADIUS = 1.1f;

	public static enum Parameters {
		@PN("Message")
		MESSAGE,
		@PN("Initially Off")
		INITIALLY_OFF,
		@PN("Plane Color")
		@SP.Color
		PLANE_COLOR,
		@PN("Note")
		NOTE
	}

	/**
	 * Loaded once for all gates; stays null if reading the file fails, and step then skips the
	 * melody entirely.
	 */
	private static final byte[] tone;
	static {
		byte[] t = null;
		try {
			t = Audio.toArray(AudioSystem.getAudioInputStream(new File("res/note.wav")));
		} catch (Exception e) {
			e.printStackTrace();
		}
		tone = t;
	}

	float[] planeColor;
	protected boolean isStarted = false, isTriggering;
	protected boolean initiallyOff;
	protected boolean on = false;
	protected byte note;
	protected Linkable.LinkState links;
	protected Linkable.DefaultMessage message = Linkable.DefaultMessage.TriggerOn;
	// so that we don't repeatedly output signal
	protected Linkable.DefaultMessage lastOutput = null;
	/**
	 * sparkTimer counts down from 20 after a successful pass and faultTimer from 8 after a failed
	 * one; render reads both for brightness, and step emits sparks while sparkTimer is positive.
	 */
	protected short sparkTimer, faultTimer;
	float[] transformationMatrix;
	protected Tex planeTex;

	public CloudGate(V3D pos,
			@PN("obj model") @SP.OBJ @SP.NonNull @SP.Filter(".*(?i)torus(?-i).*") String objName,
			@PN("lowpoly model") @SP.OBJ String lowPolyObjName, @PN("scale") double scale) {
		super(pos, objName, lowPolyObjName, scale);
		links = new Linkable.LinkState();
		motionAxis = MotionAxis.NONE;
		isTriggering = initiallyOff = false;
		planeColor = new float[] {1, 0.5f, 0.25f, 1};
		sparkTimer = 0;
		planeTex = GFX.tex("inverseLamp");
		transformationMatrix = new float[16];
		constructTransformationMatrix();
	}

	/**
	 * Builds a column-major matrix for glMultMatrixf: the first three columns are the local axes
	 * x, y, z and the last holds pos, so the plane is drawn in the gate's own frame.
	 */
	private void constructTransformationMatrix() {
		transformationMatrix[0] = (float) x.p[0];
		transformationMatrix[1] = (float) x.p[1];
		transformationMatrix[2] = (float) x.p[2];
		transformationMatrix[3] = 0;
		transformationMatrix[4] = (float) y.p[0];
		transformationMatrix[5] = (float) y.p[1];
		transformationMatrix[6] = (float) y.p[2];
		transformationMatrix[7] = 0;
		transformationMatrix[8] = (float) z.p[0];
		transformationMatrix[9] = (float) z.p[1];
		transformationMatrix[10] = (float) z.p[2];
		transformationMatrix[11] = 0;
		transformationMatrix[12] = (float) pos.x();
		transformationMatrix[13] = (float) pos.y();
		transformationMatrix[14] = (float) pos.z();
		transformationMatrix[15] = 1;
	}

	@Override
	public void transformationChanged(byte mask) {
		super.transformationChanged(mask);
		// Rebuilds only when mask has bit 1 or bit 4 set; other changes leave the cached matrix
		// untouched.
		if((mask & 4) != 0 || (mask & 1) != 0) {
			constructTransformationMatrix();
		}
	}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
		if(propertyName == Parameters.MESSAGE) {
			// Casts throw ClassCastException if a value of the wrong type is passed for a
			// parameter.
			message = (Linkable.DefaultMessage) value;
		} else if(propertyName == Parameters.INITIALLY_OFF) {
			initiallyOff = (Boolean) value;
		} else if(propertyName == Parameters.PLANE_COLOR) {
			planeColor = (float[]) value;
		} else if(propertyName == Parameters.NOTE) {
			note = (Byte) value;
		}
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		if(propertyName == Parameters.MESSAGE) {
			return message;
		} else if(propertyName == Parameters.INITIALLY_OFF) {
			return initiallyOff;
		} else if(propertyName == Parameters.PLANE_COLOR) {
			return planeColor;
		} else if(propertyName == Parameters.NOTE) {
			return note;
		}
		return null;
	}

	@Override
	public boolean isParameterEnabled(Enum<?> propertyName) {
		return true;
	}

	@Override
	public Enum<?>[] getParameterNames() {
		return CloudGate.Parameters.values();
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

	@Override
	public Object push(Linkable source, Object message) {
		// Returns true only when the on/off state actually changes; trigger counts that as
		// acceptance, so a message that changes nothing reads as a failure.
		if(message == Linkable.DefaultMessage.TriggerOn) {
			if(!on) {
				on = true;
				return true;
			}
		} else {
			if(on) {
				for(int i = 0; i < 160; i++) {
					Spark s = new Spark(pos.clone()
							.add(x, (Math.random() - 0.5) * 2 * xScale * MAJOR_RADIUS)
							.add(y, (Math.random() - 0.5) * 2 * yScale * MAJOR_RADIUS));
					s.color = GFX.RED;
				}
				on = false;
				return true;
			}
		}
		return false;
	}

	private boolean trigger(boolean invert) {
		// Skipping a message equal to lastOutput stops the same signal being sent twice in a row.
		Linkable.DefaultMessage msg = invert ? Linkable.DefaultMessage.inverseOf(message) : message;
		if(lastOutput == msg) {
			return false;
		}
		boolean ok = false;
		for(Linkable l : links) {
			if(Boolean.TRUE.equals(l.push(this, msg))) {
				ok = true;
			}
		}
		// This branch also runs when there are no links at all. Recording TriggerFail means the
		// next attempt with msg is not suppressed.
		if(!ok) {
			for(Linkable l : links) {
				l.push(this, Linkable.DefaultMessage.TriggerFail);
			}
			lastOutput = Linkable.DefaultMessage.TriggerFail;
		} else {
			lastOutput = msg;
		}
		return ok;
	}

	@Override
	public void sendInitialMessage() {
		// start clears lastOutput, so this sends the inverse of message once per run unless a pass
		// has already triggered.
		if(lastOutput == null) {
			trigger(true);
		}
	}

	@Override
	public void start() {
		isStarted = true;
		lastOutput = null;
		on = !initiallyOff;
		super.start();
	}

	@Override
	public void reset() {
		on = false;
		isStarted = isTriggering = false;
		super.reset();
	}

	@Override
	public void render() {
		if(on) {
			GL2 gl;
			gl = GFX.gl;
			gl.glPushMatrix();
			gl.glMultMatrixf(transformationMatrix, 0);
			gl.glScalef(xScale * 0.9f, yScale * 0.9f, 1.0f);
			if(faultTimer <= 0) {
				BlendMode.MULTIPLY_REVERSE_RGB.set();
			} else {
				BlendMode.PREMULTIPLIED.set();
			}
			// Adding planeTex.length before the modulo keeps the frame index non-negative when the
			// blink and interp offsets push the sum below zero.
			planeTex.enable((int) ((image + Scene.blink * 2 - Scene.interp * 2 + planeTex.length) % planeTex.length));
			gl.glDisable(GL2.GL_LIGHTING);
			gl.glDisable(GL2.GL_CULL_FACE);
			gl.glDepthMask(false);
			gl.glRotatef(angle * 57.29578f, 0, 0, 1);
			// Darkens the plane during a fault: faultTimer 8 gives m = 0 (black), 4 gives 0.5, and
			// 0 gives full planeColor.
			float m = 1 - faultTimer / 8f;
			gl.glColor3f(planeColor[0] * m, planeColor[1] * m, planeColor[2] * m);
			GFX.unitSquare.render();
			if(sparkTimer > 0 || faultTimer > 0) {
				GFX.tex("sparkSphere").enable(0);
				// Overlay strength adds both timers, e.g. sparkTimer 20 alone gives m = 1, fading
				// linearly as it counts down.
				m = sparkTimer / 20f + faultTimer / 8f;
				gl.glColor4f(planeColor[0] * m, planeColor[1] * m, planeColor[2] * m, m);
				GFX.unitSquare.render();
			}
			gl.glEnable(GL2.GL_LIGHTING);
			gl.glEnable(GL2.GL_CULL_FACE);
			BlendMode.NORMAL.set();
			gl.glDepthMask(true);
			GFX.texDisable();
			gl.glPopMatrix();
		}
		super.render();
	}

	@Override
	public void step() {
		super.step();
		angle += 0.05f;
		// Only the translation column can change while the gate moves, so the axis columns are
		// left as they are.
		if(!speed.isZero()) {
			transformationMatrix[12] = (float) pos.x();
			transformationMatrix[13] = (float) pos.y();
			transformationMatrix[14] = (float) pos.z();
		}
		if(isStarted && on) {
			// Expresses the player's offset in the gate's local axes: dx and dy in the ring plane,
			// dz along its normal.
			V3D offset = Player.me.pos.clone().sub(pos);
			double // x-y plane
					dx = offset.dot(x), dy = offset.dot(y),
					// z
					dz = offset.dot(z);
			// The slab test widens by the player's speed along the normal so a fast player cannot
			// skip across the plane in one step. Dividing by the scales makes the disc test an
			// ellipse with semi-axes xScale and yScale.
			if((Math.abs(dz) < Player.me.radius + Math.abs(Player.me.speed.dot(z)))
					&& (Calc.dist(dx / xScale, dy / yScale) < 1)) {
				// After a failed pass isTriggering stays set, blocking retries until the player
				// leaves the disc.
				if(!isTriggering) {
					boolean b = trigger(false);
					if(b) {
						if(tone != null) {
							// Semitone offsets: the note, an octave down, an octave up, then the
							// note again. Each becomes a playback rate of 2^(n/12), so offset 12
							// reads every second sample. Samples past the end of tone are filled
							// with Byte.MAX_VALUE.
							int[] notes = new int[] {note, note - 12, note + 12, note};
							byte[] melody = new byte[tone.length * notes.length];
							for(int i = 0; i < notes.length; i++) {
								double prog = 0;
								double freq = Math.pow(2, notes[i] / 12.);
								for(int j = tone.length * i, k = 0; k < tone.length; j++, k++) {
									int id = (int) prog;
									if(id >= tone.length) {
										melody[j] = Byte.MAX_VALUE;
									} else {
										melody[j] = tone[id];
									}
									prog += freq;
								}
							}
							Clip c = Audio.instance.createClip(melody, 1, 8, 22050, null, 0);
							c.setPosition(null, 0.75);
							c.play();
						}
						sparkTimer = 20;
						isTriggering = false;
						on = false;
					} else {
						Audio.play("error", pos, 0.5, null, 1);
						faultTimer = 8;
						isTriggering = true;
					}
				}
			} else {
				if(isTriggering) {
					isTriggering = false;
				}
			}
		}
		if(sparkTimer > 0) {
			// At sparkTimer 20, f is 4.5π, and it falls by 0.2π per step. Two sparks at radius 6
			// on opposite sides of the player therefore spiral one full turn every 10 steps,
			// dimming as the timer runs out.
			float f = ((sparkTimer * 2f / 10) + 0.5f) * (float) Math.PI;
			float h = 6 * Calc.fastCos(f), v = 6 * Calc.fastSin(f);
			Spark s1 = new Spark(Player.me.pos.clone().add(Player.me.vY, h).add(Player.me.vZ, v));
			s1.speed.set(Player.me.speed).multiply(0.8).add(Player.me.vY, h).add(Player.me.vZ, v);
			s1.color = Calc.multiply(color, Calc.limit(sparkTimer / 20f, 0, 1));
			Spark s2 = new Spark(Player.me.pos.clone().add(Player.me.vY, -h).add(Player.me.vZ, -v));
			s2.speed.set(Player.me.speed).multiply(0.8).add(Player.me.vY, -h).add(Player.me.vZ, -v);
			s2.color = s1.color;
			sparkTimer--;
		}
		if(faultTimer > 0) {
			faultTimer--;
		}
	}
}
