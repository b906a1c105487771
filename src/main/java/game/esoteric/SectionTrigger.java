/*
 * Turns section visibility changes reported by the World into ON/OFF messages. The constructor
 * registers it as a section mask listener. While the icon is visible in the editor, changes are
 * ignored. During play the new mask is tested against the union of the linked cave objects'
 * section masks, according to the condition. Only changes of output are pushed, and only to
 * non-cave links; reset sends a final OFF if the last output was ON.
 */
package game.esoteric;

import game.Entity;
import game.environment.World;

import graphics.GFX;

import mechanics.CaveLinkable;
import mechanics.SectionMaskListener;
import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.PN;
import util.V3D;

public class SectionTrigger extends Entity implements Placeable, Linkable, StartResettable, Customizable, SectionMaskListener {
	/**
	 * Conditions that mention the surface read it as bit 0 of the section mask.
	 */
	public enum Condition {
		/** Triggers on when the surface is visible */
		SURFACE_VISIBLE,
		/** Triggers on when any of the connected nodes are visible */
		CONNECTED_NODES_VISIBLE,
		/** Triggers on when any of the connected nodes are visible and the surface is not. */
		CONNECTED_AND_NOT_SURFACE,
		/** Triggers on when the sections visible match exactly the nodes we are connected to. */
		CONNECTED_EXACT_MATCH
	}
	enum Parameters {
		@PN("Condition") CONDITION
	}
	LinkState links = new LinkState();
	private DefaultMessage lastOutput;
	private Condition condition;
	public SectionTrigger(V3D pos, @PN("Condition") Condition condition) {
		super(pos);
		setDepth(256);
		this.tex = GFX.tex("iconSectionID");
		this.condition = condition;
		World.me.addSectionMaskListener(this);
	}

	@Override
	public void addLink(Linkable other) throws IllegalArgumentException {
		// Cave objects are stored directly as inputs; other targets must accept the link through
		// LinkState.
		if (other instanceof CaveLinkable) {
			links.addLink(other);
		}
		else {
			links.addIfAccepted(this, other);
		}
	}

	@Override
	public boolean acceptLink(Linkable source) {
		// Links may only go out from this trigger, so any request to link to it is refused.
		throw new IllegalArgumentException("A SectionTrigger cannot have incoming links.");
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
		return false;
	}

	@Override
	public void sendInitialMessage() {
	}

	@Override
	public void transformationChanged(byte mask) {
	}

	@Override
	public void start() {
		this.visible = false;
		// Clearing lastOutput makes the first section change of a run always send its result.
		lastOutput = null;
	}
	@Override
	public void reset() {
		this.visible = true;
		if (lastOutput == DefaultMessage.TriggerOn) {
			lastOutput = DefaultMessage.TriggerOff;
			for (Linkable l : links.getLinks())
				if (!(l instanceof CaveLinkable)) {
					l.push(this, DefaultMessage.TriggerOff);
				}
		}
	}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) {
		assert propertyName.equals(Parameters.CONDITION);
		this.condition = (Condition) value;
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		assert propertyName.equals(Parameters.CONDITION);
		return this.condition;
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
	public String toString() {
		return super.toString() + "(" + this.condition + ")";
	}

	@Override
	public void sectionChanged(Entity source, long oldMask, long newMask) {
		if (visible)
			return; // trigger only while hidden
		DefaultMessage output = null;
		if (condition != Condition.SURFACE_VISIBLE) {
			// Union of the linked cave sections; for example, links with masks 0b0110 and 0b1000
			// give 0b1110.
			long mask = 0;
			for (Linkable l : links.getLinks()) {
				if (l instanceof CaveLinkable) {
					mask |= l.getSectionMask();
				}
			}
			if (condition == Condition.CONNECTED_NODES_VISIBLE) {
				if ((newMask & mask) != 0) {
					output = DefaultMessage.TriggerOn;
				}
				else {
					output = DefaultMessage.TriggerOff;
				}
			}
			else if (condition == Condition.CONNECTED_EXACT_MATCH) {
				// Bit 0 also counts: with mask 0b1110, newMask 0b1110 gives ON but 0b1111 gives
				// OFF.
				if (newMask == mask) {
					output = DefaultMessage.TriggerOn;
				}
				else {
					output = DefaultMessage.TriggerOff;
				}
			}
			else if (condition == Condition.CONNECTED_AND_NOT_SURFACE) {
				// For example, mask 0b0110 and newMask 0b0011 overlap on bit 1, but bit 0 is set,
				// so the result is OFF.
				if ((newMask & mask) != 0 && (newMask & 1) == 0) {
					output = DefaultMessage.TriggerOn;
				}
				else {
					output = DefaultMessage.TriggerOff;
				}
			}
		}
		else {
			if ((newMask & 1) != 0) {
				output = DefaultMessage.TriggerOn;
			}
			else {
				output = DefaultMessage.TriggerOff;
			}
		}
		// output stays null only for a condition none of the branches handles, such as null, and
		// then nothing is sent; repeats are dropped, so receivers see only transitions.
		if (output != null && lastOutput != output) {
			lastOutput = output;
			for (Linkable l : links.getLinks()) {
				if (!(l instanceof CaveLinkable)) {
					l.push(this, output);
				}
			}
		}
	}
}
