package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.particles.Particle;

import graphics.GFX;

import util.Calc;
import util.V3D;

/**
 * A dark cylinder that grows open and shows only where it intersects scene geometry, found through
 * stencil counting.
 */
public class GuardianEntranceEffect extends Entity implements Particle {

	private float timer;
	private double maxScale;

	public float duration;

	public GuardianEntranceEffect(V3D position, double radius) {
		super(position, 1073741822);

		Calc.fill(color, 0.0f, 0.0f, 0.0f, 1.0f);
		Audio.play("destroy", position, 0.75, speed, 1.5);
		imageSpeed = 1;
		duration = 15;
		maxScale = radius;

		xScale = 0;
		yScale = 0;
		timer = 0;
	}

	@Override
	public void step() {
		super.step();
		// Scale eases towards maxScale, closing a third of the gap per step: 0, r/3, 5r/9 and so
		// on.
		xScale = (float) ((xScale * 2.0f + maxScale) / 3.0);
		yScale = xScale;

		timer++;
		if (timer > duration) {
			// After duration steps, alpha falls by 1/duration per step, so the fade takes another
			// duration steps.
			color[3] -= 1.0f / duration;

			if (color[3] <= 0.0f) destroy();
		}
	}

	@Override
	public void render() {
		GL2 gl = GFX.gl;
		// Everything changed below is restored by the final pop.
		gl.glPushAttrib(GL2.GL_ALL_ATTRIB_BITS);

		gl.glColorMask(false, false, false, false);
		gl.glDepthMask(false);

		// initialize stencil to 0
		gl.glClearStencil(0);
		gl.glClear(GL2.GL_STENCIL_BUFFER_BIT);

		gl.glEnable(GL2.GL_CULL_FACE);
		gl.glEnable(GL2.GL_STENCIL_TEST);

		// with swapped culling, increase stencil value where the volume
		// poly is behind scene poly (depth test)
		GFX.swapCullFace();
		gl.glStencilFunc(GL2.GL_ALWAYS, 0, 255);
		gl.glStencilOp(GL2.GL_KEEP, GL2.GL_INCR, GL2.GL_KEEP);
		renderShadowVolume();

		// with normal culling, decrease stencil value where the volume
		// poly is behind scene poly (depth test)
		GFX.swapCullFace();
		gl.glStencilFunc(GL2.GL_ALWAYS, 0, 255);
		gl.glStencilOp(GL2.GL_KEEP, GL2.GL_DECR, GL2.GL_KEEP);
		renderShadowVolume();

		// draw colored polygon only where stencil value is not 0
		gl.glStencilFunc(GL2.GL_NOTEQUAL, 0, 255);
		// Every op writes 0, so each pixel is coloured once and the stencil is left cleared.
		gl.glStencilOp(GL2.GL_REPLACE, GL2.GL_REPLACE, GL2.GL_REPLACE);

		gl.glColorMask(true, true, true, true);

		gl.glColor4fv(color, 0);

		renderShadowVolume();

		// restore the state saved before rendering the volumes
		gl.glPopAttrib();
	}

	private void renderShadowVolume() {
		// The cylinder height is half of maxScale.
		GFX.unitCylinder2.render(pos, xScale, yScale, maxScale / 2.0);
	}
}
