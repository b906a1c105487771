package gui.typeEditors;

/**
 * Edits a float in a text field. Up/Down add or subtract the step.
 * An angle is stored in radians and shown in degrees.
 */
public class FloatEditor extends TypeEditor.TextFieldEditor<Float> {
	
	static final long serialVersionUID = -6006433432467286342L;
	final float step;
	final boolean angle;
	
	public FloatEditor(float initialValue, float step) {
		this(initialValue, step, false);
	}
	
	/**
	 * @param step The change for one key press, in degrees for an angle.
	 * @param angle Whether the value is an angle in radians, to be shown in degrees.
	 */
	public FloatEditor(float initialValue, float step, boolean angle) {
		super(initialValue);
		this.step = step;
		this.angle = angle;
		// format depends on angle, which is only set now.
		field.setText(format(initialValue));
	}
	
	@Override
	Float parse(String text) {
		float f = Float.parseFloat(text.trim());
		return angle ? (float) Math.toRadians(f) : f;
	}
	
	@Override
	String format(Float val) {
		return angle ? Float.toString((float) Math.toDegrees(val)) : val.toString();
	}
	
	@Override
	Float step(Float val, int n) {
		return angle ? (float) (val + Math.toRadians(step * n)) : val + step * n;
	}
	
	@Override
	public String getValueString() {
		return Float.toString(getValue());
	}
}
