/*
 * Draws a bestiary page over the base page render. It scales to a 512-unit square, centres on
 * (256,256), and draws the element's electron shells as rings of dots; when the page's "Filled"
 * global key is set, it adds a glowing electron fill. It then stamps the element's symbol in the
 * corner chosen by the aux orientation digit. getElement and getOrientation parse the page aux.
 * The static helpers drawOutline and renderBlobFill place dot j of n on a shell at angle π/2 +
 * 2πj/n with y negated, so all three drawing passes line up.
 */
package mechanics.books;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;

import graphics.BlendMode;
import graphics.GFX;
import graphics.Tex;

import mechanics.GlobalKeys;

import util.Calc;
import util.Element;

/**
 * A {@link PageRenderer} for bestiaries. All bestiaries have an aux that looks like
 * "[Chemical symbol]:[Orientation digit]", where the orientation digit places the symbol
 * at the top right (0), top left (1), bottom left (2) or bottom right (3).
 * (See {@link #getOrientation} and {@link #getElement}.)
 */
public class BestiaryPageRenderer extends PageRenderer {
	
	public static final String BESTIARY_BOOK_KEY = "Bestiary";
	public static final float R_BASE = 112;
	public static final float R_OUTER = 144;
	
	public BestiaryPageRenderer() {
		
	}
	
	@Override
	public void renderPage(GL2 gl, Page p, Tex pageImage, float secondaryScale, boolean pageImageLoaded,
			boolean hasPage, boolean highlighted, int w, int h, long time) {
		// The base page is always drawn first; without a page nothing else is added.
		super.renderPage(gl, p, pageImage, secondaryScale, pageImageLoaded, hasPage, highlighted, w, h, time);
		if (!hasPage)
			return;
		
		// The default (hard-coded) pageImage will be drawn before all of this
		Element e = getElement(p);
		int orientation = getOrientation(p);
		int[] orbitalConfig = e.getElectronConfigurationByOrbitals();
		int[] config = e.getElectronConfigurationByShell();
		
		gl.glPushMatrix();
		// From here on, drawing uses 512x512 units whatever the page size, e.g. w=256 halves every
		// x coordinate.
		gl.glScalef(w/512F, h/512F, 1);
		
		final float rBase = 112;
		final float rOuter = 144;
		gl.glPushMatrix();
		gl.glTranslatef(256, 256, 0);
		
		// For w=512 the detail multiplier is .25, so the innermost ring (r=112) gets 28 line
		// segments.
		drawOutline(gl, config, rBase, rOuter,
				w*.25F/512F, BlendMode.MIN_RGB, GFX.WHITE,
				GFX.tex("bestiaryLineGradient"), 1.5F,
				GFX.tex("bestiaryCircleOutline"), 16);
		// A global key named after the page key plus "Filled" switches to a brighter dot colour,
		// larger dots and the blob fill.
		boolean pageFilled = GlobalKeys.hasKey(p.getKey() + "Filled");
		float[] dark = Calc.toFloat(pageFilled ? 0xAAAA20 : 0x4A3800);
		
		// Draw the shell dots
		for (int i = 0; i < config.length; i ++) {
			// Shells are spaced rOuter/config.length apart, e.g. three shells sit at radii 112,
			// 160 and 208.
			float r = rBase + rOuter/config.length*i;
			int n = config[i];
			assert config[i] > 0;
			for (int j = 0; j < n; j ++) {
				float a = (float) Math.PI / 2 + (j * 2*(float) Math.PI / n);
				// t is lowest at j=0 and peaks opposite it, e.g. for n=4: j=0 gives .6, j=1 .7,
				// j=2 1, j=3 .7.
				float t = .6F + .4F * (float)Math.pow(1 - Math.abs(2F*j/n - 1), 2);
				float xx = Calc.fastCos(a), yy = -Calc.fastSin(a);
				if (highlighted) {
					BlendMode.MAX_RGB.set();
					gl.glColor4f(.99F, .95F, .92F, 1);
					// Highlighted pages get a rotated glow sprite under each dot, cycling through
					// three frames by (i+j)%3.
					GFX.drawTexture(GFX.tex("bestiaryCircleCenter2"), (i+j)%3, xx*r, yy*r, 0, -1, 1.125F, 1.125F, a*3.0F);
				}
				BlendMode.NORMAL.set();
				// Dot opacity follows t, scaled by .86 and halved when not highlighted; the colour
				// array's fourth entry is overwritten per dot.
				dark[3] = t*.86F;
				if (!highlighted)
					dark[3] /= 2;
				gl.glColor4fv(dark, 0);
				float s = pageFilled ? 1.1F : .75F;
				GFX.drawTexture(GFX.tex("bestiaryCircleCenter"), Calc.cyclic(2-j + 2*i, 3), xx*r, yy*r, 0, -1, s, s, 0);
			}
		}
		
		// Blob fill
		if (pageFilled) {
			// The fill covers every electron in the orbital configuration.
			int n = Calc.sum(orbitalConfig);
			renderBlobFill(gl, config, orbitalConfig, n, rBase, rOuter, 1, 0, time);
		}
		
		// Drops the centre translation so the symbol is placed in page corners of the 512 space.
		gl.glPopMatrix();
		
		
		String symbolTextureName = "sym" + e.symbol;
		Tex symbol = GFX.tex(symbolTextureName);
		// A missing symbol texture only skips the symbol; the outer matrix is still popped below.
		if (symbol == null)
			System.err.println("Warning: Symbol " + symbolTextureName + " does not exist.");
		else {
			BlendMode.MIN_RGB.set();
			gl.glPushMatrix();
			
			// Corners are 64 units in from the edges; any orientation other than 0, 1 or 2 falls
			// to bottom right.
			if (orientation == 0) gl.glTranslatef(448, 64, 0);
			else if (orientation == 1) gl.glTranslatef(64, 64, 0);
			else if (orientation == 2) gl.glTranslatef(64, 448, 0);
			else gl.glTranslatef(448, 448, 0);
			// Tilts the symbol by 7.5 - 5*orientation degrees: 7.5, 2.5, -2.5 and -7.5 for
			// orientations 0 to 3.
			gl.glRotatef(7.5F - orientation*5, 0, 0, -1);
			gl.glColor3f(1, 1, 1);
			symbol.enable(0);
			gl.glActiveTexture(GL.GL_TEXTURE1);
			GFX.tex("bestiarySymbolNoise").enable(0);
			// The combiner sets RGB = noise*symbolAlpha + primaryColour*(1-symbolAlpha), so the
			// noise shows only through the symbol's shape, while alpha comes from the primary
			// colour alone.
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_COMBINE);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_COMBINE_RGB, GL2.GL_INTERPOLATE);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_SOURCE0_RGB, GL.GL_TEXTURE1);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_OPERAND0_RGB, GL.GL_SRC_COLOR);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_SOURCE1_RGB, GL2.GL_PRIMARY_COLOR);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_OPERAND1_RGB, GL.GL_SRC_COLOR);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_SOURCE2_RGB, GL.GL_TEXTURE0);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_OPERAND2_RGB, GL.GL_SRC_ALPHA);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_COMBINE_ALPHA, GL.GL_REPLACE);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_SOURCE0_ALPHA, GL2.GL_PRIMARY_COLOR);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_OPERAND0_ALPHA, GL.GL_SRC_ALPHA);
			// A 64x64 quad centred on the corner point, with both texture units sharing the same
			// coordinates.
			gl.glBegin(GL.GL_TRIANGLE_STRIP);
				gl.glMultiTexCoord2f(GL.GL_TEXTURE0, 0, 0);
				gl.glMultiTexCoord2f(GL.GL_TEXTURE1, 0, 0);
				gl.glVertex2f(-32, -32);
				gl.glMultiTexCoord2f(GL.GL_TEXTURE0, 1, 0);
				gl.glMultiTexCoord2f(GL.GL_TEXTURE1, 1, 0);
				gl.glVertex2f(32, -32);
				gl.glMultiTexCoord2f(GL.GL_TEXTURE0, 0, 1);
				gl.glMultiTexCoord2f(GL.GL_TEXTURE1, 0, 1);
				gl.glVertex2f(-32, 32);
				gl.glMultiTexCoord2f(GL.GL_TEXTURE0, 1, 1);
				gl.glMultiTexCoord2f(GL.GL_TEXTURE1, 1, 1);
				gl.glVertex2f(32, 32);
			gl.glEnd();
			GFX.tex("grayNoise").disable();
			// Restores modulate mode and unit 0 so later texturing behaves normally.
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_MODULATE);
			gl.glActiveTexture(GL.GL_TEXTURE0);
			symbol.disable();
			
			gl.glPopMatrix();
		}
		gl.glPopMatrix();
		
		BlendMode.NORMAL.set();
	}
	
	
	
	
	
	
	
	
	
	
	/**
	 * @param glowScale Allows you to change the size of each individual dot.
	 * @param lastGlowAdder   Added to the opacity of the last 'glow' texture.
	 * @param time The amount of time since some arbitrary starting point.
	 */
	public static void renderBlobFill(GL2 gl, int[] shellConfig, int[] orbitalConfig, int fill, float rBase, float rOuter, float glowScale, float lastGlowAdder, long time) {
		// Spacing between shells, matching the rings drawn by drawOutline.
		final float rMult = rOuter / shellConfig.length;
		BlendMode.ADD_ALL.set();
		{
			// Orbitals sharing a shell continue from the next free slot instead of redrawing the
			// same dots.
			int[] shellFill = new int[shellConfig.length]; // Tracks what spots have been filled (one counter per electron shell)
			int currentFill = 0;
			int orbitalIndex = 0; // Index into orbitalConfig and Element.orbitalOrder
			Tex glowTex = GFX.tex("alphaCircle64");
			// Phase cycles from 0 to 1 every 125 time units; each dot adds .1 so neighbouring dots
			// pulse out of step.
			float phase = time % 125L / 125F; // Phase of the pulsing glow
			// Walks Element.orbitalOrder in order, with orbitalConfig indexed in parallel; fill
			// must not exceed the sum of orbitalConfig.
			while (currentFill < fill) {
				Element.OrbitalSet orb = Element.orbitalOrder[orbitalIndex];
				int shellIndex = orb.getShellIndex();
				float r = rBase + (rMult * shellIndex);
				int n = shellConfig[shellIndex];
				assert shellConfig[shellIndex] > 0;
				// Clamps to the electrons still needed, e.g. an orbital of 6 with 2 left to fill
				// draws only 2.
				int amount = Math.min(orbitalConfig[orbitalIndex], fill - currentFill);
				for (int j = shellFill[shellIndex]; j < shellFill[shellIndex]+amount; j ++) {
					// Base opacity swings between .15 and .45.
					float alpha = .3F + 0.15F * Calc.fastSin(2 * (float) Math.PI * phase);
					// Only the final dot receives lastGlowAdder, capped at full opacity.
					if (currentFill == fill-1)
						alpha = Math.min(1F, alpha+lastGlowAdder);
					gl.glColor4f(1, 1, 0, alpha);
					float a = (float) Math.PI / 2 + (j * 2*(float) Math.PI / n);
					float xx = Calc.fastCos(a), yy = -Calc.fastSin(a);
					GFX.drawTexture(glowTex, 0, r*xx, r*yy, 0, -1, glowScale, glowScale, 0);
					phase += .1F; currentFill ++;
				}
				shellFill[shellIndex] += amount;
				orbitalIndex ++;
			}
		}
		
		BlendMode.NORMAL.set();
	}
	
	
	
	
	
	
	
	
	/**
	 * Draws each shell as a textured ring, then a circle sprite at every dot position; the stencil
	 * pass keeps ring lines from crossing under the dots.
	 */
	public static void drawOutline(GL2 gl, int[] config, float rBase, float rOuter, float detailMultiplier, BlendMode bm, float[] color, Tex lineTexture, float lineRadius, Tex circleTexture, float circleRadius) {
		final float rMult = rOuter / config.length;
		{
			// Clears any stencil content the caller had, since this pass claims the whole buffer.
			gl.glClear(GL.GL_STENCIL_BUFFER_BIT);
			gl.glEnable(GL.GL_STENCIL_TEST);
			// Colour writes are masked and only fully opaque texels pass, so the stencil sprites
			// mark 1 in the stencil without drawing anything.
			gl.glColorMask(false, false, false, false);
			gl.glColor3f(1, 1, 1);
			gl.glEnable(GL2.GL_ALPHA_TEST);
			gl.glAlphaFunc(GL.GL_GEQUAL, 1);
			gl.glStencilFunc(GL.GL_ALWAYS, 1, -1);
			gl.glStencilOp(GL.GL_KEEP, GL.GL_KEEP, GL.GL_REPLACE);
			// Stencil test to prevent line cross
			for (int i = 0; i < config.length; i ++) {
				float r = rBase + rMult*i;
				int n = config[i];
				assert config[i] > 0;
				for (int j = 0; j < n; j ++) {
					float a = (float) Math.PI / 2 + (j * 2*(float) Math.PI / n);
					float xx = Calc.fastCos(a), yy = -Calc.fastSin(a);
					// Stencil sprites use .85 of the circle sprite's scale, e.g. circleRadius 16
					// gives .85 against 1.
					GFX.drawTexture(GFX.tex("bestiaryCircleStencil"), 0, xx*r, yy*r, 0, -1, .85F*circleRadius/16, .85F*circleRadius/16, 0);
				}
			}
			gl.glDisable(GL2.GL_ALPHA_TEST);
			gl.glColorMask(true, true, true, true);
			// Lines draw only where no stencil sprite marked 1, so they stop just short of each
			// dot.
			gl.glStencilFunc(GL.GL_NOTEQUAL, 1, -1);
			gl.glStencilOp(GL.GL_KEEP, GL.GL_KEEP, GL.GL_KEEP);
			bm.set();
			gl.glColor4fv(color, 0);
			lineTexture.enable(0);
			// Draw lines in a circle around the outline
			for (int i = 0; i < config.length; i ++) {
				float x = 0; // Toggles between 0 and 1; this is the texture coordinate
				float r = rBase + rMult*i;
				// Segment count grows with radius and never drops below 6.
				int n = Math.max(6, (int)(r*detailMultiplier));
				gl.glBegin(GL2.GL_TRIANGLE_STRIP);
					// Start at +X
					for (int j = 0; j <= n; j ++) {
						float a = j * 2*(float) Math.PI / n;
						float xx = Calc.fastCos(a), yy = -Calc.fastSin(a);
						gl.glTexCoord2f(x*lineTexture.xMult, 0);
						gl.glVertex2f(xx*(r-lineRadius), yy*(r-lineRadius));
						gl.glTexCoord2f(x*lineTexture.xMult, lineTexture.yMult);
						gl.glVertex2f(xx*(r+lineRadius), yy*(r+lineRadius));
						// Alternates the texture coordinate between 0 and 1 on each step, tiling
						// the line texture around the ring.
						x = 1-x;
					}
				gl.glEnd();
			}
			lineTexture.disable();
			gl.glDisable(GL.GL_STENCIL_TEST);
		}
		
		// Draw circles
		{
			for (int i = 0; i < config.length; i ++) {
				float r = rBase + rMult*i;
				
				int n = config[i];
				assert config[i] > 0;
				for (int j = 0; j < n; j ++) {
					float a = (float) Math.PI / 2 + (j * 2*(float) Math.PI / n);
					float xx = Calc.fastCos(a), yy = -Calc.fastSin(a);
					// Cycles through the circle texture's frames by (i+j).
					GFX.drawTexture(circleTexture, (i+j)%circleTexture.length, xx*r, yy*r, 0, -1, circleRadius/16, circleRadius/16, 0);
				}
			}
		}
		
		BlendMode.NORMAL.set();
	}
	
	
	
	
	
	
	
	

	
	
	/**
	 * Returns the digit after the first colon, e.g. "Fe:1" gives 1; with no aux or no colon it
	 * falls back to 3.
	 */
	public static int getOrientation(Page p) {
		if (p.aux == null) {
			System.err.println("Warning: Bestiary page " + p.image + " did not declare aux");
			return 3;
		}
		int colonPos = p.aux.indexOf(':');
		if (colonPos == -1)
			return 3;
		return p.aux.charAt(colonPos+1) - '0';
	}
	
	/**
	 * Looks up the text before the first colon, or the whole aux if there is none, as an element
	 * symbol; returns null with a warning for a missing aux or an unknown symbol.
	 */
	public static Element getElement(Page p) {
		if (p.aux == null) {
			System.err.println("Warning: Bestiary page " + p.image + " did not declare aux");
			return null;
		}
		int splitPos = p.aux.indexOf(':');
		if (splitPos == -1)
			splitPos = p.aux.length();
		String elementName = p.aux.substring(0, splitPos);
		Element e = Element.elementBySymbol.get(elementName);
		if (e == null) {
			System.err.println("Warning: No such element: " + elementName);
			return null;
		}
		return e;
	}
	
	
}
