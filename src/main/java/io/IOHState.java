package io;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Queue;

/**
 * One buffer of the double-buffered input state kept by IOHStateManager. Held keys, mouse
 * buttons, controller buttons and POV directions carry over from step to step; the pressed and
 * released edges, the mouse motion, the wheel and the event list belong to one step only.
 */
public class IOHState {
	public boolean mouseMoved;
	/**
	 * Pointer position on the drawing surface, in pixels.
	 */
	public int mouseX, mouseY;
	/**
	 * Pointer offset from the surface centre, recorded only in relative mouse mode.
	 */
	public int mouseH, mouseV;
	public float scrollWheelAmount;

	private final Channel keys = new Channel();
	private final Channel mouseButtons = new Channel();
	private final Channel buttons = new Channel();
	/**
	 * POV directions, stored as index*4+direction.
	 */
	private final Channel povs = new Channel();

	private final ArrayList<IOHEvent> events = new ArrayList<>();

	private static class Channel {
		final HashSet<Integer> down = new HashSet<>();
		final HashSet<Integer> pressed = new HashSet<>();
		final HashSet<Integer> released = new HashSet<>();

		boolean press(int code) {
			if (down.add(code)) {
				pressed.add(code);
				return true;
			}
			return false;
		}

		boolean release(int code) {
			if (down.remove(code)) {
				released.add(code);
				return true;
			}
			return false;
		}

		void copyHeld(Channel src) {
			down.clear();
			down.addAll(src.down);
		}

		void clearEdges() {
			pressed.clear();
			released.clear();
		}
	}

	public boolean isKeyDown(int keyCode) {
		return keys.down.contains(keyCode);
	}

	boolean isKeyPressed(int keyCode) {
		return keys.pressed.contains(keyCode);
	}

	boolean isKeyReleased(int keyCode) {
		return keys.released.contains(keyCode);
	}

	boolean isMouseDown(int button) {
		return mouseButtons.down.contains(button);
	}

	boolean isMousePressed(int button) {
		return mouseButtons.pressed.contains(button);
	}

	boolean isMouseReleased(int button) {
		return mouseButtons.released.contains(button);
	}

	boolean isButtonDown(int index) {
		return buttons.down.contains(index);
	}

	boolean isButtonPressed(int index) {
		return buttons.pressed.contains(index);
	}

	boolean isPOVDown(int index, int direction) {
		return povs.down.contains(index * 4 + direction);
	}

	boolean isPOVPressed(int index, int direction) {
		return povs.pressed.contains(index * 4 + direction);
	}

	Integer[] getHeldButtons() {
		return buttons.down.toArray(new Integer[buttons.down.size()]);
	}

	/**
	 * @return the held POV directions as index*4+direction.
	 */
	Integer[] getHeldPOVs() {
		return povs.down.toArray(new Integer[povs.down.size()]);
	}

	/**
	 * A press of a key that is already down (auto-repeat) is queued as an event again, so menus
	 * can repeat, but makes no new pressed edge.
	 */
	public void pressKey(int keyCode, int modifiers, boolean autoRepeat) {
		events.add(new IOHEvent(IOH.KEY_PRESSED, keyCode, modifiers));
		if (!autoRepeat)
			keys.press(keyCode);
		else
			keys.down.add(keyCode);
	}

	public void releaseKey(int keyCode, int modifiers) {
		if (keys.release(keyCode))
			events.add(new IOHEvent(IOH.KEY_RELEASED, keyCode, modifiers));
	}

	public void pressMouseButton(int button, int modifiers) {
		if (mouseButtons.press(button))
			events.add(new IOHEvent(IOH.MOUSE_PRESSED, button, modifiers));
	}

	public void releaseMouseButton(int button, int modifiers) {
		if (mouseButtons.release(button))
			events.add(new IOHEvent(IOH.MOUSE_RELEASED, button, modifiers));
	}

	public void pressButton(int index) {
		if (buttons.press(index))
			events.add(new IOHEvent(IOH.BUTTON_PRESSED, index, 0));
	}

	public void releaseButton(int index) {
		if (buttons.release(index))
			events.add(new IOHEvent(IOH.BUTTON_RELEASED, index, 0));
	}

	public void pressPOV(int index, int direction) {
		if (povs.press(index * 4 + direction))
			events.add(new IOHEvent(IOH.POV_PRESSED + direction, index, 0));
	}

	public void releasePOV(int index, int direction) {
		if (povs.release(index * 4 + direction))
			events.add(new IOHEvent(IOH.POV_RELEASED + direction, index, 0));
	}

	public void mouseEntered(int modifiers) {
		events.add(new IOHEvent(IOH.MOUSE_ENTERED, 0, modifiers));
	}

	public void mouseExited(int modifiers) {
		events.add(new IOHEvent(IOH.MOUSE_EXITED, 0, modifiers));
	}

	/**
	 * Moves the events of this buffer into target, then makes previous the next buffer to fill:
	 * it takes over the held state and position of this one and starts with no edges, motion,
	 * wheel or events. This buffer keeps its edges and motion, since it becomes the current state.
	 */
	public void transfer(Queue<IOHEvent> target, IOHState previous) {
		target.addAll(events);
		events.clear();

		previous.keys.copyHeld(keys);
		previous.mouseButtons.copyHeld(mouseButtons);
		previous.buttons.copyHeld(buttons);
		previous.povs.copyHeld(povs);
		previous.mouseX = mouseX;
		previous.mouseY = mouseY;
		previous.events.clear();
		previous.clearDerivativeStateImmediately();
	}

	/**
	 * Forgets the pressed and released edges, the mouse motion and the wheel.
	 */
	public void clearDerivativeStateImmediately() {
		keys.clearEdges();
		mouseButtons.clearEdges();
		buttons.clearEdges();
		povs.clearEdges();
		mouseMoved = false;
		mouseH = 0;
		mouseV = 0;
		scrollWheelAmount = 0;
	}
}
