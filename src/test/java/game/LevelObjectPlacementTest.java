package game;

import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.jogamp.opengl.GL2;

import game.environment.World;
import graphics.GFX;
import gui.EditorUI;
import gui.typeEditors.TypeEditor;
import main.ClassFinder;
import main.GameRun;
import main.GameStateManager;
import main.Scene;
import mechanics.editor.Operation.ConstructorInvoker;
import mechanics.editor.Operation.Destroyer;
import mechanics.editor.Operation.Reviver;
import mechanics.editor.Placeable;
import util.Calc;
import util.SP;
import util.Triplet;
import util.V3D;

/**
 * Every placeable class, through each public constructor with the values the editor's class tab
 * starts with, placed in the running world in front of the player, started as a play-test starts
 * it, stepped and rendered.
 */
public class LevelObjectPlacementTest {
	static final int STEPS = 40;

	@Test
	public void everyPlaceableClassCanBePlacedSteppedAndRendered() throws Exception {
		GameRun.start();
		GameRun.press(KeyEvent.VK_ESCAPE);
		GameRun.await("the world", () -> GameStateManager.getCurrent() == Scene.me && Player.me != null, 30000);

		List<String> failures = new ArrayList<>();
		List<Class<? extends Placeable>> classes = new ArrayList<>();
		GameRun.onGame(() -> {
			classes.addAll(ClassFinder.getSubclassesIn("game", true, false, Placeable.class));
			// The lists the editor frame fills when it is built (EditorUI.rebuild)
			EditorUI ui = WorldEditor.me.editorUI;
			ui.textureStrings = GFX.getAllTextureNames(false);
			ui.objStrings = Calc.filter(new File("res/models").list(), "(.*\\.obj)");
			Arrays.sort(ui.objStrings);
		});
		assertTrue("placeable classes: " + classes, classes.size() > 80);

		for (Class<? extends Placeable> c : classes) {
			Constructor<?>[] constructors = c.getConstructors();
			for (int i = 0; i < constructors.length; i++) {
				String what = c.getSimpleName() + " tab " + (i + 1);
				Object[] values;
				try {
					values = editorDefaults(constructors[i]);
				} catch (Exception e) {
					failures.add(what + ": editor values: " + trace(e));
					continue;
				}
				Constructor<?> cons = constructors[i];
				GameRun.onGame(() -> failures.addAll(placeAndRun(what, cons, values)));
			}
		}
		assertTrue(failures.size() + " failures:\n" + String.join("\n", failures), failures.isEmpty());
	}

	/** The values ClassUI gives a constructor's parameters when nothing was saved for them. */
	static Object[] editorDefaults(Constructor<?> cons) {
		Class<?>[] types = cons.getParameterTypes();
		Annotation[][] annotations = cons.getParameterAnnotations();
		Object[] values = new Object[types.length];
		int start = types.length != 0 && types[0] == V3D.class ? 1 : 0;
		if (start == 1)
			values[0] = Player.me.pos.clone().add(96, 96, 16);
		for (int j = start; j < types.length; j++) {
			SP sp = new SP(annotations[j]);
			values[j] = TypeEditor.parseAndGetEditor(types[j], sp.getLockedValue(), sp, WorldEditor.me.editorUI).getValue();
		}
		return values;
	}

	/**
	 * Creates the object as a map load does, play-tests it, then deletes it in the editor's way
	 * (the editor resets the objects when it opens), undoes the delete and play-tests again.
	 */
	static List<String> placeAndRun(String what, Constructor<?> cons, Object[] values) {
		List<String> failures = new ArrayList<>();
		String map = World.me.getCurrentMapData().name;
		List<Entity> before = Arrays.asList(Scene.getInstances());
		ConstructorInvoker op = new ConstructorInvoker(cons, values, true);
		try {
			op.apply(WorldEditor.me);
			Triplet<Placeable, Constructor<?>, Object[]> object = op.getCreatedObject(false);
			play(map);
			Destroyer delete = delete(map, object);
			for (Entity e : Scene.getInstances())
				if (!before.contains(e) && !(e instanceof Camera.CameraCollider) && !isPlayers(e))
					failures.add(what + ": left behind after delete: " + e.getClass().getName());
			new Reviver(delete).apply(WorldEditor.me);
			play(map);
			delete(map, object);
		} catch (Throwable e) {
			failures.add(what + ": " + trace(e));
		}
		// What a failure left behind must not fail the next class
		for (Entity e : Scene.getInstances())
			if (!before.contains(e) && !(e instanceof Camera.CameraCollider) && !isPlayers(e))
				e.destroy();
		return failures;
	}

	static void play(String map) {
		Root.gotoCheckpoint(map, null, Root.CHECKPOINT_LOAD_ABSOLUTE, null);
		for (int s = 0; s < STEPS; s++) {
			Scene.me.step();
			if (s % 10 == 0)
				render();
		}
	}

	static Destroyer delete(String map, Triplet<Placeable, Constructor<?>, Object[]> object) throws Exception {
		WorldEditor.spawnMap(map, true);
		Destroyer d = new Destroyer(new Integer[] {WorldEditor.me.getSelectableObjects().indexOf(object)});
		d.apply(WorldEditor.me);
		return d;
	}

	/** The player's ragdoll (a crushing object may kill the player). */
	static boolean isPlayers(Entity e) {
		return e instanceof TailLink;
	}

	/** Draws the scene as a frame does. A failed draw must not leave the GL stacks full for the next class. */
	static void render() {
		GL2 gl = GFX.gl;
		int[] depth = new int[3];
		gl.glGetIntegerv(GL2.GL_MODELVIEW_STACK_DEPTH, depth, 0);
		gl.glGetIntegerv(GL2.GL_PROJECTION_STACK_DEPTH, depth, 1);
		gl.glGetIntegerv(GL2.GL_ATTRIB_STACK_DEPTH, depth, 2);
		try {
			Scene.me.render(1);
		} finally {
			int[] now = new int[3];
			gl.glGetIntegerv(GL2.GL_MODELVIEW_STACK_DEPTH, now, 0);
			gl.glGetIntegerv(GL2.GL_PROJECTION_STACK_DEPTH, now, 1);
			gl.glGetIntegerv(GL2.GL_ATTRIB_STACK_DEPTH, now, 2);
			gl.glMatrixMode(GL2.GL_PROJECTION);
			for (int i = now[1]; i > depth[1]; i--)
				gl.glPopMatrix();
			gl.glMatrixMode(GL2.GL_MODELVIEW);
			for (int i = now[0]; i > depth[0]; i--)
				gl.glPopMatrix();
			for (int i = now[2]; i > depth[2]; i--)
				gl.glPopAttrib();
		}
	}

	static String trace(Throwable e) {
		while (e.getCause() != null)
			e = e.getCause();
		StringWriter w = new StringWriter();
		e.printStackTrace(new PrintWriter(w));
		String[] lines = w.toString().split("\n");
		return String.join("\n", Arrays.copyOf(lines, Math.min(lines.length, 8)));
	}
}
