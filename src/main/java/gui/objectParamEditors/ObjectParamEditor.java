package gui.objectParamEditors;

import game.WorldEditor;

import javax.swing.JPanel;

/**
 * A tab of the object parameters pane that shows and edits one aspect of the pivot object.
 */
public abstract class ObjectParamEditor<T> extends JPanel {
	private static final long serialVersionUID = -3578427520962287645L;
	
	/** The object whose parameters are edited. */
	protected final T target;
	
	public ObjectParamEditor(T target) {
		this.target = target;
	}
	
	/**
	 * Called when parameters of the target changed. The editor reloads the fields that belong to
	 * the bits of mask (the Placeable.CHANGE_* flags).
	 */
	public abstract void parametersChanged(byte mask);
	
	/** Enables or disables the controls that the user edits with. */
	protected abstract void setSubcomponentsEnabled(boolean en);
	
	@Override
	public void setEnabled(boolean en) {
		super.setEnabled(en);
		setSubcomponentsEnabled(en);
	}
	
	/**
	 * Runs change on the world editor's queue between the start and the end of a transformation
	 * of the selected objects, so the world editor records it as one undoable Transformation.
	 * Nothing happens if the target is no longer the pivot object by then.
	 */
	protected void applyTransformation(final WorldEditor.Trans trans, final Runnable change) {
		WorldEditor.me.enqueueRunnable(new Runnable() {
			@Override
			public void run() {
				if(WorldEditor.me.getPivotObject() != target)
					return;
				WorldEditor.me.startTransformation(trans);
				change.run();
				WorldEditor.me.endCurrentTransformation(false);
			}
		});
	}
	
	/** Releases what the editor holds. The editor is not used after this. */
	public void destroy() {}
}
