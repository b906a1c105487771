/*
 * Plays level logic through the running game. The game is started once per class, and before each
 * test the editor's map is emptied and play-tested. Each test then places objects through the
 * editor's ConstructorInvoker, links them and play-tests again. Work that touches the world runs
 * on the game thread through GameRun.onGame, while the test thread moves the player, hits targets
 * or presses keys and waits with GameRun.await for the outcome. Outcomes are mostly read from
 * GlobalKeys, where KeySetter objects at the end of each chain record that a message arrived. The
 * fields carry objects from the game-thread lambdas to those waits.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import game.environment.VolZPlane;
import game.environment.World;
import game.esoteric.Checkpoint;
import game.esoteric.DelayGate;
import game.esoteric.EnemySpawner;
import game.esoteric.EnemySpawner.SpawnableEnemies;
import game.esoteric.FilterGate;
import game.esoteric.KeySetter;
import game.esoteric.NotGate;
import game.esoteric.ScenarioSpawner;
import game.esoteric.ScenarioSpawner.Scenario;
import game.esoteric.TriggerCube;
import graphics.MatrixStack;
import main.GameRun;
import main.GameStateManager;
import main.Scene;
import mechanics.GlobalKeys;
import mechanics.books.BookCollection;
import mechanics.editor.Customizable;
import mechanics.editor.Linkable.DefaultMessage;
import mechanics.editor.Operation.ConstructorInvoker;
import mechanics.editor.Operation.Destroyer;
import mechanics.editor.Placeable;
import mechanics.sketching.PencilEvent;
import mechanics.sketching.ToolEvent;
import menu.BooksScreen;
import menu.MenuMan;
import menu.PauseScreen;
import util.Triplet;
import util.V3D;

/**
 * Level logic as a map builds it: objects placed and linked as the editor does, then play-tested
 * from the map's start.
 */
public class LevelObjectLogicTest {

	/**
	 * Runs once for the whole class; it waits up to 30 s until the scene is the current state and
	 * a player exists.
	 */
	@BeforeClass
	public static void enterTheWorld() throws Exception {
		GameRun.start();
		GameRun.press(KeyEvent.VK_ESCAPE);
		GameRun.await("the world", () -> GameStateManager.getCurrent() == Scene.me && Player.me != null, 30000);
	}

	/** Each test starts on an empty map, the player standing still at p. */
	@Before
	public void clearTheMap() throws Exception {
		// Loads the current map into the editor and destroys every selectable object in one
		// Destroyer, indices 0 to n-1. The play-test then restarts the empty map from its
		// checkpoint.
		GameRun.onGame(() -> {
			WorldEditor.spawnMap(World.me.getCurrentMapData().name, true);
			List<Triplet<Placeable, Constructor<?>, Object[]>> all = WorldEditor.me.getSelectableObjects();
			Integer[] indices = new Integer[all.size()];
			for (int i = 0; i < indices.length; i++)
				indices[i] = i;
			new Destroyer(indices).apply(WorldEditor.me);
			playTest();
			// A copy, so that later moves of the player leave the reference point unchanged.
			p = Player.me.pos.clone();
		});
	}

	/**
	 * Fields rather than locals, because the lambdas run on the game thread and must assign them.
	 */
	V3D p;
	TriggerCube trigger;
	Checkpoint checkpoint;
	DelayGate delay;
	CastleDoor door, leverDoor;
	TimedLever lever, jammedLever;
	FilterGate failFilter;
	KeySetter keySetter;
	EnemySpawner enemySpawner;
	ScenarioSpawner scenarioSpawner;
	BlockingCurseDiagram diagram;
	NotGate not;
	Blob blob;

	@Test
	public void triggersLeversGatesAndCheckpointsPassTheirMessagesToDoors() throws Exception {
		File saves = new File("save");
		// Records whether a save folder already existed, so that the cleanup below deletes it only
		// when this test created it.
		boolean hadSaves = saves.exists();
		GameRun.onGame(() -> {
			// The chains built here are: trigger to checkpoint to delay to door; lever to
			// leverDoor; and jammedLever to both door and failFilter, then to the not gate and the
			// key setter. The objects are spread far enough apart that the player reaches only the
			// trigger.
			trigger = place(TriggerCube.class, p.clone().add(0, 200, 0), 48f);
			checkpoint = place(Checkpoint.class, p.clone().add(0, 300, 0));
			delay = place(DelayGate.class, p.clone().add(0, 350, 0));
			door = place(CastleDoor.class, p.clone().add(400, 0, 0));
			lever = place(TimedLever.class, p.clone().add(0, -300, 0));
			leverDoor = place(CastleDoor.class, p.clone().add(-400, 0, 0));
			jammedLever = place(TimedLever.class, p.clone().add(0, -400, 0));
			failFilter = place(FilterGate.class, p.clone().add(0, -450, 0));
			not = place(NotGate.class, p.clone().add(0, -475, 0));
			keySetter = place(KeySetter.class, p.clone().add(0, -500, 0), "jammed");
			setParameter(delay, "DELAY", 10);
			setParameter(lever, "DELAY", 20);
			// The filter passes only TriggerFail, so the jammed lever's FAIL is the one message
			// that can reach the not gate.
			setParameter(failFilter, "PASS", DefaultMessage.TriggerFail);
			trigger.addLink(checkpoint);
			checkpoint.addLink(delay);
			delay.addLink(door);
			lever.addLink(leverDoor);
			jammedLever.addLink(door);
			jammedLever.addLink(failFilter);
			failFilter.addLink(not);
			not.addLink(keySetter);
			// Nothing placed runs before this play-test starts it.
			playTest();
		});
		// The door must start closed, or its opening below would prove nothing.
		assertTrue(door.isBarrier());
		try {
			// Walking into the trigger: its ON reaches the checkpoint, which saves and hands it on
			// through the delay gate to the door.
			GameRun.onGame(() -> Player.me.setLocation(trigger.pos.clone()));
			GameRun.await("the door to open", () -> !door.isBarrier(), 10000);
			assertSame(checkpoint, Root.getCurrentCheckpoint());
			assertTrue(new File(saves, "autosave.dat").exists());
		} finally {
			if (!hadSaves) {
				for (File f : saves.listFiles())
					f.delete();
				saves.delete();
			}
		}

		// A hit on the lever opens its door until the lever's delay runs out.
		GameRun.onGame(() -> lever.target.hit(3, new V3D(), 1));
		GameRun.await("the lever's door to open", () -> !leverDoor.isBarrier(), 5000);
		GameRun.await("the lever's door to close again", leverDoor::isBarrier, 10000);

		// A lever whose door is already open jams and sends FAIL, which the filter lets through
		// and the not gate turns into an ON.
		assertFalse(GlobalKeys.hasKey("jammed"));
		GameRun.onGame(() -> jammedLever.target.hit(3, new V3D(), 1));
		GameRun.await("the FAIL of the jammed lever", () -> GlobalKeys.hasKey("jammed"), 5000);
		// The jam left the door open.
		assertFalse(door.isBarrier());
	}

	@Test
	public void spawnersBringTheirEnemiesAndScenarios() throws Exception {
		// Failures are collected rather than thrown, so that every enemy type and scenario is
		// tried in one run.
		List<String> failures = new ArrayList<>();
		// Indexed by SpawnableEnemies ordinal, so it must follow the enum's declaration order.
		// TankMinion appears twice, and the check below tells the two apart by the armored flag.
		Class<?>[] enemies = {Minion.class, TankMinion.class, TankMinion.class, DaftMinion.class, CatMinion.class, Firefly.class};
		for (SpawnableEnemies type : SpawnableEnemies.values()) {
			// Called directly to reset the map between spawn types, since @Before runs only once
			// per test.
			clearTheMap();
			// The player stands in a trigger linked to the spawner
			GameRun.onGame(() -> {
				// The trigger sits at p, so the player already stands inside it when the play-test
				// starts.
				trigger = place(TriggerCube.class, p, 48f);
				enemySpawner = place(EnemySpawner.class, p.clone().add(256, 0, 0), type);
				keySetter = place(KeySetter.class, p.clone().add(0, 300, 0), "spawned" + type);
				trigger.addLink(enemySpawner);
				enemySpawner.addLink(keySetter);
				playTest();
			});
			try {
				GameRun.await(type + " to spawn", () -> enemySpawner.getSpawnedEnemy() != null, 5000);
				Entity enemy = (Entity) enemySpawner.getSpawnedEnemy();
				assertSame(enemies[type.ordinal()], enemy.getClass());
				if (enemy instanceof TankMinion)
					assertEquals(type == SpawnableEnemies.ArmoredTankMinion, ((TankMinion) enemy).armored);
				assertTrue("the spawner passes its ON on", GlobalKeys.hasKey("spawned" + type));
				// Lets the enemy run for 60 steps before it is sent away, so that errors in its
				// step show up here.
				steps(60);
				// Sends OFF as if it came from the trigger, which must make the spawner remove its
				// enemy.
				GameRun.onGame(() -> enemySpawner.push(trigger, DefaultMessage.TriggerOff));
				GameRun.await(type + " to despawn", enemy::isDestroyed, 10000);
			} catch (Throwable e) {
				failures.add(type + ": " + LevelObjectPlacementTest.trace(e));
			}
		}
		// Indexed by Scenario ordinal, so it must follow the enum's declaration order.
		Class<?>[] bosses = {Melinda.class, Rotor.class, GameMaster.class, Crab.class, EvilTire.class, Gunlegs.class,
				Mitrailleuse.class, EvilTree.class, MinionPegasus.class};
		for (Scenario scenario : Scenario.values()) {
			clearTheMap();
			GameRun.onGame(() -> {
				trigger = place(TriggerCube.class, p, 48f);
				scenarioSpawner = place(ScenarioSpawner.class, p.clone().add(512, 0, 0), scenario);
				trigger.addLink(scenarioSpawner);
				playTest();
			});
			try {
				GameRun.await(scenario + " to spawn", scenarioSpawner::isSpawned, 5000);
				// The first scene instance of the expected boss class, or null when none is
				// present.
				Entity boss = find(bosses[scenario.ordinal()]);
				assertNotNull(scenario + " brings a " + bosses[scenario.ordinal()].getSimpleName(), boss);
				steps(60);
				GameRun.onGame(() -> scenarioSpawner.push(trigger, DefaultMessage.TriggerOff));
				GameRun.await(scenario + " to despawn", boss::isDestroyed, 10000);
			} catch (Throwable e) {
				failures.add(scenario + ": " + LevelObjectPlacementTest.trace(e));
			}
		}
		// The message lists every collected failure, one per line.
		assertTrue(String.join("\n", failures), failures.isEmpty());
	}

	@Test
	public void documentsBlobsAndCurseDiagramsFillTheBestiary() throws Exception {
		GameRun.onGame(() -> {
			// The document and the blob share one spot, so a single move of the player collects
			// both.
			place(Document.class, p.clone().add(0, 200, 0), "Bestiary", "bestiaryHydrogen");
			blob = place(Blob.class, p.clone().add(0, 200, 0));
			// The diagram's OFF goes through the not gate, which turns it into an ON for the key
			// setter, so the "shattered" key marks that the diagram sent OFF.
			diagram = place(BlockingCurseDiagram.class, p.clone().add(64, 200, 0), "bestiaryHydrogen");
			not = place(NotGate.class, p.clone().add(0, 250, 0));
			keySetter = place(KeySetter.class, p.clone().add(0, 300, 0), "shattered");
			diagram.addLink(not);
			not.addLink(keySetter);
			playTest();
		});
		// No blob from the YBLOB keyset is counted before the pickup.
		assertEquals(0, GlobalKeys.getKeySetSize(Blob.YBLOB_KEYSET));

		// Coming near the document collects it and opens the books screen at its page
		GameRun.onGame(() -> Player.me.setLocation(blob.pos.clone()));
		GameRun.await("the books screen", () -> screen() instanceof BooksScreen, 10000);
		Object screen = screen();
		// The books screen keeps its state in private fields, read here by reflection.
		Object book = field(screen, "configuring");
		assertEquals("Bestiary", ((mechanics.books.Book) field(book, "book")).getName());
		assertTrue(GlobalKeys.hasKey("Bestiary") && GlobalKeys.hasKey("bestiaryHydrogen"));
		GameRun.await("the page to slide in", () -> (Boolean) field(screen, "sliding") == false, 10000);
		// The document's page is page 1 of the book.
		assertEquals(1, field(book, "currentPage"));
		GameRun.press(KeyEvent.VK_ESCAPE);
		GameRun.await("the game", () -> GameStateManager.getCurrent() == Scene.me, 10000);

		// The blob was picked up on the way and counts in the pause screen
		assertEquals(1, Blob.getUnusedBlobCount());
		// Escape opens the pause screen, and a second escape returns to the game.
		GameRun.press(KeyEvent.VK_ESCAPE);
		GameRun.await("the pause screen", () -> screen() instanceof PauseScreen, 10000);
		GameRun.press(KeyEvent.VK_ESCAPE);
		GameRun.await("the game", () -> GameStateManager.getCurrent() == Scene.me, 10000);

		// A hit on the diagram asks whether to spend the blob; "Activate" fills the page and
		// shatters it
		GameRun.onGame(() -> diagram.target.hit(3, new V3D(), 1));
		GameRun.await("the dialogue", () -> Dialogue.currentDialogue != null, 5000);
		// These three keys, in this order, answer the dialogue with "Activate".
		GameRun.press(KeyEvent.VK_SPACE, KeyEvent.VK_LEFT, KeyEvent.VK_ENTER);
		GameRun.await("the page to be filled", () -> GlobalKeys.hasKey("bestiaryHydrogenFilled"), 10000);
		// Activating spent the one blob collected earlier.
		assertEquals(0, Blob.getUnusedBlobCount());
		GameRun.await("the diagram's OFF", () -> GlobalKeys.hasKey("shattered"), 5000);
	}

	@Test
	public void aPlaneIsDrawnAtTheHeightThatHoldsThePony() throws Exception {
		GameRun.onGame(() -> {
			// A plane 100 below p; element 11 of its first render unit's model matrix must equal
			// the ground height the plane reports at p, within 0.01.
			VolZPlane plane = place(VolZPlane.class, p.clone().add(0, 0, -100), 200f, 200f, (byte) 1);
			float[] drawn = ((MatrixStack) field(plane.getRenderUnits()[0], "modelMatrix")).getArray();
			assertEquals(plane.getGround(p), drawn[11], 0.01);
		});
	}

	@Test
	public void aSketchIsDrawnWithThePencilOfItsColour() throws Exception {
		File book = Files.createTempDirectory("sketchbook").toFile();
		// The sketchbook's layout names one page file, red.dat, under the key "red".
		Files.write(new File(book, "layout.txt").toPath(), "page:red.dat\nkey:red\n".getBytes());
		try (DataOutputStream dos = new DataOutputStream(new FileOutputStream(new File(book, "red.dat")))) {
			// A tool event first, then ten pencil events moving along x from 100 to 109.
			new ToolEvent(new byte[] {-1, 0, 0}, 1).write(dos);
			for (int i = 0; i < 10; i++)
				new PencilEvent(100 + i, 100, 4, 1, 0.5).write(dos);
		}
		// A one-element array, so that the game-thread lambda can hand the controller back to the
		// test thread.
		SketchController[] sketch = new SketchController[1];
		GameRun.onGame(() -> {
			BookCollection.addBook(book);
			sketch[0] = new SketchController(Player.me, book.getName(), "red", 1, null);
		});
		GameRun.await("the red stroke", () -> sketch[0].sketchProgress > 0, 10000);
		GameRun.onGame(() -> {
			// the pencil turned to its red end, not flipped over to the eraser
			assertEquals(0, sketch[0].flipT, 0);
			assertEquals(2, sketch[0].rotateT, 0);
			sketch[0].destroy();
		});
		for (File f : book.listFiles())
			f.delete();
		book.delete();
	}

	/**
	 * Creates the object as a map load does (on the game thread; the objects of a test are built
	 * and started in one go, as nothing of a map runs before the play-test starts it).
	 */
	@SuppressWarnings("unchecked")
	static <T> T place(Class<T> c, Object... args) throws Exception {
		// Picks the constructor by parameter count alone; when several have the same count, the
		// last one in getConstructors order is used.
		Constructor<?> cons = null;
		for (Constructor<?> k : c.getConstructors())
			if (k.getParameterCount() == args.length)
				cons = k;
		ConstructorInvoker op = new ConstructorInvoker(cons, args, true);
		op.apply(WorldEditor.me);
		// The placed object is the first element of the triplet the editor records.
		return (T) op.getCreatedObject(false).a;
	}

	/** What leaving the editor does (on the game thread): the map restarts from its initial checkpoint. */
	static void playTest() {
		// Clears the player's damage, then reloads the current map from its start, as leaving the
		// editor does.
		Player.me.resetDamage();
		Root.gotoCheckpoint(World.me.getCurrentMapData().name, null, Root.CHECKPOINT_LOAD_ABSOLUTE, null);
	}

	/** Steps the world on the game thread, so that a failing object fails the test. */
	static void steps(int n) throws Exception {
		// All n steps run in one game-thread call, so nothing else runs between them.
		GameRun.onGame(() -> {
			for (int i = 0; i < n; i++)
				Scene.me.step();
		});
	}

	/**
	 * Matches the parameter by its enum constant's name; a name that matches nothing leaves the
	 * object unchanged without any error.
	 */
	static void setParameter(Customizable c, String name, Object value) throws Exception {
		for (Enum<?> e : c.getParameterNames())
			if (e.name().equals(name))
				c.setParameterValue(e, value);
	}

	/** The menu screen shown, or null in play. */
	static Object screen() {
		Object state = GameStateManager.getCurrent();
		// Only a MenuMan state has a current screen; any other state counts as play and gives
		// null.
		return state instanceof MenuMan ? field(state, "currentScreen") : null;
	}

	static Entity find(Class<?> c) {
		return Arrays.stream(Scene.getInstances()).filter(c::isInstance).findFirst().orElse(null);
	}

	/**
	 * Walks up the superclasses, so a private field declared in a parent class is found as well.
	 * For example, "configuring" may be declared above the books screen's own class. If no class
	 * in the chain declares the name, the method throws.
	 */
	static Object field(Object o, String name) {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				continue;
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		throw new RuntimeException("no field " + name);
	}
}
