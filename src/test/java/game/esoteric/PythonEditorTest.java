/*
 * Drives the world editor's script editor with simulated keystrokes. It starts the game with the
 * editor on and places a KeySetter and a PythonScript beside the player. It then selects the
 * script so its Custom tab shows an RSyntaxTextArea, and checks completion with an import line,
 * Ctrl+S committing the script and saving the map, and the Find dialog. Swing state is read only
 * through onEdt or awaitOnEdt: both run a Callable on the event thread, and awaitOnEdt repeats
 * until the result is non-null. The key helpers send each press before its release, and find walks
 * a component tree depth-first.
 */
package game.esoteric;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTextField;

import org.fife.ui.autocomplete.Completion;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.junit.Test;

import game.Player;
import game.WorldEditor;
import game.environment.World;
import gui.ObjectParamsPane;
import main.GameRun;
import main.GameStateManager;
import main.Scene;
import mechanics.editor.Operation.ConstructorInvoker;
import util.V3D;

/** The script editor, opened in the world editor for a placed PythonScript and used with the keyboard. */
public class PythonEditorTest {

	@Test
	public void scriptEditorCompletesSavesAndFinds() throws Exception {
		GameRun.start("editorEnabled");
		GameRun.press(KeyEvent.VK_ESCAPE);
		// Placing objects below needs all three: the Scene is current, the player exists and the
		// editor's instances have started. Startup gets up to 30 seconds.
		GameRun.await("the world", () -> GameStateManager.getCurrent() == Scene.me && Player.me != null
				&& WorldEditor.me.isInstancesStarted(), 30000);
		GameRun.press(KeyEvent.VK_TAB);
		// Placement only works once editing is on, so the test waits for it after Tab.
		GameRun.await("the editor", () -> WorldEditor.me.isEditingEnabled(), 10000);

		// A one-element array lets the lambda on the game thread hand the created script back to
		// this thread.
		PythonScript[] script = new PythonScript[1];
		GameRun.onGame(() -> {
			V3D at = Player.me.pos.clone().add(64, 0, 0);
			// The KeySetter goes in first so the scene already holds one when the script text is
			// completed later on.
			new ConstructorInvoker(KeySetter.class.getConstructor(V3D.class, String.class), new Object[] {at.clone(), "k"}, true).apply(WorldEditor.me);
			ConstructorInvoker op = new ConstructorInvoker(PythonScript.class.getConstructor(V3D.class, boolean.class), new Object[] {at.clone(), true}, true);
			op.apply(WorldEditor.me);
			script[0] = (PythonScript) op.getCreatedObject(false).a;
			LinkedHashSet<Integer> selection = new LinkedHashSet<>();
			// Selecting the last index relies on the script, placed last, being at the end of
			// getSelectableObjects.
			selection.add(WorldEditor.me.getSelectableObjects().size() - 1);
			WorldEditor.me.setSelectedIndices(selection, true, true);
		});
		// The script is in the Custom tab of the selected object
		RSyntaxTextArea area = awaitOnEdt("the script editor", () -> {
			// This runs on every poll, because the pane and its tab may not exist yet when the
			// selection was just made.
			ObjectParamsPane pane = find(WorldEditor.me.editorUI.getFrame(), ObjectParamsPane.class);
			if (pane == null || pane.indexOfTab("Custom") < 0)
				return null;
			pane.setSelectedIndex(pane.indexOfTab("Custom"));
			RSyntaxTextArea a = find(pane, RSyntaxTextArea.class);
			// Focus is asked for only once the area is showing, and the poll returns null until
			// the area owns the focus. tap sends keys to the focus owner.
			if (a != null && a.isShowing())
				a.requestFocusInWindow();
			return a != null && a.isFocusOwner() ? a : null;
		});

		// A class name completes and gets its import line; an object name completes on the second Ctrl+Space
		type("KeySett");
		completion("KeySetter");
		tap(KeyEvent.VK_ENTER);
		// Enter accepts the class, and the editor puts its import line above it, so the whole text
		// must match exactly.
		GameRun.await("the import", () -> onEdt(area::getText).equals("from game.esoteric import KeySetter;\nKeySetter"), 5000);
		// This Enter starts a new line for the object name.
		tap(KeyEvent.VK_ENTER);
		type("keySe");
		completion("KeySetListener");
		completion("keySetter");
		tap(KeyEvent.VK_ENTER);
		// This expected text also gives the offsets for the Find checks below.
		String code = "from game.esoteric import KeySetter;\nKeySetter\nkeySetter";
		GameRun.await("the object name", () -> onEdt(area::getText).equals(code), 5000);

		// Ctrl+S commits the script and saves the map
		String name = World.me.getCurrentMapData().name;
		// A map with a null name is saved as "null.dat", the same naming that cacheFile in
		// PythonScriptTest uses.
		File map = new File("res/maps/" + (name == null ? "null" : name) + ".dat");
		// The old bytes are kept so the finally block can restore the map, or delete it if there
		// was none before.
		byte[] mapBefore = map.exists() ? Files.readAllBytes(map.toPath()) : null;
		// File.lastModified returns 0 for a missing file, so the wait below works whether or not
		// the map existed.
		long before = map.lastModified();
		try {
			ctrl(KeyEvent.VK_S);
			// The script's SCRIPT parameter must equal the editor text before the save is checked.
			GameRun.await("the script", () -> code.equals(script[0].getParameterValue(PythonScript.Parameters.SCRIPT)), 5000);
			GameRun.await("the saved map", () -> map.lastModified() != before, 5000);
		} finally {
			if (mapBefore == null)
				map.delete();
			else
				Files.write(map.toPath(), mapBefore);
		}

		// Ctrl+F opens Find, which selects the next match from the caret and marks a miss in red
		ctrl(KeyEvent.VK_HOME);
		ctrl(KeyEvent.VK_F);
		JDialog find = awaitOnEdt("the Find dialog", () -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && "Find".equals(((JDialog) w).getTitle()) && w.isShowing())
					return (JDialog) w;
			return null;
		});
		// find is called on the event thread like every other Swing read here.
		JTextField field = onEdt(() -> find(find, JTextField.class));
		// Typing starts only after the field owns the focus, since keys go to the focus owner.
		GameRun.await("the search field", () -> field.isFocusOwner(), 5000);
		type("keysetter");
		tap(KeyEvent.VK_ENTER);
		// The lower-case query matching "KeySetter" shows the search ignores case. In the import
		// line the match starts at 26 and ends at the ';' at 35, which is 26 plus 9.
		GameRun.await("the first match", () -> onEdt(() -> area.getSelectionStart() == code.indexOf("KeySetter") && area.getSelectionEnd() == code.indexOf(';')), 5000);
		tap(KeyEvent.VK_ENTER);
		// The next match, from the caret, is the "KeySetter" line at 37 (the newline at 36 plus
		// one), not the "keySetter" line after it.
		GameRun.await("the second match", () -> onEdt(() -> area.getSelectionStart() == code.indexOf("\nKeySetter") + 1), 5000);
		// "keysetterx" is found nowhere, so the field turns red.
		type("x");
		tap(KeyEvent.VK_ENTER);
		GameRun.await("the miss", () -> onEdt(() -> Color.RED.equals(field.getBackground())), 5000);
		tap(KeyEvent.VK_ESCAPE);
		GameRun.await("the closed dialog", () -> !find.isShowing(), 5000);
	}

	/** Ctrl+Space, until the completion popup offers the choice first. */
	static void completion(String choice) throws Exception {
		// Ctrl+Space is pressed once; a second call presses again and moves to the next choice, as
		// the keySetter step shows.
		ctrl(KeyEvent.VK_SPACE);
		GameRun.await("the completion " + choice, () -> onEdt(() -> {
			// The popup is found by its class's simple name. Only the first showing popup is
			// checked, and the poll is false while no popup shows.
			for (Window w : Window.getWindows())
				if (w.getClass().getSimpleName().equals("AutoCompletePopupWindow") && w.isShowing()) {
					JList<?> list = find(w, JList.class);
					return list != null && list.getSelectedValue() instanceof Completion
							&& choice.equals(((Completion) list.getSelectedValue()).getInputText());
				}
			return false;
		}), 5000);
	}

	/**
	 * Types s key by key. Shift is held only around upper-case letters, so a character such as '('
	 * would need its own handling.
	 */
	static void type(String s) throws InterruptedException {
		for (char c : s.toCharArray()) {
			boolean upper = Character.isUpperCase(c);
			if (upper)
				GameRun.key(KeyEvent.VK_SHIFT, true);
			tap(KeyEvent.getExtendedKeyCodeForChar(c));
			if (upper)
				GameRun.key(KeyEvent.VK_SHIFT, false);
		}
	}

	/** A key press in the focused Swing component (GameRun.press would focus the game window). */
	static void tap(int key) throws InterruptedException {
		GameRun.key(key, true);
		GameRun.key(key, false);
	}

	/**
	 * Control is pressed before the key and released after it, so the key arrives as a Control
	 * chord.
	 */
	static void ctrl(int key) throws InterruptedException {
		GameRun.key(KeyEvent.VK_CONTROL, true);
		tap(key);
		GameRun.key(KeyEvent.VK_CONTROL, false);
	}

	/**
	 * Runs c on the event thread and blocks until it returns. An exception from c reaches the
	 * caller as a RuntimeException. invokeAndWait cannot be called from the event thread itself.
	 */
	@SuppressWarnings("unchecked")
	static <T> T onEdt(Callable<T> c) {
		// The array carries the result out of the Runnable.
		Object[] r = new Object[1];
		try {
			EventQueue.invokeAndWait(() -> {
				try {
					r[0] = c.call();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return (T) r[0];
	}

	@SuppressWarnings("unchecked")
	static <T> T awaitOnEdt(String what, Callable<T> c) throws InterruptedException {
		Object[] r = new Object[1];
		GameRun.await(what, () -> (r[0] = onEdt(c)) != null, 10000);
		return (T) r[0];
	}

	/**
	 * Searches depth-first, each child before that child's own children, and returns the first
	 * component of the type. A null container gives null, so callers can pass a frame that does
	 * not exist yet.
	 */
	static <T extends Component> T find(Container c, Class<T> type) {
		if (c == null)
			return null;
		for (Component k : c.getComponents()) {
			if (type.isInstance(k))
				return type.cast(k);
			if (k instanceof Container) {
				T t = find((Container) k, type);
				if (t != null)
					return t;
			}
		}
		return null;
	}
}
