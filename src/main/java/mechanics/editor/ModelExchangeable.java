package mechanics.editor;

import graphics.Model;

/**
 * Slot arguments are indices below getNumModelSlots().
 */
public interface ModelExchangeable extends  Placeable, Placeable.VisualDataUser {
	void setModel(int slot, String path, String slottedMTL);
	Model getModel(int slot);
	String getMTL(int slot);
	String[] getSpecialMTLs();
	String getModelDescription(int slot);
	/**
	 * @param slot
	 * @return Whether the model can be null
	 */
	boolean allowModelNull(int slot);
	int getNumModelSlots();
	String getModelFilter();
}
