/*
 * Central OpenGL support for the game, reached through static members once a GFX object has been
 * constructed. The constructor sets the shared GL2 handle, creates the texture and mesh registries
 * and the light tables, and builds a library of unit meshes. Each mesh comes from a factory that
 * picks VBO, display-list or vertex-array storage from the graphics settings. Texture loading
 * first cuts strip images into single-frame files, then reads every image under res/textures and
 * uploads it. The file name of each image carries its frame index, strip length and filter flags.
 * The rest is immediate-mode drawing helpers, an eight-slot priority light pool flushed to GL by
 * setLights, full GL state resets, a queue of GL jobs drained by step on the GL thread, and shader
 * program loading.
 */
package graphics;

import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLException;
import com.jogamp.opengl.glu.GLU;
import com.jogamp.opengl.util.GLBuffers;
import com.jogamp.opengl.util.gl2.GLUT;

import game.Camera;

import gui.Fonts;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

import javax.imageio.ImageIO;

import main.Main;
import main.Scene;

import mechanics.Sonancy;

import settings.GraphicsEnums;

import util.Calc;
import util.V3D;
import util.V3F;

public class GFX {
	private static final String NO_DEBUG_GL_ARG = "noDebugGL";
	/**
	 * True unless Main.args contains the noDebugGL entry; the queued deletion jobs only check
	 * handles with glIsBuffer or glIsList while this is set.
	 */
	final public static boolean DEBUG = !Main.args.contains(NO_DEBUG_GL_ARG);

	/**
	 * The most recently constructed instance, assigned inside the constructor, which gives access
	 * to the per-instance text renderers.
	 */
	public static GFX gfx;
	/**
	 * Set first in the constructor; every static drawing, loading and light method below calls
	 * through it, so none of them may run before a GFX has been constructed.
	 */
	public static GL2 gl;
	public static GLU glu;
	public static GLUT glut;

	/**
	 * Maps a texture base name, with frame index, strip length and flag suffixes stripped, to its
	 * Tex. It is created in the constructor, so loadTextures must come after construction.
	 */
	private static HashMap<String, Tex> textures;
	/**
	 * Meshes built by generateShapes, in insertion order; that order fixes the positions used by
	 * getHPRF(int) and getHPRFNames.
	 */
	private static ArrayList<HPRF> selectableHPRFs;
	/**
	 * Last face passed to glCullFace through setCullFace or swapCullFace; it starts at 0 until one
	 * of them is called.
	 */
	private static int currentCullFace;

	/**
	 * Unmodified projection matrix saved by loadOffsetMatrix for resetOffsetMatrix; it stays null
	 * until the first loadOffsetMatrix.
	 */
	private static float[] projMatrix;

	/**
	 * Jobs that need the GL context, queued from any thread and run by step. Every access goes
	 * through a synchronized static method, so the class lock guards it.
	 */
	private static Queue<Runnable> eventQueue = new LinkedList<Runnable>();

	public static HPRF unitSquare;
	public static HPRF unitSquareReversedTextures;
	public static HPRF doubleSquare;
	public static HPRF unitHexagon;
	public static HPRF unitSphere1;
	public static HPRF unitSphere2;
	public static HPRF unitSphere3;
	public static HPRF unitCube;
	public static HPRF unitCubeInverse;
	public static HPRF unitCubeWalls;
	public static HPRF unitCubeCaps;
	public static HPRF unitCylinder0; // 3 points, filled
	public static HPRF unitCylinder1; // 6 points, filled
	public static HPRF unitCylinder2; // 16 points, filled
	public static HPRF unitCylinder3; // 48 points, filled
	public static HPRF unitCylinderOpen0; // 3 points, no caps
	public static HPRF unitCylinderOpen1; // 6 points, no caps
	public static HPRF unitCylinderOpen2; // 16 points, no caps
	public static HPRF unitCylinderOpen3; // 48 points, no caps
	public static HPRF unitCylinderCaps0; // 3 points, no walls
	public static HPRF unitCylinderCaps1; // 6 points, no walls
	public static HPRF unitCylinderCaps2; // 16 points, no walls
	public static HPRF unitCylinderCaps3; // 48 points, no walls
	public static HPRF unitCone1;
	public static HPRF unitCone2;
	public static HPRF unitSquareTesselated2;
	public static HPRF unitSquareTesselated4;
	public static HPRF unitSquareTesselated8;
	public static HPRF unitSquareTesselated16;
	public static HPRF unitSquareTesselated32;
	public static HPRF unitSquareTesselated48;
	public static HPRF unitSquareTesselated64;

	public static float ambientMultiplier = 1.0f;
	/**
	 * Computed once at class load with multiplier 1, giving 0.3 per channel. The array is final
	 * but its entries are rewritten in place by setAmbientLighting, which gives the same 0.3 at f
	 * = 1 (0.05 + 0.25).
	 */
	public static final float[] ambientColor = {ambientMultiplier * 0.3f, ambientMultiplier * 0.3f, ambientMultiplier * 0.3f, 1};
	public static final float[] specularColor = {0, 0, 0, 1};
	public static final float[] emitColor = {0, 0, 0, 1};
	/**
	 * Applied as GL_SHININESS in defaultShading.
	 */
	public static final int specularWeight = 32;

	/**
	 * Written into the fourth (w) component of a slot's position vector; fixed-function GL treats
	 * w = 0 as a direction and w = 1 as a point.
	 */
	public final static float LIGHT_DIRECTIONAL = 0;
	public final static float LIGHT_POSITIONAL = 1;

	/**
	 * The light tables are indexed by slot 0..7, and slot i drives GL_LIGHT0 + i. A free slot has
	 * a null user and priority -1.
	 */
	private static LightUser lightUser[];
	private static float lightPriority[];
	/**
	 * Three states per slot: 1 means active, -1 means freed but not yet dimmed in GL, and 0 means
	 * off. setLights moves -1 to 0.
	 */
	private static byte lightEnabled[];
	/**
	 * Four floats per slot at offset i * 4. requestLight writes w, and the user's getLightVector
	 * fills the rest on each setLights.
	 */
	private static float lightVector[];
	/**
	 * lightColor and lightAttenuation hold pending changes per slot; setLights sends a non-null
	 * entry to GL once and then clears it.
	 */
	private static float lightColor[][];
	private static float lightAttenuation[][];


	/**
	 * 0 is the GL name for no program object, and loadShader also returns it when a source file
	 * cannot be read.
	 */
	public static int defaultProgram = 0;

	/**
	 * Anchor codes passed to Tex.getOrigin in drawTexture: CENTER is -1, and the others count
	 * counterclockwise from east in eighth turns.
	 */
	public final static int CENTER = -1;
	public final static int EAST = 0;
	public final static int NORTHEAST = 1;
	public final static int NORTH = 2;
	public final static int NORTHWEST = 3;
	public final static int WEST = 4;
	public final static int SOUTHWEST = 5;
	public final static int SOUTH = 6;
	public final static int SOUTHEAST = 7;

	final public static float[] BLACK = {0, 0, 0, 1};
	/**
	 * One 255th per channel; defaultShading gives it to every light, and setLights gives it to a
	 * light when its slot is freed.
	 */
	final public static float[] NOTBLACK = {1 / 255f, 1 / 255f, 1 / 255f, 1};
	final public static float[] WHITE = {1, 1, 1, 1};
	final public static float[] DKGRAY = {.25f, .25f, .25f, 1};
	final public static float[] GRAY = {.5f, .5f, .5f, 1};
	final public static float[] LTGRAY = {.75f, .75f, .75f, 1};
	final public static float[] RED = {1, 0, 0, 1};
	final public static float[] PINK = {1, .5f, .5f, 1};
	final public static float[] GREEN = {0, 1, 0, 1};
	final public static float[] BLUE = {0, 0, 1, 1};
	final public static float[] YELLOW = {1, 1, 0, 1};
	final public static float[] CYAN = {0, 1, 1, 1};
	final public static float[] MAGENTA = {1, 0, 1, 1};
	final public static float[] ORANGE = {1, .5f, 0, 1};
	final public static float[] LIME = {.5f, 1, .25f, 1};
	final public static float[] LTORANGE = {1, .75f, 0, 1};
	final public static float[] RUST = {139 / 255f, 35 / 255f, 10 / 255f, 1};

	/**
	 * These are instance fields, so Java creates the renderers during construction before the
	 * constructor body assigns GFX.gl, and each GFX object gets its own set.
	 */
	final public GLTextRenderer dueDate96 = new GLTextRenderer(Fonts.DUEDATE.font.deriveFont(Font.PLAIN, 96), true);

	final public GLTextRenderer kirsty48 = new GLTextRenderer(Fonts.KIRSTY.font.deriveFont(Font.PLAIN, 48), 1.25f, WHITE, true);
	final public GLTextRenderer cute40 = new GLTextRenderer(Fonts.CUTE.font.deriveFont(Font.PLAIN, 40), 1.25f, WHITE, true);

	final public GLTextRenderer courierNew12 = new GLTextRenderer(Fonts.COURIER_NEW.font.deriveFont(Font.PLAIN, 12), false);
	final public GLTextRenderer courierNew16 = new GLTextRenderer(Fonts.COURIER_NEW.font.deriveFont(Font.PLAIN, 16), false);

	final public GLTextRenderer polyglott32 = new GLTextRenderer(Fonts.POLYGLOTT.font.deriveFont(Font.PLAIN, 32), 2.0f, WHITE, true);
	final public GLTextRenderer arial14 = new GLTextRenderer(Fonts.ARIAL.font.deriveFont(Font.PLAIN, 14), 2.0f, WHITE, false);

	final public GLTextRenderer impact18 = new GLTextRenderer(Fonts.IMPACT.font.deriveFont(Font.PLAIN, 18), 1.5f, WHITE, true);

	public final static int DEFAULT_DEPTH_FUNC = GL.GL_LEQUAL;
	public final static int STENCIL_WRITE_ONCE = 0;

	/**
	 * With the reference 1 and GL_GEQUAL, only fragments whose alpha is fully 1 pass an alpha test
	 * set from these defaults.
	 */
	public final static int DEFAULT_ALPHA_FUNC = GL.GL_GEQUAL;
	public final static float DEFAULT_ALPHA_REF = 1;

	public final static int DEFAULT_CULL_FACE = GL.GL_FRONT;

	/**
	 * GL_LIGHT0 to GL_LIGHT7; defaultShading and loadDefaults loop over the same eight lights with
	 * a literal 8.
	 */
	private final static int NUM_LIGHTS = 8;

	public static HPRS genHPRS(int vUpdateMode, int faceMode, boolean useNormal, boolean useColor, boolean useAlpha, boolean useTexCoord, boolean use3DTexCoord,
			String name) {
		// Short form: static index data and no second texture coordinate set.
		return genHPRS(vUpdateMode, GL.GL_STATIC_DRAW, faceMode, useNormal, useColor, useAlpha, useTexCoord, use3DTexCoord, false, false, name);
	}

	public static HPRS genHPRS(int vUpdateMode, int iUpdateMode, int faceMode, boolean useNormal, boolean useColor, boolean useAlpha, boolean useTexCoord,
			boolean use3DTexCoord, boolean useTexCoord2, boolean use3DTexCoord2, String name) {
		// VBO storage is used when VBOs are on, unless display lists are set to ALWAYS and both
		// vertex and index data are static. Display lists are used for fully static data unless
		// they are set to NEVER, and vertex arrays otherwise. Example: useVBO with ALWAYS and two
		// GL_STATIC_DRAW modes gives DLS, and useVBO off with dynamic vertices gives VAS.
		if (Main.gfxSettings.useVBO && !(Main.gfxSettings.useDisplayLists == GraphicsEnums.DisplayList.ALWAYS && vUpdateMode == GL.GL_STATIC_DRAW && iUpdateMode == GL.GL_STATIC_DRAW))
			return new VBOS(vUpdateMode, iUpdateMode, faceMode, useNormal, useColor, useAlpha, useTexCoord, use3DTexCoord, useTexCoord2, use3DTexCoord2, name);
		else if (vUpdateMode == GL.GL_STATIC_DRAW && iUpdateMode == GL.GL_STATIC_DRAW && Main.gfxSettings.useDisplayLists != GraphicsEnums.DisplayList.NEVER)
			return new DLS(faceMode, useNormal, useColor, useAlpha, useTexCoord, use3DTexCoord, useTexCoord2, use3DTexCoord2, name);
		else
			return new VAS(faceMode, useNormal, useColor, useAlpha, useTexCoord, use3DTexCoord, useTexCoord2, use3DTexCoord2, name);
	}

	public static HPRS genHPRSFrom(HPRS model, int initialFaceMode, String name) {
		// Keeps the storage kind of the model. Any model that is neither VBOS nor VAS is cast to
		// DLS, so a model of another kind throws ClassCastException.
		if (model instanceof VBOS)
			return new VBOS((VBOS) model, initialFaceMode, name);
		else if (model instanceof VAS)
			return new VAS((VAS) model, initialFaceMode, name);
		else
			return new DLS((DLS) model, initialFaceMode, name);
	}

	public static HPRF genHPRF(int vUpdateMode, int faceMode, boolean useNormal, boolean useColor, boolean useAlpha, boolean useTexCoord, boolean use3DTexCoord,
			String name) {
		return genHPRF(vUpdateMode, GL.GL_STATIC_DRAW, faceMode, useNormal, useColor, useAlpha, useTexCoord, use3DTexCoord, false, false, name);
	}

	public static HPRF genHPRF(int vUpdateMode, int iUpdateMode, int faceMode, boolean useNormal, boolean useColor, boolean useAlpha, boolean useTexCoord,
			boolean use3DTexCoord, boolean useTexCoord2, boolean use3DTexCoord2, String name) {
		// Same selection rule as genHPRS, producing the VBOF, DLF or VAF mesh kinds.
		if (Main.gfxSettings.useVBO && !(Main.gfxSettings.useDisplayLists == GraphicsEnums.DisplayList.ALWAYS && vUpdateMode == GL.GL_STATIC_DRAW && iUpdateMode == GL.GL_STATIC_DRAW))
			return new VBOF(vUpdateMode, iUpdateMode, faceMode, useNormal, useColor, useAlpha, useTexCoord, use3DTexCoord, useTexCoord2, use3DTexCoord2, name);
		else if (vUpdateMode == GL.GL_STATIC_DRAW && iUpdateMode == GL.GL_STATIC_DRAW && Main.gfxSettings.useDisplayLists != GraphicsEnums.DisplayList.NEVER)
			return new DLF(faceMode, useNormal, useColor, useAlpha, useTexCoord, use3DTexCoord, useTexCoord2, use3DTexCoord2, name);
		else
			return new VAF(faceMode, useNormal, useColor, useAlpha, useTexCoord, use3DTexCoord, useTexCoord2, use3DTexCoord2, name);
	}

	public static HPRF genHPRFFrom(HPRF model, int initialFaceMode, String name) {
		// Same kind-preserving copy as genHPRSFrom, for the F mesh kinds.
		if (model instanceof VBOF)
			return new VBOF((VBOF) model, initialFaceMode, name);
		else if (model instanceof VAF)
			return new VAF((VAF) model, initialFaceMode, name);
		else
			return new DLF((DLF) model, initialFaceMode, name);
	}

	public GFX(GL2 gl) {
		// Assigned before setVSync, which calls through GFX.gl.
		GFX.gl = gl;
		setVSync(Main.gfxSettings.verticalSync);
		glu = GLU.createGLU(gl);
		glut = new GLUT();
		textures = new HashMap<String, Tex>();
		selectableHPRFs = new ArrayList<HPRF>();

		gfx = this;
		lightEnabled = new byte[NUM_LIGHTS];
		lightUser = new LightUser[NUM_LIGHTS];
		lightPriority = new float[NUM_LIGHTS];
		// -1 marks a free slot; freeLight writes it back when a slot is released.
		Arrays.fill(lightPriority, -1);
		// x, y, z, w for each of the eight slots, flat so glLightfv can read a slot at offset i *
		// 4.
		lightVector = new float[NUM_LIGHTS * 4];
		lightColor = new float[NUM_LIGHTS][4];
		lightAttenuation = new float[NUM_LIGHTS][3];

		// Last step, because the meshes need the GL handle, the selectable list and the chosen
		// storage kind.
		generateShapes();
	}

	public static float[] mix3f(float[] color1, float[] color2, float factor) {
		// Linear blend of the first three channels: factor 0 gives color1 and factor 1 gives
		// color2. Example: mixing BLACK and WHITE at 0.25 gives 0.25 in each channel.
		final float invFactor = 1 - factor;
		return new float[] {color1[0] * invFactor + color2[0] * factor, color1[1] * invFactor + color2[1] * factor, color1[2] * invFactor + color2[2] * factor};
	}

	public static float[] mix4f(float[] color1, float[] color2, float factor) {
		final float invFactor = 1 - factor;
		return new float[] {color1[0] * invFactor + color2[0] * factor, color1[1] * invFactor + color2[1] * factor, color1[2] * invFactor + color2[2] * factor,
				color1[3] * invFactor + color2[3] * factor};
	}

	public static float[] alpha(float[] color, float alpha) {
		return new float[] {color[0], color[1], color[2], alpha};
	}

	/**
	 * Multiplies RGB by alpha and sets alpha itself. Example: ORANGE (1, .5, 0) at 0.5 gives (.5,
	 * .25, 0, .5).
	 */
	public static float[] alphaMult(float[] color, float alpha) {
		return new float[] {color[0] * alpha, color[1] * alpha, color[2] * alpha, alpha};
	}

	/**
	 * Splits all strips in a whole folder
	 */
	private static void splitStrips(String src, String dst, boolean lowerLeftTransparent) {
		// Nothing is split unless both paths are existing directories, but the log lines are
		// printed either way.
		File srcDir = new File(src);
		File dstDir = new File(dst);
		System.out.print("Split strips from " + src + " to " + dst + " ... ");
		if (srcDir.isDirectory() && dstDir.isDirectory()) {
			// Every entry is passed on, including subfolders and non-images; splitStrip skips
			// names without an image extension.
			for (String file: srcDir.list()) {
				splitStrip(src + "/" + file, dst, lowerLeftTransparent);
			}
		}
		System.out.println("... done.");
	}

	/**
	 * Splits the strip folders into res/textures and loads all textures found there.
	 */
	public static void loadTextures() {
	    // Splitting comes before loadDir so that the frame files it writes into res/textures are
	    // loaded in the same pass. Files from res/stripsT also get their lower-left color made
	    // transparent.
	    splitStrips("res/strips", "res/textures", false);
	    splitStrips("res/stripsT", "res/textures", true);
		// Names are taken from file names only, so equal names in different subfolders of
		// res/textures update the same Tex.
		loadDir(new File("res/textures"));
		// Each of these names has to be loaded by now, because tex returns null for an unknown
		// name and the call on it would throw.
		tex("hoofCursor").setRepeating(false, false);
		tex("clawCursor").setRepeating(false, false);
		tex("rustedBlackSteelGradient").setRepeating(true, false);
		tex("alphaSquare64").setRepeating(false, false);
		tex("alphaCircle64").setRepeating(false, false);
		tex("copperRusted").setRepeating(true, false);
		tex("bannerEnd").setRepeating(true, false);
		tex("bannerTorn").setRepeating(true, false);
		// Runs only after every texture has been uploaded and handed to Sonancy.registerTexture.
		Sonancy.allTexturesLoaded();
    }
	
	private static void loadDir(File dir) {
		System.out.print("Load graphics dir: " + dir + " ... ");
		if (dir.isDirectory()) {
			// Recurses depth first; files at any depth go to loadTexture, which ignores non-image
			// names.
			for (File file: dir.listFiles()) {
				if (file.isDirectory()) {
					loadDir(file);
				} else {
					loadTexture(file);
				}
			}
		}
		System.out.println("... done.");
	}
	
	public static void splitStrip(String src, String dst, boolean lowerLeftTransparent) {
		final String outputFormat = "png";
		// The same name is parsed again further down; the source file is read through src itself.
		String name = new File(src).getName();
		// Find extension
		int dot = name.lastIndexOf('.');
		if (dot == -1) {
			return; // no extension, no texture!
		}
		// Check if it's an image
		if (!isImageFileName(name)) {
			return; // not an image stipulated by extension
		}
		// Remove extension
		name = name.substring(0, dot);

		// Check if there is a number appended to the texture name
		int underscore = name.lastIndexOf('_');
		// A trailing _N gives the frame count. Example: torch_4.png makes 4 frames named
		// torch_4_0.png to torch_4_3.png, and rock.png makes rock_1_0.png. A non-numeric tail such
		// as foo_bar stays part of the name with count 1.
		int subImages = 1;
		if (underscore >= 0) {
			try {
				// A count of 0 makes the width division below throw ArithmeticException, which the
				// IOException handler does not catch.
				subImages = Integer.parseInt(name.substring(underscore + 1));
				name = name.substring(0, underscore);
			} catch (NumberFormatException e) {
				// ignore the _, it wasn't an imagecount
			}
		}

		File srcFile = new File(src);
		// Output names follow name_count_index, which loadTexture parses back into strip length
		// and frame index.
		File firstDstFile = new File(dst + "/" + name + "_" + subImages + "_" + "0." + outputFormat);
		if (firstDstFile.exists()) {
			System.out.print("(re)");
		}
		try {
			BufferedImage img = ImageIO.read(srcFile);
			// Integer division: leftover columns are dropped. Example: 130 pixels wide with 4
			// frames gives 32-pixel frames and ignores the last 2 columns.
			int w = img.getWidth() / subImages;
			int h = img.getHeight();
			System.out.print("splitting " + name + "(" + subImages + ") ");
			for (int i = 0; i < subImages; i++) {
				BufferedImage srcImage = img.getSubimage(i * w, 0, w, h);
				BufferedImage dstImage;
				// The INT_ARGB copy gives makeTransparent an int raster to edit and keeps the
				// change off the source image.
				if (lowerLeftTransparent) { // copy before changing. best way to change format through "constructor"
					dstImage = makeIntARGBCopy(srcImage);
					// The key color is the bottom-left pixel (x 0, y height - 1) of each frame, so
					// each frame can have its own key.
					makeTransparent(dstImage, dstImage.getRGB(0, dstImage.getHeight() - 1));
				} else {
					dstImage = srcImage; // no change
				}
				// Existing files of the same name are overwritten; the (re) mark printed above
				// only reports it.
				ImageIO.write(dstImage, outputFormat, new File(dst + "/" + name + "_" + subImages + "_" + i + "." + outputFormat));
			}
		} catch (IOException exc) {
			// An unreadable strip is logged and skipped; frames written before the failure stay on
			// disk.
			exc.printStackTrace();
			System.err.println("Loading strip " + name + " failed miserably");
		}
	}
	
	private static boolean isImageFileName(String name) {
		final String lowName = name.toLowerCase();
		if (!lowName.endsWith(".png") && !lowName.endsWith(".gif") && !lowName.endsWith(".jpg") && !lowName.endsWith(".jpeg") && !lowName.endsWith(".bmp")
				&& !lowName.endsWith(".tif") && !lowName.endsWith(".tiff"))
			return false;
		return true;
	}
	
	private static void makeTransparent(BufferedImage image, int color) {
		// Reads the pixels as one int per pixel, which matches the TYPE_INT_ARGB images this is
		// called with from splitStrip.
		final WritableRaster wr = image.getRaster();
		final int[] rgb = new int[image.getWidth() * image.getHeight()];
		wr.getDataElements(0, 0, image.getWidth(), image.getHeight(), rgb);
		for (int i = image.getWidth() * image.getHeight() - 1; i >= 0; i--) {
			// Exact match on the full packed int, alpha included; matching pixels become 0, which
			// is transparent black.
			if (rgb[i] == color) {
				rgb[i] = 0;
			}
		}
		wr.setDataElements(0, 0, image.getWidth(), image.getHeight(), rgb);
	}
	
	public static BufferedImage makeIntARGBCopy(Image bi) {
		// Width and height come from getWidth(null) and getHeight(null), so the image must already
		// know its size.
		BufferedImage bia = new BufferedImage(bi.getWidth(null), bi.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g = bia.createGraphics();
		g.drawImage(bi, 0, 0, null);
		g.dispose();
		return bia;
	}

	public static BufferedImage makePaddedARGBCopy(Image src, int newWidth, int newHeight, int x, int y, Color background) {
		final BufferedImage dest = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g = dest.createGraphics();
		// clearRect fills the whole new canvas with the background, so the padding around the
		// copied image gets that color.
		g.setBackground(background);
		g.clearRect(0, 0, newWidth, newHeight);
		// Src replaces pixels instead of blending, so transparent source pixels stay transparent
		// rather than showing the background. Example: a 30x20 image at (0, 0) in 32x32 leaves 2
		// columns and 12 rows of background.
		g.setComposite(AlphaComposite.Src);
		g.drawImage(src, x, y, null);
		g.dispose();
		return dest;
	}

	public static BufferedImage makePadded4ByteCopy(Image src, int newWidth, int newHeight, int x, int y, Color background) {
		// Same padding as makePaddedARGBCopy, but into TYPE_4BYTE_ABGR, one of the three types
		// getGLTransferFormat accepts.
		final BufferedImage dest = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_4BYTE_ABGR);
		final Graphics2D g = dest.createGraphics();
		g.setBackground(background);
		g.clearRect(0, 0, newWidth, newHeight);
		g.setComposite(AlphaComposite.Src);
		g.drawImage(src, x, y, null);
		g.dispose();
		return dest;
	}

	public static BufferedImage make1ByteCopy(Image bi) {
		// TYPE_BYTE_GRAY, which getGLTransferFormat maps to a single-channel GL_RED upload.
		BufferedImage bia = new BufferedImage(bi.getWidth(null), bi.getHeight(null), BufferedImage.TYPE_BYTE_GRAY);
		final Graphics2D g = bia.createGraphics();
		g.drawImage(bi, 0, 0, null);
		g.dispose();
		return bia;
	}

	public static BufferedImage make3ByteCopy(Image bi) {
		// TYPE_3BYTE_BGR; imageToByteBufferRGB reads three bytes per pixel from this copy.
		BufferedImage bia = new BufferedImage(bi.getWidth(null), bi.getHeight(null), BufferedImage.TYPE_3BYTE_BGR);
		final Graphics2D g = bia.createGraphics();
		g.drawImage(bi, 0, 0, null);
		g.dispose();
		return bia;
	}

	/**
	 * Returns a byte-ordered RGBA copy of the provided image
	 */
	public static BufferedImage make4ByteCopy(Image bi) {
		BufferedImage bia = new BufferedImage(bi.getWidth(null), bi.getHeight(null), BufferedImage.TYPE_4BYTE_ABGR);
		final Graphics2D g = bia.createGraphics();
		g.drawImage(bi, 0, 0, null);
		g.dispose();
		return bia;
	}

	public static BufferedImage ensureSupported(String name, BufferedImage bi) {
		// Only the three types mapped by getGLTransferFormat and getGLInternalFormat pass through
		// unchanged, so their throwing branches are never reached after this call.
		final int type = bi.getType();
		// Anything other than 3-byte BGR, 4-byte ABGR or gray is converted to 4-byte ABGR
		if (type != BufferedImage.TYPE_3BYTE_BGR && type != BufferedImage.TYPE_4BYTE_ABGR && type != BufferedImage.TYPE_BYTE_GRAY) {
			final BufferedImage old = bi;
			// Redrawing into TYPE_4BYTE_ABGR converts any source layout. Example: a PNG read as
			// TYPE_INT_ARGB or an indexed GIF becomes four bytes per pixel.
			bi = new BufferedImage(old.getWidth(), old.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
			final Graphics g = bi.createGraphics();
			g.drawImage(old, 0, 0, null);
			g.dispose();
			// Releases resources held by the original, since only the converted copy is used and
			// returned.
			old.flush();
			System.err.print("(" + name + "-" + getBufferedImageTypeString(type) + "->RGBA)");
			return bi;
		} else {
			return bi;
		}
	}

	public static int getGLTransferFormat(String name, BufferedImage bi) {
		final int type = bi.getType();
		// The GL format of the pixel data as handed over; components per pixel follow from it in
		// loadTexture (RGB 3, RGBA 4, RED 1).
		if (type == BufferedImage.TYPE_3BYTE_BGR)
			return GL.GL_RGB;
		else if (type == BufferedImage.TYPE_4BYTE_ABGR)
			return GL.GL_RGBA;
		else if (type == BufferedImage.TYPE_BYTE_GRAY)
			return GL2.GL_RED;
		else
			throw new RuntimeException(name + " has an unsupported format " + getBufferedImageTypeString(type)
					+ "! It needs to be converted before calling this function.");
	}

	public static int getGLInternalFormat(String name, BufferedImage bi) {
		final int type = bi.getType();
		// Storage format inside GL; gray data arrives as GL_RED but is stored as GL_LUMINANCE8.
		if (type == BufferedImage.TYPE_3BYTE_BGR)
			return GL.GL_RGB8;
		else if (type == BufferedImage.TYPE_4BYTE_ABGR)
			return GL.GL_RGBA8;
		else if (type == BufferedImage.TYPE_BYTE_GRAY)
			return GL2.GL_LUMINANCE8;
		else
			throw new RuntimeException(name + " has an unsupported format " + getBufferedImageTypeString(type)
					+ "! It needs to be converted before calling this function.");
	}

	public static void registerTexture(Tex tex) {
		// A Tex with the same name is replaced in the map; loadTexture registers a new Tex only
		// for names it has not seen.
		textures.put(tex.name, tex);
	}

	/**
	 * Loads a texture file. The file name may carry the subimage index, the strip length and the
	 * options _pre (premultiplied alpha), _mip (mipmaps) and _mag (bilinear magnification).
	 * 
	 * @param f
	 *            File
	 */
	public static void loadTexture(File f) {
		// Find extension
		String name = f.getName();
		// Name parsing, from the end: frame index, then strip length, then the _pre, _mip and _mag
		// flags. Example: lava_mag_mip_pre_4_0.png gives frame 0 of 4, premultiplied, mipmapped
		// and bilinear on magnify, named lava.
		int dot = name.lastIndexOf('.');
		if (dot == -1) {
			return; // no extension, no texture!
		}
		// Check if it's an image
		if (!isImageFileName(name)) {
			return; // not an image stipulated by extension
		}
		// Remove extension
		name = name.substring(0, dot);

		int underscore;
		boolean mipmap = false;
		boolean premul = false;
		boolean bilinearMag = false;
		// Check if there is a number appended to the texture name
		int currentImage = 0;
		// Files written by splitStrip end in _count_index, so this last number is the frame index.
		underscore = name.lastIndexOf('_');
		if (underscore >= 0) {
			try {
				currentImage = Integer.parseInt(name.substring(underscore + 1));
				name = name.substring(0, underscore);
			} catch (NumberFormatException e) {
				// ignore the _, it wasn't an imagecount
			}
		}
		// Check if it indicates a filmstrip
		underscore = name.lastIndexOf('_');
		int subImages = 1;
		// A second number is the strip length and sets the size of the Tex id array when the name
		// is new.
		if (underscore >= 0) {
			try {
				subImages = Integer.parseInt(name.substring(underscore + 1));
				name = name.substring(0, underscore);
			} catch (NumberFormatException e) {
				// When the part before the index is not a number, the file is treated as a single
				// image: water_mip_3 keeps the name water_mip and frame 0, so its _mip flag is
				// still found.
				currentImage = 0;
			}
		}
		// Check if it's premultiplied
		if (name.endsWith("_pre")) {
			// Flags are stripped in the fixed order _pre, _mip, _mag from the end, so a name using
			// several must end in _mag_mip_pre.
			name = name.substring(0, name.length() - 4);
			premul = true;
		}
		// Check if it's with mipmap
		if (name.endsWith("_mip")) {
			name = name.substring(0, name.length() - 4);
			mipmap = true;
		}
		// Check if it's bilinear on magnify
		if (name.endsWith("_mag")) {
			name = name.substring(0, name.length() - 4);
			bilinearMag = true;
		}
		// Load the image
		try {
			// Logs frame and strip length, e.g. torch(2/4).
			System.out.print(name + "(" + currentImage + "/" + subImages + ") ");
			BufferedImage bi = ImageIO.read(f);
			// Must come before the two format lookups, which throw for any other image type.
			bi = ensureSupported(name, bi);
			final int format = getGLTransferFormat(name, bi);
			final int internalFormat = getGLInternalFormat(name, bi);
			final int components = GLBuffers.componentCount(format);
			// Create a buffer to hold image data
			int width = bi.getWidth();
			int height = bi.getHeight();
			// Tightly packed rows: for example 64x32 RGBA is 8192 bytes. The alignment of 1 set in
			// defaultShading is what lets GL read such rows when their byte count is not a
			// multiple of four.
			final byte[] bytes = new byte[bi.getWidth() * bi.getHeight() * components];
			bi.getRaster().getDataElements(0, 0, bi.getWidth(), bi.getHeight(), bytes);
			// Premultiplying is skipped for RGB and gray data; the loop treats every fourth byte
			// as alpha.
			if (premul && format == GL.GL_RGBA) {
				for (int ind = 0; ind < bytes.length; ind += 4) {
					short alpha = (short) (bytes[ind + 3] & 0xFF);
					// Integer arithmetic on unsigned values: a channel of 200 with alpha 128
					// becomes 25600 / 255 = 100.
					bytes[ind + 0] = (byte) (((bytes[ind + 0] & 0xFF) * alpha / 255));
					bytes[ind + 1] = (byte) (((bytes[ind + 1] & 0xFF) * alpha / 255));
					bytes[ind + 2] = (byte) (((bytes[ind + 2] & 0xFF) * alpha / 255));
				}
			}
			// Receives the same array that is wrapped for upload, after any premultiplication.
			Sonancy.registerTexture(name, bytes);
			final ByteBuffer buf = ByteBuffer.wrap(bytes);
			int[] texIds;
			Tex tex;
			// A later frame of the same strip fills its slot in the array created by the first
			// frame. Width and height of the Tex come from that first frame.
			if (textures.containsKey(name)) {
				tex = textures.get(name);
				texIds = tex.tex;
			} else {
				// One GL id slot per frame, all 0 until each frame file is loaded.
				texIds = new int[subImages];
				tex = new Tex(name, texIds, GL.GL_TEXTURE_2D, width, height, 1);
				registerTexture(tex);
			}
			int[] genIds = new int[1];
			gl.glGenTextures(1, genIds, 0); // generate a new texture
			// A frame index at or beyond the array length set by the first file of this name is
			// rejected and logged.
			if (texIds.length <= currentImage) {
				System.err.println("Error: Texture " + name + " has inconsistent file names: Lengths " + texIds.length + " and " + subImages);
				return;
			}
			// On reload, the old GL texture of this frame is deleted before its slot receives the
			// new id.
			if (texIds[currentImage] != 0) {
				gl.glDeleteTextures(1, texIds, currentImage);
			}
			// Frames are bound and uploaded one at a time, each into its own texture object.
			texIds[currentImage] = genIds[0]; // set texID pointers
			gl.glBindTexture(GL.GL_TEXTURE_2D, texIds[currentImage]); // Bind a named texture for use
			// Three upload paths: mipmaps built by GLU, a direct upload when non-power-of-two
			// sizes are allowed, or padding to powers of two.
			if (mipmap) {
				System.out.print("->mipmaps ");
				glu.gluBuild2DMipmaps(GL.GL_TEXTURE_2D, internalFormat, width, height, format, GL.GL_UNSIGNED_BYTE, buf);
			} else if (Main.gfxSettings.npots) {
				// The texture has the image's exact size; xMult and yMult are not touched on this
				// path.
				gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, internalFormat, width, height, 0, format, GL.GL_UNSIGNED_BYTE, buf);
			} else {
				// Each side becomes 2 raised to its Calc.log2, rounded up. Example: if
				// Calc.log2(100) is about 6.64, the side becomes 128.
				int textureWidth = (int) Math.pow(2, Math.ceil(Calc.log2(width)));
				int textureHeight = (int) Math.pow(2, Math.ceil(Calc.log2(height)));
				System.out.print("->" + textureWidth + "x" + textureHeight + " ");
				// Allocates the padded texture from a fresh direct buffer of the full size, then
				// writes the real pixels into its lower-left corner.
				gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, internalFormat, textureWidth, textureHeight, 0, format, GL.GL_UNSIGNED_BYTE, Buffers.newDirectByteBuffer(textureWidth
						* textureHeight * components));
				gl.glTexSubImage2D(GL.GL_TEXTURE_2D, 0, 0, 0, width, height, format, GL.GL_UNSIGNED_BYTE, buf);
				// The share of the padded texture holding the image. Example: 100x60 in 128x64
				// gives 0.78125 and 0.9375; the drawing helpers multiply texture coordinates by
				// these.
				tex.xMult = (float) width / textureWidth;
				tex.yMult = (float) height / textureHeight;
			}
			// Set texturing parameters
			if (mipmap)
				gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, Main.gfxSettings.bilinear ? GL.GL_LINEAR_MIPMAP_LINEAR : GL.GL_NEAREST_MIPMAP_NEAREST);
			else
				gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, Main.gfxSettings.bilinear ? GL.GL_LINEAR : GL.GL_NEAREST);
			// Magnify filter is only for blocky textures if set to nearest
			gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, bilinearMag && Main.gfxSettings.bilinear ? GL.GL_LINEAR : GL.GL_NEAREST);
			// Every texture repeats in both directions at first; loadTextures later switches
			// repeating off for some names.
			gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_REPEAT);
			gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_REPEAT);
		} catch (IOException exc) {
			// Read failures are logged and the file is skipped; other files keep loading.
			exc.printStackTrace();
			System.err.println("Loading texture " + name + " failed miserably");
		}
	}

	public static Tex tex(String textureName) {
		// Looks up the full base name, with frame and flag suffixes already removed by
		// loadTexture.
		Tex texture = textures.get(textureName);
		// A missing name prints a stack trace and returns null instead of throwing.
		if (texture == null) {
			new Throwable("Texture " + textureName + " not found!").printStackTrace();
		}
		return texture;
	}

	private void generateShapes() {
		// Each mesh is built with unit size and repeat 1, then added to the selectable list under
		// its name.
		selectableHPRFs.add(unitSquare = genSquare(GL.GL_STATIC_DRAW, 1, 1, "squareUnit"));
		selectableHPRFs.add(doubleSquare = genDoubleSquare(1, 1, "squareDouble"));
		selectableHPRFs.add(unitSquareReversedTextures = genSquareReversedTextures(1, 1, "squareUnit(-1)"));
		selectableHPRFs.add(unitSquareTesselated2 = genSquareTesselated(GL.GL_STATIC_DRAW, 2, 1, 1, "squareTess(2)"));
		selectableHPRFs.add(unitSquareTesselated4 = genSquareTesselated(GL.GL_STATIC_DRAW, 4, 1, 1, "squareTess(4)"));
		selectableHPRFs.add(unitSquareTesselated8 = genSquareTesselated(GL.GL_STATIC_DRAW, 8, 1, 1, "squareTess(8)"));
		selectableHPRFs.add(unitSquareTesselated16 = genSquareTesselated(GL.GL_STATIC_DRAW, 16, 1, 1, "squareTess(16)"));
		selectableHPRFs.add(unitSquareTesselated32 = genSquareTesselated(GL.GL_STATIC_DRAW, 32, 1, 1, "squareTess(32)"));
		selectableHPRFs.add(unitSquareTesselated48 = genSquareTesselated(GL.GL_STATIC_DRAW, 48, 1, 1, "squareTess(48)"));
		selectableHPRFs.add(unitSquareTesselated64 = genSquareTesselated(GL.GL_STATIC_DRAW, 64, 1, 1, "squareTess(64)"));
		selectableHPRFs.add(unitCube = genCube(GL.GL_STATIC_DRAW, 1, true, true, null, null, false, "cubeUnit"));
		selectableHPRFs.add(unitCubeInverse = genCube(GL.GL_STATIC_DRAW, 1, true, true, null, null, true, "cubeInverse"));
		selectableHPRFs.add(unitCubeWalls = genCube(GL.GL_STATIC_DRAW, 1, true, false, null, null, false, "cubeUnit(Walls)"));
		selectableHPRFs.add(unitCubeCaps = genCube(GL.GL_STATIC_DRAW, 1, false, true, null, null, false, "cubeUnit(Caps)"));
		selectableHPRFs.add(unitSphere1 = genSphere(GL.GL_STATIC_DRAW, 8, 6, 1, 1, "sphere(8,6)"));
		selectableHPRFs.add(unitSphere2 = genSphere(GL.GL_STATIC_DRAW, 20, 16, 1, 1, "sphere(20,16)"));
		selectableHPRFs.add(unitSphere3 = genSphere(GL.GL_STATIC_DRAW, 48, 30, 1, 1, "sphere(48, 30)"));
		// Arguments are segment count, wall tessellation and cap tessellation; cap tessellation 0
		// fans the caps directly from the wall's top and bottom vertices.
		selectableHPRFs.add(unitCylinder0 = genCylinder(GL.GL_STATIC_DRAW, 3, 0, 0, 1, 1, null, null, "cylinder(3)"));
		selectableHPRFs.add(unitCylinder1 = genCylinder(GL.GL_STATIC_DRAW, 6, 0, 1, 1, 1, null, null, "cylinder(6)"));
		selectableHPRFs.add(unitCylinder2 = genCylinder(GL.GL_STATIC_DRAW, 16, 2, 2, 1, 1, null, null, "cylinder(16)"));
		selectableHPRFs.add(unitCylinder3 = genCylinder(GL.GL_STATIC_DRAW, 48, 4, 3, 1, 1, null, null, "cylinder(48)"));
		// Cap tessellation -1 builds no center vertices and no cap triangles.
		selectableHPRFs.add(unitCylinderOpen0 = genCylinder(GL.GL_STATIC_DRAW, 3, 0, -1, 1, 1, null, null, "cylwalls(3)"));
		selectableHPRFs.add(unitCylinderOpen1 = genCylinder(GL.GL_STATIC_DRAW, 6, 0, -1, 1, 1, null, null, "cylwalls(6)"));
		selectableHPRFs.add(unitCylinderOpen2 = genCylinder(GL.GL_STATIC_DRAW, 16, 2, -1, 1, 1, null, null, "cylwalls(16)"));
		selectableHPRFs.add(unitCylinderOpen3 = genCylinder(GL.GL_STATIC_DRAW, 48, 4, -1, 1, 1, null, null, "cylwalls(48)"));
		// Wall tessellation -1 skips the wall quads, but the column vertices are still added
		// because the plateTess 0 caps fan from them.
		selectableHPRFs.add(unitCylinderCaps0 = genCylinder(GL.GL_STATIC_DRAW, 3, -1, 0, 1, 1, null, null, "cylcaps(3)"));
		selectableHPRFs.add(unitCylinderCaps1 = genCylinder(GL.GL_STATIC_DRAW, 6, -1, 1, 1, 1, null, null, "cylcaps(6)"));
		selectableHPRFs.add(unitCylinderCaps2 = genCylinder(GL.GL_STATIC_DRAW, 16, -1, 2, 1, 1, null, null, "cylcaps(16)"));
		selectableHPRFs.add(unitCylinderCaps3 = genCylinder(GL.GL_STATIC_DRAW, 48, -1, 3, 1, 1, null, null, "cylcaps(48)"));
		selectableHPRFs.add(unitCone1 = genCone(6, "cone(6)"));
		selectableHPRFs.add(unitCone2 = genCone(16, "cone(16)"));
		selectableHPRFs.add(unitHexagon = genHexagon(1, 1, "hexUnit"));
    }

	public static HPRF genSquare(int vUpdateMode, float textureHRepeat, float textureVRepeat, String name) {
		// A flat square from -1 to 1 in x and y at z 0, facing +z, with texture v growing with y.
		HPRF mesh = genHPRF(vUpdateMode, GL.GL_TRIANGLE_STRIP, true, false, false, true, false, name);
		// Order top-left, bottom-left, top-right, bottom-right forms a two-triangle strip.
		mesh.addVertex(new VertexF(new float[] {-1, 1, 0}, new float[] {0, 0, 1}, null, new float[] {0, textureVRepeat}, null));
		mesh.addVertex(new VertexF(new float[] {-1, -1, 0}, new float[] {0, 0, 1}, null, new float[] {0, 0}, null));
		mesh.addVertex(new VertexF(new float[] {1, 1, 0}, new float[] {0, 0, 1}, null, new float[] {textureHRepeat, textureVRepeat}, null));
		// Called after the first three vertices; the fourth vertex is then appended on its own
		// below.
		mesh.triangle(false);
		mesh.addVertex(new VertexF(new float[] {1, -1, 0}, new float[] {0, 0, 1}, null, new float[] {textureHRepeat, 0}, null));
		// After addVertex, getIndex() - 1 is the position of the vertex just added, the
		// bottom-right corner.
		mesh.addIndex(mesh.getIndex() - 1);
		mesh.end();
		return mesh;
	}

	public static HPRF genDoubleSquare(int textureHRepeat, int textureVRepeat, String name) {
		// Uses separate triangles because the front and back copies do not share vertices.
		HPRF mesh = genHPRF(GL.GL_STATIC_DRAW, GL.GL_TRIANGLES, true, false, false, true, false, name);
		mesh.addVertex(new VertexF(new float[] {-1, 1, 0}, new float[] {0, 0, 1}, null, new float[] {0, textureVRepeat}, null));
		mesh.addVertex(new VertexF(new float[] {-1, -1, 0}, new float[] {0, 0, 1}, null, new float[] {0, 0}, null));
		mesh.addVertex(new VertexF(new float[] {1, 1, 0}, new float[] {0, 0, 1}, null, new float[] {textureHRepeat, textureVRepeat}, null));
		mesh.addVertex(new VertexF(new float[] {1, -1, 0}, new float[] {0, 0, 1}, null, new float[] {textureHRepeat, 0}, null));
		mesh.quad(false);
		// The back copy repeats the positions with normal -z and passes true instead of false to
		// quad.
		mesh.addVertex(new VertexF(new float[] {-1, 1, 0}, new float[] {0, 0, -1}, null, new float[] {0, textureVRepeat}, null));
		mesh.addVertex(new VertexF(new float[] {-1, -1, 0}, new float[] {0, 0, -1}, null, new float[] {0, 0}, null));
		mesh.addVertex(new VertexF(new float[] {1, 1, 0}, new float[] {0, 0, -1}, null, new float[] {textureHRepeat, textureVRepeat}, null));
		mesh.addVertex(new VertexF(new float[] {1, -1, 0}, new float[] {0, 0, -1}, null, new float[] {textureHRepeat, 0}, null));
		// The flag is the opposite of the front copy's, the same pairing genCube uses for opposite
		// faces.
		mesh.quad(true);
		mesh.end();
		return mesh;
	}

	public static HPRF genSquareReversedTextures(int textureHRepeat, int textureVRepeat, String name) {
		HPRF mesh = genHPRF(GL.GL_STATIC_DRAW, GL.GL_TRIANGLE_STRIP, true, false, false, true, false, name);
		// Texture coordinates are mirrored in both directions compared with genSquare: top-left
		// takes (textureHRepeat, 0).
		mesh.addVertex(new VertexF(new float[] {-1, 1, 0}, new float[] {0, 0, 1}, null, new float[] {textureHRepeat, 0}, null));
		mesh.addVertex(new VertexF(new float[] {-1, -1, 0}, new float[] {0, 0, 1}, null, new float[] {textureHRepeat, textureVRepeat}, null));
		mesh.addVertex(new VertexF(new float[] {1, 1, 0}, new float[] {0, 0, 1}, null, new float[] {0, 0}, null));
		mesh.triangle(false);
		mesh.addVertex(new VertexF(new float[] {1, -1, 0}, new float[] {0, 0, 1}, null, new float[] {0, textureVRepeat}, null));
		mesh.addIndex(mesh.getIndex() - 1);
		mesh.end();
		return mesh;
	}

	public static HPRF genHexagon(int textureHRepeat, int textureVRepeat, String name) {
		HPRF mesh = genHPRF(GL.GL_STATIC_DRAW, GL.GL_TRIANGLE_FAN, true, false, false, true, false, name);
		// Fan center first; each index is added just before its vertex and equals that vertex's
		// position.
		mesh.addIndex(mesh.getIndex());
		mesh.addVertex(new VertexF(new float[] {0, 0, 0}, new float[] {0, 0, 1}, null, new float[] {textureHRepeat / 2f, textureVRepeat / 2f}, null));
		// 1 / tan(60 degrees) is about 0.577, the y of the side corners, so the hexagon touches
		// all four edges of the -1..1 square with points at top and bottom.
		float xm = 1 / (float) Math.tan((float) (Math.PI / 3));
		// Six corners: (1, 0.577), (1, -0.577), (0, -1), (-1, -0.577), (-1, 0.577), (0, 1).
		float[] hexXPoints = new float[] {1, 1, 0, -1, -1, 0};
		float[] hexYPoints = new float[] {xm, -xm, -1, -xm, xm, 1};
		// Runs from 6 down to 0 and wraps with i % 6, so corner 0 comes both first and last,
		// closing the fan with 7 rim vertices. That walks the corners counterclockwise.
		for (int i = hexXPoints.length; i >= 0; i--) {
			final float h = hexXPoints[i % hexXPoints.length];
			final float v = hexYPoints[i % hexXPoints.length];
			mesh.addIndex(mesh.getIndex());
			mesh.addVertex(new VertexF(new float[] {h, v, 0}, new float[] {0, 0, 1}, null, new float[] {(1 + h) / 2 * textureHRepeat, (1 + v) / 2 * textureVRepeat}, null));
		}
		mesh.end();
		return mesh;
	}

	public static HPRF genSquareTesselated(int vUpdateMode, int tesselation, float textureHRepeat, float textureVRepeat, String name) {
		// Grid of (tesselation + 1) squared vertices and 2 triangles per cell, e.g. 9 vertices and
		// 8 triangles for 2.
		HPRF mesh = genHPRF(vUpdateMode, GL.GL_TRIANGLES, true, false, false, true, false, name);
		// The 1.00001 bound keeps the final row and column at 1 despite float rounding in the
		// stepped sum.
		for (float y = -1; y <= 1.00001; y += 2.0 / tesselation) {
			for (float x = -1; x <= 1.00001; x += 2.0 / tesselation) {
				mesh.addVertex(new VertexF(new float[] {x, y, 0}, new float[] {0, 0, 1}, null, new float[] {(x + 1) / 2 * textureHRepeat, (y + 1) / 2 * textureVRepeat}, null));
				if (x < 1 && y < 1) {
					// Recovers the cell column and row from the coordinates by truncation, e.g. x
					// 0 with tesselation 2 gives i 1.
					int i = (int) ((x + 1) * tesselation / 2);
					int j = (int) ((y + 1) * tesselation / 2);
					// The indices refer to the next row, whose vertices are added in later passes;
					// all exist before end(). For tesselation 2, cell (0, 0) gives 3, 0, 1, 4, 3,
					// 1.
					mesh.addIndex(i + (j + 1) * (tesselation + 1));
					mesh.addIndex(i + j * (tesselation + 1));
					mesh.addIndex(i + 1 + j * (tesselation + 1));
					mesh.addIndex(i + 1 + (j + 1) * (tesselation + 1));
					mesh.addIndex(i + (j + 1) * (tesselation + 1));
					mesh.addIndex(i + 1 + j * (tesselation + 1));
				}
			}
		}
		mesh.end();
		return mesh;
	}

	public static HPRF genCube(int vUpdateMode, int textureRepeat, boolean walls, boolean caps, float[] lowerColor, float[] upperColor, boolean inverse, String name) {
		// Colors and alpha are enabled only when lowerColor is given, and then upperColor must be
		// given too, since the top vertices use it.
		HPRF mesh = genHPRF(vUpdateMode, GL.GL_TRIANGLES, true, lowerColor != null, lowerColor != null, true, false, name);
		// inverse flips every normal and the quad flag, making the faces point into the cube.
		float n = inverse ? -1 : 1;
		if (walls) {
			// Walls are the four sides around z, with lowerColor at z -1 and upperColor at z +1,
			// and 4 vertices each.
			mesh.addVertex(new VertexF(new float[] {-1, -1, -1}, new float[] {-n, 0, 0}, lowerColor, new float[] {0, textureRepeat}, null));
			mesh.addVertex(new VertexF(new float[] {-1, -1, 1}, new float[] {-n, 0, 0}, upperColor, new float[] {0, 0}, null));
			mesh.addVertex(new VertexF(new float[] {-1, 1, -1}, new float[] {-n, 0, 0}, lowerColor, new float[] {textureRepeat, textureRepeat}, null));
			mesh.addVertex(new VertexF(new float[] {-1, 1, 1}, new float[] {-n, 0, 0}, upperColor, new float[] {textureRepeat, 0}, null));
			mesh.quad(inverse);
			mesh.addVertex(new VertexF(new float[] {1, -1, -1}, new float[] {n, 0, 0}, lowerColor, new float[] {textureRepeat, textureRepeat}, null));
			mesh.addVertex(new VertexF(new float[] {1, -1, 1}, new float[] {n, 0, 0}, upperColor, new float[] {textureRepeat, 0}, null));
			mesh.addVertex(new VertexF(new float[] {1, 1, -1}, new float[] {n, 0, 0}, lowerColor, new float[] {0, textureRepeat}, null));
			mesh.addVertex(new VertexF(new float[] {1, 1, 1}, new float[] {n, 0, 0}, upperColor, new float[] {0, 0}, null));
			mesh.quad(!inverse);
			mesh.addVertex(new VertexF(new float[] {-1, -1, -1}, new float[] {0, -n, 0}, lowerColor, new float[] {0, textureRepeat}, null));
			mesh.addVertex(new VertexF(new float[] {-1, -1, 1}, new float[] {0, -n, 0}, upperColor, new float[] {0, 0}, null));
			mesh.addVertex(new VertexF(new float[] {1, -1, -1}, new float[] {0, -n, 0}, lowerColor, new float[] {textureRepeat, textureRepeat}, null));
			mesh.addVertex(new VertexF(new float[] {1, -1, 1}, new float[] {0, -n, 0}, upperColor, new float[] {textureRepeat, 0}, null));
			mesh.quad(!inverse);
			mesh.addVertex(new VertexF(new float[] {-1, 1, -1}, new float[] {0, n, 0}, lowerColor, new float[] {textureRepeat, textureRepeat}, null));
			mesh.addVertex(new VertexF(new float[] {-1, 1, 1}, new float[] {0, n, 0}, upperColor, new float[] {textureRepeat, 0}, null));
			mesh.addVertex(new VertexF(new float[] {1, 1, -1}, new float[] {0, n, 0}, lowerColor, new float[] {0, textureRepeat}, null));
			mesh.addVertex(new VertexF(new float[] {1, 1, 1}, new float[] {0, n, 0}, upperColor, new float[] {0, 0}, null));
			mesh.quad(inverse);
		}
		if (caps) {
			// Caps at z +1 and z -1, each with the color of its own end.
			mesh.addVertex(new VertexF(new float[] {-1, -1, 1}, new float[] {0, 0, n}, upperColor, new float[] {0, 0}, null));
			mesh.addVertex(new VertexF(new float[] {1, -1, 1}, new float[] {0, 0, n}, upperColor, new float[] {textureRepeat, 0}, null));
			mesh.addVertex(new VertexF(new float[] {-1, 1, 1}, new float[] {0, 0, n}, upperColor, new float[] {0, textureRepeat}, null));
			mesh.addVertex(new VertexF(new float[] {1, 1, 1}, new float[] {0, 0, n}, upperColor, new float[] {textureRepeat, textureRepeat}, null));
			mesh.quad(inverse);
			mesh.addVertex(new VertexF(new float[] {-1, -1, -1}, new float[] {0, 0, -n}, lowerColor, new float[] {0, 0}, null));
			mesh.addVertex(new VertexF(new float[] {1, -1, -1}, new float[] {0, 0, -n}, lowerColor, new float[] {textureRepeat, 0}, null));
			mesh.addVertex(new VertexF(new float[] {-1, 1, -1}, new float[] {0, 0, -n}, lowerColor, new float[] {0, textureRepeat}, null));
			mesh.addVertex(new VertexF(new float[] {1, 1, -1}, new float[] {0, 0, -n}, lowerColor, new float[] {textureRepeat, textureRepeat}, null));
			mesh.quad(!inverse);
		}
		mesh.end();
		return mesh;
	}

	public static HPRF genCylinder(int vUpdateMode, int u, int wallTess, int plateTess, float hRepeat, float vRepeat, float[] lowerColor, float[] upperColor, String name) {
		// Vertices per column from top to bottom: the top, wallTess inner rows and the bottom.
		// wallTess -1 counts as 0, giving 2.
		int nWallVerts = 2 + Math.max(0, wallTess);
		// Color is enabled by upperColor, and alpha only when upperColor has more than three
		// entries.
		HPRF mesh = genHPRF(vUpdateMode, GL.GL_TRIANGLES, true, upperColor != null, upperColor != null && upperColor.length > 3, true, false, name);
		// u + 1 columns: column u repeats column 0 so the texture seam can run from 0 to hRepeat.
		for (int i = 0; i <= u; i++) {
			float x = (float) Math.cos(i * Math.PI * 2 / u);
			float y = (float) -Math.sin(i * Math.PI * 2 / u);
			// With plateTess 0 the edge vertices are shared with the caps, so their normal also
			// points along z, up here and down for the bottom.
			mesh.addVertex(new VertexF(new float[] {x, y, 1}, new float[] {x, y, plateTess == 0 ? 1 : 0}, upperColor, new float[] {hRepeat * i / u, 0}, null));
			for (int j = 0; j < wallTess; j++) {
				// Inner rows are spaced evenly from top to bottom. Example: wallTess 2 gives 4
				// vertices per column and factors 1/3 and -1/3.
				float factor = 1 - 2 * (j + 1) * (1f / (nWallVerts - 1));
				// When upperColor is set, lowerColor must also be set with four entries, because
				// mix4f reads both.
				mesh.addVertex(new VertexF(new float[] {x, y, factor}, new float[] {x, y, 0}, upperColor == null ? null : mix4f(lowerColor,
						upperColor, (1 + factor) / 2), new float[] {hRepeat * i / u, ((1 - factor) / 2) * vRepeat}, null));
			}
			mesh.addVertex(new VertexF(new float[] {x, y, -1}, new float[] {x, y, plateTess == 0 ? -1 : 0}, lowerColor, new float[] {hRepeat * i / u, vRepeat}, null));
		}
		// Cap rings go inward: ring j has radius 1 - (j - 1) / plateTess, so ring 1 lies on the
		// rim. Each ring holds u + 1 top and bottom vertex pairs.
		for (int j = 1; j <= plateTess; j++) {
			// Example: plateTess 3 gives radii 1, 2/3 and 1/3, and the center vertex closes the
			// innermost ring.
			float cRadius = 1 - (float) (j - 1) / plateTess;
			float tc = (float) j / plateTess;
			for (int i = 0; i <= u; i++) {
				float x = cRadius * (float) Math.cos(i * Math.PI * 2 / u);
				float y = cRadius * (float) -Math.sin(i * Math.PI * 2 / u);
				// Top and bottom vertices alternate within a ring, which is why the cap indices
				// below step by 2.
				mesh.addVertex(new VertexF(new float[] {x, y, 1}, new float[] {0, 0, 1}, upperColor, new float[] {hRepeat * i / u, tc}, null));
				mesh.addVertex(new VertexF(new float[] {x, y, -1}, new float[] {0, 0, -1}, lowerColor, new float[] {hRepeat * i / u, vRepeat - tc}, null));
			}
		}
		// getIndex here is the next free position, so top and bottom are the two center vertices
		// added just below.
		int top = mesh.getIndex();
		int bottom = mesh.getIndex() + 1;
		// The center vertices exist only when caps are built; the cap triangles below use the same
		// condition.
		if (plateTess > -1) {
			mesh.addVertex(new VertexF(new float[] {0, 0, 1}, new float[] {0, 0, 1}, upperColor, new float[] {hRepeat / 2, 0}, null));
			mesh.addVertex(new VertexF(new float[] {0, 0, -1}, new float[] {0, 0, -1}, lowerColor, new float[] {hRepeat / 2, vRepeat}, null));
		}
		int ringStride;
		int topCapBase;
		// ringStride and topCapBase locate the ring the top fan connects to. With cap rings, it
		// steps by 2 through the top/bottom pairs after the wall columns. Without them, it steps
		// by nWallVerts through the wall tops. E.g. u 6, wallTess 0, plateTess 1: wall vertices
		// 0..13, ring 14..27, top 28, bottom 29, and the top fan uses 14 + 2i.
		if (plateTess > 0) {
			ringStride = 2;
			topCapBase = (u + 1) * nWallVerts;
		} else {
			ringStride = nWallVerts;
			topCapBase = 0;
		}
		int botCapBase;
		// The bottom cap starts one vertex after the top cap within a pair, or at the last
		// (bottom) vertex of column 0 without rings.
		if (plateTess > 0) {
			botCapBase = (u + 1) * nWallVerts + 1;
		} else {
			botCapBase = nWallVerts - 1;
		}
		// Vertices per ring, 2 * (u + 1). maxPlateTess selects the innermost ring, the one the
		// center fans connect to.
		int plateTessUnit = (u + 1) * 2;
		int maxPlateTess = Math.max(0, plateTess - 1);
		// i capverts
		// i*2 inner caps (1..plateTess-1)
		// 2 center
		for (int i = 0; i < u; i++) {
			// wall
			if (wallTess >= 0) {
				// Joins column i to column i + 1 between rows j and j + 1.
				for (int j = 0; j < nWallVerts - 1; j++) {
					// Build quad j (south to north)
					mesh.quad(i * nWallVerts + j + 1,
							i * nWallVerts + nWallVerts + j + 1,
							i * nWallVerts + j,
							(i + 1) * nWallVerts + j);
				}
			}
			// The fans use the innermost ring, or the wall's end vertices when plateTess is 0,
			// with the top and bottom vertex orders swapped.
			if (plateTess > -1) {
				// Top
				mesh.triangle(topCapBase + i * ringStride + plateTessUnit * maxPlateTess, top, topCapBase + (i + 1) * ringStride + plateTessUnit * maxPlateTess);
				// Bottom
				mesh.triangle(bottom, botCapBase + i * ringStride + plateTessUnit * maxPlateTess, botCapBase + (i + 1) * ringStride + plateTessUnit * maxPlateTess); // Bottom
			}
		}
		// plate tess (1-n)
		// 0 and 1 are plains and already tessellations
		for (int j = 2; j <= plateTess; j++) {
			// Rings from the second one inward: each quad joins ring j - 2 to ring j - 1, top and
			// bottom in opposite orders.
			for (int i = 0; i < u; i++) {
				// Built quad j (north to south)
				// Top
				mesh.quad(topCapBase + (i + 1) * 2 + plateTessUnit * (j - 1),
						topCapBase + (i + 0) * 2 + plateTessUnit * (j - 1),
						topCapBase + (i + 1) * 2 + plateTessUnit * (j - 2),
						topCapBase + (i + 0) * 2 + plateTessUnit * (j - 2)); // Top
				// Bottom
				mesh.quad(botCapBase + (i + 0) * 2 + plateTessUnit * (j - 2),
						botCapBase + (i + 0) * 2 + plateTessUnit * (j - 1),
						botCapBase + (i + 1) * 2 + plateTessUnit * (j - 2),
						botCapBase + (i + 1) * 2 + plateTessUnit * (j - 1)); // Bottom
			}
		}
		mesh.end();
		return mesh;
	}

	public static HPRF genCone(int u, String name) {
		// A cone from a base circle of radius 1 at z -1 to an apex at z +1, with a flat base.
		HPRF mesh = genHPRF(GL.GL_STATIC_DRAW, GL.GL_TRIANGLES, true, false, false, true, false, name);
		for (int i = 0; i <= u; i++) {
			float x = (float) Math.cos(i * Math.PI * 2 / u);
			float y = (float) -Math.sin(i * Math.PI * 2 / u);
			// Side normals (x, y, -1) at the base ring; the apex has its own normal of +z.
			mesh.addVertex(new VertexF(new float[] {x, y, -1}, new float[] {x, y, -1}, null, new float[] {(float) i / u, 1}, null));
		}
		int top = mesh.getIndex();
		mesh.addVertex(new VertexF(new float[] {0, 0, 1}, new float[] {0, 0, 1}, null, new float[] {.5f, 0}, null));
		int bottom = mesh.getIndex();
		mesh.addVertex(new VertexF(new float[] {0, 0, -1}, new float[] {0, 0, -1}, null, new float[] {.5f, 1}, null));
		// Side triangles and base triangles list their vertices in opposite orders.
		for (int i = 0; i < u; i++) {
			mesh.triangle(top, i + 1, i);
			mesh.triangle(bottom, i, i + 1);
		}
		mesh.end();
		return mesh;
	}

	public static HPRF genSphere(int vUpdateMode, int u, int v, float hRepeat, float vRepeat, String name) {
		// Unit sphere whose normals equal its positions, with separate vertices for the two poles.
		HPRF mesh = genHPRF(vUpdateMode, GL.GL_TRIANGLES, true, false, false, true, false, name);
		// Make midriff
		for (int j = 1; j < v; j++) {
			for (int i = 0; i <= u; i++) {
				// Ring j sits at polar angle j * pi / v, from near the top to near the bottom;
				// ring j starts at index (j - 1) * (u + 1).
				float z = (float) Math.cos(j * Math.PI / v);
				float w = (float) Math.sin(j * Math.PI / v);
				float x = (float) Math.cos(i * Math.PI * 2 / u) * w;
				float y = (float) -Math.sin(i * Math.PI * 2 / u) * w;
				mesh.addVertex(new VertexF(new float[] {x, y, z}, new float[] {x, y, z}, null, new float[] {hRepeat * i / u, vRepeat * j / v}, null));
			}
		}
		// Example: u 8 and v 6 give 5 rings of 9 vertices, 0..44, then top 45 and bottom 46. v
		// must be at least 2 so that a ring exists.
		int top = mesh.getIndex();
		mesh.addVertex(new VertexF(new float[] {0, 0, 1}, new float[] {0, 0, 1}, null, new float[] {hRepeat * .5f, 0}, null));
		int bottom = mesh.getIndex();
		mesh.addVertex(new VertexF(new float[] {0, 0, -1}, new float[] {0, 0, -1}, null, new float[] {hRepeat * .5f, vRepeat}, null));
		// Band j lies between ring j and ring j + 1; the first and last bands are fans to the
		// poles and the others are quads.
		for (int j = 0; j < v; j++) {
			for (int i = 0; i < u; i++) {
				// Band 0 uses ring 1, which starts at index 0; the last band uses ring v - 1, at
				// (v - 2) * (u + 1).
				if (j == 0)
					mesh.triangle(i, top, i + 1); // Top
				else if (j == v - 1)
					mesh.triangle(bottom, (j - 1) * (u + 1) + i, (j - 1) * (u + 1) + i + 1); // Bottom
				else
					mesh.quad(j * (u + 1) + i,
							j * (u + 1) + i + 1,
							(j - 1) * (u + 1) + i,
							(j - 1) * (u + 1) + i + 1);
			}
		}
		mesh.end();
		return mesh;
	}

	public static void drawRectangle(float x1, float y1, float x2, float y2, String textureName, int subImage) {
		Tex tex = null;
		// A null name draws untextured; an unknown name also ends untextured, because tex returns
		// null after printing its trace.
		if (textureName != null) {
			tex = tex(textureName);
		}
		drawRectangle(x1, y1, x2, y2, tex, subImage);
	}

	/**
	 * Draws a rectangle at (x1,y1) and (x2,y2), texture coordinates (0,0) to the used extent of the texture.
	 */
	public static void drawRectangle(float x1, float y1, float x2, float y2, Tex tex, int subImage) {
		// A texture's used share (xMult, yMult) becomes the texture range, so padding from
		// loadTexture is left out; 1 without a texture.
		float txm;
		float tym;
		if (tex != null) {
			tex.enable(subImage);
			txm = tex.xMult;
			tym = tex.yMult;
		} else {
			txm = 1;
			tym = 1;
		}
		// Corners in the order (x1, y2), (x2, y2), (x1, y1), (x2, y1); texture v 0 is placed at
		// y1.
		gl.glBegin(GL.GL_TRIANGLE_STRIP);
		gl.glTexCoord2f(0, tym);
		gl.glVertex2f(x1, y2);

		gl.glTexCoord2f(txm, tym);
		gl.glVertex2f(x2, y2);

		gl.glTexCoord2f(0, 0);
		gl.glVertex2f(x1, y1);

		gl.glTexCoord2f(txm, 0);
		gl.glVertex2f(x2, y1);

		gl.glEnd();
		if (tex != null) {
			tex.disable();
		}
	}

	/**
	 * Draw a rectangle at (x1,y1) and (x2,y2)
	 */
	public static void drawRectangle(float x1, float y1, float x2, float y2) {
		// Sends no texture coordinates, so the last current texture coordinate applies if
		// texturing is on.
		gl.glBegin(GL.GL_TRIANGLE_STRIP);
		gl.glVertex2f(x1, y2);

		gl.glVertex2f(x2, y2);

		gl.glVertex2f(x1, y1);

		gl.glVertex2f(x2, y1);

		gl.glEnd();
	}

	/**
	 * Draws a rectangle at (x1,y1) and (x2,y2), texture coordinates (tx1,ty1) to (tx2,ty2),
	 * scaled to the used extent of the texture.
	 */
	public static void drawRectangle(float x1, float y1, float x2, float y2, float z, float tx1, float ty1, float tx2, float ty2, Tex tex, int subImage) {
		// tex must not be null here; unlike the other textured overloads, this one gives every
		// corner the depth z.
		tex.enable(subImage);
		gl.glBegin(GL.GL_TRIANGLE_STRIP);
		gl.glTexCoord2f(tex.xMult * tx1, tex.yMult * ty2);
		gl.glVertex3f(x1, y2, z);

		gl.glTexCoord2f(tex.xMult * tx2, tex.yMult * ty2);
		gl.glVertex3f(x2, y2, z);

		gl.glTexCoord2f(tex.xMult * tx1, tex.yMult * ty1);
		gl.glVertex3f(x1, y1, z);

		gl.glTexCoord2f(tex.xMult * tx2, tex.yMult * ty1);
		gl.glVertex3f(x2, y1, z);

		gl.glEnd();
		tex.disable();
	}

	/**
	 * Draws a rectangle at (x1,y1) and (x2,y2), texture coordinates (tx1,ty1) to (tx2,ty2),
	 * scaled to the used extent of the texture.
	 */
	public static void drawRectangle(float x1, float y1, float x2, float y2, float tx1, float ty1, float tx2, float ty2, Tex tex, int subImage) {
		// Scales the given range into the used share of a padded texture; without a texture the
		// coordinates pass through.
		if (tex != null) {
			tex.enable(subImage);
			tx1 *= tex.xMult;
			ty1 *= tex.yMult;
			tx2 *= tex.xMult;
			ty2 *= tex.yMult;
		}
		gl.glBegin(GL.GL_TRIANGLE_STRIP);
		gl.glTexCoord2f(tx1, ty2);
		gl.glVertex2f(x1, y2);

		gl.glTexCoord2f(tx2, ty2);
		gl.glVertex2f(x2, y2);

		gl.glTexCoord2f(tx1, ty1);
		gl.glVertex2f(x1, y1);

		gl.glTexCoord2f(tx2, ty1);
		gl.glVertex2f(x2, y1);

		gl.glEnd();
		if (tex != null) {
			tex.disable();
		}
	}

	/**
	 * Draws a rectangle at (x1,y1) and (x2,y2), texture coordinates (tx1,ty1) to (tx2,ty2).
	 */
	public static void drawRectangle(float x1, float y1, float x2, float y2, float tx1, float ty1, float tx2, float ty2) {
		// Sends the coordinates as given, without xMult or yMult, and leaves texture binding to
		// the caller.
		gl.glBegin(GL.GL_TRIANGLE_STRIP);
		gl.glTexCoord2f(tx1, ty2);
		gl.glVertex2f(x1, y2);

		gl.glTexCoord2f(tx2, ty2);
		gl.glVertex2f(x2, y2);

		gl.glTexCoord2f(tx1, ty1);
		gl.glVertex2f(x1, y1);

		gl.glTexCoord2f(tx2, ty1);
		gl.glVertex2f(x2, y1);

		gl.glEnd();
	}

	public static void drawBox(Tex tex, float minX, float minY, float width, float height, float pad) {
		// minX, minY is the inner corner; the frame extends pad beyond each side.
		float maxX = minX + width;
		float maxY = minY + height;
		tex.enable(0);
		// Nine-patch from one texture: d is its width, used for both axes. Example: d 64 and pad 8
		// take corners from 0..0.125 and 0.875..1. The raw-coordinate overload is used, so the
		// fractions are not scaled by xMult or yMult.
		float d = tex.getWidth();
		// edges
		drawRectangle(minX - pad, minY - pad, minX, minY, 0, 0, pad / d, pad / d);
		// Remaining corners use the far ends of the texture range, (d - pad) / d to 1.
		drawRectangle(minX - pad, maxY, minX, maxY + pad, 0, (d - pad) / d, pad / d, d / d);
		drawRectangle(maxX, minY - pad, maxX + pad, minY, (d - pad) / d, 0, d / d, pad / d);
		drawRectangle(maxX, maxY, maxX + pad, maxY + pad, (d - pad) / d, (d - pad) / d, d / d, d / d);
		// walls
		drawRectangle(minX, minY - pad, maxX, minY, .5f, 0, .5f, pad / d);
		// Edge strips sample a single column or row at 0.5, so they stretch to any length. The
		// middle reads one texel at (0.5, 0.5) and fills with that color.
		drawRectangle(minX, maxY, maxX, maxY + pad, .5f, (d - pad) / d, .5f, d / d);
		drawRectangle(minX - pad, minY, minX, maxY, 0, .5f, pad / d, .5f);
		drawRectangle(maxX, minY, maxX + pad, maxY, (d - pad) / d, .5f, d / d, .5f);
		// middle
		drawRectangle(minX, minY, maxX, maxY, .5f, .5f, .5f, .5f);
		tex.disable();
	}

	public static void drawTexture(Tex tex, int subImage, float x, float y, float z, int orientation, float xscale, float yscale, float angle) {
		// The origin is the pivot in texture pixels; left and top are its distances to the left
		// and top edges, right and bottom the remaining widths.
		V3F origin = tex.getOrigin(orientation);
		float left = origin.x();
		float top = origin.y();
		float right = tex.getWidth() - left;
		float bottom = tex.getHeight() - top;
		// True when exactly one scale is negative; the mirror would reverse the strip's winding,
		// so the vertex order is changed to keep it.
		boolean invert = (xscale < 0 ^ yscale < 0);
		// Rotated axes: (h1, v1) = (cos a, -sin a) times xscale and (h2, v2) = (sin a, cos a)
		// times yscale, with a in radians. Example: a 0, scales 1, 32x16 texture with origin (16,
		// 8) spans (x - 16, y - 8) to (x + 16, y + 8).
		float h1 = (float) Math.cos(angle);
		float v1 = (float) -Math.sin(angle);
		float h2 = -v1;
		float v2 = h1;
		h1 *= xscale;
		v1 *= xscale;
		h2 *= yscale;
		v2 *= yscale;
		// The quad is emitted after enabling the frame, with the texture v range 0..yMult cropped
		// to the used share.
		tex.enable(subImage);
		gl.glBegin(GL.GL_TRIANGLE_STRIP);
		gl.glNormal3f(0, 0, 1);
		// Normally the top pair comes first; the mirrored case emits the bottom pair first and the
		// top pair after it.
		if (invert == false) {

			gl.glTexCoord2f(0, 0);
			gl.glVertex3f(x - left * h1 - top * h2, y - left * v1 - top * v2, z);

			gl.glTexCoord2f(tex.xMult, 0);
			gl.glVertex3f(x + right * h1 - top * h2, y + right * v1 - top * v2, z);

		}
		gl.glTexCoord2f(0, tex.yMult);
		gl.glVertex3f(x - left * h1 + bottom * h2, y - left * v1 + bottom * v2, z);

		gl.glTexCoord2f(tex.xMult, tex.yMult);
		gl.glVertex3f(x + right * h1 + bottom * h2, y + right * v1 + bottom * v2, z);

		// Mirrored case: the top pair comes last, so the strip's triangles keep their original
		// winding.
		if (invert == true) {

			gl.glTexCoord2f(0, 0);
			gl.glVertex3f(x - left * h1 - top * h2, y - left * v1 - top * v2, z);

			gl.glTexCoord2f(tex.xMult, 0);
			gl.glVertex3f(x + right * h1 - top * h2, y + right * v1 - top * v2, z);

		}
		gl.glEnd();
		tex.disable();
	}

	public static void defaultShading() {
		// Blending, and lighting driven by the vertex colors
		gl.glEnable(GL.GL_BLEND);
		// Blending with NORMAL mode; color material below makes glColor feed lighting.
		BlendMode.NORMAL.set();

		// With GL_COLOR_MATERIAL on, each glColor sets ambient and diffuse material, so vertex
		// colors survive lighting.
		gl.glColorMaterial(GL.GL_FRONT_AND_BACK, GL2.GL_AMBIENT_AND_DIFFUSE); // Set default glColor to set Ambient + Diffuse
		gl.glEnable(GL2.GL_COLOR_MATERIAL); // Glue gl.glColor to Ambient + Diffuse
		// GL renormalizes normals after the modelview transform, which keeps scaled meshes lit
		// correctly.
		gl.glEnable(GL2.GL_NORMALIZE);
		gl.glEnable(GL2.GL_LIGHTING);

		// All eight lights are switched on with NOTBLACK colors, so a slot with no user adds at
		// most one 255th per channel.
		for (int i = 0; i < 8; i++) {
			// Set default light colors
			gl.glLightfv(GL2.GL_LIGHT0 + i, GL2.GL_AMBIENT, NOTBLACK, 0);
			gl.glLightfv(GL2.GL_LIGHT0 + i, GL2.GL_SPECULAR, NOTBLACK, 0);
			gl.glLightfv(GL2.GL_LIGHT0 + i, GL2.GL_DIFFUSE, NOTBLACK, 0);
			// Enable lights
			gl.glEnable(GL2.GL_LIGHT0 + i);
		}

		// Set default material options used by lighting. Set to black, we like gl.glColor. Shininess set to specularWeight.
		gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_SPECULAR, specularColor, 0);
		// Shininess is set even though specular material is black, so it only shows if the
		// specular color is changed later.
		gl.glMateriali(GL.GL_FRONT_AND_BACK, GL2.GL_SHININESS, specularWeight);
		gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_EMISSION, emitColor, 0);

		gl.glLightModelfv(GL2.GL_LIGHT_MODEL_AMBIENT, ambientColor, 0); // Set the ambient lighting of scene
		// Computes specular highlights from the eye position instead of an infinite viewer.
		gl.glLightModeli(GL2.GL_LIGHT_MODEL_LOCAL_VIEWER, GL.GL_TRUE); // Specular highlights relative to the eye position
		// Add the specular color after texturing
		gl.glLightModeli(GL2.GL_LIGHT_MODEL_COLOR_CONTROL, GL2.GL_SEPARATE_SPECULAR_COLOR);

		// White, so untinted meshes show their material and texture colors unchanged.
		gl.glColor4fv(WHITE, 0); // reset global color to white

		// Byte-aligned pixel rows for unpacking and packing
		gl.glPixelStorei(GL.GL_UNPACK_ALIGNMENT, 1);
		// Alignment 1 lets tightly packed rows of any width, such as odd-width RGB, upload and
		// read back without padding.
		gl.glPixelStorei(GL.GL_PACK_ALIGNMENT, 1);
	}

	public static void swapCullFace() {
		// Any value other than GL_FRONT (GL_BACK, GL_FRONT_AND_BACK or the initial 0) becomes
		// GL_FRONT.
		if (currentCullFace == GL.GL_FRONT) {
			currentCullFace = GL.GL_BACK;
			gl.glCullFace(currentCullFace);
		} else { // BACK or FRONT_AND_BACK
			currentCullFace = GL.GL_FRONT;
			gl.glCullFace(currentCullFace);
		}
	}

	public static void setCullFace(int face) {
		// Keeps currentCullFace in step with GL. loadDefaults calls glCullFace itself and does not
		// update the tracked value.
		currentCullFace = face;
		gl.glCullFace(currentCullFace);
	}

	// resets OpenGL state to default values
	public static void loadDefaults() {
		// Unbinds the framebuffer and the array and index buffers first, so the drawing targets
		// the default framebuffer and pointer calls read client memory.
		gl.glBindFramebuffer(GL.GL_FRAMEBUFFER, 0);
		gl.glBindBuffer(GL.GL_ARRAY_BUFFER, 0);
		gl.glBindBuffer(GL.GL_ELEMENT_ARRAY_BUFFER, 0);
		gl.glEnable(GL.GL_DITHER);
		gl.glEnable(GL2.GL_MULTISAMPLE);
		gl.glDisable(GL2.GL_ALPHA_TEST);
		gl.glDisable(GL.GL_BLEND);
		gl.glDisable(GL2.GL_AUTO_NORMAL);
		gl.glDisable(GL.GL_SCISSOR_TEST);
		gl.glDisable(GL.GL_STENCIL_TEST);
		gl.glDisable(GL2.GL_TEXTURE_1D);
		gl.glDisable(GL.GL_TEXTURE_2D);
		gl.glDisable(GL2.GL_TEXTURE_3D);
		gl.glDisable(GL.GL_TEXTURE_CUBE_MAP);
		gl.glDisable(GL2.GL_TEXTURE_GEN_Q);
		gl.glDisable(GL2.GL_TEXTURE_GEN_R);
		gl.glDisable(GL2.GL_TEXTURE_GEN_S);
		gl.glDisable(GL2.GL_TEXTURE_GEN_T);
		gl.glDisable(GL2.GL_COLOR_MATERIAL);
		gl.glDisable(GL.GL_CULL_FACE);
		gl.glDisable(GL.GL_DEPTH_TEST);
		gl.glDisable(GL2.GL_FOG);
		// Plain non-spot lights: direction -z, exponent 0, cutoff 180, and attenuation 1, 0, 0.
		float[] NEG_Z = {0, 0, -1};
		for (int i = 0; i < 8; i++) {
			gl.glDisable(GL2.GL_LIGHT0 + i);
			gl.glLightfv(GL2.GL_LIGHT0 + i, GL2.GL_SPOT_DIRECTION, NEG_Z, 0);
			gl.glLightf(GL2.GL_LIGHT0 + i, GL2.GL_SPOT_EXPONENT, 0);
			gl.glLightf(GL2.GL_LIGHT0 + i, GL2.GL_SPOT_CUTOFF, 180);
			gl.glLightf(GL2.GL_LIGHT0 + i, GL2.GL_CONSTANT_ATTENUATION, 1);
			gl.glLightf(GL2.GL_LIGHT0 + i, GL2.GL_LINEAR_ATTENUATION, 0);
			gl.glLightf(GL2.GL_LIGHT0 + i, GL2.GL_QUADRATIC_ATTENUATION, 0);
			// Only light 0 gets white diffuse and specular color; the rest get black, matching the
			// fixed-function start state.
			gl.glLightfv(GL2.GL_LIGHT0 + i, GL2.GL_DIFFUSE, i == 0 ? WHITE : BLACK, 0);
			gl.glLightfv(GL2.GL_LIGHT0 + i, GL2.GL_SPECULAR, i == 0 ? WHITE : BLACK, 0);
			// A directional light along +z for every light, as w is 0.
			gl.glLightfv(GL2.GL_LIGHT0 + i, GL2.GL_POSITION, new float[] {0, 0, 1, 0}, 0);
			gl.glLightfv(GL2.GL_LIGHT0 + i, GL2.GL_AMBIENT, BLACK, 0);
		}
		gl.glDisable(GL2.GL_LIGHTING);
		gl.glDisable(GL2.GL_LINE_SMOOTH);
		gl.glDisable(GL2.GL_LINE_STIPPLE);
		gl.glDisable(GL2.GL_NORMALIZE);
		gl.glDisable(GL2.GL_POINT_SMOOTH);
		gl.glDisable(GL2.GL_POINT_SPRITE);
		gl.glDisable(GL.GL_POLYGON_OFFSET_FILL);
		gl.glDisable(GL2.GL_POLYGON_OFFSET_LINE);
		gl.glDisable(GL2.GL_POLYGON_OFFSET_POINT);
		gl.glDisable(GL2.GL_POLYGON_SMOOTH);
		gl.glDisable(GL2.GL_POLYGON_STIPPLE);
		gl.glDisable(GL2.GL_RESCALE_NORMAL);
		gl.glDisable(GL2.GL_SAMPLE_ALPHA_TO_COVERAGE);
		gl.glDisable(GL2.GL_SAMPLE_ALPHA_TO_ONE);
		gl.glDisable(GL2.GL_SAMPLE_COVERAGE);
		// GL_ALWAYS makes the alpha test pass everything once it is enabled again.
		gl.glAlphaFunc(GL.GL_ALWAYS, 0);
		gl.glClearColor(0, 0, 0, 0);
		// ONE, ZERO copies source colors, i.e. no blending.
		gl.glBlendFunc(GL.GL_ONE, GL.GL_ZERO);
		gl.glBlendColor(0, 0, 0, 0);
		gl.glBlendEquation(GL2.GL_FUNC_ADD);
		gl.glColorMask(true, true, true, true);
		gl.glColor4f(1, 1, 1, 1);
		gl.glNormal3f(0, 0, 1);
		gl.glTexCoord4f(0, 0, 0, 0);
		gl.glDepthFunc(GL.GL_LESS);
		gl.glClearDepth(1);
		gl.glDepthMask(true);
		gl.glFogi(GL2.GL_FOG_INDEX, 0);
		gl.glFogi(GL2.GL_FOG_MODE, GL2.GL_EXP);
		gl.glFogf(GL2.GL_FOG_DENSITY, 1);
		gl.glFogf(GL2.GL_FOG_START, 0);
		gl.glFogf(GL2.GL_FOG_END, 1);
		gl.glFogfv(GL2.GL_FOG_COLOR, BLACK, 0);
		gl.glHint(GL2.GL_FOG_HINT, GL.GL_DONT_CARE); // fog hint
		gl.glHint(GL.GL_GENERATE_MIPMAP_HINT, GL.GL_DONT_CARE); // mipmap generation
		gl.glHint(GL2.GL_LINE_SMOOTH_HINT, GL.GL_DONT_CARE); // line smoothing
		gl.glHint(GL2.GL_PERSPECTIVE_CORRECTION_HINT, GL.GL_DONT_CARE); // texture stuff
		gl.glHint(GL2.GL_POINT_SMOOTH_HINT, GL.GL_DONT_CARE); // point smoothing
		gl.glHint(GL2.GL_POLYGON_SMOOTH_HINT, GL.GL_DONT_CARE); // polygon smoothing
		gl.glHint(GL2.GL_TEXTURE_COMPRESSION_HINT, GL.GL_DONT_CARE); // texture compression
		gl.glColorMaterial(GL.GL_FRONT_AND_BACK, GL2.GL_AMBIENT_AND_DIFFUSE);
		gl.glMaterialf(GL.GL_FRONT_AND_BACK, GL2.GL_SHININESS, 0);
		gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_AMBIENT, new float[] {.2f, .2f, .2f, 1f}, 0);
		gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_DIFFUSE, new float[] {.8f, .8f, .8f, 1f}, 0);
		gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_SPECULAR, BLACK, 0);
		gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_EMISSION, BLACK, 0);
		gl.glLightModeli(GL2.GL_LIGHT_MODEL_LOCAL_VIEWER, GL.GL_FALSE);
		gl.glLightModeli(GL2.GL_LIGHT_MODEL_COLOR_CONTROL, GL2.GL_SINGLE_COLOR);
		gl.glLightModeli(GL2.GL_LIGHT_MODEL_TWO_SIDE, GL.GL_FALSE);
		gl.glLightModelfv(GL2.GL_LIGHT_MODEL_AMBIENT, new float[] {.2f, .2f, .2f, 1f}, 0);
		gl.glShadeModel(GL2.GL_SMOOTH);
		gl.glLineStipple(1, (short) 0xFFFF);
		gl.glLineWidth(1f);
		gl.glSampleCoverage(1, false);
		gl.glReadBuffer(GL.GL_BACK);
		gl.glPixelTransferf(GL2.GL_RED_SCALE, 1);
		gl.glPixelTransferf(GL2.GL_GREEN_SCALE, 1);
		gl.glPixelTransferf(GL2.GL_BLUE_SCALE, 1);
		gl.glPointSize(1f);
		gl.glCullFace(GL.GL_BACK);
		gl.glFrontFace(GL.GL_CCW);
		gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);
		gl.glPolygonOffset(0, 0);
		// A 32x32 bitmask at one bit per pixel is 128 bytes, all set, so polygon stippling drops
		// nothing.
		byte buf[] = new byte[4 * 32];
		for (int i = 0; i < buf.length; i++) {
			buf[i] = (byte) 0xFF;
		}
		gl.glPolygonStipple(buf, 0);
		// Scissor and viewport cover the whole canvas surface as reported by Main.canvas.
		gl.glScissor(0, 0, Main.canvas.getSurfaceWidth(), Main.canvas.getSurfaceHeight());
		gl.glStencilFunc(GL.GL_ALWAYS, 0, 0xFFFFFFFF);
		gl.glStencilMask(0xFFFFFFFF);
		gl.glStencilOp(GL.GL_KEEP, GL.GL_KEEP, GL.GL_KEEP);
		gl.glClearStencil(0);
		// Eye-linear generation: S takes eye x, T takes eye y, and R and Q get zero planes.
		gl.glTexGeni(GL2.GL_S, GL2.GL_TEXTURE_GEN_MODE, GL2.GL_EYE_LINEAR);
		gl.glTexGeni(GL2.GL_T, GL2.GL_TEXTURE_GEN_MODE, GL2.GL_EYE_LINEAR);
		gl.glTexGeni(GL2.GL_R, GL2.GL_TEXTURE_GEN_MODE, GL2.GL_EYE_LINEAR);
		gl.glTexGeni(GL2.GL_Q, GL2.GL_TEXTURE_GEN_MODE, GL2.GL_EYE_LINEAR);
		float[] xv = new float[] {1, 0, 0, 0};
		float[] yv = new float[] {0, 1, 0, 0};
		float[] zero = new float[] {0, 0, 0, 0};
		gl.glTexGenfv(GL2.GL_S, GL2.GL_OBJECT_PLANE, xv, 0);
		gl.glTexGenfv(GL2.GL_S, GL2.GL_EYE_PLANE, xv, 0);
		gl.glTexGenfv(GL2.GL_T, GL2.GL_OBJECT_PLANE, yv, 0);
		gl.glTexGenfv(GL2.GL_T, GL2.GL_EYE_PLANE, yv, 0);
		gl.glTexGenfv(GL2.GL_R, GL2.GL_OBJECT_PLANE, zero, 0);
		gl.glTexGenfv(GL2.GL_R, GL2.GL_EYE_PLANE, zero, 0);
		gl.glTexGenfv(GL2.GL_Q, GL2.GL_OBJECT_PLANE, zero, 0);
		gl.glTexGenfv(GL2.GL_Q, GL2.GL_EYE_PLANE, zero, 0);
		gl.glBindTexture(GL2.GL_TEXTURE_1D, 0);
		gl.glBindTexture(GL.GL_TEXTURE_2D, 0);
		gl.glBindTexture(GL2.GL_TEXTURE_3D, 0);
		gl.glBindTexture(GL.GL_TEXTURE_CUBE_MAP, 0);
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glDepthRange(0, 1);
		// Leaves GL_MODELVIEW as the current matrix mode, set just above.
		gl.glViewport(0, 0, Main.canvas.getSurfaceWidth(), Main.canvas.getSurfaceHeight());
	}

	public static void setVSync(boolean verticalSync) {
		// Swap interval 1 waits for one vertical refresh per buffer swap; 0 swaps at once.
		gl.setSwapInterval(verticalSync ? 1 : 0);
	}

	/**
	 * Loads a projection matrix whose depth is offset by delta at eye distance pz.
	 * The previous projection matrix is kept for resetOffsetMatrix.
	 * 
	 * @param delta
	 *            depth offset
	 * @param pz
	 *            eye distance the offset refers to
	 */
	public static void loadOffsetMatrix(float delta, float pz) {
		// Reads the current projection; calls must be paired without nesting, since a second load
		// would read and save the already offset matrix.
		projMatrix = new float[16];
		gl.glGetFloatv(GL2.GL_PROJECTION_MATRIX, projMatrix, 0);
		gl.glMatrixMode(GL2.GL_PROJECTION);
		// Shifts depth by delta at eye distance pz. Example: zNear 1, zFar 100, delta 0.1 and pz
		// 10 give -20 / 10201, about -0.00196.
		final float epsilon = -2 * Camera.zFar * Camera.zNear * delta / ((Camera.zFar + Camera.zNear) * pz * (pz + delta));
		final float temp = projMatrix[10];
		// Entry 10 is the z scale of the column-major matrix; scaling it by 1 + epsilon moves
		// depth values without touching x or y.
		projMatrix[10] *= 1 + epsilon;
		gl.glLoadMatrixf(projMatrix, 0);
		// Restores the saved copy to the unmodified matrix, so resetOffsetMatrix can reload it.
		projMatrix[10] = temp;
		gl.glMatrixMode(GL2.GL_MODELVIEW);
	}

	public static void resetOffsetMatrix() {
		// Requires an earlier loadOffsetMatrix, because projMatrix is null until then; like
		// loadOffsetMatrix, it returns to GL_MODELVIEW.
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glLoadMatrixf(projMatrix, 0);
		gl.glMatrixMode(GL2.GL_MODELVIEW);
	}

	/**
	 * requests to the GraphicsSystem for a light. If this fails, an object of less prio might have its light
	 * unassigned!
	 * It is very important that the light object list is kept updated, because otherwise light sources might
	 * stop abruptly on a change of the best priorities.
	 * 
	 * @param user
	 * @param priority
	 * @param lightType
	 *            A float used to define type of light, vector will be created accordingly.
	 * @return -1 if unsuccessful
	 */
	public static int requestLight(LightUser user, float priority, float lightType) {
		// A free slot (null user) is taken first, whatever the priority.
		for (int i = 0; i < NUM_LIGHTS; i++) {
			if (lightUser[i] == null) {
				lightPriority[i] = priority;
				lightUser[i] = user;
				lightVector[i * 4 + 3] = lightType;
				enableLight(i);
				return i;
			}
		}
		// When all slots are taken, the first slot with a strictly lower priority is taken over,
		// not the lowest one. Example: priorities 5, 2, 7 and a request of 3 take slot 1; an equal
		// priority gets -1.
		for (int i = 0; i < NUM_LIGHTS; i++) {
			if (priority > lightPriority[i]) {
				// The old user is told while the slot still lists it as owner; the slot is then
				// handed to the new user.
				lightUser[i].unassignLight(i);
				enableLight(i);
				lightPriority[i] = priority;
				lightUser[i] = user;
				lightVector[i * 4 + 3] = lightType;
				return i;
			}
		}
		// No free slot and no lower priority; the caller gets no light.
		return -1;
	}

	public static LightUser getLightUser(int lightIndex) {
		// The index must be 0..7; -1 throws ArrayIndexOutOfBoundsException here.
		return lightUser[lightIndex];
	}

	public static void freeLight(int lightIndex, LightUser user) {
		// Only the current owner can free a slot, and -1, returned by a failed request, is
		// ignored.
		if (lightIndex == -1 || lightUser[lightIndex] != user)
			return;
		// Marks -1 so the next setLights dims the GL light; pending color or attenuation for the
		// slot is dropped.
		disableLight(lightIndex);
		lightPriority[lightIndex] = -1;
		lightUser[lightIndex] = null;
		// Drops any color or attenuation still waiting for setLights.
		lightColor[lightIndex] = null;
		lightAttenuation[lightIndex] = null;
	}

	private static void enableLight(int lightIndex) {
		// 1 makes setLights fetch the user's light vector each call.
		lightEnabled[lightIndex] = 1;
	}

	private static void disableLight(int lightIndex) {
		// -1 is a one-time request: setLights resets the GL light and changes the mark to 0.
		lightEnabled[lightIndex] = -1;
	}

	/**
	 * Sets the color of the light
	 * 
	 * @param lightIndex
	 * @param color
	 */
	public static boolean setLightColor(int lightIndex, LightUser user, float[] color) {
		// Only the owner of the slot can change it; false tells a caller who has lost the slot.
		if (lightIndex == -1 || lightUser[lightIndex] != user) {
			return false;
		}
		// Stores the array reference; setLights reads it at the next call, sends it as diffuse and
		// specular, so four entries are needed.
		lightColor[lightIndex] = color;
		return true;
	}

	public static boolean setLightAttenuation(int lightIndex, LightUser user, float constant, float linear, float quadratic) {
		// Same ownership rule as setLightColor.
		if (lightIndex == -1 || lightUser[lightIndex] != user)
			return false;
		// Applied by the next setLights and then cleared; GL keeps the value afterward.
		lightAttenuation[lightIndex] = new float[] {constant, linear, quadratic};
		return true;
	}

	/**
	 * Sets all lights
	 */
	public static void setLights() {
		// GL transforms each position by the modelview matrix current at the glLightfv call, so
		// the matrix in place when this runs decides the frame of the light vectors.
		for (int i = 0; i < NUM_LIGHTS; i++) {
			// Each pending change is sent once and cleared, so setting the same color every frame
			// costs one call per change.
			if (lightColor[i] != null) {
				gl.glLightfv(GL2.GL_LIGHT0 + i, GL2.GL_DIFFUSE, lightColor[i], 0);
				gl.glLightfv(GL2.GL_LIGHT0 + i, GL2.GL_SPECULAR, lightColor[i], 0);
				lightColor[i] = null;
			}
			// Constant, linear and quadratic factors, in the order stored by setLightAttenuation.
			if (lightAttenuation[i] != null) {
				gl.glLightf(GL2.GL_LIGHT0 + i, GL2.GL_CONSTANT_ATTENUATION, lightAttenuation[i][0]);
				gl.glLightf(GL2.GL_LIGHT0 + i, GL2.GL_LINEAR_ATTENUATION, lightAttenuation[i][1]);
				gl.glLightf(GL2.GL_LIGHT0 + i, GL2.GL_QUADRATIC_ATTENUATION, lightAttenuation[i][2]);
				lightAttenuation[i] = null;
			}
			// A slot with a user must be active; anything else is reported but not changed.
			if (lightEnabled[i] != 1 && lightUser[i] != null)
				System.err.println("Error in light system: Light " + i + " is " + lightEnabled[i] + " but has a user: " + lightUser[i]);
			// The user writes x, y and z (and may rewrite w) into the shared array at offset i *
			// 4, then GL reads four floats from there.
			if (lightEnabled[i] == 1) {
				lightUser[i].getLightVector(lightVector, i * 4, i);
				gl.glLightfv(GL2.GL_LIGHT0 + i, GL2.GL_POSITION, lightVector, i * 4);
			} else if (lightEnabled[i] == -1) {
				// Resets a freed light once: near-black color and constant attenuation 0.98, then
				// state 0 so later calls skip it.
				lightEnabled[i] = 0;
				gl.glLightf(GL2.GL_LIGHT0 + i, GL2.GL_CONSTANT_ATTENUATION, .98f);
				gl.glLightfv(GL2.GL_LIGHT0 + i, GL2.GL_DIFFUSE, NOTBLACK, 0);
				gl.glLightfv(GL2.GL_LIGHT0 + i, GL2.GL_SPECULAR, NOTBLACK, 0);
			}
		}
	}

	/**
	 * Writes the RGB bytes of the image file to buf
	 * 
	 * @param string
	 */
	public static void imageToByteBufferRGB(String string, ByteBuffer buf) {
		// buf must have w * h * 3 bytes left; put advances its position, so the caller rewinds or
		// flips it before reading.
		File f = new File(string);
		try {
			BufferedImage b = ImageIO.read(f);
			b = make3ByteCopy(b);
			int w = b.getWidth();
			int h = b.getHeight();
			// Three bytes per pixel, read from the TYPE_3BYTE_BGR copy made above.
			byte[] data = new byte[w * h * 3];
			b.getRaster().getDataElements(0, 0, w, h, data);
			// Copied one byte at a time into buf. On IOException nothing has been written, because
			// the read fails first.
			for (int i = 0; i < data.length; i++) {
				buf.put(data[i]);
			}
			b.flush();
		} catch (IOException e) {
			System.err.println("Image loading failure: " + string);
			e.printStackTrace();
		}
	}

	/**
	 * Writes the RGBA bytes of the image file to buf
	 * 
	 * @param string
	 */
	public static void imageToByteBufferRGBA(String string, ByteBuffer buf) {
		// buf must have w * h * 4 bytes left; its position advances past them.
		File f = new File(string);
		try {
			BufferedImage b = ImageIO.read(f);
			b = makeIntARGBCopy(b);
			int w = b.getWidth();
			int h = b.getHeight();
			// The INT_ARGB copy gives one packed int per pixel, alpha in the top byte and blue in
			// the bottom.
			int[] data = new int[w * h];
			b.getRaster().getDataElements(0, 0, w, h, data);

			for (int i = 0; i < data.length; i++) {
				// Unpacked as R, G, B, A. Example: 0x80FF4020 becomes FF, 40, 20, 80.
				buf.put((byte) ((data[i] & 0x00FF0000) >>> 16));
				buf.put((byte) ((data[i] & 0x0000FF00) >>> 8));
				buf.put((byte) ((data[i] & 0x000000FF)));
				buf.put((byte) ((data[i] & 0xFF000000) >>> 24));
			}
			b.flush();
		} catch (IOException e) {
			System.err.println("Image loading failure: " + string);
			e.printStackTrace();
		}
	}

	public synchronized static void enqueue(Runnable event) {
		// Callable from any thread; the job runs on the next step, where the GL context is
		// current.
		eventQueue.offer(event);
	}

	public synchronized static void enqueueBufferDeletion(final int vboHandle, final String source) {
		// Deletion is deferred to step because GL calls need the current context, which another
		// thread may not have.
		eventQueue.offer(new Runnable() {
			@Override
			public void run() {
				// With DEBUG, a handle that is not a buffer is only reported; without it the
				// delete runs unchecked.
				if (DEBUG && !gl.glIsBuffer(vboHandle)) {
					System.err.println("Warning: Trying to delete something that is not a VBO: " + vboHandle + ", Source: " + source);
				} else {
					gl.glDeleteBuffers(1, new int[]{vboHandle}, 0);
				}
			}
		});
	}

	public synchronized static void enqueueListDeletion(final int listHandle, final String source) {
		// Same deferred pattern as enqueueBufferDeletion, for display lists.
		eventQueue.offer(new Runnable() {
			@Override
			public void run() {
				// With DEBUG, a handle that is not a list is only reported and kept.
				if (DEBUG && !gl.glIsList(listHandle)) {
					System.err.println("Warning: Trying to delete something that is not a Display List: " + listHandle + ", Source: " + source);
				} else {
					gl.glDeleteLists(listHandle, 1);
				}
			}
		});
	}

	public synchronized static void step() {
		// Checked only when assertions are enabled.
		assert gl.getContext().isCurrent();
		// Re-checks after each job, so jobs queued during the drain run in the same step; other
		// threads block on the class lock until the queue is empty.
		while (!eventQueue.isEmpty()) {
			eventQueue.poll().run();
		}
	}

	public static void makeCurrent() {
		// Attempt counter for the log lines.
		int num = 1;
		while (true) { // waits harmlessly until no other thread uses the GL context present
			try {
				// Retries until makeCurrent returns without throwing; each failure logs the count
				// and the stack trace.
				gl.getContext().makeCurrent();
				break; // only breaks if no error is thrown
			} catch (Throwable e) {
				System.out.println("Waiting for makeCurrent: " + num + "...");
				e.printStackTrace();
				num++;
			}
		}
	}

	public static void transformInto(V3D direction) {
		// Turns about -z by the angle Calc.dir gives for the xy part of direction, less 90
		// degrees. Then it tilts about -x by the angle between the horizontal length and z, and
		// mirrors x and y.
		gl.glRotated(Calc.toDeg(Calc.dir(0, 0, direction.x(), direction.y())) - 90, 0, 0, -1);
		gl.glRotated(-Calc.toDeg(Calc.dir(0, 0, Calc.dist(direction.x(), direction.y()), direction.z())) - 90, -1, 0, 0);
		gl.glScalef(-1, -1, 1);
	}
	
	public static void transformTowardsCamera(V3D position) {
		// Moves to the position first, so the rotations below turn about that point.
		gl.glTranslated(position.x(), position.y(), position.z());
		// Same two rotations as transformInto, but aimed from position toward Camera.me.iPos().
		V3D cip = Camera.me.iPos();
		gl.glRotated(Calc.toDeg(Calc.dir(position.x(), position.y(), cip.x(), cip.y())) - 90, 0, 0, -1);
		gl.glRotated(-Calc.toDeg(Calc.dir(0, position.z(), Calc.dist(position.x(), position.y(), cip.x(), cip.y()), cip.z())) - 90, -1, 0, 0);
		gl.glScalef(-1, -1, 1);
	}

	public static void setAmbientLighting(float f) {
		// Changes the shared array in place, which defaultShading also passes to GL later.
		ambientMultiplier = f;
		// Each channel is 0.05 + 0.25 * f: 0 gives 0.05, 1 gives 0.3, 2 gives 0.55; alpha stays 1.
		ambientColor[0] = 0.05f + 0.25f * ambientMultiplier;
		ambientColor[1] = 0.05f + 0.25f * ambientMultiplier;
		ambientColor[2] = 0.05f + 0.25f * ambientMultiplier;
		gl.glLightModelfv(GL2.GL_LIGHT_MODEL_AMBIENT, ambientColor, 0);
	}

	public static FloatBuffer asBuffer(float[] data) {
		// A direct buffer filled from data when the settings force direct buffers; otherwise wrap,
		// which shares the array, so later writes to it show through.
		if (Main.gfxSettings.forceDirectBuffers())
			return GLBuffers.newDirectFloatBuffer(data);
		else
			return FloatBuffer.wrap(data);
	}

	public static IntBuffer asBuffer(int[] data) {
		if (Main.gfxSettings.forceDirectBuffers())
			return GLBuffers.newDirectIntBuffer(data);
		else
			return IntBuffer.wrap(data);
	}

	public static ShortBuffer asBuffer(short[] data) {
		if (Main.gfxSettings.forceDirectBuffers())
			return GLBuffers.newDirectShortBuffer(data);
		else
			return ShortBuffer.wrap(data);
	}

	public static ByteBuffer asBuffer(byte[] data) {
		if (Main.gfxSettings.forceDirectBuffers())
			return GLBuffers.newDirectByteBuffer(data);
		else
			return ByteBuffer.wrap(data);
	}

	public static String[] getAllTextureNames(boolean reloadFolders) {
		// Reloading re-splits the strips and re-uploads every texture; each reloaded frame
		// replaces its old GL texture.
		if (reloadFolders) {
			loadTextures();
		}
		// Names sorted alphabetically, independent of load order.
		String[] textureNames = new String[textures.size()];
		textures.keySet().toArray(textureNames);
		Arrays.sort(textureNames);
		return textureNames;
	}

	public static String[] getHPRFNames() {
		// Names in generateShapes order, matching getHPRF(int).
		String[] result = new String[selectableHPRFs.size()];
		for (int i = 0; i < selectableHPRFs.size(); i++) {
			result[i] = selectableHPRFs.get(i).getName();
		}
		return result;
	}

	public static HPRF getHPRF(String name) {
		// Linear search returning the first mesh with the name, or null when none matches.
		if (name == null)
			return null;
		for (HPRF p: selectableHPRFs) {
			if (p.getName().equals(name)) {
				return p;
			}
		}
		return null;
	}

	public static HPRF getHPRF(int index) {
		// Position in generateShapes order; out of range throws IndexOutOfBoundsException.
		return selectableHPRFs.get(index);
	}

	public static void texDisable(int target) {
		gl.glDisable(target);
	}

	public static void texDisable() {
		gl.glDisable(GL.GL_TEXTURE_2D);
	}

	public static void drawLightningBolt(V3D srcPos, V3D dstPos, double lineWidthMultiplier, int maxN, int amplitude) {
		// Width falls with the summed distance of both ends from the camera. Example: Scene.width
		// 1000, multiplier 1 and distances 10 and 10 give 720 / 20 = 36.
		double width = Scene.width * 0.72 * lineWidthMultiplier / (srcPos.distance(Camera.me.fromPos()) + dstPos.distance(Camera.me.fromPos()));
		// Cast to int with a floor of 1 pixel.
		gl.glLineWidth((int) Math.max(1, width));
		gl.glBegin(GL.GL_LINE_STRIP);
		gl.glVertex3dv(srcPos.p, 0);
		for (int n = 1; n < maxN; n++) {
			// Jitter tapers from the middle toward the ends; maxN / 2 in the divisor is integer
			// division. Example: maxN 4 and amplitude 10 give 5, 10 and 5 for n 1, 2 and 3.
			final double rand = amplitude * (1 - Math.abs(n - maxN / 2d) / (maxN / 2));
			// The point n / maxN of the way from srcPos to dstPos.
			final double x = srcPos.x() * (1 - (double) n / maxN) + dstPos.x() * (double) n / (double) maxN;
			final double y = srcPos.y() * (1 - (double) n / maxN) + dstPos.y() * (double) n / (double) maxN;
			final double z = srcPos.z() * (1 - (double) n / maxN) + dstPos.z() * (double) n / (double) maxN;
			// Two independently jittered vertices per step, each within plus or minus rand / 2 on
			// every axis.
			gl.glVertex3d(x + (Math.random() - .5) * rand, y + (Math.random() - .5) * rand, z + (Math.random() - .5) * rand);
			gl.glVertex3d(x + (Math.random() - .5) * rand, y + (Math.random() - .5) * rand, z + (Math.random() - .5) * rand);
		}
		gl.glVertex3dv(dstPos.p, 0);
		gl.glEnd();
		// Restores the default width set by loadDefaults.
		gl.glLineWidth(1);
	}

	public static void drawHexShield(V3D center, float hAngle, float vAngle, float scale, int hGons, int vGons, float hHexSize, float vHexSize, float hHexSepRads, float vHexSepRads, boolean flip) {
		// The push here and the pop at the end keep the caller's matrix.
		gl.glPushMatrix();
		gl.glTranslated(center.x(), center.y(), center.z());
		gl.glScalef(scale, scale, scale);
		// radians to degrees
		gl.glRotatef(hAngle * 57.29578f, 0, 0, -1);
		// 57.29578 converts radians to degrees; subtracting pi / 2 from vAngle tilts the shield
		// about -y.
		gl.glRotatef((vAngle - 1.5707964f) * 57.29578f, 0, -1, 0);
		// A quarter turn about -z before the hexes are laid out.
		gl.glRotatef(90, 0, 0, -1);
		// Requires the constructor to have run, since each hex is drawn with unitHexagon.
		drawHexShield(hGons, vGons, hHexSize, vHexSize, hHexSepRads, vHexSepRads, flip);
		gl.glPopMatrix();
	}

	public static void drawHexShield(int hGons, int vGons, float hHexSizeRads, float vHexSizeRads, float hHexSepRads, float vHexSepRads, boolean flip) {
		// Row step beyond the hex size itself, vHexSizeRads / 2 * (1 + 0.577), about 0.789 *
		// vHexSizeRads.
		float xm = vHexSizeRads / 2 * (1 + 1 / (float) Math.tan((float) (Math.PI / 3)));
		// Half-chords on the unit sphere, used as the x and y scale of the unit hexagon.
		final float hSize = Calc.fastSin(hHexSizeRads / 2);
		final float vSize = Calc.fastSin(vHexSizeRads / 2);
		// Do not center
		for (int y = -vGons; y <= vGons; y++) {
			// Each row turns about -x by y times the row step plus separation, measured from the
			// shield's center.
			gl.glPushMatrix();
			// y direction moves 3/4ths y radius
			gl.glRotatef(y * (vHexSepRads + xm) * 57.29578f, -1, 0, 0);
			// Rows narrow by |y| / 2 on each side, integer division. Example: hGons 4 gives x
			// -4..4 for rows 0 and plus or minus 1, and -3..3 for rows plus or minus 2.
			for (int x = -hGons + Math.abs(y) / 2; x <= hGons - Math.abs(y) / 2; x++) {
				float xAdd;
				// In rows where Calc.cyclic(y, 2) is 1, x = 0 is skipped and the others shift half
				// a step toward the center, offsetting the row from its neighbors.
				if (Calc.cyclic(y, 2) == 1) {
					if (x == 0) {
						continue;
					}
					xAdd = -Math.signum(x) * 0.5f;
				} else {
					xAdd = 0;
				}
				gl.glPushMatrix();
				// Turns about -y by the column's angle, hex size plus separation per step.
				gl.glRotatef((x + xAdd) * (hHexSepRads + hHexSizeRads) * 57.29578f, 0, -1, 0);
				// Moves out to the sphere surface at radius 1 along local z.
				gl.glTranslatef(0, 0, 1);
				// A z scale of -1 with flip mirrors the hexagon's facing.
				gl.glScalef(hSize, vSize, flip ? -1 : 1);
				unitHexagon.render();
				gl.glPopMatrix();
			}
			gl.glPopMatrix();
		}
	}

	public static void enableStencilMode(int mode) {
		// Only STENCIL_WRITE_ONCE is known; other values are logged and change nothing.
		if (mode == STENCIL_WRITE_ONCE) {
			gl.glClearStencil(0);
			gl.glClear(GL.GL_STENCIL_BUFFER_BIT);
			gl.glEnable(GL.GL_STENCIL_TEST);
			// Passes only where the stencil is not 1, so each pixel is drawn once until the next
			// clear.
			gl.glStencilFunc(GL.GL_NOTEQUAL, 1, 255);
			// Writes 1 where the depth test also passes; pixels failing stencil or depth keep
			// their value.
			gl.glStencilOp(GL.GL_KEEP, GL.GL_KEEP, GL.GL_REPLACE);
		} else {
			// The stencil test stays as it was.
			System.err.println("Unknown stencil mode: " + mode);
		}
	}

	public static void disableStencilMode() {
		// Stencil values stay in the buffer until the next enableStencilMode clears them.
		gl.glDisable(GL.GL_STENCIL_TEST);
	}
	
	public static String getBufferedImageTypeString(int type) {
		// Readable names for log messages; unlisted codes return UNKNOWN.
		if (type == BufferedImage.TYPE_3BYTE_BGR)
			return "TYPE_3BYTE_BGR";
		if (type == BufferedImage.TYPE_4BYTE_ABGR)
			return "TYPE_4BYTE_ABGR";
		if (type == BufferedImage.TYPE_4BYTE_ABGR_PRE)
			return "TYPE_4BYTE_ABGR_PRE";
		if (type == BufferedImage.TYPE_BYTE_BINARY)
			return "TYPE_BYTE_BINARY";
		if (type == BufferedImage.TYPE_BYTE_GRAY)
			return "TYPE_BYTE_GRAY";
		if (type == BufferedImage.TYPE_BYTE_INDEXED)
			return "TYPE_BYTE_INDEXED";
		if (type == BufferedImage.TYPE_CUSTOM)
			return "TYPE_CUSTOM";
		if (type == BufferedImage.TYPE_INT_ARGB)
			return "TYPE_INT_ARGB";
		if (type == BufferedImage.TYPE_INT_ARGB_PRE)
			return "TYPE_INT_ARGB_PRE";
		if (type == BufferedImage.TYPE_INT_BGR)
			return "TYPE_INT_BGR";
		if (type == BufferedImage.TYPE_INT_RGB)
			return "TYPE_INT_RGB";
		if (type == BufferedImage.TYPE_USHORT_555_RGB)
			return "TYPE_USHORT_555_RGB";
		if (type == BufferedImage.TYPE_USHORT_565_RGB)
			return "TYPE_USHORT_565_RGB";
		if (type == BufferedImage.TYPE_USHORT_GRAY)
			return "TYPE_USHORT_GRAY";
		return "UNKNOWN";
	}

	public static int loadShader(String vFname, String fFname) {
		final GL2 gl = GFX.gl;
		BufferedReader brv = null;
		BufferedReader brf = null;
		try {
			// Both shader objects are created before the sources are read.
			int vertShader = gl.glCreateShader(GL2.GL_VERTEX_SHADER);
			int fragShader = gl.glCreateShader(GL2.GL_FRAGMENT_SHADER);
			// Lines are joined with newline, so line-based source such as preprocessor lines keeps
			// its structure.
			brv = new BufferedReader(new FileReader(vFname));
			String vsrc = "";
			String line;
			while ((line = brv.readLine()) != null) {
				vsrc += line + "\n";
			}
			// The length passed is the number of Java chars in the source.
			gl.glShaderSource(vertShader, 1, new String[] {vsrc}, new int[] {vsrc.length()}, 0);
			gl.glCompileShader(vertShader);
			brf = new BufferedReader(new FileReader(fFname));
			String fsrc = "";
			while ((line = brf.readLine()) != null) {
				fsrc += line + "\n";
			}
			gl.glShaderSource(fragShader, 1, new String[] {fsrc}, new int[] {fsrc.length()}, 0);
			gl.glCompileShader(fragShader);
			int shaderprogram = gl.glCreateProgram();
			gl.glAttachShader(shaderprogram, vertShader);
			gl.glAttachShader(shaderprogram, fragShader);
			// Compile errors are not checked on their own; a shader that failed to compile makes
			// the link fail, which is checked below.
			gl.glLinkProgram(shaderprogram);
			gl.glValidateProgram(shaderprogram);
			// Deleting after the link is allowed: GL keeps the shaders while they stay attached to
			// the program.
			gl.glDeleteShader(fragShader);
			gl.glDeleteShader(vertShader);
			int[] status = new int[1];
			// A failed link throws GLException with the program's info log.
			gl.glGetProgramiv(shaderprogram, GL2.GL_LINK_STATUS, status, 0);
			if (status[0] != GL2.GL_TRUE) {
				StringBuilder sb = new StringBuilder();
				int[] maxLength = new int[1];
				gl.glGetProgramiv(shaderprogram, GL2.GL_INFO_LOG_LENGTH, maxLength, 0);
				final int size = maxLength[0];
				sb.append("Program link error: ").append("\n");
				if (size > 0) {
					ByteBuffer byteBuffer = ByteBuffer.allocate(size);
					IntBuffer none = IntBuffer.allocate(1);
					gl.glGetProgramInfoLog(shaderprogram, size, none, byteBuffer);
					byte[] array = byteBuffer.array();
					// Stops one byte before the end, leaving out the last byte of the log, its
					// terminating NUL.
					for (int i = 0; i < array.length - 1; i++) {
						final byte b = array[i];
						sb.append((char) b);
					}
				} else {
					sb.append("Unknown");
				}
				// The GLException propagates to the caller; the readers are still closed in
				// finally.
				throw new GLException(sb.toString());
			}
			return shaderprogram;
		} catch (IOException e) {
			// A missing or unreadable source file is printed, and the method then returns 0.
			e.printStackTrace();
		} finally {
			// Closing errors are ignored; both readers are tried independently.
			try {
				if (brf != null)
					brf.close();
			} catch (IOException ex) {
			}
			try {
				if (brv != null)
					brv.close();
			} catch (IOException ex) {
			}
		}
		// Reached only after an IOException; 0 is not a valid program name.
		return 0;
	}
}
