package io;

import java.awt.event.InputEvent;

/**
 * One input event. eventType is one of the IOH event type codes; code is the AWT key code, the
 * mouse button (1 to 3), or the controller button or POV hat index; modifiers is the AWT
 * modifier mask at the time of the event.
 */
public class IOHEvent {
	public final int eventType;
	public final int code;
	public final int modifiers;

	public IOHEvent(int eventType, int code, int modifiers) {
		this.eventType = eventType;
		this.code = code;
		this.modifiers = modifiers;
	}

	@SuppressWarnings("deprecation")
	public boolean isControlDown() {
		return (modifiers & InputEvent.CTRL_MASK) != 0;
	}

	/**
	 * Whether this event undoes the other one: the release matching a press, or the other way
	 * around, for the same code.
	 */
	public boolean isInverse(IOHEvent other) {
		return other != null && other.code == code && inverseType(other.eventType) == eventType;
	}

	/**
	 * Pairs press and release types: 0-1, 2-3, 4-5, 6-7 and POV 8..11 with 12..15.
	 */
	private static int inverseType(int type) {
		if (type >= IOH.POV_PRESSED && type < IOH.POV_RELEASED)
			return type + 4;
		if (type >= IOH.POV_RELEASED && type < IOH.POV_RELEASED + 4)
			return type - 4;
		return type ^ 1;
	}

	@Override
	public String toString() {
		return "IOHEvent[type=" + eventType + ", code=" + code + ", modifiers=" + modifiers + "]";
	}
}
