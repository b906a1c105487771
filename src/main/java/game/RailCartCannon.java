/*
 * Implements a cannon mounted on a RailCart. Each endStep it copies the cart's position and axes,
 * tilts them by its recoil angle, and passes approaching sphere entities to the cart's collision
 * handler along a tapered capsule. A hit on its AuxTarget fires a CannonBullet, kicks the cart
 * backward, flashes a light and starts smoking; further hits are armored while it smokes. render
 * draws the barrel, hammer, muzzle flash and mirrored handles from EvilCannon models.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Smoke;

import graphics.BlendMode;
import graphics.GFX;
import graphics.LightUser;

import main.Scene;

import mechanics.AttackTarget;

import util.Asserter;
import util.Calc;
import util.V3D;

public class RailCartCannon extends Entity implements LightUser, AttackTarget.HitListener {
	V3D x, y, z;
	RailCart parent;
	float scale;
	/**
	 * fire is the flash intensity, fading from 1; smoking counts the steps left and also blocks
	 * re-firing.
	 */
	float fire = 0, smoking = 0;
	/**
	 * -1 means no light is held.
	 */
	int fireLight = -1;
	AuxTarget myTarget;
	
	public RailCartCannon(RailCart parent) {
		super(parent.pos.clone(), 65568);
		this.parent = parent;
		// Keeps the cart walkable while the cannon exists; destroy reverts this.
		parent.isWalkable = true;
		scale = 22.857143f;
		x = V3D.X.clone();
		y = V3D.Y.clone();
		z = V3D.Z.clone();
		updatePosition();
		this.myTarget = new AuxTarget(pos.clone(), this, 2, true, false);
		myTarget.setHitListener(this);
		myTarget.isHostile = false;
	}
	
	@Override
	public void destroy() {
		myTarget.destroy();
		parent.isWalkable = false;
		super.destroy();
	}
	
	/**
	 * Raises pos along the cart's z axis by 0.2736 of its z scale, then rotates the copied axes
	 * about y by angle. The cart's bucketTilt follows the same angle.
	 */
	private void updatePosition() {
		pos.set(parent.pos).add(parent.getZVector(), parent.getZScale() * 0.2736f);
		x.set(parent.getXVector());
		y.set(parent.getYVector());
		z.set(parent.getZVector());
		parent.bucketTilt = 0.75049156f + angle;
		float[][] rot = Calc.makeEulerMatrix(y.toFloat(), angle);
		x.postMultiply(rot);
		y.postMultiply(rot);
		z.postMultiply(rot);
	}

	private void fire() {
		double impact = 4.0;
		// Recoil subtracts 4 from the cart's speed along the barrel.
		parent.speed.add(x, -impact);
		fire = 1;
		smoking = 60;
		Audio.play("cannon", pos, 1.0, speed, 1f);
		Camera.me.shakeScreen(2);
		// Tilts the barrel up by 2 degrees (in radians); step eases it back.
		angle = -2f * (float)Math.PI / 180f;
		// The bullet leaves at 128 along the barrel plus 2 along z.
		CannonBullet bullet = new CannonBullet(pos.clone(), x.clone().multiply(128).add(z, 2), this);
		// With scale 22.857143 this gives a radius of about 10.72.
		bullet.radius = scale * 0.7 * 0.67;
		bullet.scale = (float) bullet.radius;
		bullet.color = new float[]{0.05f, 0.05f, 0.05f, 1};
		// If requestLight returns -1, no light is configured.
		if(fireLight == -1) fireLight = GFX.requestLight(this, 0.5f, 1);
		if(fireLight != -1) {
			Asserter.check(GFX.setLightColor(fireLight, this, new float[] {1, 0.9f, 0.8f}));
			Asserter.check(GFX.setLightAttenuation(fireLight, this, 0, 0, 5E-6f));
		}
	}
	
	@Override
	public void step() {
		// The cannon never moves on its own; updatePosition places it on the cart.
		speed.set(0, 0, 0);
		super.step();
		if(angle < 0) {
			// The recoil angle decays as angle*59/60 + 1 degree. From -2 degrees this gives about
			// -0.967, then a positive value that clamps to 0.
			angle = (float)(angle*59f/60.0 + (float)(1 * Math.PI / 180));
			if(angle >= 0) angle = -0f;
		}
		if(smoking > 0) {
			// While smoking, the barrel dips by smoking² × 0.0005 degrees per step: 1.8 degrees at
			// 60, shrinking quickly.
			angle -= 1.0 * smoking * smoking * 0.0005 * (float)(Math.PI / 180);
			// Smoke only appears on steps where Scene.blink is 0. It spawns 5.4 scales ahead and
			// carries the cart's speed plus 1.5 along the barrel.
			if(Scene.blink == 0) {
				new DebugDummy(pos.clone().add(x, 0.0), 8, 1);
				Smoke s = new Smoke(pos.clone().add(x, scale * 5.4));
				s.speed.set(parent.speed).add(x, 1.5);
				s.xScale = 0.2f;
				s.yScale = s.xScale;
				s.gravityMultiplier = -1;
				s.scaleIncrease = 0.05f;
				s.color = GFX.DKGRAY;
			}
			smoking -= 1;
		}
		if(fire > 0) {
			// The light dims in proportion to fire and is freed once fire reaches zero.
			fire -= 1.0/3.0;
			if(fire <= 0) {
				if(fireLight != -1) GFX.freeLight(fireLight, this);
				fireLight = -1;
				fire = 0;
			} else if(fireLight != -1) {
				GFX.setLightColor(fireLight, this, new float[] {1 * fire, 0.9f * fire, 0.8f * fire});
			}
		}
	}

	@Override
	public void endStep() {
		updatePosition();
		// The hit target sits 2.25 scales behind and 1 scale above the pivot.
		myTarget.pos.set(pos).add(x, -2.25 * scale).add(z, 1.0 * scale);
		// The collision capsule runs from 1 scale behind (radius 0.9 scale) to 4.4 scales ahead
		// (radius 0.7 scale).
		V3D rear = pos.clone().add(x, -1.0 * scale);
		double rearR = scale * 0.9;
		V3D front = pos.clone().add(x, 4.4 * scale);
		double frontR = scale * 0.7;
		for(SphereEntity e : World.me.getCollisionListeners()) {
			if((e instanceof Camera.CameraCollider) || (e instanceof CannonBullet) || (e instanceof AuxTarget)) continue; // Don't collide with yourself. That's probably the most basic rule of a cannon...
			double dist = front.distance(rear);
			V3D direction = front.clone().sub(rear).multiply(1 / dist);
			// weight is the entity's projected fraction along the axis, clamped to 0..1; it picks
			// the closest axis point and interpolates the radius between rear and front.
			double weight = (e.pos.clone().sub(rear).dot(direction)) / dist;
			if(weight < 0) weight = 0; if(weight > 1) weight = 1;
			V3D closestPoint = rear.clone().add(direction, weight * dist);
			double dst = closestPoint.distance(e.pos);
			double r = rearR * (1 - weight) + frontR * weight;
			if(dst <= r + e.radius + 1.0) {
				V3D normal = e.pos.clone().sub(closestPoint).normalize();
				closestPoint.add(normal, r);
				// ndsp is the closing speed relative to the cart along the normal; only
				// approaching entities reach the cart's collision handler, given the reversed
				// normal and the surface point.
				double ndsp = -e.speed.clone().sub(parent.speed).dot(normal);
				if(ndsp >= 0.0) {
					parent.colliding(e, normal.reverse(), ndsp, closestPoint, true);
				}
			}
		}
	}

	@Override
	public void render() {
		GL2 gl = GFX.gl;
		V3D iPos = iPos();
		float[] transformationMatrix = new float[16];
		// Model x maps to -y, model y to x and model z to z, all scaled by scale and placed at the
		// interpolated position.
		transformationMatrix[0] = -(float)y.p[0] * scale;
		transformationMatrix[1] = -(float)y.p[1] * scale;
		transformationMatrix[2] = -(float)y.p[2] * scale;
		transformationMatrix[3] = 0;
		transformationMatrix[4] = (float)x.p[0] * scale;
		transformationMatrix[5] = (float)x.p[1] * scale;
		transformationMatrix[6] = (float)x.p[2] * scale;
		transformationMatrix[7] = 0;
		transformationMatrix[8] = (float)z.p[0] * scale;
		transformationMatrix[9] = (float)z.p[1] * scale;
		transformationMatrix[10] = (float)z.p[2] * scale;
		transformationMatrix[11] = 0;
		transformationMatrix[12] = (float)iPos.x();
		transformationMatrix[13] = (float)iPos.y();
		transformationMatrix[14] = (float)iPos.z();
		transformationMatrix[15] = 1;
		
		gl.glPushMatrix();
		gl.glMultMatrixf(transformationMatrix, 0);
		EvilCannon.cannonModel.render();
		gl.glPushMatrix();
		gl.glTranslatef(0, -2.438f, 0.859f);
		// The hammer sits at 225 degrees when idle and at 0 when fire is 1.
		gl.glRotatef(360*0.625f*(1 - fire), 1, 0, 0);
		EvilCannon.hammerModel.render();
		gl.glPopMatrix();
		if(fire > 0) {
			BlendMode.ADD_RGB.set();
			gl.glColor3f(fire, fire, fire);
			GFX.tex("singleFlame").enable(0);
			gl.glAlphaFunc(GL2.GL_GREATER, 0);
			gl.glDisable(GL2.GL_CULL_FACE);
			gl.glDisable(GL2.GL_LIGHTING);
			gl.glEnable(GL2.GL_ALPHA_TEST);
			gl.glPushMatrix();
			gl.glTranslatef(0, -2.1756f, 0.859f);
			gl.glScalef(0.15f, 0.15f, 1);
			gl.glTranslatef(0, 0, 1);
			gl.glRotatef(90, 1, 0, 0);
			gl.glRotatef(-90, 0, 0, 1);
			// The flame is two quads at right angles; the first is drawn without depth writes.
			gl.glDepthMask(false);
			GFX.unitSquare.render();
			gl.glDepthMask(true);
			gl.glRotatef(90, 1, 0, 0);
			GFX.unitSquare.render();
			gl.glPopMatrix();
			gl.glTranslatef(0, 5.12f, 0);
			gl.glScalef(2, 4, 2);
			gl.glRotatef(-90, 0, 0, 1);
			gl.glTranslatef(-1, 0, 0);
			gl.glDepthMask(false);
			GFX.unitSquare.render();
			gl.glDepthMask(true);
			gl.glRotatef(90, 1, 0, 0);
			GFX.unitSquare.render();
			gl.glEnable(GL2.GL_CULL_FACE);
			gl.glEnable(GL2.GL_LIGHTING);
			// Restores the render state changed for the flash.
			gl.glAlphaFunc(GL2.GL_GEQUAL, 1);
			gl.glDisable(GL2.GL_ALPHA_TEST);
			GFX.texDisable();
			BlendMode.NORMAL.set();
		}
		gl.glPopMatrix();
		
		// The handles follow the cart's untilted axes, all negated.
		transformationMatrix[0] = -(float)parent.y.p[0] * scale;
		transformationMatrix[1] = -(float)parent.y.p[1] * scale;
		transformationMatrix[2] = -(float)parent.y.p[2] * scale;
		transformationMatrix[3] = 0;
		transformationMatrix[4] = -(float)parent.x.p[0] * scale;
		transformationMatrix[5] = -(float)parent.x.p[1] * scale;
		transformationMatrix[6] = -(float)parent.x.p[2] * scale;
		transformationMatrix[7] = 0;
		transformationMatrix[8] = -(float)parent.z.p[0] * scale;
		transformationMatrix[9] = -(float)parent.z.p[1] * scale;
		transformationMatrix[10] = -(float)parent.z.p[2] * scale;
		transformationMatrix[11] = 0;
		transformationMatrix[12] = (float)iPos.x();
		transformationMatrix[13] = (float)iPos.y();
		transformationMatrix[14] = (float)iPos.z();
		transformationMatrix[15] = 1;
		
		gl.glPushMatrix();
		gl.glMultMatrixf(transformationMatrix, 0);
		EvilCannon.handleModel.render();
		// Render the mirrored handle on the other side:
		gl.glScaled(-1, 1, 1);
		GFX.swapCullFace();
		EvilCannon.handleModel.render();
		GFX.swapCullFace();
		gl.glPopMatrix();
	}

	@Override
	public void unassignLight(int index) {
		// The light was reclaimed, so the index is forgotten.
		if(fireLight == index)
			fireLight = -1;
	}
	
	@Override
	public AttackTarget.Hit hit(SphereEntity source, float damage, V3D impulse, double multiplicator) {
		// Fires only when not smoking; for 60 steps after a shot, hits are ARMORED.
		if(smoking <= 0) {
			fire();
			return AttackTarget.Hit.TRUE;
		} else {
			return AttackTarget.Hit.ARMORED;
		}
	}

	@Override
	public float getLife(SphereEntity source) {
		return 0;
	}

	@Override
	public float getMaxLife(SphereEntity source) {
		return 0;
	}

	@Override
	public void getLightVector(float[] lightVector, int offset, int lightIndex) {
		// Places the flash light 96 units ahead along the barrel.
		iPos().add(x, 96).toFloat(lightVector, offset);
	}

}
