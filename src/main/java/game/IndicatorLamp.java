/*
 * A lamp that only receives links: linked objects push TriggerOn, TriggerOff or TriggerFail into
 * it, it stores the on/off state, may play a click, and replies whether it accepted. While the
 * lamp is on, step() keeps an additive-blended halo entity alive, and destroys it once the lamp
 * turns off. render() draws a lit or darkened bulb, plus a textured base when the camera is near.
 * Sounds play only after sendInitialMessage() sets firstStep; start() and reset() clear it, so
 * pushes arriving while it is clear change state silently.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import graphics.BlendMode;
import graphics.GFX;

import mechanics.editor.Colorable;
import mechanics.editor.Customizable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.FreeRotateableImpl;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;

import util.V3D;

public class IndicatorLamp extends FreeRotateableImpl implements Placeable, Linkable, Scaleable, FreeRotateable, Colorable, StartResettable, Customizable{
	boolean isOn = false;
	boolean firstStep = false;
	/**
	 * When true, push still changes state but returns false, so the sender sees a rejection.
	 */
	boolean alwaysReject;
	float zScale;
	/**
	 * The lamp color mixed with black by factor 0.75; render uses it as the body color when off
	 * and as the emission color when on.
	 */
	float offColor[];
	/**
	 * Halo entity that step() creates while on; it is null whenever the lamp is off.
	 */
	Entity lightParticle;
	/**
	 * Creates a new IndicatorLamp entity at given location with the supplied scale and color.
	 * The color is used when 'on' and a darkened version will be used when 'off'.
	 * @param pos
	 *          the location of the indicator lamp
	 * @param scale
	 *          the size of the lamp
	 * @param color
	 *          the lamp color when on
	 */
	public IndicatorLamp(V3D pos, float scale, float[] color){
		super(pos);
		xScale = scale;
		yScale = scale;
		zScale = scale;
		alwaysReject = false;
		setColor(color);
	}
	@Override
	public void setColor(float[] newColor){
		super.setColor(newColor);
		// Recomputed on every color change so the off tint and glow follow the new color.
		offColor = GFX.mix4f(newColor, GFX.BLACK, 0.75f);
	}
	@Override
	public void setScale(float xScale, float yScale, float zScale){
		// Only uniform scale is kept: a request of (1, 2, 3) becomes 2 on every axis.
		float scale = (xScale + yScale + zScale)/3f;
		this.xScale = scale;
		this.yScale = scale;
		this.zScale = scale;
	} 
	@Override
	public float getZScale(){
		return zScale;
	}
	@Override
	public void addLink(Linkable other) throws IllegalArgumentException{
		// The lamp is a link sink: outgoing links are refused, while acceptLink takes any incoming
		// source.
		throw new IllegalArgumentException(this+" cannot have outgoing links.");
	}
	@Override
	public boolean acceptLink(Linkable source) throws IllegalArgumentException{
		return true;
	}
	@Override
	public void breakLink(Linkable other){
		throw new IllegalArgumentException(this+" cannot have outgoing links.");
	}
	@Override
	public Linkable[] getLinks(){
		return new Linkable[]{};
	}
	/**ignored - this has no outgoing links*/
	@Override
	public void setLinks(Linkable[] links){
		//nothing
	}
	@Override
	public Object push(Linkable source, Object message){
		// A change is counted only when it flips the state: On while off, or Off/Fail while on. A
		// repeated message or any other message returns false and leaves the state alone. After a
		// change the reply is !alwaysReject.
		if(message == Linkable.DefaultMessage.TriggerOn && !isOn){
			if(firstStep) Audio.play("click2", pos, 1, speed, 1);
			isOn = true;
			return !alwaysReject;
		}
		if((message == Linkable.DefaultMessage.TriggerOff || message == Linkable.DefaultMessage.TriggerFail) && isOn){
			if(firstStep) Audio.play("click0", pos, 1, speed, 0.5);
			isOn = false;
			return !alwaysReject;
		}
		return false;
	}
	@Override
	public void sendInitialMessage(){
		firstStep = true; //enable push sound on the first frame after sending the initial message.
	}
	/**
	 * The lamp caches nothing that depends on its transform, so there is nothing to update.
	 */
	@Override
	protected void transformationChangedExt(byte mask){

	}
	@Override
	public void step(){
		if(isOn){
			// The halo is built once when the lamp turns on. Its render applies the lamp's own
			// matrix and scale, so it follows later moves without being updated.
			if(lightParticle == null){
				lightParticle = new Entity(pos, 288){
					@Override
					public void render(){
						GL2 gl = GFX.gl;
						gl.glPushMatrix();
						{
							gl.glMultMatrixf(IndicatorLamp.this.transformationMatrix, 0);
							gl.glScalef(IndicatorLamp.this.xScale, IndicatorLamp.this.yScale, IndicatorLamp.this.zScale);
							BlendMode.ADD_RGB.set();
							GFX.tex("sparkSphere").enable(0);
							gl.glDisable(GL2.GL_LIGHTING);
							// Halo brightness is scaled by 1 - ambientMultiplier, so it glows more
							// when ambient light is low.
							float m = 1f-GFX.ambientMultiplier;
							gl.glColor3f(IndicatorLamp.this.color[0]*m,IndicatorLamp.this.color[1]*m,IndicatorLamp.this.color[2]*m);
							// Shifts the square slightly along +x, stretches it 2x in y and z,
							// then turns it to face along the x axis.
							gl.glTranslatef(0.05f, 0, 0);
							gl.glScalef(1, 2, 2);
							gl.glRotatef(90, 0, 1, 0);
							GFX.unitSquare.render();
							gl.glEnable(GL2.GL_LIGHTING);
							BlendMode.NORMAL.set();
							GFX.texDisable();
						}
						gl.glPopMatrix();
					}
				};
				// The halo takes the lamp's section mask so it shows in the same sections.
				lightParticle.setSectionMask(getSectionMask());
			}
		}else if(lightParticle != null){
			// Clearing the reference lets the next turn-on build a fresh halo.
			lightParticle.destroy();
			lightParticle = null;
		}
		super.step();
	}
	@Override
	public void render(){
		GL2 gl = GFX.gl;
		// Within squared distance 1e6 (1000 units), the lamp is drawn in full: rotation, specular
		// and the base cube. Farther away, only a translated, scaled sphere is drawn.
		if(pos.sqDistance(Camera.me.pos)<1e6){
			gl.glPushMatrix();
			{
				gl.glMultMatrixf(transformationMatrix, 0);
				gl.glScalef(xScale, yScale, zScale);
				if(isOn){
					gl.glColor3fv(color, 0);
					// Emission is raised only while the sphere is drawn and restored to
					// GFX.emitColor right after, so later geometry does not glow.
					gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_EMISSION, offColor, 0);
				}else{
					gl.glColor3fv(offColor, 0);
				}

				gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_SPECULAR, GFX.WHITE, 0);
				gl.glMateriali(GL2.GL_FRONT_AND_BACK, GL2.GL_SHININESS, 32);
				GFX.unitSphere2.render();
				if(isOn){
					gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_EMISSION, GFX.emitColor, 0);
				}
				gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_SPECULAR, GFX.specularColor, 0);
				gl.glMateriali(GL2.GL_FRONT_AND_BACK, GL2.GL_SHININESS, 32);
				gl.glColor3f(1, 1, 1);
				GFX.tex("rust").enable(0);
				// The base is the unit cube squashed to half width in x and moved 0.5 toward -x.
				gl.glTranslatef(-0.5f, 0, 0);
				gl.glScalef(0.5f, 1, 1);
				GFX.unitCube.render();
				GFX.texDisable();
			}
			gl.glPopMatrix();
		}else{
			gl.glPushMatrix();
			{
				gl.glTranslated(pos.x(), pos.y(), pos.z());
				gl.glScalef(xScale, yScale, zScale);
				if(isOn){
					gl.glColor3fv(color, 0);
					gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_EMISSION, offColor, 0);
				}else{
					gl.glColor3fv(offColor, 0);
				}

				GFX.unitSphere2.render();
				if(isOn){
					gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_EMISSION, GFX.emitColor, 0);
				}
			}
			gl.glPopMatrix();
		}
	}

	@Override
	public void start(){
		firstStep = false;
	}
	@Override
	public void reset(){
		// Resetting drops the halo and returns the lamp to off without a sound.
		if(lightParticle != null) lightParticle.destroy();
		lightParticle = null;
		isOn = false;
		firstStep = false;
	}
	public boolean isOn(){
		return isOn;
	}

	public enum Parameters{ALWAYS_REJECT};
	/**
	 * The only property is does the lamp always reply with a reject, or reply with acceptance if it changes state
	 * @param propertyName the name of the property to alter
	 * @param value the valueto assign. Type depends on property
	 * @throws Operation.OperationFailedException thrown if an illegal operation is performed
	 */
	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException{
		// Other property names are ignored; a value that is not a Boolean throws
		// ClassCastException.
		if(propertyName == Parameters.ALWAYS_REJECT) alwaysReject = (Boolean)value;
	}
	@Override
	public Object getParameterValue(Enum<?> propertyName){
		if(propertyName == Parameters.ALWAYS_REJECT) return alwaysReject;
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
}
