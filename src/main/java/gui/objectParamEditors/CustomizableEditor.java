/*
 * Builds a panel that shows one labeled editor for each custom parameter of a target object and
 * writes each edit back as an undoable operation. The constructor reads the parameter list once
 * and fills the parallel params and editors arrays, which then share indices for the life of the
 * panel. When an editor fires an action, actionPerformed finds its index and applyValues queues a
 * world-editor runnable that executes a forward operation carrying the new value.
 * parametersChanged refreshes every editor from the target when bit 0x10 of the mask is set.
 */
package gui.objectParamEditors;

import game.WorldEditor;
import game.esoteric.PythonScript;

import gui.EditorUI;
import gui.typeEditors.PythonEditor;
import gui.typeEditors.TypeEditor;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JLabel;

import mechanics.editor.Customizable;
import mechanics.editor.Operation;

import util.SP;

public class CustomizableEditor extends ObjectParamEditor<Customizable>
implements ActionListener{
	
	private static final long serialVersionUID = -3331001894340079008L;
	
	/**
	 * Parallel to params: editors[i] edits params[i], and both arrays get the same length at
	 * construction.
	 */
	final TypeEditor<?> [] editors;
	final Enum<?> [] params;
	
	public CustomizableEditor(Customizable target, EditorUI editorUI){
		super(target);
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.gridheight = 1;
		c.gridwidth = 2;
		c.weightx = 1;
		c.fill = GridBagConstraints.BOTH;
		add(new JLabel("Change the pivot object's custom parameters"), c);
		c.gridy++;
		
		params = target.getParameterNames();
		editors = new TypeEditor[params.length];
		boolean hasUsedVerticalSpace = false;
		for(int i = 0; i < params.length; i ++){
			c.gridwidth = 1;
			c.weightx = 0;
			c.weighty = 0;
			c.gridx = 0;
			Enum<?> pEnum = params[i];
			SP annotationSet;
			try{
				// Reads the annotations on the enum constant's own field, so display names and
				// editor hints come from the enum declaration. On any reflection failure the
				// parameter still gets an editor, with an SP built from null.
				annotationSet = new SP(pEnum.getClass().getField(pEnum.name()).getAnnotations());
			}catch(Exception e){
				System.err.println("Warning: Unexpected error in generating annotationSet for " + pEnum);
				annotationSet = new SP(null);
			}
			String pName = annotationSet.getParameterName();
			// Without a display-name annotation, the enum's toString becomes the label.
			if(pName == null){
				pName = pEnum.toString();
			}
			add(new JLabel(pName), c);
			c.gridx++;
			c.weightx = 1;
			Object value = target.getParameterValue(params[i]);
			// A null value gives no runtime class to choose an editor by, so construction aborts.
			if(value == null)
				throw new RuntimeException("Error: " + params[i] + " was null for " + target + ". "
						+ "Custom parameter cannot be null!");
			// The script editor is used only when the target is a PythonScript, the value is a
			// String and the parameter carries SP.Python. Every other parameter gets an editor
			// chosen by the value's runtime class.
			if(target instanceof PythonScript && value instanceof String && annotationSet.contains(SP.Python.class)){
				editors[i] = new PythonEditor((PythonScript) target, (String) value);
			}else
				editors[i] = TypeEditor.getEditor(value.getClass(),
					value, annotationSet, editorUI);
			editors[i].setEnabled(target.isParameterEnabled(params[i]));
			editors[i].addActionListener(this);
			// An editor that wants to grow gets weighty 1 for its row, so it absorbs extra panel
			// height.
			if(editors[i].shouldGrowHeight()){
				hasUsedVerticalSpace = true;
				c.weighty = 1;
			}
			add(editors[i], c);
			c.gridy ++;
		}
		// When no editor claimed height, a 1x1 filler with weighty 1 takes the leftover space,
		// which keeps the rows packed at the top.
		if(!hasUsedVerticalSpace){
			c.gridx = 0;
			c.gridwidth = 1;
			c.weighty = 1;
			c.weightx = 0;
			c.fill = GridBagConstraints.BOTH;
			Dimension d = new Dimension(1, 1);
			add(new Box.Filler(d, d, d), c);
		}
	}
	@Override
	public void parametersChanged(byte mask){
		if((mask & 0x10) != 0)
			resetFields();
	}
	private void resetFields(){
		for(int i = 0; i < editors.length; i ++){
			editors[i].setObjectValue(target.getParameterValue(params[i]));
			editors[i].setEnabled(((Customizable) (target)).isParameterEnabled(params[i]));
		}
	}
	
	private void applyValues(final int paramIndex){
		// The change runs later on the world editor's queue, and the editor's value is read when
		// the runnable runs, not when the event fired.
		WorldEditor.me.enqueueRunnable(new Runnable(){
			@Override
			public void run(){
				Object val = editors[paramIndex].getValue();
				WorldEditor.me.execute(
						new Operation.CustomOperation(target, params[paramIndex], editors[paramIndex].getValue()),
						new Operation.CustomOperation(target, params[paramIndex]),
						"Parameter " + params[paramIndex] + " changed to " + val, true);
			}
		});
		
	}

	@Override
	public void actionPerformed(ActionEvent e){
		for(int i = 0; i < editors.length; i ++){
			// Identity comparison against each editor maps the event source back to its parameter
			// index.
			if(e.getSource() == editors[i]){
				applyValues(i);
			}
		}
	}
	
	@Override
	protected void setSubcomponentsEnabled(boolean en){
		for(int i = 0; i < editors.length; i ++){
			// An editor is enabled only if the panel is enabled and the target also allows that
			// parameter.
			editors[i].setEnabled(en && target.isParameterEnabled(params[i]));
		}
	}
	@Override
	public void destroy(){
		super.destroy();
		for(int i = 0; i < editors.length; i ++){
			editors[i].destroy();
		}
	}
}
