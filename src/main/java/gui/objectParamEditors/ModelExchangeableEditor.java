/*
 * Lets the user pick a model and a material library for each model slot of a target object, one
 * tab per slot, with a checkbox for a shared-material setting stored on the world editor. The
 * model editors, reload buttons, material labels, material editors and their holder panels are
 * parallel arrays indexed by slot. A pick in a model or material editor goes through applyValues,
 * which queues a runnable that applies the choice to every selected object of the target's class
 * and can spread the material to other slots. parametersChanged rebuilds the slot fields from the
 * target when bit 8 of the mask is set.
 */
package gui.objectParamEditors;

import game.WorldEditor;

import graphics.Model;
import graphics.Mtllib;

import gui.typeEditors.StringConstantEditor;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import mechanics.editor.ModelExchangeable;
import mechanics.editor.Placeable;

import util.Calc;

public class ModelExchangeableEditor extends ObjectParamEditor<ModelExchangeable>
implements ActionListener{
	
	private static final long serialVersionUID = -3331004894340079994L;
	
	final JTabbedPane slotsPane = new JTabbedPane();
	final StringConstantEditor[] modelEditor;
	final JLabel [] mtlLabel;
	final StringConstantEditor[] mtlEditor;
	final String [] modelList;
	final JPanel [] mtlEditorLocations;
	final JButton [] reloadButtons;
	final JCheckBox unifiedMTLBox;
	
	public ModelExchangeableEditor(ModelExchangeable target, String[] modelList){
		super(target);
		String filter = target.getModelFilter();
		// Only model names that pass the target's filter are offered, and the low-poly lookup
		// later searches this same filtered list.
		this.modelList = Calc.filter(modelList, filter);
		int num = target.getNumModelSlots();
		modelEditor = new StringConstantEditor[num];
		reloadButtons = new JButton[num];
		mtlEditor = new StringConstantEditor[num];
		mtlLabel = new JLabel[num];
		mtlEditorLocations = new JPanel[num];
		for(int i = 0; i < num; i ++){
			Model model = target.getModel(i);
			String mtl = target.getMTL(i);
			JPanel tab = new JPanel();
			
			tab.setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.gridheight = 1;
			c.gridwidth = 2;
			c.gridx = 0;
			c.gridy = 0;
			c.fill = GridBagConstraints.HORIZONTAL;
			String desc = target.getModelDescription(i);
			if(desc == null)
				desc = "Slot " + i;
			tab.add(new JLabel("Change object model: " + desc), c);
			c.gridy ++;
			c.gridwidth = 1;
			c.gridx = 1;
			c.weightx = 1;
			// The target decides, slot by slot, whether the chooser may hold a null model.
			modelEditor[i] = new StringConstantEditor(modelName(model), this.modelList, target.allowModelNull(i));
			modelEditor[i].addActionListener(this);
			tab.add(modelEditor[i], c);
			c.gridx = 0;
			c.weightx = 0;
			reloadButtons[i] = new JButton("Reload");
			// Reload and the material controls can be used only when the slot already holds a
			// model.
			reloadButtons[i].setEnabled(model != null);
			reloadButtons[i].addActionListener(this);
			tab.add(reloadButtons[i], c);
			c.gridx = 0;
			c.gridy ++;
			c.gridwidth = 1;
			c.weightx = 0;
			mtlLabel[i] = new JLabel("MtlLib: ");
			mtlLabel[i].setEnabled(model != null);
			tab.add(mtlLabel[i], c);
			c.gridx ++;
			c.weightx = 1;
			// The material choices depend on the slot's current model, so they are computed from
			// it here and computed again in resetFields.
			mtlEditor[i] = new StringConstantEditor(mtl, getMTLArray(model), false);
			mtlEditor[i].setEnabled(model != null);
			mtlEditor[i].addActionListener(this);
			//Use another panel just so we have something to revalidate later.
			mtlEditorLocations[i] = new JPanel(new BorderLayout());
			mtlEditorLocations[i].add(mtlEditor[i], BorderLayout.CENTER);
			tab.add(mtlEditorLocations[i], c);
			
			slotsPane.add(tab, desc);
		}
		
		setLayout(new BorderLayout());
		add(slotsPane, BorderLayout.CENTER);
		unifiedMTLBox = new JCheckBox();
		unifiedMTLBox.setSelected(WorldEditor.me.isUnifiedMTLEnabled());
		unifiedMTLBox.setText("Set MTL for all slots where possible");
		unifiedMTLBox.addActionListener(this);
		add(unifiedMTLBox, BorderLayout.SOUTH);
	}
	/** Get an array of material names that are appropriate for the Model model. */
	private String[] getMTLArray(Model model){
		// With no model, the only choice offered is "null".
		if(model == null)
			return new String[]{"null"};
		String ref = model.getDefaultMTLLib();
		// A missing default library is only reported; the list is still built from the libraries
		// that match it.
		if(Mtllib.getMaterials(ref) == null)
			System.err.println("No such material: " + ref + ". Caused by model: " + model);
		
		ArrayList<String> validMTLs = new ArrayList<String>();
		String list[] = Mtllib.listMTLLibs();
		for(int i = 0; i < list.length; i ++){
			// Keeps each known library that matches the model's default, then appends any special
			// libraries the target declares.
			if(Mtllib.matches(ref, list[i]))
				validMTLs.add(list[i]);
		}
		String [] specials = target.getSpecialMTLs();
		if(specials != null)
			validMTLs.addAll(Arrays.asList(specials));
		
		String[] result = new String[validMTLs.size()];
		validMTLs.toArray(result);
		return result;
	}
	
	private String modelName(Model model){
		if(model == null){
			return null;
		}
		return model.fname;
	}
	@Override
	public void parametersChanged(byte mask){
		if((mask & 8) != 0)
			resetFields();
	}
	private void resetFields(){
		int num = target.getNumModelSlots();
		for(int i = 0; i < num; i ++){
			modelEditor[i].setValue(modelName(target.getModel(i)));
			reloadButtons[i].setEnabled(target.getModel(i) != null);
			mtlLabel[i].setEnabled(target.getModel(i) != null);
			// The material editor is replaced rather than updated, because its choice list is
			// fixed when it is built. The holder panel is then revalidated so the new editor gets
			// laid out.
			mtlEditorLocations[i].remove(mtlEditor[i]);
			//Must recreate the editor so the array of choices can be up-to-date
			mtlEditor[i] = new StringConstantEditor(target.getMTL(i), getMTLArray(target.getModel(i)), false);
			mtlEditor[i].setEnabled(target.getModel(i) != null);
			mtlEditor[i].addActionListener(this);
			mtlEditorLocations[i].add(mtlEditor[i]);
			mtlEditorLocations[i].revalidate();
		}
	}
	
	private void applyValues(final int slot, final boolean changeModel){
		// Both values are read on the calling thread before the work is queued, so later edits to
		// the fields do not change what gets applied.
		final String newMtl = mtlEditor[slot].getValue();
		final String model = modelEditor[slot].getValue();
		
		WorldEditor.me.enqueueRunnable(new Runnable(){

			@Override
			public void run(){
				WorldEditor.me.startVisualOperation();
				String mtl = newMtl;
				// On a model change, the material is cleared if the model is null. Otherwise the
				// material is kept only if it matches the new model's default library, and falls
				// back to that default if not.
				if(changeModel){
					if(model == null)
						mtl = null;
					else{
						String defaultMTL = Model.get(model, null, null).getDefaultMTLLib();
						if(!Mtllib.matches(mtl, defaultMTL)){
							mtl = defaultMTL;
						}
					}
				}
				//For all others of the same class, change the material
				for(Placeable p : WorldEditor.me.getSelectedObjects()){
					// Only selected objects of exactly the target's class are changed. On a
					// material-only change, an object also needs the same model file name in this
					// slot as the target.
					if(p.getClass().equals(target.getClass()) && (changeModel || ((ModelExchangeable) p).getModel(slot).fname.equals(target.getModel(slot).fname))){
						ModelExchangeable mex = (ModelExchangeable) p;
						mex.setModel(slot, model, mtl);
						//Also set MTL according to unifiedMTLBox
						if(WorldEditor.me.isUnifiedMTLEnabled()){
							// With the shared-material setting on, each other non-empty slot also
							// takes the material when the material is one of the object's special
							// libraries, is null, or matches that slot model's default library.
							for(int j = 0; j < mex.getNumModelSlots(); j ++){
								if(j == slot || mex.getModel(j) == null)
									continue;
								//FIXME: This line has no way of knowing if the model in the
								//slot actually needs to set its mtl to match.
								if((mex.getSpecialMTLs() != null && Arrays.asList(mex.getSpecialMTLs()).contains(mtl)) || mtl == null || Mtllib.matches(mex.getModel(j).getDefaultMTLLib(), mtl))
									mex.setModel(j, mex.getModel(j).fname, mtl);
							}
						}
					}
				}
				WorldEditor.me.endVisualOperation();
			}
		});
	}
	
	@Override
	public void actionPerformed(ActionEvent e){
		// The checkbox only updates the world editor's setting and changes no model.
		if(e.getSource() == unifiedMTLBox){
			WorldEditor.me.setUnifiedMTLEnabled(unifiedMTLBox.isSelected());
			return;
		}
		for(int i = 0; i < modelEditor.length; i ++){
			if(e.getSource() == modelEditor[i]){
				applyValues(i, true);
				//Set the next slot's model if it's a low-poly version and we chose a different regular model
				if(target.getNumModelSlots() > i + 1 && target.getModelDescription(i + 1) != null
						&& target.getModelDescription(i + 1).toLowerCase().contains("lowpoly")){
					// The low-poly partner is looked up by name in the filtered list. It is
					// applied later on the Swing thread, after this slot's change is queued, by
					// setting the next slot's chooser and applying it like a user pick.
					String hpName = modelEditor[i].getValue();
					int index = getLowPolyModelIndex(hpName, modelList);
					if(index != -1){
						final String lpModelName = modelList[index];
						final int lpModelIndex = i + 1;
						SwingUtilities.invokeLater(new Runnable(){
							@Override
							public void run(){
								modelEditor[lpModelIndex].setValue(lpModelName);
								applyValues(lpModelIndex, true);
							}
						});
					}
				}
				return;
			}
			// Reload calls Model.remove with the file name, then sets the model again with a null
			// material. The previous material is restored if it is a special library or matches
			// the reloaded model's default.
			if(e.getSource() == reloadButtons[i]){
				final Model model = target.getModel(i);
				final int index = i;
				final String mtl = mtlEditor[i].getValue();
				if(model != null){
					WorldEditor.me.enqueueRunnable(new Runnable(){
						@Override
						public void run(){
							long time = System.currentTimeMillis();
							System.out.println("Removing model: " + Model.remove(model.fname));
							target.setModel(index, model.fname, null);
							String ndm = target.getModel(index).getDefaultMTLLib();
							if((target.getSpecialMTLs() != null && Arrays.asList(target.getSpecialMTLs()).contains(mtl))
									|| Mtllib.matches(ndm, mtl)){
								target.setModel(index, model.fname, mtl);
								target.transformationChanged((byte) 8);	
							}
							System.out.println("Reloaded " + model.fname + " in " + (System.currentTimeMillis() - time) + " ms.");
						}
					});
				}
			}else if(e.getSource() == mtlEditor[i]){
				applyValues(i, false);
				return;
			}
		}
	}
	/** Convenience for finding the low poly index "right" after a high poly named hpName,
	 * given the array of names 'list' */
	public static int getLowPolyModelIndex(String hpName, String [] list){
		// Only names ending in ".obj" can have a partner, so null or any other name gives -1.
		if(hpName == null || !hpName.endsWith(".obj"))
			return -1;
		
		
		hpName = hpName.substring(0, hpName.length() - 4);
		// First tries "LowPoly" inserted before the extension, for example "tree2.obj" gives
		// "tree2LowPoly.obj". If that is not in the list, trailing digits are stripped first,
		// giving "treeLowPoly.obj".
		String lpName = hpName + "LowPoly.obj";
		int index = Arrays.asList(list).indexOf(lpName);
		
		if(index == -1){
			//Try version with trailing numbers removed
			lpName = hpName.replaceAll("\\d*$", "") + "LowPoly.obj";
			index = Arrays.asList(list).indexOf(lpName);
		}
		return index;
	}
	
	@Override
	protected void setSubcomponentsEnabled(boolean en){
		int num = target.getNumModelSlots();
		for(int i = 0; i < num; i ++){
			modelEditor[i].setEnabled(en);
			// The material controls follow the panel's enabled state but stay disabled for empty
			// slots; reload buttons are not changed here.
			mtlLabel[i].setEnabled(en && (target.getModel(i) != null));
			mtlEditor[i].setEnabled(en && (target.getModel(i) != null));
		}
	}
}
