/*
 * Checks that a ClassFinder search of mechanics.editor finds Placeable, then that each name listed
 * in res/classes.txt loads under that same name, and that the concrete Placeable classes in game
 * packages number over 80 and include three known ones.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import mechanics.editor.Placeable;

public class ClassFinderTest {
	@Test
	public void theSourceTreeGivesPackageNamesThatAllLoadAndIncludeThePlaceableClasses() throws Exception {
		// a search scans src/main/java and writes the list to res/classes.txt, for runs without the sources
		List<Class<?>> editorTypes = ClassFinder.getSubclassesIn("mechanics.editor", false, true, Object.class);
		assertTrue(editorTypes.toString(), editorTypes.contains(Placeable.class));

		List<String> lines = Files.readAllLines(Paths.get("res/classes.txt"));
		List<String> names = lines.subList(2, 2 + Integer.parseInt(lines.get(1)));
		List<String> placeable = new ArrayList<>();
		for (String n : names) {
			// Passing false loads each class without running its static initialisers.
			Class<?> c = Class.forName(n, false, getClass().getClassLoader());
			assertEquals(n, c.getName());
			if (n.startsWith("game") && Placeable.class.isAssignableFrom(c) && !Modifier.isAbstract(c.getModifiers()))
				placeable.add(c.getSimpleName());
		}
		assertTrue(names.contains("main.ClassFinder"));
		assertTrue(placeable.size() + " placeable: " + placeable, placeable.size() > 80);
		assertTrue(placeable.contains("VolAxisBlock") && placeable.contains("Checkpoint") && placeable.contains("RopeBridge"));
	}
}
