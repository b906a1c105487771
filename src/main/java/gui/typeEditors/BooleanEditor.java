/*
 * Wraps a JCheckBox. A click reaches actionPerformed, which stores the box's state and, only when
 * the value really changed, fires this editor's action events and flashes the box green before
 * restoring its original background. setValue called from code updates the box without firing.
 */
package gui.typeEditors;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/**
 * Edits a boolean with a check box.
 */
public class BooleanEditor extends TypeEditor<Boolean> implements ActionListener {
	
	static final long serialVersionUID = -2265916402617405946L;
	JCheckBox box;
	boolean value;
	/**
	 * Set while setValue changes the box from code, so actionPerformed does not treat that change
	 * as the user's.
	 */
	boolean ignoreEvents = false;
	Color origcolor;
	
	public BooleanEditor(boolean initialValue) {
		box = new JCheckBox();
		origcolor = box.getBackground();
		doNotFireEvents = true;
		setValue(initialValue);
		doNotFireEvents = false;
		add(box, BorderLayout.CENTER);
		box.addActionListener(this);
	}
	
	private void setValue(boolean val, boolean fire) {
		boolean pVal = value;
		value = val;
		ignoreEvents = true;
		box.setSelected(val);
		ignoreEvents = false;
		// pVal is compared so that a click leaving the value unchanged fires nothing.
		if(fire && pVal != value) {
			fireActionEvents();
			flash(Color.GREEN);
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		if(!ignoreEvents) setValue(box.isSelected(), true);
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
	public Boolean getValue() {
		return value;
	}
	
	@Override
	public void setValue(Boolean val) {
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
