/*
 * Places an editor-configurable light that, once started and switched on, fades in as the player
 * approaches and claims a slot from the shared GFX light pool. Each step computes a light factor
 * from the on-state and the player's distance. When that factor changes, step requests or frees
 * the pooled light and pushes TriggerOn or TriggerOff to linked objects. Linked objects switch it
 * through push, and editor parameters adjust range, priority and whether an on event is needed.
 * start and reset switch between play and edit behaviour, with reset restoring the on-state from
 * the Require ON event setting.
 */
package game;

import com.jogamp.opengl.GL2;

import graphics.GFX;
import graphics.LightUser;

import mechanics.editor.Colorable;
import mechanics.editor.Customizable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.FreeRotateableImpl;
import mechanics.editor.Linkable;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.Calc;
import util.PN;
import util.V3D;

public class DirectionalLight extends FreeRotateableImpl implements Placeable, 
	Customizable, Colorable, LightUser, Linkable, StartResettable, FreeRotateable {
	
	protected enum Parameters {
		@PN("Require ON event") REQUIRE_ON_EVENT, 
		@PN("Is Ranged") IS_RANGED, 
		@PN("Minor Range") MINOR_RANGE, 
		@PN("Major Range") MAJOR_RANGE, 
		@PN("Priority(0-1)") PRIORITY
	};
	
	protected float currentLightFactor = 0;
	private boolean requireOnEvent = true;
	/**
	 * hasOnEvent is the live on-state, while requireOnEvent decides its value after reset, so a
	 * light that does not require an event starts already on.
	 */
	private boolean hasOnEvent = false;
	protected float priority;
	private boolean isStarted = false;
	
	protected boolean isRanged = true;
	protected float minorRange; //If .isRanged, this range marks the point at which the light is fully faded in.
	protected float majorRange; //If .isRanged, this range marks the point where the light starts to fade in.
	/**
	 * -1 means no pooled light is held; defineLight and destroy make no GFX call in that state.
	 */
	private int lightIndex = -1;
	protected LinkState links = new LinkState();
		
	public DirectionalLight(V3D pos,
			@PN("minor range") float minorRange, 
			@PN("major range") float majorRange) {
		super(pos, 65664);
		
		priority = 0.95f;
		
		this.minorRange = Math.max(0, minorRange);
		// Major range is never below the given minor range, so the fade span used in step is never
		// negative.
		this.majorRange = Math.max(minorRange, majorRange);
		
		color = new float[]{0.721f, 0.721f, 0.466f, 1};
		
		tex = GFX.tex("iconLamp");
	}
	
	@Override
	public void destroy() {
		super.destroy();
		if(lightIndex != -1) {
			GFX.freeLight(lightIndex, this);
		}
	}
	
	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) {
		if(propertyName == Parameters.REQUIRE_ON_EVENT) {
			requireOnEvent = (Boolean)value;
			// Turning the requirement off counts the light as switched on right away, without
			// waiting for reset.
			hasOnEvent = !requireOnEvent;
		}
		if(propertyName == Parameters.IS_RANGED) {
			isRanged = (Boolean)value;
		}else if(propertyName == Parameters.PRIORITY) {
			priority = Calc.limit((Float)value,0,1);
		}else if(propertyName == Parameters.MINOR_RANGE){
			minorRange = Calc.limit((Float)value,0,majorRange);
		}else if(propertyName == Parameters.MAJOR_RANGE){
			majorRange = Math.max((Float)value,minorRange);
		}
		// Reapplies the colour after any change, but this only has an effect while a light slot is
		// held.
		defineLight();
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		if(propertyName == Parameters.REQUIRE_ON_EVENT){
			return requireOnEvent;
		}else if(propertyName == Parameters.IS_RANGED){
			return isRanged;
		}else if(propertyName == Parameters.PRIORITY){
			return priority;
		}else if(propertyName == Parameters.MINOR_RANGE){
			return minorRange;
		}else if(propertyName == Parameters.MAJOR_RANGE){
			return majorRange;
		}else{ return null; }
	}

	@Override
	public Enum<?>[] getParameterNames() {
		return Parameters.values();
	}

	@Override
	public boolean isParameterEnabled(Enum<?> propertyName) {
		if(propertyName == Parameters.MINOR_RANGE || propertyName == Parameters.MAJOR_RANGE){
			return isRanged;
		}else{
			return true;
		}
	}

	@Override
	public void transformationChangedExt(byte mask) {
		// A mask of 0 also returns early, since 0 % 29 is 0.
		if(mask%29==0)return;
		defineLight();
	}
	private void defineLight() {
		//set the light color for the current light factor.
		if(lightIndex != -1) {
			// Blends from GFX.NOTBLACK toward the configured colour by currentLightFactor, so a
			// factor of 0.5 gives a colour halfway between.
			GFX.setLightColor(lightIndex, this, 
				GFX.mix4f(GFX.NOTBLACK, color, currentLightFactor));
			GFX.setLightAttenuation(lightIndex, this, 1, 0, 0);
		}
	}
	
	@Override
	public void step() {
		super.step();
		float d;
		float nowLightFactor;
		if(hasOnEvent && isStarted) {
			if(isRanged) {
				// Squared distances are compared so no square root is taken for a player outside
				// the major range.
				d = (float) Player.me.pos.sqDistance(pos);
				if(d < majorRange*majorRange) {
					//If in range...
					if(minorRange < majorRange) {
						// The fade is linear between the ranges: with major 200, minor 100 and the
						// player 150 away, (200 - 150) / 100 gives 0.5, and at 100 or closer the
						// result clamps to 1.
						d = Calc.sqrt(d);
						d = majorRange-d;
						d /= (majorRange - minorRange);
						nowLightFactor = Calc.limit(d, 0, 1);
					}else {
						//! Division by zero protection
						nowLightFactor = 1;
					}
				}else {
					//Out of range...
					nowLightFactor = 0;
				}
			}else {
				nowLightFactor = 1;
			}
		}else {
			nowLightFactor = 0;
		}
		// Because it acts only on a change, GFX is contacted only when the factor moves, not on
		// every step.
		if(currentLightFactor != nowLightFactor) {
			if(nowLightFactor > 0) {
				if(lightIndex == -1) {
					// The branch below continues only for a non-negative index, and otherwise
					// leaves currentLightFactor unchanged.
					lightIndex = GFX.requestLight(this,priority,0);
				}
				//If in range, check if we actually added a light:
				if(lightIndex >= 0) {
					//If we were not in range on the previous step...
					if(currentLightFactor == 0) {
						//Notify all linked of triggering.
						for(Linkable l : links) {
							l.push(this, DefaultMessage.TriggerOn);
						}
					}
					// The factor is stored only once a slot is held, so the next comparison
					// reflects the light actually shown.
					currentLightFactor = nowLightFactor;
					defineLight();
				}
			}else {
				//We are outside the light's range now.
				freeLight();
			}
		}
	}
	
	private void freeLight() {
		GFX.freeLight(lightIndex, this);
		lightIndex = -1;
		// Zeroing the factor lets the next nonzero factor send TriggerOn again.
		currentLightFactor = 0;
		//Notify all linked was not in range.
		if(isStarted) {
			for(Linkable l : links) {
				l.push(this, DefaultMessage.TriggerOff);
			}
		}
	}
	
	@Override
	public void unassignLight(int index) {
		if(lightIndex == -1) {
			//This is a special case
			System.err.println(
				"Warning: unassigning light when it was already released or has not been claimed"
				);
		}
		// Runs even when nothing was held, so the state is zeroed and TriggerOff is still sent if
		// started; the index argument is not consulted.
		freeLight();
	}

	@Override
	public void addLink(Linkable other) throws IllegalArgumentException {
		links.addIfAccepted(this, other); 
	}

	@Override
	public boolean acceptLink(Linkable source) throws IllegalArgumentException {
		//! No requirements to link.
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
		// Returns true only when the message changes the on-state; a repeated TriggerOn or
		// TriggerOff returns false.
		if(message == DefaultMessage.TriggerOn && !hasOnEvent) {
			hasOnEvent = true;
			return true;
		}
		if(message == DefaultMessage.TriggerOff && hasOnEvent) {
			hasOnEvent = false;
			return true;
		}
		return false;
	}

	@Override
	public void sendInitialMessage() {
		for(Linkable l: links) {
			l.push(this, DefaultMessage.valueOf(hasOnEvent));
		}
	}
	
	@Override
	public void start() {
		isStarted = true;
		
		// The editor icon is hidden during play and shown again by reset.
		visible = false;
	}


	@Override
	public void reset() {
		isStarted = false;
		hasOnEvent = !requireOnEvent;
		
		visible = true;
	}

	@Override
	public void getLightVector(float[] lightVector, int offset, int lightIndex) {
		// Writes this object's Z axis into the array at offset; the light index argument is
		// unused.
		getZVector().toFloat(lightVector, offset);
	}


	@Override
	public void render() {
		GL2 gl = GFX.gl;
		gl.glColor3f(1,1,1);
		gl.glPushMatrix();
		gl.glMultMatrixf(transformationMatrix, 0);
		gl.glDisable(GL2.GL_LIGHTING);
		gl.glBegin(GL2.GL_LINES);
		gl.glVertex3f(0,0,0);
		gl.glVertex3f(0,0,-128);
		gl.glVertex3f(0,0,-128);
		gl.glVertex3f(0,16,-112);
		gl.glVertex3f(0,0,-128);
		gl.glVertex3f(0,-16,-112);
		gl.glVertex3f(0,0,-128);
		gl.glVertex3f(16,0,-112);
		gl.glVertex3f(0,0,-128);
		gl.glVertex3f(-16,0,-112);
		gl.glEnd();
		gl.glEnable(GL2.GL_LIGHTING);
		gl.glPopMatrix();
		super.render();
	}
	
	
}
