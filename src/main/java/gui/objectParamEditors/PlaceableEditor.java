/*
 * Lays out a heading and one labelled row per field. The depth and motion-axis rows are added only
 * when the target implements the matching type, so those two fields may be null and every use
 * checks them. actionPerformed routes each field's action event by its source to a change run
 * through applyTransformation: position is recorded as TRANSLATION, and name, depth and motion
 * axis as METADATA. parametersChanged maps the Placeable change flags back onto the fields, and
 * destroy and setSubcomponentsEnabled reach each field that exists.
 */
package gui.objectParamEditors;

import game.WorldEditor;

import gui.typeEditors.EnumEditor;
import gui.typeEditors.IntegerEditor;
import gui.typeEditors.StringEditor;
import gui.typeEditors.TypeEditor;
import gui.typeEditors.V3DEditor;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import mechanics.MotionAxis;
import mechanics.RegisteredTerrain;
import mechanics.editor.Placeable;

import util.V3D;

/**
 * The Loc tab: the name and position of the pivot object, and its depth and motion axis where it
 * has them. Each change is recorded by the world editor as an undoable Transformation.
 */
public class PlaceableEditor extends ObjectParamEditor<Placeable> implements ActionListener {
	private static final long serialVersionUID = -2330436468446152237L;
	
	final StringEditor nameEditor;
	final V3DEditor positionEditor;
	/** Null unless the target is a Placeable.DepthPlaceable. */
	final IntegerEditor depthEditor;
	/** Null unless the target is a RegisteredTerrain.MovableTerrain. */
	final EnumEditor<MotionAxis> motionAxisEditor;
	
	public PlaceableEditor(Placeable target) {
		super(target);
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.gridheight = 1;
		c.gridwidth = 2;
		c.weightx = 1;
		c.fill = GridBagConstraints.BOTH;
		add(new JLabel("Change the pivot object's name and location"), c);
		c.gridy++;
		
		// With a null filter the field keeps every typed character; the name the object finally
		// gets comes from the world editor's getUniqueName when the change is applied.
		nameEditor = new StringEditor(target.getName(), null);
		nameEditor.setToolTipText("A unique name made of letters, digits and underscores; other characters are removed.");
		addRow("Name", nameEditor, c);
		
		positionEditor = new V3DEditor(target.getPosition(), false, true, null);
		addRow("Position", positionEditor, c);
		
		if(target instanceof Placeable.DepthPlaceable) {
			depthEditor = new IntegerEditor(target.getDepth());
			addRow("Depth", depthEditor, c);
		}else
			depthEditor = null;
		
		if(target instanceof RegisteredTerrain.MovableTerrain) {
			motionAxisEditor = new EnumEditor<MotionAxis>(((RegisteredTerrain.MovableTerrain) target).getMotionAxis());
			addRow("Motion Axis", motionAxisEditor, c);
		}else
			motionAxisEditor = null;
		
		c.gridx = 0;
		c.gridwidth = 2;
		c.weighty = 1;
		Dimension d = new Dimension(1, 1);
		add(new Box.Filler(d, d, d), c);
	}
	
	/**
	 * Puts the label in column 0 and the editor in column 1 of the current row and registers this
	 * panel as its listener. It then moves gridy down, so the next row and the closing filler go
	 * below. It relies on the fill the constructor already set in c.
	 */
	private void addRow(String label, TypeEditor<?> editor, GridBagConstraints c) {
		c.gridwidth = 1;
		c.gridx = 0;
		c.weightx = 0;
		add(new JLabel(label + ": "), c);
		c.gridx++;
		c.weightx = 1;
		editor.addActionListener(this);
		add(editor, c);
		c.gridy++;
	}
	
	@Override
	public void parametersChanged(byte mask) {
		if((mask & Placeable.CHANGE_POSITION) != 0)
			positionEditor.setValue(target.getPosition());
		if((mask & Placeable.CHANGE_METADATA) != 0) {
			nameEditor.setValue(target.getName());
			if(motionAxisEditor != null)
				motionAxisEditor.setValue(((RegisteredTerrain.MovableTerrain) target).getMotionAxis());
		}
		// Depth is reloaded on either flag, because depth edits are recorded as metadata changes.
		if(depthEditor != null && (mask & (Placeable.CHANGE_METADATA | Placeable.CHANGE_DEPTH)) != 0)
			depthEditor.setValue(target.getDepth());
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		if(e.getSource() == nameEditor) {
			// Captured on the event thread before queueing, because the field may change again
			// before the queue runs.
			final String typed = nameEditor.getValue();
			applyTransformation(WorldEditor.Trans.METADATA, new Runnable() {
				@Override
				public void run() {
					// getUniqueName may return a name other than the typed text, and that returned
					// name is the one set on the object.
					String name = WorldEditor.me.getUniqueName(target, typed);
					target.setName(name);
					// The field shows the name the object actually got.
					if(!name.equals(typed)) {
						// This code runs from the world editor's queue, so the field update is
						// handed to the Swing event thread.
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								nameEditor.setValue(target.getName());
							}
						});
					}
				}
			});
		}else if(e.getSource() == positionEditor) {
			final V3D pos = positionEditor.getValue();
			applyTransformation(WorldEditor.Trans.TRANSLATION, new Runnable() {
				@Override
				public void run() {
					// Writes pos into the vector that getPosition returns instead of passing a new
					// one to the target.
					target.getPosition().set(pos);
				}
			});
		}else if(e.getSource() == depthEditor) {
			final int depth = depthEditor.getValue();
			// The Transformation snapshot holds the depth together with the other metadata.
			applyTransformation(WorldEditor.Trans.METADATA, new Runnable() {
				@Override
				public void run() {
					((Placeable.DepthPlaceable) target).setDepth(depth);
				}
			});
		}else if(e.getSource() == motionAxisEditor) {
			// The chosen axis is captured here; the cast in the runnable works because this field
			// exists only for a MovableTerrain target.
			final MotionAxis axis = motionAxisEditor.getValue();
			applyTransformation(WorldEditor.Trans.METADATA, new Runnable() {
				@Override
				public void run() {
					((RegisteredTerrain.MovableTerrain) target).setMotionAxis(axis);
				}
			});
		}
	}
	
	@Override
	protected void setSubcomponentsEnabled(boolean en) {
		nameEditor.setEnabled(en);
		positionEditor.setEnabled(en);
		if(depthEditor != null)
			depthEditor.setEnabled(en);
		if(motionAxisEditor != null)
			motionAxisEditor.setEnabled(en);
	}
	
	@Override
	public void destroy() {
		super.destroy();
		nameEditor.destroy();
		positionEditor.destroy();
		if(depthEditor != null)
			depthEditor.destroy();
		if(motionAxisEditor != null)
			motionAxisEditor.destroy();
	}
}
