/*
 * Tests that run the game with editorEnabled, open the world editor with Tab, and drive it as a
 * user would. Robot keys and clicks go to the game canvas, and the editor frame's Swing components
 * are found by type and predicate, then clicked or typed into. Swing work runs on the event thread
 * through edt, world changes run on the game thread through GameRun.onGame, and awaits poll editor
 * state until an effect shows. Before each test, every world object is destroyed through one
 * undoable editor operation, so the indices into worldObjects start at 0 in each test. Saves go to
 * MAP and PLAY_MAP, which the AfterClass method deletes with their backups, then restores
 * res/defaultMap.txt.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import game.environment.VolAxisBlock;
import game.environment.Water;
import game.environment.World;
import game.esoteric.Checkpoint;
import game.esoteric.DelayGate;
import gui.typeEditors.TypeEditor;
import main.ClassFinder;
import main.GameRun;
import main.GameStateManager;
import main.Main;
import main.Scene;
import mechanics.editor.Linkable;
import mechanics.editor.Operation.ConstructorInvoker;
import mechanics.editor.Operation.Destroyer;
import mechanics.editor.Operation.InverseConstructorInvoker;
import mechanics.editor.Operation.Reviver;
import mechanics.editor.Placeable;
import util.Triplet;
import util.V3D;

/**
 * The world editor as a user runs it: main.Main editorEnabled, the world, Tab. The keys go to the
 * game window, the mouse to objects drawn on it, and the frame's Swing components are used as a
 * user would click and type into them.
 */
public class WorldEditorTest {
	static final String MAP = "editorTestMap";
	static final String PLAY_MAP = "editorTestPlay";
	/**
	 * The game window's x before Tab. A smaller x afterwards shows the window moved left to make
	 * room for the frame.
	 */
	static int windowXBeforeEditor;
	/**
	 * Contents of res/defaultMap.txt before the tests, or null if the file was absent. Leaving the
	 * editor rewrites this file.
	 */
	static String defaultMapBefore;

	@BeforeClass
	public static void openTheEditor() throws Exception {
		File def = new File("res/defaultMap.txt");
		defaultMapBefore = def.exists() ? new String(Files.readAllBytes(def.toPath())) : null;
		GameRun.start("editorEnabled");
		// Escape on the main menu leads into the world in this run.
		GameRun.press(KeyEvent.VK_ESCAPE);
		GameRun.await("the world", () -> GameStateManager.getCurrent() == Scene.me && WorldEditor.me != null
				&& WorldEditor.me.isInstancesStarted(), 60000);
		windowXBeforeEditor = Main.window.getX();
		openEditor();
		// every save of these tests goes to a map of their own
		edt(() -> {
			// With nothing selected, tab 0 of the parameter tabs is the Map tab. Its first text
			// field is the map's name.
			Container map = (Container) paramTabs().getComponentAt(0);
			type(all(map, JTextField.class).get(0), MAP);
			find(map, AbstractButton.class, b -> b.getText().startsWith("Save")).doClick();
			return null;
		});
		// The name is applied by the Save button, which the first tab's button whose text starts
		// with Save is taken to be.
		GameRun.await("the map named", () -> MAP.equals(World.me.getCurrentMapData().name), 5000);
	}

	@AfterClass
	public static void removeTheFiles() throws Exception {
		for (String m : new String[] {MAP, PLAY_MAP}) {
			new File("res/maps/" + m + ".dat").delete();
			// Each map may have up to WorldEditor.NUM_BACKUPS numbered backups under
			// res/generated.
			for (int i = 1; i <= WorldEditor.NUM_BACKUPS; i++)
				new File("res/generated/" + m + ".bak" + i).delete();
		}
		File def = new File("res/defaultMap.txt");
		// If the file did not exist before, it is deleted; otherwise its old text is written back.
		if (defaultMapBefore == null)
			def.delete();
		else
			Files.write(def.toPath(), defaultMapBefore.getBytes());
	}

	static void openEditor() throws Exception {
		// Tab toggles editing, so it is pressed only while editing is off.
		if (!we().isEditingEnabled()) {
			GameRun.press(KeyEvent.VK_TAB);
			// The frame counts as ready once its class combo box exists.
			GameRun.await("the editor frame", () -> we().isEditingEnabled() && frame() != null && frame().isShowing()
					&& find(frame(), JComboBox.class, b -> true) != null, 30000);
		}
	}

	/** Editing on, the mouse over the game, and no objects in the world. */
	@Before
	public void editingAnEmptyWorld() throws Exception {
		openEditor();
		GameRun.onGame(() -> {
			// Any transformation still in progress is ended before the clear, so no editing step
			// remains open on an object about to be destroyed.
			we().endCurrentTransformation(true);
			// Indices 0 to n-1, covering every object.
			Integer[] all = new Integer[objects().size()];
			for (int i = 0; i < all.length; i++)
				all[i] = i;
			// In an empty world no operation is executed, so no empty step is added to undo.
			if (all.length > 0) {
				Destroyer d = new Destroyer(all);
				// The Destroyer and its Reviver are executed as one step named "clear".
				we().execute(d, new Reviver(d), "clear", true);
			}
		});
		// Mouse at half the canvas width and three quarters of its height.
		Point c = canvasPoint(0.5, 0.75);
		GameRun.mouse(c.x, c.y, false);
	}

	@Test
	public void tabOpensTheEditorBesideTheGameAndTheClassBoxListsEveryPlaceableClass() throws Exception {
		assertTrue("the game window moves left", Main.window.getX() < windowXBeforeEditor);
		// The frame either starts at the game window's right edge or reaches the screen's right
		// edge, within 1 pixel.
		assertTrue("the frame is right of the game window", frame().getX() >= Main.window.getX() + Main.window.getWidth() - 1
				|| frame().getX() + frame().getWidth() >= Main.window.getScreenWidth() - 1);
		// Every Placeable subclass found under package game.
		List<Class<? extends Placeable>> placeable = ClassFinder.getSubclassesIn("game", true, false, Placeable.class);
		assertTrue(placeable.size() > 80);
		List<String> items = edt(() -> {
			JComboBox<?> box = find(frame(), JComboBox.class, b -> true);
			List<String> l = new ArrayList<>();
			for (int i = 0; i < box.getItemCount(); i++)
				l.add((String) box.getItemAt(i));
			return l;
		});
		List<String> names = new ArrayList<>();
		for (Class<?> c : placeable)
			names.add(c.getSimpleName());
		// The combo box must list exactly these simple names, in the same order.
		assertEquals(names, items);
		assertTrue(items.containsAll(Arrays.asList("VolAxisBlock", "Checkpoint", "PythonScript", "RopeBridge", "EnemySpawner")));
	}

	@Test
	public void withoutTheEditorArgTabTogglesTheEditorOnlyWhileF2IsHeld() throws Exception {
		// Main.args is restored in finally, because the other tests rely on editorEnabled.
		Main.args.remove("editorEnabled");
		try {
			GameRun.press(KeyEvent.VK_TAB);
			// A change that must not happen cannot be awaited, so the test waits 300 ms and then
			// checks the state is unchanged.
			Thread.sleep(300);
			assertTrue(we().isEditingEnabled());
			GameRun.key(KeyEvent.VK_F2, true);
			GameRun.press(KeyEvent.VK_TAB);
			GameRun.key(KeyEvent.VK_F2, false);
			GameRun.await("the editor off", () -> !we().isEditingEnabled(), 5000);
			GameRun.press(KeyEvent.VK_TAB);
			Thread.sleep(300);
			assertFalse(we().isEditingEnabled());
			GameRun.key(KeyEvent.VK_F2, true);
			GameRun.press(KeyEvent.VK_TAB);
			GameRun.key(KeyEvent.VK_F2, false);
			// Turning the editor back on must reopen the frame as well.
			GameRun.await("the editor on", () -> we().isEditingEnabled() && !we().editorUI.isFrameClosed(), 5000);
		} finally {
			Main.args.add("editorEnabled");
		}
	}

	@Test
	public void classUIHasATabPerConstructorAndNewOrSpacePlacesTheObjectAtTheCursor() throws Exception {
		chooseClass("Water");
		edt(() -> {
			JTabbedPane tabs = constructorTabs();
			// One tab is expected per public constructor.
			Constructor<?>[] cons = Water.class.getConstructors();
			assertEquals(cons.length, tabs.getTabCount());
			for (int i = 0; i < cons.length; i++) {
				Class<?>[] types = cons[i].getParameterTypes();
				@SuppressWarnings("rawtypes") List<TypeEditor> eds = all((Container) tabs.getComponentAt(i), TypeEditor.class);
				// A leading V3D parameter gets no editor. For example, a (V3D, boolean)
				// constructor gives 1 editor and a (V3D) constructor gives 0.
				assertEquals(types.length - (types.length > 0 && types[0] == V3D.class ? 1 : 0), eds.size());
				// When the second parameter is boolean, its editor is the first one shown.
				if (types.length > 1 && types[1] == boolean.class)
					// @SP.Locked("false") Relative Position: shown, but not editable
					assertFalse(find(eds.get(0), AbstractButton.class, b -> true).isEnabled());
			}
			return null;
		});

		// "new DelayGate" places the object at the cursor; LMB completes the placement
		chooseClass("DelayGate");
		// New objects are appended, so the placed object lands at index before.
		int before = objects().size();
		edt(() -> {
			find((Container) constructorTabs().getSelectedComponent(), AbstractButton.class, b -> b.getText().startsWith("new DelayGate")).doClick();
			return null;
		});
		// INITIAL_PLACEMENT is the mode in which the new object is expected to follow the cursor.
		GameRun.await("the placement", () -> we().currentTransformation == WorldEditor.Trans.INITIAL_PLACEMENT, 5000);
		assertEquals(before + 1, objects().size());
		Placeable placed = objects().get(before).a;
		assertTrue(placed instanceof DelayGate);
		// The object must sit on Cursor3D within 1e-6.
		GameRun.await("the object at the cursor", () -> placed.getPosition().distance(Cursor3D.me.pos) < 1e-6, 5000);
		click(InputEvent.BUTTON1_DOWN_MASK);
		GameRun.await("placement completed", () -> we().currentTransformation == WorldEditor.Trans.NONE, 5000);

		// Space: the same with the values of the class tab's editors (VolAxisBlock(V3D, float scale))
		chooseClass("VolAxisBlock");
		edt(() -> {
			JTabbedPane tabs = constructorTabs();
			// Every tab with exactly one editor is selected and given "24", so the last such tab
			// ends up selected.
			for (int i = 0; i < tabs.getTabCount(); i++) {
				@SuppressWarnings("rawtypes") List<TypeEditor> eds = all((Container) tabs.getComponentAt(i), TypeEditor.class);
				if (eds.size() == 1) {
					tabs.setSelectedIndex(i);
					type(find(eds.get(0), JTextField.class, t -> true), "24");
				}
			}
			return null;
		});
		// Space places a VolAxisBlock using the selected tab's editor values.
		GameRun.press(KeyEvent.VK_SPACE);
		GameRun.await("the second object", () -> objects().size() == before + 2, 5000);
		// Enter completes the placement, just as the left click did above.
		GameRun.press(KeyEvent.VK_ENTER);
		GameRun.await("placement completed", () -> we().currentTransformation == WorldEditor.Trans.NONE, 5000);
		VolAxisBlock block = (VolAxisBlock) objects().get(before + 1).a;
		// The single float 24 must set both the x and the z scale.
		assertEquals(24f, block.getXScale(), 0f);
		assertEquals(24f, block.getZScale(), 0f);
	}

	@Test
	public void mouseAndKeysSelectObjectsAndCtrlFFindsThemByName() throws Exception {
		DelayGate[] g = gates(3);
		rightClickOn(g[0]);
		// A right click replaces the selection with the highlighted object.
		GameRun.await("RMB selects", () -> selected().equals(Arrays.asList(g[0])), 5000);
		GameRun.key(KeyEvent.VK_SHIFT, true);
		rightClickOn(g[2]);
		GameRun.key(KeyEvent.VK_SHIFT, false);
		GameRun.await("Shift+RMB adds", () -> selected().equals(Arrays.asList(g[0], g[2])), 5000);
		// The object added last becomes the pivot.
		assertSame(g[2], we().getPivotObject());
		// A toggles: it clears a selection that is not empty, and selects all visible objects when
		// nothing is selected. The third press clears again before the box select.
		GameRun.press(KeyEvent.VK_A);
		GameRun.await("A clears", () -> selected().isEmpty(), 5000);
		GameRun.press(KeyEvent.VK_A);
		GameRun.await("A selects all visible", () -> selected().size() == 3, 5000);
		GameRun.press(KeyEvent.VK_A);

		// B, then drag a box around the first two
		Point a = screenOf(g[0]), b = screenOf(g[1]);
		GameRun.press(KeyEvent.VK_B);
		// The drag runs from 20 pixels above and left of the two markers to 20 pixels below and
		// right of them. g[2] is left outside the box.
		GameRun.mouse(Math.min(a.x, b.x) - 20, Math.min(a.y, b.y) - 20, false);
		EventQueue.invokeAndWait(() -> GameRun.robot().mousePress(InputEvent.BUTTON1_DOWN_MASK));
		// The 150 ms pause lets the press register before the drag moves.
		Thread.sleep(150);
		GameRun.mouse(Math.max(a.x, b.x) + 20, Math.max(a.y, b.y) + 20, false);
		EventQueue.invokeAndWait(() -> GameRun.robot().mouseRelease(InputEvent.BUTTON1_DOWN_MASK));
		GameRun.await("the box selects", () -> selected().equals(Arrays.asList(g[0], g[1])), 5000);

		// Ctrl+F: the list shows the names that contain the filter text; OK selects the chosen one
		GameRun.onGame(() -> g[2].setName("needle"));
		// Ctrl and F are held together for 150 ms.
		GameRun.hold(150, KeyEvent.VK_CONTROL, KeyEvent.VK_F);
		GameRun.await("the find dialog", () -> findDialog() != null, 5000);
		edt(() -> {
			JDialog d = findDialog();
			JList<?> list = find(d, JList.class, l -> true);
			// Before filtering, all three objects are listed.
			assertEquals(3, list.getModel().getSize());
			// setText alone, without an action event, is expected to filter the list.
			find(d, JTextField.class, f -> true).setText("needl");
			assertEquals(1, list.getModel().getSize());
			// The list holds the objects themselves, so identity can be checked.
			assertSame(g[2], list.getModel().getElementAt(0));
			list.setSelectedIndex(0);
			find(d, AbstractButton.class, o -> o.getText().equals("OK")).doClick();
			return null;
		});
		GameRun.await("the found object selected", () -> selected().equals(Arrays.asList(g[2])), 5000);
	}

	@Test
	public void keysMoveDuplicateExtrudeLinkDeleteAndUndo() throws Exception {
		DelayGate[] g = gates(2);
		// Copies are taken because getPosition returns the live vector, which gates() changes in
		// place.
		V3D start0 = g[0].getPosition().clone(), start1 = g[1].getPosition().clone();
		select(g[0], g[1]);

		// G, X axis, typed 10, Enter; then undo and redo
		GameRun.press(KeyEvent.VK_G, KeyEvent.VK_X, KeyEvent.VK_1, KeyEvent.VK_0, KeyEvent.VK_ENTER);
		// Each gate must move by exactly 10 along x, within 1e-9, and the move must have ended.
		GameRun.await("moved by 10 along x", () -> g[0].getPosition().distance(start0.clone().add(10, 0, 0)) < 1e-9
				&& g[1].getPosition().distance(start1.clone().add(10, 0, 0)) < 1e-9 && idle(), 5000);
		// Ctrl+Z undoes and Ctrl+Y redoes. The final undo leaves both gates back at their starts
		// for the link step.
		ctrl(KeyEvent.VK_Z);
		GameRun.await("undone", () -> g[0].getPosition().distance(start0) < 1e-9, 5000);
		ctrl(KeyEvent.VK_Y);
		GameRun.await("redone", () -> g[0].getPosition().distance(start0.clone().add(10, 0, 0)) < 1e-9, 5000);
		ctrl(KeyEvent.VK_Z);
		GameRun.await("undone", () -> g[0].getPosition().distance(start0) < 1e-9, 5000);

		// L: link the pivot (g[1]) to the highlighted object
		select(g[1]);
		GameRun.press(KeyEvent.VK_L);
		Point p = screenOf(g[0]);
		GameRun.mouse(p.x, p.y, false);
		// The highlight is awaited before Enter, so the link goes to g[0].
		GameRun.await("highlight", () -> we().getHighlightedObject() == g[0], 5000);
		GameRun.press(KeyEvent.VK_ENTER);
		GameRun.await("linked", () -> Arrays.asList(g[1].getLinks()).equals(Arrays.asList(g[0])), 5000);

		// Shift+D: copies, the link remapped to the copy, then moved
		select(g[0], g[1]);
		GameRun.hold(150, KeyEvent.VK_SHIFT, KeyEvent.VK_D);
		// The copies are appended, giving 4 objects, and they start moving with the mouse until
		// Enter.
		GameRun.await("duplicated", () -> objects().size() == 4 && we().currentTransformation == WorldEditor.Trans.TRANSLATION, 5000);
		GameRun.press(KeyEvent.VK_ENTER);
		GameRun.await("idle", WorldEditorTest::idle, 5000);
		// The copies sit at indices 2 and 3, in the order of their originals.
		DelayGate c0 = (DelayGate) objects().get(2).a, c1 = (DelayGate) objects().get(3).a;
		assertEquals(Arrays.asList(c0, c1), selected());
		// c1's link points to the copy c0, not to g[0].
		assertEquals(Arrays.asList(c0), Arrays.asList(c1.getLinks()));
		// The constructor stored for the copy is DelayGate's own.
		assertEquals(DelayGate.class, objects().get(2).b.getDeclaringClass());

		// Shift+E: copies again, and each original links to its copy
		select(c0);
		GameRun.hold(150, KeyEvent.VK_SHIFT, KeyEvent.VK_E);
		// The extruded copy is appended as the fifth object.
		GameRun.await("extruded", () -> objects().size() == 5, 5000);
		GameRun.press(KeyEvent.VK_ENTER);
		DelayGate e0 = (DelayGate) objects().get(4).a;
		assertEquals(Arrays.asList(e0), Arrays.asList(c0.getLinks()));

		// X deletes; undo brings the objects back in their places with their links
		select(g[0], g[1]);
		GameRun.press(KeyEvent.VK_X);
		// Deleting g[0] and g[1] leaves 3 objects.
		GameRun.await("deleted", () -> objects().size() == 3 && g[0].isDestroyed() && g[1].isDestroyed(), 5000);
		ctrl(KeyEvent.VK_Z);
		GameRun.await("revived", () -> objects().size() == 5 && !g[0].isDestroyed(), 5000);
		// Undo puts the revived objects back at indices 0 and 1, with their link and their
		// selection.
		assertSame(g[0], objects().get(0).a);
		assertSame(g[1], objects().get(1).a);
		assertEquals(Arrays.asList(g[0]), Arrays.asList(g[1].getLinks()));
		assertEquals(Arrays.asList(g[0], g[1]), selected());
	}

	@Test
	public void rAndSRotateAndScaleByTypedAmounts() throws Exception {
		// A null position places the object at the pony.
		Checkpoint cp = place(Checkpoint.class, null);
		VolAxisBlock b = place(VolAxisBlock.class, null);
		select(cp);
		// R, then Z, then 90 turns the checkpoint a quarter turn about z, so its x vector becomes
		// Y.
		GameRun.press(KeyEvent.VK_R, KeyEvent.VK_Z, KeyEvent.VK_9, KeyEvent.VK_0, KeyEvent.VK_ENTER);
		GameRun.await("turned 90 degrees about z", () -> cp.getXVector().distance(V3D.Y) < 1e-6 && idle(), 5000);
		select(b);
		float s = b.getXScale();
		GameRun.press(KeyEvent.VK_S, KeyEvent.VK_2, KeyEvent.VK_ENTER);
		// S, then 2, must double both scales exactly, since doubling a float loses nothing.
		GameRun.await("twice the size", () -> b.getXScale() == 2 * s && b.getZScale() == 2 * s && idle(), 5000);
		ctrl(KeyEvent.VK_Z);
		GameRun.await("undone", () -> b.getXScale() == s, 5000);
	}

	@Test
	public void parameterTabsChangeThePivotAndEachChangeCanBeUndone() throws Exception {
		VolAxisBlock b = place(VolAxisBlock.class, null);
		select(b);
		V3D start = b.getPosition().clone();
		// With an object selected, tab 0 is Loc and tab 5 is enabled for a block.
		GameRun.await("the Loc tab", () -> edt(() -> paramTabs().getTitleAt(0).equals("Loc") && paramTabs().isEnabledAt(5)), 5000);
		assertFalse("a block has no links", edt(() -> paramTabs().isEnabledAt(6)));

		// Loc: type x
		edt(() -> {
			paramTabs().setSelectedIndex(0);
			// name, then x, y, z
			type(all((Container) paramTabs().getComponentAt(0), JTextField.class).get(1), "12.5");
			return null;
		});
		// x must be exactly 12.5 while y stays unchanged.
		GameRun.await("moved", () -> b.getPosition().x() == 12.5 && b.getPosition().y() == start.y() && idle(), 5000);
		ctrl(KeyEvent.VK_Z);
		GameRun.await("undone", () -> b.getPosition().distance(start) < 1e-9, 5000);
		// After undo, the x field must show the old x as Double.toString prints it.
		GameRun.await("the field follows", () -> edt(() -> all((Container) paramTabs().getComponentAt(0), JTextField.class).get(1).getText()
				.equals(Double.toString(start.x()))), 5000);

		// Colour
		float[] colour = b.getColor().clone();
		edt(() -> {
			paramTabs().setSelectedIndex(5);
			// Colour is typed as four comma-separated floats.
			type(find((Container) paramTabs().getComponentAt(5), JTextField.class, t -> true), "0.5, 0.25, 1.0, 1.0");
			return null;
		});
		GameRun.await("coloured", () -> Arrays.equals(new float[] {0.5f, 0.25f, 1f, 1f}, b.getColor()), 5000);
		ctrl(KeyEvent.VK_Z);
		GameRun.await("undone", () -> Arrays.equals(colour, b.getColor()), 5000);

		// Custom: the delay of a DelayGate
		DelayGate g = gates(1)[0];
		select(g);
		// Value before the change, to compare against after undo.
		Object delay = g.getParameterValue(DelayGate.Parameters.DELAY);
		// For a DelayGate, Custom tab 7 is enabled and Colour tab 5 is not.
		GameRun.await("the Custom tab", () -> edt(() -> paramTabs().isEnabledAt(7) && !paramTabs().isEnabledAt(5)), 5000);
		edt(() -> {
			paramTabs().setSelectedIndex(7);
			type(find((Container) paramTabs().getComponentAt(7), JTextField.class, t -> true), "7");
			return null;
		});
		// The typed "7" must be stored as the Integer 7.
		GameRun.await("custom value", () -> g.getParameterValue(DelayGate.Parameters.DELAY).equals(7), 5000);
		ctrl(KeyEvent.VK_Z);
		GameRun.await("undone", () -> g.getParameterValue(DelayGate.Parameters.DELAY).equals(delay), 5000);
	}

	@Test
	public void aSavedMapLoadsBackEqualAndAMergeRenamesClashingNames() throws Exception {
		DelayGate[] g = gates(3);
		GameRun.onGame(() -> {
			// Links 0→1, 0→2 and 2→1, so the save must keep both link order and link targets.
			g[0].addLink(g[1]);
			g[0].addLink(g[2]);
			g[2].addLink(g[1]);
			g[1].setParameterValue(DelayGate.Parameters.DELAY, 33);
			g[2].setName("third");
			// The map is saved twice, so the second save finds the first save's file. A .bak1
			// backup is expected afterwards.
			WorldEditor.saveMap(MAP);
			WorldEditor.saveMap(MAP);
		});
		assertTrue(new File("res/maps/" + MAP + ".dat").exists());
		assertTrue("a backup", new File("res/generated/" + MAP + ".bak1").exists());
		List<String> saved = describe();

		// Without merge, loading replaces the world: the old objects are destroyed and the loaded
		// ones must describe the same.
		GameRun.onGame(() -> assertTrue(WorldEditor.loadMap(MAP, false)));
		assertTrue(g[0].isDestroyed());
		assertEquals(saved, describe());

		// A merge appends a second copy of the map's three objects.
		GameRun.onGame(() -> assertTrue(WorldEditor.loadMap(MAP, true)));
		List<String> merged = describe();
		assertEquals(6, merged.size());
		assertEquals(saved, merged.subList(0, 3));
		List<String> names = new ArrayList<>();
		for (Triplet<Placeable, Constructor<?>, Object[]> t : objects())
			names.add(t.a.getName());
		assertEquals("names stay unique", 6, new LinkedHashSet<>(names).size());
		// The merged "third" must be renamed with a suffix starting "third_".
		assertTrue(names.get(5), names.get(5).startsWith("third_"));
		// the merged links point to the merged objects
		assertSame(objects().get(4).a, ((Linkable) objects().get(5).a).getLinks()[0]);
	}

	/** An object of a map saved before VERSION_004. */
	public static class OldSaved {
		/**
		 * gone comes before kept, so a failed read of gone must not shift the bytes read for kept.
		 */
		Object gone = new Gone();
		int kept = 7;
	}

	public static class Gone {
		int x = 1000;
	}

	@Test
	public void anOldFormatFieldThatCantBeReadFailsTheReadInsteadOfShiftingTheFieldsAfterIt() {
		// written by a build that registered Gone under an ID, which this build doesn't know
		Kryo old = WorldEditor.getKryo(false, false);
		// Only the writing Kryo registers Gone, under ID 100.
		old.register(Gone.class, 100);
		Output out = new Output(256);
		old.writeObject(out, new OldSaved());
		try {
			// If the read succeeds, the test fails and reports the value read for kept.
			fail("read kept as " + WorldEditor.getKryo(false, false).readObject(new Input(out.toBytes()), OldSaved.class).kept);
		} catch (KryoException e) {
			// The error must name the unregistered ID 100.
			assertTrue(e.getMessage(), e.getMessage().contains("unregistered class ID: 100"));
		}
	}

	@Test
	public void ctrlSSavesTheMapTabAndLeavingTheEditorPlayTestsFromTheInitialCheckpoint() throws Exception {
		// The checkpoint stands 300, 200 and 50 units away from the pony.
		Checkpoint cp = place(Checkpoint.class, Player.me.pos.clone().add(300, 200, 50));
		GameRun.onGame(() -> cp.setName("start"));
		// the Map tab lists the checkpoints when it comes back, as the selection is cleared
		select(cp);
		select();
		edt(() -> {
			JTabbedPane tabs = paramTabs();
			// With nothing selected, tab 0 must be the Map tab.
			assertEquals("Map", tabs.getTitleAt(0));
			Container map = (Container) tabs.getComponentAt(0);
			JTextField name = all(map, JTextField.class).get(0);
			type(name, PLAY_MAP);
			// boxes: height map (the images in res/maps), blur, initial checkpoint
			List<JComboBox> boxes = all(map, JComboBox.class);
			boxes.get(0).setSelectedItem("flat.png");
			boxes.get(2).setSelectedItem("start");
			// no water
			find(map, JCheckBox.class, b -> true).doClick();
			return null;
		});
		GameRun.await("initial checkpoint and water", () -> "start".equals(World.me.getCurrentMapData().initialCheckpointName)
				&& World.me.getWaterZ() == null, 5000);
		// Ctrl+S applies the rest of the form (name, height map) and saves
		ctrl(KeyEvent.VK_S);
		// The saved file is awaited, because Ctrl+S works through key input.
		GameRun.await("saved", () -> new File("res/maps/" + PLAY_MAP + ".dat").exists(), 5000);
		assertEquals(PLAY_MAP, World.me.getCurrentMapData().name);
		assertEquals("flat.png", World.me.getCurrentMapData().mapFileName);
		assertNotNull(World.me.getCurrentHeightMapGrid());

		// Leaving the editor starts play on the saved map.
		GameRun.press(KeyEvent.VK_TAB);
		GameRun.await("play", () -> !we().isEditingEnabled() && we().isInstancesStarted(), 30000);
		// The editor must write PLAY_MAP into res/defaultMap.txt.
		assertEquals(PLAY_MAP, new String(Files.readAllBytes(new File("res/defaultMap.txt").toPath())).trim());
		// The pony must start within 64 units of the initial checkpoint "start".
		assertTrue("the player starts at the checkpoint", Player.me.pos.distance(cp.getPosition()) < 64);
		GameRun.await("the frame closes", () -> we().editorUI.isFrameClosed(), 5000);
	}

	// ---------------------------------------------------------------- helpers

	static WorldEditor we() {
		return WorldEditor.me;
	}

	static List<Triplet<Placeable, Constructor<?>, Object[]>> objects() {
		// Each entry holds an object, the constructor that made it, and that constructor's
		// arguments.
		return we().worldObjects;
	}

	static JFrame frame() {
		return we().editorUI.getFrame();
	}

	/**
	 * Awaits use this to know a transformation has finished.
	 */
	static boolean idle() {
		return we().currentTransformation == WorldEditor.Trans.NONE;
	}

	static List<Placeable> selected() {
		List<Placeable> l = new ArrayList<>();
		// Follows the order of selectedIndices, iterating over a copy of that set.
		for (Integer i : new ArrayList<>(we().selectedIndices))
			l.add(objects().get(i).a);
		return l;
	}

	/** Class, name, position, links and custom values of every object. */
	static List<String> describe() {
		List<String> l = new ArrayList<>();
		for (Triplet<Placeable, Constructor<?>, Object[]> t : objects()) {
			StringBuilder b = new StringBuilder(t.a.getClass().getSimpleName() + " " + t.a.getName() + " " + t.a.getPosition());
			if (t.a instanceof Linkable)
				for (Linkable k : ((Linkable) t.a).getLinks())
					b.append(" ->").append(objects().indexOf(find(k)) % 3);
			if (t.a instanceof DelayGate)
				b.append(" delay=").append(((DelayGate) t.a).getParameterValue(DelayGate.Parameters.DELAY));
			// Removes "_000" followed by one digit from the text, so names given a suffix of that
			// form compare equal to their originals.
			l.add(b.toString().replaceAll("_000\\d", ""));
		}
		return l;
	}

	/**
	 * Matches by identity and returns null when k is not in the world.
	 */
	static Triplet<Placeable, Constructor<?>, Object[]> find(Linkable k) {
		for (Triplet<Placeable, Constructor<?>, Object[]> t : objects())
			if (t.a == k)
				return t;
		return null;
	}

	static <T> T edt(Callable<T> c) {
		// The one-element arrays carry the result and any throwable out of the lambda.
		Object[] r = new Object[1];
		Throwable[] t = new Throwable[1];
		try {
			EventQueue.invokeAndWait(() -> {
				try {
					r[0] = c.call();
				} catch (Throwable e) {
					t[0] = e;
				}
			});
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// An Error such as a failed assertion is rethrown unchanged, so the test failure keeps its
		// message. Anything else is wrapped in a RuntimeException.
		if (t[0] instanceof Error)
			throw (Error) t[0];
		if (t[0] != null)
			throw new RuntimeException(t[0]);
		@SuppressWarnings("unchecked")
		T v = (T) r[0];
		return v;
	}

	/** n DelayGates side by side in front of the camera. */
	static DelayGate[] gates(int n) throws Exception {
		DelayGate[] g = new DelayGate[n];
		for (int i = 0; i < n; i++)
			g[i] = place(DelayGate.class, null);
		GameRun.onGame(() -> {
			for (int i = 0; i < n; i++) {
				// along the screen's horizontal axis through the player
				g[i].getPosition().set(Player.me.pos).add(Camera.me.y, (i - (n - 1) / 2.0) * 48);
				// The vector was changed in place, so the object is told its position changed.
				g[i].transformationChanged(Placeable.CHANGE_POSITION);
			}
		});
		return g;
	}

	/** Creates an object through the editor's own undoable operation, unselected. */
	@SuppressWarnings("unchecked")
	static <T extends Placeable> T place(Class<T> c, V3D pos) throws Exception {
		Object[] r = new Object[1];
		GameRun.onGame(() -> {
			ConstructorInvoker op = new ConstructorInvoker(c.getConstructor(V3D.class),
					new Object[] {pos == null ? Player.me.pos.clone() : pos}, true);
			// Executed with its inverse, so the creation can be undone like any editor step.
			assertTrue(we().execute(op, new InverseConstructorInvoker(op), "placed", true));
			r[0] = op.getCreatedObject(false).a;
		});
		return (T) r[0];
	}

	static void select(Placeable... p) throws Exception {
		GameRun.onGame(() -> {
			// Insertion order keeps the objects in argument order. Calling select with no
			// arguments clears the selection.
			LinkedHashSet<Integer> s = new LinkedHashSet<>();
			for (Placeable x : p)
				for (int i = 0; i < objects().size(); i++)
					if (objects().get(i).a == x)
						s.add(i);
			we().setSelectedIndices(s, true, true);
		});
	}

	static void chooseClass(String name) throws Exception {
		edt(() -> {
			find(frame(), JComboBox.class, b -> true).setSelectedItem(name);
			return null;
		});
		// The class counts as chosen once a constructor tab shows the "new <name>[Space]" button.
		GameRun.await(name + " tabs", () -> edt(() -> find(constructorTabs(), AbstractButton.class,
				b -> b.getText().equals("new " + name + "[Space]")) != null), 5000);
	}

	static JTabbedPane constructorTabs() {
		// The two tabbed panes are told apart by the title of their first tab.
		return find(frame(), JTabbedPane.class, t -> t.getTabCount() > 0 && !t.getTitleAt(0).equals("Loc") && !t.getTitleAt(0).equals("Map"));
	}

	static JTabbedPane paramTabs() {
		// The parameter tabs start with Loc when an object is selected and with Map when none is.
		return find(frame(), JTabbedPane.class, t -> t.getTabCount() > 0 && (t.getTitleAt(0).equals("Loc") || t.getTitleAt(0).equals("Map")));
	}

	static JDialog findDialog() {
		// Finds the showing dialog titled "Find object", or returns null.
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing() && "Find object".equals(((JDialog) w).getTitle()))
				return (JDialog) w;
		return null;
	}

	/** Types the text into the field and presses Enter. */
	static void type(JTextField f, String text) {
		f.setText(text);
		// Fires the field's action listeners, as pressing Enter in the field would.
		f.postActionEvent();
	}

	static <T> T find(Container c, Class<T> type, Predicate<T> p) {
		// Returns the first match in depth-first order, or null.
		List<T> l = all(c, type);
		for (T t : l)
			if (p.test(t))
				return t;
		return null;
	}

	static <T> List<T> all(Container c, Class<T> type) {
		List<T> l = new ArrayList<>();
		collect(c, type, l);
		return l;
	}

	private static <T> void collect(Component c, Class<T> type, List<T> l) {
		// Each component is added before its children, so a container precedes its contents.
		if (type.isInstance(c))
			l.add(type.cast(c));
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents())
				collect(k, type, l);
	}

	static Point canvasPoint(double fx, double fy) {
		Component c = (Component) Main.canvas;
		Point o = c.getLocationOnScreen();
		// Converts fractions of the canvas size to screen pixels. For a canvas of 800 by 600 at
		// (100, 50), the fractions (0.5, 0.75) give (500, 500).
		return new Point(o.x + (int) (c.getWidth() * fx), o.y + (int) (c.getHeight() * fy));
	}

	/** Where the object's marker is drawn on the screen. */
	static Point screenOf(Placeable p) throws Exception {
		V3D v = new V3D();
		// Projects the position to canvas pixels on the game thread.
		GameRun.onGame(() -> Scene.particlePosition(p.getPosition(), v, 0f));
		Point o = ((Component) Main.canvas).getLocationOnScreen();
		return new Point(o.x + (int) Math.round(v.x()), o.y + (int) Math.round(v.y()));
	}

	static void rightClickOn(Placeable p) throws Exception {
		Point s = screenOf(p);
		GameRun.mouse(s.x, s.y, false);
		// The highlight is awaited so the click lands on p.
		GameRun.await("highlight", () -> we().getHighlightedObject() == p, 5000);
		click(InputEvent.BUTTON3_DOWN_MASK);
	}

	static void click(int buttonMask) throws Exception {
		// Each press and each release is followed by 120 ms.
		EventQueue.invokeAndWait(() -> GameRun.robot().mousePress(buttonMask));
		Thread.sleep(120);
		EventQueue.invokeAndWait(() -> GameRun.robot().mouseRelease(buttonMask));
		Thread.sleep(120);
	}

	static void ctrl(int key) throws InterruptedException {
		// Control and key are held together for 150 ms.
		GameRun.hold(150, KeyEvent.VK_CONTROL, key);
	}
}
