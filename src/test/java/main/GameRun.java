package main;

import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import menu.MenuMan;

/**
 * Test helper: starts the game once in this JVM, as main.Main does for a user, and drives it with
 * real key presses through java.awt.Robot (the tests run under Xvfb). die() ends the JVM, so tests
 * that quit the game start it in a process of its own with {@link #startProcess(String...)}.
 */
public final class GameRun {
	private static boolean started;
	private static Robot robot;

	private GameRun() {
	}

	/** Starts the game with noErrorHandler (and the given args) and waits for the main menu. */
	public static synchronized void start(String... args) throws Exception {
		if (started)
			return;
		started = true;
		new File("gamerunning.flag").delete();
		String[] all = Arrays.copyOf(args, args.length + 1);
		all[args.length] = "noErrorHandler";
		new Thread(() -> Main.main(all), "test-main").start();
		launched();
	}

	/**
	 * Waits for the main menu of a game that this JVM started by other means (e.g. through the settings
	 * editor); afterwards the keys and the mouse work as after start().
	 */
	public static synchronized void launched() throws Exception {
		started = true;
		await("the main menu", () -> Main.frameBuilt && GameStateManager.getCurrent() instanceof MenuMan
				&& ((MenuMan) GameStateManager.getCurrent()).currentStep > 5, 120000);
		robot = new Robot();
		robot.setAutoDelay(20);
	}

	public static void await(String what, BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	public interface GameTask {
		void run() throws Exception;
	}

	/** Runs the task on the game's GL thread between two steps, and hands on what it throws. */
	public static void onGame(GameTask task) throws Exception {
		fromGame(() -> {
			task.run();
			return null;
		});
	}

	/** As {@link #onGame}, and returns what the call returns. */
	public static <T> T fromGame(Callable<T> call) throws Exception {
		Object[] result = new Object[1];
		Throwable[] thrown = new Throwable[1];
		Main.canvas.invoke(true, d -> {
			try {
				result[0] = call.call();
			} catch (Throwable e) {
				thrown[0] = e;
			}
			return true;
		});
		if (thrown[0] instanceof Exception)
			throw (Exception) thrown[0];
		if (thrown[0] != null)
			throw (Error) thrown[0];
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	/** Presses and releases the keys in order (java.awt.event.KeyEvent codes) in the game window. */
	public static void press(int... keyCodes) throws InterruptedException {
		for (int k : keyCodes) {
			Main.window.requestFocus();
			key(k, true);
			Thread.sleep(120);
			key(k, false);
			Thread.sleep(120);
		}
	}

	/** Holds the keys down together for the given time, then releases them in reverse order. */
	public static void hold(long millis, int... keyCodes) throws InterruptedException {
		Main.window.requestFocus();
		for (int k : keyCodes)
			key(k, true);
		Thread.sleep(millis);
		for (int i = keyCodes.length - 1; i >= 0; i--)
			key(keyCodes[i], false);
		Thread.sleep(120);
	}

	/**
	 * Sends the key event from the event thread. The game draws there and, in play, moves the mouse
	 * with a Robot of its own while it holds the AWT lock; a Robot call from another thread at that
	 * moment deadlocks with it.
	 */
	public static void key(int keyCode, boolean down) throws InterruptedException {
		try {
			EventQueue.invokeAndWait(() -> {
				if (down)
					robot.keyPress(keyCode);
				else
					robot.keyRelease(keyCode);
			});
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e.getCause());
		}
	}

	/** Moves the mouse to the screen point and, if click, clicks the left button there (from the event thread, as key()). */
	public static void mouse(int x, int y, boolean click) throws InterruptedException {
		try {
			EventQueue.invokeAndWait(() -> {
				robot.mouseMove(x, y);
				if (click) {
					robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
					robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
				}
			});
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e.getCause());
		}
		Thread.sleep(240);
	}

	public static Robot robot() {
		return robot;
	}

	/** Starts main.Main with the given args in a JVM of its own, from the repository root. */
	public static Process startProcess(String... args) throws Exception {
		return startProcessIn(null, args);
	}

	/**
	 * As {@link #startProcess}, in the working directory dir (null: the repository root), where the
	 * game reads and writes its settings files. dir needs res and src (e.g. links to the repository's).
	 */
	public static Process startProcessIn(File dir, String... args) throws Exception {
		String cp = System.getProperty("java.class.path");
		String[] cmd = new String[5 + args.length];
		cmd[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
		cmd[1] = "-cp";
		cmd[2] = cp;
		cmd[3] = "-Djava.awt.headless=false";
		cmd[4] = "main.Main";
		System.arraycopy(args, 0, cmd, 5, args.length);
		ProcessBuilder pb = new ProcessBuilder(Arrays.asList(cmd));
		pb.redirectErrorStream(true);
		pb.directory(dir);
		return pb.start();
	}
}
