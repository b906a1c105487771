package util;

/**
 * A custom parameter value that holds nothing, for a parameter whose editor is only a button.
 * Editors do not pass it on to setParameterValue.
 */
public class NullTuple{
	public NullTuple(){
	}
}
