package mechanics.editor;

/**
 * A placeable object with its own parameters, named by the constants of one of its enums. The
 * editor reads each constant's annotations for its label and editor, and picks the editor from the
 * class of the value.
 */
public interface Customizable extends Placeable {
	Enum<?>[] getParameterNames();
	/**
	 * @return The current value, never null.
	 */
	Object getParameterValue(Enum<?> propertyName);
	void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException;
	/**
	 * @return Whether the parameter can be edited in the current state.
	 */
	boolean isParameterEnabled(Enum<?> propertyName);
}
