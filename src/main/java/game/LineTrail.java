/*
 * A fading ribbon particle drawn as one triangle strip from pos to endPos, with half-widths sR and
 * eR along the side vectors sY and eY. step advances endPos by endSpeed, eases both radii toward
 * their targets, lowers both alphas linearly and destroys the trail after duration ticks. makeY
 * recomputes the side and normal vectors from the current ends, and render uses whatever sY, eY,
 * sZ and eZ hold at the time.
 */
package game;

import com.jogamp.opengl.GL2;

import game.particles.Particle;

import graphics.BlendMode;
import graphics.GFX;
import graphics.ImmediateModeWrapper;

import util.V3D;

public class LineTrail extends Entity implements Particle {

	
	//initial and final Y axis, direction from start to end
	public V3D sY, eY, c0;
	//initial and final Z axis orientation, end position, end speed
	public V3D sZ, eZ, endPos, endSpeed;
	public float startMax, endMax;
	private float startAlpha, endAlpha;
	public short duration = 15, timer;
	
	public double	sR, //initial radius
					eR, //end radius
					targetSR, //initial radius target
					targetER; //end radius target
	public int growSlowness;
	
	public LineTrail(V3D pos) {
		super(pos, 257);
		
		tex = null;
		imageSpeed = 0;
		
		color = GFX.alpha(GFX.WHITE, 1);
		
		// At construction startMax and endMax are still 0, so both alphas start at 0 until step
		// recomputes them.
		startAlpha = startMax;
		endAlpha = endMax * (1 - 1 / duration);
		
		timer = 0;
		endSpeed = speed.clone();
		endPos = pos.clone();
		sZ = V3D.Z.clone();
		eZ = V3D.Z.clone();
		sY = new V3D();
		eY = new V3D();
		c0 = new V3D();
		sR = 0.5;
		eR = 0.5;
		targetSR = 0;
		targetER = 0;
		
		growSlowness = 0;
	}
	
	@Override public void step() {
		endPos.add(endSpeed);
		
		super.step();
		
		if (growSlowness != 0) {
			// Each step moves a radius 1/(growSlowness+1) of the way to its target; growSlowness 3
			// takes sR from 0.5 to 0.375 toward a target of 0. A value of 0 turns the easing off.
			sR = (sR * growSlowness + 1.0 * targetSR) / (growSlowness + 1f);
			eR = (eR * growSlowness + 1.0 * targetER) / (growSlowness + 1f);
		}
		
		timer ++;
		startAlpha = startMax * (1 - timer / (float)duration);
		// The end fades one tick ahead of the start and reaches 0 at timer duration-1. With
		// duration 15 and timer 5, the start is at 2/3 of startMax and the end at 0.6 of endMax.
		endAlpha = endMax * (1 - (timer + 1) / (float)duration);
		
		if (timer >= duration)
			destroy();
	}
	
	public void makeY(boolean calculateEnd) {
		// Unit direction from the start of the trail to its end.
		c0.set(endPos).sub(pos).normalize();
		
		// sY is perpendicular to both the old sZ and the trail. sZ is then rebuilt as c0 cross sY,
		// giving an orthonormal frame at the start. Passing false for calculateEnd leaves eY and
		// eZ as they were.
		sY.setCross(sZ, c0).normalize();
		sZ.setCross(c0, sY);
		
		if (calculateEnd) {
			eY.setCross(eZ, c0).normalize();
			eZ.setCross(c0, eY);
		}
	}
	
	@Override public void render() {
		GL2 gl = GFX.gl;
		
		if (tex != null)
			tex.enable((int)image);

		if (bm != null)
			bm.set();
		gl.glColor4f(1, 1, 1, 1);
			// Culling is off so the ribbon shows from both sides.
			gl.glDisable(GL2.GL_CULL_FACE);
			gl.glDisable(GL2.GL_LIGHTING);
			ImmediateModeWrapper w = new ImmediateModeWrapper(GL2.GL_TRIANGLE_STRIP, true, true, true, true, false);
				w.glColor4f(color[0], color[1], color[2], startAlpha);
				w.glNormal3dv(sZ.p, 0);
				// u runs from 0 at the start to 1 at the end, and v is 0 and 1 across the width.
				// The four vertices go start-left, start-right, end-left, end-right to form the
				// strip.
				w.glTexCoord2f(0, 0);
				w.glVertex3d(	pos.p[0] - sY.p[0] * sR,
											pos.p[1] - sY.p[1] * sR,
											pos.p[2] - sY.p[2] * sR);
				w.glTexCoord2f(0, 1);
				w.glVertex3d(	pos.p[0] + sY.p[0] * sR,
											pos.p[1] + sY.p[1] * sR,
											pos.p[2] + sY.p[2] * sR);
				w.glColor4f(color[0], color[1], color[2], endAlpha);
				w.glNormal3dv(eZ.p, 0);
				w.glTexCoord2f(1, 0);
				w.glVertex3d(	endPos.p[0] - eY.p[0] * eR,
											endPos.p[1] - eY.p[1] * eR,
											endPos.p[2] - eY.p[2] * eR);
				w.glTexCoord2f(1, 1);
				w.glVertex3d(	endPos.p[0] + eY.p[0] * eR,
											endPos.p[1] + eY.p[1] * eR,
											endPos.p[2] + eY.p[2] * eR);
			w.end();
			gl.glEnable(GL2.GL_CULL_FACE);
			gl.glEnable(GL2.GL_LIGHTING);
			if (tex != null)
				GFX.texDisable();
		if (bm != null)
			BlendMode.NORMAL.set();
	}
}
