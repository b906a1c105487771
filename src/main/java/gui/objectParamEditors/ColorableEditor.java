package gui.objectParamEditors;

import game.WorldEditor;

import gui.typeEditors.TypeEditor;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JLabel;

import mechanics.editor.Colorable;
import mechanics.editor.Placeable;

/**
 * The Colour tab: the RGBA colour of the pivot object. Each change is recorded by the world
 * editor as an undoable visual operation.
 */
public class ColorableEditor extends ObjectParamEditor<Colorable> implements ActionListener {
	private static final long serialVersionUID = 3896167317958410453L;
	
	final TypeEditor.ColorEditor colorEditor;
	
	public ColorableEditor(Colorable target) {
		super(target);
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.gridheight = 1;
		c.gridwidth = 2;
		c.weightx = 1;
		c.fill = GridBagConstraints.BOTH;
		add(new JLabel("Change the pivot object's colour"), c);
		c.gridy++;
		
		c.gridwidth = 1;
		c.weightx = 0;
		add(new JLabel("RGBA: "), c);
		c.gridx++;
		c.weightx = 1;
		colorEditor = new TypeEditor.ColorEditor(target.getColor());
		colorEditor.setToolTipText("Red, green, blue and alpha, from 0 to 1");
		colorEditor.addActionListener(this);
		add(colorEditor, c);
		c.gridy++;
		
		c.gridx = 0;
		c.gridwidth = 2;
		c.weighty = 1;
		Dimension d = new Dimension(1, 1);
		add(new Box.Filler(d, d, d), c);
	}
	
	@Override
	public void parametersChanged(byte mask) {
		if((mask & Placeable.CHANGE_OTHER_VISUAL_PARAMETER) != 0)
			colorEditor.setValue(target.getColor());
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// The editor makes a new array for every change, so the array given to the object is not
		// the one the undo snapshot holds.
		final float[] color = colorEditor.getValue();
		WorldEditor.me.enqueueRunnable(new Runnable() {
			@Override
			public void run() {
				if(WorldEditor.me.getPivotObject() != target)
					return;
				WorldEditor.me.startVisualOperation();
				target.setColor(color);
				WorldEditor.me.endVisualOperation();
			}
		});
	}
	
	@Override
	protected void setSubcomponentsEnabled(boolean en) {
		colorEditor.setEnabled(en);
	}
	
	@Override
	public void destroy() {
		super.destroy();
		colorEditor.destroy();
	}
}
