package gui.typeEditors;

/**
 * Edits an int in a text field. Up/Down add or subtract 1.
 */
public class IntegerEditor extends TypeEditor.TextFieldEditor<Integer> {
	
	static final long serialVersionUID = 5271795939634893542L;
	
	public IntegerEditor(int initialValue) {
		super(initialValue);
	}
	
	@Override
	Integer parse(String text) {
		return Integer.parseInt(text.trim());
	}
	
	@Override
	String format(Integer val) {
		return val.toString();
	}
	
	@Override
	Integer step(Integer val, int n) {
		return val + n;
	}
}
