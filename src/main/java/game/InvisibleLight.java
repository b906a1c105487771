/*
 * An editor-placed point light with no body drawn in play, which borrows a GFX light slot while
 * the player is in range, the light holds an ON event and play has started. step() fades it in
 * over 20 steps with a flicker, firing TriggerOn and an optional sound at the start of the fade.
 * When those conditions fail, it fades out over 15 steps, then frees the slot and sends
 * TriggerOff. GFX can reclaim the slot through unassignLight, and sectionChanged drops it when the
 * world section mask no longer overlaps this light's. Incoming pushes toggle hasOnEvent, so linked
 * switches gate the light.
 */
package game;

import audio.Audio;

import game.environment.World;

import graphics.GFX;
import graphics.LightUser;

import mechanics.SectionMaskListener;
import mechanics.editor.Colorable;
import mechanics.editor.Customizable;
import mechanics.editor.FreeRotateableImpl;
import mechanics.editor.Linkable;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.Calc;
import util.PN;
import util.V3D;

/**
 * A light source that is not rendered.
 */
public class InvisibleLight extends FreeRotateableImpl implements Placeable, Customizable, Colorable, LightUser, SectionMaskListener, Linkable, StartResettable{
	protected enum Parameters{
		@PN("Activation Range")ACTIVATION_RANGE,
		@PN("Require ON event")REQUIRE_ON_EVENT,
		@PN("Priority(0-1)")PRIORITY,
		@PN("Constant Attenuation")CONSTANT_ATTENUATION,
		@PN("Linear Attenuation")LINEAR_ATTENUATION,
		@PN("Quadratic Attenuation")QUADRATIC_ATTENUATION,
	};
	/**
	 * Fade progress in [0, 1]; 0 means dark and no fade in progress.
	 */
	private float timer = 0;
	protected float currentLightFactor = 0;
	protected int activationRange;
	private boolean requireOnEvent = false;
	/**
	 * Starts true; when requireOnEvent is set it becomes false until a TriggerOn push arrives.
	 */
	private boolean hasOnEvent = true;
	protected float priority;
	private boolean isStarted = false;
	protected float constant;
	protected float linear;
	protected float quadratic;
	/**
	 * GFX light slot index, or -1 while no slot is held.
	 */
	private int lightIndex = -1;
	protected LinkState links = new LinkState();
	protected boolean firstStep;
	protected float angleSpeed;
	public String onSound = null;
	public String offSound = null;

	public InvisibleLight(V3D pos, int range, float constant, float linear, float quadratic){
		super(pos, 0x010080);
		activationRange = range;
		priority = 0.9f;
		this.constant = constant;
		this.linear = linear;
		this.quadratic = quadratic;
		color = new float[]{0.721f,0.721f,0.466f,1};
		// Registration makes the world call sectionChanged when its section mask changes.
		World.me.addSectionMaskListener(this);
		tex = GFX.tex("iconLamp");
		firstStep = false;
	}

	@Override
	public void destroy(){
		super.destroy();
		// The held slot is handed back when the light is destroyed; lightIndex itself is left
		// unchanged.
		if(lightIndex != -1){
			System.out.println("freeing"+lightIndex);
			GFX.freeLight(lightIndex, this);
		}
	}

	/**
	 * Parameters are activation range, the ON event requirement, priority and the attenuation factors.
	 * Float values are clamped to [0, 1].
	 * @param propertyName the name of the property to alter
	 * @param value the valueto assign. Type depends on property
	 */
	@Override
	public void setParameterValue(Enum<?> propertyName, Object value){
		// Values are cast to the property's type, so a mismatched type throws ClassCastException.
		if(propertyName == Parameters.ACTIVATION_RANGE) activationRange = (Integer)value;
		else if(propertyName == Parameters.REQUIRE_ON_EVENT){
			requireOnEvent = (Boolean)value;
			// Changing the requirement also resets the current ON state to match it.
			hasOnEvent = !requireOnEvent;
		}
		else if(propertyName == Parameters.PRIORITY) priority = Calc.limit((Float)value, 0f, 1f);
		else if(propertyName == Parameters.CONSTANT_ATTENUATION) constant = Calc.limit((Float)value, 0f, 1f);
		else if(propertyName == Parameters.LINEAR_ATTENUATION) linear = Calc.limit((Float)value, 0f, 1f);
		else if(propertyName == Parameters.QUADRATIC_ATTENUATION) quadratic = Calc.limit((Float)value, 0f, 1f);

		// Reapplies color and attenuation at once if a slot is held; otherwise it does nothing.
		defineLight(currentLightFactor);
	}
	/**for all implemented properties this returns an object of the same type*/
	@Override
	public Object getParameterValue(Enum<?> propertyName){
		if(propertyName == Parameters.ACTIVATION_RANGE) return activationRange;
		if(propertyName == Parameters.REQUIRE_ON_EVENT) return requireOnEvent;
		if(propertyName == Parameters.PRIORITY) return priority;
		if(propertyName == Parameters.CONSTANT_ATTENUATION) return constant;
		if(propertyName == Parameters.LINEAR_ATTENUATION) return linear;
		if(propertyName == Parameters.QUADRATIC_ATTENUATION) return quadratic;

		return null;
	}
	@Override
	public Enum<?>[] getParameterNames(){
		return Parameters.values();
	}
	@Override
	public boolean isParameterEnabled(Enum<?> propertyName){
		return true;
	}	
	@Override
	public void transformationChangedExt(byte mask){
		// Together the three tests hold exactly when mask is not a multiple of 16: mask 8
		// redefines the light, while 0 or 16 do not.
		if(mask%1!=0 || mask%16!=0 || mask%8!=0){
			defineLight(currentLightFactor);
		}
	}
	private void defineLight(float factor){
		if(lightIndex != -1){
			// factor sets the blend between GFX.NOTBLACK and the light color.
			GFX.setLightColor(lightIndex, this, GFX.mix4f(GFX.NOTBLACK, color, factor));
			GFX.setLightAttenuation(lightIndex, this, constant, linear, quadratic);
		}
	}
	/**
	 * getLightVector reads this, so a subclass can move the light away from pos.
	 */
	protected V3D getLightLocation(){
		return pos;
	}
	@Override
	public void step(){
		super.step();
		// All fading and slot handling pauses while this light shares no section bit with the
		// world.
		if((World.me.getSectionMask()&getSectionMask())!=0L){
			// timer plus a random 0..2, divided by 4: at timer 1 the angle grows by 0.25 to 0.75
			// per step.
			angleSpeed = (float)(((timer+Math.random()*2)/4d));
			angle += angleSpeed;
			// A range of 0 or below means no limit. Squared distances are compared, e.g. range 100
			// against 10000.
			if((activationRange<=0 || Player.me.pos.sqDistance(pos) < activationRange*activationRange) && hasOnEvent && isStarted){
				// A negative result means no slot was granted, and the fade does not advance this
				// step.
				if(lightIndex == -1) lightIndex = GFX.requestLight(this, priority, 1f);
				if(lightIndex >= 0 && timer < 1){
					// TriggerOn and the on sound fire only when a fade-in starts from 0, and only
					// for range-limited lights.
					if(timer<=0 && activationRange>0){
						if(onSound != null && firstStep) Audio.play(onSound, pos, 0.8+Math.random()*0.2, speed, 0.9+Math.random()*0.2);
						for(Linkable l:links) l.push(this, Linkable.DefaultMessage.TriggerOn);
					}
					timer += .05f;
					if (timer >= 1){
						timer = 1;
					}
					// Flicker: at timer 0.5, 26 % 3 = 2, giving 2/3 * 0.5 ≈ 0.33 off 0.5, a factor
					// of about 0.17. At timer 1 the flicker term is multiplied by 0, giving
					// exactly 1.
					currentLightFactor = timer - timer*52%(2f+timer*2f)/(2f+timer*2f)*(1f-timer);
					defineLight(currentLightFactor);
				}
			}else{
				if (timer > 0 && lightIndex>=0) {
					// The off sound plays only when a fade-out begins from full brightness.
					if (timer>=1 && activationRange>0 && offSound != null) Audio.play(offSound, pos, 0.8+Math.random()*0.2, speed, 0.9+Math.random()*0.2);
					// At timer 1 the factor is 0.5. At timer 0.9, 9 % 2 = 1 gives (0.5 + 0.25) *
					// 0.9 ≈ 0.675.
					currentLightFactor = (0.5f+timer*10f%2f/4f) * timer;
					defineLight(currentLightFactor);
					// Falls by 1/15 per step, so a full fade-out takes 15 steps against 20 for the
					// fade-in.
					timer -= 20f/300f;
					if (timer <= 0){
						timer = 0;
						freeLight();
					}
				}
			}
		}
		// Set after the first step so that sounds are skipped on the first step after start().
		firstStep = true;
	}

	private void freeLight(){
		GFX.freeLight(lightIndex, this);
		lightIndex = -1;
		if(isStarted){
			// TriggerOff is sent only during play, so releases in the editor send no signal.
			for(Linkable l:links) l.push(this, Linkable.DefaultMessage.TriggerOff);
		}
	}
	@Override
	public void unassignLight(int index){
		if(lightIndex == -1) System.err.println("Warning: unassigning light when it was already released or has not been claimed");
		// Called when GFX takes the slot back, so the fade is cut to 0 at once rather than faded.
		timer = 0;
		if(offSound != null) Audio.play(offSound, pos, 0.8+Math.random()*0.2, speed, 0.9+Math.random()*0.2);
		freeLight();
	}
	@Override
	public void sectionChanged(Entity source, long oldMask, long newMask){
		assert source == World.me;
		if((newMask&sectionMask)==0 && lightIndex != -1){
			// Once the world stops showing this light's sections, the slot is dropped immediately
			// without a fade.
			timer = 0;
			freeLight();
		}
	}
	@Override
	public void addLink(Linkable other) throws IllegalArgumentException{
		links.addIfAccepted(this, other);
	}
	@Override
	public boolean acceptLink(Linkable source) throws IllegalArgumentException{
		links.failIfRecursive(source);
		return true;
	}
	@Override
	public void breakLink(Linkable other){
		links.breakLink(other);
	}
	@Override
	public Linkable[] getLinks(){
		return links.getLinks();
	}
	@Override
	public void setLinks(Linkable[] links){
		this.links.setLinks(links);
	}
	@Override
	public Object push(Linkable source, Object message){
		// A push counts only when it flips hasOnEvent; repeating the current state returns false.
		if(message == Linkable.DefaultMessage.TriggerOn && !hasOnEvent){
			hasOnEvent = true;
			return true;
		}
		if(message == Linkable.DefaultMessage.TriggerOff && hasOnEvent){
			hasOnEvent = false;
			return true;
		}
		return false;
	}
	@Override
	public void sendInitialMessage(){
		// Tells each linked object the current ON state, mapped from hasOnEvent to a
		// DefaultMessage.
		for(Linkable l:links) l.push(this, Linkable.DefaultMessage.valueOf(hasOnEvent));
	}
	@Override
	public void start(){
		isStarted = true;
		// Hidden in play unless a subclass overrides isVisibleInGame; reset() shows it again for
		// editing.
		visible = isVisibleInGame();
		firstStep = false;
	}

	protected boolean isVisibleInGame(){
		return false;
	}

	@Override
	public void reset(){
		isStarted = false;
		// Restores the ON state configured by requireOnEvent.
		hasOnEvent = !requireOnEvent;
		visible = true;
	}
	@Override
	public void getLightVector(float[]lightVector, int offset, int lightIndex){
		// Writes the light position into lightVector starting at offset.
		getLightLocation().toFloat(lightVector, offset);
	}
}
