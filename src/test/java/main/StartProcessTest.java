package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import display.BogusFrame;

/**
 * The program in processes of their own, each in a working directory of its own (res linked to the
 * repository's): what ends in die() or System.exit, the NEWT window, and the start from a jar. The
 * tests look at the screen and press keys and buttons as a user would.
 */
public class StartProcessTest {
	private final List<File> dirs = new ArrayList<>();
	private final List<Process> processes = new ArrayList<>();
	private final Robot robot;

	public StartProcessTest() throws Exception {
		robot = new Robot();
		robot.setAutoDelay(20);
	}

	@After
	public void cleanUp() throws IOException {
		for (Process p : processes)
			p.destroyForcibly();
		for (File d : dirs)
			Files.walkFileTree(d.toPath(), new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
					Files.delete(file);
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {
					Files.delete(dir);
					return FileVisitResult.CONTINUE;
				}
			});
	}

	@Test
	public void showSettingsOpensTheEditorThenANewtGameWhoseMenuFollowsMouseAndKeysAndWhoseQuitRunsDie() throws Exception {
		File dir = runDir("NO_SUCH_PONY");
		write(new File(dir, "window.txt"), "windowLibrary=NEWT\n");
		Process game = started(GameRun.startProcessIn(dir, "showSettings", "noDebugGL", "noDebugAL"));
		StringBuffer out = output(game.getInputStream());

		click(awaitColour(0xC0EA8F, "the settings editor's Start Game"));
		await("the main menu", () -> out.toString().contains("Push menu.MenuMan"), 120000);
		Rectangle surface = window();
		// The unknown look from player.txt falls back to SULPHUR's, and so the menu to its skin colour.
		awaitSkin(surface, 0x7E7E62);
		// The menu's rows (Start Game, Options, Load Checkpoint, Quit) are 48 of 360 high from 120.
		int[] rows = {144, 192, 240, 288};
		// The hoof cursor covers 48 pixels right of and below the mouse; the rows are looked at left of it.
		move(surface, 520, rows[0]);
		awaitHighlight(surface, rows, 0);
		// Below the buttons, so only the keys move the highlight.
		move(surface, 600, 340);
		robot.keyPress(KeyEvent.VK_DOWN);
		robot.keyRelease(KeyEvent.VK_DOWN);
		awaitHighlight(surface, rows, 1);
		move(surface, 520, rows[3]);
		awaitHighlight(surface, rows, 3);
		robot.keyPress(KeyEvent.VK_ENTER);
		robot.keyRelease(KeyEvent.VK_ENTER);

		assertTrue("the game ends", game.waitFor(30, TimeUnit.SECONDS));
		assertEquals(out.toString(), 0, game.exitValue());
		assertTrue(out.toString().contains("No PonyData with the name \"NO_SUCH_PONY\""));
		assertFalse(new File(dir, "gamerunning.flag").exists());
		for (String f : new String[] {"graphics.txt", "audio.txt", "controls.txt"})
			assertTrue(f, new File(dir, f).exists());
		assertTrue(read(new File(dir, "window.txt")).contains("windowLibrary=NEWT"));
	}

	@Test
	public void fromItsJarTheErrorsGoToTheErrorsWindowAndClosingTheWindowRunsDie() throws Exception {
		File dir = runDir("ALEXUS");
		// A line the settings reader warns about on System.err.
		write(new File(dir, "window.txt"), "noSuchSetting=1\n");
		File err = new File(dir, "stderr.txt");
		Process game = started(fromJar(dir, err));
		StringBuffer out = output(game.getInputStream());

		await("the main menu", () -> out.toString().contains("Push menu.MenuMan"), 120000);
		Thread.sleep(1000);
		assertFalse(read(err).contains("noSuchSetting"));
		// The Errors window at (100, 100).
		assertNotEquals(0, robot.getPixelColor(110, 110).getRGB() & 0xFFFFFF);
		robot.mouseMove(1, 1);
		Rectangle frame = window();
		// The look from player.txt: the menu's background in ALEXUS's skin colour, inside the frame's
		// border of 5 (the left of the frame may be hidden by the Errors window).
		awaitSkin(new Rectangle(frame.x + frame.width - 5 - 864, frame.y + frame.height - 5 - 480, 864, 480), 0x383E4B);

		// The close button of the title bar that the look and feel draws, as far from the frame's
		// top right corner as in a frame of the same kind here.
		Point close = closeButtonFromTopRight();
		click(new Point(frame.x + frame.width - close.x, frame.y + close.y));
		assertTrue("the game ends", game.waitFor(30, TimeUnit.SECONDS));
		assertEquals(out.toString(), 0, game.exitValue());
		assertFalse(new File(dir, "gamerunning.flag").exists());
		assertFalse(read(new File(dir, "window.txt")).contains("noSuchSetting"));
	}

	@Test
	public void fromItsJarWithNoErrorHandlerTheErrorsStayOnStderr() throws Exception {
		File dir = runDir(null);
		write(new File(dir, "window.txt"), "noSuchSetting=1\n");
		File err = new File(dir, "stderr.txt");
		started(fromJar(dir, err, "noErrorHandler"));
		await("the warning on stderr", () -> read(err).contains("noSuchSetting"), 60000);
	}

	@Test
	public void settingsEditorOnItsOwnQuitsWithoutSaving() throws Exception {
		File dir = runDir(null);
		Process editor = started(java(dir, null, System.getProperty("java.class.path"), "gui.SettingsEditor"));
		output(editor.getInputStream());
		click(awaitColour(0xEA9C8F, "the settings editor's Quit"));
		assertTrue("the editor ends", editor.waitFor(30, TimeUnit.SECONDS));
		assertEquals(0, editor.exitValue());
		for (String f : new String[] {"window.txt", "graphics.txt", "audio.txt"})
			assertFalse(f, new File(dir, f).exists());
	}

	/** A working directory whose res links to the repository's, with its own player.txt if player is not null. */
	private File runDir(String player) throws IOException {
		File dir = Files.createTempDirectory("run").toFile();
		dirs.add(dir);
		File res = new File(dir, "res");
		res.mkdir();
		for (File f : new File("res").listFiles())
			if (player == null || !f.getName().equals("player.txt"))
				Files.createSymbolicLink(new File(res, f.getName()).toPath(), f.getAbsoluteFile().toPath());
		if (player != null)
			write(new File(res, "player.txt"), "adult=" + player + "\n");
		Files.createSymbolicLink(new File(dir, "src").toPath(), new File("src").getAbsoluteFile().toPath());
		return dir;
	}

	/** main.Main from a jar of the built classes, as a user runs the built game; stderr goes to err. */
	private Process fromJar(File dir, File err, String... args) throws IOException {
		List<String> cp = new ArrayList<>(Arrays.asList(System.getProperty("java.class.path").split(File.pathSeparator)));
		File classes = null;
		for (String e : cp)
			if (new File(e).getName().equals("classes"))
				classes = new File(e);
		cp.remove(classes.getPath());
		cp.removeIf(e -> new File(e).getName().equals("test-classes"));
		File jar = new File(dir, "game.jar");
		Path root = classes.toPath();
		try (JarOutputStream o = new JarOutputStream(new FileOutputStream(jar)); Stream<Path> files = Files.walk(root)) {
			for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				o.putNextEntry(new JarEntry(root.relativize(p).toString().replace(File.separatorChar, '/')));
				Files.copy(p, o);
			}
		}
		cp.add(0, jar.getPath());
		return java(dir, err, String.join(File.pathSeparator, cp), "main.Main", args);
	}

	private static Process java(File dir, File err, String cp, String mainClass, String... args) throws IOException {
		List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", cp, "-Djava.awt.headless=false", mainClass));
		cmd.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir);
		if (err == null)
			pb.redirectErrorStream(true);
		else
			pb.redirectError(err);
		return pb.start();
	}

	private Process started(Process p) {
		processes.add(p);
		return p;
	}

	/** Collects the stream in the background, so that the process never blocks on it. */
	private static StringBuffer output(InputStream in) {
		StringBuffer sb = new StringBuffer();
		Thread t = new Thread(() -> {
			byte[] buf = new byte[8192];
			int n;
			try {
				while ((n = in.read(buf)) > 0)
					sb.append(new String(buf, 0, n, StandardCharsets.UTF_8));
			} catch (IOException e) {
				// The process ended.
			}
		});
		t.setDaemon(true);
		t.start();
		return sb;
	}

	private interface Check {
		boolean holds() throws Exception;
	}

	private static void await(String what, Check check, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!check.holds()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	private BufferedImage screen() {
		return robot.createScreenCapture(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()));
	}

	/** The middle of the pixels of exactly this colour, once some show. */
	private Point awaitColour(int rgb, String what) throws Exception {
		Rectangle[] found = new Rectangle[1];
		await(what, () -> {
			BufferedImage s = screen();
			found[0] = null;
			for (int y = 0; y < s.getHeight(); y++)
				for (int x = 0; x < s.getWidth(); x++)
					if ((s.getRGB(x, y) & 0xFFFFFF) == rgb) {
						if (found[0] == null)
							found[0] = new Rectangle(x, y, 1, 1);
						else
							found[0].add(x, y);
					}
			return found[0] != null;
		}, 60000);
		Thread.sleep(500);
		return new Point((int) found[0].getCenterX(), (int) found[0].getCenterY());
	}

	/**
	 * The bounds of the window in the middle of the otherwise black screen, found from the screen's
	 * edges inwards along its middle lines.
	 */
	private Rectangle window() {
		BufferedImage s = screen();
		int cx = s.getWidth() / 2, cy = s.getHeight() / 2;
		int left = 0, right = s.getWidth() - 1, top = 0, bottom = s.getHeight() - 1;
		while (black(s.getRGB(left, cy)))
			left++;
		while (black(s.getRGB(right, cy)))
			right--;
		while (black(s.getRGB(cx, top)))
			top++;
		while (black(s.getRGB(cx, bottom)))
			bottom--;
		return new Rectangle(left, top, right - left + 1, bottom - top + 1);
	}

	private static boolean black(int rgb) {
		return (rgb & 0xF8F8F8) == 0;
	}

	/** The screen point of a menu point (640x360) on a surface of the same aspect. */
	private static Point menuPoint(Rectangle surface, int mx, int my) {
		return new Point(surface.x + mx * surface.width / 640, surface.y + my * surface.height / 360);
	}

	private void move(Rectangle surface, int mx, int my) throws InterruptedException {
		Point p = menuPoint(surface, mx, my);
		robot.mouseMove(p.x + 2, p.y);
		Thread.sleep(200);
		robot.mouseMove(p.x, p.y);
	}

	/** Waits until the row with the index, and only that row, shows the green of the highlight. */
	private void awaitHighlight(Rectangle surface, int[] rows, int index) throws Exception {
		await("row " + index + " to be highlighted", () -> {
			for (int i = 0; i < rows.length; i++) {
				Point p = menuPoint(surface, 450, rows[i]);
				int c = robot.getPixelColor(p.x, p.y).getRGB();
				int r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
				if ((g > r + 30 && g > b + 60) != (i == index))
					return false;
			}
			return true;
		}, 10000);
	}

	/** Waits for the menu's background in the skin colour of the look: twice its outline colour. */
	private void awaitSkin(Rectangle surface, int outline) throws Exception {
		Point p = menuPoint(surface, 620, 10);
		await("the background for the outline " + Integer.toHexString(outline), () -> {
			int c = robot.getPixelColor(p.x, p.y).getRGB();
			for (int shift = 0; shift <= 16; shift += 8)
				if (Math.abs(((c >> shift) & 255) - Math.min(255, 2 * ((outline >> shift) & 255))) > 3)
					return false;
			return true;
		}, 10000);
	}

	private void click(Point p) throws InterruptedException {
		robot.mouseMove(p.x, p.y);
		Thread.sleep(200);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
	}

	/** The middle of the close button of a BogusFrame's title bar, from the frame's top right corner. */
	private static Point closeButtonFromTopRight() throws Exception {
		Point[] r = new Point[1];
		SwingUtilities.invokeAndWait(() -> {
			JPanel content = new JPanel();
			content.setPreferredSize(new Dimension(640, 360));
			BogusFrame f = new BogusFrame(null, null, Main.TITLE, content);
			f.pack();
			for (JButton b : buttons(f.getRootPane()))
				if ("Close".equals(b.getAccessibleContext().getAccessibleName())) {
					Point c = SwingUtilities.convertPoint(b, b.getWidth() / 2, b.getHeight() / 2, f);
					r[0] = new Point(f.getWidth() - c.x, c.y);
				}
			f.dispose();
		});
		return r[0];
	}

	private static List<JButton> buttons(java.awt.Container c) {
		List<JButton> l = new ArrayList<>();
		for (java.awt.Component child : c.getComponents()) {
			if (child instanceof JButton)
				l.add((JButton) child);
			if (child instanceof java.awt.Container)
				l.addAll(buttons((java.awt.Container) child));
		}
		return l;
	}

	private static void write(File f, String text) throws IOException {
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File f) throws IOException {
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}
}
