package display;

import com.jogamp.opengl.GLAutoDrawable;

/**
 * The game window, whichever window library shows it (CommonWindowAwt or CommonWindowNewt).
 */
public interface CommonWindow {
	public void setPosition(int x, int y);

	/**
	 * Sizes the window so its drawing surface gets the given size.
	 */
	public void setSurfaceSize(int width, int height);

	/**
	 * Position and size of the whole window, decorations included.
	 */
	public int getX();

	public int getY();

	public int getWidth();

	public int getHeight();

	public void setVisible(boolean b);

	public boolean isVisible();

	public void requestFocus();

	public void destroy();

	public GLAutoDrawable getCanvas();

	/**
	 * @return whether the user closed the window.
	 */
	public boolean isCloseRequested();

	/**
	 * Bounds of the screen the window is on.
	 */
	public int getScreenX();

	public int getScreenY();

	public int getScreenWidth();

	public int getScreenHeight();

	/**
	 * @return the available display modes; the current (or pre-fullscreen) mode comes first.
	 */
	public DisplayModeID[] getDisplayModes();

	/**
	 * Switches to fullscreen in the given mode, or the closest supported one. A null mode keeps
	 * the current mode.
	 */
	public void setFullscreen(DisplayModeID mode);

	public void disableFullscreen();

	public boolean isFullscreen();
}
