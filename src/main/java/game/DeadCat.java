/*
 * A short-lived dying-cat effect. It plays a sound, falls under gravity with black smoke each step
 * and has its own light. Each step it randomly either flashes lightning bolts under yellow light
 * or shows a fading black sphere. After 30 steps it destroys itself and frees the light.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.particles.Particle;
import game.particles.Smoke;

import graphics.GFX;
import graphics.LightUser;

import main.Main;

import util.V3D;

public class DeadCat extends Entity implements LightUser, Particle {
	private double radius;
	private int myLight;
	private double timer;
	private int duration;
	private boolean lightning;
	
	public DeadCat(V3D pos, V3D speed, double radius) {
		super(pos);
		Audio.play("catDie", pos, 1, speed, 0.9 + 0.4*Math.random());
		this.speed.set(speed);
		this.radius = radius;
		myLight = GFX.requestLight(this, 0.25f, 1.0f);
		timer = 0;
		duration = 30;
		lightning = false;
	}
	
	/**
	 * GFX can reclaim the light; -1 marks that none is held.
	 */
	@Override public void unassignLight(int index) {
		if (index == myLight)
			myLight = -1;
	}
	@Override
	public void step() {
		new Smoke(pos.clone()).color = GFX.BLACK;
		speed.add(Main.gravity);
		super.step();
		// Chosen once per step and shared with render, so the light color and the drawing match.
		lightning = Math.random() < 0.5;
		GFX.setLightColor(myLight, this, lightning ? GFX.YELLOW : GFX.NOTBLACK);
		GFX.setLightAttenuation(myLight, this, 0.3f, 0, 0.0004f);
		timer++;
		if (timer >= duration)
			destroy();
	}
	@Override public void destroy() {
		// The light is released before the entity goes away.
		GFX.freeLight(myLight, this);
		super.destroy();
	}
	
	@Override
	public void render() {
		if (lightning) {
			GFX.gl.glDisable(GL2.GL_LIGHTING);
			GFX.gl.glColor4fv(GFX.LTORANGE, 0);
			// The bound is drawn again each iteration, so the number of bolts varies from frame to
			// frame.
			for (int i = 0; i < 1 + 4*Math.random(); i++)
		        GFX.drawLightningBolt(pos, V3D.fastRandom().multiply(radius * (1 + 2*Math.random())).add(pos), 1, 8, 32);
			GFX.gl.glEnable(GL2.GL_LIGHTING);
		} else {
			// Alpha falls from 1 to 0 as timer reaches duration.
			GFX.gl.glColor4f(0, 0, 0, 1 - (float)timer/duration);
			GFX.unitSphere1.render(pos, radius);
		}
	}
	
	@Override public void getLightVector(float[] lightVector, int offset, int lightIndex) { iPos().toFloat(lightVector, offset); }
}
