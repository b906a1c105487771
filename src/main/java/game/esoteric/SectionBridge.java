/*
 * Joins cave objects and tunnel nodes into one section, and reports linkToSurface through
 * isEntrance so the group can count as part of the surface. Links are kept mutual: addLink asks
 * the partner to link back, and breakLink removes the partner's back link. It sends no messages,
 * ignores incoming ones, is never a barrier and contains no positions, and it is hidden during
 * play.
 */
package game.esoteric;

import game.Entity;
import game.environment.CubeNode;

import graphics.GFX;

import java.util.Arrays;

import mechanics.CaveLinkable;
import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.PN;
import util.V3D;

@Linkable.HelpText("To be linked with other cave objects in order to explicitly link them together. This will make the linked cave objects always be part of the same section, and thus one is visible when the other is."
	+ "Optionally, the linked objects may be linked to the surface, in which case they will be considered part of the surface.")
public class SectionBridge extends Entity implements StartResettable, Placeable, CaveLinkable, Customizable {
	public enum Parameters {
		LINK_TO_SURFACE
	}

	LinkState links;
	public boolean linkToSurface;
	private boolean traversed;

	public SectionBridge(V3D pos, @PN("Link to surface") boolean linkToSurface) {
		super(pos);
		this.linkToSurface = linkToSurface;
		this.links = new LinkState();
		this.tex = GFX.tex("iconSectionBridge");
	}

	@Override
	public void addLink(Linkable other) throws IllegalArgumentException {
		if (!acceptLink(other))
			throw new IllegalArgumentException("Mutual link impossible: " + this + " and " + other);
		// A back link means this call is the partner's reciprocal half, so it is stored without
		// calling back; otherwise the partner is asked to add the reverse link.
		boolean other_ToMe = Arrays.asList(other.getLinks()).contains(this);
		if (other_ToMe) {
			links.addLink(other);
		}
		else {
			links.addIfAccepted(this, other);
		}

		if (!other_ToMe) {
			try {
				other.addLink(this);
			}
			catch (IllegalArgumentException e) {
				// The partner refused the reverse link, so this side's half is removed and the
				// failure is rethrown wrapped.
				links.breakLink(other);
				System.err.println("Unexpected Failure:");
				e.printStackTrace();
				throw new IllegalArgumentException("Unexpected Failure: ", e);
			}
		}
	}

	@Override
	public boolean acceptLink(Linkable source) throws IllegalArgumentException {
		// Only CubeNodes and CaveLinkables can be linked
		if (!(source instanceof CubeNode) && !(source instanceof CaveLinkable)) {
			throw new IllegalArgumentException(this + " can only be linked to tunnel/cave network!");
		}
		return true;
	}

	@Override
	public void breakLink(Linkable other) {
		links.breakLink(other);
		// The back link is removed only while present, which stops the two breakLink calls from
		// recursing without end.
		if (Arrays.asList(other.getLinks()).contains(this)) {
			other.breakLink(this);
		}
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
	public void sendInitialMessage() {}

	@Override
	public boolean isBarrier() {
		return false;
	}

	@Override
	public boolean isEntrance() {
		return linkToSurface;
	}

	@Override
	public void setTraversed(boolean t) {
		this.traversed = t;
	}

	@Override
	public boolean isTraversed() {
		return traversed;
	}

	@Override
	public boolean isInside(V3D position, double slack) {
		return false;
	}

	@Override
	public void getMasksFor(V3D[] positions, long[] buffer, boolean[] vetoMasks, double slack) {}

	@Override
	public void transformationChanged(byte mask) {}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
		if (propertyName == Parameters.LINK_TO_SURFACE) {
			// The value must be a Boolean; a null or another type makes the cast or the unboxing
			// throw.
			linkToSurface = (Boolean) value;
		}
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		if (propertyName == Parameters.LINK_TO_SURFACE)
			return linkToSurface;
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

	@Override
	public void start() {
		this.visible = false;
	}
	@Override
	public void reset() {
		this.visible = true;
	}
}
