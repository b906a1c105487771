/*
 * Valve variant of the timed lever. A grey wheel on a base turns three full turns as the lever's
 * progress goes from 0 to 1 and wobbles after a failed trigger. Its hit target sits at pos itself.
 */
package game;

import com.jogamp.opengl.GL2;

import graphics.GFX;
import graphics.Model;

import util.Calc;
import util.V3D;

public class ValveSwitch extends TimedLever {

	static Model baseModel =
			StaticModel.procureStaticModel("valveSwitchBase.obj");
	static Model wheelModel =
			StaticModel.procureStaticModel("valveSwitchWheel.obj");

	public ValveSwitch(V3D pos) {
		super(pos);
		delay = 120;
		// With slowness 119 plus a linear 1/45 per step, progress rises by at least 1/45 each
		// update, so the wheel finishes within 45 updates.
		animationSlowness = 119;
		animationLinear = 1f / 45f;
		Calc.fill(color, 0.25f, 0.25f, 0.25f, 1);
	}

	@Override
	protected void setTargetPos(V3D targetPos) {
		targetPos.set(pos);
	}

	@Override
	protected String getSound() {
		return "valveCrank";
	}

	@Override
	public void render() {
		GL2 gl = GFX.gl;
		gl.glColor3f(1, 1, 1);
		gl.glPushMatrix();
		gl.glMultMatrixf(transformationMatrix, 0);
		float scaleFactor = 0.5f;
		gl.glScaled(scale * scaleFactor,
				scale * scaleFactor,
				scale * scaleFactor);
		baseModel.render();
		gl.glRotatef(-1080 * animationProg +
				Calc.patrol(jammedTimer * jammedTimer * 4, 1) * 5, 0, 0, 1);
		gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_AMBIENT_AND_DIFFUSE, color, 0);
		wheelModel.render();
		gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_AMBIENT_AND_DIFFUSE, GFX.emitColor, 0);
		gl.glPopMatrix();
	}
}
