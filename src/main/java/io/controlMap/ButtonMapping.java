/*
 * Binds an action to a key code, a mouse button, a controller button or a POV direction, where -1
 * disables each one. It is saved as four colon-separated integers and tested against IOHEvents by
 * matches.
 */
package io.controlMap;

import io.IOHEvent;

public class ButtonMapping extends Mapping
{
	public int	keyCode;
	public int	mouseButton;
	public int	componentIndex;		//Button or POV
	public int	povDirection;

	public ButtonMapping(final int keyCode, final int mouseButton)
	{
		this.keyCode = keyCode;
		this.mouseButton = mouseButton;
		this.componentIndex = -1;
		this.povDirection = -1;
	}

	/**
	 * Example: "32:-1:-1:-1" sets keyCode 32 and disables the other three bindings.
	 */
	public ButtonMapping(final String text) throws IllegalArgumentException
	{
		final String[] splot = text.split(":");
		if (splot.length != 4)
		{
			throw new IllegalArgumentException(this.getClass().getSimpleName() + " must have 4 elements");
		}
		this.keyCode = Integer.parseInt(splot[0]);
		this.mouseButton = Integer.parseInt(splot[1]);
		this.componentIndex = Integer.parseInt(splot[2]);
		this.povDirection = Integer.parseInt(splot[3]);
	}

	@Override
	public String toString()
	{
		return this.keyCode + ":" + this.mouseButton + ":" + this.componentIndex + ":" + this.povDirection;
	}

	/**
	 * Cycles -1 → 1 → 2 → 3 → -1, and any other value resets to -1.
	 */
	public void nextMouseButton()
	{
		switch (this.mouseButton)
		{
			case -1:
				this.mouseButton = 1;
				break;
			case 1:
				this.mouseButton = 2;
				break;
			case 2:
				this.mouseButton = 3;
				break;
			case 3:
				this.mouseButton = -1;
				break;
			default:
				this.mouseButton = -1;
				break;
		}
	}

	/**
	 * Returns true on the first enabled binding whose event type and code both match. The event
	 * type is compared with 2 for the mouse button, 0 for the key, 4 for a component with no POV
	 * direction, and 8 plus povDirection otherwise. Example: component 0 with povDirection 2
	 * matches eventType 10 with code 0.
	 */
	public boolean matches(final IOHEvent e)
	{
		if (this.mouseButton != -1 && e.eventType == 2 && e.code == this.mouseButton)
		{
			return true;
		}
		if (this.keyCode != -1 && e.eventType == 0 && e.code == this.keyCode)
		{
			return true;
		}
		if (this.componentIndex != -1 && this.povDirection == -1 && e.eventType == 4 && e.code == this.componentIndex)
		{
			return true;
		}
		//POV event types start at 8, offset by direction
		if (this.componentIndex != -1 && this.povDirection >= 0 && e.eventType == 8 + this.povDirection && e.code == this.componentIndex)
		{
			return true;
		}
		return false;
	}
}
