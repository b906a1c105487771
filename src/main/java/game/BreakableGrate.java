/*
 * Makes a square plane that shatters into particles when the player dashes through it, hits it at
 * a set late attack frame, or lands an attack hit of damage 3 or more. Breaking stores the grate's
 * name in GlobalKeys, so a later start keeps it hidden and non-solid. Otherwise start creates an
 * auxiliary target that routes hits here, and reset restores visibility and solidity and destroys
 * that target.
 */
package game;

import audio.Audio;

import game.environment.VolPlane;
import game.particles.SubTextureParticle;

import graphics.GFX;

import mechanics.AttackTarget;
import mechanics.GlobalKeys;
import mechanics.MotionAxis;
import mechanics.Sonancy;
import mechanics.editor.StartResettable;

import util.Calc;
import util.PN;
import util.SP;
import util.V3D;

public class BreakableGrate extends VolPlane implements StartResettable,
		AttackTarget.HitListener {
	/**
	 * Stays null until start finds the grate unbroken. breakGrate does nothing while it is null,
	 * so the grate cannot break before start or twice.
	 */
	AuxTarget myTarget = null;

	/**
	 * Construct this grate.
	 * 
	 * @param pos
	 *            The position.
	 * @param modelName
	 *            The name of the model.
	 * @param xScale
	 *            The x scale.
	 * @param yScale
	 *            The y scale.
	 * @param color
	 *            The color.
	 */
	public BreakableGrate(V3D pos,
	                      @SP.HPRF
	                      @SP.Filter(".*(?i)square(?-i).*")
	                      String modelName,
	                      @PN("xScale") float xScale,
	                      @PN("yScale") float yScale,
	                      @PN("Color")
	                      @SP.Color
	                      float[] color) {
		super(pos, modelName, xScale, yScale, color, true, true, true, MotionAxis.NONE);
		setTexture(0, GFX.tex("rustedGridBroken"), 0);
		setRepeat(0, 3, 3);
	}

	@Override
	public void start() {
		if (GlobalKeys.hasKey(getName())) {
			visible = false;
			setSolid(false);
		} else {
			// The auxiliary target has zero mass, is not hostile, and passes hits to this grate.
			myTarget = new AuxTarget(pos.clone(), this, 0, true, false);
			myTarget.setHostile(false);
			myTarget.mass = 0;
			myTarget.setHitListener(this);
		}
	}

	@Override
	public void reset() {
		setSolid(true);
		visible = true;
		if (myTarget != null) {
			if (!myTarget.isDestroyed())
				myTarget.destroy();
			myTarget = null;
		}
	}

	@Override
	protected void testCollision(SphereEntity e, V3D closestPoint, byte geometryLevel, byte passIndex) {
		// Dash window: dashTimer 6 to 19. The player's speed is the impulse, with multiplier 1.
		if (e == Player.me && Player.me.dashTimer > 5 && Player.me.dashTimer < 20) {
			if (e.collisionBall(this, closestPoint, 0,
					speed, doubleSided ? null : z, .60, 0, null, 0, false, geometryLevel, passIndex)) {
				breakGrate(Player.me.speed, 1);
			}
		} else if (e == Player.me && Player.me.state == 25
				&& Player.me.frame > Pony.START_FRAME_ATTACK + 85
				&& Player.me.frame < Pony.START_FRAME_ATTACK + 90) {

			// Attack window: state 25 with frame strictly between START_FRAME_ATTACK + 85 and +
			// 90. The impulse is Player.me.vX times 16.
			if (e.collisionBall(this, closestPoint, 0,
					speed, doubleSided ? null : z, .60, 0, null, 0, false, geometryLevel, passIndex)) {
				breakGrate(Player.me.vX, 16);
			}
		} else {
			// Every other contact, including the player outside both windows, collides without
			// breaking, with the final flag true instead of false.
			e.collisionBall(this, closestPoint, 0,
					speed, doubleSided ? null : z, .60, 0, null, 0, true, geometryLevel, passIndex);
		}
	}

	private void breakGrate(V3D impulse, double multiplicator) {
		if (myTarget != null) {
			GlobalKeys.addKey(getName());

			visible = false;
			setSolid(false);
			Audio.play(Calc.choose(Sonancy.getSonancyFor(tex).breakageSounds),
					pos, .8 + Math.random() * .1, speed, .9+.2*Math.random());
			if (!myTarget.isDestroyed())
				myTarget.destroy();
			myTarget = null;
			// Shatter the grate into one particle per texture sub-tile
			final int uvSubdivide = 4;
			// With the constructor's repeat of 3, there are 4 × 3 = 12 tiles per side, so 144
			// particles, each with half extent xScale/12.
			float numX = uvSubdivide * getHRepeat(0),
					numY = uvSubdivide * getVRepeat(0),
					xs = xScale / numX, ys = yScale / numY;
			for (int y = 0; y < numY; y++) {
				float v0 = (float) (y % uvSubdivide) / uvSubdivide,
						v1 = (float) (y % uvSubdivide + 1) / uvSubdivide;
				// Centres are spaced two half extents apart; for 12 rows, row 0 sits at -11 ys and
				// row 11 at +11 ys, spanning ±yScale.
				float yt = 2 * (0.5f + y - numY / 2) * ys;
				for (int x = 0; x < numX; x++) {
					float xt = 2 * (0.5f + x - numX / 2) * xs;
					float u0 = (float) (x % uvSubdivide) / uvSubdivide,
							u1 = (float) (x % uvSubdivide + 1) / uvSubdivide;
					SubTextureParticle p = new SubTextureParticle(pos.clone()
							.add(this.x, xt).add(this.y, yt), tex, u0, v0, u1,
							v1);
					p.xScale = xs;
					p.yScale = ys;
					// Outward spread runs from about -11/12 to +11/12 along each axis.
					p.speed.add(this.x, 2 * (0.5f + x - numX / 2) / numX);
					p.speed.add(this.y, 2 * (0.5f + y - numY / 2) / numY);
					// The impulse falls off with squared distance from the player; 128 units away
					// halves it.
					p.speed.add(impulse, multiplicator / (1 + Player.me.pos.sqDistance(p.pos) / (128 * 128)));
					p.color = GFX.GRAY;
				}
			}
		}
	}

	@Override
	public AttackTarget.Hit hit(SphereEntity source, float damage, V3D impulse, double multiplicator) {
		// Damage below 3 leaves the grate intact and reports ARMORED.
		if (damage < 3)
			return AttackTarget.Hit.ARMORED;
		breakGrate(impulse, multiplicator);
		return AttackTarget.Hit.TRUE;
	}

	@Override
	public float getLife(SphereEntity source) {
		return 0;
	}

	@Override
	public float getMaxLife(SphereEntity source) {
		return 0;
	}
}
