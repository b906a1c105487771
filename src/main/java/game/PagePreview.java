/*
 * Shows a book page preview that slides in from the right edge of the screen, fading in over
 * fadeTime steps. After despawn, it fades back out and destroys itself once fade reaches 0. render
 * draws the page through the page's own renderer at a third of the screen height, with an optional
 * glow and an electron blob fill for the element.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.particles.Particle;

import graphics.BlendMode;
import graphics.GFX;

import main.Scene;

import mechanics.books.BestiaryPageRenderer;
import mechanics.books.Book;
import mechanics.books.BookCollection;
import mechanics.books.Page;

import util.Element;
import util.V3D;

public class PagePreview extends Entity implements Particle {

	int fadeTime = 15;
	float fade = 0;
	boolean despawning = false;
	final Book book;
	final Page page;
	final Element element;
	public int fill;
	public float lastGlowAdder = 0;
	
	public PagePreview(Book book, Page page, Element element) {
		super(new V3D(), Integer.MIN_VALUE + 9);
		this.book = book;
		this.page = page;
		this.element = element;
		this.tex = GFX.tex(BookCollection.getPagePreviewTextureName(book, page));
		Audio.play("paper2", null, 0.45, null, 1);
		fill = 0;
	}
	
	/**
	 * The despawning flag makes repeat calls harmless, so the closing sound plays once.
	 */
	public void despawn() {
		if(!despawning) {
			despawning = true;
			Audio.play("paper1", null, 0.45, null, 1);
		}
	}
	
	public float glow = 0;
	
	@Override
	public void step() {
		super.step();
		
		if(despawning) {
			fade -= 1f/fadeTime;
			if(fade <= 0) {
				destroy();
			}
		} else if(fade < 1) {
			fade += 1f/fadeTime;
			if(fade >= 1) {
				fade = 1;
			}
		}
	}
	
	public void render() {
		GL2 gl = GFX.gl;
		int size = Scene.height / 3;
		gl.glPushMatrix();
		// The x offset is fade times size, so at fade 0.5 half the page is on screen.
		gl.glTranslatef(Scene.width - fade * size, Scene.height - size, 0);
		if(glow > 0) {
			gl.glColor4f(1, 1, 0.5f, 0.25f);
			BlendMode.ADD_RGB.set();
			// The glow halo extends glow*size/8 beyond each edge.
			GFX.drawRectangle(- glow * size / 8, - glow * size / 8, size + glow * size / 8, size + glow * size / 8, "alphaSquare64", 0);
			BlendMode.NORMAL.set();
		}
		{
			page.getPageRenderer().renderPage(gl, page, tex, 4f, true, true, true, size, size, gameState.getCurrentStep());
		}
		if(glow > 0) {
			gl.glColor4f(1, 1, 0.5f, 0.5f * glow);
			BlendMode.ADD_RGB.set();
			GFX.drawRectangle(0, 0, size, size, "alphaSquare64", 0);
			BlendMode.NORMAL.set();
		}
		if(fill > 0) {
			// Switches to a 512-unit page space centred at 256 for the blob fill.
			gl.glScalef(size / 512f, size / 512f, 1);
			gl.glTranslatef(256, 256, 0);
			BestiaryPageRenderer.renderBlobFill(gl, 
					element.getElectronConfigurationByShell(),
					element.getElectronConfigurationByOrbitals(),
					fill,
					112, 144, 1, lastGlowAdder, gameState.getCurrentStep());
		}
		gl.glPopMatrix();
		
	}
	
}
