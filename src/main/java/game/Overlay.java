/*
 * Draws the screen-space layer that sits over the finished scene and keeps the state behind it.
 * Each step reads F12 and F3, fades the white/black flash and the blob counter, and rebuilds the
 * speed text. Each render flashes or dims the screen and runs one of three bloom and motion-blur
 * paths chosen by the graphics settings. It then saves a screenshot if one was asked for and draws
 * the world-editor guides, selection circles and links. Last come the boss arrow, gauge bars,
 * input hints, blob count and debug text. Line segments for the editor are queued in lineBuffer,
 * drawn once and cleared each frame, and tutorialMappings is filled through showMapping and the
 * two remove methods.
 */
package game;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;

import graphics.BlendMode;
import graphics.GFX;
import graphics.GLTextRenderer;
import graphics.Tex;

import io.IOH;
import io.controlMap.AxisMapping;
import io.controlMap.ButtonMapping;
import io.controlMap.Mapping;

import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import javax.imageio.ImageIO;

import main.GameStateManager;
import main.Main;
import main.Scene;

import mechanics.GlobalKeys;
import mechanics.editor.Colorable;
import mechanics.editor.Customizable;
import mechanics.editor.FixedRotateable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.Linkable;
import mechanics.editor.ModelExchangeable;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.Texturable;

import settings.GraphicsEnums;

import util.Calc;
import util.Compass;
import util.Triplet;
import util.V3D;

public class Overlay extends Entity {
	public static final float DEFAULT_BLOOM_ALPHA = 0.5f;
	public static final float DEFAULT_MOTION_BLUR = 0.0f;

	/**
	 * Set by the constructor, so it points at the most recently created overlay.
	 */
	public static Overlay me;
	/**
	 * Rebuilt at the end of every step and drawn at the top left with a dark outline.
	 */
	public static String debug = "";

	/**
	 * When not null, an arrow at the screen edge points toward this entity while it is outside the
	 * camera's view angle.
	 */
	public static Entity boss = null;

	/**
	 * Each flash flag keeps its bar on screen even when the gauge is full, and blinks a highlight
	 * box around it.
	 */
	public boolean flashHealthBar = false;
	public boolean flashStaminaBar = false;
	public boolean flashDodgeBar = false;
	public boolean flashDashBar = false;
	// Steps left to show the blob count
	public short showBlobs = 0;
	/**
	 * Opacity of the blob counter, from 0 to 1, raised while showBlobs counts down and lowered
	 * after.
	 */
	private float fadeBlobs = 0f;
	/**
	 * Insertion-ordered and free of duplicates, so hint rows keep the order they were added in and
	 * adding a mapping twice has no effect.
	 */
	private LinkedHashSet<Mapping> tutorialMappings = new LinkedHashSet<Mapping>();
	/**
	 * Weight of the bloom layer added in postProcessing.
	 */
	public float bloomAlpha = DEFAULT_BLOOM_ALPHA;
	/**
	 * Signed flash strength: positive values add white to the screen, negative values subtract,
	 * and step moves it back toward zero.
	 */
	public float white;
	/**
	 * Weight of the previous frame kept in the image; 0 turns motion blur off.
	 */
	public float motionBlur = DEFAULT_MOTION_BLUR;
	// Show the confirmation graphic
	public boolean showConfirmGraphic = false;
	/**
	 * Scratch vector reused for projected link ends and the boss offset, so render makes fewer new
	 * objects.
	 */
	V3D c0 = new V3D();
	//Draw stats
	private boolean showDebugText = false;
	/**
	 * Set in step and handled in render, because the screenshot must be read from the back buffer
	 * after post-processing.
	 */
	private boolean scheduleScreenshot = false;

	/**
	 * Collects pairs of points, each pair one line segment, and is drawn and emptied once per
	 * render.
	 */
	public LineBuffer lineBuffer;

	/**
	 * Registers itself as the shared instance, starts with no flash and is visible at once.
	 */
	public Overlay() {
		super(new V3D(), -2147483638);
		new OverlayEnd();
		lineBuffer = new LineBuffer();
		isPermanent = true;
		me = this;
		white = 0f;
		visible = true;
	}

	@Override
	public void step() {
		super.step();
		// F12 only requests a capture; it is taken later in render.
		if (IOH.checkKeyPressed(KeyEvent.VK_F12)) {
			scheduleScreenshot = true;
		}

		// F3 toggles the on-screen key list, and switching it on also prints a dump of all scene
		// instances to the console.
		if (IOH.checkKeyPressed(KeyEvent.VK_F3)) {
			showDebugText = !showDebugText;
			if (showDebugText) {
				StringBuilder sb = new StringBuilder();
				Entity[] instances = Scene.getInstances();
				for (int i = 0; i < instances.length; i++)
					sb.append(instances[i].getClass().getSimpleName() + ": " + instances[i].toString() + "\n");
				sb.append(instances.length + " instances total.\n");
				// On AMD hardware, three memory queries each fill four ints, placed at offsets 0,
				// 4 and 8 of the same array.
				if (Main.gpuVendor == Main.GPU.AMD_ATI) {
					int[] memInfo = new int[12];
					// ATI_meminfo queries: VBO, texture and renderbuffer free memory
					GFX.gl.getRootGL().glGetIntegerv(34811, memInfo, 0);
					GFX.gl.getRootGL().glGetIntegerv(34812, memInfo, 4);
					GFX.gl.getRootGL().glGetIntegerv(34813, memInfo, 8);
					sb.append("GL_VBO_FREE_MEMORY_ATI: " + memInfo[0] + "/" + memInfo[1] + "/" + memInfo[2] + "/" + memInfo[3] + " kilobytes\n");
					sb.append("GL_TEXTURE_FREE_MEMORY_ATI: " + memInfo[4] + "/" + memInfo[5] + "/" + memInfo[6] + "/" + memInfo[7] + " kilobytes\n");
					sb.append("GL_RENDERBUFFER_FREE_MEMORY_ATI: " + memInfo[8] + "/" + memInfo[9] + "/" + memInfo[10] + "/" + memInfo[11] + " kilobytes");
				}
				System.out.println(sb.toString());
				// Drains every pending GL error so each one is printed once.
				int e;
				while ((e = GFX.gl.getRootGL().glGetError()) != GL.GL_NO_ERROR)
					System.out.println("(Error: " + GFX.glu.gluErrorString(e) + ")");
			}
		}

		//Advance white fading
		if (white > 0) {
			// Moves 1/120 per step toward zero, so a full flash of 1 fades out in 120 steps; the
			// clamp stops it from overshooting past zero.
			white -= 1f / 120f;
			if (white <= 0)
				white = 0;
		} else if (white < 0) {
			white += 1f / 120f;
			if (white >= 0)
				white = 0;
		}

		//Advance blob count fading
		if (showBlobs > 0) {
			// Rises 0.1 per step while showBlobs is counting, so the counter needs 10 steps to
			// fade fully in.
			fadeBlobs = Math.min(fadeBlobs + 0.1f, 1f);
			showBlobs--;
		} else if (fadeBlobs > 0)
			fadeBlobs -= 0.1f;

		//Advance debug data
		String spsStr = String.valueOf(GameStateManager.getLastSPS()), fpsStr = String.valueOf((int) GameStateManager.getLastFPS());
		// Shows measured steps and frames per second next to the configured limits, such as "SPS:
		// 59/60 - FPS: 120/144".
		debug = "SPS: " + spsStr + "/" + Main.SPS + " - FPS: " + fpsStr + "/" + Main.gfxSettings.maxFPS;
	}

	@Override
	public void render() {
		GL2 gl = GFX.gl;

		//Draw flash overlay
		if (white > 0.01) {
			// A positive flash adds grey of that strength; a negative one subtracts, darkening the
			// screen. Values within 0.01 of zero draw nothing.
			gl.glColor4f(white, white, white, 1);
			BlendMode.ADD_RGB.set();
			GFX.drawRectangle(0, 0, Scene.width, Scene.height);
		} else if (white < -0.01) {
			gl.glColor4f(-white, -white, -white, 1);
			BlendMode.SUBTRACT_RGB.set();
			GFX.drawRectangle(0, 0, Scene.width, Scene.height);
		}
		BlendMode.NORMAL.set();
		// A faint grey layer marks the game as unfocused.
		if (!IOH.gameHasFocus()) {
			gl.glColor4f(0.5f, 0.5f, 0.5f, 0.25f);
			GFX.drawRectangle(0, 0, Scene.width, Scene.height);
		}

		//Extra post-processing framebuffers
		if (Main.gfxSettings.useFBO)
			GFX.gl.glBindFramebuffer(GL.GL_FRAMEBUFFER, 0);
		// Make sure the line width and depth state are correct
		gl.glLineWidth(1f);
		// Depth writes are turned back on and depth testing off, so the full-screen passes below
		// are never rejected by depth.
		gl.glDepthMask(true);
		gl.glDisable(GL.GL_DEPTH_TEST);

		postProcessing();

		if (scheduleScreenshot) {
			screenshot();
			scheduleScreenshot = false;
		}

		//World Editor Effects Etc
		if (WorldEditor.me != null && WorldEditor.me.isEditingEnabled()) {
			//Draw box select rectangle on mouse
			if (WorldEditor.me.currentTransformation == WorldEditor.Trans.BOXSELECT) {
				// Orange used for all box-select guides.
				float[] color = { 0.894117647f, 0.376470588f, 0.066666667f, 1.0f };
				if (WorldEditor.me.boxSelectStarted)
					if (WorldEditor.me.boxSelectCircle) {
						// A circle drag is drawn as 32 segments of pi/16 each, centred on the drag
						// start, with a radius equal to the distance to the mouse; the sine is
						// negated because screen y grows downward.
						double px = -1, py = -1, r = Calc.dist(WorldEditor.me.mouseStartX, WorldEditor.me.mouseStartY, IOH.mouseX(), IOH.mouseY());
						for (int i = 0; i <= 32; i++) {
							double h, v, x, y;
							h = r * Math.cos(i * Math.PI / 16);
							v = -r * Math.sin(i * Math.PI / 16);
							x = WorldEditor.me.mouseStartX + h;
							y = WorldEditor.me.mouseStartY + v;
							if (i != 0) {
								lineBuffer.put(px, py, color);
								lineBuffer.put(x, y, color);
							}
							px = x;
							py = y;
						}
					} else {
						// Each rectangle edge is sent as its own pair of points, so corners
						// repeat.
						lineBuffer.put(WorldEditor.me.mouseStartX, WorldEditor.me.mouseStartY, color);
						lineBuffer.put(IOH.mouseX(), WorldEditor.me.mouseStartY, color);
						lineBuffer.put(IOH.mouseX(), WorldEditor.me.mouseStartY, color);
						lineBuffer.put(IOH.mouseX(), IOH.mouseY(), color);
						lineBuffer.put(IOH.mouseX(), IOH.mouseY(), color);
						lineBuffer.put(WorldEditor.me.mouseStartX, IOH.mouseY(), color);
						lineBuffer.put(WorldEditor.me.mouseStartX, IOH.mouseY(), color);
						lineBuffer.put(WorldEditor.me.mouseStartX, WorldEditor.me.mouseStartY, color);
					}
				else
					if (WorldEditor.me.boxSelectCircle) {
						// Before a circle drag starts, a spinning cursor is drawn: four rings with
						// radius factors 0.5, 1, 2 and 4, each with four short arcs rotated a
						// quarter turn apart, whose angle follows Scene.sixtystage.
						double a = Scene.sixtystage * Math.PI / 16, r = 128, h0, v0, h1, v1;
						h0 = r * Math.cos(a);
						v0 = -r * Math.sin(a);
						h1 = r * Math.cos(a + Math.PI / 32);
						v1 = -r * Math.sin(a + Math.PI / 32);
						for (int i = 0; i < 4; i++) {
							double m = Math.pow(2, i - 1);
							lineBuffer.put(IOH.mouseX() + h0 * m, IOH.mouseY() + v0 * m, color);
							lineBuffer.put(IOH.mouseX() + h1 * m, IOH.mouseY() + v1 * m, color);
							lineBuffer.put(IOH.mouseX() - h0 * m, IOH.mouseY() - v0 * m, color);
							lineBuffer.put(IOH.mouseX() - h1 * m, IOH.mouseY() - v1 * m, color);
							lineBuffer.put(IOH.mouseX() - v0 * m, IOH.mouseY() + h0 * m, color);
							lineBuffer.put(IOH.mouseX() - v1 * m, IOH.mouseY() + h1 * m, color);
							lineBuffer.put(IOH.mouseX() + v0 * m, IOH.mouseY() - h0 * m, color);
							lineBuffer.put(IOH.mouseX() + v1 * m, IOH.mouseY() - h1 * m, color);
						}
					} else {
						// Before a rectangle drag starts, full-screen crosshair lines pass through
						// the mouse.
						V3D p = new V3D();
						p.p[0] = 0;
						p.p[1] = IOH.mouseY();
						lineBuffer.put(p, color);
						p.p[0] = Scene.width;
						p.p[1] = IOH.mouseY();
						lineBuffer.put(p, color);
						p.p[0] = IOH.mouseX();
						p.p[1] = 0;
						lineBuffer.put(p, color);
						p.p[0] = IOH.mouseX();
						p.p[1] = Scene.height;
						lineBuffer.put(p, color);
					}
			}
			//Draw links and highlights
			ArrayList<Triplet<Placeable, Constructor<?>, Object[]>> objects = WorldEditor.me.getSelectableObjects();
			// Gizmo axes are 32 world units long.
			double len = 32;
			V3D cx, cy, cz, vec;
			// Camera axes are blended between last and current by Scene.interp, so the gizmo moves
			// smoothly between steps.
			cx = Camera.me.lastX.clone().makeAverage(Camera.me.x, Scene.interp);
			cz = Camera.me.lastZ.clone().makeAverage(Camera.me.z, Scene.interp);
			cy = cz.createCross(cx);
			vec = cx.clone().multiply(512);
			// The sideways offset is scaled by the current aspect ratio divided by 854:480, so on
			// wider screens the gizmo moves further out along that axis.
			vec.add(cy, 320 * ((double) Scene.width / 854.0 / ((double) Scene.height / 480.0)));
			vec.add(cz, -160);
			vec.add(Camera.me.iPos());
			V3D axes[] = { new V3D(len, 0, 0), new V3D(0, len, 0), new V3D(0, 0, len) };
			float[][] colors = { GFX.RED, GFX.GREEN, GFX.BLUE };
			V3D projCenter = new V3D();
			// Depth is cleared after projection so every gizmo line lies flat on the screen.
			Scene.particlePosition(vec, projCenter, 0f);
			projCenter.z(0);
			for (int i = 0; i < 3; i++) {
				V3D winPos = new V3D();
				Scene.particlePosition(vec.clone().add(axes[i]), winPos, 0f);
				winPos.z(0);
				lineBuffer.put(projCenter, colors[i]);
				lineBuffer.put(winPos, colors[i]);
			}
			String[] axisNames = { "x", "y", "z" };
			V3D v = new V3D();
			for (int i = 0; i < 3; i++) {
				// Adding vec to each axis changes axes in place; this is done only after the line
				// loop above has used them.
				Scene.particlePosition(axes[i].add(vec), v, 0f);
				GFX.gfx.courierNew12.setColor(colors[i]);
				GFX.gfx.courierNew12.begin();
				GFX.gfx.courierNew12.draw(axisNames[i], (float) v.x() - 3f, (float) v.y());
				GFX.gfx.courierNew12.end();
			}
			Tex circle = GFX.tex("selectableCircle");
			for (int i = 0; i < objects.size(); i++) {
				// v holds the object's projected screen position; its z is used below as depth in
				// the 0 to 1 range.
				Placeable p = objects.get(i).a;
				Scene.particlePosition(p.getPosition(), v, 0f);
				if (p instanceof Linkable) {
					BlendMode.NORMAL.set();
					float[] color = { 1f, 0.75f, 0.25f, 1f };
					Linkable[] links = ((Linkable) p).getLinks();
					if (links != null) {
						// One extra pass runs when this object is the pivot of a LINK operation;
						// it draws a link still being made, ending at the mouse.
						for (int k = 0; k < links.length + (WorldEditor.me.getPivotObject() == p && WorldEditor.me.currentTransformation == WorldEditor.Trans.LINK ? 1 : 0); k++) {
							if (k < links.length)
								Scene.particlePosition(links[k].getPosition(), c0, 0f);
							else
								c0.set(IOH.mouseX(), IOH.mouseY(), 0);
							// Both ends must have depth in [0,1). When the selectability limit is
							// on, at least one end must be selected or inside the depth range,
							// unless this is the extra link to the mouse.
							if (c0.z() >= 0 && c0.z() < 1 && v.z() >= 0 && v.z() < 1 && (!WorldEditor.me.isSelectabilityLimitEnabled() || //
									k >= links.length || WorldEditor.me.isSelected(links[k]) || //
									WorldEditor.me.isInDepthRange(c0.z()) || WorldEditor.me.isSelected(p) || WorldEditor.me.isInDepthRange(v.z()))) {
								double arrowLen = Calc.dist(v.x(), v.y(), c0.x(), c0.y());
								V3D a, b;
								// linkReverse flips direction only for the link to the mouse;
								// stored links always point from this object to the linked one.
								if (k == links.length && WorldEditor.me.linkReverse) {
									a = v;
									b = c0;
								} else {
									a = c0;
									b = v;
								}
								// The unit vector along the line, times 7, gives the arrowhead
								// size; for a line along +x, the two head strokes go back 7 and to
								// either side by 7.
								double xOff = (a.x() - b.x()) / arrowLen;
								double yOff = (a.y() - b.y()) / arrowLen;
								xOff *= 7;
								yOff *= 7;
								lineBuffer.put(b.x(), b.y(), color);
								lineBuffer.put(a.x(), a.y(), color);
								lineBuffer.put(a.x(), a.y(), color);
								lineBuffer.put(a.x() - xOff - yOff, a.y() - yOff + xOff, color);
								lineBuffer.put(a.x(), a.y(), color);
								lineBuffer.put(a.x() - xOff + yOff, a.y() - yOff - xOff, color);
							}
						}
						BlendMode.NORMAL.set();
					}
				}
				if (isInScreenBounds(v) && (!WorldEditor.me.isSelectabilityLimitEnabled() || WorldEditor.me.isSelected(p) || WorldEditor.me.isInDepthRange(v.z()))) {
					// Picks one of four circle frames: 0 plain, 1 highlighted, 2 selected, 3
					// selected and highlighted.
					int subImage = (WorldEditor.me.isSelected(p) ? 2 : 0) + (WorldEditor.me.getHighlightedObject() == p ? 1 : 0);
					gl.glColor3f(1, 1, 1);
					GFX.drawTexture(circle, subImage, (float) v.x(), (float) v.y(), 0f, -1, 0.5f, 0.5f, 0f);
					if (WorldEditor.me.getHighlightedObject() == p) {
						gl.glColor3f(1, 1, 1);
						GLTextRenderer font = GFX.gfx.courierNew16;
						// The tag ends up as "[L" followed by one letter code per editor interface
						// the object implements, such as "[LSC]" for a scaleable, colorable
						// object.
						String str = p.toString() + "[L";
						if (p instanceof Scaleable)
							str += "S";
						if (p instanceof FixedRotateable)
							str += "R1";
						if (p instanceof FreeRotateable)
							str += "R3";
						if (p instanceof Colorable)
							str += "C";
						if (p instanceof Texturable)
							str += "T";
						if (p instanceof ModelExchangeable)
							str += "O";
						if (p instanceof Linkable)
							str += "L";
						if (p instanceof Customizable)
							str += "P";
						str += ']';
						// Half the text width, found as space width times length, which holds for
						// fixed-width fonts.
						float r = (font.getCharWidth(' ') * str.length()) / 2f;
						// Four black copies shifted one pixel each way make an outline behind the
						// white label.
						font.setColor(GFX.BLACK);
						font.begin();
						font.draw(str, (float) v.x() - r - 1f, (float) v.y() - 32f);
						font.draw(str, (float) v.x() - r + 1f, (float) v.y() - 32f);
						font.draw(str, (float) v.x() - r, (float) v.y() - 33f);
						font.draw(str, (float) v.x() - r, (float) v.y() - 31f);
						font.end();
						font.setColor(GFX.WHITE);
						font.begin();
						font.draw(str, (float) v.x() - r, (float) v.y() - 32f);
						font.end();
					}
				}
			}
		}
		// All queued segments from this frame are drawn here, then cleared so they are not drawn
		// again next frame.
		lineBuffer.render();
		lineBuffer.clear();

		// HUD sizes are set for a 720-pixel-high screen; at 1080 pixels S is 1.5.
		float S = Scene.height / (720f);

		// Half-extents of the screen, shrunk by an 8-pixel margin, that the boss arrow is kept
		// inside.
		double edgeH = Scene.width / 2 - 8f * S, edgeV = Scene.height / 2 - 8f * S;

		//Draw boss location indicator arrow
		if (boss != null) {
			// Vector from the camera to the boss; the arrow shows only when its angle from the
			// camera's x axis is larger than the camera angle.
			c0.set(boss.pos).sub(Camera.me.fromPos());
			if (Camera.me.x.angle(c0) > Camera.me.getCameraAngle()) {
				double h, v, len, dir, targetLen;
				h = c0.dot(Camera.me.y);
				v = -c0.dot(Camera.me.z);
				dir = Calc.dir(0, 0, h, v);
				len = Calc.dist(h, v);
				// The offset is stretched to reach the margin rectangle: if it points more
				// sideways than the rectangle's aspect ratio, the horizontal edge sets the length
				// through cos, otherwise the vertical edge through sin.
				if (Math.abs(h / v) > edgeH / edgeV) {
					double longSide = edgeH;
					targetLen = longSide / Math.abs(Math.cos(dir));
				} else {
					double longSide = edgeV;
					targetLen = longSide / Math.abs(Math.sin(dir));
				}
				// Scaling h and v by targetLen/len keeps the direction and puts the arrow right on
				// the edge.
				h *= targetLen / len;
				v *= targetLen / len;
				gl.glColor3f(1, 1, 1);
				GFX.drawTexture(GFX.tex("bossIndicatorArrow"), 0, Scene.width / 2 + (float) h, Scene.height / 2 + (float) v, 0f, -1, 0.5f * S, 0.5f * S, (float) dir);
			}
		}

		//Draw dash bar
		gl.glColor3f(1f, 1f, 1f);
		// Shown only while the gauge is below full or flashing.
		if (Player.me.dashTimer < Player.DASH_GAUGE_MAX || flashDashBar) {
			Tex hctex = null;
			if (Player.me.getAppearance().hairColorTexture == null)
				gl.glColor3f(0, 0, 0);
			else
				hctex = GFX.tex(Player.me.getAppearance().hairColorTexture);
			// The back of the gauge is black without a hair texture, or drawn with that texture.
			GFX.drawRectangle(Scene.width - 64f * S, Scene.height - 64f * S, Scene.width - 32f * S, Scene.height - 32f * S, hctex, 1);
			// Without a texture, the fill uses the outline colour doubled.
			if (Player.me.getAppearance().hairColorTexture == null)
				gl.glColor3fv(Calc.multiply(Player.me.getAppearance().outline, 2f), 0);
			// The fill rises from the bottom by dashTimer/DASH_GAUGE_MAX of 32 pixels, and its
			// texture v range starts at 1 minus that ratio so the visible part matches the fill.
			GFX.drawRectangle(Scene.width - 64f * S, Scene.height - (32f + 32f * Player.me.dashTimer / Player.DASH_GAUGE_MAX) * S, Scene.width - 32f * S, Scene.height - 32f * S, 0f, 1f - Player.me.dashTimer / Player.DASH_GAUGE_MAX, 1f, 1f, hctex, //
					0);
			// Blinks: 15 steps on, 15 off, out of every 30.
			if (flashDashBar && Scene.sixtystage % 30 < 15) {
				gl.glColor3fv(GFX.WHITE, 0);
				GFX.drawBox(GFX.tex("highlightBox"), Scene.width - 64f * S, Scene.height - 64f * S, 32f * S, 32f * S, 10f * S);
			}
		}

		//Draw dodge bar
		if (Player.me.dodgeGauge < 16 || flashDodgeBar) {
			// The dodge gauge runs from 0 to 16 and is hidden when full unless flashing.
			gl.glColor3fv(GFX.BLACK, 0);
			GFX.drawRectangle(Scene.width - 72f * S, Scene.height - 64f * S, Scene.width - 64f * S, Scene.height - 32f * S);
			// Colour shifts from red to green as the gauge fills; at 8 it is (0.5, 0.5, 0).
			gl.glColor3f(1f - Player.me.dodgeGauge / 16f, Player.me.dodgeGauge / 16f, 0f);
			GFX.drawRectangle(Scene.width - 72f * S, Scene.height - (32f + 32f * Player.me.dodgeGauge / 16f) * S, Scene.width - 64f * S, Scene.height - 32f * S);
			if (flashDodgeBar && Scene.sixtystage % 30 < 15) {
				gl.glColor3fv(GFX.WHITE, 0);
				GFX.drawBox(GFX.tex("highlightBox"), Scene.width - 72f * S, Scene.height - 64f * S, 8f * S, 32f * S, 10f * S);
			}
		}

		//Draw tutorial mappings
		drawTutorialMappings();

		//Draw health bars
		if ((Player.me.life < 80f || flashHealthBar) && tutorialMappings.isEmpty()) {
			// Hidden while input hints are shown, since both use the lower left corner.
			gl.glColor3f(0f, 0f, 0f);
			GFX.drawRectangle(32f * S, Scene.height - 64f * S, 288f * S, Scene.height - 40f * S);
			if (Player.me.life > 0) {
				gl.glColor3f(.5f, .8f, 1f);
				// Fill width is life/80 of 256 pixels; at life 40 the bar ends at x = 160 times S.
				GFX.drawRectangle(32f * S, Scene.height - 62f * S, (32f + Player.me.life / 80f * 32f * 8f) * S, Scene.height - 42f * S);
			}
			if (flashHealthBar && Scene.sixtystage % 30 < 15) {
				gl.glColor3fv(GFX.WHITE, 0);
				GFX.drawBox(GFX.tex("highlightBox"), 32f * S, Scene.height - 64f * S, 256f * S, 24f * S, 10f * S);
			}
		}

		//Draw stamina bar
		if (Player.me.state == 10 || Player.me.state == 8 || Player.me.flapGauge < Player.FLAP_GAUGE_MAX || flashStaminaBar) {
			// Shown in player states 10 and 8, when the gauge is not full, or when flashing.
			int xOff = 32, yOff = 24;
			gl.glColor3fv(GFX.BLACK, 0);
			GFX.drawRectangle(xOff * S, Scene.height - (yOff + 4) * S, (xOff + 256 + 1) * S, Scene.height - (yOff - 4) * S);
			gl.glColor3f(1f - Player.me.flapGauge / Player.FLAP_GAUGE_MAX, Player.me.flapGauge / Player.FLAP_GAUGE_MAX, 0f);
			GFX.drawRectangle(xOff * S, Scene.height - (yOff + 3) * S, (xOff + 1f + 256f * Player.me.flapGauge / Player.FLAP_GAUGE_MAX) * S, Scene.height - (yOff - 3) * S);
			gl.glColor3fv(GFX.BLACK, 0);
			// Draws FLAP_GAUGE_MAX + 1 tick marks spread over the 256-pixel bar, one per gauge
			// unit.
			for (int i = 0; i <= Player.FLAP_GAUGE_MAX; i++)
				GFX.drawRectangle((xOff + 32 * i * 8 / Player.FLAP_GAUGE_MAX) * S, Scene.height - (yOff - 4) * S, (1 + xOff + 32 * i * 8 / Player.FLAP_GAUGE_MAX) * S, Scene.height - (yOff - 8) * S);
			if (flashStaminaBar && Scene.sixtystage % 30 < 15) {
				gl.glColor3fv(GFX.WHITE, 0);
				GFX.drawBox(GFX.tex("highlightBox"), xOff * S, Scene.height - (yOff + 4) * S, 256f * S, 8f * S, 10f * S);
			}
		}

		// Draw confirmation graphic
		if (showConfirmGraphic) {
			gl.glColor3f(1f, 1f, 1f);
			GFX.drawTexture(GFX.tex("confirm"), 0, Scene.width - 32, Scene.height - 40, 0, 7, 1, 1, 0);
			GFX.texDisable();
		}

		// Draw blob count
		if (fadeBlobs > 0) {
			// Sizes scale with S, like the rest of the HUD.
			float bsize = 25f * S, xBorder = 16f * S, textScale = 0.5f * S;
			float[] c1 = { 1f, 1f, 0.5f, 1f };
			String str = String.valueOf(Blob.getUnusedBlobCount()) + "\n";
			GLTextRenderer font = GFX.gfx.polyglott32;
			float strW = font.getStringWidth(str) * textScale + 8f * S;
			// MIN_RGB darkens a band at the top right; its height bsize * fadeBlobs slides it in
			// and out as the counter fades.
			BlendMode.MIN_RGB.set();
			gl.glColor4f(0.64f, 0.64f, 0.64f, 0.0f);
			GFX.drawRectangle(Scene.width - xBorder - strW - bsize, 0f, Scene.width - xBorder, bsize * fadeBlobs);
			BlendMode.NORMAL.set();
			gl.glColor4fv(c1, 0);
			Tex spr = GFX.tex("radiant");
			// The sprite moves on one frame every two steps and wraps at its frame count.
			GFX.drawTexture(spr, ((int) (Scene.currentStep / 2)) % spr.length, Scene.width - xBorder - strW, bsize * fadeBlobs, 0f, 7, 0.4f * S, 0.4f * S, 0.0f);
			font.setColor(c1);
			font.begin();
			font.draw(str, Scene.width - xBorder - 4f * S, bsize * fadeBlobs + 8f * S, Compass.SOUTHEAST, textScale);
			font.end();
		}

		//Draw FPS counter, etc
		for (int cy : new int[] { -1, 1, 0 }) {
			// Passes at offsets -1 and +1 use black (1 - |cy| is 0) and the last pass uses white,
			// giving shadowed text.
			GFX.gfx.courierNew12.setColor(1 - Math.abs(cy), 1 - Math.abs(cy), 1 - Math.abs(cy), 1f);
			GFX.gfx.courierNew12.begin();
			GFX.gfx.courierNew12.draw(debug, 2 + cy, 2 + cy, Compass.NORTHWEST);
			GFX.gfx.courierNew12.end();
		}
		// The key list fills columns 12 pixels per line and starts a new column 128 pixels to the
		// right once y passes height - 128.
		if (showDebugText) {
			GFX.gfx.courierNew12.setColor(GFX.BLACK);
			GFX.gfx.courierNew12.begin();
			int x = 0, y = 0;
			String[] keys = GlobalKeys.getKeys();
			for (int i = 0; i < keys.length; i++) {
				GFX.gfx.courierNew12.draw(keys[i], 64 + x, 64 + y);
				y += 12;
				if (y > Scene.height - 128) {
					x += 128;
					y = 0;
				}
			}
			GFX.gfx.courierNew12.end();
		}
	}

	/**
	 * Draws one row per tutorial mapping in the lower left, with columns for name, mouse input,
	 * controller input and key. An icon marks each input that is bound. A temporary 720-high
	 * orthographic projection is used and restored afterwards, so the layout works in fixed units
	 * at any resolution.
	 */
	private void drawTutorialMappings() {
		// Virtual width keeps the screen's aspect ratio; a 1920x1080 screen gives 1280x720.
		int HEIGHT = 720, WIDTH = Scene.width * HEIGHT / Scene.height;
		GL2 gl = GFX.gl;

		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		gl.glOrthof(0, WIDTH, HEIGHT, 0, -1, +1);
		gl.glMatrixMode(GL2.GL_MODELVIEW);

		GLTextRenderer font = GFX.gfx.impact18;
		StringBuilder[] sb = new StringBuilder[4];
		for (int i = 0; i < sb.length; i++)
			sb[i] = new StringBuilder();

		int j = 0, isAnyMapped = 0;
		// One mask per row: bit 1 mouse, bit 2 controller, bit 4 keyboard. isAnyMapped ORs them to
		// decide which columns take space.
		byte[] isMapped = new byte[tutorialMappings.size()];
		for (Mapping m : tutorialMappings) {
			sb[0].append(m.name);
			sb[0].append(": \n");
			// Each branch adds exactly one line to every column, so rows line up across the four
			// builders.
			int mask = 0;
			if (m instanceof AxisMapping) {
				AxisMapping am = ((AxisMapping) m);

				if (am.mouseAxis != -1)
					mask |= 1;
				if (am.componentIndex != -1)
					mask |= 2;
				if (mask == 0)
					sb[1].append("None");
				else
					sb[1].append(AxisMapping.mouseAxisName(am.mouseAxis));

				sb[1].append("\n");

				sb[2].append(IOH.getAxisName(am));
				sb[2].append("\n");

				sb[3].append("\n");
			} else if (m instanceof ButtonMapping) {
				ButtonMapping bm = (ButtonMapping) m;

				if (bm.mouseButton != -1)
					mask |= 1;
				if (bm.componentIndex != -1)
					mask |= 2;
				if (bm.keyCode != -1)
					mask |= 4;
				if (mask == 0)
					sb[1].append("Not Assigned");
				else
					sb[1].append(IOH.getMouseButtonName(bm.mouseButton));

				sb[1].append("\n");

				sb[2].append(IOH.getButtonName(bm));
				sb[2].append("\n");

				if (bm.keyCode != -1) {
					sb[3].append(KeyEvent.getKeyText(bm.keyCode));
				}
				sb[3].append("\n");
			}
			// j follows the row index in the set's iteration order, the same order used to place
			// icons below.
			isMapped[j] = (byte) mask;
			isAnyMapped |= mask;
			j++;
		}
		BlendMode.PREMULTIPLIED.set();
		gl.glColor3f(0, 0, 0);
		font.begin();
		float[] x = new float[4];
		x[0] = 16f;
		// Rows are placed so the block ends at y = 672 however many mappings there are.
		float h = font.getLineHeight(), y0 = 672 - h * tutorialMappings.size();
		for (int i = 0; i < 4; i++) {
			String str = sb[i].toString();
			font.setColor(GFX.BLACK);
			font.draw(str, x[i] - 1f, y0);
			font.draw(str, x[i] + 1f, y0);
			font.draw(str, x[i], y0 - 1f);
			font.draw(str, x[i], y0 + 1f);
			font.setColor(GFX.WHITE);
			font.draw(str, x[i], y0);
			// The next column starts after this column's text width, plus 32 pixels of room for an
			// icon when any row has that input bound.
			if (i < 3)
				x[i + 1] = x[i] + (((isAnyMapped & (1 << (i - 1))) == 0 && i != 0 ? 0 : font.getStringWidth(str)) + //
						((isAnyMapped & (1 << i)) != 0 ? 32 : 0));
		}
		font.end();

		// Column i shows icon i - 1 (mouse, controller, keyboard) 28 units left of the column
		// start, on each row whose mask has that bit.
		for (int i = 1; i < 4; i++) {
			Tex[] t = { GFX.tex("m_mouse"), GFX.tex("m_controller"), GFX.tex("m_keyboard") };
			for (j = 0; j < tutorialMappings.size(); j++) {
				if ((isMapped[j] & (1 << (i - 1))) != 0)
					GFX.drawTexture(t[i - 1], 0, x[i] - 28f, y0 + h * j, 0f, 3, 0.5f, 0.5f, 0f);
			}
		}

		BlendMode.NORMAL.set();
		// Restores the projection pushed at the start; the modelview matrix was not changed.
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glPopMatrix();
		gl.glMatrixMode(GL2.GL_MODELVIEW);
	}

	/**
	 * True only for points inside the window whose projected depth is strictly between 0 and 1.
	 */
	public static boolean isInScreenBounds(V3D p) {
		if (p.x() >= 0 && p.y() >= 0 && p.x() < Scene.width && p.y() < Scene.height && p.z() > 0 && p.z() < 1)
			return true;
		else
			return false;
	}

	/**
	 * Turns the rendered scene into the final image with bloom and optional motion blur. GLSL
	 * settings use the shader program, FFP builds a blurred quarter-size copy by repeated
	 * copy-and-draw, and any other setting uses plain blending. Each path resets blending to
	 * normal and unbinds textures at the end so the HUD drawn after it is not affected.
	 */
	private void postProcessing() {
		GL2 gl = GFX.gl;
		if (Main.gfxSettings.bloom == GraphicsEnums.Bloom.GLSL || Main.gfxSettings.bloom == GraphicsEnums.Bloom.SSSAO_GLSL) {
			// The render texture can be larger than the screen, so tx and ty are the used
			// fraction; 1280 of 2048 gives 0.625.
			float tx = (float) Scene.width / (float) Scene.renderTextureWidth, ty = (float) Scene.height / (float) Scene.renderTextureHeight;
			gl.glBindTexture(GL.GL_TEXTURE_2D, Scene.renderTexture);
			// Without an FBO, the back buffer is copied into the texture; with one, the texture
			// already holds the scene.
			if (!Main.gfxSettings.useFBO) {
				gl.glReadBuffer(GL.GL_BACK);
				gl.glCopyTexSubImage2D(GL.GL_TEXTURE_2D, 0, 0, 0, 0, 0, Scene.width, Scene.height);
			}
			gl.glEnable(GL.GL_TEXTURE_2D);
			// SSAO also needs the depth texture on unit 1, which is why unit 1 is unbound and unit
			// 0 made active again after drawing.
			if (Main.gfxSettings.bloom == GraphicsEnums.Bloom.SSSAO_GLSL) {
				gl.glActiveTexture(GL.GL_TEXTURE1);
				gl.glBindTexture(GL.GL_TEXTURE_2D, Scene.depthTexture);
				if (!Main.gfxSettings.useFBO) {
					gl.glReadBuffer(GL.GL_BACK);
					gl.glCopyTexSubImage2D(GL.GL_TEXTURE_2D, 0, 0, 0, 0, 0, Scene.width, Scene.height);
				}
				gl.glEnable(GL.GL_TEXTURE_2D);
			}
			// Uniforms give the shader its samplers, bloom weight, texture aspect, used texture
			// fraction and size of one texel.
			gl.glUseProgram(Scene.shaderprogram);
			gl.glUniform1i(Scene.renderSamplerLoc, 0);
			gl.glUniform1f(Scene.bloomAlphaLoc, bloomAlpha);
			gl.glUniform1f(Scene.texAspectLoc, ((float) Scene.renderTextureWidth) / ((float) Scene.renderTextureHeight));
			gl.glUniform1f(Scene.xMaxLoc, tx);
			gl.glUniform1f(Scene.yMaxLoc, ty);
			gl.glUniform1f(Scene.xUnitLoc, 1f / Scene.renderTextureWidth);
			gl.glUniform1f(Scene.yUnitLoc, 1f / Scene.renderTextureHeight);
			if (Main.gfxSettings.bloom == GraphicsEnums.Bloom.SSSAO_GLSL) {
				gl.glUniform1i(Scene.depthSamplerLoc, 1);
				gl.glUniform1f(Scene.zFarLoc, Camera.zFar);
				gl.glUniform1f(Scene.zNearLoc, Camera.zNear);
			}
			// For motion blur, the front buffer with the last frame is blitted in first, and the
			// new frame is drawn over it with alpha 1 - motionBlur, so the old frame keeps weight
			// motionBlur.
			if (motionBlur > 0f) {
				gl.glReadBuffer(GL.GL_FRONT);
				gl.glBlitFramebuffer(0, 0, Scene.width, Scene.height, 0, 0, Scene.width, Scene.height, GL.GL_COLOR_BUFFER_BIT, GL.GL_NEAREST);
				BlendMode.NORMAL.set();
				gl.glColor4f(1, 1, 1, 1 - motionBlur);
			} else {
				BlendMode.NORMAL.set();
				gl.glColor3f(1, 1, 1);
			}
			//Draw framebuffer and render with shaders
			GFX.drawRectangle(0, 0, Scene.width, Scene.height, 0f, ty, tx, 0f);
			// The default program must be back in place before the HUD is drawn.
			BlendMode.NORMAL.set();
			gl.glUseProgram(GFX.defaultProgram);
			if (Main.gfxSettings.bloom == GraphicsEnums.Bloom.SSSAO_GLSL) {
				gl.glDisable(GL.GL_TEXTURE_2D);
				gl.glBindTexture(GL.GL_TEXTURE_2D, 0);
				gl.glActiveTexture(GL.GL_TEXTURE0);
			}
			GFX.texDisable();
		} else if (Main.gfxSettings.bloom == GraphicsEnums.Bloom.FFP) {
			//Blend bloom from a blurred half-resolution copy of the scene
			gl.glReadBuffer(GL.GL_BACK);
			// The scene texture is filled from the back buffer unless an FBO already rendered into
			// it.
			gl.glBindTexture(GL.GL_TEXTURE_2D, Scene.renderTexture);
			//Copy onto texture
			if (!Main.gfxSettings.useFBO)
				gl.glCopyTexSubImage2D(GL.GL_TEXTURE_2D, 0, 0, 0, 0, 0, Scene.width, Scene.height);
			float tx = (float) Scene.width / (float) Scene.renderTextureWidth, ty = (float) Scene.height / (float) Scene.renderTextureHeight;
			//Draw the scene at half resolution
			gl.glEnable(GL.GL_TEXTURE_2D);
			gl.glBindTexture(GL.GL_TEXTURE_2D, Scene.renderTexture);
			gl.glColor3f(1f, 1f, 1f);
			// The scene is drawn at half size into a quarter of the screen that later passes use
			// as the blur buffer.
			GFX.drawRectangle(Scene.width / 2, 0, Scene.width, Scene.height / 2, 0, ty, tx, 0);
			//Blur half-resolution texture
			int blurs = 4;
			// Each blur pass copies the quarter into halfTexture and draws it back at 0.75 alpha.
			gl.glBindTexture(GL.GL_TEXTURE_2D, Scene.halfTexture);
			BlendMode.NORMAL.set();
			gl.glColor4f(1, 1, 1, 0.75f);
			// Each pass draws four copies shifted diagonally by ±0.5 times it texels; it doubles
			// from 2 to 16 over the four passes.
			float it = 2;
			while (blurs > 0) {
				// With steps of 1, x and y each take only -0.5 and 0.5.
				for (float x = -0.5f; x <= 0.5f; x++) {
					for (float y = -0.5f; y <= 0.5f; y++) {
						//copy framebuffer out to texture
						gl.glCopyTexSubImage2D(GL.GL_TEXTURE_2D, 0, 0, 0, Scene.width / 2, Scene.height / 2, Scene.width / 2 + 8, Scene.height / 2 + 8);
						//draw
						GFX.drawRectangle(Scene.width / 2, 0, Scene.width, Scene.height / 2, //
								x * it / Scene.renderTextureWidth, (Scene.height + y * it) / Scene.renderTextureHeight, //
								(Scene.width + x * it) / Scene.renderTextureWidth, y * it / Scene.renderTextureHeight);
					}
				}
				it *= 2;
				blurs--;
				// The last pass adds copies at one third strength instead of blending, brightening
				// the blur.
				if (blurs == 1) {
					BlendMode.ADD_RGB.set();
					gl.glColor4f(0.33f, 0.33f, 0.33f, 1f);
				}
			}
			// The final blurred quarter is kept in halfTexture for the bloom layer.
			gl.glCopyTexSubImage2D(GL.GL_TEXTURE_2D, 0, 0, 0, Scene.width / 2, Scene.height / 2, Scene.width / 2, Scene.height / 2);
			//Blend bloom and motion blur
			if (motionBlur > 0f) {
				gl.glReadBuffer(GL.GL_FRONT);
				gl.glBlitFramebuffer(0, 0, Scene.width, Scene.height, 0, 0, Scene.width, Scene.height, GL.GL_COLOR_BUFFER_BIT, GL.GL_NEAREST);
				BlendMode.NORMAL.set();
				gl.glColor4f(1.f, 1.f, 1.f, 1.f - motionBlur);
			} else {
				BlendMode.REPLACE.set();
				gl.glColor3f(1f, 1f, 1f);
			}
			// The full scene is drawn first, replacing what is in the quarter, then the blurred
			// copy is added on top at bloomAlpha.
			gl.glBindTexture(GL.GL_TEXTURE_2D, Scene.renderTexture);
			GFX.drawRectangle(0, 0, Scene.width, Scene.height, 0, ty, tx, 0);
			BlendMode.ADD_RGB.set();
			gl.glColor4f(bloomAlpha, bloomAlpha, bloomAlpha, 1.f - motionBlur);
			gl.glBindTexture(GL.GL_TEXTURE_2D, Scene.halfTexture);
			GFX.drawRectangle(0, 0, Scene.width, Scene.height, 0, ty, tx, 0);
			BlendMode.NORMAL.set();
			GFX.texDisable();
		} else {
			//Do bloom using alpha blending
			if (Main.gfxSettings.useFBO) {
				// With an FBO, the scene texture is drawn, then drawn again additively at
				// bloomAlpha as a cheap glow.
				float tx = (float) Scene.width / (float) Scene.renderTextureWidth, ty = (float) Scene.height / (float) Scene.renderTextureHeight;
				if (motionBlur > 0f) {
					gl.glReadBuffer(GL.GL_FRONT);
					gl.glBlitFramebuffer(0, 0, Scene.width, Scene.height, 0, 0, Scene.width, Scene.height, GL.GL_COLOR_BUFFER_BIT, GL.GL_NEAREST);
					BlendMode.NORMAL.set();
					gl.glColor4f(1.f, 1.f, 1.f, 1.f - motionBlur);
				} else {
					BlendMode.REPLACE.set();
					gl.glColor3f(1f, 1f, 1f);
				}
				gl.glBindTexture(GL.GL_TEXTURE_2D, Scene.renderTexture);
				gl.glEnable(GL.GL_TEXTURE_2D);
				GFX.drawRectangle(0, 0, Scene.width, Scene.height, 0, ty, tx, 0);
				BlendMode.ADD_RGB.set();
				gl.glColor4f(bloomAlpha, bloomAlpha, bloomAlpha, 1.f - motionBlur);
				GFX.drawRectangle(0, 0, Scene.width, Scene.height, 0, ty, tx, 0);
				BlendMode.NORMAL.set();
				gl.glDisable(GL.GL_TEXTURE_2D);
				gl.glBindTexture(GL.GL_TEXTURE_2D, 0);
				BlendMode.NORMAL.set();
			} else {
				//Bloom onto visible framebuffer before motion blur copy
				BlendMode.BRIGHTEN.set();
				// Without an FBO, two full-screen BRIGHTEN rectangles at bloomAlpha lighten the
				// frame in place.
				gl.glColor3f(bloomAlpha, bloomAlpha, bloomAlpha);
				GFX.drawRectangle(0, 0, Scene.width, Scene.height);
				GFX.drawRectangle(0, 0, Scene.width, Scene.height);
				BlendMode.NORMAL.set();
				//Motionblur onto visible framebuffer
				if (motionBlur > 0f) {
					// The last frame is copied from the front buffer and drawn over the new frame
					// with alpha motionBlur.
					float tx = (float) Scene.width / (float) Scene.renderTextureWidth, ty = (float) Scene.height / (float) Scene.renderTextureHeight;
					gl.glReadBuffer(GL.GL_FRONT);
					gl.glBindTexture(GL.GL_TEXTURE_2D, Scene.renderTexture);
					gl.glCopyTexSubImage2D(GL.GL_TEXTURE_2D, 0, 0, 0, 0, 0, Scene.width, Scene.height);
					BlendMode.NORMAL.set();
					gl.glColor4f(1.f, 1.f, 1.f, motionBlur);
					gl.glEnable(GL.GL_TEXTURE_2D);
					GFX.drawRectangle(0, 0, Scene.width, Scene.height, 0, ty, tx, 0);
					gl.glDisable(GL.GL_TEXTURE_2D);
					gl.glBindTexture(GL.GL_TEXTURE_2D, 0);
				}
			}
		}
	}

	/**
	 * Reads the back buffer as RGBA and writes it as out.png in the working directory, replacing
	 * any earlier file. Write errors are printed and do not stop the game.
	 */
	void screenshot() {
		GL2 gl = GFX.gl;
		gl.glReadBuffer(GL.GL_BACK);
		// Four bytes per pixel, matching GL_RGBA with GL_UNSIGNED_BYTE.
		ByteBuffer pixels = ByteBuffer.allocateDirect(Scene.width * Scene.height * 4);
		gl.glReadPixels(0, 0, Scene.width, Scene.height, GL.GL_RGBA, GL.GL_UNSIGNED_BYTE, pixels);
		BufferedImage bi = new BufferedImage(Scene.width, Scene.height, BufferedImage.TYPE_4BYTE_ABGR);
		pixels.rewind();
		byte[] data = new byte[Scene.width * Scene.height * 4];
		byte r, g, b, a;
		// Flip rows: OpenGL reads bottom-up
		for (int j = Scene.height - 1; j >= 0; j--) {
			// Rows are read in order and written from the last image row upward; the first GL row
			// (the bottom) goes to row height - 1.
			for (int i = 0; i < Scene.width; i++) {
				r = pixels.get();
				g = pixels.get();
				b = pixels.get();
				a = pixels.get();
				data[(j * Scene.width + i) * 4 + 0] = r;
				data[(j * Scene.width + i) * 4 + 1] = g;
				data[(j * Scene.width + i) * 4 + 2] = b;
				data[(j * Scene.width + i) * 4 + 3] = a;
			}
		}
		// The byte array fills the raster in its own order, so channel order depends on the 4-byte
		// ABGR image type.
		bi.getRaster().setDataElements(0, 0, Scene.width, Scene.height, data);
		try {
			ImageIO.write(bi, "PNG", new File("out.png"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds a mapping to the input hints; while any are shown, the health bar is hidden.
	 */
	public void showMapping(Mapping m) {
		tutorialMappings.add(m);
	}

	/**
	 * Removes one hint row; a mapping that is not shown is ignored.
	 */
	public void removeMapping(Mapping m) {
		tutorialMappings.remove(m);
	}

	/**
	 * Clears every hint, which lets the health bar appear again.
	 */
	public void removeAllMappings() {
		tutorialMappings.clear();
	}
}
