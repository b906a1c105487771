/*
 * Builds a heading and three labelled float fields for the x, y and z scale. The fields are filled
 * from the target at construction and reloaded by parametersChanged when the CHANGE_SCALE bit is
 * set. An action event from any of the three queues one SCALE transformation through
 * applyTransformation, so each edit becomes one undoable step.
 */
package gui.objectParamEditors;

import game.WorldEditor;

import gui.typeEditors.FloatEditor;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JLabel;

import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;

/**
 * The Scale tab: the x, y and z scale of the pivot object. Each change is recorded by the world
 * editor as an undoable Transformation.
 */
public class ScaleableEditor extends ObjectParamEditor<Scaleable> implements ActionListener {
	private static final long serialVersionUID = 7155466129718521590L;
	
	final FloatEditor[] scaleEditors = new FloatEditor[3];
	
	public ScaleableEditor(Scaleable target) {
		super(target);
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.gridheight = 1;
		c.gridwidth = 2;
		c.weightx = 1;
		c.fill = GridBagConstraints.BOTH;
		add(new JLabel("Change the pivot object's scale"), c);
		c.gridy++;
		
		float[] scale = {target.getXScale(), target.getYScale(), target.getZScale()};
		String[] names = {"X", "Y", "Z"};
		for(int i = 0; i < 3; i++) {
			c.gridwidth = 1;
			c.gridx = 0;
			c.weightx = 0;
			add(new JLabel(names[i] + "-Scale: "), c);
			c.gridx++;
			c.weightx = 1;
			// One Up or Down press changes the scale by 0.1, e.g. 1.0 becomes 1.1.
			scaleEditors[i] = new FloatEditor(scale[i], 0.1f);
			scaleEditors[i].addActionListener(this);
			add(scaleEditors[i], c);
			c.gridy++;
		}
		
		c.gridx = 0;
		c.gridwidth = 2;
		c.weighty = 1;
		Dimension d = new Dimension(1, 1);
		add(new Box.Filler(d, d, d), c);
	}
	
	@Override
	public void parametersChanged(byte mask) {
		// All three fields are reloaded together, because one flag covers the whole scale.
		if((mask & Placeable.CHANGE_SCALE) != 0) {
			scaleEditors[0].setValue(target.getXScale());
			scaleEditors[1].setValue(target.getYScale());
			scaleEditors[2].setValue(target.getZScale());
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// setScale takes the whole triple, so the two fields that were not edited supply the
		// values they show now. All three are read on the event thread before queueing.
		final float x = scaleEditors[0].getValue();
		final float y = scaleEditors[1].getValue();
		final float z = scaleEditors[2].getValue();
		applyTransformation(WorldEditor.Trans.SCALE, new Runnable() {
			@Override
			public void run() {
				target.setScale(x, y, z);
			}
		});
	}
	
	@Override
	protected void setSubcomponentsEnabled(boolean en) {
		for(FloatEditor ed : scaleEditors)
			ed.setEnabled(en);
	}
	
	@Override
	public void destroy() {
		super.destroy();
		for(FloatEditor ed : scaleEditors)
			ed.destroy();
	}
}
