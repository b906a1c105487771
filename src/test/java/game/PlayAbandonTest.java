package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Output;

import main.GameRun;
import mechanics.MapData;
import util.V3D;

/**
 * The game in a working directory of its own whose res/defaultMap.txt names a map saved in the
 * editor's format: Start Game loads that map, and after a death "Abandon" on the game over screen
 * quits the program.
 */
public class PlayAbandonTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void startGameLoadsTheDefaultMapAndAbandonQuits() throws Exception {
		File dir = folder.getRoot();
		File res = new File(dir, "res");
		File maps = new File(res, "maps");
		assertTrue(maps.mkdirs());
		for (File f : new File("res").listFiles())
			if (!f.getName().equals("maps") && !f.getName().equals("defaultMap.txt"))
				Files.createSymbolicLink(new File(res, f.getName()).toPath(), f.getAbsoluteFile().toPath());
		Files.createSymbolicLink(new File(dir, "src").toPath(), new File("src").getAbsoluteFile().toPath());
		Files.write(new File(res, "defaultMap.txt").toPath(), "playStart\n".getBytes("UTF-8"));
		// An empty map as WorldEditor.saveMap writes it: version, map data, object count.
		try (FileOutputStream os = new FileOutputStream(new File(maps, "playStart.dat")); Output out = new Output(os)) {
			os.write(1);
			os.write("VERSION_005".getBytes("US-ASCII"));
			Kryo kryo = WorldEditor.getKryo(true, true);
			kryo.writeObject(out, new MapData("playStart", null, null, MapData.Blur.BLUR_3X3, new V3D(), 128, 128, 5, 8, 8, null));
			kryo.writeObject(out, 0);
		}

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
			Thread.sleep(3000);
			Robot robot = new Robot();
			// A click in the window, above the menu buttons, gives it the keyboard
			robot.mouseMove(Toolkit.getDefaultToolkit().getScreenSize().width / 2 - 300,
					Toolkit.getDefaultToolkit().getScreenSize().height / 2 - 180);
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
			Thread.sleep(500);
			press(robot, KeyEvent.VK_ENTER);
			GameRun.await("the world", () -> output.indexOf("Done(", Math.max(0, output.indexOf("Starting instances"))) >= 0, 60000);
			// Keys sent while the world is still being built would arrive together in one step
			Thread.sleep(2000);
			int map = output.indexOf("Goto map: playStart");
			assertTrue(output.toString(), map >= 0 && output.indexOf("Reading World Objects", map) >= 0);

			int before = output.length();
			robot.keyPress(KeyEvent.VK_CONTROL);
			press(robot, KeyEvent.VK_DELETE);
			robot.keyRelease(KeyEvent.VK_CONTROL);
			// The game over screen comes 120 steps after the death
			GameRun.await("the game over screen", () -> output.indexOf("Game State Changing: Push", before) >= 0, 60000);
			Thread.sleep(1000);
			press(robot, KeyEvent.VK_DOWN);
			press(robot, KeyEvent.VK_ENTER);
			reader.join(20000);
		} finally {
			game.destroy();
		}
		assertEquals(output.toString(), 0, game.waitFor());
		assertTrue(output.toString(), output.indexOf("Writing settings to disk") >= 0);
	}

	private static void press(Robot robot, int key) throws InterruptedException {
		robot.keyPress(key);
		Thread.sleep(120);
		robot.keyRelease(key);
		Thread.sleep(120);
	}
}
