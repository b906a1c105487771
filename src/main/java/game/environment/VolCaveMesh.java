/*
 * Defines a mesh used as a node of a cave network, holding mutual links to other cave nodes plus
 * an entrance flag the editor can change and a traversed flag. Linking and unlinking are symmetric
 * handshakes: each side updates its own link state and calls the other only when the other does
 * not yet reflect the change, which stops the recursion after one round trip.
 */
package game.environment;

import java.util.Arrays;

import mechanics.CaveLinkable;
import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;

import util.PN;
import util.SP;
import util.V3D;

public class VolCaveMesh extends VolObjMesh implements Customizable, CaveLinkable {
	enum Parameters {
		@PN("Is Entrance") IS_ENTRANCE
	}
	
	Linkable.LinkState links = new Linkable.LinkState();
	private boolean isEntrance;
	private boolean traversed;
	
	public VolCaveMesh(V3D pos,
			@PN("obj model") @SP.OBJ @SP.NonNull String objName,
			@PN("lowpoly model") @SP.OBJ String lowPolyObjName,
			@PN("scale") double scale,
			@PN("texgen") TEXGEN texgen, @PN("isEntrance") boolean isEntrance) {
		super(pos, objName, lowPolyObjName, scale, texgen);
		this.isEntrance = isEntrance;
	}

	/**
	 * If other already lists this, the link is simply recorded; otherwise it is recorded and other
	 * is asked to link back, and other's own call then sees the link as mutual and stops. A
	 * refusal from other undoes the local link and rethrows it wrapped.
	 */
	@Override
	public void addLink(Linkable other) throws IllegalArgumentException {
		if (!acceptLink(other)) {
			throw new IllegalArgumentException("Mutual link impossible: " + this + " and " + other);
		} else {
			boolean mutual = Arrays.asList(other.getLinks()).contains(this);
			if (mutual) links.addLink(other); else
				links.addIfAccepted(this, other);
			
			if (!mutual) {
				try {
					other.addLink(this);
				} catch (IllegalArgumentException e) {
					links.breakLink(other);
					System.err.println("Unexpected Failure:");
					e.printStackTrace();
					throw new IllegalArgumentException("Unexpected Failure: ", e);
				} 
			}
			
		}
	}
	
	@Override
	public boolean acceptLink(Linkable source) throws IllegalArgumentException {
		if (!(source instanceof CaveLinkable))
			throw new IllegalArgumentException(this.toString() + " can only be linked in cave network");
		
		return true;
	}
	
	@Override
	public void sendInitialMessage() {	}
	
	@Override
	public void breakLink(Linkable other) {
		links.breakLink(other);
		
		if (Arrays.asList(other.getLinks()).contains(this)) other.breakLink(this);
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
	
	/** parameter application */
	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
		if (propertyName.equals(Parameters.IS_ENTRANCE)) {
			this.isEntrance = (Boolean)value;
		}
	}
	
	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		// Unknown names give null.
		if (propertyName.equals(Parameters.IS_ENTRANCE)) {
			return this.isEntrance;
		}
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
	public boolean isBarrier() { return false; }

	@Override
	public boolean isEntrance() { return isEntrance; }

	@Override
	public void setTraversed(boolean t) {
		this.traversed = t;
	}

	@Override
	public boolean isTraversed() {
		return this.traversed;
	}

	public void setIsEntrance(boolean b) {
		this.isEntrance = b;
	}
}
