/*
 * Places a collectible document that is picked up during play when the player comes near. Pickup
 * plays a spark and a sound and sets a 20-step alarm; when the alarm fires, the books menu opens
 * for its book and page keys. start marks it collected in advance when GlobalKeys already holds
 * its keys, and reset restores it for editing.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import graphics.BlendMode;
import graphics.GFX;
import graphics.Tex;

import main.GameStateManager;
import main.Scene;

import mechanics.GlobalKeys;
import mechanics.editor.Customizable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.FreeRotateableImpl;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import menu.BooksScreen;
import menu.MenuMan;
import menu.MenuScreen;

import util.Calc;
import util.PN;
import util.V3D;

public class Document extends FreeRotateableImpl implements 
	Placeable, StartResettable, FreeRotateable, Customizable {
	
	private static final float SCALE = 0.5f;
	
	public static enum Parameters {
		@PN("Book Key") BOOK_KEY,
		@PN("Page Key(optional)") PAGE_KEY;
	};
	
	/**
	 * Evaluated once at class load, so Player.me must exist by then, and later radius changes are
	 * not seen.
	 */
	private static final double SQD = Math.pow(Player.me.radius + 28, 2);
	
	protected boolean collected;
	protected String bookKey;
	protected String pageKey;
	
	public Document(V3D pos, 
		@PN("Book Key") String bookKey, 
		@PN("Page Key(optional)") String pageKey) {
		super(pos, 288);
		stepOnlyInSection = true;
		color = GFX.YELLOW;
		imageSpeed = 0.5f;
		
		tex = GFX.tex("document");
		// The sub-image is chosen by ID modulo the frame count, so instances start on different
		// frames.
		image = getID()%tex.length;
		
		xScale = SCALE;
		yScale = SCALE;
		
		collected = false;
		
		this.bookKey = bookKey;
		this.pageKey = pageKey;
	}
	
	@Override
	public void step() {
		super.step();
		// Pickup is disabled while the editor is active, and the collected flag stops it from
		// firing twice.
		if(!WorldEditor.me.isEditingEnabled() && !collected 
				&& pos.sqDistance(Player.me.pos) < SQD) {
			collected = true;
			//Particle effect
            LineSpark s = new LineSpark(pos.clone(), V3D.ZERO, 64, 16, 29);
            s.color = new float[]{0,0.75f,0,1};
            s.endPointColor = new float[4];
            Audio.play("collectDocument", null, 1, null, 1);
			// The menu opens in alarmTriggered 20 steps later, after the spark and sound have
			// started.
			alarm[0] = 20;
		}
	}
	
	@Override
	public void alarmTriggered(int index) {
		if(index == 0) {
			if(collected){
				// show the menu with the provided books and pages
				Audio.play("pause", null, 1, null, 1);
					// The menu is pushed only when no game-state stack operation is pending;
					// otherwise this pickup opens no menu.
					if (GameStateManager.isStackOpsEmpty()) {
						GameStateManager.pushGameState(new MenuMan(true, new MenuMan.MenuSpawner() {		
						@Override
						public MenuScreen<?> createMenu(MenuMan m) {	
								return new BooksScreen(m, bookKey, pageKey);
						}				
					}));
				}
			}
		}
	}
	
	@Override
	public void render() {
		if(!collected) {
			GL2 gl = GFX.gl;
			gl.glPushMatrix();
			gl.glMultMatrixf(transformationMatrix, 0);
			gl.glTranslated(0, 0, 1);
			gl.glScaled(xScale, xScale, xScale);
			gl.glColor3f(0.5f, 0.5f, 0.5f);
			gl.glEnable(GL2.GL_ALPHA_TEST);
			GFX.drawTexture(tex, 0, 0, 0, 0, -1, xScale, yScale, 0);
			gl.glDisable(GL2.GL_ALPHA_TEST);
			gl.glColor3f(0, 0.75f, 0);
			BlendMode.ADD_RGB.set();
			// The glow half-size pulses between 28 and 52 over 60 values of sixtystage: at 0 the
			// cosine is 1, giving 52, and at 30 it is -1, giving 28.
			float s = SCALE * (80 + 24 * Calc.fastCos(6.2831855f * Scene.sixtystage / 60f));
			Tex glow = GFX.tex("alphaSquare64premul");
			GFX.drawRectangle(-s, s, s, -s, 2, 0, 0, 1, 1, glow, 0);
			BlendMode.NORMAL.set();
			gl.glPopMatrix();
		}
	}

	@Override
	public void start() {
		if(GlobalKeys.hasKey(bookKey) 
			&& (pageKey == null || GlobalKeys.hasKey(pageKey))) {
			collected = true;
		}
	}

	@Override
	public void reset() {
		alarm[0] = 0;
		collected = false;
	}
	
	@Override
	protected void transformationChangedExt(byte mask){
		//Do nothing.
	}
	
	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
		if(propertyName == Parameters.BOOK_KEY){
			bookKey = (String)value;
		}else if(propertyName == Parameters.PAGE_KEY){
			pageKey = (String)value;
			// Empty text or the word null both clear the page key, matching getParameterValue,
			// which shows a null key as the string null.
			if(pageKey.isEmpty() || pageKey.equals("null")) {
				pageKey = null;
			}
		}
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		if(propertyName == Parameters.BOOK_KEY){
			return bookKey;
		}else if(propertyName == Parameters.PAGE_KEY){
			return String.valueOf(pageKey);
		}
		return null;
	}
	
	@Override
	public boolean isParameterEnabled(Enum<?> propertyName) {
		return true;
	}
	
	@Override
	public Enum<?>[] getParameterNames() {
		return Parameters.values();
	}

}
