package main;

import static org.junit.Assert.assertTrue;

import java.awt.Robot;
import java.io.File;
import java.util.Arrays;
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

	/** Starts the game with noErrorHandler and waits for the main menu. */
	public static synchronized void start() throws Exception {
		if (started)
			return;
		started = true;
		new File("gamerunning.flag").delete();
		new Thread(() -> Main.main(new String[] {"noErrorHandler"}), "test-main").start();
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

	/** Presses and releases the keys in order (java.awt.event.KeyEvent codes) in the game window. */
	public static void press(int... keyCodes) throws InterruptedException {
		for (int k : keyCodes) {
			Main.window.requestFocus();
			robot.keyPress(k);
			Thread.sleep(120);
			robot.keyRelease(k);
			Thread.sleep(120);
		}
	}

	/** Holds the keys down together for the given time, then releases them in reverse order. */
	public static void hold(long millis, int... keyCodes) throws InterruptedException {
		Main.window.requestFocus();
		for (int k : keyCodes)
			robot.keyPress(k);
		Thread.sleep(millis);
		for (int i = keyCodes.length - 1; i >= 0; i--)
			robot.keyRelease(keyCodes[i]);
		Thread.sleep(120);
	}

	public static Robot robot() {
		return robot;
	}

	/** Starts main.Main with the given args in a JVM of its own, from the repository root. */
	public static Process startProcess(String... args) throws Exception {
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
		return pb.start();
	}
}
