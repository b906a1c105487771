package gui.typeEditors;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

/**
 * Chooses a String from a fixed list in a combo box. With allowNull the first entry of the box is
 * null. A value that is not in the list, such as the current value of an object, is shown as an
 * extra entry at the end of the box.
 */
public class StringConstantEditor extends TypeEditor<String> implements ActionListener {
	
	static final long serialVersionUID = 4309565406263187315L;
	JComboBox<String> box;
	final String[] choices;
	final boolean allowNull;
	String value;
	/** Whether the last entry of the box is a value that is not among the choices. */
	boolean hasExtraItem = false;
	String extraItem;
	boolean ignoreEvents = false;
	Color origcolor;
	
	public StringConstantEditor(String initialValue, String[] choices, boolean allowNull) {
		this.choices = choices;
		this.allowNull = allowNull;
		box = new JComboBox<String>();
		if(allowNull)
			box.addItem(null);
		for(String s : choices)
			box.addItem(s);
		origcolor = box.getBackground();
		doNotFireEvents = true;
		setValue(initialValue);
		doNotFireEvents = false;
		add(box, BorderLayout.CENTER);
		box.addActionListener(this);
	}
	
	private void setValue(String val, boolean fire) {
		String pVal = value;
		value = val;
		ignoreEvents = true;
		if(hasExtraItem && !(val == null ? extraItem == null : val.equals(extraItem))) {
			box.removeItemAt(box.getItemCount() - 1);
			hasExtraItem = false;
			extraItem = null;
		}
		if(!isListed(val)) {
			hasExtraItem = true;
			extraItem = val;
			box.addItem(val);
		}
		box.setSelectedItem(val);
		ignoreEvents = false;
		if(fire && (pVal == null ? value != null : !pVal.equals(value))) {
			fireActionEvents();
			flash(Color.GREEN);
		}
	}
	
	private boolean isListed(String val) {
		if(val == null)
			return allowNull || hasExtraItem;
		for(int i = 0; i < box.getItemCount(); i++) {
			if(val.equals(box.getItemAt(i)))
				return true;
		}
		return false;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		if(!ignoreEvents) setValue((String) box.getSelectedItem(), true);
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
	
	/** The index of the value in the choices given to the constructor, or -1 if it is not one of them. */
	public int getSelectedIndex() {
		if(value == null)
			return -1;
		for(int i = 0; i < choices.length; i++) {
			if(value.equals(choices[i]))
				return i;
		}
		return -1;
	}
	
	@Override
	public String getValue() {
		return value;
	}
	
	@Override
	public void setValue(String val) {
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
