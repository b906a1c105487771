package gui.typeEditors;

/**
 * Edits a double in a text field. Up/Down add or subtract the step.
 * An angle is stored in radians and shown in degrees.
 */
public class DoubleEditor extends TypeEditor.TextFieldEditor<Double> {
	
	static final long serialVersionUID = 1480331316254318339L;
	final double step;
	final boolean angle;
	
	public DoubleEditor(double initialValue, double step) {
		this(initialValue, step, false);
	}
	
	/**
	 * @param step The change for one key press, in degrees for an angle.
	 * @param angle Whether the value is an angle in radians, to be shown in degrees.
	 */
	public DoubleEditor(double initialValue, double step, boolean angle) {
		super(initialValue);
		this.step = step;
		this.angle = angle;
		// format depends on angle, which is only set now.
		field.setText(format(initialValue));
	}
	
	@Override
	Double parse(String text) {
		double d = Double.parseDouble(text.trim());
		return angle ? Math.toRadians(d) : d;
	}
	
	@Override
	String format(Double val) {
		return angle ? Double.toString(Math.toDegrees(val)) : val.toString();
	}
	
	@Override
	Double step(Double val, int n) {
		return angle ? val + Math.toRadians(step * n) : val + step * n;
	}
	
	@Override
	public String getValueString() {
		return Double.toString(getValue());
	}
}
