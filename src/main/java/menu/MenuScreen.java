/*
 * Shared base for menu screens that turns input events and per-step polling into highlight, press
 * and release calls on Selectable elements. Input goes through handle or step, and each is sent
 * either to the configuration hooks or to the normal navigation logic, depending on whether a
 * Configurable is set. A press records the highlighted element in pressed and remembers the event,
 * so only the matching inverse event releases it. Mouse movement rebuilds the list of selectables
 * from putSelectables and asks MenuMan to highlight the one under the cursor. Analog stick input
 * moves the highlight with hysteresis, and the highlighted row index is kept per screen class.
 */
package menu;

import audio.Audio;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.awt.TextRenderer;

import game.Blob;
import game.Entity;

import graphics.BlendMode;
import graphics.GFX;
import graphics.GLTextRenderer;
import graphics.Tex;

import io.IOH;
import io.IOHEvent;
import io.IOHListener;

import java.util.ArrayList;
import java.util.HashMap;

import main.GameState;

import mechanics.GlobalKeys;
import mechanics.PlanarWorld;

import util.Compass;

public abstract class MenuScreen<C extends Configurable> implements IOHListener {
	
	/**
	 * Static, so the remembered row index outlives each screen instance and is shared by every
	 * instance whose menuKey returns the same class.
	 */
	private static HashMap<Class<?>, Integer> preferredY = new HashMap<Class<?>, Integer>();
	
	public static TextRenderer kirsty48 = GFX.gfx.kirsty48.rasterizer;
	public static TextRenderer dueDate96 = GFX.gfx.dueDate96.rasterizer;
	
	public final MenuMan menuMan;
	
	protected C configuring = null;
	
	public Selectable<?> highlight;
	public Selectable<?> pressed;
	
	/**
	 * Kept so a release is only accepted when it is the inverse of the event that started the
	 * press.
	 */
	IOHEvent lastPressedEvent = null;
	
	protected boolean actionIsPrimary;
	protected boolean actionIsMouse;
	/**
	 * Cleared whenever keyboard, stick or pad navigation moves the highlight, so mouse presses are
	 * ignored until the cursor moves over an element again.
	 */
	protected boolean mouseHover = false;
	
	/**
	 * Reused scratch list for mouseMove and emptied after each use, so entries never build up
	 * across steps.
	 */
	private ArrayList<Selectable<?>> sBuffer = new ArrayList<Selectable<?>>();
	
	/**
	 * Last zone of each stick axis: 1 or -1 past ±0.67, and 0 once back inside ±0.33, so one push
	 * moves the highlight only once.
	 */
	private byte xAxisState = 0;
	private byte yAxisState = 0;
	
	protected boolean forceHighlightUpdate = false;
	
	public MenuScreen(MenuMan menuMan) {
		this.menuMan = menuMan;
	}
	
	public abstract void render(GL2 gl, float interp);
	
	@Override
	public final void handle(IOHEvent e) {
		if(configuring != null)
			handleConfiguration(e, configuring);
		else
			handleWithoutConfiguration(e);
	}
	
	protected void handleWithoutConfiguration(IOHEvent e) {
		boolean mouse = e.eventType == 2 || e.eventType == 3;
		// A primary press needs a highlighted element and nothing already pressed; a mouse primary
		// press also counts as a drag start right away.
		if((e.eventType == 2 && e.code == 1 && mouseHover) || (e.eventType == 0 && e.code == 10) || (e.eventType == 4 && e.code % 2 == 0)) {
			if(highlight != null && pressed == null) {
				actionIsMouse = mouse;
				actionIsPrimary = true;
				highlight.primaryPress(mouse);
				
				if(mouse)
					highlight.primaryDrag();
				
				lastPressedEvent = e;
				pressed = highlight;
				Audio.play("m_no", null, 0.75, null, 2.0);
			}
		}
		else if((e.eventType == 2 && e.code == 3 && mouseHover) || (e.eventType == 0 && e.code == 127)) {
			if(highlight != null && pressed == null) {
				actionIsMouse = mouse;
				actionIsPrimary = false;
				highlight.secondaryPress(mouse);
				
				lastPressedEvent = e;
				pressed = highlight;
				Audio.play("m_no", null, 0.75, null, 2.0);
			}
		}
		else if(pressed != null && e.isInverse(lastPressedEvent)) {
			boolean fail;
			if((e.eventType == 3 && !mouseHover) || pressed != highlight)
				if(actionIsPrimary)
					fail = !pressed.primaryRelease(mouse, false);
				else
					fail = !pressed.secondaryRelease(mouse, false);
			else if(actionIsPrimary)
				fail = !pressed.primaryRelease(mouse, true);
			else
				fail = !pressed.secondaryRelease(mouse, true);
				
			// Cleared before the invalid sound, so a failing release still ends the press.
			pressed = null;
			if(fail)
				MenuMan.playInvalid();
		}
		else if(pressed == null) {
			boolean isKeyPress = e.eventType == 0;
			if(isEscape(e))
				escape(false);
			else if((isKeyPress && e.code == 38) || e.eventType == 9) {
				traverseTo(highlight.up());
			}
			else if((isKeyPress && e.code == 40) || e.eventType == 11) {
				traverseTo(highlight.down());
			}
			else if((isKeyPress && e.code == 39) || e.eventType == 8)
				traverseTo(highlight.right());
			else if((isKeyPress && e.code == 37) || e.eventType == 10)
				traverseTo(highlight.left());
		}
	}
	
	/*i doubt this belongs in menu class but whatever*/
	private void traverseTo(Selectable<?> next) {
		// A null neighbour means no element lies that way, so the invalid sound plays instead of
		// moving.
		if(next != null) {
			MenuMan.playTraverse();
			mouseHover = false;
			// The target sets itself as the screen's highlight, as the overrides in PresetLoader
			// show.
			next.highlight();
		}
		else
			MenuMan.playInvalid();
	}
	
	protected boolean isEnter(IOHEvent e, boolean press) {
		// press picks between the press and release event types, so callers can check either end
		// of a confirm action.
		if(e.eventType == (press ? 0 : 1) && e.code == 10)
			return true;
		else if(IOH.controls.currentControllerID.isGameController && e.eventType == (press ? 4 : 5) && e.code % 2 == 0)
			return true;
		return false;
	}
	
	protected boolean isEscape(IOHEvent e) {
		// Escape is accepted from the keyboard, from odd-coded game controller buttons, or from
		// whatever the pause binding matches.
		if((e.eventType == 0 && e.code == 27) || (IOH.controls.currentControllerID.isGameController && e.eventType == 4 && e.code % 2 == 1) || IOH.controls.pause.matches(e))
			return true;
		else
			return false;
	}
	
	protected abstract void escape(boolean mouse);
	
	public final synchronized void step() {
		if(configuring == null)
			stepWithoutConfiguration();
		else
			stepConfiguration(configuring);
	}
	
	protected void stepWithoutConfiguration() {
		// Dragging follows the mouse only for a primary press; mouseMove then returns early while
		// anything is pressed, so the highlight stays frozen during a drag.
		if(IOH.mouseMoved() || forceHighlightUpdate) {
			if(pressed != null && actionIsPrimary) {
				pressed.primaryDrag();
			}
			mouseMove(IOH.mouseX(), IOH.mouseY());
			forceHighlightUpdate = false; //restore default behaviour
		}
		// Example: x goes 0.8, 0.5, 0.2, 0.7; the first value moves right and sets state 1, 0.5
		// keeps it, 0.2 resets it to 0, and 0.7 moves right again.
		if(pressed == null && highlight != null) {
			float x = IOH.getAxisValue(IOH.getXAxisIndex());
			float y = IOH.getAxisValue(IOH.getYAxisIndex());
			if(x > 0.67f) {
				if(xAxisState != 1)
					traverseTo(highlight.right());
				xAxisState = 1;
			}
			else if(x < -0.67f) {
				if(xAxisState != -1)
					traverseTo(highlight.left());
				xAxisState = -1;
			}
			else if(Math.abs(x) < 0.33f)
				xAxisState = 0;
				
			if(y > 0.67f) {
				if(yAxisState != 1)
					traverseTo(highlight.down());
				yAxisState = 1;
			}
			else if(y < -0.67f) {
				if(yAxisState != -1)
					traverseTo(highlight.up());
				yAxisState = -1;
			}
			else if(Math.abs(y) < 0.33f)
				yAxisState = 0;
		}
	}
	
	public void configure(C configurable) {
		configuring = configurable;
	}
	
	public boolean isConfiguring(C configurable) {
		if(configuring == configurable)
			return true;
		return false;
	}
	
	private void mouseMove(int x, int y) {
		if(pressed != null)
			return;
		
		putSelectables(sBuffer);
		// MenuMan decides which buffered element lies under the cursor; its result becomes
		// mouseHover, which gates mouse presses and releases.
		boolean hover = menuMan.mouseHighlight(x, y, sBuffer);
		sBuffer.clear();
		mouseHover = hover;
	}
	
	public abstract void putSelectables(ArrayList<Selectable<?>> buf);
	
	public abstract void destroy();
	
	public boolean mouseHover() {
		return mouseHover;
	}
	
	public boolean actionIsPrimary() {
		return actionIsPrimary;
	}
	
	public boolean isDragging(Selectable<?> s) {
		// True for either a primary or a secondary press, as long as it began with the mouse.
		if(pressed == s && actionIsMouse)
			return true;
		return false;
	}
	
	public boolean isPressing(Selectable<?> s) {
		if(pressed == s)
			return true;
		return false;
	}
	
	public void setPreferredY(int value) {
		preferredY.put(menuKey(), value);
	}
	
	protected Class<?> menuKey() {
		return getClass();
	}
	
	public int getPreferredY() {
		Integer y = preferredY.get(menuKey());
		// With no stored value the first row, index 0, is used.
		if(y == null)
			return 0;
		return y;
	}
	
	public void handleConfiguration(IOHEvent e, C configuring) {
		/*Overridation optional*/
	}
	
	public void stepConfiguration(C configuring) {
		/*Overridation optional*/
	}
	
	@Override
	public GameState getAffilation() {
		return menuMan;
	}
	
	/**
	 * Menu screens hold no entities, so these world hooks reject every call.
	 */
	protected void instanceCreated(Entity entity) {
		throw new UnsupportedOperationException();
	}
	
	protected void instanceDestroyed(Entity entity) {
		throw new UnsupportedOperationException();
	}
	
	protected void preDepthChange(Entity entity) {
		throw new UnsupportedOperationException();
	}
	
	protected void postDepthChange(Entity entity) {
		throw new UnsupportedOperationException();
	}
	
	protected PlanarWorld getWorld() {
		return null;
	}
	
	public float[] getCameraMatrix() {
		return null;
	}
	
	/**
	 * Draws a right-aligned panel with the unused and collected blob counts, placed xBorder pixels
	 * from the right edge of the 640 by 360 view.
	 */
	protected void drawBlobCount(GL2 gl, int xBorder) {
		float scale = 0.5f;
		float[] colour = new float[] {1f, 1f, 0.5f, 1f};
		
		String str = Blob.getUnusedBlobCount() + ".....unused\n" + GlobalKeys.getKeySetSize("YBlobs") + "..collected"; //top line unused blobs, bottom line collected
		GLTextRenderer font = GFX.gfx.polyglott32;
		float strW = font.getStringWidth(str) * scale;
		
		// The minimum-RGB blend darkens what is behind the panel; the 32 extra pixels on the left
		// leave room for the icon.
		BlendMode.MIN_RGB.set();
		gl.glColor4f(0.64f, 0.64f, 0.64f, 0f);
		GFX.drawRectangle(640 - xBorder - strW - 32, 328, 640 - xBorder, 360);
		
		BlendMode.NORMAL.set();
		gl.glColor4fv(colour, 0);
		Tex spr = GFX.tex("radiant");
		// The icon frame advances every two steps and wraps; for example step 10 with 4 frames
		// gives frame 5 % 4 = 1.
		GFX.drawTexture(spr, (int)(menuMan.getCurrentStep() / 2L) % spr.length, 640 - xBorder - strW, 360, 0, 7, 0.55f, 0.55f, 0f);
		
		font.setColor(colour);
		font.begin();
		// Anchored at its bottom-right corner, so the two lines grow leftward from the panel's
		// right edge.
		font.draw(str, 640 - xBorder, 356, Compass.SOUTHEAST, scale);
		font.end();
	}
}
