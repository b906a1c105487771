/*
 * Supplies an object's section bit mask, batching choice and render units.
 */
package game.rendering;

public interface RenderUnitOwner {
	
	long getSectionMask();

	boolean useBatchedRendering();
	
	RenderUnit[] getRenderUnits();

}
