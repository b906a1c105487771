/*
 * Checks Python scripts on level objects within one running game. startGame tees stdout and stderr
 * into buffers before the game starts, so tests can read Jython's start-up log and the error
 * reports of scripts. Tests place objects on the game thread with place, which records each
 * ConstructorInvoker; removePlacedObjects respawns the map and undoes the placements in reverse
 * order after each test. play restarts the map's objects through Root.gotoCheckpoint, and the
 * cache test expects compiled scripts to be kept both in memory and in a per-script file that
 * starts with the SHA-1 of the source.
 */
package game.esoteric;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.python.core.Py;

import game.Player;
import game.Root;
import game.WorldEditor;
import game.environment.World;
import main.GameRun;
import main.GameStateManager;
import main.Main;
import main.Scene;
import mechanics.GlobalKeys;
import mechanics.editor.Linkable.DefaultMessage;
import mechanics.editor.Operation.ConstructorInvoker;
import mechanics.editor.Operation.InverseConstructorInvoker;
import util.V3D;

/**
 * Python scripts on level objects, placed in the running world as the editor places them and run
 * as a play-test starts them (Root.gotoCheckpoint, which leaving the editor calls).
 */
public class PythonScriptTest {
	/**
	 * These buffers are static and written by every thread that prints, so they are read only
	 * through text, under the same lock that tee takes.
	 */
	static final ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
	/**
	 * JUnit makes a new instance for each test, so this list holds only the current test's
	 * placements.
	 */
	final List<ConstructorInvoker> placed = new ArrayList<>();

	@BeforeClass
	public static void startGame() throws Exception {
		// The tee is installed before GameRun.start so that output from the loader thread is
		// captured too.
		System.setOut(new PrintStream(tee(System.out, out), true));
		System.setErr(new PrintStream(tee(System.err, err), true));
		GameRun.start();
		GameRun.press(KeyEvent.VK_ESCAPE);
		GameRun.await("the world", () -> GameStateManager.getCurrent() == Scene.me && Player.me != null
				&& WorldEditor.me.isInstancesStarted(), 30000);
	}

	@Test
	public void jythonStartsInTheBackgroundWhileTheGameLoads() throws Exception {
		String log = text(out);
		// "Done: " is searched from init onward, so an earlier "Done: " line cannot count. If
		// "Displaying canvas" is missing, indexOf gives -1 and the check fails.
		int init = log.indexOf("Initializing Python interpreter... "), done = log.indexOf("Done: ", init);
		assertTrue("Jython was set up by Main's loader thread before the window was shown",
				log.indexOf("Starting Jython loader thread") >= 0 && init >= 0 && done > init && done < log.indexOf("Displaying canvas"));
		// site.py comes from the Lib folder inside jython-standalone
		assertEquals(Py.True, PythonScript.interpreter.eval("'site' in __import__('sys').modules"));
	}

	@Test
	public void scriptRunsWhenPlayStartsAndErrorsOnlyGetReported() throws Exception {
		// Holds the script so the await after onGame can read its locals.
		PythonScript[] started = new PythonScript[1];
		GameRun.onGame(() -> {
			// This script compiles but fails when run, with a NameError. The one after it has an
			// unclosed bracket and fails to compile.
			PythonScript bad = script("undefinedName + 1\n");
			script("x = (\n");
			// The test expects GlobalKeys to hold "pyStarted" once this KeySetter receives ON.
			KeySetter key = (KeySetter) place(KeySetter.class, here(), "pyStarted");
			// key.getName() is put into the source so the Python code refers to the KeySetter by
			// its object name.
			PythonScript s = script(""
					+ "print 'Hello from', this, 'next to', " + key.getName() + "\n"
					+ "if (True)\n" // no colon: the preprocessor adds it
					+ "    this.broadcast(ON)\n"
					+ "steps = 0\n"
					+ "def step()\n"
					+ "    global steps\n"
					+ "    steps += 1\n");
			// Without this link, broadcast(ON) would reach no KeySetter and hasKey would fail.
			s.addLink(key);
			started[0] = s;
			// Only the reports printed after this point are checked, so errors from earlier tests
			// cannot satisfy the assertions.
			String errBefore = text(err);
			play();
			String reports = text(err).substring(errBefore.length());
			assertTrue(reports, reports.contains("Error in python script " + bad.getName()) && reports.contains("NameError"));
			assertTrue(reports, reports.contains("Error in compiling python script") && reports.contains("SyntaxError"));
			assertTrue("the script sent ON to the linked KeySetter", GlobalKeys.hasKey("pyStarted"));
		});
		// steps reaching 3 in the script's locals shows that step() keeps being called after play
		// starts.
		GameRun.await("the step hook, as the game runs on", () -> started[0].locals.__finditem__("steps").asInt() >= 3, 10000);
	}

	@Test
	public void preprocessorAddsTheColonsScriptsMayOmit() {
		// Each header gets a colon placed right after its closing bracket. For example, "finally #
		// done" becomes "finally :# done", with the colon before the comment.
		assertEquals("if (x > 0):\n\tpass\nelif (x < 0):\n\tpass\nelse:\n\tpass\n",
				PythonScript.preprocessor("t", "if (x > 0)\n\tpass\nelif (x < 0)\n\tpass\nelse\n\tpass\n"));
		assertEquals("try:\n\tpass\nexcept (IOError):\n\tpass\nfinally :# done\n\tpass\n",
				PythonScript.preprocessor("t", "try\n\tpass\nexcept (IOError)\n\tpass\nfinally # done\n\tpass\n"));
		assertEquals("while (x):\n\tpass\n", PythonScript.preprocessor("t", "while (x)\n\tpass\n"));
		// A for header's brackets are replaced by spaces: "for (x in a)" becomes "for  x in a :".
		// A def header keeps its brackets, nested ones included.
		assertEquals("def f(a, (b, c)):\n\tfor  x in a :\n\t\tpass\n",
				PythonScript.preprocessor("t", "def f(a, (b, c))\n\tfor (x in a)\n\t\tpass\n"));
		// Only a header that is one parenthesised group gets a colon; strings and comments are skipped
		for (String kept : new String[] {"if x > 0\n", "if (a) and (b)\n", "if (a):\n", "s = 'else'\n", "# else\n", "if (a))\n"})
			assertEquals(kept, PythonScript.preprocessor("t", kept));
		// The ")" inside the string does not close the group, so the colon goes after the real
		// closing bracket.
		assertEquals("if (s == \")\"):\n", PythonScript.preprocessor("t", "if (s == \")\")\n"));
		// Keywords inside a string and parentheses inside a for header's group stay as written
		assertEquals("s = \"\"\"\nelse is a word\n\"\"\"\n", PythonScript.preprocessor("t", "s = \"\"\"\nelse is a word\n\"\"\"\n"));
		assertEquals("for  x in f(y) + g(z) :\n", PythonScript.preprocessor("t", "for (x in f(y) + g(z))\n"));
	}

	@Test
	public void functionInvokerCallsTheNamedFunctionWithTrueOrFalse() throws Exception {
		GameRun.onGame(() -> {
			PythonScript target = script(""
					+ "from mechanics import GlobalKeys\n"
					+ "def lever(on)\n"
					+ "    GlobalKeys.addKey('lever' + str(on))\n"
					+ "    return on\n");
			// The invoker is told the function name by parameter and reaches the script through
			// its link.
			FunctionInvoker invoker = (FunctionInvoker) place(FunctionInvoker.class, here());
			invoker.setParameterValue(FunctionInvoker.Parameters.FUNCTION_NAME, "lever");
			invoker.addLink(target);
			// This third script sends ON to the invoker when play starts, which calls lever(True)
			// and adds "leverTrue".
			script("def sendInitialMessage()\n    this.send(" + invoker.getName() + ", ON)\n");
			play();
			assertTrue(GlobalKeys.hasKey("leverTrue"));
			// TriggerOff calls lever(False). The push result is the function's return value, false
			// here.
			assertEquals(false, invoker.push(null, DefaultMessage.TriggerOff));
			assertTrue(GlobalKeys.hasKey("leverFalse"));
		});
	}

	@Test
	public void compiledScriptCacheIsReusedUntilTheScriptChanges() throws Exception {
		String code = "from mechanics import GlobalKeys\nGlobalKeys.addKey(str(this))\n";
		// One hour back. It is used to tell whether the cache file was written again.
		long old = System.currentTimeMillis() - 3600000;
		GameRun.onGame(() -> {
			PythonScript s = script(code);
			File cache = cacheFile(s);
			// Deleting the file first means the first play has to write it.
			cache.delete();
			play();
			// The file starts with the SHA-1 of the source. getBytes uses the platform's default
			// charset, on both sides.
			assertArrayEquals(sha1(code), storedHash(cache));

			cache.setLastModified(old);
			// The first play here still uses the in-memory cache. After nextGameStart the second
			// play has to read the file.
			play();
			nextGameStart();
			play();
			// The times are compared in whole seconds, because file systems may round modification
			// times.
			assertEquals("unchanged script: the cache file is not rebuilt", old / 1000, cache.lastModified() / 1000);
			// The key added is str(this), which the assertion expects to equal the script's name.
			assertTrue("the code read from the cache file runs", GlobalKeys.hasKey(s.getName()));

			String changed = code + "GlobalKeys.addKey('changed')\n";
			s.setParameterValue(PythonScript.Parameters.SCRIPT, changed);
			play();
			assertArrayEquals("changed script: the cache file is rebuilt", sha1(changed), storedHash(cache));
			assertTrue(GlobalKeys.hasKey("changed"));

			// A file whose bytecode no longer loads (as when the 16-bit length of a big script wraps)
			// is rebuilt too, and play starts
			byte[] file = Files.readAllBytes(cache.toPath());
			// storedHash reads one length byte and then the hash, so after SHA-1's 20 bytes the
			// two-byte length sits at 21 and 22, high byte first. The value is halved, written
			// back, and the file is cut to end where that shorter body would. For example, 500
			// becomes 250 (bytes 0x00, 0xFA), and the file keeps 273 bytes.
			int cut = ((file[21] & 0xFF) << 8 | (file[22] & 0xFF)) / 2;
			file[21] = (byte) (cut >> 8);
			file[22] = (byte) cut;
			Files.write(cache.toPath(), Arrays.copyOf(file, 23 + cut));
			nextGameStart();
			play();
			assertTrue(GlobalKeys.hasKey("changed"));
			// A file longer than the cut one shows it was rebuilt.
			assertTrue(cache.length() > 23 + cut);
		});
	}

	/** Forgets the scripts compiled in this run, as a new start of the game has none. */
	static void nextGameStart() throws Exception {
		// The private static map is emptied by reflection, so the next play has to load from the
		// cache files.
		Field f = PythonScript.class.getDeclaredField("inMemoryCache");
		f.setAccessible(true);
		((Map<?, ?>) f.get(null)).clear();
	}

	@After
	public void removePlacedObjects() throws Exception {
		// Tests that placed nothing leave the map as it is.
		if (placed.isEmpty())
			return;
		GameRun.onGame(() -> {
			// The map is spawned again first; the placements are then undone newest first, and
			// play runs the map without them.
			WorldEditor.spawnMap(World.me.getCurrentMapData().name, true);
			for (int i = placed.size() - 1; i >= 0; i--)
				new InverseConstructorInvoker(placed.get(i)).apply(WorldEditor.me);
			play();
		});
	}

	/** Starts play as leaving the editor does: the map's objects are reset and started again. */
	static void play() {
		Root.gotoCheckpoint(World.me.getCurrentMapData().name, null, Root.CHECKPOINT_LOAD_ABSOLUTE, null);
	}

	/**
	 * The true matches PythonScript's (V3D, boolean) constructor.
	 */
	PythonScript script(String code) throws Exception {
		PythonScript s = (PythonScript) place(PythonScript.class, here(), true);
		s.setParameterValue(PythonScript.Parameters.SCRIPT, code);
		return s;
	}

	/** Creates the object as the editor does, with its constructor's parameter values. */
	Object place(Class<?> c, Object... params) throws Exception {
		// Parameter types come from the arguments' runtime classes, with Boolean turned into
		// boolean. So (V3D, "pyStarted") looks up KeySetter(V3D, String). A null argument throws
		// NullPointerException.
		Class<?>[] types = new Class<?>[params.length];
		for (int i = 0; i < params.length; i++)
			types[i] = params[i] instanceof Boolean ? boolean.class : params[i].getClass();
		ConstructorInvoker op = new ConstructorInvoker(c.getConstructor(types), params, true);
		op.apply(WorldEditor.me);
		// Recorded so removePlacedObjects can undo it after the test.
		placed.add(op);
		return op.getCreatedObject(false).a;
	}

	static V3D here() {
		// Every object goes to the same spot, 64 units along x from the player.
		return Player.me.pos.clone().add(64, 0, 0);
	}

	static File cacheFile(PythonScript s) {
		String map = World.me.getCurrentMapData().name;
		// One folder per map, named "null" when the map has no name, and one file per script name.
		return new File("res/generated/pyCache/" + (map == null ? "null" : map), s.getName() + ".dat");
	}

	static byte[] storedHash(File f) throws Exception {
		try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
			// The first byte, read unsigned, is the hash length, from 0 to 255. The hash bytes
			// follow it.
			byte[] hash = new byte[in.readByte() & 0xFF];
			in.readFully(hash);
			return hash;
		}
	}

	static byte[] sha1(String s) throws Exception {
		return MessageDigest.getInstance("SHA-1").digest(s.getBytes());
	}

	static String text(ByteArrayOutputStream b) {
		// This takes the lock that tee holds while writing, so a write from another thread is
		// never half read.
		synchronized (b) {
			return b.toString();
		}
	}

	static OutputStream tee(OutputStream a, ByteArrayOutputStream b) {
		return new OutputStream() {
			@Override
			public void write(int c) {
				// Single bytes go through the array write so both streams get them under the same
				// lock.
				write(new byte[] {(byte) c}, 0, 1);
			}

			@Override
			public void write(byte[] buf, int off, int len) {
				synchronized (b) {
					b.write(buf, off, len);
				}
				// A failing original stream is ignored, so the buffer keeps capturing.
				try {
					a.write(buf, off, len);
				} catch (Exception e) {
				}
			}
		};
	}
}
