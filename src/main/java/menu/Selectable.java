package menu;

/**
 * One item of a menu screen: a rectangle in the 640x360 menu space that can be highlighted,
 * pressed and released, with links to its neighbours for keyboard and controller navigation.
 * <p>
 * Menu screens subclass this anonymously, so it declares no fields or methods other than the
 * ones below; its position is private so that those subclasses still see their own locals and
 * the members of their screen.
 */
public abstract class Selectable<T> {
	
	/** The item this selectable stands for, or null for a plain button. */
	public final T thing;
	
	private final int xPosition, yPosition, selectableWidth, selectableHeight;
	
	/**
	 * Subclasses that compute their position override x() or y() and may pass -1 here.
	 */
	public Selectable(T thing, int x, int y, int width, int height) {
		this.thing = thing;
		this.xPosition = x;
		this.yPosition = y;
		this.selectableWidth = width;
		this.selectableHeight = height;
	}
	
	public int x() {
		return xPosition;
	}
	
	public int y() {
		return yPosition;
	}
	
	public int width() {
		return selectableWidth;
	}
	
	public int height() {
		return selectableHeight;
	}
	
	/**
	 * @return The item reached by navigating up, or null if there is none.
	 */
	public Selectable<?> up() {
		return null;
	}
	
	public Selectable<?> down() {
		return null;
	}
	
	public Selectable<?> left() {
		return null;
	}
	
	public Selectable<?> right() {
		return null;
	}
	
	/**
	 * Called when the primary button (enter, left mouse button) goes down on this item.
	 */
	public void primaryPress(boolean mouse) {
	}
	
	/**
	 * Called right after a mouse press and on every mouse move while the primary button is held.
	 */
	public void primaryDrag() {
	}
	
	/**
	 * @param isStillHighlighted Whether the release happened on this item.
	 * @return False if nothing was done; the screen then plays the invalid sound.
	 */
	public abstract boolean primaryRelease(boolean mouse, boolean isStillHighlighted);
	
	/**
	 * Called when the secondary button (delete, right mouse button) goes down on this item.
	 */
	public void secondaryPress(boolean mouse) {
	}
	
	/**
	 * @return False if nothing was done, which is the default.
	 */
	public boolean secondaryRelease(boolean mouse, boolean isStillHighlighted) {
		return false;
	}
	
	/**
	 * Makes this the highlighted item of its screen.
	 */
	public abstract void highlight();
}
