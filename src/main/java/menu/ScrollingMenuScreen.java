package menu;

import com.jogamp.opengl.GL2;

import io.IOH;

import java.util.ArrayList;

/**
 * A menu screen with a column of equally tall rows, of which maxButtonsV are visible from index
 * scroll on. Subclasses fill scrollingList, draw the visible rows themselves and add their own
 * buttons beside the column; this class keeps the scroll position, lets the mouse wheel move it,
 * and draws the scroll bar right of the column when not all rows fit.
 */
public abstract class ScrollingMenuScreen<T, C extends Configurable> extends MenuScreen<C> {
	
	/** Top left corner of the row column, in menu space. */
	protected final int xOffset = 32, yOffset = 32;
	
	protected final int buttonWidth, buttonHeight;
	
	/** The number of rows that fit between yOffset and the same margin at the bottom. */
	protected final int maxButtonsV;
	
	protected final ArrayList<Selectable<T>> scrollingList = new ArrayList<Selectable<T>>();
	
	/** Index of the first visible row. */
	protected int scroll = 0;
	
	/** Wheel movement not yet turned into whole rows. */
	private float wheelRemainder = 0;
	
	public ScrollingMenuScreen(MenuMan menuMan, int buttonWidth, int buttonHeight) {
		super(menuMan);
		this.buttonWidth = buttonWidth;
		this.buttonHeight = buttonHeight;
		// For example, 48 pixel rows give (360 - 64) / 48 = 6 rows, ending at y 320.
		this.maxButtonsV = (MenuMan.HEIGHT - 2 * yOffset) / buttonHeight;
	}
	
	/**
	 * @return The row at index i, or null if there is no such row.
	 */
	public Selectable<T> element(int i) {
		if (i < 0 || i >= scrollingList.size())
			return null;
		return scrollingList.get(i);
	}
	
	public int getScroll() {
		return scroll;
	}
	
	/**
	 * Scrolls as little as possible to make row i visible.
	 */
	public void scrollTo(int i) {
		if (i < scroll)
			scroll = i;
		else if (i >= scroll + maxButtonsV)
			scroll = i - maxButtonsV + 1;
		clampScroll();
	}
	
	/**
	 * Keeps the scroll position within the list, for example after the list shrank.
	 */
	public void clampScroll() {
		scroll = Math.max(0, Math.min(scroll, scrollingList.size() - maxButtonsV));
	}
	
	@Override
	protected void stepWithoutConfiguration() {
		super.stepWithoutConfiguration();
		// The wheel turns positive when scrolled down, one unit per notch.
		wheelRemainder += IOH.getScrollWheelAmount();
		int rows = (int)wheelRemainder;
		wheelRemainder -= rows;
		if (rows != 0 && pressed == null) {
			int oldScroll = scroll;
			scroll += rows;
			clampScroll();
			if (scroll != oldScroll) {
				MenuMan.playTraverse();
				// The rows moved under the pointer, so the hovered row is found again.
				forceHighlightUpdate = true;
			}
		}
	}
	
	/**
	 * Draws the scroll bar; the rows and everything else are drawn by the subclass.
	 */
	@Override
	public void render(GL2 gl, float interp) {
		int size = scrollingList.size();
		if (size <= maxButtonsV)
			return;
		int x = xOffset + buttonWidth + 8;
		int w = 8;
		int top = yOffset;
		int h = maxButtonsV * buttonHeight;
		
		gl.glColor4f(0, 0, 0, 0.5f);
		gl.glBegin(GL2.GL_TRIANGLE_STRIP);
		gl.glVertex2f(x, top);
		gl.glVertex2f(x + w, top);
		gl.glVertex2f(x, top + h);
		gl.glVertex2f(x + w, top + h);
		gl.glEnd();
		
		// The thumb covers the visible share of the list. For example, 6 of 24 rows scrolled to 9
		// give a thumb of a quarter of the bar, starting 3/8 of the way down.
		float thumbTop = top + 2 + (h - 4) * scroll / (float)size;
		float thumbBottom = top + 2 + (h - 4) * Math.min(size, scroll + maxButtonsV) / (float)size;
		gl.glColor4f(0, 1, 1, 0.5f);
		gl.glBegin(GL2.GL_TRIANGLE_STRIP);
		gl.glVertex2f(x + 2, thumbTop);
		gl.glVertex2f(x + w - 2, thumbTop);
		gl.glVertex2f(x + 2, thumbBottom);
		gl.glVertex2f(x + w - 2, thumbBottom);
		gl.glEnd();
	}
	
	/**
	 * Adds the visible rows.
	 */
	@Override
	public void putSelectables(ArrayList<Selectable<?>> buf) {
		for (int i = scroll; i < Math.min(scrollingList.size(), scroll + maxButtonsV); i++)
			buf.add(scrollingList.get(i));
	}
}
