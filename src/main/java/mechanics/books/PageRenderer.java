/*
 * Draws one book page into a square paper space of 512 units and loads page images; subclasses
 * named in a layout file can override either step. renderPage draws the paper background and then,
 * depending on its flags, either a spinning rainbow ring while the image loads or the page image
 * combined with the paper texture, followed by wrapped text. It pushes the matrix on entry, pops
 * it on exit and resets blending to NORMAL, so callers see no change in transform or blend state.
 */
package mechanics.books;

import com.jogamp.opengl.GL2;

import graphics.BlendMode;
import graphics.GFX;
import graphics.GLTextRenderer;
import graphics.ImmediateModeWrapper;
import graphics.Tex;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.imageio.ImageIO;

import util.Calc;
import util.Compass;

/**
 * Handles rendering for book pages.
 */
public class PageRenderer {
	/**
	 * Looked up by renderer class before any new instance is made.
	 */
	private static HashMap<Class<? extends PageRenderer>, PageRenderer> instances = new HashMap<>();
	
	/** Return a PageRenderer instance of the given subclass type */
	public static PageRenderer instance(Class<? extends PageRenderer> type) throws InstantiationException, IllegalAccessException {
		// If no instance is found, a new one is built with the class's no-argument constructor,
		// whose errors reach the caller.
		PageRenderer pr = instances.get(type);
		if(pr == null) {
			pr = type.newInstance();
		}
		return pr;
	}
	
	/** Return the PageRenderer instance of the base class type */
	public static PageRenderer instance() {
		PageRenderer pr = instances.get(PageRenderer.class);
		if(pr == null) {
			pr = new PageRenderer();
		}
		return pr;
	}
	
	/** Render a page to the GL2 context, pageImage can be null.. */
	public void renderPage(GL2 gl, Page p, Tex pageImage, float secondaryScale, boolean pageImageLoaded, boolean hasPage, boolean highlighted, int w, int h, long time) {
		gl.glPushMatrix();
		
		Page.Type type = p.getType();
		BlendMode.NORMAL.set();
		// Unhighlighted pages are drawn at half alpha.
		if(highlighted) {
			gl.glColor3f(1, 1, 1);
		} else {
			gl.glColor4f(1, 1, 1, 0.5f);
		}
		String bgTextureName = type.texture;
		// Pages marked as missing use the torn variant of the paper, e.g. "bookPaperTorn".
		if(!hasPage) {
			bgTextureName += "Torn";
		}
		Tex bgTexture = GFX.tex(bgTextureName);
		if(bgTexture == null) {
			System.err.println("Warning: Page background "+bgTextureName+" does not exist.");
		}
		// Scale paper to size, draw background
		float sx = w / 512f, sy = h / 512f;
		// Stretches the 512-unit paper to w by h; e.g. w=256 gives sx=0.5.
		GFX.drawTexture(bgTexture, 0, 0, 0, 0, 3, sx, sy, 0);
		// Image
		if(!pageImageLoaded) {
			gl.glTranslatef(w/2, h/2, 0);
			// ft cycles from 0 to 1 every 30 time units; e.g. time 45 gives 0.5.
			float ft = (time % 30)/30f;
			ImmediateModeWrapper wrapper = new ImmediateModeWrapper(GL2.GL_TRIANGLE_STRIP, false, true, false, false, false);
			// 31 steps so the last pair repeats the first angle and closes the ring; the hue
			// offset ft makes the colours rotate over time.
			for(int i = 0; i <= 30; i++) {
				float fi = (float) i / 30f;
				float angle = (float) (Math.PI*2)*fi;
				float phase = (ft+fi)%1;
				int color = Color.HSBtoRGB(phase, 1, 1);
				wrapper.glColor4fv(Calc.toFloat(color), 0);
				float cos = Calc.fastCos(angle);
				float sin = Calc.fastSin(angle);
				float innerRadius = 12;
				float outerRadius = 20;
				wrapper.glVertex2f(cos*innerRadius, sin*innerRadius);
				wrapper.glVertex2f(cos*outerRadius, sin*outerRadius);
			}
			wrapper.end();
		} else if(hasPage) {
			// Image content
			int txtXOffset=type.txtXOffset, txtYOffset=type.txtYOffset, imgXOffset=type.imgXOffset, imgYOffset=type.imgYOffset;
			// Texture 1 is the blueprint/paperclip
			if(pageImage != null) {
				type.bm.set(); // multiply paperclip, add blueprint
				// e.g. a BLUEPRINT page not highlighted gets 0.85 * 0.5 = 0.425.
				float alpha = type.intensity*(highlighted ? 1 : 0.5f);
				gl.glColor4f(alpha, alpha, alpha, alpha);
				// Uniform scale by width only, unlike the background, so the image keeps its
				// aspect ratio.
				gl.glScalef(w/512f, w/512f, 1f);
				float imgScale = p.getScale()*secondaryScale;
				
				pageImage.enable(0);
				
				// Unit 1 holds the paper texture; the combine mode below multiplies unit 0's
				// result, both colour and alpha, by the paper's alpha.
				gl.glActiveTexture(GL2.GL_TEXTURE1);
				
				GFX.tex(type.texture).enable(0);
				gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_COMBINE);
				gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_COMBINE_RGB, GL2.GL_MODULATE);
				
				gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_SOURCE0_RGB, GL2.GL_PREVIOUS);
				gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_OPERAND0_RGB, GL2.GL_SRC_COLOR);
	
				gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_SOURCE1_RGB, GL2.GL_TEXTURE1);
				gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_OPERAND1_RGB, GL2.GL_SRC_ALPHA);
				
				gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_COMBINE_ALPHA, GL2.GL_MODULATE);
				gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_SOURCE0_ALPHA, GL2.GL_PREVIOUS);
				gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_OPERAND0_ALPHA, GL2.GL_SRC_ALPHA);

				gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_SOURCE1_ALPHA, GL2.GL_TEXTURE1);
				gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_OPERAND1_ALPHA, GL2.GL_SRC_ALPHA);
				
				// Paper coordinates are the vertex positions divided by 512, so the paper on unit
				// 1 lines up with the background; e.g. SKETCHPAPER's imgXOffset of 75 gives
				// 75/512.
				float tx0 = imgXOffset / 512f;
				float ty0 = imgYOffset / 512f; 
				float tx1 = (imgXOffset + pageImage.width * imgScale) / 512f;
				float ty1 = (imgYOffset + pageImage.height * imgScale) / 512f; 

				gl.glBegin(GL2.GL_TRIANGLE_STRIP);

				gl.glMultiTexCoord2f(GL2.GL_TEXTURE0, 0, 0);
				gl.glMultiTexCoord2f(GL2.GL_TEXTURE1, tx0, ty0);
				gl.glVertex2f(imgXOffset, imgYOffset);

				gl.glMultiTexCoord2f(GL2.GL_TEXTURE0, pageImage.xMult, 0);
				gl.glMultiTexCoord2f(GL2.GL_TEXTURE1, tx1, ty0);
				gl.glVertex2f(imgXOffset + pageImage.width * imgScale, imgYOffset);

				gl.glMultiTexCoord2f(GL2.GL_TEXTURE0, 0, pageImage.yMult);
				gl.glMultiTexCoord2f(GL2.GL_TEXTURE1, tx0, ty1);
				gl.glVertex2f(imgXOffset, imgYOffset + pageImage.height * imgScale);

				gl.glMultiTexCoord2f(GL2.GL_TEXTURE0, pageImage.xMult, pageImage.yMult);
				gl.glMultiTexCoord2f(GL2.GL_TEXTURE1, tx1, ty1);
				gl.glVertex2f(imgXOffset + pageImage.width * imgScale, imgYOffset + pageImage.height * imgScale);

				gl.glEnd();
				GFX.tex(type.texture).disable();
				// Restores the environment mode and unit 0 after disabling the paper texture on
				// unit 1, so later draws use only one texture.
				gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_MODULATE);
				gl.glActiveTexture(GL2.GL_TEXTURE0);
				pageImage.disable();
			}
			if(p.getText() != null) {
				BlendMode.NORMAL.set();
				// Text
				GLTextRenderer font = GFX.gfx.polyglott32;
				float fontScale = 0.6f;
				font.setColor(type.textColor);
				font.begin();
				// Wrap width in unscaled font units; e.g. txtXOffset 32 gives 448 / 0.6, about
				// 746.7.
				String[] lines = font.split(p.getText(), (512 - 2 * txtXOffset) / fontScale);
				// The first line starts half a line below the top margin, at the same 0.6 scale
				// used for wrapping.
				font.draw(lines, txtXOffset, 512 - txtYOffset - font.getLineHeight() / 2f, Compass.SOUTHWEST, 0.6f);
				font.end();
			}
		}
		gl.glPopMatrix();
		BlendMode.NORMAL.set();
	}

	/** Read a image file to a BufferedImage. */
	public BufferedImage readImage(final File file) throws IOException {
		// ImageIO.read returns null when no reader accepts the file.
		return ImageIO.read(file);
	}

}
