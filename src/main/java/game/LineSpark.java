/*
 * A short-lived spark particle that draws several line segments from its position toward randomly
 * scattered end points, growing outward over its lifetime. step counts ticks and destroys the
 * spark once the duration is reached. render places each segment's tail and head with two
 * different easing curves, and thins out the beams when the spark is seen from far away.
 */
package game;

import com.jogamp.opengl.GL2;

import game.particles.Particle;

import graphics.BlendMode;
import graphics.GFX;
import graphics.ImmediateModeWrapper;

import main.Scene;

import util.V3D;

public class LineSpark extends Entity implements Particle {

	V3D[] endPoints;
	short duration, timer;
	float[] endPointColor;

	public LineSpark(	V3D pos, V3D direction, double random,
						int beams, int duration) {
		super(pos, 256);
		this.duration = (short)duration;
		
		bm = BlendMode.ADD_RGB;
		color = GFX.BLACK;
		endPointColor = GFX.YELLOW;
		
		endPoints = new V3D[beams];
		for (int i = 0; i < beams; i++) {
			// Each end point is pos plus direction plus, for positive random, an offset in
			// (-random, random] on every axis.
			endPoints[i] = pos.clone().add(direction).add((1 - Math.random() * 2) * random, (1 - Math.random() * 2) * random, (1 - Math.random() * 2) * random);
		}
	}
	
	@Override
	public void step() {
		timer++;
		if (timer >= duration)
			destroy();
		super.step();
	}
	
	@Override
	public void render() {
		GL2 gl = GFX.gl;
		
		int currentBeams = endPoints.length;
		// Line width in pixels shrinks with camera distance. Below 1 pixel the width stays at 1
		// but the beam count is multiplied by the square root, with the int assignment truncating;
		// a width of 0.25 cuts 8 beams to 4.
		double width = Scene.width * 0.75 / pos.distance(Camera.me.fromPos());
		if (width < 1) {
			currentBeams *= Math.sqrt(width);
			width = 1;
		}
		
		if (currentBeams > 0) {
			
			// The head's exponent is smaller, so the head leads the tail. At timer/duration 0.125
			// the tail sits 25% and the head about 59% of the way to the end point; both reach it
			// when timer equals duration.
			float w1 = (float)Math.pow((float)timer / duration, 2.0 / 3.0); //weight of the end point
			float iw1 = 1 - w1;
			float w2 = (float)Math.pow(Math.min(1, (float)timer / duration), 0.25); //weight of the end point
			float iw2 = 1 - w2;
			
			bm.set();
			
			gl.glDisable(GL2.GL_LIGHTING);
			gl.glLineWidth((int)Math.max(1, width));
			
			ImmediateModeWrapper im = new ImmediateModeWrapper(GL2.GL_LINES, false, true, true, false, false);
			for (int i = 0; i < currentBeams; i ++) {
	
				// The tail takes the base color, black here, which adds nothing under additive
				// blending, so each beam fades from yellow at the head to nothing at the tail.
				im.glColor4fv(color, 0);
				im.glVertex3d(	pos.p[0] * iw1 + endPoints[i].p[0] * w1,
						pos.p[1] * iw1 + endPoints[i].p[1] * w1,
						pos.p[2] * iw1 + endPoints[i].p[2] * w1);
				
				im.glColor4fv(endPointColor, 0);
				im.glVertex3d(	pos.p[0] * iw2 + endPoints[i].p[0] * w2,
						pos.p[1] * iw2 + endPoints[i].p[1] * w2,
						pos.p[2] * iw2 + endPoints[i].p[2] * w2);
			}
			im.end();
	
			gl.glEnable(GL2.GL_LIGHTING);
			BlendMode.NORMAL.set();
			
			gl.glColor3f(1, 1, 1);
		}
	}
}
