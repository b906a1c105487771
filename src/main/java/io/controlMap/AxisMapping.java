/*
 * Maps a control either to a mouse axis (one of the MOUSE_ constants) or to a controller component
 * index, where -1 means none. It is saved as the text "axis:component" and read back from the same
 * form.
 */
package io.controlMap;

public class AxisMapping extends Mapping
{
	public static final int	MOUSE_NONE		= -1;
	public static final int	MOUSE_X			= 0;
	public static final int	MOUSE_Y			= 1;
	public static final int	MOUSE_WHEEL		= 2;

	public int				mouseAxis;
	public int				componentIndex;

	public AxisMapping(final int mouseAxis)
	{
		this.mouseAxis = mouseAxis;
		this.componentIndex = -1;
	}

	/**
	 * Needs exactly two colon-separated integers. For example, "2:-1" gives the wheel with no
	 * component. A non-numeric part throws NumberFormatException, which is a subclass of
	 * IllegalArgumentException.
	 */
	public AxisMapping(final String text) throws IllegalArgumentException
	{
		final String[] splot = text.split(":");
		if (splot.length != 2)
		{
			throw new IllegalArgumentException(this.getClass().getSimpleName() + " must have 2 elements: " + text);
		}
		this.mouseAxis = Integer.parseInt(splot[0]);
		this.componentIndex = Integer.parseInt(splot[1]);
	}

	@Override
	public String toString()
	{
		return mouseAxis + ":" + componentIndex;
	}

	public static String mouseAxisName(final int axis)
	{
		if (axis == MOUSE_WHEEL)
		{
			return "Wheel";
		}
		else if (axis == MOUSE_X)
		{
			return "X Axis";
		}
		else if (axis == MOUSE_Y)
		{
			return "Y Axis";
		}
		// MOUSE_NONE and any unknown value get an empty name.
		return "";
	}

	/**
	 * Cycles NONE → X → Y → WHEEL → NONE, and any unknown value resets to NONE.
	 */
	public void nextMouseAxis()
	{
		switch (this.mouseAxis)
		{
			case MOUSE_NONE:
				this.mouseAxis = MOUSE_X;
				break;
			case MOUSE_X:
				this.mouseAxis = MOUSE_Y;
				break;
			case MOUSE_Y:
				this.mouseAxis = MOUSE_WHEEL;
				break;
			case MOUSE_WHEEL:
				this.mouseAxis = MOUSE_NONE;
				break;
			default:
				this.mouseAxis = MOUSE_NONE;
				break;
		}
	}
}
