package io;

import static java.awt.event.KeyEvent.VK_ALT;
import static java.awt.event.KeyEvent.VK_F4;
import static java.awt.event.KeyEvent.VK_J;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Robot;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import io.controlMap.ControlMap;
import io.controllers.ControllerID;
import main.GameRun;
import settings.WindowLibrary;
import settings.WindowSettings;

/**
 * The game in the NEWT window library, in a working directory of its own: Alt+F4 quits through
 * die(), which saves the key mapping read from controls.txt.
 */
public class QuitTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void altF4QuitsTheNewtWindowAndTheControlsAreSaved() throws Exception {
		File dir = folder.getRoot();
		for (String name : new String[] {"res", "src"})
			Files.createSymbolicLink(new File(dir, name).toPath(), new File(name).getAbsoluteFile().toPath());
		write(new File(dir, WindowSettings.FILE_NAME), "windowLibrary=NEWT\nwindowedWidth=640\nwindowedHeight=360\n");
		// Only two entries: the others are the defaults
		write(new File(dir, ControlMap.FILE_NAME), "jump=" + VK_J + ":-1:-1:-1\ncurrentControllerID=6:2:true:Some Pad\n");

		Process game = GameRun.startProcessIn(dir, "noErrorHandler");
		StringBuffer output = new StringBuffer();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(game.getInputStream()))) {
				String line;
				while ((line = in.readLine()) != null)
					output.append(line).append('\n');
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		reader.start();
		try {
			GameRun.await("the main menu", () -> output.indexOf("Game State Changing: Push") >= 0, 120000);
			// Past the end of the loader frame, after which only the game's own threads hold the JVM
			Thread.sleep(3000);
			assertTrue("the game keeps running", game.isAlive());
			Robot robot = new Robot();
			// The window under the pointer has the keyboard
			robot.mouseMove(Toolkit.getDefaultToolkit().getScreenSize().width / 2,
					Toolkit.getDefaultToolkit().getScreenSize().height / 2);
			for (int i = 0; i < 20 && game.isAlive(); i++) {
				robot.keyPress(VK_ALT);
				robot.keyPress(VK_F4);
				Thread.sleep(100);
				robot.keyRelease(VK_F4);
				robot.keyRelease(VK_ALT);
				Thread.sleep(1000);
			}
			reader.join(10000);
		} finally {
			game.destroy();
		}
		assertEquals(output.toString(), 0, game.waitFor());
		assertTrue(output.toString(), output.indexOf("Writing settings to disk") >= 0);

		ControlMap saved = ControlMap.serializer.read(new File(dir, ControlMap.FILE_NAME));
		assertEquals(VK_J, saved.jump.keyCode);
		assertEquals(new ControllerID("Some Pad", 6, 2, true), saved.currentControllerID);
		// Written whole
		assertTrue(new String(Files.readAllBytes(new File(dir, ControlMap.FILE_NAME).toPath())).contains("walk="));
		assertEquals(WindowLibrary.NEWT, WindowSettings.serializer.read(new File(dir, WindowSettings.FILE_NAME)).windowLibrary);
	}

	private static void write(File f, String text) throws Exception {
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}
}
