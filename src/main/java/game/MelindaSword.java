/*
 * Drives a sword that belongs to a Melinda parent. While the parent's swordTelekinesis flag is
 * set, the sword's pose comes from armature frames chosen by the parent and from the bone matrices
 * stored by the previous render(). Otherwise it is a free sphere entity that can spin about its
 * own axis. step() fades a glow and its attached light, throws sparks and a scraping sound when
 * the blade dips below ground, and hits the player for damage that depends on the parent's sword
 * state and frame. render() fills the transform arrays and then rotates the history that step()
 * reads.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Explosion;
import game.particles.FireParticle;
import game.particles.Smash;

import graphics.Armature;
import graphics.BlendMode;
import graphics.Bone;
import graphics.GFX;
import graphics.LightUser;
import graphics.Tex;

import main.Scene;

import util.Calc;
import util.V3D;

public class MelindaSword extends SphereEntity implements LightUser {

	final Melinda parent;

	final Armature armature;
	final Bone bone;

	final Tex glowTex;

	/**
	 * Three generations of 4x4 column-major matrices: A from a bone of the parent, B from the
	 * sword's own bone. render() swaps these array references rather than copying them, so each
	 * name points at a different array every frame.
	 */
	float[] prevPrevTransformA = new float[16];
	float[] prevPrevTransformB = new float[16];
	float[] prevTransformA = new float[16];
	float[] prevTransformB = new float[16];
	float[] transformA = new float[16];
	float[] transformB = new float[16];
	float[] tmpMatrixA = new float[16];
	float[] tmpMatrixB = new float[16];

	float frame = 0;
	/**
	 * Origin point that each bone's transformTo maps, which gives the bone matrices.
	 */
	final float[] refPosition = new float[]{ 0, 0, 0 };
	float glow = 0;
	
	/**
	 * -1 means no light is held; unassignLight() resets it to -1 when the light is taken back.
	 */
	int myLight = -1;
	
	String sound = "swordHum";

	V3D previousTelekinesisPosition = new V3D();

	public float selfRotate = 0;

	/**
	 * The next telekinesis step spawns one orange explosion at the new position and then clears
	 * this flag.
	 */
	boolean teleported = false;

	/**
	 * Counts down by one per step; the scrape sound only plays at zero and then resets the timer
	 * to 4, so plays are at least four steps apart.
	 */
	private double knifeTimer = 0;

	boolean mirror = false;

	public MelindaSword(V3D pos, Melinda parent) {
		super(pos, 0xFF);
		// The hum loops from the start with zero level; step() raises it only in proportion to
		// glow.
		Audio.loop(sound, pos, 0, speed, 1.0);
		tex = GFX.tex("swordWood");
		// Origin set to a quarter of the texture width, e.g. 32 for a 128-pixel texture.
		tex.origin.x(32*tex.width/128);
		glowTex  = GFX.tex("swordGlow");
		glowTex.origin.x(32*glowTex.width/128);
		armature = Armature.get("melindaSword.bvh");
		bone = armature.getBone("Bone");
		this.parent = parent;
		gravity = V3D.ZERO;
		radius = 2;
		// The light starts black and is coloured only as glow rises.
		myLight =  GFX.requestLight(this, 0.85f,1.0f); //attach ourselves to a light
		GFX.setLightColor(myLight, this, new float[] {0,0,0});
		GFX.setLightAttenuation(myLight, this, 0.3f, 0.0005f, 0.00005f);
	}

	@Override
	public void step() {
		V3D prevX = x.clone();
		if(parent.swordTelekinesis) {
			frame = parent.swordFrame;
			armature.computeFrame((int)(frame), 1, mirror);
			// Glow rises by 0.5/60 per step only while behaviour is 2, so it climbs from 0 to 1 in
			// 120 steps; the light is scaled from (0.8, 0.4, 0.2).
			if(glow < 1 && parent.behaviour == 2) {
				glow += 0.5/60;
				if(glow >= 1) glow = 1;
				GFX.setLightColor(myLight, this, new float[] {0.8f*glow, 0.4f*glow, 0.2f*glow});
			}
		}

		// Fades four times faster than it rises, so it drops from 1 to 0 in 30 steps.
		if(glow > 0 && (parent.behaviour != 2 || !parent.swordTelekinesis)) {
			glow -= 2.0/60;
			if(glow <= 0) glow = 0;
			GFX.setLightColor(myLight, this, new float[] {0.8f*glow, 0.4f*glow, 0.2f*glow});
		}
		
		if(knifeTimer > 0) knifeTimer--;

		if(parent.swordTelekinesis) {
			selfRotate = 0;
			// After render() swaps its arrays, prevTransformA/B hold the newest transforms.
			float[] t = Calc.multMatrixFlat4x4(prevTransformB, prevTransformA);
			previousTelekinesisPosition.set(pos);
			// The translation column (elements 12 to 14) of the combined bone matrix is scaled and
			// offset by the parent, the same way render() places it.
			pos.set(new V3D(t[12], t[13], t[14]).multiply(parent.scale).add(parent.pos));
			if(teleported) {
				Explosion e = new Explosion(pos.clone(), -1, true);
				e.color = GFX.ORANGE.clone();
				teleported = false;
			}
			// Axes are read back from matrix columns with x in column 1, y in column 0 and z in
			// column 2, the layout render() uses in free mode.
			x.set(t[4], t[5], t[6]);
			y.set(t[0], t[1], t[2]);
			z.set(t[8], t[9], t[10]);
			
			//if the sword reaches into the ground, play a scraping sound and throw sparks
			double g = World.me.getGround(pos.x(), pos.y(), pos.z()+128);
			// Ground is sampled starting 128 units above the sword. The test adds to pos.z the
			// blade's x axis times 48 (36*2*2/3) times how far that axis turned since the last
			// step.
			if(pos.p[2]+x.p[2]*36*2*(2.0/3)*x.distance(prevX) < g) {
				if(knifeTimer <= 0) {
					Audio.play("knife1", pos, 0.5, speed, 1.0);
					knifeTimer = 4;
				}

				// Spark count is max(1, knifeTimer²/2). Counting from the step the sound plays,
				// the timer reads 4, then 3, 2, 1, so the counts are 8, 5, 2, 1.
				for(int i = 0; i < Math.max(1.0, knifeTimer*knifeTimer/2*(1.0/1.0)); i++) {
					FireParticle f = new FireParticle(new V3D(pos.x(), pos.y(), g+8), 1);
					f.speed.add(parent.speed).multiply(0.25).add((0.5-Math.random())*4, (0.5-Math.random())*4, 0);
				}
				
			}
			
		} else if(selfRotate != 0) {
			// Turns x toward z by selfRotate, renormalises it, and rebuilds z as y×x to keep the
			// frame orthogonal. Only while grounded (gnd > 0) does the spin decay by 1/30 per
			// step, snapping to zero below 1/30.
			x.add(z, selfRotate);
			x.normalize();
			z.setCross(y, x);
			if(gnd > 0) {
				selfRotate -= Math.signum(selfRotate)*(1.0/30.0);
				if(Math.abs(selfRotate) < 1.0/30) selfRotate = 0;
			}
		}

		// The shadow gets the point 8 units along x as an offset; after pos is added, the same
		// vector is the world point used for the hit test.
		V3D shadowPos = x.clone().multiply(8.0);
		World.me.shadows().addShadow(this, shadowPos, 12.0);
		shadowPos.add(pos);

		super.step();

		// sp mixes squared movement over 640 with the change in the blade axis. For sp = 1.5 the
		// two audio arguments are glow*0.67 and glow*1.03, so the hum is silent whenever glow is
		// zero.
		double sp = (c0.set(pos).sub(lastPos).sqLen()/16/40+x.distance(prevX));
		Audio.update(sound, pos, glow*Calc.limit(sp/2.25, 0, 0.75), speed, glow*(0.75+Calc.limit(sp*sp/8, 0, 0.75)));
		
		if(gnd > 0) gnd -= 0.25;
		
		// Hit reach is player radius + 24 during parent frames 249–259 or 68–73, and +8 otherwise.
		// A sword not under telekinesis only hits while airborne (gnd <= 0).
		if(!Player.me.isInvulnerable() && Player.me.state != 16 && shadowPos.distance(Player.me.pos) < Player.me.radius+(parent.swordFrame > 248 && parent.swordFrame < 260 || parent.swordFrame > 67 && parent.swordFrame < 74 ? 24 : 8) && (parent.swordTelekinesis || gnd <= 0)) {
			V3D impulse = c0.set(pos).sub(lastPos);
			int dam;
			// Damage depends on the impulse length pos−lastPos. Above 20 it deals 6, unless the
			// state is SHIELD or DRAW; above 8 it deals 2; otherwise 0. Uppercut frames 325–341
			// deal nothing. From frame 342 an uppercut deals 6 and pushes 10 along the parent's vX
			// plus 20 along its z.
			if(parent.swordTelekinesis) {
				if(parent.swordState == Melinda.ST.UPPERCUT && parent.swordFrame > 324 && parent.swordFrame < 342) dam = 0;
				else if(impulse.len() > 20 && parent.swordState != Melinda.ST.SHIELD && parent.swordState != Melinda.ST.DRAW) dam = 2*3;
				else if(impulse.len() > 8) dam = 2;
				else dam = 0;

				if(parent.swordState == Melinda.ST.UPPERCUT && parent.swordFrame >= 342) {
					dam = 2*3;
					impulse.set(parent.vX).multiply(10).add(parent.z, 20);
				} else if(parent.swordState == Melinda.ST.SOMERSAULT) {
					impulse.set(parent.vX).multiply(2*10);
				} else {
					impulse.multiply(0.5).add(parent.vX, 12).z(0);
				}
			} else dam = 2*3;
			if(dam > 0) {
				new Smash(shadowPos, GFX.ORANGE, dam);
				Player.me.hit(dam, impulse, 0.5);
			}
		}
	}

	@Override
	public void render() {
		GL2 gl = GFX.gl;
		boolean showGlow = glow > 0;
		
		// Keeps the blade 1.92 units wide at any texture resolution. glowScale pulses between
		// 0.015 and 0.035 (per 128 pixels) over 30 ticks, and glowY swings between 0 and 0.7 over
		// 20 ticks.
		final float woodScale = 1.92f/tex.width;
		final float glowScale = (0.025f+((float)Math.sin(Math.PI*2*Scene.sixtystage/30))*0.01f)*128/glowTex.width;
		final float glowY = 0.35f+0.35f*((float)Math.sin(Math.PI*2*Scene.sixtystage/20));

		gl.glPushMatrix();
		//translate
		if(parent.swordTelekinesis)
			gl.glTranslated(parent.pos.x(), parent.pos.y(), parent.pos.z());
		else
			gl.glTranslated(pos.x(), pos.y(), pos.z());
		gl.glScalef(parent.scale, parent.scale, parent.scale);
		gl.glPushMatrix();
		if(parent.swordTelekinesis) {
			// Picks the parent bone for transformA: crossBack when behaviour isn't 2, or while
			// turning, or in state 25; otherwise master. Neither matrix is applied to GL here;
			// they feed the trail below and step().
			if(parent.behaviour != 2 && parent.swordTelekinesis) {
				parent.crossBack.transformTo(refPosition, transformA);
			} else if(parent.isTurning(true) || parent.state == 25) {
				parent.crossBack.transformTo(refPosition, transformA);
			} else {
				parent.master.transformTo(refPosition, transformA);
			}
			

			bone.transformTo(refPosition, transformB);
		} else {
			// Builds a rotation matrix with columns y, x, z in the same layout step() reads back.
			transformB[0] = (float)y.p[0];
			transformB[1] = (float)y.p[1];
			transformB[2] = (float)y.p[2];
			transformB[3] = 0;
			transformB[4] = (float)x.p[0];
			transformB[5] = (float)x.p[1];
			transformB[6] = (float)x.p[2];
			transformB[7] = 0;
			transformB[8] = (float)z.p[0];
			transformB[9] = (float)z.p[1];
			transformB[10] = (float)z.p[2];
			transformB[11] = 0;
			transformB[12] = 0;
			transformB[13] = 0;
			transformB[14] = 0;
			transformB[15] = 1;
			gl.glMultMatrixf(transformB, 0);
		}

		gl.glDisable(GL2.GL_LIGHTING);
		gl.glDisable(GL2.GL_CULL_FACE);
		gl.glEnable(GL2.GL_ALPHA_TEST);
		
		// Depth writes stay off while glowing so the additive layers don't hide each other; they
		// are turned back on before the last glow quad.
		if(showGlow) gl.glDepthMask(false);
		
		BlendMode.NORMAL.set();
		gl.glColor3fv(GFX.ambientColor, 0);
		
		GFX.drawTexture(tex, 0, 0, 0, 0, 4, -woodScale, woodScale, (float)(Math.PI/2));
		gl.glColor3f(1, 1, 1);

		if(showGlow && !parent.swordTelekinesis) {
		
			BlendMode.ADD_RGB.set();
			gl.glColor4f(1, 0.125f+glowY, glowY/4, glow);

			GFX.drawTexture(glowTex, 0, 0, 0, 0, 4, -glowScale, glowScale/3, (float)(Math.PI/2));
			// A second glow quad turned 90° about y forms a cross, so the glow is seen from the
			// side too.
			gl.glRotatef(90, 0, 1, 0);
			gl.glDepthMask(true);
			GFX.drawTexture(glowTex, 0, 0, 0, 0, 4, -glowScale, glowScale, (float)(Math.PI/2));
		}

		gl.glDisable(GL2.GL_ALPHA_TEST);
		gl.glPopMatrix();

		if(showGlow && parent.swordTelekinesis) {
			// Draws a trail of 9 copies at weights 1/9 to 1. Each matrix element is a quadratic
			// Lagrange blend that passes through prevPrev at weight 0, prev at 0.5 and current at
			// 1. At weight 0.5 the middle factor is 0.5·(−0.5)/−0.25 = 1. Alpha grows with i, so
			// older copies are fainter.
			int steps = 9;
			for(int i = 1; i <= steps; i++) {
				gl.glPushMatrix();
				
				float weight = i/(float)steps;
				
				//quadratic interpolation through the last three transforms
				for(int j = 0; j < 4*4; j++) {
					tmpMatrixA[j] = prevPrevTransformA[j]*(weight-0.5f)*(weight-1.0f)/0.5f +
							prevTransformA[j]*(weight)*(weight-1.0f)/-0.25f +
							transformA[j]*(weight)*(weight-0.5f)/0.5f;

					tmpMatrixB[j] = prevPrevTransformB[j]*(weight-0.5f)*(weight-1.0f)/0.5f +
							prevTransformB[j]*(weight)*(weight-1.0f)/-0.25f +
							transformB[j]*(weight)*(weight-0.5f)/0.5f;

				}
				
				gl.glMultMatrixf(tmpMatrixA, 0);
				gl.glMultMatrixf(tmpMatrixB, 0);
				BlendMode.ADD_RGB.set();
				gl.glColor4f(1, 0.125f+glowY, glowY/4, glow*i/steps);
				GFX.drawTexture(glowTex, 0, 0, 0, 0, 4, -glowScale, glowScale/3, (float)(Math.PI/2));
				gl.glRotatef(90, 0, 1, 0);
				// Depth writes are restored only on the final, current copy.
				if(i == steps) gl.glDepthMask(true);
				GFX.drawTexture(glowTex, 0, 0, 0, 0, 4, -glowScale, glowScale, (float)(Math.PI/2));
				
				gl.glPopMatrix();
			}
		}
		
		BlendMode.NORMAL.set();
		gl.glColor3f(1, 1, 1);
		
		gl.glEnable(GL2.GL_CULL_FACE);
		gl.glEnable(GL2.GL_LIGHTING);
		
		gl.glPopMatrix();
		
		// The oldest array is reused as the next current one; afterwards prevTransformA/B hold
		// this frame's matrices, which step() reads.
		float[] tmp;
		tmp = prevPrevTransformA;
		prevPrevTransformA = prevTransformA;
		prevTransformA = transformA;
		transformA = tmp;
		
		tmp = prevPrevTransformB;
		prevPrevTransformB = prevTransformB;
		prevTransformB = transformB;
		transformB = tmp;
	}
	
	@Override
	public void unassignLight(int light) {
		// Forgetting the index stops destroy() from freeing a light that is no longer ours.
		if(light == myLight) myLight = -1;
	}
	
	@Override
	public void destroy() {
		
		if(myLight != -1) GFX.freeLight(myLight, this);
		Audio.stop(sound);
		super.destroy();
	}
	
	@Override
	public void getLightVector(float[] light, int index, int lightNumber) { iPos().toFloat(light, index); }

}
