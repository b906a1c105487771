/*
 * Base type of every control setting, with a public name field.
 */
package io.controlMap;

public abstract class Mapping
{
	public String	name;
}
