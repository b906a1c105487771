package game;

import audio.Audio;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.fixedfunc.GLMatrixFunc;

import graphics.GFX;
import graphics.Tex;

import io.IOH;
import io.IOHEvent;
import io.IOHListener;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;

import main.GameState;
import main.Scene;

import util.Calc;
import util.Compass;
import util.V3D;

public class Dialogue extends Entity implements IOHListener {
	/** FONT CONTEXT FOR CALCULATING STRING SIZE */
	private static final FontRenderContext NULL_FRC = new FontRenderContext(new AffineTransform(), false, false);
	/** PADDING IN PIXELS */
	public static final int pad = 10;
	/** DEFAULT SYSTEM COLORS */
	public static final float[] SYSTEM_BGCOLOR = GFX.BLACK, SYSTEM_FONT_COLOR = GFX.WHITE;
	/** CHANGE THIS TO AFFECT THE SIZE OF FONTS */
	private static final int FIXED_WIDTH = 1280;
	/** CURRENTLY DISPLAYED DIALOGUE */
	public static Dialogue currentDialogue = null;
	/** ACTION LISTENERS */
	ArrayList<ActionListener> actionListeners;
	/** RAW TEXT */
	String text;
	/** COLORED VERSION OF TEXT */
	Segment currentSegment;
	ArrayList<ArrayList<Segment>> writtenText;
	/** POSITION IN TEXT TO WRITE OUT */
	int textPosition, talkCounter;
	/** OPTIONS TO CHOOSE FROM */
	String[] options;
	/** OPTIONS BUTTON POINTS */
	Point2D.Float[] optionPoints, optionDims;
	boolean dimsNormalized;
	/** TEXT COLOR */
	public float[] fontColor;
	/** SEGMENT OBJECTS FOR COLORED DISPLAY TEXT */
	private class Segment {
		/** TEXT BLOCK */
		final StringBuilder segText = new StringBuilder();
		/** COLOR OF SEGMENT TEXT */
		final float[] segColor;
		/** THE START X AND LINE NUMBER */
		final float startX;
		final int lineNo;
		Segment (int lineNo, float[] segColor, float startX) {
			this.lineNo = lineNo;
			this.segColor = segColor;
			this.startX = startX;
		}
		/** CALCULATES THE ENDX OF THE SEGMENT */
		public float getEndX () {
			// Measured with cute40's font so segment offsets match what render draws.
			return (float)(startX + GFX.gfx.cute40.rasterizer.getFont().getStringBounds(segText.toString(), NULL_FRC).getWidth());
		}
	}
	/** CURRENTLY HIGHLIGHTED OPTION AND PRESSED OPTION */
	int highlightedIndex = -1, pressedIndex = -1;
	/** PRESS EVENT WHOSE RELEASE IS MONITORED TO VALIDATE THE SELECTION */
	IOHEvent lastPressedEvent = null;
	/** TRIGGER STATE ON X AXIS */
	private byte xAxisState = 0;
	/** PITCH OF TEXT */
	public float pitch = 1.0f;
	/** SPEAKING ENTITY */
	private Pony talker = null;
	/** DO NEXT STEP EVEN IF THE MOUSE DIDN'T MOVE (FOR OPTION QUERY) */
	private boolean forceMouseUpdate = false;
	/** MOUSE IS HOVERING OVER BOX. DIFFERENT STATUS FROM HIGHLIGHTED OPTION BECAUSE OF TRAVERSE */
	private boolean mouseHover = false;
	/** CREATE A NEW DIALOGUE */
	public Dialogue (V3D pos, float[] outlineColor, String text, Point2D.Float[] optionPoints, Point2D.Float[] optionDims, String[] options, boolean showOptions) {
		// Background is the outline scaled by 1.5 at alpha 0.9. If the outline's RGB sum is above
		// 1, the font is the outline scaled by 0.5, else white: (0.6, 0.5, 0.2) sums to 1.3 and
		// gives (0.3, 0.25, 0.1).
		this(pos, GFX.alpha(Calc.multiply(outlineColor, 1.5f), 0.9f), outlineColor[0] + outlineColor[1] + outlineColor[2] > 1 ? GFX.alpha(Calc.multiply(outlineColor, 0.5f), 1f) : GFX.WHITE, text, optionPoints, optionDims, options, showOptions);
	}
	/** CREATE A NEW DIALOGUE */
	public Dialogue (V3D pos, float[] bgColor, float[] fontColor, String text, Point2D.Float[] optionPoints, Point2D.Float[] optionDims, String[] options, boolean showOptions) {
		// Runs after setOptions has already highlighted the last option, so showOptions decides
		// the final highlight.
		this(pos, bgColor, fontColor, text, optionPoints, optionDims, options);
		setHighlightedOption(showOptions ? options.length - 1 : -1);
	}
	/** CREATE A NEW DIALOGUE */
	public Dialogue (V3D pos, float[] bgcolor, float[] fontcolor, String text, Point2D.Float[] optionPoints, Point2D.Float[] optionDims, String ... options) {
		super(pos, -2147483639);
		IOH.addInputEventListener(this);
		this.fontColor = fontcolor;
		this.color = bgcolor;
		this.actionListeners = new ArrayList<>();
		// Only one dialogue lives at a time. destroy() clears currentDialogue, so it must run
		// before this one is assigned.
		if (currentDialogue != null) {
			System.err.println("Warning: multiple dialogues created. Keeping only most recent.");
			currentDialogue.destroy();
		}
		currentDialogue = this;
		// Absolute mouse while the dialogue is open; destroy() switches back to relative.
		IOH.setRelativeMouse(false, false);//GUI, change to non-relative positioning.
		this.text = text;
		writtenText = new ArrayList<>();
		currentSegment = null;
		textPosition = 0;
		talkCounter = 0;
		setOptions(optionPoints, optionDims, options, true);
	}
	/** SETS THE OPTION CONFIG */
	public void setOptions (Point2D.Float[] optionPoints, Point2D.Float[] optionDims, String[] options, boolean showOptions) {
		setOptions(optionPoints, optionDims, options);
		//SET WHETHER TO SHOW OPTIONS OR NOT
		if (showOptions && options != null) setHighlightedOption(options.length - 1);
		else setHighlightedOption(-1);
	}
	/** SETS THE OPTION CONFIG */
	public void setOptions (Point2D.Float[] optionPoints, Point2D.Float[] optionDims, String[] options) {
		if (optionPoints != null) this.optionPoints = optionPoints;
		else {
			final int len;
			if (optionDims != null) len = optionDims.length;
			else if (options != null) len = options.length;
			else len = 0;
			if (len > 0) {
				this.optionPoints = new Point2D.Float[len];
				//INTELLIGENTLY CREATE OPTION POINTS BASED ON WHICH HALF OF THE SCREEN THE DIALOGUE IS IN
				final float y;
				// Default buttons go in the half of the screen away from the dialogue and are
				// spaced evenly; for three options x is 0.25, 0.5 and 0.75.
				if (pos.y() > 0.5) y = 0.25f;
				else y = 0.75f;
				for (int i = 0; i < len; i++) {
					float x = (i + 1) / (len + 1f);
					this.optionPoints[i] = new Point2D.Float(x, y);
				}
			}
		}
		//SETDIMS. GIVEN DIMS ARE NORMALIZED.
		if (optionDims != null) {
			this.optionDims = optionDims;
			dimsNormalized = true;
		} else if (options != null) {
			this.optionDims = new Point2D.Float[options.length];
			float w = 0, h = 0;
			for (int i = 0; i < options.length; i++) {
				w = Math.max(w, GFX.gfx.cute40.getStringWidth(options[i]));
				h = Math.max(h, GFX.gfx.cute40.getStringHeight(options[i]));
			}
			for (int i = 0; i < options.length; i++) {
				this.optionDims[i] = new Point2D.Float(w, h);
			}
			dimsNormalized = false;
		}
		//OPTIONS ARRAY
		this.options = options;
		// Keeps the highlight inside the new option list before sanity() checks array lengths.
		if (options == null) highlightedIndex = -1;
		else if (highlightedIndex >= options.length) highlightedIndex = options.length - 1;
		pressedIndex = -1;
		sanity();
	}
	/** SANITY CHECK ON DIALOGUE */
	private void sanity () {
		// Without options, points and dims, both indices must be -1, since render and
		// pickHighlight index these arrays.
		if (!canShowOptions()) {
			if (highlightedIndex < 0 && pressedIndex < 0) return;
			System.err.println("Cannot show options, but highlightedIndex == " + highlightedIndex + " and pressedIndex == " + pressedIndex + ", should be both -1");
			//SET INDEX TO -1 AND USE DEFAULTS
			highlightedIndex = -1;
			pressedIndex = -1;
			return;
		}
		if (highlightedIndex >= options.length) {
			System.err.println("Warning: highlightedIndex: " + highlightedIndex + " >= options.length: " + options.length + ", using -1");
			highlightedIndex = -1;
		}
		if (pressedIndex >= options.length) {
			System.err.println("Warning: pressedIndex: " + pressedIndex + " >= options.length: " + options.length + ", using -1");
			pressedIndex = -1;
		}
		//FILL DIM ARRAY IF NEEDED
		if (optionDims.length < optionPoints.length) {
			System.err.println("Warning: optionDims.length: " + optionDims.length + " is less than optionPoints.length: " + optionPoints.length + ", defaulting to first dimension for all options");
			Point2D.Float defaultDim = optionDims[0];
			this.optionDims = new Point2D.Float[optionPoints.length];
			Arrays.fill(optionDims, defaultDim);
		} else if (optionPoints.length < optionDims.length) {
			System.err.println("Warning: optionPoints.length: " + optionPoints.length + " is less than optionDims.length: " + optionDims.length +", shrinking dims array");
			Point2D.Float[] oldDims = optionDims;
			this.optionDims = new Point2D.Float[optionPoints.length];
			System.arraycopy(oldDims, 0, optionDims, 0, optionDims.length);
		}
		//CHECK STRING ARRAY
		if (options != null && options.length != optionPoints.length) {
			System.err.println("Warning: options.length: " + options.length + " does not match optionPoints.length: " + optionPoints.length + ", setting to null");
			options = null;
		}
	}
	/** CAN SHOW OPTIONS */
	public boolean canShowOptions () {
		if (options == null || optionPoints == null || optionDims == null) return false;
		return true;
	}
	/** TEXT MESSAGE TO DISPLAY */
	public void setText (String newText) {
		this.text = newText;
		currentSegment = null;
		// Restarts typing from the beginning. forceMouseUpdate recomputes the hover on the next
		// step even if the mouse stays still.
		writtenText.clear();
		textPosition = 0;
		talkCounter = 0;
		forceMouseUpdate = true;
	}
	/**SET TALKING PONY. THEY SHOULD APPEAR TALKING */
	public void setTalker (Pony pony) {
		// Closes the previous talker's mouth so it does not stay open.
		if (talker != null) talker.mouthOpen = 0f;
		this.talker = pony;
	}
	/** GET WHO SHOULD BE TALKING */
	public Pony getTalker () {
		return talker;
	}
	/** ADVANCE */
	@Override
	public void step () {
		if (advanceText()) {
			// Only odd counts make a sound: 1, 5, 9 play talk1 with the mouth open, and 3, 7, 11
			// play talk2 with it closed.
			if (talkCounter % 2 == 1) {
				if (talkCounter % 4 == 1) {
					if (talker != null) talker.mouthOpen = 1f;
					Audio.play("talk1", null, 0.5, null, pitch);
				} else {
					if (talker != null) talker.mouthOpen = 0f;
					Audio.play("talk2", null, 0.5, null, pitch);
				}
			}
		} else {
			if (talker != null) talker.mouthOpen = 0f;
		}
		//TRY TO HIGHLIGHT
		if (highlightedIndex >= 0) {
			if (IOH.mouseMoved() || forceMouseUpdate) mouseHover = pickHighlight();
			//PICK USING X AXIS TOO
			final float x = IOH.getAxisValue(IOH.getXAxisIndex());
			// Hysteresis: a move triggers past 0.67 and re-arms only below 0.33, so one tilt of
			// the axis moves one option.
			if (x > 0.67f) {
				if (xAxisState != 1) traverse(1);
				xAxisState = 1;
			} else if (x < -0.67f) {
				if (xAxisState != -1) traverse(-1);
				xAxisState = -1;
			} else if (Math.abs(x) < 0.33f) xAxisState = 0;
			forceMouseUpdate = false;
		}
		super.step();
	}
	/** ADVANCE TEXT, RETURNS TRUE IF IT DID SOMETHING */
	private boolean advanceText () {
		// Writes at most one visible character per call. Markup such as line breaks, "\x" escapes
		// and "#RRGGBB" tags is consumed along the way without being counted.
		if (text == null || textPosition >= text.length() || !visible) return false;
		if (writtenText.isEmpty()) writtenText.add(new ArrayList<>());
		float[] newColor = null;
		char c = ' ';
		boolean escaped = false;
		int colorStart = -1, colorPos = 0, readColor = 0;
		loop: while (true) {
			//END OF TEXT, NOTHING LEFT TO WRITE
			if (textPosition >= text.length()) {
				// '\0' marks that the text ran out before a visible character was found.
				c = '\0';
				break;
			}
			c = text.charAt(textPosition);
			final int cPosition = textPosition++;
			//HANDLE LINEBREAK
			if (c == '\n') {
				writtenText.add(new ArrayList<>());
				continue;
			}
			//INSTANT WRITEOUT OF ESCAPED CHAR
			if (escaped) {
				escaped = false;
				break;
			}
			//EVALUATE HEX, LIKE HTML IN SOME OF THE SAME WAYS
			if (colorStart != -1) {
				// "##" resets to fontColor only when the second hash directly follows the first; a
				// hash later inside a tag counts as a bad symbol.
				if (cPosition == colorStart + 1 && c == '#') {//Starts after the hash, as in ##. Reset
					newColor = fontColor;
					colorStart = -1;
					readColor = 0;
					colorPos = 0;
					continue;
				}
				//HANDLE HEX CALCULATION
				final int digit;
				if (c >= '0' && c <= '9') digit = c - '0';
				else if (c >= 'A' && c <= 'F') digit = 10 + (c - 'A');
				else if (c >= 'a' && c <= 'f') digit = 10 + (c - 'a');
				else {
					//WARNING, BAD SYMBOL
					System.err.println("Warning: In text " + text + ", at position: " + cPosition + ": Unexpected symbol '" + c + "', in hex color starting at position: " + colorStart + ". Use \\# to print the hash symbol, or ## to reset the color.");
					// A bad digit drops the partial color and writes that symbol itself;
					// colorStart is local, so the next call starts outside any tag.
					break;//ABORT COLOR, WRITE OUT THE SYMBOL
				}
				// Hex digits fill from the top nibble down, so "#FF8000" builds 0xFF8000 after six
				// digits; the value is only turned into a color once all six have been read.
				readColor |= digit << (5 - colorPos) * 4;//Higher positions define higher color channels
				if (++colorPos >= 6) {
					newColor = Calc.toFloat(readColor);
					colorStart = -1;
					readColor = 0;
					colorPos = 0;
				}
				continue;
			}
			//HANDLE ESCAPE
			if (c == '\\') {
				escaped = true;
				continue;
			}
			//HANDLE START OF HEXIDECIMAL COLOR TAG
			if (c == '#') {
				colorStart = cPosition;
				continue;
			}
			//NORMAL CHARACTER
			break loop;
		}
		//EXIT WITH FINAL CHARACTER
		if (c != '\0') {
			//USE THAT CHAR!!!! WRITE OUT! NEW COLOR NOW!
			final int lineNo = writtenText.size() - 1;
			final ArrayList<Segment> line = writtenText.get(lineNo);
			if (newColor == null) {
				//USE CURRENT COLOR
				if (currentSegment == null) line.add(currentSegment = new Segment(lineNo, fontColor, 0));
				else if (currentSegment.lineNo != lineNo) line.add(currentSegment = new Segment(lineNo, currentSegment.segColor, 0));
			} else {
				line.add(currentSegment = new Segment(lineNo, newColor, currentSegment != null && currentSegment.lineNo == lineNo ? currentSegment.getEndX() : 0));
			}
			currentSegment.segText.append(c);
			// Counts visible characters only, which drives the alternating talk sounds in step().
			talkCounter++;
			return true;
		}
		return false;
	}
	/** GO FROM TOP TO BOTTOM AND CHECK RANGE AGAINST MOUSE POS */
	private boolean pickHighlight () {
		if (!visible) return false;
		//BOUND BY SCALED MOUSE XY
		for (int i = options.length - 1; i >= 0; i--) {
			//PROPER XY
			final int mx = IOH.mouseX() * FIXED_WIDTH / Scene.width;
			final int my = IOH.mouseY() * FIXED_WIDTH / Scene.width;
			//BOUND THE BUTTON
			final float[] bounds = convertBounds(optionPoints[i].x, optionPoints[i].y, true, optionDims[i].x, optionDims[i].y, dimsNormalized);
			// The hit area reaches pad pixels beyond the box on every side.
			if (mx > bounds[0] - pad && mx <= bounds[2] + pad && my > bounds[1] - pad && my <= bounds[3] + pad) {
				//PICKED!
				highlightedIndex = i;
				return true;
			}
		}
		return false;
	}
	/** FIRE ALL EVENTS */
	private void fireEvents () {
		for (ActionListener l : actionListeners) {
			// The command reads like "Option 2: Yes"; listeners see the index highlighted at
			// release.
			l.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Option " + highlightedIndex + (options == null ? "" : ": " + options[highlightedIndex])));
		}
	}
	/** DESTROY THIS DIALOGUE */
	@Override
	public void destroy () {
		// Closes the talker's mouth before the dialogue goes away.
		setTalker(null);
		IOH.removeInputEventListener(this);
		IOH.setRelativeMouse(true, false);
		currentDialogue = null;
		super.destroy();
	}
	/** RENDER THIS DIALOGUE */
	@Override
	public void render () {
		final GL2 gl = GFX.gl;
		gl.glMatrixMode(GLMatrixFunc.GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		// 1280 units wide with y pointing down; the height keeps the screen aspect, so 1920x1080
		// gives 720.
		gl.glOrthof(0, FIXED_WIDTH, projHeight(), 0, -1, 1);
		gl.glMatrixMode(GLMatrixFunc.GL_MODELVIEW);
		gl.glColor4fv(color, 0);
		//BACKGROUND BOX
		if (text != null) {
			final float tw = getCurrentWidth(text);
			final float th = getCurrentHeight(text);
			// Position is normalized but size is in pixels, so the box grows with the text written
			// so far.
			drawBox((float)pos.x(), (float)pos.y(), true, tw, th, false);
		}
		//BUTTONS AND OPTIONS
		if (highlightedIndex >= 0) {
			for (int i = 0; i < optionDims.length; i++) {
				if (i == highlightedIndex) {
					//CURRENTLY HIGHLIGHTED
					if (i == pressedIndex) gl.glColor3f(0.5f, 1, 0.5f);
					else {
						final float m = mouseHover ? 1f : 0.75f;
						gl.glColor3f(0.25f * m, 0.75f * m, 0.25f * m);
					}
				} else if (i == pressedIndex) {
					//PRESSED
					gl.glColor3f(color[0] + 0.25f, color[1] + 0.5f, color[2] + 0.25f);
				} else {
					//NORMAL
					gl.glColor3f(color[0] * 2, color[1] * 2, color[2] * 2);
				}
				drawBox(optionPoints[i].x, optionPoints[i].y, true, optionDims[i].x, optionDims[i].y, dimsNormalized);
			}
		}
		//BEGIN FONT RENDER
		GFX.gfx.cute40.begin();
		//COLORED TEXT
		if (text != null) {
			final float lineHeight = GFX.gfx.cute40.getLineHeight();
			final int numLines = writtenText.size();
			for (int i = 0; i < numLines; i++) {
				final ArrayList<Segment> line = writtenText.get(i);
				if (line.isEmpty()) continue;
				final Segment lastSegment = line.get(line.size() - 1);
				final float lineWidth = lastSegment.getEndX();
				for (Segment seg : line) {
					GFX.gfx.cute40.setColor(seg.segColor);
					// Each line is centered on pos.x, and the block is centered on pos.y; with
					// three lines the tops sit at -1.5, -0.5 and 0.5 line heights.
					GFX.gfx.cute40.draw(seg.segText.toString(), (float)(FIXED_WIDTH * pos.x() - lineWidth / 2 + seg.startX), (float)(projHeight() * pos.y() + lineHeight * (-numLines / 2.0f + i)), Compass.NORTHWEST);
				}
			}
		}
		//OPTION TEXTS
		if (highlightedIndex >= 0) {
			for (int i = 0; i < optionDims.length; i++) {
				if (i == highlightedIndex) {
					final float m = mouseHover ? 1.75f : 1.25f;
					GFX.gfx.cute40.setColor(fontColor[0] * m, fontColor[1] * m, fontColor[2] * m, 1f);
				} else GFX.gfx.cute40.setColor(fontColor);
				GFX.gfx.cute40.draw(options[i], optionPoints[i].x * FIXED_WIDTH, optionPoints[i].y * projHeight(), Compass.CENTER);
			}
		}
		//Done with font rendering
		GFX.gfx.cute40.end();
		//REVERT
		gl.glMatrixMode(GLMatrixFunc.GL_PROJECTION);
		gl.glPopMatrix();
		gl.glMatrixMode(GLMatrixFunc.GL_MODELVIEW);
	}
	/** GET CURRENT HEIGHT */
	private float getCurrentHeight (String text) {
		// Four pixels shorter than the written lines' total height.
		return (float)(writtenText.size() * GFX.gfx.cute40.getLineHeight()) - 4;
	}
	/** GET CURRENT WIDTH */
	private float getCurrentWidth (String text) {
		float w = 0;
		for (int i = 0; i < writtenText.size(); i++) {
			final ArrayList<Segment> line = writtenText.get(i);
			if (line.isEmpty()) continue;
			final Segment lastSegment = line.get(line.size() - 1);
			w = Math.max(w, lastSegment.getEndX());
		}
		return w;
	}
	/** SET WHETHER OPTIONS ARE SHOWN */
	public void setShowOptions (boolean show) {
		setHighlightedOption(show ? options.length - 1 : -1);
	}
	/** SET THE HIGHLIGHTED INDEX */
	public void setHighlightedOption (int index) {
		if (!canShowOptions()) {
			if (index >= 0) System.err.println("Warning: Attempting to highlight option " + index + " for Dialogue with no options assigned, using -1");
			this.highlightedIndex = -1;
		} else if (index >= options.length) {
			this.highlightedIndex = options.length -1;
			System.err.println("Warning: Attempting to highlight option " + index + " for Dialogue with only " + options.length + " options, using last index");
		} else {
			this.highlightedIndex = index;
		}
	}
	/** ADD AN ACTIONLISTENER TO FIRE THINGS */
	public void addActionListener (ActionListener l) {
		// Checked only with assertions enabled. A listener added twice fires twice.
		assert !actionListeners.contains(l);
		actionListeners.add(l);
	}
	/** GET INDEX highlighted, or -1 */
	public int getHighlightedOption () {
		return highlightedIndex;
	}
	/** GIVEN A POSITION AND A SIZE, RETURN THE BOUNDS (CENTERED) IN FIXED WIDTH COORDINATES */
	private float[] convertBounds(float centerX, float centerY, boolean normalizedPosition, float totalWidth, float totalHeight, boolean normalizedSize) {
		//SET XY POSITIONS
		final float x, y;
		if (normalizedPosition) {
			x = centerX * FIXED_WIDTH;
			y = centerY * projHeight();
		} else {
			x = centerX;
			y = centerY;
		}
		//SET WIDTH AND HEIGHTS
		final float w, h;
		if (normalizedSize) {
			w = totalWidth * FIXED_WIDTH;
			h = totalHeight * projHeight();
		} else {
			w = totalWidth;
			h = totalHeight;
		}
		//WORK OUT BOUNDS
		return new float[]{
			x - w / 2,
			y - h / 2,
			x + w / 2,
			y + h / 2
		};
	}
	/** GET PROJ HEIGHT USED FOR SPECIFIC TEXT LOCATION */
	private int projHeight () {
		// Integer math truncates: 1366x768 gives 719, not 719.6.
		return Scene.height * FIXED_WIDTH / Scene.width;
	}
	/** DRAW A BOX GIVEN POSITION AND SIZE. CENTERED. */
	private void drawBox(float centerX, float centerY, boolean normalizedPosition, float totalWidth, float totalHeight, boolean normalizedSize) {
		//SET XY POSITIONS
		final float[] bounds = convertBounds(centerX, centerY, normalizedPosition, totalWidth, totalHeight, normalizedSize);
		//WORK OUT BOUNDS, USE ROUNDED UP WIDTH/HEIGHTS....
		final int minX = (int)Math.floor(bounds[0]);
		final int maxX = (int)Math.ceil(bounds[2]);
		final int minY = (int)Math.floor(bounds[1]);
		final int maxY = (int)Math.ceil(bounds[3]);
		
		//Draw at pos
		final Tex t = GFX.tex("messageBox");
		GFX.drawBox(t, minX, minY, maxX - minX, maxY - minY, pad);
	}
	/** USE THIS TO HANDLE USER INPUT (FOR SELECTING) */
	@Override
	public void handle (IOHEvent e) {
		if (!visible) return;
		// Space and the other events in this group write out the rest of the text at once.
		if (e.eventType == 2 && e.code == 3 || e.eventType == 0 && e.code == KeyEvent.VK_SPACE || e.eventType == 4 && e.code % 2 == 1) {
			//ADVANCES TEXT
			while (advanceText());
		} else if (e.eventType == 2 && e.code == 1 && mouseHover || e.eventType == 0 && e.code == KeyEvent.VK_ENTER || e.eventType == 4 && e.code % 2 == 0) {
			//SELECTS OPTIONS WITH VALIDATION
			if (highlightedIndex >= 0 && pressedIndex < 0) {//LET PRESSED VALUE RECORD ONLY ONCE
				lastPressedEvent = e;
				pressedIndex = highlightedIndex;
				Audio.play("click2", null, 0.75, null, 1.0);
			}
		} else if (pressedIndex >= 0 && e.isInverse(lastPressedEvent)) {
			//PRESSED, NOW RELEASED.
			if (e.eventType == 3 && !mouseHover || pressedIndex != highlightedIndex) {
				//INACTION
				pressedIndex = -1;
				Audio.play("click0", null, 0.75, null, 1.0);
			} else {
				//SOMETHING. AND OPTION
				Audio.play("click0", null, 0.75, null, 1.0);
				pressedIndex = -1;
				fireEvents();
			}
		} else if (e.eventType == 0 && e.code == KeyEvent.VK_LEFT || e.eventType == 10) {
			traverse(-1);
		} else if (e.eventType == 0 && e.code == KeyEvent.VK_RIGHT || e.eventType == 8) {
			traverse(+1);
		}
	}
	/** TRAVERSE OPTIONS WITH KEYS */
	private void traverse (int offset) {
		// Stops at either end; there is no wraparound.
		if (highlightedIndex < 0 || highlightedIndex + offset < 0 || highlightedIndex + offset >= options.length) return;
		this.highlightedIndex += offset;
	}
	/** THIS IS SCENE. */
	@Override
	public GameState getAffilation () {
		return Scene.me;
	}
}
