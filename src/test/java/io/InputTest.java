/*
 * Tests input in one running game. JInput is pointed at FakeControllerEnvironment through
 * jinput.plugins before GameRun.start, which is when that property must be in place. Tests move
 * between the menus and play with toMenu and toWorld, feed keys and mouse events through GameRun,
 * and poll game state with GameRun.await. The settings they change (controls.txt, the jump and
 * pause bindings, the chosen controller) are saved first and put back in finally blocks or in
 * restoreControls. Helpers read Swing geometry with invokeAndWait, and the controller screen's
 * rows on the game thread.
 */
package io;

import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import audio.Audio;
import game.Camera;
import game.Player;
import io.controlMap.ButtonMapping;
import io.controlMap.ControlMap;
import io.controlMap.Mapping;
import io.controllers.ControllerID;
import io.controllers.Controllers;
import main.AwesomeAnimator;
import main.GameRun;
import main.GameStateManager;
import main.Main;
import main.Scene;
import menu.ControllerSelectScreen;
import menu.MappingScreen;
import menu.MenuMan;
import util.V3D;

/**
 * Keyboard and mouse input through io.IOH in the running game (Swing window): key mapping in the
 * menus, the controller list, mapped keys and buttons, the mouse and the global keys in play.
 * JInput sees the two devices of FakeControllerEnvironment.
 */
public class InputTest {
	/**
	 * Null means no controls.txt existed, so restoreControls deletes the one the menus write.
	 */
	private static byte[] savedControls;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("jinput.plugins", FakeControllerEnvironment.class.getName());
		// The menus save controls.txt in the working directory; it is put back afterwards.
		File f = new File(ControlMap.FILE_NAME);
		savedControls = f.exists() ? Files.readAllBytes(f.toPath()) : null;
		GameRun.start();
	}

	@AfterClass
	public static void restoreControls() throws Exception {
		File f = new File(ControlMap.FILE_NAME);
		if (savedControls == null)
			f.delete();
		else
			Files.write(f.toPath(), savedControls);
	}

	@Test
	public void aKeyBoundInTheMappingScreenIsSavedAndReadBack() throws Exception {
		MenuMan menu = toMenu();
		// The test takes jump's row to be the number of Mapping-typed public fields that come
		// before jump in getFields.
		int jumpRow = 0;
		for (Field f : ControlMap.class.getFields()) {
			if (f.getName().equals("jump"))
				break;
			if (Mapping.class.isAssignableFrom(f.getType()))
				jumpRow++;
		}
		// Kept so the finally block can reset the key in memory. The file is reset by
		// restoreControls.
		int oldKey = IOH.controls.jump.keyCode;
		MappingScreen[] screen = new MappingScreen[1];
		GameRun.onGame(() -> {
			// Opens at the first row
			new MappingScreen(menu).setPreferredY(0);
			screen[0] = new MappingScreen(menu);
			menu.showMenu(screen[0], false);
		});
		try {
			for (int i = 0; i < jumpRow; i++)
				GameRun.press(VK_DOWN);
			// The keyboard cell is the third of the row
			GameRun.press(VK_LEFT, VK_LEFT, VK_RIGHT, VK_RIGHT, VK_ENTER);
			GameRun.await("the screen waiting for a key", () -> !screen[0].isConfiguring(null), 5000);
			GameRun.press(VK_J);
			// The key is bound in memory as soon as J is pressed.
			GameRun.await("J bound to Jump", () -> IOH.controls.jump.keyCode == VK_J, 5000);
			// Leaving the screen saves the map
			GameRun.press(VK_ESCAPE);
			// Reads controls.txt back from disk, so this checks what was saved, not just memory.
			GameRun.await("controls.txt with J for Jump",
					() -> ControlMap.serializer.read(ControlMap.FILE_NAME).jump.keyCode == VK_J, 5000);
		} finally {
			IOH.controls.jump.keyCode = oldKey;
		}
	}

	@Test
	public void theControllerScreenListsTheDevicesAndFilterAndRefreshWork() throws Exception {
		MenuMan menu = toMenu();
		ControllerID before = IOH.controls.currentControllerID;
		ControllerSelectScreen[] screen = new ControllerSelectScreen[1];
		// The screen is assigned inside the lambda so the test can read its rows afterwards.
		GameRun.onGame(() -> menu.showMenu(screen[0] = new ControllerSelectScreen(menu), false));
		String none = Controllers.NO_CONTROLLER_STRING;
		// Game controllers only at first
		assertArrayEquals(new String[] {none, FakeControllerEnvironment.PAD}, names(screen[0]));

		// Filter (right of the list) lets every device in
		GameRun.press(VK_RIGHT, VK_ENTER);
		String[] all = {none, FakeControllerEnvironment.PAD, FakeControllerEnvironment.KEYBOARD};
		GameRun.await("all devices", () -> Arrays.equals(all, names(screen[0])), 5000);

		// Refresh (below Filter) rebuilds JInput's environment
		Controllers old = IOH.getControllerManager();
		GameRun.press(VK_DOWN, VK_ENTER);
		// The manager is compared by identity, so only a rebuilt one ends the wait.
		GameRun.await("a new JInput environment", () -> IOH.getControllerManager() != old, 10000);
		assertArrayEquals(all, names(screen[0]));

		// Highlighting a device makes it the controller; leaving the screen takes the choice back
		GameRun.press(VK_UP, VK_LEFT, VK_DOWN);
		GameRun.await("the gamepad as controller",
				() -> IOH.controls.currentControllerID.name.equals(FakeControllerEnvironment.PAD), 5000);
		GameRun.press(VK_ESCAPE);
		// Identity with the saved ID shows the original object was put back.
		GameRun.await("the controller from before", () -> IOH.controls.currentControllerID == before, 5000);
	}

	@Test
	public void aSavedControllerIsMatchedByNameWhenReadBack() throws Exception {
		toMenu();
		ControlMap map = new ControlMap();
		// Saved on another port, under a slightly different name
		map.currentControllerID = new ControllerID(FakeControllerEnvironment.PAD + " (USB)", 6, 3, true);
		// A temporary folder keeps the real controls.txt untouched.
		File file = folder.newFile(ControlMap.FILE_NAME);
		ControlMap.serializer.write(file.getPath(), map);
		ControllerID read = ControlMap.serializer.read(file).currentControllerID;
		// The written ID must read back equal, name and numbers included.
		assertEquals(map.currentControllerID, read);

		ControllerID before = IOH.controls.currentControllerID;
		String[] button = new String[1];
		GameRun.onGame(() -> {
			// All three calls run in one game-thread task, so the game never runs with the
			// borrowed controller set. The button name coming back as BUTTON shows the " (USB)"
			// name still reached the fake gamepad.
			IOH.setController(read);
			button[0] = IOH.getButtonName(new ButtonMapping("-1:-1:0:-1"));
			IOH.setController(before);
		});
		assertEquals(FakeControllerEnvironment.BUTTON, button[0]);
	}

	@Test
	public void aMappedKeyOrMouseButtonOpensThePauseMenuInPlay() throws Exception {
		int oldKey = IOH.controls.pause.keyCode, oldButton = IOH.controls.pause.mouseButton;
		try {
			toWorld();
			// P is bound directly in the control map, without the menus.
			IOH.controls.pause.keyCode = VK_P;
			GameRun.press(VK_P);
			GameRun.await("the pause menu", () -> GameStateManager.getCurrent() instanceof MenuMan, 5000);

			toWorld();
			IOH.controls.pause.keyCode = oldKey;
			// The key is reset first, so only the mouse button can open the menu this time.
			IOH.controls.pause.mouseButton = 1;
			Point p = canvasCentre();
			GameRun.mouse(p.x, p.y, true);
			GameRun.await("the pause menu", () -> GameStateManager.getCurrent() instanceof MenuMan, 5000);
		} finally {
			IOH.controls.pause.keyCode = oldKey;
			IOH.controls.pause.mouseButton = oldButton;
		}
	}

	@Test
	public void theMouseTurnsTheCameraInPlay() throws Exception {
		toWorld();
		Point p = canvasCentre();
		// A clone keeps the starting position, so it is not changed as the camera moves.
		V3D before = Camera.me.pos.clone();
		// In play the pointer is held at the centre; each move away from it turns the camera
		for (int i = 0; i < 5; i++)
			GameRun.mouse(p.x + 40, p.y, false);
		// A distance above 10 from the start counts as a turn.
		GameRun.await("the camera to turn", () -> Camera.me.pos.distance(before) > 10, 5000);
	}

	@Test
	public void fullscreenMusicInvertAndRestartKeys() throws Exception {
		toWorld();
		boolean fullscreen = Main.winSettings.isFullscreen;
		GameRun.press(VK_F4);
		GameRun.await("F4 toggling fullscreen",
				() -> Main.winSettings.isFullscreen != fullscreen && Main.window.isFullscreen() != fullscreen, 5000);
		GameRun.press(VK_F4);
		GameRun.await("F4 toggling fullscreen back",
				() -> Main.winSettings.isFullscreen == fullscreen && Main.window.isFullscreen() == fullscreen, 5000);
		// The frame is done changing and has the keyboard again
		SwingUtilities.invokeAndWait(() -> {});
		GameRun.await("the keyboard in the game", () -> IOH.gameHasFocus(), 5000);

		float volume = Main.writableAudioSettings.musicVolume;
		GameRun.press(VK_F5);
		// F5 sets the volume to 1 minus the setting, so 1 becomes 0, and a second F5 gives the
		// setting back.
		GameRun.await("F5 toggling the music volume", () -> Audio.musicVolume == 1 - volume, 5000);
		GameRun.press(VK_F5);
		GameRun.await("F5 toggling the music volume back", () -> Audio.musicVolume == volume, 5000);

		boolean invert = IOH.controls.invertCameraY.value;
		GameRun.press(VK_F6);
		GameRun.await("F6 inverting the camera and flight Y",
				() -> IOH.controls.invertCameraY.value != invert && IOH.controls.invertFlightY.value != invert, 5000);
		// A second F6 puts both inversions back. The test does not wait for it.
		GameRun.press(VK_F6);

		AwesomeAnimator anim = GameStateManager.anim;
		// Ctrl+Enter is held for 200 ms.
		GameRun.hold(200, VK_CONTROL, VK_ENTER);
		GameRun.await("a new animator", () -> GameStateManager.anim != anim, 5000);
		long step = Scene.currentStep;
		// The step counter moving more than 10 past its value shows the new animator runs.
		GameRun.await("steps after the restart", () -> Scene.currentStep > step + 10, 5000);
	}

	@Test
	public void screenshotAndDebugKeys() throws Exception {
		toWorld();
		// The screenshot is written to out.png in the working directory, which is deleted before
		// and after.
		File out = new File("out.png");
		out.delete();
		try {
			GameRun.press(VK_F12);
			BufferedImage[] image = new BufferedImage[1];
			GameRun.await("out.png", () -> (image[0] = read(out)) != null, 5000);
			// The image matches the Scene's size, not the window's.
			assertEquals(Scene.width, image[0].getWidth());
			assertEquals(Scene.height, image[0].getHeight());
		} finally {
			out.delete();
		}

		PrintStream stdout = System.out;
		ByteArrayOutputStream dump = new ByteArrayOutputStream();
		// stdout is swapped for a buffer only while F3's dump is awaited, and put back in finally.
		System.setOut(new PrintStream(dump, true));
		try {
			GameRun.press(VK_F3);
			GameRun.await("the instance dump", () -> dump.toString().contains(" instances total."), 5000);
		} finally {
			System.setOut(stdout);
			// A second F3 turns the debug output off again.
			GameRun.press(VK_F3);
		}
		// The dump includes the player's class name followed by a colon.
		assertTrue(dump.toString().contains(Player.me.getClass().getSimpleName() + ": "));
	}

	/** The centre of the game's drawing surface on the screen. */
	private static Point canvasCentre() throws Exception {
		Point[] p = new Point[1];
		// Screen coordinates are read on the event thread.
		SwingUtilities.invokeAndWait(() -> {
			Component c = (Component) Main.canvas;
			p[0] = c.getLocationOnScreen();
			p[0].translate(c.getWidth() / 2, c.getHeight() / 2);
		});
		return p[0];
	}

	/** The current menu; from play, Escape opens the pause menu. */
	private static MenuMan toMenu() throws Exception {
		// Escape is pressed only from play; in a menu it would go back a level.
		if (!(GameStateManager.getCurrent() instanceof MenuMan))
			GameRun.press(VK_ESCAPE);
		GameRun.await("a menu", () -> GameStateManager.getCurrent() instanceof MenuMan, 10000);
		return (MenuMan) GameStateManager.getCurrent();
	}

	/** Leaves the menus for the world (the first time, Root builds it). */
	private static void toWorld() throws Exception {
		GameRun.onGame(() -> {
			// goBack(null) on the current menu leaves for the world.
			if (GameStateManager.getCurrent() instanceof MenuMan)
				((MenuMan) GameStateManager.getCurrent()).goBack(null);
		});
		// Up to 60 seconds, as the first visit builds the world.
		GameRun.await("the world", () -> GameStateManager.getCurrent() == Scene.me && Player.me != null, 60000);
	}

	/** The names in the list of the screen. */
	private static String[] names(ControllerSelectScreen screen) {
		List<String> names = new ArrayList<>();
		try {
			GameRun.onGame(() -> {
				// Rows are read until the first null element.
				for (int i = 0; screen.element(i) != null; i++)
					names.add(screen.element(i).thing.name);
			});
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return names.toArray(new String[0]);
	}

	/** The image, or null while the file is missing or not written whole. */
	private static BufferedImage read(File f) {
		try {
			// ImageIO.read returns null when no reader fits, and the catch turns a read error on a
			// half-written file into null.
			return ImageIO.read(f);
		} catch (Exception e) {
			return null;
		}
	}
}
