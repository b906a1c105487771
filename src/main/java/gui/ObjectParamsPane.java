/*
 * Shows editing tabs for the selected map object, or a single map-data tab when nothing is
 * selected. setActiveObject tears down and rebuilds the tabs whenever the target changes. There
 * are always eight object tabs in a fixed order. Each capability interface the target lacks gets a
 * disabled DummyParamEditor, so an editor's array index always matches its tab index. An
 * IndexPrioritizer remembers which tabs the user picks and chooses the initial tab, skipping
 * dummies. The built flag keeps the change listener inert while tabs are being rebuilt.
 */
package gui;

import gui.objectParamEditors.ColorableEditor;
import gui.objectParamEditors.CustomizableEditor;
import gui.objectParamEditors.DummyParamEditor;
import gui.objectParamEditors.FixedRotateableEditor;
import gui.objectParamEditors.FreeRotateableEditor;
import gui.objectParamEditors.LinkableEditor;
import gui.objectParamEditors.ModelExchangeableEditor;
import gui.objectParamEditors.ObjectParamEditor;
import gui.objectParamEditors.PlaceableEditor;
import gui.objectParamEditors.ScaleableEditor;
import gui.objectParamEditors.TexturableEditor;

import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import mechanics.editor.Colorable;
import mechanics.editor.Customizable;
import mechanics.editor.FixedRotateable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.Linkable;
import mechanics.editor.ModelExchangeable;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.Texturable;

import util.IndexPrioritizer;

public class ObjectParamsPane extends JTabbedPane implements ChangeListener {

	private static final long serialVersionUID = 6446413051255686273L;
	
	/**
	 * Must equal the number of addParamsEditor calls in setActiveObject; it sizes both the tabs
	 * array and the prioritizer.
	 */
	private static final int NUM_TABS = 8;
	
	/**
	 * Stays false until the first setActiveObject call, so that call builds tabs even when the
	 * target is null and so equals the initial null target.
	 */
	private boolean activated = false;
	/**
	 * True only once every object tab exists; it stays false in the map view, so listeners never
	 * index into a null or partly filled tabs array.
	 */
	private boolean built = false;
	private Placeable target;
	/**
	 * Slot i holds the editor shown at tab index i; it stays null while the map tab is shown.
	 */
	private ObjectParamEditor<?>[] tabs = null;
	IndexPrioritizer priorities;
	private int tabCounter = 0;
	public final MapDataEditor mapDataEditor;
	private final EditorUI editorUI;
	
	public ObjectParamsPane(Placeable target, EditorUI editorUI) {

		this.editorUI = editorUI;
		mapDataEditor = new MapDataEditor(editorUI);
		setDefaultTabPreferences();
		
		addChangeListener(this);
		
		setActiveObject(target);

	    
	}
	
	public void setActiveObject(Placeable target) {
		// Rebuilds only when the selection changes, so reselecting the same object keeps the
		// current tab and editors.
		if(this.target != target || !activated) {
			this.target = target;
			built = false;
			// Clearing every tab and resetting the counter keeps JTabbedPane indices aligned with
			// the tabs array during the rebuild.
			removeAll();
			tabs = null;
			tabCounter = 0;
			
			if(target == null) {
				System.out.println("No object selected.");
				//Let MapDataEditor do the work.
				addTab("Map", mapDataEditor);
				
				mapDataEditor.updateCheckpointList();
				mapDataEditor.revalidate();
				mapDataEditor.setActive(true);
				
			}
			else {
				mapDataEditor.setActive(false);
				
				tabs = new ObjectParamEditor<?>[NUM_TABS];
				
				ObjectParamEditor<?> ope;
				
				ope = new PlaceableEditor(target);
				addParamsEditor("Loc", ope);
				
				if(target instanceof Scaleable) ope = new ScaleableEditor((Scaleable)target); else ope = new DummyParamEditor(target);
				addParamsEditor("Scale", ope);
				
				// FixedRotateable is tested first, so an object implementing both rotation
				// interfaces gets the fixed editor.
				if(target instanceof FixedRotateable) ope = new FixedRotateableEditor((FixedRotateable)target); else if(target instanceof FreeRotateable) ope = new FreeRotateableEditor((FreeRotateable)target); else ope = new DummyParamEditor(target);
				addParamsEditor("Rot", ope);
				
				if(target instanceof Texturable) ope = new TexturableEditor((Texturable)target, editorUI.textureStrings); else ope = new DummyParamEditor(target);
				addParamsEditor("Tex", ope);
				
				if(target instanceof ModelExchangeable) ope = new ModelExchangeableEditor((ModelExchangeable)target, editorUI.objStrings); else ope = new DummyParamEditor(target);
				addParamsEditor("Model", ope);
				
				if(target instanceof Colorable) ope = new ColorableEditor((Colorable)target); else ope = new DummyParamEditor(target);
				addParamsEditor("Colour", ope);

				if(target instanceof Linkable) ope = new LinkableEditor((Linkable)target); else ope = new DummyParamEditor(target);
				addParamsEditor("Link", ope);
				
				if(target instanceof Customizable) ope = new CustomizableEditor((Customizable)target, editorUI); else ope = new DummyParamEditor(target);
				addParamsEditor("Custom", ope);

				assert(tabCounter == NUM_TABS);
				
				// This runs before built becomes true, so the change event fired by the selection
				// does not call jump or refresh the editor.
				selectPreferredTab();
				
				built = true;
			}
			
			activated = true;
		}		
	}
	
	private void selectPreferredTab() {

		setSelectedIndex(priorities.getPreferredIndex(new IndexPrioritizer.AvailabilityEvaluator() {
			@Override
			public boolean isAvailable(int i) {
				if(tabs == null || tabs[i] == null || tabs[i] instanceof DummyParamEditor) return false;
				return true;
			}

		}));
	}
	
	/**
	 * Requires tabs to be allocated and fewer than NUM_TABS editors added so far; dummy
	 * placeholders are added disabled.
	 */
	public void addParamsEditor(String title, ObjectParamEditor<?> component) {

		tabs[tabCounter] = component;
		addTab(title, component);
		setEnabledAt(tabCounter, !(component instanceof DummyParamEditor));

		tabCounter++;
	}
	
	public void parametersChanged(byte mask) {
		// Only the visible editor is refreshed; the others get a full refresh from stateChanged
		// when they are selected.
		if(built && getSelectedIndex() != -1) tabs[getSelectedIndex()].parametersChanged(mask);
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		int ind = getSelectedIndex();
		if(built && ind != -1) {
			// A mask with all eight bits set refreshes everything, and jump records this tab as
			// the user's latest choice.
			tabs[ind].parametersChanged((byte)0xFF);
			priorities.jump(ind);
		}
	}
	
	@Override
	public void setEnabled(boolean en) {
		super.setEnabled(en);
		if(tabs != null) {
			for(ObjectParamEditor<?> e : tabs) {
				if(e != null) {
					e.setEnabled(en);
				} else System.err.println("Warning: null tab in params pane...");
			}
		}
	}
	
	private void setDefaultTabPreferences() {
		priorities = new IndexPrioritizer(NUM_TABS, "params_tab.dat");
	}
	
	public void dumpTabPreferencesToFile() {
		// The map editor is deactivated before the tab priorities and TexturableEditor's static
		// preferences are written out.
		mapDataEditor.setActive(false);
		priorities.dumpToFile();
		TexturableEditor.dumpPreferencesToFile();
	}
	
	public void destroy() {
		mapDataEditor.destroy();
		if(tabs != null) {
			for(ObjectParamEditor<?> t : tabs) {
				t.destroy();
			}
		}
	}
	
}
