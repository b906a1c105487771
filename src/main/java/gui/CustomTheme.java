/*
 * Builds a Swing Metal theme from a properties stream, parsing each colour and font key once in
 * the constructor into final fields. Every getter returns its field when the key was present and
 * otherwise asks DefaultMetalTheme, so a file may set any subset of keys. Colour text is either
 * hex after "#" or three comma-separated integers; bad colour text fails the whole constructor,
 * while font text is passed on to Font.decode.
 */
package gui;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;

/**
 * A Metal theme read from a properties file. Keys that are missing keep the default Metal value.
 * <p>
 * Colour keys: primary1, primary2, primary3, secondary1, secondary2, secondary3, black, white, with
 * values like "#6688AA" or "102, 136, 170".<br>
 * Font keys: controlTextFont, systemTextFont, userTextFont, menuTextFont, windowTitleFont,
 * subTextFont, with values as read by {@link Font#decode(String)}, e.g. "Dialog-BOLD-12".<br>
 * name: the name of the theme.
 */
public class CustomTheme extends DefaultMetalTheme {
	/**
	 * Every colour and font field is null exactly when its key was missing, which is what the
	 * getters test to fall back to the Metal default.
	 */
	private final String name;
	private final ColorUIResource primary1, primary2, primary3;
	private final ColorUIResource secondary1, secondary2, secondary3;
	private final ColorUIResource black, white;
	private final FontUIResource controlTextFont, systemTextFont, userTextFont;
	private final FontUIResource menuTextFont, windowTitleFont, subTextFont;
	
	/**
	 * Reads the theme and closes the stream.
	 * @throws IOException If the stream cannot be read.
	 * @throws IllegalArgumentException If a colour value cannot be read.
	 */
	public CustomTheme(InputStream in) throws IOException {
		Properties p = new Properties();
		// The finally block closes the stream even when load throws, so the caller never has to
		// close it.
		try {
			p.load(in);
		} finally {
			in.close();
		}
		name = p.getProperty("name", "Custom");
		primary1 = color(p, "primary1");
		primary2 = color(p, "primary2");
		primary3 = color(p, "primary3");
		secondary1 = color(p, "secondary1");
		secondary2 = color(p, "secondary2");
		secondary3 = color(p, "secondary3");
		black = color(p, "black");
		white = color(p, "white");
		controlTextFont = font(p, "controlTextFont");
		systemTextFont = font(p, "systemTextFont");
		userTextFont = font(p, "userTextFont");
		menuTextFont = font(p, "menuTextFont");
		windowTitleFont = font(p, "windowTitleFont");
		subTextFont = font(p, "subTextFont");
	}
	
	/**
	 * Returns null for a missing key so the matching getter falls back to the Metal default.
	 */
	private static ColorUIResource color(Properties p, String key) {
		String s = p.getProperty(key);
		if(s == null)
			return null;
		s = s.trim();
		try {
			// For example "#6688AA" goes to Color.decode and gives red 0x66, green 0x88, blue
			// 0xAA.
			if(s.startsWith("#"))
				return new ColorUIResource(Color.decode(s));
			// The regex eats spaces around commas, so "102, 136, 170" splits into exactly three
			// numbers; "102, 136" gives two parts and is rejected below.
			String[] parts = s.split("\\s*,\\s*");
			if(parts.length != 3)
				throw new IllegalArgumentException("Expected #RRGGBB or r, g, b");
			return new ColorUIResource(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
		} catch(IllegalArgumentException e) {
			throw new IllegalArgumentException("Invalid colour for " + key + ": \"" + s + "\": " + e.getMessage(), e);
		}
	}
	
	private static FontUIResource font(Properties p, String key) {
		String s = p.getProperty(key);
		if(s == null)
			return null;
		// No check is made here: whatever Font.decode makes of the trimmed text is used.
		return new FontUIResource(Font.decode(s.trim()));
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	protected ColorUIResource getPrimary1() {
		// This null-or-super pattern repeats for every colour and font getter below.
		return primary1 != null ? primary1 : super.getPrimary1();
	}
	
	@Override
	protected ColorUIResource getPrimary2() {
		return primary2 != null ? primary2 : super.getPrimary2();
	}
	
	@Override
	protected ColorUIResource getPrimary3() {
		return primary3 != null ? primary3 : super.getPrimary3();
	}
	
	@Override
	protected ColorUIResource getSecondary1() {
		return secondary1 != null ? secondary1 : super.getSecondary1();
	}
	
	@Override
	protected ColorUIResource getSecondary2() {
		return secondary2 != null ? secondary2 : super.getSecondary2();
	}
	
	@Override
	protected ColorUIResource getSecondary3() {
		return secondary3 != null ? secondary3 : super.getSecondary3();
	}
	
	@Override
	protected ColorUIResource getBlack() {
		return black != null ? black : super.getBlack();
	}
	
	@Override
	protected ColorUIResource getWhite() {
		return white != null ? white : super.getWhite();
	}
	
	@Override
	public FontUIResource getControlTextFont() {
		return controlTextFont != null ? controlTextFont : super.getControlTextFont();
	}
	
	@Override
	public FontUIResource getSystemTextFont() {
		return systemTextFont != null ? systemTextFont : super.getSystemTextFont();
	}
	
	@Override
	public FontUIResource getUserTextFont() {
		return userTextFont != null ? userTextFont : super.getUserTextFont();
	}
	
	@Override
	public FontUIResource getMenuTextFont() {
		return menuTextFont != null ? menuTextFont : super.getMenuTextFont();
	}
	
	@Override
	public FontUIResource getWindowTitleFont() {
		return windowTitleFont != null ? windowTitleFont : super.getWindowTitleFont();
	}
	
	@Override
	public FontUIResource getSubTextFont() {
		return subTextFont != null ? subTextFont : super.getSubTextFont();
	}
}
