/*
 * Runs the menu game state, drawing everything in a fixed 640x360 menu space that is letterboxed
 * into the window. The constructor can capture the current back buffer as a tinted background
 * texture. init registers for input and shows the spawner's root menu. From then on, step, render,
 * handle and the entity and world callbacks all forward to currentScreen. currentScreen stays null
 * until init or showMenu sets it, so those calls must come after one of them. render draws the
 * background, then the screen, then the cursor in window pixels. Static helpers draw the shared
 * widgets and play the menu sounds.
 */
package menu;

import audio.Audio;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.GLBuffers;
import com.jogamp.opengl.util.awt.TextRenderer;

import game.Entity;

import graphics.BlendMode;
import graphics.GFX;
import graphics.Tex;

import io.IOH;
import io.IOHEvent;
import io.IOHListener;
import io.controllers.Controllers;

import java.awt.Point;
import java.awt.Rectangle;
import java.nio.ByteBuffer;
import java.util.Collection;

import main.GameState;
import main.GameStateManager;
import main.Main;
import main.Scene;

import mechanics.AbstractWorld;
import mechanics.PonyData;

import util.Calc;
import util.V3F;

public class MenuMan implements GameState, IOHListener{
	
	/**
	 * Virtual menu size: getViewport fits this 16:9 area into the window, and windowToMenuSpace
	 * maps mouse positions back into it.
	 */
	public static final int WIDTH = 640;
	public static final int HEIGHT = 360;
	
	/**
	 * The player's outline colour doubled, used as the fill colour of the plain background when no
	 * screenshot was captured.
	 */
	public float[] skin;
	/**
	 * Texture name for the wavy band behind the menu; when null the band is drawn in half the skin
	 * colour instead.
	 */
	public String rainbow;
	
	/**
	 * Last interpolation value passed to render, returned by interp().
	 */
	float interp = 0.0f;
	
	private MenuSpawner rootMenuSpawner;
	
	MenuScreen<?> currentScreen;

	final Tex background;
	
	public long currentStep = 0;

	/**
	 * Cycle counters advanced once per step: blink goes 0,1; fourstage goes 0..3; sixtystage goes
	 * 0..59.
	 */
	public byte blink = 0;
	public byte fourstage = 0;
	public byte sixtystage = 0;
	
	/**
	 * Scales the user's music volume while this state is active, e.g. a setting of 0.8 becomes
	 * 0.2.
	 */
	public float musicMultiplier = 0.25f;
	
	public MenuMan(boolean useScreenshot, MenuSpawner spawner){
		if(useScreenshot){
			int[] textures = new int[1];
			GL2 gl = GFX.gl;
			gl.glGenTextures(1, textures, 0);
			int imgW = Main.canvas.getSurfaceWidth(), imgH = Main.canvas.getSurfaceHeight();
			// Texture sides are rounded up to powers of two, e.g. 1280x720 becomes 2048x1024. The
			// capture fills only one corner, which is why xMult and yMult below hold the used
			// fractions (0.625 and about 0.703).
			int texW = GLBuffers.getNextPowerOf2(imgW), texH = GLBuffers.getNextPowerOf2(imgH);
			// Alignment 1 lets RGB rows of 3 bytes per pixel be packed tightly. With the default
			// of 4, widths like 1001 would pad each row, and the read would overrun the data
			// array.
			gl.glPixelStorei(GL2.GL_UNPACK_ALIGNMENT, 1);
		    gl.glPixelStorei(GL2.GL_PACK_ALIGNMENT, 1);
		    gl.glBindTexture(GL2.GL_TEXTURE_2D, textures[0]);
		    // Allocates the full power-of-two texture with no pixel data; glTexSubImage2D fills
		    // the captured part afterwards.
		    gl.glTexImage2D(GL2.GL_TEXTURE_2D, 0, GL2.GL_RGB8, texW, texH, 0, GL2.GL_RGB, GL2.GL_UNSIGNED_BYTE, null);
		    gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP_TO_EDGE);
		    gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP_TO_EDGE);
		    gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_LINEAR);
			gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_LINEAR);
			gl.glReadBuffer(GL2.GL_BACK);
		    byte[] data = new byte[imgW*imgH*3];
		    gl.glReadPixels(0, 0, imgW, imgH, GL2.GL_RGB, GL2.GL_UNSIGNED_BYTE, ByteBuffer.wrap(data));
		    // Tints the capture by doubling red (capped at 255) and halving blue, with green
		    // untouched, e.g. (100,50,200) becomes (200,50,100).
		    for(int i = 0; i < data.length; i += 3){
		    	data[i] = (byte)Math.min(2*(data[i] & 0xFF), 255);
		    	data[i + 2] = (byte)((data[i + 2] & 0xFF)/2);
		    }
		    gl.glTexSubImage2D(GL.GL_TEXTURE_2D, 0, 0, 0, imgW, imgH, GL.GL_RGB, GL.GL_UNSIGNED_BYTE, ByteBuffer.wrap(data));
	        gl.glBindTexture(GL.GL_TEXTURE_2D, 0);
	        background = new Tex("Screenshot Background", textures, GL.GL_TEXTURE_2D, new V3F(), imgW, imgH, 1);
	        background.xMult = (float)imgW/texW;
	        background.yMult = (float)imgH/texH;
		}else{
			background = null;
		}
		rootMenuSpawner = spawner;
		PonyData pap = Main.getPlayerAppearance();
		skin = Calc.multiply(pap.outline, 2);
		rainbow = pap.hairColorTexture;
	}
	
	/**
	 * Destroys the previous screen before replacing it. The mouse flag sets forceHighlightUpdate
	 * on the new screen.
	 */
	public void showMenu(MenuScreen<?> menu, boolean mouse){
		if(currentScreen != null){
			currentScreen.destroy();
		}
		currentScreen = menu;
		if(mouse){
			currentScreen.forceHighlightUpdate = true;
		}
	}

	@Override
	public void init(){
		IOH.addInputEventListener(this);
		GFX.gl.glEnable(GFX.gl.GL_BLEND);
		BlendMode.NORMAL.set();
		// Must come after the listener is added and blending is set up; this is what gives
		// currentScreen its first value.
		showMenu(rootMenuSpawner.createMenu(this), false);
	}
	
	/**
	 * Builds another root menu from the same spawner without showing it.
	 */
	public MenuScreen<?> createRootMenu(){
		return rootMenuSpawner.createMenu(this);
	}
	
	@Override
	public void dispose(){
		if(background != null){
			background.destroy();
		}
		currentScreen.destroy();
		IOH.removeInputEventListener(this);
	}

	@Override
	public void handle(IOHEvent e){
		currentScreen.handle(e);
	}
	
	@Override
	public GameState getAffilation(){
		return this;
	}
	
	@Override
	public void step(){
		// Copies the music volume over only when the writable setting differs, so the
		// recomputation runs once per change rather than every step.
		if(Main.audioSettings.musicVolume != Main.writableAudioSettings.musicVolume){
			Main.audioSettings.musicVolume = Main.writableAudioSettings.musicVolume;
			updateMusicVolume();
		}
		currentScreen.step();
		sixtystage = (byte)((sixtystage + 1)%60);
		fourstage = (byte)((fourstage + 1)%4);
		blink = (byte)((blink + 1)%2);
		currentStep++;
	}
	
	@Override
	public void render(float interp){
		this.interp = interp;
		GL2 gl = GFX.gl;
		gl.glClearColor(0, 0, 0, 1);
		gl.glClear(GL.GL_COLOR_BUFFER_BIT);
		Rectangle viewport = getViewport();
		gl.glMatrixMode(gl.GL_PROJECTION);
		gl.glLoadIdentity();
		// Maps 640x360 with y growing downward. Whatever viewport is set next stretches this space
		// onto the screen.
		gl.glOrthof(0, WIDTH, HEIGHT, 0, -1, 1);
		gl.glMatrixMode(gl.GL_MODELVIEW);
		gl.glLoadIdentity();
		if(background == null){
			gl.glViewport(viewport.x, viewport.y, viewport.width, viewport.height);
			//Background takes up whole window
			gl.glColor3fv(skin, 0);
			
			gl.glBegin(gl.GL_TRIANGLE_STRIP);
			gl.glTexCoord2d(0, 1);
			gl.glVertex2d(0, 0);
			gl.glTexCoord2d(1, 1);
			gl.glVertex2d(WIDTH, 0);
			gl.glTexCoord2d(0, 0);
			gl.glVertex2d(0, HEIGHT);
			gl.glTexCoord2d(1, 0);
			gl.glVertex2d(WIDTH, HEIGHT);
			gl.glEnd();
			
			int lineHeight = 48;
			// The band starts at 180 - 96 = 84 and is 6*48 = 288 units tall, so at rest it spans
			// 84..372.
			int baseY = HEIGHT/2 - 2*lineHeight;
			int segments = 4;
			if(rainbow == null){
				gl.glColor3fv(Calc.multiply(skin,0.5f),0);
			}else{
				gl.glBindTexture(gl.GL_TEXTURE_2D, GFX.tex(rainbow).tex[0]);
				gl.glEnable(gl.GL_TEXTURE_2D);
				gl.glColor4f(1,1,1,0.75f);
			}
			gl.glBegin(gl.GL_TRIANGLE_STRIP);
			for(int i = 0; i <= segments; i++){
				// lineHeight/3 is integer division, so the amplitude is 16 units. The phase shifts
				// by 0.75 per column, and time advances it by 1 radian per 60 steps, with interp
				// smoothing between steps.
				float yOff = lineHeight/3*1*(float)Math.sin((i*0.75f + (currentStep + interp)/60));
				// Texture coordinates stop 1/32 short of each edge of the texture.
				gl.glTexCoord2d(0, 1.0/32);
				gl.glVertex2d(WIDTH*((float)i)/segments, baseY + yOff);
				gl.glTexCoord2d(0, 31.0/32);
				gl.glVertex2d(WIDTH*((float)i)/segments, baseY + yOff + 6*lineHeight);
			}
			gl.glEnd();
			gl.glBindTexture(gl.GL_TEXTURE_2D, 0);
			gl.glDisable(gl.GL_TEXTURE_2D);
		}else{
			gl.glColor3f(1f, 1f, 1f);
			// The screenshot quad spans the whole Scene.width by Scene.height viewport, while the
			// scissor limits drawing to the letterbox rectangle. The viewport is then narrowed
			// back for the screen.
			gl.glViewport(0, 0, Scene.width, Scene.height);
			gl.glScissor(viewport.x, viewport.y, viewport.width, viewport.height);
			gl.glEnable(gl.GL_SCISSOR_TEST);
			background.enable(0);
			// Passing xMult and yMult as texture coordinates samples only the filled part of the
			// power-of-two texture.
			GFX.drawRectangle(0, 0, MenuMan.WIDTH, MenuMan.HEIGHT, 0, background.yMult, background.xMult, 0);
			background.disable();
			gl.glDisable(gl.GL_SCISSOR_TEST);
			gl.glViewport(viewport.x, viewport.y, viewport.width, viewport.height);
		}
		// The screen draws in the letterboxed 640x360 space set up above.
		currentScreen.render(gl, interp);
		//Replace viewport to cover whole screen
		gl.glViewport(0, 0, Main.canvas.getSurfaceWidth(), Main.canvas.getSurfaceHeight());
		// We want to orient with 0,0 at top left so we can directly transfer mouse coords
		gl.glMatrixMode(gl.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glOrthof(0, Main.canvas.getSurfaceWidth(), Main.canvas.getSurfaceHeight(), 0, -1, 1);
		gl.glMatrixMode(gl.GL_MODELVIEW);
		gl.glLoadIdentity();
		gl.glColor4f(1,1,1,1);
		//Render mouse cursor
		double x = IOH.mouseX();
		double y = IOH.mouseY();
		gl.glEnable(GL.GL_TEXTURE_2D);
		PonyData app = Main.getPlayerAppearance();
		gl.glColor3fv(app.cursorColor, 0);
		gl.glBindTexture(GL.GL_TEXTURE_2D, GFX.tex(app.cursorSprite).tex[0]);
		gl.glBegin(GL2.GL_TRIANGLE_STRIP);
		gl.glTexCoord2f(0.0f, 0.0f);
		gl.glVertex2d(x, y);
		gl.glTexCoord2f(1.0f, 0.0f);
		gl.glVertex2d(x + 48, y);
		gl.glTexCoord2f(0.0f, 1.0f);
		gl.glVertex2d(x, y + 48);
		gl.glTexCoord2f(1.0f, 1.0f);
		gl.glVertex2d(x + 48, y + 48);
		gl.glEnd();
		gl.glDisable(GL.GL_TEXTURE_2D);
	}
	
	@Override
	public float interp(){
		return interp;
	}
	
	@Override
	public float timeMod(){
		return 1;
	}
	
	@Override
	public long getCurrentStep(){
		return currentStep;
	}
	
	@Override
	public byte getBlink(){
		return blink;
	}
	
	@Override
	public byte getFourstage(){
		return fourstage;
	}
	
	@Override
	public byte getSixtystage(){
		return sixtystage;
	}
	
	/**
	 * Returns the largest centred 640:360 rectangle that fits the canvas. For example, 1920x1200
	 * gives 691200 <= 768000, so w=1920, h=1080, x=0, y=60, with bars above and below.
	 */
	private Rectangle getViewport(){
		int sw = Main.canvas.getSurfaceWidth(), sh = Main.canvas.getSurfaceHeight();
		int w, h;
		if(sw*HEIGHT > sh*WIDTH){
			h = sh;
			w = h*WIDTH/HEIGHT;
		}else{
			w = sw;
			h = w*HEIGHT/WIDTH;
		}
		int x = (sw - w)/2;
		int y = (sh - h)/2;
		return new Rectangle(x, y, w, h);
	}

	@Override
	public void canvasResized(){
		//Do nothing
	}
	
	/**
	 * Always hands resumeTask to Scene, but pops this state only when GameStateManager reports no
	 * queued stack operations.
	 */
	public void goBack(Runnable resumeTask){
		Scene.setInstationTask(resumeTask);
		if(GameStateManager.isStackOpsEmpty()){
			GameStateManager.popGameState();
		}
	}
	
	/**
	 * 
	 * @param x
	 * @param y
	 * @param list
	 * @return True if mouse is on top of any of the objects in the list, false otherwise.
	 */
	public boolean mouseHighlight(int x, int y, Collection<Selectable<?>> list){
		// Stops at the first hit, so when items overlap, only the first one in iteration order is
		// highlighted.
		for(Selectable<?> c: list){
			if(mouseHighlight(x, y, c)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 
	 * @param x
	 * @param y
	 * @param c
	 * @return True if mouse is on top of c, false otherwise.
	 */
	private boolean mouseHighlight(int x, int y, Selectable<?> c){
		// Half-open bounds test in menu space. A hit also calls highlight() on the item as a side
		// effect.
		Point loc = windowToMenuSpace(x, y);
		if(loc.x >= c.x() && loc.y >= c.y() && loc.x < c.x() + c.width() && loc.y < c.y() + c.height()){
			c.highlight();
			return true;
		}
		return false;
	}
	
	/**
	 * With the viewport (0,60,1920,1080), the mouse at (960,600) becomes (960,540) and then
	 * (320,180). Division truncates, points outside the letterbox map outside 0..640 by 0..360,
	 * and a zero-size viewport yields (0,0).
	 */
	public Point windowToMenuSpace(int x, int y){
		Point loc = new Point();
		Rectangle vp = getViewport();
		if(vp.width > 0 && vp.height > 0){
			loc.x = x;
			loc.y = y;
			loc.x -= vp.x;
			loc.y -= vp.y;
			loc.x = loc.x*WIDTH/vp.width;
			loc.y = loc.y*HEIGHT/vp.height;
		}
		return loc;
	}
	
	public static void drawButton(GL2 gl, boolean highlighted, boolean mouseHover, boolean selected, int x, int y, int buttonWidth, int buttonHeight){
		// Starts from black at 0.5 alpha. Highlighted with hover gives (0.25,0.8,0,0.75),
		// highlighted alone gives (0.25,0.6,0,0.67), and selected adds 0.1 to green and blue.
		float[] color = new float[]{0, 0, 0, 0.5f};
		if(highlighted && mouseHover){
			color[3] = 0.75f;
		}else if(highlighted || selected){
			color[3] = 0.67f;
		}
		if(highlighted){
			color[0] += 0.25f;
			if(mouseHover){
				color[1] += 0.8f;
			}else{
				color[1] += 0.6f;
			}
		}
		if(selected){
			color[1] += 0.1f;
			color[2] += 0.1f;
		}
		gl.glColor4fv(color,0);
		gl.glBegin(gl.GL_TRIANGLE_STRIP);
		gl.glVertex2f(x, y);
		gl.glVertex2f(x + buttonWidth, y);
		gl.glVertex2f(x, y + buttonHeight);
		gl.glVertex2f(x + buttonWidth, y + buttonHeight);
		gl.glEnd();
	}
	
	public static void drawButton(GL2 gl, Selectable<?> theButton, Selectable<?> highlightedObject, boolean mouseHover, boolean selected){
		// Highlighting is decided by reference identity, not equals.
		drawButton(gl, highlightedObject == theButton, mouseHover, selected, theButton.x(), theButton.y(), theButton.width(), theButton.height());
	}
	
	public static void drawCheckmark(GL2 gl, float x, float y, int size, boolean ticked){
		// Inset of the filled square inside the outline.
		final int b = 2;
		gl.glColor4f(0, 0, 0, 0.5f);
		gl.glBegin(gl.GL_LINE_LOOP);
		gl.glVertex2f(x, y);
		gl.glVertex2f(x + size, y);
		gl.glVertex2f(x + size, y + size);
		gl.glVertex2f(x, y + size);
		gl.glEnd();
		if(ticked){
			gl.glColor4f(0, 1, 1, 0.75f);
			gl.glBegin(gl.GL_TRIANGLE_STRIP);
			gl.glVertex2f(x + b, y + b);
			gl.glVertex2f(x + size - b, y + b);
			gl.glVertex2f(x + b, y + size - b);
			gl.glVertex2f(x + size - b, y + size - b);
			gl.glEnd();
		}
	}

	/**
	 * The sign of data picks cyan or red, and its magnitude scales the alpha, so data 0 draws an
	 * invisible inner disc. Thirteen vertices (0..12) close each circle, and y is subtracted so
	 * angles run counterclockwise on screen.
	 */
	public static void drawKnob(GL2 gl, float x, float y, float r, float data){
		double a;
		gl.glColor4f(0, 0, 0, 0.5f);
		gl.glBegin(gl.GL_TRIANGLE_FAN);
		for(int i = 0; i <= 12; i++){
			a = Math.PI*2*i/12;
			gl.glVertex2d(x + r*Math.cos(a), y - r*Math.sin(a));
		}
		gl.glEnd();
		final float b = 2;
		if(data > 0){
			gl.glColor4f(0, 1, 1, 0.75f*data);
		}else{
			gl.glColor4f(1, 0, 0, 0.75f*-data);
		}
		gl.glBegin(gl.GL_TRIANGLE_FAN);
		for(int i = 0; i <= 12; i++){
			a = Math.PI*2*i/12;
			gl.glVertex2d(x + (r - b)*Math.cos(a), y - (r - b)*Math.sin(a));
		}
		gl.glEnd();
	}
	
	public static void drawPOV(GL2 gl, float x, float y, float r, float direction){
		gl.glColor4f(0, 0, 0, 0.5f);
		gl.glBegin(gl.GL_TRIANGLE_FAN);
		for(int i = 0; i <= 12; i++){
			double a = Math.PI*2*i/12;
			gl.glVertex2d(x + (r + 2)*Math.cos(a), y - (r + 2)*Math.sin(a));
		}
		gl.glEnd();
		// A negative direction leaves the dot centred. Otherwise direction is a fraction of a full
		// turn, e.g. 0.25 moves the dot up by 2r/3.
		if(direction >= 0){
			double pov = direction*2*Math.PI;
			x += r*2/3*Math.cos(pov);
			y -= r*2/3*Math.sin(pov);
		}
		gl.glColor4f(0, 1, 1, 0.75f);
		gl.glBegin(gl.GL_TRIANGLE_FAN);
		for(int i = 0; i <= 12; i++){
			double a = Math.PI*2*i/12;
			gl.glVertex2d(x + r*2/3*Math.cos(a), y - r*2/3*Math.sin(a));
		}
		gl.glEnd();
	}
	
	public static void drawSlider(GL2 gl, float x, float y, int w, int h, float data){
		gl.glColor4f(0, 0, 0, 0.5f);
		gl.glBegin(gl.GL_TRIANGLE_STRIP);
		gl.glVertex2f(x + w, y + h);
		gl.glVertex2f(x, y + h);
		gl.glVertex2f(x + w, y);
		gl.glVertex2f(x, y);
		gl.glEnd();
		final float b = 2;
		gl.glColor4f(0, 1, 1, 0.75f);
		gl.glBegin(gl.GL_TRIANGLE_STRIP);
		gl.glVertex2f(x + w - b, y + h - b);
		gl.glVertex2f(x + b, y + h - b);
		// Fill height grows with data. With h=24, b=2 and data=0.5, the top edge is at y+12 and
		// the fill reaches y+22.
		gl.glVertex2f(x + w - b, y + (1-data)*(h - 2*b) + b);
		gl.glVertex2f(x + b, y + (1-data)*(h - 2*b) + b);
		gl.glEnd();
	}
	
	/**
	 * Draws a chevron whose arms meet at (cx, cy+vr), pointing down in y-down space, in whatever
	 * colour is current.
	 */
	public static void drawArrow(GL2 gl, int cx, int cy, int hr, int vr, int thickness){
		gl.glBegin(gl.GL_TRIANGLE_STRIP);
		gl.glVertex2d(cx - hr, cy - vr - thickness);
		gl.glVertex2d(cx - hr, cy - vr + thickness);
		gl.glVertex2d(cx, cy + vr - thickness);
		gl.glVertex2d(cx, cy + vr + thickness);
		gl.glVertex2d(cx + hr, cy - vr - thickness);
		gl.glVertex2d(cx + hr, cy - vr + thickness);
		gl.glEnd();
	}
	
	/**
	 * Each pass drops four characters and appends three dots, shortening by one, e.g. "Settings"
	 * becomes "Sett..." and then "Set...".
	 */
	public static String fitWidth(TextRenderer font, String str, int width, double fontScale){
		while(font.getBounds(str).getWidth()*fontScale > width){
			str = str.substring(0, str.length() - 4) + "...";
		}
		return str;
	}

	public static void drawIcon(GL2 gl, int x, int y, int w, int h, int textureIcon){
		// Icons are drawn with premultiplied blending, and NORMAL is restored afterwards so later
		// drawing is unaffected.
		BlendMode.PREMULTIPLIED.set();
		gl.glEnable(GL.GL_TEXTURE_2D);
		gl.glBindTexture(GL.GL_TEXTURE_2D, textureIcon);
		gl.glBegin(GL2.GL_TRIANGLE_STRIP);
		gl.glTexCoord2f(0.0f, 0.0f);
		gl.glVertex2d(x, y);
		gl.glTexCoord2f(1.0f, 0.0f);
		gl.glVertex2d(x + w, y);
		gl.glTexCoord2f(0.0f, 1.0f);
		gl.glVertex2d(x, y + h);
		gl.glTexCoord2f(1.0f, 1.0f);
		gl.glVertex2d(x + w, y + h);
		gl.glEnd();
		gl.glDisable(GL.GL_TEXTURE_2D);
		BlendMode.NORMAL.set();
	}
	
	/**
	 * Places buttons, then axes, then POVs on one circle, with i as the running index compared
	 * with highlightedComponent. Index 0 sits at the top and later ones proceed counterclockwise.
	 * The radius shrinks by 16 so the highlight disc of radius 16 stays inside r.
	 */
	public void drawController(GL2 gl, int cx, int cy, int r, int highlightedComponent){
		Controllers controllers = IOH.getControllerManager();
		if(controllers == null)return;
		final int[] sizes = new int[]{
				controllers.getNumButtons(IOH.controls.currentControllerID),
				controllers.getNumAxes(IOH.controls.currentControllerID),
				controllers.getNumPOVs(IOH.controls.currentControllerID)
		};
		final int size = sizes[0] + sizes[1] + sizes[2];
		int i = 0;
		r -= 16;
		for(int type = 0; type < 3; type++){
			for(int index = 0; index < sizes[type]; index++){
				final double a = Math.PI*2*i/size;
				final float h = -(float)Math.sin(a);
				final float v = -(float)Math.cos(a);
				if(highlightedComponent == i){
					gl.glColor4f(0, 1, 0, 0.5f);
					gl.glBegin(gl.GL_TRIANGLE_FAN);
					for(int j = 0; j <= 12; j++){
						double a2 = Math.PI*2*j/12;
						gl.glVertex2d(cx + h*r + 16*Math.cos(a2), cy + v*r - 16*Math.sin(a2));
					}
					gl.glEnd();
				}
				if(type == 2){
					drawPOV(gl, cx + h*r, cy + v*r, 8, controllers.getPOVValue(IOH.controls.currentControllerID, index));
				}else if(type == 1){
					gl.glPushMatrix();
					gl.glTranslatef(cx + h*r, cy + v*r, 0);
					gl.glRotated(-a*(180/Math.PI), 0, 0, 1);
					// Maps an axis value of -1..1 to a slider fill of 1..0; a centred axis gives
					// 0.5.
					float data = 0.5f + -controllers.getAxisValue(IOH.controls.currentControllerID, index)/2;
					drawSlider(gl, -6, -12, 12, 24, data);
					gl.glPopMatrix();
				}else{
					drawKnob(gl, cx + h*r, cy + v*r, 8, controllers.getButtonValue(IOH.controls.currentControllerID, index));
				}
				i++;
			}
		}
	}
	
	public static void playErase(){
		Audio.play("m_no", null, 0.75, null, 0.5);
	}
	
	public static void playInvalid(){
		Audio.play("m_no", null, 0.75, null, 1);
	}
	
	public static void playConfirm(){
		Audio.play("m_high", null, 0.75, null, 1);
	}
	
	public static void playTraverse(){
		Audio.play("m_mid", null, 0.75, null, 1);
	}
	
	public static void playBack(){
		Audio.play("m_low", null, 0.75, null, 1);
	}
	
	/**
	 * The last argument grows with nVal: 0 gives 0.5, matching playErase, and 0.25 gives 1,
	 * matching the other cues.
	 */
	public static void playSlider(double nVal){
		Audio.play("m_no", null, 0.75, null, 0.5 + nVal*2);
	}
	
	@Override
	public void instate(){
		// On becoming active, this sets the global volume to 0.1 and reapplies the scaled music
		// volume.
		Audio.instance.setGlobalVolume(0.1f);
		updateMusicVolume();
	}
	
	protected void updateMusicVolume(){
		Audio.musicVolume = Main.audioSettings.musicVolume*musicMultiplier;
	}
	
	@Override
	public void instanceCreated(Entity entity){
		currentScreen.instanceCreated(entity);
	}
	@Override
	public void instanceDestroyed(Entity entity){
		currentScreen.instanceDestroyed(entity);
	}
	@Override
	public void preDepthChange(Entity entity){
		currentScreen.preDepthChange(entity);
	}
	@Override
	public void postDepthChange(Entity entity){
		currentScreen.postDepthChange(entity);
	}
	
	@Override
	public AbstractWorld getWorld(){
		return currentScreen.getWorld();
	}

	@Override
	public float[] getCameraMatrix(){
		return currentScreen.getCameraMatrix();
	}
	
	/**
	 * Factory for the root menu, called by init and by each createRootMenu call with this MenuMan.
	 */
	public static interface MenuSpawner{
		public abstract MenuScreen<?> createMenu(MenuMan menuMan);
	}
}
