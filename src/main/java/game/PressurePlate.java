/*
 * Implements a block that acts as a pressure-plate trigger. Once started, contact from a sphere
 * entity of mass at least 1 (with bit 4 set in the inherited collision result) sends TriggerOn to
 * every linked object. It then holds a countdown of delay game times, clicking while it runs, and
 * sends TriggerOff when the countdown reaches zero. Linked objects can also push TriggerOn or
 * TriggerOff to it directly. render draws a base casing plus a plate whose height and brightness
 * follow the countdown, and reset returns the plate to idle.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.VolBlock;
import game.particles.Smoke;

import graphics.BlendMode;
import graphics.GFX;

import mechanics.MotionAxis;
import mechanics.editor.Colorable;
import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.StartResettable;
import mechanics.editor.Texturable;

import util.PN;
import util.SP;
import util.V3D;

public class PressurePlate extends VolBlock implements Linkable, Customizable, StartResettable, Colorable, Texturable {

	/**
	 * Plate geometry along the block's z axis: plate thickness scale, plate top when idle, and the
	 * largest drop used by getPlateTopZ.
	 */
	private static final float
		PLATE_Z_SCALE = 0.75f,
		PLATE_Z_DIAMETER = 1.5f,
		PLATE_DEPRESSION = 1.4f;
	
	/**
	 * The game time between the ticking sounds of an active plate.
	 */
	private static final byte TICK_TIME = 17;

	/**
	 * Editor parameters; setParameterValue expects a Short for DELAY and a float[] for BASE_COLOR.
	 */
	public static enum Parameters {
		@PN("Delay") DELAY,
		@PN("Base Color") @SP.Color BASE_COLOR,
	}
	
	private Linkable.LinkState links = new Linkable.LinkState();
	/**
	 * Collisions press the plate, and getPlateTopZ lowers it, only while this is true.
	 */
	protected boolean isStarted;

	/**
	 * For how many more game times the trigger stays on. 0 means the plate is idle.
	 */
	protected short countdown;
	/**
	 * For how many game times the trigger is to stay on after this plate has been touched. Values of 0 or less mean permanent.
	 */
	public short delay = 150;
	
	/**
	 * The base color is used to render the base casing inside which the plate moves up and down.
	 */
	public float[] baseColor;


	/**
	 * Texture slots 0 and 1 (base walls and caps) share one texture, and slots 2 and 3 (plate
	 * walls and caps) share another, matching getTextureDescription.
	 */
	public PressurePlate(V3D pos) {
		super(pos, 32, 32, 4, MotionAxis.NONE, 4);
		countdown = 0;
		color = GFX.ORANGE;
		baseColor = GFX.GRAY;
		isStarted = false;
		textures[0] = GFX.tex("rock");
		vRepeat[0] = 1f / 8f;
		textures[1] = textures[0];
		textures[2] = GFX.tex("pressurePlate");
		vRepeat[2] = 0;
		textures[3] = textures[2];
	}
	
	@Override
	public void start() {
		isStarted = true;
	}
	
	@Override
	public void reset() {
		countdown = 0;
		isStarted = false;
	}
	
	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) {
		// A value of the wrong type throws ClassCastException; unknown names are ignored.
		if(propertyName == Parameters.DELAY)
			delay = (Short) value;
		else if(propertyName == Parameters.BASE_COLOR)
			baseColor = (float[]) value;
	}
	
	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		if(propertyName.equals(Parameters.DELAY))
			return delay;
		else if(propertyName.equals(Parameters.BASE_COLOR))
			return baseColor;
		// Names that are not in Parameters yield null.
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
	public void addLink(Linkable other) throws IllegalArgumentException {
		links.addIfAccepted(this, other);
	}
	
	@Override
	public boolean acceptLink(Linkable source) throws IllegalArgumentException {
		// Every source is accepted unless failIfRecursive throws.
		links.failIfRecursive(source);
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
		// TriggerOn always returns true, which the enable method of another plate reads as a
		// successful trigger. TriggerOff only acts while the countdown runs; otherwise, and for
		// any other message, false is returned.
		if(message.equals(Linkable.DefaultMessage.TriggerOn)) {
			enable();
			return true;
		} else if(message.equals(Linkable.DefaultMessage.TriggerOff)) {
			if(countdown > 0) {
				disable();
				return true;
			}
		}
		return false;
	}

	@Override
	public void sendInitialMessage() {
		// An idle plate tells its links to start switched off.
		if(countdown <= 0) {
			for(Linkable l : links)
				l.push(this, Linkable.DefaultMessage.TriggerOff);
		}
	}

	/**
	 * When the plate is idle, it sends TriggerOn to every link. If no link answers Boolean.TRUE,
	 * it sends TriggerFail and the countdown stays 0. An already active plate skips messaging and
	 * only refreshes its countdown.
	 */
	private void enable() {
		boolean wasTriggered = countdown > 0;
		boolean triggeredNow = false;
		if(!wasTriggered) {
			for(Linkable l : links.getLinks()) {
				Object r = l.push(this, Linkable.DefaultMessage.TriggerOn);
				if(Boolean.TRUE.equals(r))
					triggeredNow = true;
			}
		}
		if(!wasTriggered && !triggeredNow)
			for(Linkable l : links.getLinks())
				l.push(this, Linkable.DefaultMessage.TriggerFail);
		if(triggeredNow || wasTriggered) {
			// Smoke and sound only on a fresh press, or after at least TICK_TIME since the last
			// refresh. For example, with delay 150 the countdown must be 133 or less, so contact
			// on every frame does not replay the sound.
			if(countdown <= delay - TICK_TIME || countdown == 0) {
				smoke();
				Audio.play("close1", pos, 1, speed, 1.15f);
			}
			// A delay of 0 or less stores 1, and step never decrements it, so the plate stays on
			// until a TriggerOff arrives.
			countdown = delay <= 0 ? 1 : delay;
		}
	}

	private void smoke() {
		Smoke s = new Smoke(pos.clone().add(z, zScale));
		s.color = GFX.alpha(color, s.maxAlpha / 2);
		// Smoke size follows the block's footprint: 32 and 32 give 1.
		s.xScale = (xScale + yScale) / 64f;
		s.yScale = s.xScale;
		s.gravityMultiplier = -0.1f;
		s.scaleIncrease = 0.01f;
	}

	@Override
	protected byte testCollision(SphereEntity e, byte passIndex) {
		byte m = super.testCollision(e, passIndex);
		if(isStarted && (m & 4) != 0 && e.mass >= 1) enable();
		return m;
	}

	@Override
	public void step() {
		if(countdown > 0) {
			// dt counts game times since the last refresh, modulo TICK_TIME. With delay 150 the
			// first clicks come at countdown 133 (dt 0, louder) and 125 (dt 8, softer).
			int dt = (delay - countdown) % TICK_TIME;
			if(countdown <= delay - TICK_TIME) {
				if(dt == TICK_TIME/2)
					Audio.play("click3", pos, 0.25, speed, 1.5f);
				else if(dt == 0)
					Audio.play("click3", pos, 0.5, speed, 2);
			}
			if(delay > 0)
				countdown--;
			if(countdown <= 0)
				disable();
		}
		super.step();
	}
	
	/**
	 * The countdown is zeroed before the links are messaged.
	 */
	private void disable() {
		smoke();
		countdown = 0;
		Audio.play("close1", pos, 1, speed, 0.85f);
		for(Linkable l : links.getLinks())
			l.push(this, Linkable.DefaultMessage.TriggerOff);
	}

	@Override
	public void render() {
		GL2 gl = GFX.gl;
		BlendMode.REPLACE.set();
		
		// Draw the base:
		gl.glColor3fv(baseColor, 0);
		gl.glPushMatrix();
		// The base is shifted back 0.375 along z and shortened by the same amount, which
		// overwrites the translation in the shared transformationMatrix.
		float tz = -0.375f;
		transformationMatrix[12] = (float)(pos.x() + z.x() * tz);
		transformationMatrix[13] = (float)(pos.y() + z.y() * tz);
		transformationMatrix[14] = (float)(pos.z() + z.z() * tz);
		gl.glMultMatrixf(transformationMatrix, 0);
		gl.glScalef(xScale, yScale, zScale - 0.375f);
		if(textures[0] == null && textures[1] == null) {
			GFX.unitCube.render();
		} else {
			gl.glMatrixMode(GL2.GL_TEXTURE);
			gl.glEnable(GL2.GL_TEXTURE_2D);
			gl.glPushMatrix();
			gl.glScalef(hRepeat[0], vRepeat[0], 0);
			gl.glBindTexture(GL2.GL_TEXTURE_2D, texture(0));
			GFX.unitCubeWalls.render();
			gl.glPopMatrix();
			gl.glPushMatrix();
			gl.glScalef(hRepeat[1], vRepeat[1], 0);
			gl.glBindTexture(GL2.GL_TEXTURE_2D, texture(1));
			GFX.unitCubeCaps.render();
			gl.glPopMatrix();
			gl.glDisable(GL2.GL_TEXTURE_2D);
			gl.glMatrixMode(GL2.GL_MODELVIEW);
		}
		gl.glPopMatrix();
		
		// Draw the plate:
		float c;
		// Brightness is 1.0 right after a press and falls toward 0.75; for example, delay 150 with
		// countdown 75 gives 0.875. A permanent plate with countdown 1 stays at 1.0.
		if(countdown > 0)  // Peek or pause:
			c = 0.75f + 0.25f * (countdown) / (delay > 0 ? delay : 1);
		else  // Idle state:
			c = 0.5f;
		gl.glColor3f(color[0] * c, color[1] * c, color[2] * c);
		gl.glPushMatrix();
		tz = getPlateTopZ() + zScale - PLATE_Z_SCALE - PLATE_Z_SCALE;
		transformationMatrix[12] = (float)(pos.x() + z.x() * tz);
		transformationMatrix[13] = (float)(pos.y() + z.y() * tz);
		transformationMatrix[14] = (float)(pos.z() + z.z() * tz);
		gl.glMultMatrixf(transformationMatrix, 0);
		gl.glScalef(plateXScale(), plateYScale(), PLATE_Z_SCALE);
		if(textures[2] == null && textures[3] == null) {
			GFX.unitCube.render();
		} else {
			gl.glMatrixMode(GL2.GL_TEXTURE);
			gl.glEnable(GL2.GL_TEXTURE_2D);
			gl.glPushMatrix();
			gl.glScalef(hRepeat[2], vRepeat[2], 0);
			gl.glBindTexture(GL2.GL_TEXTURE_2D, texture(2));
			GFX.unitCubeWalls.render();
			gl.glPopMatrix();
			gl.glPushMatrix();
			gl.glScalef(hRepeat[3], vRepeat[3], 0);
			gl.glBindTexture(GL2.GL_TEXTURE_2D, texture(3));
			GFX.unitCubeCaps.render();
			gl.glPopMatrix();
			gl.glDisable(GL2.GL_TEXTURE_2D);
			gl.glMatrixMode(GL2.GL_MODELVIEW);
		}
		BlendMode.NORMAL.set();
		gl.glPopMatrix();
	}

	@Override
	public boolean useBatchedRendering() {
		return false;
	}
	
	/**
	 * Keeps the plate one unit smaller than the base so it sits inside the casing; scales of 1 or
	 * less are kept unchanged.
	 */
	private float plateXScale() {
		return xScale > 1 ? xScale - 1 : xScale;
	}

	private float plateYScale() {
		return yScale > 1 ? yScale - 1 : yScale;
	}

	/**
	 * The plate top is 1.5 when idle. Right after a press (countdown = delay) it is 1.5 - 1.4 =
	 * 0.1, and it rises toward 1.15 as the countdown nears 0. A permanent plate (countdown 1)
	 * stays at 0.1.
	 */
	private float getPlateTopZ() {
		if(!isStarted || countdown == 0) return PLATE_Z_DIAMETER;
		return delay > 0
			? PLATE_Z_DIAMETER - PLATE_DEPRESSION * (0.25f + 0.75f * countdown / delay)
			: PLATE_Z_DIAMETER - PLATE_DEPRESSION * countdown;
	}

	@Override
	public String getTextureDescription(int slot) {
		if(slot == 0) return "Base Walls"; else if(slot == 1) return "Base Caps";
		// Slot 2 gives "Plate Walls"; any other slot gives "Plate Caps".
		if(slot == 2) return "Plate Walls"; else return "Plate Caps";
	}
}
