/*
 * Double-buffers input from NEWT listeners, AWT listeners and an AWT key dispatcher into one
 * IOHState per frame. Every handler writes only into nextIOState while holding swapLock. swap()
 * hands that state to IOHState.transfer together with an event queue, then exchanges the two
 * buffers so the filled one becomes currentIOState. Ctrl, Alt and Shift are kept in step by
 * synthesizing key presses and releases from each event's modifier mask. A relative-mouse mode
 * reports movement as an offset from the canvas centre and can put the pointer back where it was
 * when the mode ends.
 */
package io;

import static java.awt.event.KeyEvent.VK_ALT;
import static java.awt.event.KeyEvent.VK_CONTROL;
import static java.awt.event.KeyEvent.VK_ENTER;
import static java.awt.event.KeyEvent.VK_SHIFT;

import com.jogamp.newt.event.InputEvent;
import com.jogamp.newt.event.KeyEvent;
import com.jogamp.newt.event.KeyListener;
import com.jogamp.newt.event.MouseAdapter;
import com.jogamp.newt.event.MouseEvent;

import display.BogusFrame;
import display.CommonWindowAwt;

import java.awt.Choice;
import java.awt.Component;
import java.awt.KeyEventDispatcher;
import java.awt.TextComponent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.Queue;

import javax.swing.JComboBox;
import javax.swing.text.JTextComponent;

import jogamp.newt.awt.event.AWTNewtEventFactory;

import main.GameStateManager;
import main.Main;

import util.Calc;

public class IOHStateManager extends MouseAdapter implements KeyEventDispatcher, KeyListener, MouseListener, MouseWheelListener, MouseMotionListener
{
	/**
	 * Guards nextIOState, the buffer exchange in swap and the pending-resize fields; Java monitors
	 * are reentrant, so handlers that already hold it can still call updateModifiers.
	 */
	final Object				swapLock			= new Object();
	/**
	 * Volatile, so a reader sees the buffer most recently published by swap without taking
	 * swapLock.
	 */
	volatile IOHState currentIOState	= new IOHState();

	/**
	 * Collects events between swaps and becomes currentIOState at the next swap.
	 */
	private IOHState			nextIOState			= new IOHState();
	/**
	 * Null means no position will be restored when relative mode ends; imouseRestoreY is only read
	 * while this is non-null.
	 */
	private Integer				imouseRestoreX		= null;
	private int					imouseRestoreY;

	private boolean				useRelativeMouse	= false;
	/**
	 * Set only while an enter event is deferred until the frame finishes resizing.
	 */
	private BogusFrame			wasResizingFrame	= null;

	/**
	 * For each of Ctrl, Alt and Shift, compares the mask bit with the key's state in nextIOState
	 * and presses or releases it only on a mismatch, so repeated calls with the same mask add
	 * nothing. Example: a mask with only CTRL_MASK while Ctrl is up and Shift is down causes
	 * pressKey(VK_CONTROL) and releaseKey(VK_SHIFT).
	 */
	public void updateModifiers(final int modifiers)
	{
		synchronized (this.swapLock)
		{
			final boolean ctrl = (modifiers & InputEvent.CTRL_MASK) != 0;
			if (ctrl && !this.nextIOState.isKeyDown(VK_CONTROL))
			{
				this.nextIOState.pressKey(VK_CONTROL, modifiers, false);
			}
			else if (!ctrl && this.nextIOState.isKeyDown(VK_CONTROL))
			{
				this.nextIOState.releaseKey(VK_CONTROL, modifiers);
			}
			
			final boolean alt = (modifiers & InputEvent.ALT_MASK) != 0;
			if (alt && !this.nextIOState.isKeyDown(VK_ALT))
			{
				this.nextIOState.pressKey(VK_ALT, modifiers, false);
			}
			else if (!alt && this.nextIOState.isKeyDown(VK_ALT))
			{
				this.nextIOState.releaseKey(VK_ALT, modifiers);
			}

			final boolean shift = (modifiers & InputEvent.SHIFT_MASK) != 0;
			if (shift && !this.nextIOState.isKeyDown(VK_SHIFT))
			{
				this.nextIOState.pressKey(VK_SHIFT, modifiers, false);
			}
			else if (!shift && this.nextIOState.isKeyDown(VK_SHIFT))
			{
				this.nextIOState.releaseKey(VK_SHIFT, modifiers);
			}
		}
	}

	public void pressButton(final int index)
	{
		synchronized (this.swapLock)
		{
			this.nextIOState.pressButton(index);
		}
	}

	public void releaseButton(final int index)
	{
		synchronized (this.swapLock)
		{
			this.nextIOState.releaseButton(index);
		}
	}

	public void pressPOV(final int index, final int direction)
	{
		synchronized (this.swapLock)
		{
			this.nextIOState.pressPOV(index, direction);
		}
	}

	public void releasePOV(final int index, final int direction)
	{
		synchronized (this.swapLock)
		{
			this.nextIOState.releasePOV(index, direction);
		}
	}

	@Override
	public void keyReleased(final KeyEvent e)
	{
		// Auto-repeat releases are dropped, so holding a key does not produce a stream of
		// releases.
		if ((e.getModifiers() & com.jogamp.newt.event.InputEvent.AUTOREPEAT_MASK) == 0)
		{
			synchronized (this.swapLock)
			{
				updateModifiers(newtToAWTModifiers(e));
				this.nextIOState.releaseKey(AWTNewtEventFactory.newtKeyCode2AWTKeyCode(e.getKeySymbol()), newtToAWTModifiers(e));
			}
		}
	}

	@Override
	public void keyPressed(final KeyEvent e)
	{
		// Runs before the focus check and outside the buffer update, so Ctrl+Enter restarts the
		// animator whatever has focus.
		restartCheck(e.isControlDown(), AWTNewtEventFactory.newtKeyCode2AWTKeyCode(e.getKeySymbol()));
		IOH.focusman.verifyGameFocus();
		synchronized (this.swapLock)
		{
			updateModifiers(newtToAWTModifiers(e));
			// The third argument marks auto-repeat presses so they can be told apart from the
			// first press.
			this.nextIOState.pressKey(AWTNewtEventFactory.newtKeyCode2AWTKeyCode(e.getKeySymbol()), newtToAWTModifiers(e), (e.getModifiers() & com.jogamp.newt.event.InputEvent.AUTOREPEAT_MASK) != 0);
		}
	}

	private void restartCheck(final boolean isControlDown, final int keyCode)
	{
		synchronized (this.swapLock)
		{
			if (isControlDown && keyCode == VK_ENTER)
			{
				System.out.println("Restarting the animator!");
				GameStateManager.restartAnimator();
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(final java.awt.event.KeyEvent e)
	{
		if (e.getID() == java.awt.event.KeyEvent.KEY_PRESSED)
		{
			restartCheck(e.isControlDown(), e.getKeyCode());
		}
		// The restart check above runs before this filter, so it still fires when a text field
		// holds the key.
		if ((!(IOH.getFocusedComponent() instanceof Component)) || IOH.modalFocus() || e.getSource() instanceof JTextComponent || e.getSource() instanceof JComboBox || e.getSource() instanceof TextComponent || e.getSource() instanceof Choice)
		{
			return false; //Ignore when the game isn't focused or a text input has the event
		}
		synchronized (this.swapLock)
		{
			if (e.getID() == java.awt.event.KeyEvent.KEY_PRESSED)
			{
				this.nextIOState.pressKey(e.getKeyCode(), e.getModifiers(), false);
			}
			else if (e.getID() == java.awt.event.KeyEvent.KEY_RELEASED)
			{
				this.nextIOState.releaseKey(e.getKeyCode(), e.getModifiers());
			}
		}
		//The IOH doesn't consume events;
		//Component listeners still need to see them
		return false;
	}

	/**
	 * Modifiers may be null, in which case the modifier keys are left as they are. tx and ty are
	 * offsets from the canvas centre: on an 800-wide surface, x = 410 gives tx = 10. They are
	 * stored only in relative mode while the game has focus, but the absolute position is always
	 * stored.
	 */
	void mv(final Integer modifiers, final int x, final int y)
	{
		if (modifiers != null)
		{
			updateModifiers(modifiers);
		}
		final int tx = x - Main.canvas.getSurfaceWidth() / 2;
		final int ty = y - Main.canvas.getSurfaceHeight() / 2;
		synchronized (this.swapLock)
		{
			this.nextIOState.mouseMoved = true;
			this.nextIOState.mouseX = x;
			this.nextIOState.mouseY = y;
			if (this.useRelativeMouse && IOH.gameHasFocus())
			{
				this.nextIOState.mouseH = tx;
				this.nextIOState.mouseV = ty;
			}
		}
	}

	@Override
	public void mouseDragged(final MouseEvent e)
	{
		mv(newtToAWTModifiers(e), e.getX(), e.getY());
	}

	@Override
	public void mouseMoved(final MouseEvent e)
	{
		mv(newtToAWTModifiers(e), e.getX(), e.getY());
	}

	@Override
	public void mousePressed(final MouseEvent e)
	{
		IOH.focusman.verifyGameFocus();
		synchronized (this.swapLock)
		{
			updateModifiers(newtToAWTModifiers(e));
			this.nextIOState.pressMouseButton(e.getButton(), newtToAWTModifiers(e));
		}
	}

	@Override
	public void mouseEntered(final MouseEvent e)
	{
		synchronized (this.swapLock)
		{
			updateModifiers(newtToAWTModifiers(e));
			this.nextIOState.mouseEntered(newtToAWTModifiers(e));
		}
	}

	@Override
	public void mouseExited(final MouseEvent e)
	{
		synchronized (this.swapLock)
		{
			updateModifiers(newtToAWTModifiers(e));
			this.nextIOState.mouseExited(newtToAWTModifiers(e));
		}
	}

	@Override
	public void mouseReleased(final MouseEvent e)
	{
		synchronized (this.swapLock)
		{
			updateModifiers(newtToAWTModifiers(e));
			this.nextIOState.releaseMouseButton(e.getButton(), newtToAWTModifiers(e));
		}
	}

	@Override
	public void mouseWheelMoved(final MouseEvent e)
	{
		synchronized (this.swapLock)
		{
			updateModifiers(newtToAWTModifiers(e));
			// The vertical component of the NEWT rotation is subtracted here, whereas the AWT
			// handler adds getWheelRotation.
			this.nextIOState.scrollWheelAmount -= e.getRotation()[1];
		}
	}
	
	/**
	 * Keeps only the three modifier flags that updateModifiers reads. Example: Ctrl+Shift gives
	 * CTRL_MASK | SHIFT_MASK, and other buttons or modifiers are dropped.
	 */
	private static int newtToAWTModifiers(final InputEvent e)
	{
		return (e.isControlDown() ? InputEvent.CTRL_MASK : 0) | (e.isAltDown() ? InputEvent.ALT_MASK : 0) | (e.isShiftDown() ? InputEvent.SHIFT_MASK : 0);
	}
	
	/**
	 * Order matters. The restore point is first moved by half of the outgoing relative offset,
	 * then transfer runs on the filled buffer against the current one, and only then are the
	 * buffers exchanged. Example: mouseH = 20 moves imouseRestoreX by 10. Integer division
	 * truncates, so mouseH = -3 moves it by -1.
	 */
	public void swap(final Queue<IOHEvent> evtQueueTarget)
	{
		synchronized (this.swapLock)
		{
			if (this.useRelativeMouse && this.imouseRestoreX != null)
			{
				this.imouseRestoreX += this.currentIOState.mouseH / 2;
				this.imouseRestoreY += this.currentIOState.mouseV / 2;
			}
			this.nextIOState.transfer(evtQueueTarget, this.currentIOState);
			
			final IOHState tmp = this.currentIOState;
			this.currentIOState = this.nextIOState;
			this.nextIOState = tmp;
		}
	}

	public boolean isRelativeMouse()
	{
		return this.useRelativeMouse;
	}

	/**
	 * Acts only when the mode actually changes, and calls applyConfinePointer only in that case.
	 */
	public void setRelativeMouse(final boolean relative, final boolean restorePosition)
	{
		boolean ch = false;
		if (relative && !this.useRelativeMouse)
		{
			ch = true;
			// Without restorePosition, imouseRestoreX is cleared so no position is restored.
			if (restorePosition)
			{
				// The last published position is saved so it can be restored when relative mode
				// ends.
				this.imouseRestoreX = this.currentIOState.mouseX;
				this.imouseRestoreY = this.currentIOState.mouseY;
			}
			else
			{
				this.imouseRestoreX = null;
			}
			// Centring comes first because relative offsets are measured from the canvas centre in
			// mv.
			IOH.centerMouse();
			this.useRelativeMouse = true;
		}
		else if (this.useRelativeMouse && !relative)
		{
			ch = true;
			if (this.imouseRestoreX != null)
			{
				// Calc.limit bounds the accumulated restore point to the surface size before the
				// pointer is warped there.
				this.imouseRestoreX = Calc.limit(this.imouseRestoreX, 0, Main.canvas.getSurfaceWidth());
				this.imouseRestoreY = Calc.limit(this.imouseRestoreY, 0, Main.canvas.getSurfaceHeight());
				IOH.warpPointer(this.imouseRestoreX, this.imouseRestoreY);
				synchronized (this.swapLock)
				{
					// The warp is flagged as a move only when it really changes the buffered
					// position.
					this.nextIOState.mouseMoved = this.nextIOState.mouseX != this.imouseRestoreX || this.nextIOState.mouseY != this.imouseRestoreY;
					this.nextIOState.mouseX = this.imouseRestoreX;
					this.nextIOState.mouseY = this.imouseRestoreY;
				}
			}
			this.useRelativeMouse = false;
		}
		if (ch)
		{
			IOH.applyConfinePointer();
		}
	}

	@Override
	public void mouseDragged(final java.awt.event.MouseEvent e)
	{
		mv(e.getModifiers(), e.getX(), e.getY());
	}

	@Override
	public void mouseMoved(final java.awt.event.MouseEvent e)
	{
		mv(e.getModifiers(), e.getX(), e.getY());
	}

	@Override
	public void mouseWheelMoved(final MouseWheelEvent e)
	{
		synchronized (this.swapLock)
		{
			updateModifiers(e.getModifiers());
			this.nextIOState.scrollWheelAmount += e.getWheelRotation();
		}
	}

	@Override
	public void mouseClicked(final java.awt.event.MouseEvent e)
	{
		//Not needed
	}

	@Override
	public void mouseEntered(final java.awt.event.MouseEvent e)
	{
		synchronized (this.swapLock)
		{
			updateModifiers(e.getModifiers());
			// If the window is not an AWT window, or its frame is not resizing, the enter is
			// recorded at once. Otherwise it is deferred until BogusFrame reports that the resize
			// is complete.
			if (!(Main.window instanceof CommonWindowAwt) || !((CommonWindowAwt) Main.window).getFrame().isResizing())
			{
				this.nextIOState.mouseEntered(e.getModifiers());
			}
			else
			{
				this.wasResizingFrame = ((CommonWindowAwt) Main.window).getFrame();
				this.wasResizingFrame.setResizeCompleteAction(new BogusFrame.ResizeCompleteAction()
				{
					@Override
					public void resizeComplete(final java.awt.event.MouseEvent e)
					{
						synchronized (IOHStateManager.this.swapLock)
						{
							// Records the deferred enter, then removes this callback and the
							// pending frame, so it fires once.
							IOHStateManager.this.nextIOState.mouseEntered(e.getModifiers());
							IOHStateManager.this.wasResizingFrame.setResizeCompleteAction(null);
							IOHStateManager.this.wasResizingFrame = null;
						}
					}
				});
			}
		}
	}

	@Override
	public void mouseExited(final java.awt.event.MouseEvent e)
	{
		synchronized (this.swapLock)
		{
			final int modifiers = e.getModifiers();
			updateModifiers(modifiers);
			// An exit while an enter is still deferred cancels that enter and records no exit, so
			// the two events cancel each other out.
			if (this.wasResizingFrame != null)
			{
				this.wasResizingFrame.setResizeCompleteAction(null);
				this.wasResizingFrame = null;
			}
			else
			{
				this.nextIOState.mouseExited(modifiers);
			}
		}
	}

	@Override
	public void mousePressed(final java.awt.event.MouseEvent e)
	{
		IOH.focusman.verifyGameFocus();
		synchronized (this.swapLock)
		{
			updateModifiers(e.getModifiers());
			this.nextIOState.pressMouseButton(e.getButton(), e.getModifiers());
		}
	}

	@Override
	public void mouseReleased(final java.awt.event.MouseEvent e)
	{
		synchronized (this.swapLock)
		{
			final int modifiers = e.getModifiers();
			updateModifiers(modifiers);
			this.nextIOState.releaseMouseButton(e.getButton(), modifiers);
		}
	}
	
	/**
	 * Clears both buffers under the lock, so the next swap cannot bring back state that was just
	 * cleared.
	 */
	public void clearDerivativeStateImmediately()
	{
		synchronized (this.swapLock)
		{
			this.currentIOState.clearDerivativeStateImmediately();
			this.nextIOState.clearDerivativeStateImmediately();
		}
	}
}
