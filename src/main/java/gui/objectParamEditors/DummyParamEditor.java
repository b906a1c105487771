package gui.objectParamEditors;

import mechanics.editor.Placeable;

/**
 * Holds the place of a tab whose aspect the target does not have. It shows and edits nothing.
 */
public class DummyParamEditor extends ObjectParamEditor<Placeable> {
	private static final long serialVersionUID = 4151770357848633829L;
	
	public DummyParamEditor(Placeable target) {
		super(target);
	}
	
	@Override
	public void parametersChanged(byte mask) {
		//Nothing to do here
	}
	
	@Override
	protected void setSubcomponentsEnabled(boolean en) {
		//Nothing to do here
	}
}
