package display;

import java.awt.Image;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRootPane;

/**
 * A frame whose title bar and border are drawn by the Swing look and feel instead of the window
 * system. They can be taken away for fullscreen and put back without making the frame
 * undisplayable, which would destroy the GL canvas inside.
 */
public class BogusFrame extends JFrame {
	private static final long serialVersionUID = 1L;

	/**
	 * Called with the mouse release that ends a resize of the frame by its border.
	 */
	public interface ResizeCompleteAction {
		public void resizeComplete(MouseEvent e);
	}

	private boolean resizing = false;
	private ResizeCompleteAction resizeCompleteAction = null;

	/**
	 * @param bigIcon the large window icon, may be null.
	 * @param smallIcon the small window icon, may be null.
	 */
	public BogusFrame(Image bigIcon, Image smallIcon, String title, JPanel content) {
		super(title);
		ArrayList<Image> icons = new ArrayList<>();
		if (smallIcon != null)
			icons.add(smallIcon);
		if (bigIcon != null)
			icons.add(bigIcon);
		setIconImages(icons);
		setUndecorated(true);
		getRootPane().setWindowDecorationStyle(JRootPane.FRAME);
		setContentPane(content);

		// The look and feel moves and resizes the frame through mouse events on the frame itself;
		// this only follows whether such a press started a resize.
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				resizing = isOnBorder(e.getX(), e.getY());
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (resizing) {
					resizing = false;
					ResizeCompleteAction action = resizeCompleteAction;
					if (action != null)
						action.resizeComplete(e);
				}
			}
		});
	}

	/**
	 * Shows or hides the title bar and border.
	 */
	public void setBordered(boolean bordered) {
		getRootPane().setWindowDecorationStyle(bordered ? JRootPane.FRAME : JRootPane.NONE);
		getRootPane().revalidate();
		repaint();
	}

	/**
	 * @return whether the user is dragging the border of the frame.
	 */
	public boolean isResizing() {
		return resizing;
	}

	/**
	 * @param action called when the current resize ends; null for nothing.
	 */
	public void setResizeCompleteAction(ResizeCompleteAction action) {
		resizeCompleteAction = action;
	}

	private boolean isOnBorder(int x, int y) {
		if (getRootPane().getWindowDecorationStyle() == JRootPane.NONE || !isResizable() || (getExtendedState() & MAXIMIZED_BOTH) != 0)
			return false;
		Insets border = getRootPane().getInsets();
		return x < border.left || y < border.top || x >= getWidth() - border.right || y >= getHeight() - border.bottom;
	}
}
