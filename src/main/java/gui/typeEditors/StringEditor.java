package gui.typeEditors;

/**
 * Edits a String in a text field. A null value is shown, and kept, as the empty string.
 */
public class StringEditor extends TypeEditor.TextFieldEditor<String> {
	
	static final long serialVersionUID = -2920416744787212990L;
	/** Characters that match this regex are removed from typed text. May be null. */
	final String filter;
	
	/**
	 * @param filter A regex for what may not be typed, e.g. "[^A-Za-z0-9_]+", or null.
	 */
	public StringEditor(String initialValue, String filter) {
		super(initialValue == null ? "" : initialValue);
		this.filter = filter;
	}
	
	@Override
	String parse(String text) {
		return filter == null ? text : text.replaceAll(filter, "");
	}
	
	@Override
	String format(String val) {
		return val;
	}
	
	@Override
	public void setValue(String val) {
		super.setValue(val == null ? "" : val);
	}
}
