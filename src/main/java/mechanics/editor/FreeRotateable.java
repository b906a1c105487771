package mechanics.editor;

import util.V3D;

/**
 * A placeable object with a free orientation, given by its local axes. The getters return the
 * live vectors: changing them changes the object.
 */
public interface FreeRotateable extends Placeable {
	V3D getXVector();
	V3D getYVector();
	V3D getZVector();
}
