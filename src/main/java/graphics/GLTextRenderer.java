package graphics;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.awt.TextRenderer;

import java.awt.Font;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import util.Compass;

/** OpenGL text rendering class. */
@SuppressWarnings("restriction")
public class GLTextRenderer {
	
	/**
	 * Shared by all instances; access goes through the synchronized getFont().
	 */
	private static HashMap<String, Font> fonts = new HashMap<>();
	
	public final float lineSeparation;
	public final TextRenderer rasterizer;
	
	/** @param font
	 *            The base font.
	 * @param antialiased
	 *            True to use antialiasing and bilinear filtering. */
	public GLTextRenderer(Font font, boolean antialiased) {
		this(font, 1.5f, GFX.WHITE, antialiased);
	}
	
	/** @param r
	 *            The underlying text rasterizer.
	 * @param lineSeparation
	 *            The distance between lines so that descenders of the previous line and ascenders of the next line don't
	 *            collide when they're printed.
	 * @param color
	 *            The color of all text.
	 * @param bilinear
	 *            True to use bilinear filtering. */
	public GLTextRenderer(TextRenderer r, float lineSeparation, float[] color, boolean bilinear) {
		this.lineSeparation = lineSeparation;
		rasterizer = r;
		rasterizer.setSmoothing(bilinear);
		setColor(color);
	}
	
	/** @param font
	 *            The base font.
	 * @param lineSeparation
	 *            The distance between lines so that descenders of the previous line and ascenders of the next line don't
	 *            collide when they're printed.
	 * @param color
	 *            The color of all text.
	 * @param antialiased
	 *            True to use antialiasing and bilinear filtering. */
	public GLTextRenderer(Font font, float lineSeparation, float[] color, boolean antialiased) {
		this(new TextRenderer(font, antialiased, antialiased), lineSeparation, color, antialiased);
	}
	
	public void setColor(float[] color) {
		// The array needs at least four entries, read as RGBA.
		rasterizer.setColor(color[0], color[1], color[2], color[3]);
	}
	
	public void setColor(float r, float g, float b, float a) {
		rasterizer.setColor(r, g, b, a);
	}
	
	/** Prepares OpenGL for writing (pushes all attribute states controlled by glPush/PopAttrib, as well as the
	 * projection and modelview matrices) to draw into y-down orthographic coordinates. Make sure there's a camera in an
	 * orthographic mode before calling this method, or this entire operation will do nothing. */
	public void begin() {
		GFX.gl.glPushAttrib(GL2.GL_ALL_ATTRIB_BITS);
		GFX.gl.glMatrixMode(GL2.GL_PROJECTION);//Push the projection matrix
		GFX.gl.glPushMatrix();
		GFX.gl.glMatrixMode(GL2.GL_MODELVIEW);//Push the modelview matrix
		GFX.gl.glPushMatrix();
		rasterizer.begin3DRendering();
		// Applied after begin3DRendering() and undone by the modelview pop in end().
		GFX.gl.glScalef(1, -1, 1);//Flip Y so that y points down
	}
	
	/** Returns OpenGL to the state it was in before begin() was called. Make sure the same camera that was in
	 * orthographic mode when this entire operation was started is still in that mode when this is called. */
	public void end() {
		// Queued glyphs are flushed before the state is restored; the pops mirror the pushes in
		// begin().
		rasterizer.end3DRendering();
		GFX.gl.glMatrixMode(GL2.GL_PROJECTION);
		GFX.gl.glPopMatrix();
		GFX.gl.glMatrixMode(GL2.GL_MODELVIEW);
		GFX.gl.glPopMatrix();
		GFX.gl.glPopAttrib();
	}
	
	/** Draws a string to the screen with this font, one character per pixel, anchored at its top left corner.
	 * 
	 * @param string
	 *            The string.
	 * @param x,
	 *            y The position, in pixels. */
	public void draw(String string, float x, float y) {
		draw(string, x, y, Compass.NORTHWEST);
	}
	
	/** Draws a string to the screen with this font, one character per pixel.
	 * 
	 * @param string
	 *            The string.
	 * @param x,
	 *            y The position, in pixels.
	 * @param orientation
	 *            The orientation of the text relative to the position. */
	public void draw(String string, float x, float y, Compass orientation) {
		draw(string, x, y, orientation, 1);
	}
	
	/** Draws a string to the screen with this font, split into lines by \n substrings, one character per pixel at a
	 * given scale. i.e. a point with scale of 2.0 will cover a 2x2 block of pixels on the screen.
	 * 
	 * @param string
	 *            The string.
	 * @param x,
	 *            y The position, in pixels.
	 * @param orientation
	 *            The orientation of the text relative to the position.
	 * @param scale
	 *            The scale of the drawn text. */
	public void draw(String string, float x, float y, Compass orientation, float scale) {
		// A limit of -1 keeps trailing empty strings, so "a\n" counts as two lines.
		draw(string.split("\n", -1), x, y, orientation, scale);
	}
	
	/** Draws strings to the screen with this font, one line per string, one character per pixel at a given scale. i.e.
	 * a point with scale of 2.0 will cover a 2x2 block of pixels on the screen.
	 * 
	 * @param strings
	 *            The lines.
	 * @param x,
	 *            y The position, in pixels.
	 * @param orientation
	 *            The orientation of the text relative to the position.
	 * @param scale
	 *            The scale of the drawn text. */
	public void draw(String[] strings, float x, float y, Compass orientation, float scale) {
		float xOff;
		float yOff = -getStringHeight(strings.length) * scale * orientation.dy;
		for (int i = 0; i < strings.length; i++) {
			// Each line is offset by its own width, so lines align individually under the
			// orientation.
			xOff = -getStringWidth(strings[i]) * orientation.dx;
			// Y is negated to match the flip in begin(). Each line sits (i + 1) line heights below
			// the top, and the int casts snap text to whole pixels.
			rasterizer.draw3D(strings[i], (int) (x + (xOff * scale)), (int) (-y - yOff - (getLineHeight() * scale * (i + 1))), 0, scale);
		}
	}
	
	/** @param string
	 *            The string.
	 * @return The height of the string in pixels. */
	public float getStringHeight(String string) {
		return getStringHeight(string.split("\n", -1).length);
	}
	
	/** @param lines
	 *            The number of lines of text.
	 * @return The height the drawn text would be in pixels. */
	public float getStringHeight(int lines) {
		if (lines == 0) return 0;
		// Height is estimated from the width of 'm': with 'm' 10 px wide, a separation of 1.5 and
		// 3 lines, this gives 45.
		return getCharWidth('m') * (lineSeparation * lines);//Should be roughly glyph-height.
	}
	
	/** @return The height of a single line of text in pixels. */
	public float getLineHeight() {
		return getCharWidth('m') * lineSeparation;//Should be roughly glyph-height.
	}
	
	/** @param string
	 *            The string.
	 * @return The width of the widest line of the string in pixels. */
	public float getStringWidth(String string) {
		return getStringWidth(string.split("\n", -1));
	}
	
	/** @param strings
	 *            The strings.
	 * @return The maximum width of the strings in pixels. */
	public float getStringWidth(String[] strings) {
		int maxWidth = 0;
		for (int i = 0; i < strings.length; i++) {
			// Widths are rounded up per line, so the result is a whole number of pixels.
			maxWidth = (int) Math.max(maxWidth, Math.ceil(rasterizer.getBounds(strings[i]).getWidth()));
		}
		return maxWidth;
	}
	
	/** @param c
	 *            The character.
	 * @return The width in pixels that this character would use if drawn to the screen. */
	public float getCharWidth(char c) {
		return rasterizer.getCharWidth(c);
	}
	
	/** Cheap, guaranteed cache. Loads a font from a local TTF file. Used to prevent reloading of fonts from the disk so
	 * that different areas of the code can share fonts with reduced overhead.
	 * 
	 * @param ttfFileName
	 *            The name of the TrueType font file in res/fonts, without the .ttf extension.
	 * @return The loaded font, or null if there was an error loading it. */
	public static synchronized Font getFont(String ttfFileName) {
		// Failed loads aren't cached, so each call retries the disk and returns null again.
		if (fonts.containsKey(ttfFileName)) return fonts.get(ttfFileName);
		try {
			// The path is relative to the working directory.
			Font font = Font.createFont(Font.TRUETYPE_FONT, new File("res/fonts/"+ttfFileName+".ttf"));
			fonts.put(ttfFileName, font);
			return font;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/** Splits a string by newlines into a string array, also breaking lines that would be too wide.
	 * 
	 * @param text
	 *            The string to split with \n's.
	 * @param width
	 *            The width above which lines need to be split off.
	 * @return The lines. */
	public String[] split(String text, float width) {
		String[] tmp = new String[1];
		ArrayList<String> lines = new ArrayList<String>();
		StringBuilder line = new StringBuilder();
		int lastWhitespace = -1;
		boolean hasNonWhitespace = false;
		boolean cullLeadingWhitespaces = false;
		for (int position = 0; position < text.length(); position++) {
			char c = text.charAt(position);
			// A newline always ends the line, so consecutive newlines yield empty lines.
			if (c == '\n') {
				cullLeadingWhitespaces = false;
				hasNonWhitespace = false;
				lines.add(line.toString());
				line.setLength(0);
				lastWhitespace = -1;
			} else {
				if (Character.isWhitespace(c)) lastWhitespace = position;
				else hasNonWhitespace = true;
				if (hasNonWhitespace || !cullLeadingWhitespaces) {
					line.append(c);
					tmp[0] = line.toString();
					if (getStringWidth(tmp) >= width) {
						// A single character is already too wide: scanning stops, that character
						// becomes the last line and the rest of the text is dropped.
						if (tmp[0].length() <= 1) {
							System.err.println("Warning: Cannot split "+text+" with width "+width+" using font "+this+"because the resulting string would need to be less than 1 character wide!");
							break;
						}
						//Break after the last whitespace if there is one, otherwise right before the current character
						int breakTarget;
						// Breaking after the whitespace keeps it at the end of the emitted line;
						// with no whitespace, only the current character moves to the next line.
						if (lastWhitespace >= 0) breakTarget = lastWhitespace+1;
						else breakTarget = position;
						// backtrace counts the characters past the break point, including the
						// current one; they are cut from the line and scanned again. For "ab cd"
						// overflowing at 'd' (position 4), the break is 3 and backtrace is 2, so
						// "ab " is emitted and scanning resumes at 'c'.
						int backtrace = (position+1)-breakTarget;
						lines.add(tmp[0].substring(0, line.length()-backtrace));
						position -= backtrace;
						line.setLength(0);
						cullLeadingWhitespaces = false;
						hasNonWhitespace = false;
						lastWhitespace = -1;
					}
				}
			}
		}
		// Only a non-empty tail is kept, so text ending in "\n" gets no trailing empty line and
		// empty text gives an empty array.
		if (line.length() > 0) lines.add(line.toString());
		return lines.toArray(new String[lines.size()]);
	}
}
