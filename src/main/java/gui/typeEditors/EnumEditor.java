/*
 * Holds one constant of an enum type and lets the user pick another from a combo box listing every
 * constant of that type. User picks arrive through actionPerformed and are committed with events
 * fired. The public setValue changes the box silently. ignoreEvents is raised whenever the code
 * itself moves the selection.
 */
package gui.typeEditors;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

/**
 * Allows selecting an enum constant from a combo box.
 */
public class EnumEditor<T extends Enum<T>> extends TypeEditor<T> implements ActionListener {
	
	static final long serialVersionUID = 2704835030524222876L;
	JComboBox box;
	T value;
	boolean ignoreEvents = false;
	Color origcolor;
	
	public EnumEditor(T initialValue) {
		// The list comes from initialValue's declaring class, so initialValue must not be null.
		box = new JComboBox(initialValue.getDeclaringClass().getEnumConstants());
		origcolor = box.getBackground();
		doNotFireEvents = true;
		setValue(initialValue);
		doNotFireEvents = false;
		add(box);
		box.addActionListener(this);
	}

	@SuppressWarnings("unchecked")
	private void setValue(T val, boolean fire) {
		if(val == null) throw new IllegalArgumentException("This enum cannot be null");
		T pVal = value;
		value = val;
		ignoreEvents = true;
		// ignoreEvents is set around this call because setSelectedItem fires the box's action
		// event straight away, and that event must not re-enter parseValue.
		box.setSelectedItem(val);
		ignoreEvents = false;
		if(fire) {
			// Enum constants are singletons, so a reference comparison is enough; picking the
			// already-current constant fires nothing.
			if(pVal != value) {
				fireActionEvents();
				flash(Color.GREEN);
			}
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		if(!ignoreEvents) parseValue();
	}

	@SuppressWarnings("unchecked")
	private void parseValue() {
		try {
			// An empty selection yields a null item, which makes setValue throw; the catch flashes
			// red and falls back to the first constant.
			setValue((T) box.getItemAt(box.getSelectedIndex()), true);
		} catch (IllegalArgumentException e) {
			flash(Color.RED);
			setValue((T) box.getItemAt(0));
		}
	}

	synchronized void color(Color color) {
		box.setBackground(color);
	}

	private void flash(Color color) {
		color(color);
		flashThread(new Runnable() {
			@Override
			public void run() {
				color(origcolor);
			}
		}, 33);
	}
	
	@Override
	public T getValue() {
		return value;
	}

	@Override
	public void setValue(T val) {
		setValue(val, false);
	}

	@Override
	public void setToolTipTextToSubComponents(String text) {
		box.setToolTipText(text);
	}

	@Override
	public void setSubComponentsEnabled(boolean en) {
		box.setEnabled(en);
	}
}
