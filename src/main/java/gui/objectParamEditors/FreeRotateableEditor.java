package gui.objectParamEditors;

import game.WorldEditor;

import gui.typeEditors.V3DEditor;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JLabel;

import mechanics.editor.FreeRotateable;
import mechanics.editor.Placeable;

import util.V3D;

/**
 * The Rot tab for freely rotating objects: the x, y and z axes of the pivot object. The axis that
 * is edited keeps its new direction, and the other two are turned with it so the three stay
 * orthonormal and right-handed. Each change is recorded by the world editor as an undoable
 * Transformation.
 */
public class FreeRotateableEditor extends ObjectParamEditor<FreeRotateable> implements ActionListener {
	private static final long serialVersionUID = 1987337787405367151L;
	
	final V3DEditor[] axisEditors = new V3DEditor[3];
	
	public FreeRotateableEditor(FreeRotateable target) {
		super(target);
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.gridheight = 1;
		c.gridwidth = 2;
		c.weightx = 1;
		c.fill = GridBagConstraints.BOTH;
		add(new JLabel("Change the pivot object's local axes"), c);
		c.gridy++;
		
		V3D[] axes = getAxes();
		String[] names = {"X", "Y", "Z"};
		for(int i = 0; i < 3; i++) {
			c.gridwidth = 1;
			c.gridx = 0;
			c.weightx = 0;
			add(new JLabel(names[i] + "-Axis: "), c);
			c.gridx++;
			c.weightx = 1;
			axisEditors[i] = new V3DEditor(axes[i], true, true, null);
			axisEditors[i].addActionListener(this);
			add(axisEditors[i], c);
			c.gridy++;
		}
		
		c.gridx = 0;
		c.gridwidth = 2;
		c.weighty = 1;
		Dimension d = new Dimension(1, 1);
		add(new Box.Filler(d, d, d), c);
	}
	
	/** The target's own axis vectors, not copies. */
	private V3D[] getAxes() {
		return new V3D[]{target.getXVector(), target.getYVector(), target.getZVector()};
	}
	
	@Override
	public void parametersChanged(byte mask) {
		if((mask & Placeable.CHANGE_ROTATION) != 0) {
			V3D[] axes = getAxes();
			for(int i = 0; i < 3; i++)
				axisEditors[i].setValue(axes[i]);
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		for(int i = 0; i < 3; i++) {
			if(e.getSource() == axisEditors[i]) {
				final int index = i;
				final V3D newAxis = axisEditors[i].getValue();
				applyTransformation(WorldEditor.Trans.ROTATION, new Runnable() {
					@Override
					public void run() {
						setAxis(index, newAxis);
					}
				});
			}
		}
	}
	
	/**
	 * Sets axis a to the normalized dir. The next axis (y after x, z after y, x after z) loses its
	 * part along dir, and the last one is the cross product of the two.
	 */
	private void setAxis(int a, V3D dir) {
		V3D[] axes = getAxes();
		V3D first = dir.clone().normalize();
		V3D second = axes[(a + 1) % 3].clone();
		second.add(first, -second.dot(first));
		// If dir points along the next axis, the last axis is still perpendicular to dir.
		if(second.sqLen() < 1e-12)
			second = axes[(a + 2) % 3].createCross(first);
		second.normalize();
		V3D third = first.createCross(second);
		axes[a].set(first);
		axes[(a + 1) % 3].set(second);
		axes[(a + 2) % 3].set(third);
	}
	
	@Override
	protected void setSubcomponentsEnabled(boolean en) {
		for(V3DEditor ed : axisEditors)
			ed.setEnabled(en);
	}
	
	@Override
	public void destroy() {
		super.destroy();
		for(V3DEditor ed : axisEditors)
			ed.destroy();
	}
}
