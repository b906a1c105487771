package io.controllers;

import util.Levenshtein;

/**
 * This class is an identification for a controller.
 */
public class ControllerID {
	
	/**
	 * The name of this controller, from {@link Controller#getName()}.
	 */
	public final String name;

	/**
	 * The port type of this controller, as:
	 * <ul><li>{@code 0}: {@link PortType#GAME}</li>
	 * <li>{@code 1}: {@link PortType#I8042}</li>
	 * <li>{@code 2}: {@link PortType#NETWORK}</li>
	 * <li>{@code 3}: {@link PortType#PARALLEL}</li>
	 * <li>{@code 4}: {@link PortType#SERIAL}</li>
	 * <li>{@code 5}: {@link PortType#UNKNOWN}</li>
	 * <li>{@code 6}: {@link PortType#USB}</li>
	 * <li>{@code -1} if {@link PortType} of controller is unknown to
	 * JInput, but the ID object is not {@link #isNull() null}.</li></ul>
	 */
	public final int portType;
	
	/**
	 * The port number of this controller.
	 */
	public final int portID;
	
	/**
	 * Whether this controller should be considered a game controller.
	 */
	public final boolean isGameController;

	/**
	 * Makes a {@code ControllerID} given all parameters.
	 * @param name the name of this controller.
	 * @param portType the port type of this controller, as:
	 * <ul><li>{@code 0}: {@link PortType#GAME}</li>
	 * <li>{@code 1}: {@link PortType#I8042}</li>
	 * <li>{@code 2}: {@link PortType#NETWORK}</li>
	 * <li>{@code 3}: {@link PortType#PARALLEL}</li>
	 * <li>{@code 4}: {@link PortType#SERIAL}</li>
	 * <li>{@code 5}: {@link PortType#UNKNOWN}</li>
	 * <li>{@code 6}: {@link PortType#USB}</li>
	 * <li>{@code -1} if {@link PortType} of controller is unknown to
	 * JInput, but the ID object is not {@link #isNull() null}.</li></ul>
	 * @param portID the port ID of this controller.
	 * @param isGameController whether this controller should be considered
	 * a game controller.
	 */
	public ControllerID(String name, int portType, int portID,
			boolean isGameController) {
		this.name = name;
		this.portType = portType;
		this.portID = portID;
		this.isGameController = isGameController;
	}
	
	/**
	 * Constructs a new {@code ControllerID} object from the given
	 * colon-deliminated specification string.
	 * @param spec the specification string, which must be formatted like
	 * the result of {@link #toString()}.
	 */
	public ControllerID(String spec) {
		// The limit of 4 keeps any colons inside the name, and trim touches only the ends of the
		// whole spec. For example, "6:0:true:Pad: A" gives the name "Pad: A".
		String[] split = spec.trim().split(":", 4);
		if (split.length < 4) {
			System.err.println("Warning: Invalid controller id: " + spec
					+ ", should be portType:portID:isGameController:name");
			portType = -1;
			portID = -1;
			isGameController = false;
			name = Controllers.NO_CONTROLLER_STRING;
		} else {
			int value;
			try {
				value = Integer.parseInt(split[0]);
				// NumberFormatException extends IllegalArgumentException, so one catch turns both
				// unparsable and out-of-range values into -1.
				if (value < -1 || value >= Controllers.N_GAME_PORT_TYPES)
					throw new IllegalArgumentException(
							"Must be between -1 and " + (Controllers.N_GAME_PORT_TYPES-1));
			} catch (IllegalArgumentException e) {
				value = -1;
				System.err.println(
						"Warning: Invalid port type: " + e.getMessage());
			}
			portType = value;
			try {
				value = Integer.parseInt(split[1]);
			} catch (IllegalArgumentException e) {
				value = -1;
				System.err.println(
						"Warning: Invalid port ID: " + e.getMessage());
			}
			portID = value;
			// Any text other than "true" (in any case) yields false.
			isGameController = Boolean.parseBoolean(split[2]);
			name = split[3];
		}
	}
	
	/**
	 * The default constructor.
	 * Creates a {@code ControllerID} that is <q>null</q>, i.e. that
	 * represents no controller.
	 */
	public ControllerID() {
		portType = -1;
		portID = -1;
		isGameController = false;
		name = Controllers.NO_CONTROLLER_STRING;
	}
	
	@Override
	public String toString() {
		// The name goes last so the spec constructor can read it back even if it contains colons.
		return portType + ":" + portID + ":" + isGameController + ":" + name;
	}
	
	/**
	 * Returns a value that represents how different the specified
	 * {@code ControllerID} is from this one. If both are equal, 0 is
	 * returned.
	 * @param other the {@code ControllerID} to compare this one to.
	 * @return the <q>difference</q> score.
	 */
	public int mismatch(ControllerID other) {
		// The score packs fields by weight. Bit 28 is a game-controller mismatch, bits 24-27 the
		// port type distance, bits 8-23 the name edit distance (capped at 65535), and bits 0-7 the
		// port ID distance (capped at 255). For example, a flag mismatch, port types 6 and 1, name
		// distance 3 and port IDs 2 and 0 give 0x15000302.
		if (other.isNull()) {
			if (this.isNull()) return 0;
			else return 0xfffffff;
		}
		int val = 0x0000000;
		if (other.isGameController != this.isGameController)
			val |= 0x10000000;
		// Port types range from -1 to 6, so their distance (at most 7) fits the four-bit field.
		val |= 0x0f000000 & (Math.abs(other.portType-this.portType) << 24);
		val |= 0x00ffff00 & (
				Math.min(65535, Levenshtein.getLevenshteinDistance(
						this.name, other.name.trim())) << 8);
		val |= Math.min(255, Math.abs(other.portID-this.portID));
		return val;
	}
	
	/**
	 * Tests whether this {@code ControllerID} is <q>null</q>, meaning that
	 * no controller is specified by this ID.
	 * @return {@code true} if this {@code ControllerID} is <q>null</q>,
	 * {@code false} otherwise.
	 */
	public boolean isNull() {
		// An ID is null when either the port type or the port ID is -1, so an unrecognized port
		// type alone makes it null.
		return !(portType != -1 && portID != -1);
	}
	
	@Override
	public int hashCode() {
		// Built only from fields that equals compares, so equal IDs hash equally.
		return name.hashCode() + portID * 65536 + portType * 256;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ControllerID)
			if (((ControllerID)obj).name.equals(this.name) &&
					((ControllerID)obj).portID == this.portID &&
					((ControllerID)obj).portType == this.portType &&
					((ControllerID)obj).isGameController == this.isGameController)
				return true;
		return false;
	}

}
