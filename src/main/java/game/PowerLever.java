/*
 * A timed lever that draws a cabinet model and a handle rotated by up to 180 degrees with
 * animationProg, plus a wobble driven by jammedTimer. Both models are loaded once per class and
 * flagged in use. It triggers with no delay and starts red.
 */
package game;

import com.jogamp.opengl.GL2;

import graphics.GFX;
import graphics.Model;

import util.Calc;
import util.V3D;

public class PowerLever extends TimedLever {
	
	static Model cabinetModel = Model.get("powerLever.obj", null, null);
	static Model handleModel;
	static {
		cabinetModel.isInUse = true;
		handleModel = Model.get("powerLeverHandle.obj", null, null);
		handleModel.isInUse = true;
	}

	public PowerLever(V3D pos) {
		super(pos);
		this.delay = 0;
		Calc.fill(color, 1, 0, 0, 1);
	}
	
	@Override
	protected void setTargetPos(V3D targetPos) {
		// The target position is the lever's own position.
		targetPos.set(pos);
	}
	
	@Override
	public void render() {
		GL2 gl = GFX.gl;
		gl.glColor3f(1, 1, 1);
		
		gl.glPushMatrix();
		gl.glMultMatrixf(transformationMatrix, 0);
		float s = 1.25f;
		gl.glScaled(scale * s, scale * s, scale * s);
		cabinetModel.render();
		gl.glTranslatef(0f, 0.3906f, 0.1606f);
		
		gl.glRotatef(180 * animationProg + Calc.patrol(jammedTimer * jammedTimer * 4, 1) * 5, -1, 0, 0);
		handleModel.render();
		gl.glPopMatrix();
	}
	
}
