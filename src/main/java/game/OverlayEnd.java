/*
 * Permanent screen overlay that tints the screen magenta while the player's dead timer runs and
 * draws the player-appearance cursor at the mouse while it is inside the window and not in
 * relative mode.
 */
package game;

import com.jogamp.opengl.GL2;

import graphics.BlendMode;
import graphics.GFX;

import io.IOH;

import main.Main;
import main.Scene;

import mechanics.PonyData;

import util.V3D;

public class OverlayEnd extends Entity {
	
	public static OverlayEnd me;

	public OverlayEnd() {
		super(new V3D(), Integer.MIN_VALUE);
		isPermanent = true;
		me = this;
		visible = true;
	}
	
	public void render() {
		GL2 gl = GFX.gl;
		
		if(Player.me.deadTimer > 0) {
			// Alpha is (deadTimer/120) cubed, e.g. 0.125 at 60.
			float f = Player.me.deadTimer / 120f;
			gl.glColor4f(1, 0, 1, f * f * f);
			BlendMode.NORMAL.set();
			GFX.drawRectangle(0, 0, Scene.width, Scene.height);
		}
		
		// cursor
		if(IOH.mouseX() > 0 && IOH.mouseY() > 0 && IOH.mouseX() < Scene.width
				&& IOH.mouseY() < Scene.height && !IOH.isRelativeMouse()) {
			
			// The cursor shrinks to 95% while any of mouse buttons 1 to 3 is held.
			float s = (!IOH.checkMouse(1) && !IOH.checkMouse(2) && !IOH.checkMouse(3))? 1f : 0.95f;
			
			PonyData app = Main.getPlayerAppearance();
			gl.glColor3fv(app.cursorColor, 0);
			GFX.drawTexture(GFX.tex(app.cursorSprite), 0, IOH.mouseX(), IOH.mouseY(), 0, 3, s, s, 0);
		}
	}
	
}
