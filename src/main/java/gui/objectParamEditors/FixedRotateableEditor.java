/*
 * Builds a two-column grid: a heading that names the fixed axis, a labelled angle field, and a
 * filler that takes the spare height. An edit goes from the field's action event through
 * applyTransformation, which calls setRotation on the world editor's queue. parametersChanged puts
 * rotation changes made elsewhere back into the field. The field holds radians and only shows
 * degrees, so getRotation and setRotation get the value unconverted.
 */
package gui.objectParamEditors;

import game.WorldEditor;

import gui.typeEditors.DoubleEditor;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JLabel;

import mechanics.editor.FixedRotateable;
import mechanics.editor.Placeable;

/**
 * The Rot tab for objects that turn about a fixed axis: the angle of the pivot object, shown in
 * degrees. Each change is recorded by the world editor as an undoable Transformation.
 */
public class FixedRotateableEditor extends ObjectParamEditor<FixedRotateable> implements ActionListener {
	private static final long serialVersionUID = -4935467096000993520L;
	
	final DoubleEditor rotationEditor;
	
	public FixedRotateableEditor(FixedRotateable target) {
		super(target);
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.gridheight = 1;
		c.gridwidth = 2;
		c.weightx = 1;
		c.fill = GridBagConstraints.BOTH;
		add(new JLabel("Change the pivot object's rotation about its axis (" + 
				target.getAxisX() + ", " + target.getAxisY() + ", " + target.getAxisZ() + ")"), c);
		c.gridy++;
		
		c.gridwidth = 1;
		c.weightx = 0;
		add(new JLabel("Angle(degrees): "), c);
		c.gridx++;
		c.weightx = 1;
		// With the angle flag the field shows degrees but holds radians, and the step of 1 is one
		// degree, e.g. Up at 0 rad gives about 0.01745 rad.
		rotationEditor = new DoubleEditor(target.getRotation(), 1, true);
		rotationEditor.addActionListener(this);
		add(rotationEditor, c);
		c.gridy++;
		
		c.gridx = 0;
		c.gridwidth = 2;
		// The filler's weighty of 1 takes all spare height, which keeps the rows at the top of the
		// tab.
		c.weighty = 1;
		Dimension d = new Dimension(1, 1);
		add(new Box.Filler(d, d, d), c);
	}
	
	@Override
	public void parametersChanged(byte mask) {
		if((mask & Placeable.CHANGE_ROTATION) != 0)
			rotationEditor.setValue(target.getRotation());
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// The value is read now, on the event thread, and captured, because the runnable runs
		// later from the world editor's queue.
		final double rotation = rotationEditor.getValue();
		applyTransformation(WorldEditor.Trans.ROTATION, new Runnable() {
			@Override
			public void run() {
				target.setRotation(rotation);
			}
		});
	}
	
	@Override
	protected void setSubcomponentsEnabled(boolean en) {
		rotationEditor.setEnabled(en);
	}
	
	@Override
	public void destroy() {
		super.destroy();
		rotationEditor.destroy();
	}
}
