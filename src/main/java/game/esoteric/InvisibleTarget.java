/*
 * An editor-placed marker that, while the game runs, acts as an invisible spherical hit target and
 * turns hits into link messages. start() builds an AuxTarget at the marker's position, using the
 * marker's radius and hostility, registers this object as its hit listener and hides the marker;
 * reset() destroys that target and shows the marker again, so the two calls must alternate. Each
 * hit pushes the configured message to every outgoing link. The configured hit type is returned
 * only if some link answers TRUE; otherwise every link also gets TriggerFail and the hit counts as
 * FALSE.
 */
package game.esoteric;

import game.AuxTarget;
import game.Entity;
import game.SphereEntity;

import graphics.GFX;

import mechanics.AttackTarget;
import mechanics.CaveLinkable;
import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;

import util.V3D;

public class InvisibleTarget extends Entity implements Placeable, Scaleable, Linkable, StartResettable, Customizable, AttackTarget.HitListener {
	
	/**
	 * Result that hit() reports when at least one link accepted the message.
	 */
	AttackTarget.Hit hitType;
	boolean hostile;
	boolean autoCollisions;
	/**
	 * Message pushed to every link on each hit.
	 */
	DefaultMessage message;
	
	/** Auxiliary target that receives the hits for this entity while the game is running. */
	AuxTarget target = null;
	
	/**
	 * Outgoing links; these receive the messages sent from hit().
	 */
	Linkable.LinkState links = new Linkable.LinkState();
	
	public InvisibleTarget(V3D pos, float radius) {
		super(pos);
		tex = GFX.tex("targetMarker");
		// The radius is kept in xScale, and yScale mirrors it so the marker stays round.
		xScale = radius;
		yScale = xScale;
		hostile = false;
		autoCollisions = false;
		hitType = AttackTarget.Hit.TRUE;
		message = DefaultMessage.TriggerOn;
	}
	
	public enum Parameters { AUTO_COLLISIONS, HOSTILE, MESSAGE, HIT_TYPE; }
	
	@Override public void addLink(Linkable other) throws IllegalArgumentException {
		// CaveLinkables are linked directly, without asking them to accept the link
		if(other instanceof CaveLinkable) {
			links.addLink(other);
		}
		else links.addIfAccepted(this, other);
	}
	/**
	 * Always throws, so no other entity can add a link that points to this one.
	 */
	@Override public boolean acceptLink(Linkable source) {
		throw new IllegalArgumentException("A SectionTrigger cannot have incoming links.");
	}
	@Override public void breakLink(Linkable other) { links.breakLink(other); }
	@Override public Linkable[] getLinks() { return links.getLinks(); }
	@Override public void setLinks(Linkable[] newLinks) { links.setLinks(newLinks); }
	
	@Override
	public Object push(Linkable source, Object message) {
		// Incoming messages are ignored and always reported as not accepted.
		return false;
	}
	@Override
	public void sendInitialMessage() {}
	
	@Override
	public void start() {
		// Guards against a second start() without reset(), which would overwrite the live
		// AuxTarget without destroying it.
		assert target == null;
		// The position is cloned so the target owns its own vector; step() copies pos into it on
		// each frame.
		target = new AuxTarget(pos.clone(), this, 3, true, autoCollisions);
		target.radius = xScale;
		target.mass = 0;
		target.setHostile(hostile);
		target.setHitListener(this);
		visible = false;
	}
	@Override
	public void reset() {
		assert target != null;
		target.destroy();
		target = null;
		visible = true;
	}
	
	/**
	 * Only xScale is used, for both axes, so editor scaling keeps the sphere round whatever y and
	 * z values are given.
	 */
	@Override public void setScale(float xScale, float yScale, float zScale) { this.xScale = xScale; this.yScale = xScale; }
	@Override public float getZScale() { return xScale; }
	@Override public void transformationChanged(byte mask) {}
	
	@Override
    public void setParameterValue(Enum<?> propertyName, Object val) throws Operation.OperationFailedException {
		// Values are cast to the parameter's type, so a wrong type throws ClassCastException, and
		// unknown names are ignored; autoCollisions and hostile only matter at the next start(),
		// where they are read.
		if(propertyName == Parameters.AUTO_COLLISIONS) autoCollisions = (boolean) val;
		else if(propertyName == Parameters.HOSTILE) hostile = (boolean) val;
		else if(propertyName == Parameters.MESSAGE) message = (DefaultMessage) val;
		else if(propertyName == Parameters.HIT_TYPE) hitType = (AttackTarget.Hit) val;
	}
	@Override
    public Object getParameterValue(Enum<?> propertyName) {
		if(propertyName == Parameters.AUTO_COLLISIONS) return autoCollisions;
		else if(propertyName == Parameters.HOSTILE) return hostile;
		else if(propertyName == Parameters.MESSAGE) return message;
		else if(propertyName == Parameters.HIT_TYPE) return hitType;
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
	
	
	/// Behavior
	
	@Override public AttackTarget.Hit hit(SphereEntity source, float damage, V3D impulse, double multiplicator) {
		// forward hit events to linked entities
		boolean anyAccepted = false;
		// Every link is pushed even after one has accepted, so all receivers see each hit.
		for(Linkable link : links) {
			Object response = link.push(this, this.message);
			// Null or non-Boolean responses count as a rejection.
			if(Boolean.TRUE.equals(response)) {
				anyAccepted = true;
			}
		}
		
		// return the configured hit type only if at least one receiver accepted the message
		if(anyAccepted) return hitType;
		else {
			// fail message
			for(Linkable link : links.getLinks()) {
				// Example: two links both answer false, so each gets the message and then
				// TriggerFail, and hit() returns FALSE.
				link.push(this, DefaultMessage.TriggerFail);
			}
			return AttackTarget.Hit.FALSE;
		}
	}
	@Override
	public float getLife(SphereEntity source) {
		return 0;
	}
	@Override
	public float getMaxLife(SphereEntity source) {
		return 0;
	}
	
	@Override public void step() {
		super.step();
		if(target != null) {
			// Pins the target to the marker and clears its speed so hits cannot move it.
			target.pos.set(pos);
			target.speed.set(0, 0, 0);
		}
	}
	
	@Override
	public void render() {
		float oldRadius = xScale;
		// The icon is drawn at an eighth of the radius (radius 16 draws at 2) and the scale is
		// restored afterwards, so the hit radius is unchanged.
		xScale /= 8;
		yScale = xScale;
		super.render();
		xScale = oldRadius;
		yScale = oldRadius;
		
		// A translucent grey sphere at the full radius shows the hit area in the editor.
		GFX.gl.glColor4f(0.5f, 0.5f, 0.5f, 0.5f);
		GFX.unitSphere2.render(this.pos, xScale);
	}
}
