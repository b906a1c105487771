/*
 * Stores an on/off control setting as its true/false text form.
 */
package io.controlMap;

public class BooleanMapping extends Mapping
{
	public boolean value;

	public BooleanMapping(final boolean value)
	{
		this.value = value;
	}

	public BooleanMapping(final String text) throws IllegalArgumentException
	{
		// Any text other than "true", ignoring case, gives false.
		this.value = Boolean.parseBoolean(text);
	}

	@Override
	public String toString()
	{
		return String.valueOf(this.value);
	}
}
