/*
 * Builds a relay block that counts how many linked sources currently hold it on and forwards on
 * and off messages to its own links. When the last source releases, it stays on for offDelay
 * steps, with a dial and ticking that speed up as the delay runs out. Its colour is a running sum
 * of the sources' colours, shown averaged on an indicator lamp. Alarm slot 0 holds the off
 * countdown and slot 1 the tick interval, and alarmTriggered handles both.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.VolBlock;

import graphics.BlendMode;
import graphics.GFX;
import graphics.Model;

import main.Scene;

import mechanics.editor.Colorable;
import mechanics.editor.Customizable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;

import util.Calc;
import util.V3D;

public class BubbleTerminal extends VolBlock implements Placeable, Linkable, Scaleable, FreeRotateable, Colorable, StartResettable, Customizable {

	public static enum Parameters {
		OFF_DELAY
	}

	public static Model model = StaticModel.procureStaticModel("bubbleTerminal.obj");

	/**
	 * Number of sources that have sent TriggerOn without a matching off or fail message; it never
	 * goes below zero.
	 */
	byte numTriggersOn;
	short offDelay;

	LinkState links;

	Entity lightParticle;

	public BubbleTerminal(V3D pos, float scale) {
		super(pos);
		// The scale is stored in a 0.25/0.25/0.375 ratio, and render divides it back out. For
		// example, a scale of 64 stores 16, 16 and 24 but draws at 64 in each axis.
		xScale = scale * 0.25f;
		yScale = scale * 0.25f;
		zScale = scale * 0.375f;
		offDelay = 120;
		links = new LinkState();
		color = GFX.BLACK.clone();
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

	public Object push(Linkable source, Object message) {
		if (message == DefaultMessage.TriggerOn) {
			// Forwards TriggerOn only when going from off to on. A new trigger during the off
			// countdown counts as already on, so the links never see a second TriggerOn.
			if (!isOn()) {
				Audio.play("relay2", pos, 0.75, null, 1.25);
				for (Linkable l : links)
					l.push(this, message);
			}
			// Gates and timed levers contribute their own colour; other sources contribute green.
			// The same choice is subtracted on release, so the sum stays consistent.
			if (source instanceof BubbleGate || source instanceof TimedLever)
				color = Calc.add(color, ((Entity) source).color, 1.0f);
			else
				color = Calc.add(color, GFX.GREEN, 1.0f);
			numTriggersOn++;
			// Zeroing both alarms cancels any running off countdown and its ticking.
			alarm[0] = 0;
			alarm[1] = 0;
			return true;
		} else if ((message == DefaultMessage.TriggerOff || message == DefaultMessage.TriggerFail) && numTriggersOn > 0) {
			if (source instanceof BubbleGate || source instanceof TimedLever)
				color = Calc.add(color, ((Entity) source).color, -1.0f);
			else
				color = Calc.add(color, GFX.GREEN, -1.0f);
			numTriggersOn--;
			if (numTriggersOn <= 0) {
				// Resets the colour exactly to black, so float error from the repeated adds and
				// subtracts does not leave a tint.
				System.arraycopy(GFX.BLACK, 0, color, 0, 4);
				numTriggersOn = 0;
				if (offDelay > 0) {
					alarm[0] = offDelay;
					// The tick interval is a quarter of the remaining time. With offDelay 120, the
					// first tick comes after 31 steps.
					alarm[1] = (short) (1 + alarm[0] / 4);
				} else {
					// With a zero or negative delay, the off message goes out at once.
					alarmTriggered(0);
				}
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void sendInitialMessage() {
		isOn();
	}

	public boolean isOn() {
		return numTriggersOn > 0 || alarm[0] > 0;
	}

	private float getPower() {
		if (alarm[0] > 0)
			return (float) alarm[0] / offDelay;
		if (numTriggersOn == 0)
			return 0;
		return 1;
	}

	@Override
	public void step() {
		super.step();
		if (isOn()) {
			float targetAngle;
			if (alarm[0] > 0)
				targetAngle = (75f * alarm[0] / offDelay + 75 * (float) Math.sqrt((float) alarm[0] / offDelay)) * 0.017453292f;
			else
				targetAngle = 2.6179938f;
			targetAngle += Scene.fourstage * 0.017453292f * 5;
			// The dial moves a quarter of the way toward the target each step.
			angle = (angle * 3 + targetAngle) / 4;
		} else if (angle > 0) {
			// When off, the dial falls back by 9 degrees per step until it reaches zero.
			angle -= 0.15707964f;
			if (angle <= 0)
				angle = 0;
		}
	}

	@Override
	public void alarmTriggered(int index) {
		if (index == 0) {
			Audio.play("relay1", pos, 0.75, null, 1.25);
			for (Linkable l : links)
				l.push(this, DefaultMessage.TriggerOff);
		} else if (index == 1) {
			Audio.play("click4", pos, 0.8, speed, 1.5);
			if (alarm[0] > 0)
				alarm[1] = (short) (1 + alarm[0] / 4);
		}
	}

	@Override
	public void render() {
		GL2 gl = GFX.gl;
		gl.glPushMatrix();
		gl.glMultMatrixf(transformationMatrix, 0);
		gl.glScalef(xScale / 0.25f, yScale / 0.25f, zScale / 0.375f);
		// Full detail is drawn only within 3000 units of the camera; farther away a plain copper
		// box of the same size is drawn.
		if (pos.sqDistance(Camera.me.pos) < 3000 * 3000) {
			gl.glTranslatef(0, 0, -0.375f); // Base point
			gl.glPushMatrix();
			gl.glTranslatef(-0.125f, 0, 0.625f);
			gl.glRotatef(45, 0, -1, 0);
			gl.glRotatef(90, 0, 0, 1);
			gl.glPushMatrix();
				gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_SPECULAR, GFX.WHITE, 0);
				gl.glMateriali(GL2.GL_FRONT_AND_BACK, GL2.GL_SHININESS, 32);
				gl.glTranslatef(-0.08f, 0, -0.1f);
				gl.glScalef(0.12f, 0.12f, 0.12f);
				gl.glColor3f(0, 0.25f + 0.25f * getPower(), 0);
				GFX.unitCubeInverse.render();
				gl.glMateriali(GL2.GL_FRONT_AND_BACK, GL2.GL_SHININESS, 64);
				gl.glColor3f(0, 0, 0);
				GFX.tex("halfDial").enable(0);
				GFX.drawRectangle(0.8f, -0.8f, -0.8f, 0.1f, 0, 0, 1, 1);
				gl.glPushMatrix();
					gl.glTranslatef(0, 0, 0.01f);
					gl.glRotatef(angle * 57.29578f, 0, 0, -1);
					GFX.tex("dialHand").enable(0);
					GFX.drawRectangle(0.7f, -0.1f, -0.15f, 0.1f, 0, 0, 1, 1);
				gl.glPopMatrix();
				BlendMode.ADD_RGB.set();
				gl.glMateriali(GL2.GL_FRONT_AND_BACK, GL2.GL_SHININESS, 32);
				GFX.texDisable();
				gl.glColor4f(0, 0.125f, 0, 1);
				GFX.unitCube.render();
			gl.glPopMatrix();
			gl.glTranslatef(0.14f, -0.06f, -0.02f);
			gl.glPushMatrix();
				gl.glScalef(0.05f, 0.05f, 0.05f);
				BlendMode.NORMAL.set();
				if (numTriggersOn > 0) {
					// Dividing by the count averages the sources' colours. The lamp emits half of
					// that average.
					gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_EMISSION, GFX.mix4f(GFX.BLACK, color, 0.5f / numTriggersOn), 0);
					gl.glColor3f(color[0] / numTriggersOn, color[1] / numTriggersOn, color[2] / numTriggersOn);
				} else {
					gl.glColor3f(0.2f, 0.2f, 0.2f);
				}
				GFX.unitSphere2.render();
			gl.glPopMatrix();
			gl.glTranslatef(0, 0.12f, -0);
			gl.glScalef(0.05f, 0.05f, 0.05f);
			if (isOn()) {
				gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_EMISSION, GFX.mix4f(GFX.LIME, GFX.BLACK, 0.5f), 0);
				gl.glColor3fv(GFX.GREEN, 0);
			} else {
				gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_EMISSION, GFX.emitColor, 0);
				gl.glColor3f(0.2f, 0.2f, 0.2f);
			}
			GFX.unitSphere2.render();
			// Resets emission, specular and shininess so later drawing is not lit by this lamp.
			gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_EMISSION, GFX.emitColor, 0);
			gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_SPECULAR, GFX.specularColor, 0);
			gl.glMateriali(GL2.GL_FRONT_AND_BACK, GL2.GL_SHININESS, 32);
			gl.glPopMatrix();
			gl.glColor3f(1, 1, 1);
			model.render();
		} else {
			gl.glColor3f(1, 1, 1);
			gl.glScalef(0.25f, 0.25f, 0.375f);
			GFX.tex("copper").enable(0);
			GFX.unitCube.render();
			GFX.texDisable();
		}
		gl.glPopMatrix();
	}

	@Override
	public boolean useBatchedRendering() {
		return false;
	}

	@Override
	public void start() {
	}

	@Override
	public void reset() {
		numTriggersOn = 0;
		alarm[0] = 0;
		alarm[1] = 0;
		angle = 0;
		// Copies into the existing array rather than replacing it, matching how push clears the
		// colour.
		System.arraycopy(GFX.BLACK, 0, color, 0, 4);
	}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
		if (propertyName == Parameters.OFF_DELAY)
			offDelay = (short) value;
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		if (propertyName == Parameters.OFF_DELAY)
			return offDelay;
		return null;
	}

	@Override
	public boolean isParameterEnabled(Enum<?> propertyName) {
		return true;
	}

	@Override
	public Enum<?>[] getParameterNames() {
		return Parameters.values();
	}
}
