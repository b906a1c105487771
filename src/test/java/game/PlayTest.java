/*
 * Tests that drive one running game through GameRun as a player would, from the main menu onward.
 * startGame presses Enter once on the main menu and waits until the world is built. Each test then
 * waits in awaitPlaying for the pony to be alive and on the ground, sends keys or mouse buttons,
 * and checks Player.me, World.me, Root and the save files. Game state that must be read or changed
 * on the game thread goes through GameRun.fromGame and onGame. inGame wraps fromGame for use
 * inside awaited conditions. Each test leaves the pony playable for the tests that follow.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

import game.environment.World;
import game.esoteric.Checkpoint;
import game.esoteric.TriggerCube;
import main.GameRun;
import main.GameStateManager;
import main.Scene;
import mechanics.GlobalKeys;
import mechanics.MapData;
import mechanics.SaveState;
import mechanics.editor.Operation.ConstructorInvoker;
import mechanics.editor.Placeable;
import menu.GameOverScreen;
import menu.LoadGameScreen;
import menu.MenuMan;
import menu.PauseScreen;
import util.Triplet;
import util.V3D;

/**
 * Play from the main menu: Start Game, moving the player pony, checkpoints with autosaves and
 * Load Checkpoint, death into the game over screen, swimming and the debug spawn keys.
 */
public class PlayTest {
	/**
	 * Limit passed to GameRun.await for the slower waits: menus opening, reloads and the return to
	 * play. Quick reactions such as a jump or a spawn use 5000 instead.
	 */
	private static final long WAIT = 30000;

	/**
	 * Runs once for the class, so every test shares this one world and depends on the tests before
	 * it leaving the pony alive.
	 */
	@BeforeClass
	public static void startGame() throws Exception {
		GameRun.start();
		// "Start Game" is highlighted on the main menu; its null action leaves the menu, and
		// Scene.init builds the world.
		GameRun.press(KeyEvent.VK_ENTER);
		// isInstancesStarted is checked along with Player.me, so no test sends input before the
		// world objects are running.
		GameRun.await("the world", () -> GameStateManager.getCurrent() == Scene.me && Player.me != null
				&& WorldEditor.me.isInstancesStarted(), 60000);
	}

	/** GameRun.fromGame, for conditions that are awaited. */
	private static <T> T inGame(Callable<T> c) {
		try {
			return GameRun.fromGame(c);
		} catch (Exception e) {
			// Checked exceptions from the game thread are rethrown as AssertionError, so inGame
			// can be called inside lambdas that declare no exceptions.
			throw new AssertionError(e);
		}
	}

	/**
	 * If the top state is the menu manager, the private currentScreen field of MenuMan is read by
	 * reflection. This lets the tests tell the pause, load and game over screens apart. Any other
	 * top state, such as Scene.me, is returned as it is.
	 */
	private static Object screen() {
		Object top = GameStateManager.getCurrent();
		if (!(top instanceof MenuMan))
			return top;
		try {
			Field f = MenuMan.class.getDeclaredField("currentScreen");
			f.setAccessible(true);
			return f.get(top);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Control stays held for the whole press of key and is released afterwards.
	 */
	private static void ctrl(int key) throws Exception {
		GameRun.key(KeyEvent.VK_CONTROL, true);
		GameRun.press(key);
		GameRun.key(KeyEvent.VK_CONTROL, false);
	}

	/**
	 * Precondition for each test's input. isInAir rules out a jump or flight left over from an
	 * earlier test.
	 */
	private static void awaitPlaying() throws Exception {
		GameRun.await("play", () -> GameStateManager.getCurrent() == Scene.me && WorldEditor.me.isInstancesStarted()
				&& !Player.me.isDead() && !Player.me.isInAir(), WAIT);
	}

	@Test
	public void wasdMoveThePonyRelativeToTheCameraAndSpaceJumpsIntoFlight() throws Exception {
		awaitPlaying();
		// Forward is the camera's view direction with its up part removed.
		V3D[] before = GameRun.fromGame(() -> new V3D[] {Player.me.pos.clone(),
				Player.me.pos.clone().sub(Camera.me.pos).z(0).normalize()});
		// W is held for 1000 ms. before[1] is the unit forward direction in the horizontal plane.
		GameRun.hold(1000, KeyEvent.VK_W);
		V3D moved = Player.me.pos.clone().sub(before[0]).z(0);
		// The part of the move along forward must exceed 64 units.
		assertTrue("W moves away from the camera: " + moved, moved.dot(before[1]) > 64);
		// Z crossed with forward gives the horizontal axis across the view. The forward part of
		// the move must be over four times the sideways part: 100 units forward allows at most 25
		// sideways.
		assertTrue("W keeps to the view direction: " + moved, moved.dot(before[1]) > 4 * Math.abs(moved.dot(V3D.Z.createCross(before[1]))));
		// Each tail link must end within 64 units of the pony after the move.
		for (TailLink t : Player.me.tail)
			assertTrue("the tail follows the pony: " + t.pos, t.pos.distance(Player.me.pos) < 64);

		// start[1] is Z crossed with forward, which this test treats as the right of the view.
		V3D[] start = GameRun.fromGame(() -> new V3D[] {Player.me.pos.clone(),
				V3D.Z.createCross(Player.me.pos.clone().sub(Camera.me.pos).z(0).normalize())});
		GameRun.hold(1000, KeyEvent.VK_D);
		V3D side = Player.me.pos.clone().sub(start[0]).z(0);
		// The sideways threshold is 32, half the one used for W.
		assertTrue("D moves to the right of the view: " + side, side.dot(start[1]) > 32);

		awaitPlaying();
		// A tap is expected to give state 8, awaited as the jump. Holding Space for 600 ms during
		// the jump is expected to give state 10, awaited as flight.
		GameRun.press(KeyEvent.VK_SPACE);
		GameRun.await("a jump", () -> Player.me.state == 8, 5000);
		GameRun.hold(600, KeyEvent.VK_SPACE);
		GameRun.await("flight", () -> Player.me.state == 10, 5000);
		// Waits for the landing, so the next test starts on the ground.
		awaitPlaying();
	}

	@Test
	public void leftClickAttacksHoldingItTurnKicksAndRightClickDodges() throws Exception {
		// Each row holds a button mask and a hold time in ms. It pairs by index with states, which
		// lists the two accepted states: a 100 ms left click gives 22 or 26, a 900 ms left hold
		// gives 25, and a 100 ms right click gives 11.
		int[][] cases = {{InputEvent.BUTTON1_DOWN_MASK, 100}, {InputEvent.BUTTON1_DOWN_MASK, 900}, {InputEvent.BUTTON3_DOWN_MASK, 100}};
		int[][] states = {{22, 26}, {25, 25}, {11, 11}};
		for (int i = 0; i < cases.length; i++) {
			awaitPlaying();
			// State 0 is awaited before each press, so the previous case's action has finished.
			GameRun.await("the attack's end", () -> Player.me.state == 0, WAIT);
			int button = cases[i][0];
			// The sleep between press and release sets how long the button is held.
			EventQueue.invokeAndWait(() -> GameRun.robot().mousePress(button));
			Thread.sleep(cases[i][1]);
			EventQueue.invokeAndWait(() -> GameRun.robot().mouseRelease(button));
			int[] expected = states[i];
			GameRun.await("state " + expected[0], () -> Player.me.state == expected[0] || Player.me.state == expected[1], 5000);
		}
	}

	@Test
	public void aCheckpointAutosavesAndLoadCheckpointRestoresItsMapCheckpointAndKeys() throws Exception {
		awaitPlaying();
		// Any existing save directory is renamed aside and restored in finally. The autosaves
		// written here are then the only saves SaveState.loadList sees.
		File saves = new File("save"), aside = new File("save.playTest");
		File map = new File(MapData.DIR + "playTest.dat");
		// The test stops if either file already exists, so the finally block only deletes or
		// renames files this test made.
		assertFalse(aside.exists() || map.exists());
		if (saves.exists())
			assertTrue(saves.renameTo(aside));
		try {
			// A map as the editor saves it: two checkpoints, each behind a linked trigger.
			GameRun.onGame(() -> {
				World.me.rebuildHeightMaps(new MapData("playTest", null, null, MapData.Blur.BLUR_3X3, new V3D(), 128, 128, 5, 8, 8, 1600.0), false);
				Checkpoint[] cps = new Checkpoint[2];
				for (int i = 0; i < 2; i++) {
					// The checkpoints stand at x = 1024 and x = 2048, with y = 0.
					cps[i] = (Checkpoint) place(Checkpoint.class.getConstructor(V3D.class), new V3D(1024 * (i + 1), 0, 0));
					cps[i].setName("PlayCP" + (i + 1));
					cps[i].setParameterValue(Checkpoint.Parameters.KEYS, new String[] {"playKey" + (i + 1)});
					((TriggerCube) place(TriggerCube.class.getConstructor(V3D.class, float.class), new V3D(1024 * (i + 1), 0, 0), 64f)).addLink(cps[i]);
				}
				// The map is saved, the world is emptied with a blank MapData, and the map is then
				// loaded back from the saved file.
				WorldEditor.saveMap("playTest");
				World.me.rebuildHeightMaps(new MapData(), false);
				Root.gotoCheckpoint("playTest", null, Root.CHECKPOINT_LOAD_ABSOLUTE, null);
			});
			assertEquals("playTest", World.me.getCurrentMapData().name);
			for (int i = 0; i < 2; i++) {
				int n = i + 1;
				GameRun.onGame(() -> {
					// Moving the pony to each checkpoint's x, first 1 and then 2, puts it inside
					// that checkpoint's 64-unit trigger cube.
					Player.me.setLocation(new V3D(1024 * n, 0, 24.016));
				});
				GameRun.await("checkpoint " + n, () -> inGame(() -> Root.getCurrentCheckpoint().getName().equals("PlayCP" + n)), 5000);
			}
			// Two autosaves are expected, listed newest first: list[0] is the save made at
			// PlayCP2.
			SaveState[] list = SaveState.loadList();
			assertEquals(2, list.length);
			assertTrue(new File(saves, "autosave.dat").exists() && new File(saves, "autosave2.dat").exists());
			assertEquals("PlayCP2", list[0].checkpointName);
			assertEquals("PlayCP1", list[1].checkpointName);
			assertEquals("playTest", list[0].mapName);
			// A save keeps the keys held on arriving at its checkpoint.
			assertTrue(list[0].keySets.keys.contains("playKey1") && !list[0].keySets.keys.contains("playKey2"));

			// Away from the checkpoint, on another map and with a new key, the save is loaded
			// through the pause screen.
			GameRun.onGame(() -> {
				World.me.rebuildHeightMaps(new MapData(), false);
				Player.me.setLocation(new V3D(-512, 0, 24.016));
				GlobalKeys.addKey("afterSave");
			});
			// Escape opens the pause screen. The three Down presses rely on that screen's order of
			// entries to reach the load entry.
			GameRun.press(KeyEvent.VK_ESCAPE);
			GameRun.await("the pause screen", () -> screen() instanceof PauseScreen, WAIT);
			GameRun.press(KeyEvent.VK_DOWN, KeyEvent.VK_DOWN, KeyEvent.VK_DOWN, KeyEvent.VK_ENTER);
			GameRun.await("the save list", () -> screen() instanceof LoadGameScreen, WAIT);
			// Up, then Enter, picks the save that the next wait expects: the playTest map at
			// PlayCP2.
			GameRun.press(KeyEvent.VK_UP, KeyEvent.VK_ENTER);
			// The menu closes before the save loads, and the checkpoint reached above is a PlayCP2 too:
			// the map is what tells the loaded save. Map and checkpoint are set in one step.
			GameRun.await("the loaded save", () -> GameStateManager.getCurrent() == Scene.me && inGame(() -> "playTest".equals(World.me.getCurrentMapData().name)
					&& "PlayCP2".equals(Root.getCurrentCheckpoint().getName())), WAIT);
			assertEquals("playTest", World.me.getCurrentMapData().name);
			// 2048 is PlayCP2's x, within 1 unit.
			assertEquals(2048, Player.me.pos.x(), 1);
			// playKey2 is held after loading even though the save's key set did not contain it.
			// afterSave, which was added after the save, is gone.
			assertTrue(inGame(() -> GlobalKeys.hasKey("playKey1") && GlobalKeys.hasKey("playKey2") && !GlobalKeys.hasKey("afterSave")));

			// Ctrl+3 goes back to the last checkpoint.
			GameRun.onGame(() -> {
				Player.me.setLocation(new V3D(-512, 0, 24.016));
			});
			ctrl(KeyEvent.VK_3);
			// Ctrl+3 must bring the pony back to PlayCP2's x from x = -512.
			GameRun.await("the reload", () -> Math.abs(Player.me.pos.x() - 2048) < 1, WAIT);
		} finally {
			// listFiles returns null when the save directory is absent, so an empty array is used
			// instead.
			for (File f : saves.listFiles() == null ? new File[0] : saves.listFiles())
				f.delete();
			saves.delete();
			if (aside.exists())
				aside.renameTo(saves);
			map.delete();
			// Deletes the backups playTest.bak1 to .bak9 that saving the map may have left under
			// res/generated.
			for (int i = 1; i < 10; i++)
				new File("res/generated/playTest.bak" + i).delete();
		}
	}

	/** Creates a placeable the way the editor does, so it is part of the map. */
	private static Placeable place(java.lang.reflect.Constructor<?> c, Object... params) throws Exception {
		// The operation is applied directly rather than run through the editor's execute.
		ConstructorInvoker op = new ConstructorInvoker(c, params, true);
		op.apply(WorldEditor.me, true);
		java.util.ArrayList<Triplet<Placeable, java.lang.reflect.Constructor<?>, Object[]>> all = WorldEditor.me.getSelectableObjects();
		// The last entry of the selectable objects is taken to be the object just created.
		return all.get(all.size() - 1).a;
	}

	@Test
	public void deathLeadsToGameOverAndSaveReloadsTheLastCheckpoint() throws Exception {
		awaitPlaying();
		V3D spawn = GameRun.fromGame(() -> {
			// The pony is moved 300 units along x, so that the respawn has to bring it back to the
			// checkpoint. The checkpoint's position is copied for that comparison.
			Player.me.setLocation(Player.me.pos.clone().add(300, 0, 0));
			return Root.getCurrentCheckpoint().pos.clone();
		});
		// Ctrl+Delete is expected to kill the pony.
		ctrl(KeyEvent.VK_DELETE);
		GameRun.await("death", () -> Player.me.isDead(), 5000);
		GameRun.await("the game over screen", () -> screen() instanceof GameOverScreen, WAIT);
		// Enter picks the highlighted entry of the game over screen, which the test expects to
		// reload the last checkpoint.
		GameRun.press(KeyEvent.VK_ENTER);
		GameRun.await("the reload", () -> GameStateManager.getCurrent() == Scene.me && !Player.me.isDead(), WAIT);
		// Life must be full again, and the pony must be back at the checkpoint's x and y within 1
		// unit. z is not checked.
		assertEquals(Player.me.maxLife, Player.me.life, 0);
		assertEquals(spawn.x(), Player.me.pos.x(), 1);
		assertEquals(spawn.y(), Player.me.pos.y(), 1);
	}

	@Test
	public void fallingIntoTheWaterSwims() throws Exception {
		awaitPlaying();
		// Ctrl+H lifts the pony above the default water level of the map, 1600.
		assertEquals(1600, World.me.getWaterZ(), 0);
		// Ctrl+H is held until the pony is more than 200 units above the water at 1600. It is then
		// released, so the pony falls in.
		GameRun.key(KeyEvent.VK_CONTROL, true);
		GameRun.key(KeyEvent.VK_H, true);
		GameRun.await("the lift", () -> Player.me.pos.z() > 1800, 5000);
		GameRun.key(KeyEvent.VK_H, false);
		GameRun.key(KeyEvent.VK_CONTROL, false);
		// State 12 is awaited as swimming.
		GameRun.await("swimming", () -> Player.me.state == 12, WAIT);
		// The pony must be within 64 units of the water level.
		assertEquals(1600, Player.me.pos.z(), 64);
		// Ctrl+3 returns to the checkpoint so the next test starts on land.
		ctrl(KeyEvent.VK_3);
		awaitPlaying();
	}

	@Test
	public void theDebugKeysSpawnAtThePlayer() throws Exception {
		awaitPlaying();
		// Each key pairs by index with the class it is expected to spawn.
		int[] keys = {KeyEvent.VK_R, KeyEvent.VK_T, KeyEvent.VK_K, KeyEvent.VK_I, KeyEvent.VK_P, KeyEvent.VK_J};
		Class<?>[] spawned = {Rain.class, Firefly.class, TankMinion.class, Minion.class, CatMinion.class, Eel.class};
		for (int i = 0; i < keys.length; i++) {
			Class<?> c = spawned[i];
			// Counts the live list before each key, so every spawn must add at least one entity.
			int before = inGame(() -> Scene.getList(c).size());
			ctrl(keys[i]);
			GameRun.await(c.getSimpleName(), () -> inGame(() -> Scene.getList(c).size() > before), 5000);
		}
		// Ctrl+O despawns the enemies in their own ways: the minion, once out of its spawn jump,
		// explodes and can no longer be targeted.
		GameRun.await("a targetable minion", () -> inGame(() -> Scene.getList(Minion.class).stream().anyMatch(m -> mechanics.AttackTarget.isTargetable(m))), 5000);
		ctrl(KeyEvent.VK_O);
		GameRun.await("despawned", () -> inGame(() -> Scene.getList(Minion.class).stream().noneMatch(m -> mechanics.AttackTarget.isTargetable(m))), 5000);
		// Destroys every spawned entity still alive, including the DeadCat entities, and resets
		// the pony's damage. This leaves the world empty of them for later tests.
		GameRun.onGame(() -> {
			for (Class<?> c : new Class<?>[] {Rain.class, Firefly.class, TankMinion.class, Minion.class, CatMinion.class, DeadCat.class, Eel.class})
				for (Object e : Scene.getList(c))
					if (!((Entity) e).isDestroyed())
						((Entity) e).destroy();
			Player.me.resetDamage();
		});
	}
}
