package menu;

import com.jogamp.opengl.GL2;

import display.DisplayModeID;

import graphics.GFX;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.SwingUtilities;

import main.Main;

import settings.WindowLibrary;

/**
 * The window settings. The rows list the fullscreen resolutions of the screen, headed by the null
 * mode that keeps the desktop resolution; choosing one makes it the fullscreen mode, at once if
 * the game is fullscreen. The buttons on the right toggle fullscreen, step the windowed size
 * through the sizes of the screen's modes (only while windowed) and switch the window library,
 * which takes effect on the next start. Leaving the screen saves the window settings.
 */
public class DisplayScreen extends ScrollingMenuScreen<DisplayModeID, Configurable> {
	
	private Selectable<Object> fullscreenButton, sizeButton, libraryButton, okButton;
	
	/** The distinct sizes of the screen's modes, smallest first. */
	private final ArrayList<Dimension> windowSizes = new ArrayList<Dimension>();
	
	public DisplayScreen(MenuMan menuMan) {
		super(menuMan, 320, 48);
		
		DisplayModeID[] modes = Main.window.getDisplayModes();
		// Modes under 640x360 are left out, as the window does when it picks a fallback mode.
		ArrayList<DisplayModeID> usable = new ArrayList<DisplayModeID>();
		for (DisplayModeID m : modes) {
			if (m.width >= 640 && m.height >= 360 && !usable.contains(m))
				usable.add(m);
			Dimension d = new Dimension(m.width, m.height);
			if (m.width >= 640 && m.height >= 360 && !windowSizes.contains(d))
				windowSizes.add(d);
		}
		// Largest resolution and highest refresh rate first.
		DisplayModeID[] sorted = usable.toArray(new DisplayModeID[usable.size()]);
		Arrays.sort(sorted, new Comparator<DisplayModeID>() {
			public int compare(DisplayModeID a, DisplayModeID b) {
				if (a.width != b.width)
					return b.width - a.width;
				if (a.height != b.height)
					return b.height - a.height;
				return b.refreshRate - a.refreshRate;
			}
		});
		windowSizes.sort(new Comparator<Dimension>() {
			public int compare(Dimension a, Dimension b) {
				if (a.width != b.width)
					return a.width - b.width;
				return a.height - b.height;
			}
		});
		
		scrollingList.add(modeItem(0, new DisplayModeID()));
		for (DisplayModeID m : sorted)
			scrollingList.add(modeItem(scrollingList.size(), m));
		
		final int x = 416, w = 192;
		
		fullscreenButton = new Selectable<Object>(null, x, yOffset, w, buttonHeight) {
			public Selectable<?> left() {
				return visibleRow(0);
			}
			public Selectable<?> down() {
				return sizeButton;
			}
			public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
				if (!isStillHighlighted)
					return false;
				MenuMan.playConfirm();
				Main.setFullScreen(!Main.winSettings.isFullscreen);
				return true;
			}
			public void highlight() {
				highlight = this;
			}
		};
		
		sizeButton = new Selectable<Object>(null, x, yOffset + buttonHeight, w, buttonHeight) {
			public Selectable<?> left() {
				return visibleRow(1);
			}
			public Selectable<?> up() {
				return fullscreenButton;
			}
			public Selectable<?> down() {
				return libraryButton;
			}
			public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
				// The windowed size only applies to the window, so it cannot be changed while
				// fullscreen.
				if (!isStillHighlighted || Main.winSettings.isFullscreen || windowSizes.isEmpty())
					return false;
				MenuMan.playConfirm();
				nextWindowSize();
				return true;
			}
			public void highlight() {
				highlight = this;
			}
		};
		
		libraryButton = new Selectable<Object>(null, x, yOffset + 2 * buttonHeight, w, buttonHeight) {
			public Selectable<?> left() {
				return visibleRow(2);
			}
			public Selectable<?> up() {
				return sizeButton;
			}
			public Selectable<?> down() {
				return okButton;
			}
			public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
				if (!isStillHighlighted)
					return false;
				MenuMan.playConfirm();
				WindowLibrary[] values = WindowLibrary.values();
				Main.winSettings.windowLibrary = values[(Main.winSettings.windowLibrary.ordinal() + 1) % values.length];
				return true;
			}
			public void highlight() {
				highlight = this;
			}
		};
		
		// Level with the last visible row.
		okButton = new Selectable<Object>(null, x, yOffset + (maxButtonsV - 1) * buttonHeight, w, buttonHeight) {
			public Selectable<?> left() {
				return visibleRow(maxButtonsV - 1);
			}
			public Selectable<?> up() {
				return libraryButton;
			}
			public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
				if (!isStillHighlighted)
					return false;
				escape(mouse);
				return true;
			}
			public void highlight() {
				highlight = this;
			}
		};
		
		// The current fullscreen mode starts highlighted, or the desktop resolution if the mode is
		// not listed.
		int current = 0;
		for (int i = 0; i < scrollingList.size(); i++)
			if (scrollingList.get(i).thing.equals(Main.winSettings.fullscreenMode))
				current = i;
		scrollingList.get(current).highlight();
	}
	
	private Selectable<DisplayModeID> modeItem(final int i, DisplayModeID mode) {
		return new Selectable<DisplayModeID>(mode, xOffset, -1, buttonWidth, buttonHeight) {
			public Selectable<DisplayModeID> up() {
				return element(i - 1);
			}
			public Selectable<DisplayModeID> down() {
				return element(i + 1);
			}
			public Selectable<?> right() {
				// Each of the first three visible rows leads to the button beside it, the others
				// to the okay button.
				int row = i - scroll;
				if (row == 0)
					return fullscreenButton;
				else if (row == 1)
					return sizeButton;
				else if (row == 2)
					return libraryButton;
				return okButton;
			}
			public int y() {
				return yOffset + buttonHeight * (i - scroll);
			}
			public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
				if (!isStillHighlighted)
					return false;
				MenuMan.playConfirm();
				Main.winSettings.fullscreenMode = thing;
				if (Main.winSettings.isFullscreen)
					Main.window.setFullscreen(thing);
				return true;
			}
			public void highlight() {
				highlight = this;
				scrollTo(i);
			}
		};
	}
	
	/**
	 * @return The row shown at the given visible position, or the last row if the list ends
	 *         before it.
	 */
	private Selectable<DisplayModeID> visibleRow(int row) {
		return element(Math.min(scroll + row, scrollingList.size() - 1));
	}
	
	/**
	 * Sets the windowed size to the next larger size of the list, after the largest the smallest,
	 * and resizes the window.
	 */
	private void nextWindowSize() {
		int w = Main.winSettings.windowedWidth, h = Main.winSettings.windowedHeight;
		Dimension next = windowSizes.get(0);
		for (Dimension d : windowSizes) {
			if (d.width > w || (d.width == w && d.height > h)) {
				next = d;
				break;
			}
		}
		final int width = next.width, height = next.height;
		Main.winSettings.windowedWidth = width;
		Main.winSettings.windowedHeight = height;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				Main.window.setSurfaceSize(width, height);
			}
		});
	}
	
	private static String modeName(DisplayModeID mode) {
		if (mode.isNull())
			return "Desktop Resolution";
		return mode.width + " x " + mode.height + (mode.refreshRate > 0 ? ", " + mode.refreshRate + "Hz" : "");
	}
	
	@Override
	protected void escape(boolean mouse) {
		MenuMan.playBack();
		menuMan.showMenu(new OptionsScreen(menuMan), mouse);
	}
	
	@Override
	public void render(GL2 gl, float interp) {
		super.render(gl, interp);
		
		int y = 0;
		for (int i = scroll; i < scrollingList.size() && y < maxButtonsV; i++, y++) {
			Selectable<DisplayModeID> cs = scrollingList.get(i);
			boolean s = cs.thing.equals(Main.winSettings.fullscreenMode);
			MenuMan.drawButton(gl, cs == highlight, mouseHover, s, xOffset, yOffset + y * buttonHeight, buttonWidth, buttonHeight);
			MenuMan.drawCheckmark(gl, xOffset + buttonWidth - 32, yOffset + (y + .5f) * buttonHeight - 12, 24, s);
		}
		
		MenuMan.drawButton(gl, fullscreenButton, highlight, mouseHover, false);
		MenuMan.drawCheckmark(gl, fullscreenButton.x() + fullscreenButton.width() - 32, fullscreenButton.y() + (buttonHeight - 24) / 2, 24, Main.winSettings.isFullscreen);
		MenuMan.drawButton(gl, sizeButton, highlight, mouseHover, false);
		MenuMan.drawButton(gl, libraryButton, highlight, mouseHover, false);
		MenuMan.drawButton(gl, okButton, highlight, mouseHover, false);
		gl.glColor3f(1, 1, 1);
		MenuMan.drawIcon(gl, okButton.x() + okButton.width() - 32, okButton.y() + (okButton.height() - 24) / 2, 24, 24, GFX.tex("m_goback").tex[0]);
		
		final int txOffset = 16;
		final int txBorder = 40;
		final int tyOffset = buttonHeight / 2 + kirsty48.getFont().getSize() / 5;
		final float sc = 0.33f;
		
		gl.glPushMatrix();
		gl.glTranslatef(txOffset, tyOffset, 0);
		// Text is drawn in a y-flipped space, so every y passed to draw3D is negated.
		gl.glScalef(1, -1, 0);
		kirsty48.setColor(1, 1, 1, 1);
		kirsty48.begin3DRendering();
		// The heading sits in the margin above the rows, centred at y 16.
		kirsty48.draw3D("Fullscreen Resolution", xOffset - txOffset, buttonHeight / 2 - yOffset / 2, 0, .5f);
		
		y = 0;
		for (int i = scroll; i < scrollingList.size() && y < maxButtonsV; i++, y++) {
			String str = modeName(scrollingList.get(i).thing);
			kirsty48.draw3D(MenuMan.fitWidth(kirsty48, str, buttonWidth - txOffset - txBorder, .5), xOffset, -yOffset - buttonHeight * y, 0, .5f);
		}
		
		kirsty48.draw3D("Fullscreen", fullscreenButton.x(), -fullscreenButton.y(), 0, .5f);
		
		// Two lines: the name in the upper half and the value, smaller, in the lower half.
		if (Main.winSettings.isFullscreen)
			kirsty48.setColor(0.5f, 0.5f, 0.5f, 1);
		kirsty48.draw3D("Window Size", sizeButton.x(), -sizeButton.y() + buttonHeight / 4, 0, .5f);
		String str = Main.winSettings.windowedWidth + " x " + Main.winSettings.windowedHeight;
		kirsty48.draw3D(MenuMan.fitWidth(kirsty48, str, sizeButton.width() - 24, sc), sizeButton.x(), -sizeButton.y() - buttonHeight / 4, 0, sc);
		kirsty48.setColor(1, 1, 1, 1);
		
		kirsty48.draw3D("Window Library*", libraryButton.x(), -libraryButton.y() + buttonHeight / 4, 0, .5f);
		str = Main.winSettings.windowLibrary.toString();
		kirsty48.draw3D(MenuMan.fitWidth(kirsty48, str, libraryButton.width() - 24, sc), libraryButton.x(), -libraryButton.y() - buttonHeight / 4, 0, sc);
		
		kirsty48.draw3D("Go Back", okButton.x(), -okButton.y(), 0, .5f);
		kirsty48.end3DRendering();
		gl.glPopMatrix();
		
		if (highlight == libraryButton) {
			gl.glPushMatrix();
			gl.glTranslatef(0, kirsty48.getFont().getSize() / 5, 0);
			gl.glScalef(1.0f, -1.0f, 0.0f);
			kirsty48.begin3DRendering();
			// Drawn in white and then in black one pixel further, which gives it a shadow.
			str = "*The game must be restarted for changes to take effect.";
			kirsty48.setColor(1, 1, 1, 0.5f);
			kirsty48.draw3D(str, xOffset - 32, -338, 0, 0.5f);
			kirsty48.setColor(0, 0, 0, 0.75f);
			kirsty48.draw3D(str, xOffset - 31, -337, 0, 0.5f);
			kirsty48.end3DRendering();
			gl.glPopMatrix();
		}
	}
	
	@Override
	public void putSelectables(ArrayList<Selectable<?>> buf) {
		super.putSelectables(buf);
		buf.add(fullscreenButton);
		buf.add(sizeButton);
		buf.add(libraryButton);
		buf.add(okButton);
	}
	
	/**
	 * Leaving the screen saves the window settings.
	 */
	@Override
	public void destroy() {
		Main.winSettings.save();
	}
}
