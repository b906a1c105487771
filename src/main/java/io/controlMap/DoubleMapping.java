/*
 * Holds a numeric control setting and saves it as its decimal text.
 */
package io.controlMap;

public class DoubleMapping extends Mapping
{
	/**
	 * Neither constructor checks value against these bounds.
	 */
	public double	min		= 0.0;
	public double	max		= 1.0;
	public double	value;

	public DoubleMapping(final double value)
	{
		this.value = value;
	}

	public DoubleMapping(final String text) throws IllegalArgumentException
	{
		this.value = Double.parseDouble(text);
	}

	@Override
	public String toString()
	{
		return String.valueOf(this.value);
	}
}
