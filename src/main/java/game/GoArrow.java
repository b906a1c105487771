/*
 * A blinking arrow kept 32 units from the player and pointing in a horizontal direction chosen by
 * its mode. Each cycle, alarm 1 hides the arrow, and alarm 0 then either shows it again with the
 * "move" sound or destroys it after maxCnt cycles. render draws it as a camera-facing quad with
 * the depth test off, so it shows through the scene.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.particles.Particle;

import graphics.GFX;

import util.V3D;

public class GoArrow extends Entity implements Particle {

	public enum Mode {
		AWAY_FROM, INTO, FIXED_DIRECTION
	}

	V3D vector, x;
	byte cnt = 0, maxCnt;
	private Mode mode;

	public GoArrow(V3D vector, Mode mode, byte maxCount) {
		super(new V3D(), 512);
		Audio.play("move", null, 1, null, 1);
		this.setAlarms();
		tex = GFX.tex("goArrow");
		tex.setRepeating(false, false);
		this.mode = mode;
		this.vector = vector;
		this.maxCnt = maxCount;
		this.x = V3D.X.clone();
	}

	private void setAlarms() {
		// 15 × 60 × 0.016 = 14.4 rounds to 14, so alarm 1 is 9 and fires before alarm 0.
		alarm[0] = (short) Math.round(15 * 60 * 0.016);
		alarm[1] = (short) (alarm[0] - 5);
	}

	@Override
	public void step() {
		// AWAY_FROM points from vector to the player, INTO points from the player to vector, and
		// FIXED_DIRECTION uses vector itself; z is zeroed each time so the arrow stays horizontal.
		if (mode == Mode.AWAY_FROM) this.x.set(Player.me.pos).sub(vector).z(0.0).normalize();
		else if (mode == Mode.INTO) this.x.set(vector).sub(Player.me.pos).z(0.0).normalize();
		else if (mode == Mode.FIXED_DIRECTION) this.x.set(vector).z(0.0).normalize();

		this.pos.set(Player.me.pos).add(x, 32);

		super.step();
	}

	@Override
	public void alarmTriggered(int index) {
		if (index == 0) {
			cnt++;
			if (cnt >= maxCnt) destroy();
			else {
				visible = true;
				Audio.play("move", null, 1, null, 1);
				setAlarms();
			}
		} else if (index == 1) visible = false;
	}

	@Override
	public void render() {
		V3D z = Camera.me.pos.clone().sub(pos);

		// When the view direction is parallel to x, the cross product gives no usable axis, so
		// nothing is drawn. Otherwise x, y and z form an orthogonal basis with the arrow along x.
		if (!z.isMultipleOf(x)) {
			V3D y = z.createCross(x).normalize();
			z.setCross(x, y);

			GL2 gl = GFX.gl;
			gl.glDisable(GL2.GL_LIGHTING);
			gl.glDisable(GL2.GL_DEPTH_TEST);
			gl.glColor4fv(color, 0);
			gl.glPushMatrix();

			float[] m = new float[]{
					(float) x.p[0], (float) x.p[1], (float) x.p[2], 0,
					(float) y.p[0], (float) y.p[1], (float) y.p[2], 0,
					(float) z.p[0], (float) z.p[1], (float) z.p[2], 0,
					(float) pos.x(), (float) pos.y(), (float) pos.z(), 1
			};

			gl.glMultMatrixf(m, 0);

			GFX.drawTexture(tex, 0, 0, 0, 0, -1, 1, 1, 0);
			gl.glPopMatrix();

			gl.glEnable(GL2.GL_LIGHTING);
			gl.glEnable(GL2.GL_DEPTH_TEST);
		}
	}

}
