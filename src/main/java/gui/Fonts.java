/*
 * Provides fonts as enum constants: the first four are loaded from TrueType files under
 * res/fonts/, the rest are created by system font name, all at size 1.
 */
package gui;

import java.awt.Font;
import java.io.File;

/** Convenience for loading and storing custom fonts. */
public enum Fonts {
	KIRSTY("Kirsty.ttf", true),
	CUTE("WeLoveCuteThingsBold.ttf", true),
	DUEDATE("DueDate.ttf", true),
	POLYGLOTT("TTWPGOTT.ttf", true),
	COURIER_NEW("Courier New", false),
	ARIAL("Arial", false),
	IMPACT("Impact", false);
	public static final String FONT_DIRECTORY = "res/fonts/";
	public final Font font;

	private Fonts(String name, boolean fromFile) {
		if (fromFile) {
			Font tmp = null;
			try {
				tmp = Font.createFont(Font.TRUETYPE_FONT, new File(FONT_DIRECTORY + name));
			} catch (Exception e) {
				System.err.println("Warning: Could not load font: " + name);
				e.printStackTrace();
				// If loading fails, the constant falls back to a plain Monospaced font, so font is
				// never null.
				tmp = new Font("Monospaced", Font.PLAIN, 1);
			} finally {
				assert tmp != null;
				font = tmp;
			}
		} else
			font = new Font(name, Font.PLAIN, 1);
	}
}
