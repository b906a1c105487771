package io;

import com.jogamp.newt.opengl.GLWindow;

import io.controlMap.AxisMapping;
import io.controlMap.ButtonMapping;
import io.controlMap.ControlMap;
import io.controlMap.Mapping;
import io.controllers.ControllerID;
import io.controllers.Controllers;

import java.awt.AWTException;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import main.GameState;
import main.GameStateManager;
import main.Main;

import owg.shallowserializer.ShallowSerializer;

/**
 * Static input facade. Keyboard and mouse input from the AWT or NEWT window is collected by an
 * IOHStateManager and published once per step by beginStep(); controllers are read through
 * JInput (io.controllers.Controllers). The key mapping is kept in controls, loaded from
 * ControlMap.FILE_NAME.
 */
public class IOH {
	/**
	 * Event type codes of IOHEvent.eventType. The POV codes are offset by the direction: 0 right,
	 * 1 up, 2 left, 3 down.
	 */
	public static final int KEY_PRESSED = 0, KEY_RELEASED = 1, MOUSE_PRESSED = 2, MOUSE_RELEASED = 3,
			BUTTON_PRESSED = 4, BUTTON_RELEASED = 5, MOUSE_ENTERED = 6, MOUSE_EXITED = 7,
			POV_PRESSED = 8, POV_RELEASED = 12;

	/**
	 * Pixels of relative mouse motion per step that make one unit of a mouse axis; also the
	 * division for relative controller axes.
	 */
	public static final float MOUSE_DIVISION = 20f;

	public static ControlMap controls = loadControls();
	public static final FocusMan focusman = new FocusMan();

	private static final IOHStateManager stateManager = new IOHStateManager();
	private static final Queue<IOHEvent> eventQueue = new LinkedList<>();
	private static final CopyOnWriteArrayList<IOHListener> listeners = new CopyOnWriteArrayList<>();
	private static Controllers controllers = null;
	private static Robot robot = null;

	/**
	 * Keeps the game window's focus in order: input that reaches the game window while it is
	 * not the focused window gives it the focus.
	 */
	public static class FocusMan {
		public void verifyGameFocus() {
			if (Main.window != null && !gameHasFocus())
				Main.window.requestFocus();
		}
	}

	private static ControlMap loadControls() {
		ControlMap map = ControlMap.serializer.read(ControlMap.FILE_NAME);
		// The mappings are labelled with the comment of their field.
		for (Field f : ControlMap.class.getFields()) {
			if (Mapping.class.isAssignableFrom(f.getType())) {
				try {
					Mapping m = (Mapping) f.get(map);
					if (m != null) {
						ShallowSerializer.Comment c = f.getAnnotation(ShallowSerializer.Comment.class);
						m.name = c == null ? f.getName() : c.value();
					}
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
		return map;
	}

	/**
	 * Registers the input listeners on the game window; Main.canvas must exist.
	 */
	public static void init() {
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(stateManager);
		if (Main.canvas instanceof GLWindow) {
			GLWindow w = (GLWindow) Main.canvas;
			w.addKeyListener(stateManager);
			w.addMouseListener(stateManager);
			// The game draws its own cursor.
			w.setPointerVisible(false);
		} else {
			Component c = (Component) Main.canvas;
			c.addMouseListener(stateManager);
			c.addMouseMotionListener(stateManager);
			c.addMouseWheelListener(stateManager);
			try {
				robot = new Robot();
			} catch (AWTException e) {
				System.err.println("Cannot move the mouse pointer: " + e);
			}
		}
	}

	/**
	 * Called once the GL resources are loaded: starts the controller support.
	 */
	public static void initd() {
		reloadJInput();
	}

	/**
	 * Polls the controller and publishes the input collected since the last step. In relative
	 * mouse mode the pointer is put back at the surface centre.
	 */
	public static void beginStep() {
		pollController();
		stateManager.swap(eventQueue);
		if (isRelativeMouse() && gameHasFocus()) {
			IOHState s = stateManager.currentIOState;
			if (s.mouseX != Main.canvas.getSurfaceWidth() / 2 || s.mouseY != Main.canvas.getSurfaceHeight() / 2)
				centerMouse();
		}
	}

	/**
	 * Hands the events of this step to the listeners of the current game state. This runs after
	 * the state's step, so a click is judged against the hover state that step worked out.
	 */
	public static void endStep() {
		IOHEvent e;
		while ((e = eventQueue.poll()) != null) {
			GameState current = GameStateManager.getCurrent();
			for (IOHListener l : listeners) {
				// A listener removed by an earlier handler gets no more events.
				if (l.getAffilation() == current && listeners.contains(l))
					l.handle(e);
			}
		}
	}

	private static void pollController() {
		if (controllers == null)
			return;
		ControllerID id = controls.currentControllerID;
		for (int[] comp : controllers.poll(id)) {
			if (comp == null)
				continue;
			if (comp[0] == Controllers.TYPE_BUTTON) {
				if (controllers.isButtonPressed(id, comp[1]))
					stateManager.pressButton(comp[1]);
				else
					stateManager.releaseButton(comp[1]);
			} else if (comp[0] == Controllers.TYPE_POV) {
				float value = controllers.getPOVValue(id, comp[1]);
				for (int dir = 0; dir < 4; dir++) {
					// A diagonal (e.g. 0.125, up-right) holds both neighbouring directions.
					float d = Math.abs(value - dir * 0.25f);
					d = Math.min(d, 1 - d);
					if (value >= 0 && d < 0.126f)
						stateManager.pressPOV(comp[1], dir);
					else
						stateManager.releasePOV(comp[1], dir);
				}
			}
		}
	}

	/**
	 * Lets go of every controller button and POV direction, so nothing stays held when the
	 * controller changes.
	 */
	private static void releaseControllerInput() {
		IOHState s = stateManager.currentIOState;
		for (int b : s.getHeldButtons())
			stateManager.releaseButton(b);
		for (int p : s.getHeldPOVs())
			stateManager.releasePOV(p / 4, p % 4);
	}

	public static void addInputEventListener(IOHListener l) {
		listeners.addIfAbsent(l);
	}

	public static void removeInputEventListener(IOHListener l) {
		listeners.remove(l);
	}

	// Keyboard and mouse

	public static boolean checkKey(int keyCode) {
		return stateManager.currentIOState.isKeyDown(keyCode);
	}

	public static boolean checkKeyPressed(int keyCode) {
		return stateManager.currentIOState.isKeyPressed(keyCode);
	}

	public static boolean checkKeyReleased(int keyCode) {
		return stateManager.currentIOState.isKeyReleased(keyCode);
	}

	public static boolean checkMouse(int button) {
		return stateManager.currentIOState.isMouseDown(button);
	}

	public static boolean checkMousePressed(int button) {
		return stateManager.currentIOState.isMousePressed(button);
	}

	public static boolean checkMouseReleased(int button) {
		return stateManager.currentIOState.isMouseReleased(button);
	}

	public static int mouseX() {
		return stateManager.currentIOState.mouseX;
	}

	public static int mouseY() {
		return stateManager.currentIOState.mouseY;
	}

	/**
	 * Horizontal pointer motion of this step in relative mouse mode, in pixels.
	 */
	public static int mouseH() {
		return stateManager.currentIOState.mouseH;
	}

	public static int mouseV() {
		return stateManager.currentIOState.mouseV;
	}

	public static boolean mouseMoved() {
		return stateManager.currentIOState.mouseMoved;
	}

	/**
	 * Wheel notches of this step; positive is towards the user.
	 */
	public static float getScrollWheelAmount() {
		return stateManager.currentIOState.scrollWheelAmount;
	}

	public static String getMouseButtonName(int button) {
		switch (button) {
			case -1:
				return "";
			case 1:
				return "Left Button";
			case 2:
				return "Middle Button";
			case 3:
				return "Right Button";
			default:
				return "Button " + button;
		}
	}

	// Relative mouse

	public static boolean isRelativeMouse() {
		return stateManager.isRelativeMouse();
	}

	/**
	 * In relative mode the pointer is held at the surface centre and its motion is reported by
	 * mouseH() and mouseV(). restorePosition puts the pointer back where it was when the mode
	 * ends.
	 */
	public static void setRelativeMouse(boolean relative, boolean restorePosition) {
		stateManager.setRelativeMouse(relative, restorePosition);
	}

	public static void centerMouse() {
		warpPointer(Main.canvas.getSurfaceWidth() / 2, Main.canvas.getSurfaceHeight() / 2);
	}

	/**
	 * Moves the pointer to a position on the drawing surface.
	 */
	public static void warpPointer(int x, int y) {
		if (Main.canvas instanceof GLWindow) {
			((GLWindow) Main.canvas).warpPointer(x, y);
		} else if (robot != null) {
			Component c = (Component) Main.canvas;
			if (c.isShowing()) {
				Point p = c.getLocationOnScreen();
				robot.mouseMove(p.x + x, p.y + y);
			}
		}
	}

	/**
	 * Keeps the pointer inside the NEWT window while in relative mode. AWT has no confinement.
	 */
	public static void applyConfinePointer() {
		if (Main.canvas instanceof GLWindow)
			((GLWindow) Main.canvas).confinePointer(isRelativeMouse());
	}

	/**
	 * The surface centre moves with a resize, so motion measured against the old one is dropped.
	 */
	public static void windowResized() {
		if (isRelativeMouse()) {
			stateManager.clearDerivativeStateImmediately();
			if (gameHasFocus())
				centerMouse();
		}
	}

	// Focus

	/**
	 * @return the AWT component that has the keyboard focus, or null when no window of the game
	 * has it.
	 */
	public static Component getFocusedComponent() {
		return KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
	}

	/**
	 * @return whether a modal dialog has the focus.
	 */
	public static boolean modalFocus() {
		Window w = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
		return w instanceof Dialog && ((Dialog) w).isModal();
	}

	/**
	 * @return whether the game window is the focused window.
	 */
	public static boolean gameHasFocus() {
		if (Main.canvas instanceof GLWindow)
			return ((GLWindow) Main.canvas).hasFocus();
		if (Main.canvas instanceof Component) {
			Window w = SwingUtilities.getWindowAncestor((Component) Main.canvas);
			return w != null && w.isFocused();
		}
		return false;
	}

	// Mappings

	/**
	 * Held through its key, its mouse button or its controller button or POV direction.
	 */
	public static boolean isDown(ButtonMapping m) {
		IOHState s = stateManager.currentIOState;
		if (m.keyCode != -1 && s.isKeyDown(m.keyCode))
			return true;
		if (m.mouseButton != -1 && s.isMouseDown(m.mouseButton))
			return true;
		if (m.componentIndex != -1) {
			if (m.povDirection == -1)
				return s.isButtonDown(m.componentIndex);
			return s.isPOVDown(m.componentIndex, m.povDirection);
		}
		return false;
	}

	/**
	 * Pressed during this step.
	 */
	public static boolean isPressing(ButtonMapping m) {
		IOHState s = stateManager.currentIOState;
		if (m.keyCode != -1 && s.isKeyPressed(m.keyCode))
			return true;
		if (m.mouseButton != -1 && s.isMousePressed(m.mouseButton))
			return true;
		if (m.componentIndex != -1) {
			if (m.povDirection == -1)
				return s.isButtonPressed(m.componentIndex);
			return s.isPOVPressed(m.componentIndex, m.povDirection);
		}
		return false;
	}

	/**
	 * The mouse axis part (relative motion divided by MOUSE_DIVISION, or wheel notches) plus the
	 * controller axis part, which is zero inside the dead zone and rescaled to reach 1 outside it.
	 */
	public static float axisValue(AxisMapping m) {
		float value = 0;
		switch (m.mouseAxis) {
			case AxisMapping.MOUSE_X:
				value += mouseH() / MOUSE_DIVISION;
				break;
			case AxisMapping.MOUSE_Y:
				value += mouseV() / MOUSE_DIVISION;
				break;
			case AxisMapping.MOUSE_WHEEL:
				value += getScrollWheelAmount();
				break;
			default:
				break;
		}
		if (m.componentIndex != -1 && controllers != null) {
			float c = controllers.getAxisValue(controls.currentControllerID, m.componentIndex);
			float deadZone = (float) controls.deadZone.value;
			if (c != Float.MIN_VALUE && Math.abs(c) > deadZone)
				value += Math.signum(c) * (Math.abs(c) - deadZone) / (1 - deadZone);
		}
		return value;
	}

	public static String getAxisName(AxisMapping m) {
		if (m.componentIndex == -1)
			return Controllers.NOT_ASSIGNED_STRING;
		if (controllers == null)
			return Controllers.INVALID_COMPONENT_STRING;
		return controllers.getAxisName(controls.currentControllerID, m.componentIndex);
	}

	public static String getButtonName(ButtonMapping m) {
		if (m.componentIndex == -1)
			return Controllers.NOT_ASSIGNED_STRING;
		if (controllers == null)
			return Controllers.INVALID_COMPONENT_STRING;
		if (m.povDirection == -1)
			return controllers.getButtonName(controls.currentControllerID, m.componentIndex);
		return controllers.getPOVName(controls.currentControllerID, m.componentIndex, m.povDirection);
	}

	// Controllers

	/**
	 * @return the JInput controller support, or null when JInput could not be loaded.
	 */
	public static Controllers getControllerManager() {
		return controllers;
	}

	public static ControllerID[] getControllers() {
		if (controllers == null)
			return new ControllerID[0];
		return controllers.getControllers();
	}

	/**
	 * Makes id the controller that is read; it is saved with the controls. A saved controller
	 * that is no longer present is matched by Controllers to the closest one.
	 */
	public static void setController(ControllerID id) {
		releaseControllerInput();
		controls.currentControllerID = id == null ? new ControllerID() : id;
	}

	/**
	 * Rebuilds the JInput environment, so controllers connected since the start are found.
	 */
	public static void reloadJInput() {
		releaseControllerInput();
		try {
			controllers = new Controllers(MOUSE_DIVISION);
		} catch (IOException e) {
			System.err.println("Controllers are not available: " + e.getMessage());
			e.printStackTrace();
			controllers = null;
		}
	}

	/**
	 * Raw value of an axis of the current controller, from -1 to 1; 0 without controller support.
	 */
	public static float getAxisValue(int index) {
		if (controllers == null)
			return 0;
		return controllers.getAxisValue(controls.currentControllerID, index);
	}

	public static int getNumAxes() {
		if (controllers == null)
			return 0;
		return controllers.getNumAxes(controls.currentControllerID);
	}

	public static int getXAxisIndex() {
		if (controllers == null)
			return -1;
		return controllers.getXAxisIndex(controls.currentControllerID);
	}

	public static int getYAxisIndex() {
		if (controllers == null)
			return -1;
		return controllers.getYAxisIndex(controls.currentControllerID);
	}
}
