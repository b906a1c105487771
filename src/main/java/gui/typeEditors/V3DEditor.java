package gui.typeEditors;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

import util.V3D;

/**
 * Edits a V3D in three text fields, x, y and z. Enter or leaving a field commits the three. Each
 * preset is a button that replaces the value with the one the preset gives.
 */
public class V3DEditor extends TypeEditor<V3D> implements ActionListener, FocusListener {
	
	static final long serialVersionUID = -3800167906390813006L;
	
	/** A button of the editor that computes a new value. */
	public interface V3DPreset {
		/** The new value. oldValue is a copy of the current value, and may be null. */
		V3D getV3D(V3D oldValue);
		/** The text of the button. */
		String getName();
	}
	
	final JTextField[] fields = new JTextField[3];
	final JButton[] presetButtons;
	final V3DPreset[] presets;
	/** Whether every value is scaled to length 1. */
	final boolean normalized;
	/** Whether the value may not be null. Otherwise three empty fields mean null. */
	final boolean nonNull;
	V3D value;
	Color origcolor;
	
	/**
	 * @param normalized Whether values are scaled to length 1; a zero vector is then refused.
	 * @param nonNull Whether null is refused. Otherwise it is shown as three empty fields.
	 * @param presets The preset buttons, or null for none.
	 */
	public V3DEditor(V3D initialValue, boolean normalized, boolean nonNull, V3DPreset[] presets) {
		this.normalized = normalized;
		this.nonNull = nonNull;
		this.presets = presets == null ? new V3DPreset[0] : presets;
		JPanel fieldsPanel = new JPanel(new GridLayout(1, 3));
		for(int i = 0; i < 3; i++) {
			fields[i] = new JTextField(6);
			fields[i].addActionListener(this);
			fields[i].addFocusListener(this);
			fieldsPanel.add(fields[i]);
		}
		origcolor = fields[0].getBackground();
		add(fieldsPanel, BorderLayout.CENTER);
		presetButtons = new JButton[this.presets.length];
		if(presetButtons.length > 0) {
			JPanel presetsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
			for(int i = 0; i < presetButtons.length; i++) {
				final V3DPreset preset = this.presets[i];
				presetButtons[i] = new JButton(preset.getName());
				presetButtons[i].addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						V3D v = preset.getV3D(getValue());
						try {
							if(v == null && nonNull)
								throw new IllegalArgumentException("The value cannot be null");
							setValue(prepare(v), true);
						}catch(IllegalArgumentException ex) {
							flash(Color.RED);
						}
					}
				});
				presetsPanel.add(presetButtons[i]);
			}
			add(presetsPanel, BorderLayout.EAST);
		}
		setValue(initialValue);
	}
	
	/** Reads "x, y, z" as written by getValueString. */
	static V3D parse(String s) {
		String[] parts = s.trim().split("\\s*,\\s*");
		if(parts.length != 3)
			throw new IllegalArgumentException("Expected 3 components: " + s);
		return new V3D(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]), Double.parseDouble(parts[2]));
	}
	
	/** A copy of v, normalized if required. Throws for a zero vector that must be normalized. */
	private V3D prepare(V3D v) {
		if(v == null)
			return null;
		v = v.clone();
		if(normalized) {
			if(v.isZero())
				throw new IllegalArgumentException("Cannot normalize a zero vector");
			v.normalize();
		}
		return v;
	}
	
	private void setValue(V3D val, boolean fire) {
		V3D pVal = value;
		value = val;
		for(int i = 0; i < 3; i++) {
			// Adding 0 turns -0.0 into 0.0.
			String text = val == null ? "" : Double.toString(val.p[i] + 0.0);
			if(!text.equals(fields[i].getText()))
				fields[i].setText(text);
		}
		if(fire && !same(pVal, value)) {
			flash(Color.GREEN);
			fireActionEvents();
		}
	}
	
	private static boolean same(V3D a, V3D b) {
		if(a == null || b == null)
			return a == b;
		return Arrays.equals(a.p, b.p);
	}
	
	private void parseValue() {
		V3D val;
		try {
			if(!nonNull && fields[0].getText().trim().isEmpty() && fields[1].getText().trim().isEmpty()
					&& fields[2].getText().trim().isEmpty())
				val = null;
			else
				val = prepare(new V3D(Double.parseDouble(fields[0].getText().trim()),
						Double.parseDouble(fields[1].getText().trim()),
						Double.parseDouble(fields[2].getText().trim())));
		}catch(IllegalArgumentException e) {
			flash(Color.RED);
			setValue(value, false);
			return;
		}
		setValue(val, true);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		parseValue();
	}
	
	@Override
	public void focusGained(FocusEvent e) {}
	
	@Override
	public void focusLost(FocusEvent e) {
		// Moving from one field to another of this editor does not commit yet.
		for(JTextField f : fields) {
			if(e.getOppositeComponent() == f)
				return;
		}
		parseValue();
	}
	
	synchronized void color(Color color) {
		for(JTextField f : fields)
			f.setBackground(color);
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
	
	/** A copy of the value, so callers may keep or change it. */
	@Override
	public V3D getValue() {
		return value == null ? null : value.clone();
	}
	
	@Override
	public void setValue(V3D val) {
		setValue(val == null ? null : val.clone(), false);
	}
	
	@Override
	public String getValueString() {
		if(value == null)
			return "null";
		return value.p[0] + ", " + value.p[1] + ", " + value.p[2];
	}
	
	@Override
	public void setToolTipTextToSubComponents(String text) {
		for(JTextField f : fields)
			f.setToolTipText(text);
		for(JButton b : presetButtons)
			b.setToolTipText(text);
	}
	
	@Override
	public void setSubComponentsEnabled(boolean en) {
		for(JTextField f : fields)
			f.setEnabled(en);
		for(JButton b : presetButtons)
			b.setEnabled(en);
	}
	
	@Override
	public void destroy() {
		super.destroy();
		for(JTextField f : fields)
			f.removeFocusListener(this);
	}
}
