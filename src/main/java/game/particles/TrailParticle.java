/*
 * Each step pushes the current position into a fixed-size ring buffer of recent positions, then
 * moves the particle under wind drag and scaled gravity, shrinks it and destroys it after duration
 * steps. Render projects the buffered positions to window space, newest first, and draws them as
 * one triangle strip that narrows in alpha along the trail and over the particle's lifetime.
 */
package game.particles;

import game.Camera;
import game.environment.World;

import graphics.BlendMode;
import graphics.ImmediateModeWrapper;

import main.Main;
import main.Scene;

import util.Calc;
import util.V3D;

/**
 * A particle with a short temporary trail dragging behind it.
 */
public class TrailParticle extends OrthoParticle {

	V3D[] trail;
	int currentTrail, nextTrail = 0;
	int trailElements;
	
	public float scaleIncrease = -0.01f;
	public float gravityMultiplier = -0.5f;
	
	public float maxAlpha = 1.0f;
	
	public short timer = 0, duration = 30;

	public TrailParticle(V3D pos, int numTrails) {
		super(pos);
		
		trail = new V3D[numTrails];

		for(int i = 0; i < trail.length; i++) {
			trail[i] = new V3D();
		}
		
		imageSpeed = 0.33f;
		
		zBufferOffset = 0;
		xScale = 1;
	}

	@Override
	public void animationEnd() {
		destroy();
	}

	@Override
	public void step() {
		// Stores the newest position, remembers its slot for render, and advances the write slot
		// with wraparound; trailElements stops growing once the buffer is full.
		trail[nextTrail].set(pos);
		currentTrail = nextTrail;
		nextTrail = Calc.cyclic(nextTrail + 1, trail.length);
		if(trailElements < trail.length)
			trailElements++;
		
		super.step();

		//friction
		speed.accelerateTowards(World.me.wind(pos), 0.067);
		
		//gravity
		speed.add(Main.gravity, gravityMultiplier);
		
		xScale *= 1 + scaleIncrease;
		
		timer++;
		
		if(timer >= duration) {
			destroy();
		}
	}

	@Override
	public void render() {
		V3D[] windowTrail = new V3D[trailElements];
		for(int i = 0; i < trailElements; i++) {
			//0 = newest trail
			int i2 = Calc.cyclic(currentTrail - i, trail.length);
			windowTrail[i] = new V3D();
			Scene.particlePosition(trail[i2], windowTrail[i], zBufferOffset);
			
			//z-buffer
			if(windowTrail[i].p[2] >= 1.0 || windowTrail[i].p[2] <= 0.5) {
				// A single point outside the accepted depth range skips drawing the whole trail
				// this frame.
				return;
			}
			if(i == 0)
				windowPos.set(windowTrail[i]);
			
			//remap the depth value
			windowTrail[i].p[2] = 1 - 2 * windowTrail[i].p[2];
		}
		
		// Two points are needed, because the first direction reads windowTrail[1] and the fade
		// divides by trailElements - 1.
		if(z <= 10 || trailElements <= 1)
			return;

		if(bm != null) {
			bm.set();
		}
		
		// Fades linearly with age, e.g. timer 15 of duration 30 gives half of maxAlpha.
		float alpha = maxAlpha * (1 - ((float) timer / duration));

		double tangentSpan = 2 * z * Camera.me.getAngleTangent();
		float scale = (float) (Scene.width / tangentSpan);
		//5 = triangle strip
		ImmediateModeWrapper immediate = new ImmediateModeWrapper(5, false, true, true, false, false);
		
		V3D dir = windowTrail[0].clone().sub(windowTrail[1]);
		V3D perp = new V3D(-dir.p[1], dir.p[0], 0).normalize();
		V3D point = new V3D();
		
		for(int i = 0; i < trailElements; i++) {
			float fade = 1 - (float) i / (trailElements - 1);
			immediate.glColor4f(color[0], color[1], color[2], alpha * fade);

			point.set(windowTrail[i]).add(perp, scale * xScale);
			immediate.glVertex3dv(point.p, 0);
			point.set(windowTrail[i]).add(perp, -scale * xScale);
			immediate.glVertex3dv(point.p, 0);
			
			// Points 0 and 1 share the first segment's offset; later points use the segment ending
			// at them, so perp is rebuilt from the old dir before dir moves on.
			if(i < trailElements-1 && i != 0) {
				perp.set(-dir.p[1], dir.p[0], 0).normalize();
				dir.set(windowTrail[i]).sub(windowTrail[i+1]);
			}
		}
		
		immediate.end();
		
		if(bm != null) {
			BlendMode.NORMAL.set();
		}
	}

}
