package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.jogamp.openal.AL;
import com.jogamp.openal.ALException;
import com.jogamp.opengl.DebugGL2;
import com.jogamp.opengl.GLException;

import audio.ALAudio;
import audio.Audio;
import audio.DebugAL;
import graphics.GFX;
import io.IOH;
import menu.DemoScreen;
import menu.DisplayScreen;
import menu.GenericConfigScreen;
import menu.LoadGameScreen;
import menu.MappingScreen;
import menu.MenuMan;
import menu.MenuScreen;
import menu.OptionsScreen;
import menu.PresetLoader;
import menu.Selectable;
import settings.AudioMode;
import settings.GraphicsEnums;
import settings.GraphicsPreset;
import settings.GraphicsSettings;
import settings.WindowLibrary;

/**
 * The start as a user meets it, in this JVM: a gamerunning.flag left by a crash opens the settings
 * editor, whose Start Game starts the game; then the main menu, the options screens, Load Checkpoint,
 * the Errors window and the GL/AL debug wrappers. The tests run in name order because the last one
 * (w...) leaves the main menu for play. The working directory's settings files, flag, errors.txt and
 * save/ are put aside for the class and put back after it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartToMenuTest {
	private static final String[] RUN_FILES = {"window.txt", "graphics.txt", "audio.txt", "controls.txt",
			"gamerunning.flag", "errors.txt", "save"};
	private static File aside;
	private static boolean started;
	/** Everything the game writes to System.err. */
	private static final ByteArrayOutputStream err = new ByteArrayOutputStream();

	@BeforeClass
	public static void putRunFilesAside() throws IOException {
		aside = Files.createTempDirectory("run-files").toFile();
		for (String n : RUN_FILES)
			if (new File(n).exists())
				Files.move(new File(n).toPath(), new File(aside, n).toPath());
	}

	@AfterClass
	public static void putRunFilesBack() throws IOException {
		for (String n : RUN_FILES) {
			File f = new File(n);
			if (f.isDirectory())
				for (File c : f.listFiles())
					c.delete();
			f.delete();
			if (new File(aside, n).exists())
				Files.move(new File(aside, n).toPath(), f.toPath());
		}
		aside.delete();
	}

	@Test
	public void aLeftoverFlagOpensTheSettingsEditorWhoseStartGameStartsTheGame() throws Exception {
		game();
		assertTrue(read("audio.txt").contains("mode=OpenAL"));
		assertTrue(read("graphics.txt").contains("useFBO=false"));
		assertTrue(read("window.txt").contains("windowLibrary=Swing"));
		// The game runs with what the editor saved.
		assertEquals(AudioMode.OpenAL, Main.audioSettings.mode);
		assertTrue(Audio.instance instanceof ALAudio);
		assertTrue(new File("gamerunning.flag").exists());
	}

	@Test
	public void debugWrappersAreOnAndThrowOnGLAndALErrors() throws Exception {
		game();
		assertTrue(GFX.gl instanceof DebugGL2);
		Field f = ALAudio.class.getDeclaredField("al");
		f.setAccessible(true);
		AL al = (AL) f.get(Audio.instance);
		assertTrue(al instanceof DebugAL);
		Throwable[] thrown = new Throwable[2];
		// On the game's thread, between two steps, so the game's own error checks see none of this.
		Main.canvas.invoke(true, d -> {
			try {
				GFX.gl.glGetUniformLocation(0, "none");
			} catch (GLException e) {
				thrown[0] = e;
			}
			try {
				al.alSourcePlay(-1);
			} catch (ALException e) {
				thrown[1] = e;
			}
			return true;
		});
		assertNotNull("a GL error throws", thrown[0]);
		assertNotNull("an AL error throws", thrown[1]);
	}

	@Test
	public void errorsWindowShowsEachErrorWithInfoSavesAndShutsUp() throws Exception {
		game();
		ErrorHandler handler = new ErrorHandler();
		PrintStream errors = handler.createStream();
		errors.println("First test error");
		GameRun.await("the Errors window", () -> handler.frame != null && handler.frame.isVisible(), 10000);
		String shown = onEdt(() -> handler.textArea.getText());
		assertTrue(shown.contains("First test error"));
		assertTrue(shown.contains("Java version: "));
		assertTrue(shown.contains(Main.gpuInfo));
		assertTrue(Main.gpuInfo.contains("GL Version"));

		File saved = new File("errors.txt");
		saved.delete();
		SwingUtilities.invokeLater(handler.saveButton::doClick);
		JFileChooser chooser = await(JFileChooser.class);
		onEdt(() -> {
			chooser.approveSelection();
			return null;
		});
		GameRun.await("errors.txt", () -> saved.length() > 0, 10000);
		assertTrue(read("errors.txt").contains("First test error"));

		SwingUtilities.invokeLater(handler.hideButton::doClick);
		answer(JOptionPane.OK_OPTION);
		GameRun.await("the window to hide", () -> !handler.frame.isVisible(), 10000);
		errors.println("Second test error");
		Thread.sleep(500);
		assertFalse(handler.frame.isVisible());
		assertFalse(onEdt(() -> handler.textArea.getText()).contains("Second test error"));
	}

	@Test
	public void loadCheckpointWithoutSavesSaysSoAndGoesBack() throws Exception {
		game();
		click(320, 240);
		LoadGameScreen load = await(LoadGameScreen.class);
		// Only the Go Back button: no save rows, which is when the screen says "You have no saves.".
		assertEquals(1, selectables(load).size());
		GameRun.press(KeyEvent.VK_DOWN, KeyEvent.VK_LEFT, KeyEvent.VK_UP);
		assertSame(selectables(load).get(0), load.highlight);
		GameRun.press(KeyEvent.VK_ENTER);
		await(DemoScreen.class);
		assertNoGLOrStepErrors();
	}

	@Test
	public void mainMenuHighlightFollowsTheMouseAndTheArrowKeys() throws Exception {
		game();
		DemoScreen demo = await(DemoScreen.class);
		// Start Game, Options, Load Checkpoint and Quit are 48 high from y 120.
		hover(320, 144);
		GameRun.await("the mouse on Start Game", () -> demo.highlight.y() == 120, 5000);
		GameRun.press(KeyEvent.VK_DOWN);
		GameRun.await("Down to Options", () -> demo.highlight.y() == 168, 5000);
		GameRun.press(KeyEvent.VK_DOWN, KeyEvent.VK_DOWN, KeyEvent.VK_UP);
		GameRun.await("Down, Down, Up to Load Checkpoint", () -> demo.highlight.y() == 216, 5000);
		hover(320, 288);
		GameRun.await("the mouse on Quit", () -> demo.highlight.y() == 264, 5000);
		assertTrue(Main.window.isVisible());
		assertSame(demo, screen());
	}

	@Test
	public void optionsScreensChangeTheirSettingsAndGoBack() throws Exception {
		game();
		await(DemoScreen.class);
		click(320, 192);
		await(OptionsScreen.class);

		// Configure Controls: the third row is Invert Camera Y; Go Back is at the bottom right.
		click(320, 96);
		await(MappingScreen.class);
		boolean invert = IOH.controls.invertCameraY.value;
		click(192, 235);
		GameRun.await("Invert Camera Y to toggle", () -> IOH.controls.invertCameraY.value != invert, 5000);
		click(512, 309);
		await(OptionsScreen.class);
		assertTrue(read("controls.txt").contains("invertCameraY=" + !invert));

		// Display Options: the third button on the right switches the window library.
		click(320, 144);
		await(DisplayScreen.class);
		click(512, 152);
		GameRun.await("the window library to change", () -> Main.winSettings.windowLibrary == WindowLibrary.NEWT, 5000);
		click(512, 296);
		await(OptionsScreen.class);
		assertTrue(read("window.txt").contains("windowLibrary=NEWT"));

		// Graphics Options: a click on Post Processing picks the next kind; it takes effect in play.
		click(320, 192);
		await(GenericConfigScreen.class);
		click(280, 56);
		GameRun.await("bloom to change", () -> Main.writableGFXSettings.bloom == GraphicsEnums.Bloom.FFP, 5000);
		assertEquals(GraphicsEnums.Bloom.OFF, Main.gfxSettings.bloom);
		click(592, 300);
		await(OptionsScreen.class);
		assertTrue(read("graphics.txt").contains("bloom=FFP"));

		// Audio Options: a click halfway along the Music Volume slider sets it to about 0.5.
		click(320, 240);
		await(GenericConfigScreen.class);
		click(280, 200);
		GameRun.await("the music volume to change", () -> Math.abs(Main.audioSettings.musicVolume - 0.5f) < 0.02f, 5000);
		click(592, 100);
		await(OptionsScreen.class);
		assertTrue(read("audio.txt").contains("musicVolume=" + Main.writableAudioSettings.musicVolume));

		click(320, 288);
		await(DemoScreen.class);
		assertNoGLOrStepErrors();
	}

	@Test
	public void withEachGraphicsPresetTheSceneRendersWithoutGLErrors() throws Exception {
		game();
		GraphicsPreset[] order = {GraphicsPreset.FASTEST, GraphicsPreset.MEDIUM, GraphicsPreset.HIGH,
				GraphicsPreset.MAXIMUM, GraphicsPreset.COMPATIBLE};
		for (GraphicsPreset preset : order) {
			GraphicsSettings expected = preset.getDefaults();
			// Options is at the same place in the main menu and the pause menu; Graphics Options
			// below Display Options; Load Preset at the top right; the presets 51 apart from y 32.
			click(320, 192);
			await(OptionsScreen.class);
			click(320, 192);
			await(GenericConfigScreen.class);
			click(592, 106);
			await(PresetLoader.class);
			click(320, 52 + 51 * preset.ordinal());
			await(GenericConfigScreen.class);
			assertEquals(expected.bloom, Main.writableGFXSettings.bloom);
			// Back to Options, to the root menu, and into play.
			GameRun.press(KeyEvent.VK_ESCAPE, KeyEvent.VK_ESCAPE, KeyEvent.VK_ESCAPE);
			GameRun.await("play with " + preset, () -> GameStateManager.getCurrent() == Scene.me
					&& Main.gfxSettings.bloom == expected.bloom && Main.gfxSettings.useFBO == expected.useFBO, 120000);
			long step = Scene.currentStep;
			GameRun.await("play to go on", () -> Scene.currentStep > step + 20, 30000);
			if (expected.bloom == GraphicsEnums.Bloom.GLSL || expected.bloom == GraphicsEnums.Bloom.SSSAO_GLSL)
				assertNotEquals(0, Scene.shaderprogram);
			assertNoGLOrStepErrors();
			GameRun.press(KeyEvent.VK_ESCAPE);
			GameRun.await("the pause menu", () -> GameStateManager.getCurrent() instanceof MenuMan, 10000);
		}
		assertTrue(read("graphics.txt").contains("bloom=OFF"));
	}

	/** Starts the game the way a user does after a crash, once for the class. */
	private static synchronized void game() throws Exception {
		if (started)
			return;
		started = true;
		PrintStream original = System.err;
		System.setErr(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				original.write(b);
				synchronized (err) {
					err.write(b);
				}
			}
		}, true));
		new File("gamerunning.flag").createNewFile();
		new Thread(() -> Main.main(new String[0]), "test-main").start();

		JTabbedPane tabs = await(JTabbedPane.class);
		assertEquals(Arrays.asList("Overview", "Window", "Graphics", "Audio"),
				onEdt(() -> Arrays.asList(tabs.getTitleAt(0), tabs.getTitleAt(1), tabs.getTitleAt(2), tabs.getTitleAt(3))));
		assertTrue(onEdt(() -> all(tabs.getComponentAt(0), JLabel.class).get(0).getText()).contains("crashed"));
		// One row per field; WindowSettings.fullscreenMode has no editor.
		assertEquals(Arrays.asList(4, 14, 4), onEdt(() -> Arrays.asList(rows(tabs, 1), rows(tabs, 2), rows(tabs, 3))));

		// Antialiasing depends on framebuffer objects being off.
		assertTrue(onEdt(() -> row(tabs, "Antialiasing").isEnabled()));
		onEdt(() -> {
			((JCheckBox) editor(tabs, "Framebuffer Objects")).doClick();
			return null;
		});
		assertFalse(onEdt(() -> row(tabs, "Antialiasing").isEnabled() || editor(tabs, "Antialiasing").isEnabled()));

		SwingUtilities.invokeLater(button(tabs, "Load Compatibility Settings")::doClick);
		answer(JOptionPane.OK_OPTION);
		GameRun.await("the default settings", () -> onEdt(() -> !((JCheckBox) editor(tabs, "Framebuffer Objects")).isSelected()
				&& row(tabs, "Antialiasing").isEnabled()), 10000);

		// The JavaSound options grey out with OpenAL.
		assertTrue(onEdt(() -> row(tabs, "Sample Rate").isEnabled()));
		onEdt(() -> {
			((JComboBox<?>) editor(tabs, "Audio Library")).setSelectedItem(AudioMode.OpenAL);
			return null;
		});
		assertFalse(onEdt(() -> row(tabs, "Sample Rate").isEnabled() || row(tabs, "Audio Buffer").isEnabled()));

		BufferedImage in = ImageIO.read(new File("res/in.png"));
		SwingUtilities.invokeLater(button(tabs, "Start Game")::doClick);
		// The loader frame shows res/in.png until the game's window is up.
		GameRun.await("the loader frame", () -> onEdt(() -> Main.loadFrame != null && Main.loadFrame.isShowing()
				&& Main.loadFrame.getContentPane().getComponent(0).getSize().equals(new Dimension(in.getWidth(), in.getHeight()))), 60000);
		GameRun.launched();
		assertNull(Main.loadFrame);
	}

	private static void assertNoGLOrStepErrors() {
		String text;
		synchronized (err) {
			text = err.toString();
		}
		for (String bad : new String[] {"Uncaught OpenGL Error", "GLException", "ALException", "Error in step",
				"Error in render", "Animator stopped"})
			assertFalse("stderr has \"" + bad + "\":\n" + text, text.contains(bad));
	}

	/** The screen of the menu that is on top. */
	private static MenuScreen<?> screen() {
		if (!(GameStateManager.getCurrent() instanceof MenuMan))
			return null;
		try {
			Field f = MenuMan.class.getDeclaredField("currentScreen");
			f.setAccessible(true);
			return (MenuScreen<?>) f.get(GameStateManager.getCurrent());
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	private static List<Selectable<?>> selectables(MenuScreen<?> s) {
		ArrayList<Selectable<?>> buf = new ArrayList<>();
		s.putSelectables(buf);
		return buf;
	}

	/** Waits for a menu screen of the class, or for a showing Swing component of the class. */
	@SuppressWarnings("unchecked")
	private static <T> T await(Class<T> c) throws InterruptedException {
		Object[] found = new Object[1];
		GameRun.await("a " + c.getSimpleName(), () -> {
			if (MenuScreen.class.isAssignableFrom(c))
				found[0] = c.isInstance(screen()) ? screen() : null;
			else
				found[0] = onEdt(() -> {
					for (Window w : Window.getWindows())
						if (w.isShowing())
							for (T t : all(w, c))
								return t;
					return null;
				});
			return found[0] != null;
		}, 20000);
		return (T) found[0];
	}

	/** Gives the answer to the option dialog that is about to show. */
	private static void answer(int option) throws InterruptedException {
		JOptionPane pane = await(JOptionPane.class);
		onEdt(() -> {
			pane.setValue(option);
			return null;
		});
		GameRun.await("the dialog to close", () -> onEdt(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					return false;
			return true;
		}), 10000);
	}

	/** Menu space (640x360) to the screen, through the letterboxed viewport of the canvas. */
	private static Point toScreen(int mx, int my) {
		Component canvas = (Component) Main.canvas;
		int sw = Main.canvas.getSurfaceWidth(), sh = Main.canvas.getSurfaceHeight();
		int w = sw, h = sw * MenuMan.HEIGHT / MenuMan.WIDTH;
		if (sw * MenuMan.HEIGHT > sh * MenuMan.WIDTH) {
			h = sh;
			w = sh * MenuMan.WIDTH / MenuMan.HEIGHT;
		}
		Point p = canvas.getLocationOnScreen();
		return new Point(p.x + (sw - w) / 2 + mx * w / MenuMan.WIDTH, p.y + (sh - h) / 2 + my * h / MenuMan.HEIGHT);
	}

	/** Moves the mouse onto the menu point, wiggling so that the menu sees a move. */
	private static void hover(int mx, int my) throws InterruptedException {
		Point p = toScreen(mx, my);
		GameRun.mouse(p.x + 2, p.y, false);
		GameRun.mouse(p.x, p.y, false);
	}

	private static void click(int mx, int my) throws InterruptedException {
		hover(mx, my);
		Point p = toScreen(mx, my);
		GameRun.mouse(p.x, p.y, true);
	}

	private static String read(String file) throws IOException {
		return new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
	}

	private static <T> T onEdt(java.util.concurrent.Callable<T> c) {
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
		@SuppressWarnings("unchecked")
		T t = (T) r[0];
		return t;
	}

	private static <T> List<T> all(Component root, Class<T> c) {
		List<T> found = new ArrayList<>();
		if (c.isInstance(root))
			found.add(c.cast(root));
		if (root instanceof Container)
			for (Component child : ((Container) root).getComponents())
				found.addAll(all(child, c));
		return found;
	}

	/** The label of the editor row with the given name, in any tab. */
	private static JLabel row(JTabbedPane tabs, String name) {
		for (int i = 1; i < tabs.getTabCount(); i++)
			for (JLabel l : all(tabs.getComponentAt(i), JLabel.class))
				if (name.equals(l.getText()))
					return l;
		throw new AssertionError("no row " + name);
	}

	/** The editor beside the row's label. */
	private static Component editor(JTabbedPane tabs, String name) {
		JLabel l = row(tabs, name);
		Container grid = l.getParent();
		return grid.getComponent(Arrays.asList(grid.getComponents()).indexOf(l) + 1);
	}

	/** The number of label and editor pairs in the tab. */
	private static int rows(JTabbedPane tabs, int tab) {
		int n = 0;
		for (JLabel l : all(tabs.getComponentAt(tab), JLabel.class))
			if (l.getParent().getLayout() instanceof GridLayout)
				n++;
		return n;
	}

	private static AbstractButton button(JTabbedPane tabs, String text) {
		return onEdt(() -> {
			for (AbstractButton b : all(tabs.getComponentAt(0), AbstractButton.class))
				if (text.equals(b.getText()))
					return b;
			throw new AssertionError("no button " + text);
		});
	}
}
