/*
 * Snapshot of the editor's selected indices that can be reapplied to a WorldEditor and compared
 * with a current selection.
 */
package mechanics.editor;

import game.WorldEditor;

import java.util.LinkedHashSet;

public class StateInfo {
	LinkedHashSet<Integer> selectedIndices;
	public StateInfo(LinkedHashSet<Integer> selectedIndices) {
		// Copied so that later edits to the caller's set cannot change the snapshot.
		this.selectedIndices = new LinkedHashSet<>(selectedIndices);
	}
	public void apply(WorldEditor w) {
		w.setSelectedIndices(selectedIndices, false, false);
	}
	@Override
	public String toString() {
		return selectedIndices.toString();
	}
	
	@Override
	public boolean equals(Object o) {
		if(o instanceof StateInfo) {
			return ((StateInfo)o).selectedIndices.equals(selectedIndices);
		}
		return false;
	}
	public boolean compareSet(LinkedHashSet<Integer> indices) {
		// A null set never matches.
		if(indices != null) {
			if(indices.equals(selectedIndices)) {
				return true;
			}
		}
		return false;
	}
}
