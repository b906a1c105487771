/*
 * Simulates and draws an animated water plane built from square tiles, each a w×h grid of sine
 * waves, repeated hRepeat×vRepeat times from pos or, with useRelativePosition, around the camera.
 * getHeight evaluates the same wave formula the mesh uses, so height queries match the drawn
 * surface. Holes are kept as tile rectangles with a per-tile reference count and cut gaps both in
 * height queries and, through the stencil buffer, in the drawing. endStep owns the GPU meshes: it
 * builds or frees them as the dynamic-water setting changes, rewrites vertex heights each step and
 * bends the double-size splash patches. render then draws holes, sky reflection, tiles, splash
 * patches, and the player's reflection and shadow, in that order.
 */
package game.environment;

import com.jogamp.opengl.GL2;

import game.Camera;
import game.Player;
import game.WorldEditor;

import graphics.GFX;
import graphics.HPRF;
import graphics.Tex;
import graphics.VertexF;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import main.Main;

import mechanics.AbstractWater;
import mechanics.editor.Customizable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;

import util.Calc;
import util.PN;
import util.SP;
import util.V3D;

public class Water extends AbstractWater implements Placeable, Scaleable, Customizable {

	/**
	 * Mesh for one tile, (w+1)×(h+1) vertices, drawn once per visible tile; null while dynamic
	 * water is off.
	 */
	HPRF model;
	/**
	 * One mesh per splash slot, each (2w+1)×(2h+1) vertices so it covers a 2×2 block of tiles;
	 * null until endStep builds the meshes.
	 */
	HPRF[] splash;
	/**
	 * Tile coordinates of each splash patch's lower corner, set by splash().
	 */
	int[] splashXS;
	int[] splashYS;
	/**
	 * Splash centre in vertex units relative to the patch corner; splash() keeps it between w/2
	 * and w/2+w so the ripple stays inside the patch.
	 */
	double[] splashXP;
	double[] splashYP;
	/**
	 * Remaining frames of each splash; it is squared to scale the ripple, so the ripple weakens as
	 * it counts down to zero.
	 */
	short[] splashInt;
	float[] splashSize;
	
	/**
	 * Editable settings that getParameterNames exposes and that get/setParameterValue map onto
	 * hRepeat, vRepeat, xSlope and ySlope.
	 */
	enum Parameters {
		@PN("xRepeat") X_REPEAT,
		@PN("yRepeat") Y_REPEAT,
		@PN("xSlope")  @SP.Angle X_SLOPE,
		@PN("ySlope")  @SP.Angle Y_SLOPE
	}
	
	/**
	 * Number of splash slots; splash() indexes the arrays directly, so splashIndex must be below
	 * this.
	 */
	int maxSplash = 2;
	
	public boolean useRelativePosition;
	public int hRepeat, vRepeat;
	/**
	 * Cells per tile along x and y; one tile spans w*xScale world units (8*192 = 1536 by default),
	 * which is also the unit for holes and tile loops.
	 */
	public final int w;
	public final int h;

	public double xSlope;
	public double ySlope;
	/**
	 * Wave phase advanced in endStep; the x wave uses time and the y wave time/2.
	 */
	float time;
	/**
	 * Height of the flat plane drawn when there is no mesh, computed under the player in endStep.
	 */
	double renderZ;

	/**
	 * Hole rectangles in tile units; a null slot is free for reuse by addHole.
	 */
	private Rectangle[] holes;
	/**
	 * Per tile, how many hole rectangles cover it, so overlapping holes keep a tile cut until the
	 * last of them is removed.
	 */
	private HashMap<Point, Integer> isHole;

	public Water(V3D pos, @PN("Relative Position(Locked)") @SP.Locked("false") boolean useRelativePosition,
	        @PN("xRepeat") int hRepeat, @PN("yRepeat") int vRepeat) {
		super(pos, 65535, false);
		this.useRelativePosition = useRelativePosition;
		// Registers with the world before the fields below are set.
		World.me.addWater(this);
		holes = new Rectangle[0];
		isHole = new HashMap<Point, Integer>();
		// Default scale gives 192-unit cells and wave heights within ±2*16 units of pos.z.
		xScale = 192;
		yScale = 192;
		zScale = 16;
		w = 8;
		h = 8;
		xSlope = Math.PI / 2;
		ySlope = Math.PI / 4;
		// Repeat counts are clamped to at least one so the tile loops and bounds are never empty.
		this.hRepeat = Math.max(1, hRepeat);
		this.vRepeat = Math.max(1, vRepeat);
		// Meshes are created lazily by endStep once dynamic water is enabled.
		model = null;
		splash = new HPRF[maxSplash];
		splashXS = new int[maxSplash];
		splashYS = new int[maxSplash];
		splashXP = new double[maxSplash];
		splashYP = new double[maxSplash];
		splashInt = new short[maxSplash];
		splashSize = new float[maxSplash];
		for (int i = 0; i < maxSplash; i++) {
			splashXS[i] = 0;
			splashYS[i] = 0;
			splashXP[i] = 0;
			splashYP[i] = 0;
			splashInt[i] = 0;
			splashSize[i] = 0;
			splash[i] = null;
		}
	}

	/**
	 * Reuses the first null slot, otherwise grows the array by one; the returned index is the id
	 * for redefineHole and removeHole.
	 */
	public int addHole(double x, double y, double width, double height) {
		int index = 0;
		for (; index != holes.length; index++)
			if (holes[index] == null) break;
		if (index == holes.length) holes = Arrays.copyOf(holes, index + 1);
		redefineHole(index, x, y, width, height);
		return index;
	}

	public void redefineHole(int id, double x, double y, double width, double height) {
		// Clears the old rectangle's counts first so redefining never double-counts; id must
		// already be a valid index.
		removeHole(id);
		// Converts world coordinates to whole tiles relative to pos, rounding to nearest: with
		// default scale x = pos.x+3000 gives round(1.95) = 2, and a width of 500 rounds to 0 but
		// is raised to 1, so every hole covers at least one tile.
		int hx = (int) Math.round((x - pos.x()) / (w * xScale));
		int hy = (int) Math.round((y - pos.y()) / (h * yScale));
		int hw = Math.max(1, (int) Math.round(width / (w * xScale)));
		int hh = Math.max(1, (int) Math.round(height / (h * yScale)));
		holes[id] = new Rectangle(hx, hy, hw, hh);
		Rectangle h = holes[id];
		// Increments the count of each covered tile.
		for (int ry = h.y; ry < h.y + h.height; ry++) {
			for (int rx = h.x; rx < h.x + h.width; rx++) {
				Point p = new Point(rx, ry);
				Integer n = isHole.get(p);
				if (n == null) isHole.put(p, 1);
				else isHole.put(p, n + 1);
			}
		}
	}

	/**
	 * Reverses redefineHole's counting and frees the slot; an id beyond the array throws, while an
	 * already empty slot is simply set null again.
	 */
	public void removeHole(int id) {
		if (holes[id] != null) {
			Rectangle h = holes[id];
			for (int ry = h.y; ry < h.y + h.height; ry++) {
				for (int rx = h.x; rx < h.x + h.width; rx++) {
					Point p = new Point(rx, ry);
					Integer n = isHole.get(p);
					if (n == null) System.err.println("Warning: Removing non-existing hole: " + h);
					else if (n > 1) isHole.put(p, n - 1);
					else isHole.remove(p);
				}
			}
		}
		holes[id] = null;
	}

	@Override
	public void setScale(float xScale, float yScale, float zScale) {
		this.xScale = xScale;
		this.yScale = yScale;
		this.zScale = zScale;
		// Only x and y of existing vertices are rewritten, with heights left to endStep; with no
		// mesh the new scale is simply used when makeModel runs later.
		if (model != null) {
			float[] mainData = model.getVData();
			int k = 0;
			for (int j = 0; j < h + 1; j++) {
				for (int i = 0; i < w + 1; i++) {
					mainData[k + 0] = (float) (i * xScale);
					mainData[k + 1] = (float) (j * yScale);
					// Each vertex occupies six floats, and slots 0 and 1 hold its grid position.
					k += 6;
				}
			}
			model.requestVUpdate();
			for (int l = 0; l < maxSplash; l++) {
				// Splash meshes get the same spacing over their doubled grid.
				float[] splashData = splash[l].getVData();
				k = 0;
				for (int j = 0; j < h * 2 + 1; j++) {
					for (int i = 0; i < w * 2 + 1; i++) {
						splashData[k + 0] = (float) (i * xScale);
						splashData[k + 1] = (float) (j * yScale);
						k += 6;
					}
				}
				splash[l].requestVUpdate();
			}
		}
	}

	/**
	 * Builds a w×h vertex grid (callers pass cells+1), indexed row by row as j*w+i, with two
	 * triangles per cell whose shared diagonal alternates in a checkerboard: cell (0,0) takes the
	 * else branch and splits along (0,0)-(1,1), while cell (1,0) splits along (1,1)-(2,0).
	 */
	private HPRF makeModel(int w, int h) {
		HPRF model = GFX.genHPRF(GL2.GL_DYNAMIC_DRAW, 4, true, false, false, false, false, "Water" + getID());
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				model.addVertex(new VertexF(new float[] { (float) (i * xScale), (float) (j * yScale), 0 }, new float[] { 0, 0, 1 },
				        null, null, null));
				// Indices are added only for vertices that have a neighbour at i+1 and j+1, that
				// is, once per cell from its lower corner.
				if (j < h - 1 && i < w - 1) {
					if (((i % 2 == 0) ^ (j % 2 == 0))) {
						model.addIndex((j + 1) * w + i);
						model.addIndex((j + 0) * w + i);
						model.addIndex((j + 0) * w + i + 1);
						model.addIndex((j + 1) * w + i);
						model.addIndex((j + 0) * w + i + 1);
						model.addIndex((j + 1) * w + i + 1);
					} else {
						model.addIndex((j + 1) * w + i);
						model.addIndex((j + 0) * w + i);
						model.addIndex((j + 1) * w + i + 1);
						model.addIndex((j + 0) * w + i);
						model.addIndex((j + 0) * w + i + 1);
						model.addIndex((j + 1) * w + i + 1);
					}
				}
			}
		}
		model.end();
		return model;
	}

	@Override
	public void step() {
		super.step();
	}

	@Override
	public double getHeight(double xPos, double yPos) {
		// Returns -Double.MAX_VALUE to mean no water here: outside the repeated area (checked only
		// for fixed placement) or strictly inside a hole rectangle.
		if (!useRelativePosition && (xPos < pos.x() || yPos < pos.y() || xPos > pos.x() + xScale * w * hRepeat || yPos > pos.y() + yScale * h * vRepeat))
			return -Double.MAX_VALUE;
		for (Rectangle r : holes) {
			if (r != null) {
				if (xPos > pos.p[0] + r.x * w * xScale && yPos > pos.p[1] + r.y * h * yScale && xPos < pos.p[0] + (r.x + r.width) * w * xScale
				        && yPos < pos.p[1] + (r.y + r.height) * h * yScale) return -Double.MAX_VALUE;
			}
		}
		// In vertex units this matches the height endStep writes for vertex (x, y) of the first
		// tile, e.g. x = pos.x + 3*xScale gives the x term sin(3*xSlope + time); the result stays
		// within pos.z ± 2*zScale.
		xPos = (xPos - pos.x()) / xScale;
		yPos = (yPos - pos.y()) / yScale;
		return pos.z() - zScale * (float) (Math.sin(xSlope * xPos + time) + Math.sin(ySlope * yPos + time / 2));
	}

	@Override
	public void splash(double xPos, double yPos, int splashIndex, float size, int splashDuration) {
		// Duration is narrowed to short; splashIndex must be below maxSplash.
		splashInt[splashIndex] = (short) splashDuration;
		double x = (xPos-pos.x())/xScale;
		double y = (yPos-pos.y())/yScale;
		// Chooses the corner of a 2×2 patch so the splash point lies in its middle: with w = 8, x
		// = 13 gives floor(9/8) = 1 and local position 5, while x = 11 gives corner 0 and local
		// position 11, so local positions stay in [4, 12).
		splashXS[splashIndex] = (int) Math.floor((x - w / 2) / w);
		splashYS[splashIndex] = (int) Math.floor((y - h / 2) / h);
		splashXP[splashIndex] = x - splashXS[splashIndex] * w;
		splashYP[splashIndex] = y - splashYS[splashIndex] * h;
		splashSize[splashIndex] = size;
	}

	@Override
	public float[] getSplashColor() {
		return GFX.WHITE;
	}

	@Override
	public void endStep() {
		// Mesh lifetime follows the dynamic-water setting: built when it turns on and disposed on
		// the GL context when it turns off, with the main and splash meshes always created and
		// freed together, which setScale and render rely on.
		if (Main.gfxSettings.dynamicWater && model == null) {
			model = makeModel(w + 1, h + 1);
			for (int i = 0; i < maxSplash; i++)
				splash[i] = makeModel(w * 2 + 1, h * 2 + 1);
			System.gc();
		} else if (!Main.gfxSettings.dynamicWater && model != null) {
			model.dispose(GFX.gl);
			model = null;
			for (int i = 0; i < maxSplash; i++) {
				splash[i].dispose(GFX.gl);
				splash[i] = null;
			}
			System.gc();
		}
		// Vertex animation runs only when this water's section mask overlaps the world's and the
		// editor has started instances; otherwise the flat renderZ path below is taken.
		if (model != null && (World.me.getSectionMask() & getSectionMask()) != 0
		        && (WorldEditor.me.isInstancesStarted())) {
			float[] mainData = model.getVData();
			// Common divisor for the three slots after the height: slot 5 holds the constant
			// xSlope*xScale+ySlope*yScale and slots 3 and 4 hold the wave cosines.
			float len = (float) Calc.dist((xSlope * xScale + ySlope * yScale), zScale, 0);
			int k = 0;
			for (int j = 0; j < h + 1; j++) {
				for (int i = 0; i < w + 1; i++) {
					double ii = i * xSlope + time;
					double jj = j * ySlope + time / 2;
					// Same wave as getHeight but relative to the tile origin, so every tile shares
					// one mesh; with default slopes π/2 and π/4 and w = h = 8, one tile spans 4π
					// and 2π of phase, so repeated tiles line up with the continuous formula.
					mainData[k + 2] = -zScale * (float) (Math.sin(ii) + Math.sin(jj));
					mainData[k + 3] = zScale * (float) (Math.cos(ii));
					mainData[k + 4] = zScale * (float) (Math.cos(jj));
					mainData[k + 5] = (float) (xSlope * xScale + ySlope * yScale);
					mainData[k + 3] /= len;
					mainData[k + 4] /= len;
					mainData[k + 5] /= len;
					k += 6;
				}
			}
			model.requestVUpdate();
			for (int l = 0; l < maxSplash; l++) {
				if (splashInt[l] > 0) {
					k = 0;
					float[] splashData = splash[l].getVData();
					// Ripple strength scales with the remaining frames squared; maxDist is the
					// ripple radius in vertex units, w/2 times size.
					int powInt = splashInt[l] * splashInt[l];
					double maxDist = w / 2 * splashSize[l];
					for (int j = 0; j < h * 2 + 1; j++) {
						for (int i = 0; i < w * 2 + 1; i++) {
							// Maps a patch vertex to the main-tile vertex at the same position
							// modulo the tile, so the patch starts as copies of the tile: i = 9
							// reads vertex 1 and i = 16 reads vertex 0.
							int m = 6 * ((w + 1) * (j % h) + i % w);
							splashData[k + 2] = mainData[m + 2];
							splashData[k + 3] = mainData[m + 3];
							splashData[k + 4] = mainData[m + 4];
							splashData[k + 5] = mainData[m + 5];
							double dx = i - splashXP[l];
							double dy = j - splashYP[l];
							double dist = Calc.dist(dx, dy);
							// The centre vertex at distance 0 is skipped, which avoids dividing by
							// zero when normalising the direction.
							if (dist < maxDist && dist > 0) {
								dx /= dist;
								dy /= dist;
								// fac falls linearly from 1/2048 at the centre to 0 at maxDist;
								// for example splashInt 20 gives powInt 400, and at half radius
								// fac*powInt ≈ 0.098, shifting the height by up to about 12.5
								// units.
								double fac = (1 - dist / maxDist) / 2048;
								double sine = fac * powInt * Math.sin(splashInt[l] / 4.0f + dist);
								splashData[k + 2] += 128 * fac * powInt * Math.cos(splashInt[l] / 4.0f + dist);
								splashData[k + 3] += sine * dx;
								splashData[k + 4] += sine * dy;
								splashData[k + 5] += fac * powInt;
							}
							k += 6;
						}
					}
					splash[l].requestVUpdate();
					// Counts down once per animated step.
					splashInt[l]--;
				}
			}
		} else {
			for (int l = 0; l < maxSplash; l++) {
				// The compound assignment casts back to short, so a value of 3 becomes (short) 2.5
				// = 2.
				if (splashInt[l] > 0) splashInt[l] -= 0.5f;
			}
			// Without mesh animation, the flat plane follows the wave height under the player,
			// scaled toward pos.z as the camera rises; 512 units above the crest the wave term is
			// fully removed.
			double xPos = (Player.me.pos.x() - pos.x()) / xScale;
			double yPos = (Player.me.pos.y() - pos.y()) / yScale;
			renderZ = pos.z() - zScale * (float) (Math.sin(xSlope * xPos + time) + Math.sin(ySlope * yPos + time / 2))
			        * (1 - Calc.limit(((Camera.me.fromPos().z() - pos.z() - zScale) / 512), 0, 1));
		}
		// Phase advances 0.1 per step and restarts at 0 once it reaches the bound.
		time += 0.1f;
		if (time >= 12.556370614359173) time = 0;
	}

	@Override
	public void render() {
		double planeZ;
		if (model != null) planeZ = pos.z();
		else planeZ = renderZ;
		double minCameraZ = pos.z() + zScale * 2;
		// Nothing is drawn while the camera is below pos.z + 2*zScale, the highest possible crest;
		// this return comes before the attribute push, so push and pop stay paired.
		if (Camera.me.fromPos().z() < minCameraZ) return;
		GL2 gl = GFX.gl;
		gl.glPushAttrib(GL2.GL_ALL_ATTRIB_BITS);
		gl.glDisable(GL2.GL_FOG);
		// mark the holes in the stencil buffer
		gl.glClearStencil(0);
		gl.glClear(GL2.GL_STENCIL_BUFFER_BIT);
		gl.glEnable(GL2.GL_STENCIL_TEST);
		gl.glDisable(GL2.GL_DEPTH_TEST);
		// Hole quads write stencil value 2 with colour and depth writes off, so they only mask.
		gl.glStencilFunc(GL2.GL_ALWAYS, 2, 255);
		gl.glStencilOp(GL2.GL_KEEP, GL2.GL_KEEP, GL2.GL_REPLACE);
		gl.glColorMask(false, false, false, false);
		gl.glDepthMask(false);
		for (Rectangle rect : holes) {
			if (rect != null) {
				gl.glPushMatrix();
				gl.glTranslated(pos.x() + (rect.x + rect.width * 0.5) * w * xScale,
				        pos.y() + (rect.y + rect.height * 0.5) * h * yScale, planeZ);
				gl.glScaled(rect.width * w * xScale / 2, rect.height * h * yScale / 2, 1);
				GFX.unitSquare.render();
				gl.glPopMatrix();
			}
		}
		gl.glColorMask(true, true, true, true);
		gl.glDepthMask(true);
		gl.glEnable(GL2.GL_DEPTH_TEST);
		// Water passes where the reference 1 is at least the stored value, that is outside holes,
		// and sets its pixels to 1 for the reflection pass.
		gl.glStencilFunc(GL2.GL_GEQUAL, 1, 255);
		gl.glStencilOp(GL2.GL_KEEP, GL2.GL_KEEP, GL2.GL_REPLACE);
		// The tint moves toward near-white with camera height: 3072 units above the plane gives
		// factor 0.5 and r = 0.7125.
		float factor = 1 * (float) Calc.limit(((Camera.me.fromPos().z() - pos.z()) / 6144.0), 0, 1);
		float r = 0.450f * (1 - factor) + 0.975f * factor;
		float g = 0.70f * (1 - factor) + 0.975f * factor;
		float b = 0.82f * (1 - factor) + 1 * factor;
		int xS;
		int yS;
		if (useRelativePosition) {
			// Centres the tile window on the camera: the camera's offset in tiles minus half the
			// repeat count (integer division), floored to whole tiles.
			double xP = (Camera.me.fromPos().x() - pos.x()) / (w * xScale) - hRepeat / 2;
			double yP = (Camera.me.fromPos().y() - pos.y()) / (h * yScale) - vRepeat / 2;
			xS = (int) Math.floor(xP);
			yS = (int) Math.floor(yP);
			xP -= xS;
			yP -= yS;
		} else {
			double xP = 0;
			double yP = 0;
			xS = 0;
			yS = 0;
		}
		// Half-size of the camera-centred horizon plane: with hRepeat 10 it is 7*8*192*8 = 86016
		// units.
		float size = (hRepeat - 3) * w * xScale * 8;
		double camX = Camera.me.fromPos().x();
		double camY = Camera.me.fromPos().y();
		int sth;
		float sta;
		// Cross-fades sky textures: the alpha falls from 1 to 0 on the current sky as mood
		// progress reaches 0.5, then rises on the next sky, and it is used as the water alpha.
		if (World.me.getMoodProg() < 0.5) {
			sth = World.me.getCurrentSkyTexture();
			sta = (0.5f - World.me.getMoodProg()) * 2;
		} else {
			sth = World.me.getNextSkyTexture();
			sta = (World.me.getMoodProg() - 0.5f) * 2;
		}
		enableReflectionMap(sth);
		gl.glColor4f(r, g, b, sta);
		if (useRelativePosition) {
			Tex horizonFader;
			if (model == null) horizonFader = GFX.tex("alphaCircle64");
			else horizonFader = GFX.tex("dynamicWaterHorizonFader");
			// The fade map spans the whole horizon plane on texture unit 1; it must be disabled
			// before the next enablefadeMap, because that call multiplies the texture matrix
			// rather than replacing it.
			enablefadeMap(horizonFader.tex[0], (float) (camX - size), (float) (camY - size), size * 2, size * 2);
			gl.glPushMatrix();
			gl.glTranslated(camX, camY, planeZ);
			gl.glScaled(size, size, 1);
			if (model == null) GFX.unitSquare.render();
			else {
				// With the mesh active, the horizon plane is drawn without writing depth, so it
				// cannot depth-reject the tiles drawn after it.
				gl.glDepthMask(false);
				GFX.unitSquareTesselated64.render();
				gl.glDepthMask(true);
			}
			gl.glPopMatrix();
			disableFadeMap();
		} else {
			// Fixed placement without a mesh draws one flat quad over the whole repeated area at
			// renderZ; with a mesh nothing is drawn here and the tiles below cover the area.
			if (model == null) {
				gl.glPushMatrix();
				gl.glTranslated(pos.x() + hRepeat * w * xScale / 2, pos.y() + vRepeat * h * yScale / 2, renderZ);
				gl.glScaled(hRepeat * w * xScale / 2, vRepeat * h * yScale / 2, 1);
				GFX.unitSquareTesselated4.render();
				gl.glPopMatrix();
			}
		}
		if (model != null) {
			if (useRelativePosition) {
				gl.glEnable(GL2.GL_ALPHA_TEST);
				gl.glAlphaFunc(GL2.GL_GREATER, 0.0f);
				// Tiles fade out toward the edge of the (hRepeat-1)×(vRepeat-1) tile area around
				// the camera, and the alpha test discards fully transparent pixels.
				enablefadeMap(GFX.tex("alphaCircle64").tex[0], (float) (camX - (hRepeat - 1) * w * xScale / 2),
				        (float) (camY - (vRepeat - 1) * h * yScale / 2), (hRepeat - 1) * w * xScale, (vRepeat - 1) * h * yScale);
			}
			gl.glColor4f(r, g, b, sta);
			gl.glPushMatrix();
			gl.glTranslated(pos.x(), pos.y(), pos.z());
			HashSet<Point> isSplash = new HashSet<Point>();
			for (int k = 0; k < maxSplash; k++) {
				Point cornerA = new Point(splashXS[k], splashYS[k]);
				Point cornerB = new Point(splashXS[k] + 1, splashYS[k]);
				Point cornerC = new Point(splashXS[k], splashYS[k] + 1);
				Point cornerD = new Point(splashXS[k] + 1, splashYS[k] + 1);
				// A splash patch is drawn only while active, when none of its four tiles is a hole
				// and the whole 2×2 block lies inside the tile window; its tiles are then recorded
				// so the plain tile mesh is not drawn over them.
				if (splashInt[k] > 0 && !isHole.containsKey(cornerA) && !isHole.containsKey(cornerB) && !isHole.containsKey(cornerC)
				        && !isHole.containsKey(cornerD) && splashXS[k] >= xS && splashYS[k] >= yS && splashXS[k] < xS + hRepeat - 1
				        && splashYS[k] < yS + vRepeat - 1) {
					gl.glPushMatrix();
					gl.glTranslatef(splashXS[k] * w * (float) xScale, splashYS[k] * h * (float) yScale, 0);
					splash[k].render();
					gl.glPopMatrix();
					isSplash.add(cornerA);
					isSplash.add(cornerB);
					isSplash.add(cornerC);
					isSplash.add(cornerD);
				}
			}
			// Walks the tile window row by row, moving one tile width per column and moving back
			// hRepeat tiles at the end of each row.
			gl.glTranslatef(xS * w * (float) xScale, yS * h * (float) yScale, 0);
			for (int y = yS; y < yS + vRepeat; y++) {
				for (int x = xS; x < xS + hRepeat; x++) {
					Point p = new Point(x, y);
					if (!isHole.containsKey(p) && !isSplash.contains(p)) model.render();
					gl.glTranslatef(w * (float) xScale, 0, 0);
				}
				gl.glTranslatef(-w * (float) xScale * hRepeat, h * (float) yScale, 0);
			}
			gl.glPopMatrix();
			disableReflectionMap();
			if (useRelativePosition) {
				disableFadeMap();
				// Draws the horizon plane again with colour writes off, so after the tiles it adds
				// only depth, limited by the alpha test against this texture.
				GFX.tex("dynamicWaterHorizonDepthMaskStencil").enable(0);
				gl.glColorMask(false, false, false, false);
				gl.glPushMatrix();
				gl.glTranslated(camX, camY, pos.z());
				gl.glScaled(size, size, 1);
				GFX.unitSquareTesselated64.render();
				gl.glPopMatrix();
				gl.glColorMask(true, true, true, true);
				gl.glDisable(GL2.GL_ALPHA_TEST);
				gl.glAlphaFunc(GL2.GL_GEQUAL, 1f);
			}
		} else disableReflectionMap();
		// player reflection, limited to the water surface
		gl.glStencilFunc(GL2.GL_EQUAL, 1, 255);
		// Reflection draws only on water pixels (stencil 1) and zeroes each pixel it touches, so
		// each pixel takes at most one reflection fragment; depth testing is off so the surface
		// does not hide it.
		gl.glStencilOp(GL2.GL_KEEP, GL2.GL_KEEP, GL2.GL_ZERO);
		gl.glDisable(GL2.GL_DEPTH_TEST);
		Player.me.renderReflection();
		// player shadow on the water surface
		V3D pipos = Player.me.iPos();
		// Shadow alpha rises from 0 to 1 over the first 48 units of camera height above the plane;
		// the shadow is placed at getHeight under the player and, with the stencil state
		// unchanged, appears only on water pixels the reflection left at 1.
		gl.glColor4f(1, 1, 1, (float) Calc.limit(((Camera.me.fromPos().z() - pos.z()) / 48), 0, 1));
		GFX.drawTexture(GFX.tex("shadow64"), 0, (float) pipos.x(), (float) pipos.y(),
		        (float) getHeight(pipos.x(), pipos.y()), -1, 0.5f, 0.5f, 0);
		// Restores every attribute pushed at the start, including stencil, depth, fog and
		// colour-mask state.
		gl.glPopAttrib();
	}

	/**
	 * Makes texture unit 1 modulate by a texture with eye-linear generated coordinates; the
	 * texture matrix is scaled and then translated so that the rectangle at (x, y) of size w×h
	 * maps onto the texture, and the w and h parameters shadow the fields.
	 */
	public void enablefadeMap(int texture, float x, float y, float w, float h) {
		GL2 gl = GFX.gl;
		gl.glActiveTexture(GL2.GL_TEXTURE0 + 1);
		gl.glMatrixMode(GL2.GL_TEXTURE);
		gl.glScalef(1 / w, 1 / h, 1);
		gl.glTranslatef(-x, -y, 0);
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_MODULATE);
		gl.glEnable(GL2.GL_TEXTURE_2D);
		gl.glBindTexture(GL2.GL_TEXTURE_2D, texture);
		gl.glTexGenf(GL2.GL_S, GL2.GL_TEXTURE_GEN_MODE, GL2.GL_EYE_LINEAR);
		gl.glTexGenf(GL2.GL_T, GL2.GL_TEXTURE_GEN_MODE, GL2.GL_EYE_LINEAR);
		gl.glTexGenfv(GL2.GL_S, GL2.GL_EYE_PLANE, new float[] { 1, 0, 0, 1 }, 0);
		gl.glTexGenfv(GL2.GL_T, GL2.GL_EYE_PLANE, new float[] { 0, 1, 0, 1 }, 0);
		gl.glEnable(GL2.GL_TEXTURE_GEN_S);
		gl.glEnable(GL2.GL_TEXTURE_GEN_T);
		gl.glActiveTexture(GL2.GL_TEXTURE0);
	}

	/**
	 * Undoes enablefadeMap by resetting unit 1's texture matrix to identity, then returns to unit
	 * 0.
	 */
	public static void disableFadeMap() {
		GL2 gl = GFX.gl;
		gl.glActiveTexture(GL2.GL_TEXTURE0 + 1);
		gl.glMatrixMode(GL2.GL_TEXTURE);
		gl.glLoadIdentity();
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glBindTexture(GL2.GL_TEXTURE_2D, 0);
		gl.glDisable(GL2.GL_TEXTURE_2D);
		gl.glDisable(GL2.GL_TEXTURE_GEN_S);
		gl.glDisable(GL2.GL_TEXTURE_GEN_T);
		gl.glActiveTexture(GL2.GL_TEXTURE0);
	}

	/**
	 * Uses the current camera matrix.
	 */
	public static void enableReflectionMap(int skyTexture) {
		enableReflectionMap(Camera.me.cameraMatrix.getArray(), skyTexture);
	}

	/**
	 * Loads a texture matrix built from the rotation part of the column-major matrix matmv: its
	 * transpose, which is the inverse rotation, with the second and third rows swapped, the new
	 * third row negated and translation dropped, so that generated reflection vectors index the
	 * sky cube map; specular is set to black while the map is active.
	 */
	public static void enableReflectionMap(float[] matmv, int skyTexture) {
		GL2 gl = GFX.gl;
		float[] matcmt = new float[16];
		gl.glMatrixMode(GL2.GL_TEXTURE);
		matcmt[0] = matmv[0];
		matcmt[1] = matmv[8];
		matcmt[2] = -matmv[4];
		matcmt[3] = 0;
		matcmt[4] = matmv[1];
		matcmt[5] = matmv[9];
		matcmt[6] = -matmv[5];
		matcmt[7] = 0;
		matcmt[8] = matmv[2];
		matcmt[9] = matmv[10];
		matcmt[10] = -matmv[6];
		matcmt[11] = 0;
		matcmt[12] = 0;
		matcmt[13] = 0;
		matcmt[14] = 0;
		matcmt[15] = 1;
		gl.glLoadMatrixf(matcmt, 0);
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_SPECULAR, GFX.BLACK, 0);
		gl.glEnable(GL2.GL_TEXTURE_CUBE_MAP);
		gl.glBindTexture(GL2.GL_TEXTURE_CUBE_MAP, skyTexture);
		gl.glTexGenf(GL2.GL_S, GL2.GL_TEXTURE_GEN_MODE, GL2.GL_REFLECTION_MAP);
		gl.glTexGenf(GL2.GL_T, GL2.GL_TEXTURE_GEN_MODE, GL2.GL_REFLECTION_MAP);
		gl.glTexGenf(GL2.GL_R, GL2.GL_TEXTURE_GEN_MODE, GL2.GL_REFLECTION_MAP);
		gl.glEnable(GL2.GL_TEXTURE_GEN_S);
		gl.glEnable(GL2.GL_TEXTURE_GEN_T);
		gl.glEnable(GL2.GL_TEXTURE_GEN_R);
	}

	/**
	 * Undoes enableReflectionMap and restores GFX.specularColor; render calls it on both the mesh
	 * and no-mesh paths.
	 */
	public static void disableReflectionMap() {
		GL2 gl = GFX.gl;
		gl.glMatrixMode(GL2.GL_TEXTURE);
		gl.glLoadIdentity();
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_SPECULAR, GFX.specularColor, 0);
		gl.glBindTexture(GL2.GL_TEXTURE_CUBE_MAP, 0);
		gl.glDisable(GL2.GL_TEXTURE_CUBE_MAP);
		gl.glDisable(GL2.GL_TEXTURE_GEN_S);
		gl.glDisable(GL2.GL_TEXTURE_GEN_T);
		gl.glDisable(GL2.GL_TEXTURE_GEN_R);
	}

	@Override
	public void transformationChanged(byte mask) {
	}

	@Override
	public float getZScale() {
		return zScale;
	}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
		// Values must be a boxed Integer or Double matching the constant, or the cast throws; they
		// are stored as given, and unknown names are ignored.
		if (propertyName.equals(Parameters.X_REPEAT)) hRepeat = (Integer) value;
		else if (propertyName.equals(Parameters.Y_REPEAT)) vRepeat = (Integer) value;
		else if (propertyName.equals(Parameters.X_SLOPE)) xSlope = (Double) value;
		else if (propertyName.equals(Parameters.Y_SLOPE)) ySlope = (Double) value;
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		if (propertyName.equals(Parameters.X_REPEAT)) return hRepeat;
		else if (propertyName.equals(Parameters.Y_REPEAT)) return vRepeat;
		else if (propertyName.equals(Parameters.X_SLOPE)) return xSlope;
		else if (propertyName.equals(Parameters.Y_SLOPE)) return ySlope;
		// Unknown parameter names yield null.
		return null;
	}

	@Override
	public Enum<?>[] getParameterNames() {
		return Parameters.values();
	}

	@Override
	public boolean isParameterEnabled(Enum<?> propertyName) {
		return true;
	}
}
