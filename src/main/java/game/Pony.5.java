package game;

import audio.Audio;

import graphics.Armature;
import graphics.Bone;
import graphics.GFX;
import graphics.LightUser;
import graphics.Model;
import mechanics.AbstractWorld;
import mechanics.PonyData;
import mechanics.TearDeformer;
import mechanics.ThreePassCollisionListener;

import util.Calc;
import util.V3D;

/**
 * Pony superclass.
 */
public abstract class Pony extends SphereEntity implements LightUser, ThreePassCollisionListener {

	public static enum Mood {
		HAPPY, NEUTRAL, AGGRAVATED, AGGRESSIVE, HURT, SMUG, TIRED, COOL, BUMMED, CONFUSED, PLEASED, SURPRISED, WORRIED, DRUGGED
	};

	/**
	 * Sum of the first four sections entries; moodUpdate adds a Mood ordinal to it, so Mood's
	 * declaration order must match the order of the mood frames.
	 */
	public static final int START_FRAME_MOODS = Pony.sections[0] + Pony.sections[1] + Pony.sections[2] + Pony.sections[3];

	public static float FLAP_GAUGE_MAX, DASH_GAUGE_MAX;
	/**
	 * The distance between pony space origin and center point, on a standard
	 * pony.
	 */
	public double stdRadius = 24.016;
	public float crying = 0;

	protected final boolean renderOutlines;
	protected V3D lastZ;
	public V3D vX, vY, vZ;
	protected V3D autoTurnDetectVX;
	protected V3D lastSVX, sVX, sVY, sVZ;

	protected PonyData appearance;

	public float interp, wingInterp;
	/** Used for dashing skids, when enabled */
	protected float sideSkidFader = 0;
	protected V3D c5;
	protected double[] dirChangeQueue;
	protected int dirPointer = 0;
	protected float wingExtend;

	protected float rollTime, dodgeGauge;

	protected final AbstractWorld world;
	public float lastGnd;

	protected boolean attackHold, dodgeHold;
	protected int attackNum, dodgeNum;

	public Armature armature, wingArmature;
	protected TearDeformer tears;
	protected Model accessoryModel, accessoryModelE;
	// Bones
	protected Bone hip, crossBack, back, neck, master, shoulderL, shoulderR, headExt, wingL, wingR, wingNull;

	protected float lastAttackEndTimer, dashTimer;
	protected boolean idle;
	protected int state;
	public float frame, lastFrame, airRunFrame, airRunIntensity, wingFrame;
	protected boolean flapping;
	protected float flapAccelerator;
	public float flapGauge;

	public float blinkTimer;
	public int deadTimer;
	public short tailTimer;
	public Mood currentMood = Mood.NEUTRAL;
	public float nextMoodMultiplier;
	public Mood nextMood = null;

	public boolean mirror;
	protected float wasTurning;
	private int dashLight = -1;
	public double blah;


	/**
	 * Zero in water, restSpeed when standing on ground, otherwise the wind at pos.
	 */
	public V3D getRestSpeed() {
		if (isInWater()) {
			return V3D.ZERO;
		} else {
			if (!isInAir() && gnd != 0) {
				return restSpeed;
			} else {
				return world.wind(pos);
			}
		}
	}

	protected void dashGaugeRecharged() {
		Audio.play("dashGaugeRecharged", this.pos, 0.25, speed, 1.0);
		dashTimer = DASH_GAUGE_MAX;
	}

	public void setAccessory(Model m) {
		// The previous models are released before being replaced. The outline copy is rebuilt only
		// when renderOutlines is set.
		if (accessoryModel != null) {
			accessoryModel.isInUse = false;
			if (accessoryModelE != null) {
				accessoryModelE.isInUse = false;
			}
		}
		accessoryModel = m;
		if (renderOutlines) {
			if (m == null) {
				accessoryModelE = null;
			} else {
				accessoryModelE = accessoryModel.softCopy(armature, null);
				accessoryModelE.useMaterials = false;
			}
		}
	}

	private void setDashLight() {
		float s;
		// No light until dashTimer reaches 9, then it fades out over 11 units, e.g. 9 gives 1,
		// 14.5 gives 0.5 and 20 or more gives 0.
		if (dashTimer < 9)
			s = 0;
		else
			s = Calc.limit(1 - (dashTimer - 9) / 11, 0, 1);
		float[] c = { s, s, s, 1 };
		GFX.setLightColor(dashLight, this, c);
		GFX.setLightAttenuation(dashLight, this, 0.3f, 1.5e-3f, 2.1e-5f);
	}

	protected void resetAttackControls() {
		// A value of -1 is kept. Any other value is reset to 0.
		if (attackNum != -1) {
			attackNum = 0;
		}
		if (dodgeNum != -1) {
			dodgeNum = 0;
		}
		attackHold = false;
		dodgeHold = false;
	}

	protected void stepCountersUpdate() {
		// Counters
		if (state == 21)
			deadTimer++;
		lastAttackEndTimer++;
		if (rollTime > 0) {
			rollTime--;
		}
		if (isTurning(true)) {
			wasTurning = 1;
		} else {
			if (wasTurning > 0) {
				// After turning stops, wasTurning fades from 1 to 0 over 30 steps.
				wasTurning -= 1 / 30f;
			} else {
				wasTurning = 0;
			}
		}
		this.normalLog = 0;
		// Ring buffer: stores half of this step's change in sVX along vY, then wraps the pointer
		// to 0 at the array length.
		dirChangeQueue[dirPointer] = c5.set(sVX).sub(lastSVX).dot(vY) * 0.5;
		dirPointer++;
		if (dirPointer >= dirChangeQueue.length) {
			dirPointer -= dirChangeQueue.length;
		}
		tailTimer--;
		if (tailTimer < 0) {
			// Adds a random 120..360 steps once the timer goes below zero.
			tailTimer += 120 + (float) (Math.random() * 240);
		}
		blinkTimer--;
		if (blinkTimer < 0) {
			// Adds a random 75..150 steps once the timer goes below zero.
			blinkTimer += 75 + (float) (Math.random() * 75);
		}
		lastFrame = frame;
		lastGnd = gnd;
		if (gnd > 0) {
			gnd -= 0.1;
		} else {
			gnd = 0;
		}
		lastZ.set(z);
		// Snapshot that stepAutoTURN compares against to detect a sharp change in facing.
		autoTurnDetectVX.set(vX);
		// dodgeGauge refills by one per step, but only while not rolling, and is capped at 16.
		if (dodgeGauge < 16) {
			if (rollTime <= 0) {
				dodgeGauge += 1;
			}
		} else {
			dodgeGauge = 16;
		}
		if (flapGauge < FLAP_GAUGE_MAX && !flapping) {
			// The recharge rate itself grows every step, so the gauge refills faster and faster
			// until it is capped.
			flapAccelerator += 0.4f / 60;
			flapGauge += flapAccelerator * 1 / 12;
			if (flapGauge > FLAP_GAUGE_MAX) {
				flapGauge = FLAP_GAUGE_MAX;
			}
		}

	}

	protected void modelWingUpdate(boolean step) {
		final double relSp = getRelativeSpeed();

		if (tears != null && crying > 0) {
			tears.update(gameState.getSixtystage() / 30f, crying);
			if (gameState.getSixtystage() == 0) {
				tears.spawnTear(this);
			}
		}
		// At frame 310 the previous postMatrix is kept. Otherwise its columns are sVY, -sVX and
		// sVZ.
		if (frame != 310) {
			master.postMatrix = new float[][] {
					{ (float) sVY.x(), (float) -sVX.x(), (float) sVZ.x() },
					{ (float) sVY.y(), (float) -sVX.y(), (float) sVZ.y() },
					{ (float) sVY.z(), (float) -sVX.z(), (float) sVZ.z() } };
		}
		if (step) {
			if (state == 8) {
				// State 8 halves the remaining gap each step: 0, 0.5, 0.75, and so on.
				interp = (interp + 1) / 2f;
			} else {
				if (interp < 1) {
					interp += 1 / 12f;
				} else {
					interp = 1;
				}
			}
			// Once interp passes 0.8 in state 10, it is held at 0.85.
			if (state == 10) {
				if (interp > 0.8)
					interp = 0.85f;
			}
			if (wingInterp < 1) {
				wingInterp += 1f / (state == 8 ? 6 : 12);
			} else {
				wingInterp = 1;
			}

			if (appearance.isFilly) {
				final float m = 0.8f;
				// SKEL
				stdRadius = 24.016 * m * .95f;
				scale = 8 * 2 * m;
				armature.getBone("Neck").scale = 0.8f;
				armature.getBone("Head").scale = 1.544f;
				armature.getBone("ForeArm.L").scale = 0.9f;
				armature.getBone("ForeArm.R").scale = 0.9f;
				armature.getBone("Foot.L").scale = 0.8f;
				armature.getBone("Foot.R").scale = 0.8f;
				armature.getBone("Toe.L").scale = 1.25f;
				armature.getBone("Toe.R").scale = 1.25f;
				Bone earL = armature.getBone("Ear.L");
				Bone earR = armature.getBone("Ear.R");
				earL.scale = 1.354f;
				earR.scale = 1.354f;
				final float earShift = -0.1f;
				earL.usePostOffset = true;
				earL.postOffset = new float[] { earL.units[0][2] * earShift,
						earL.units[1][2] * earShift, earL.units[2][2] * earShift };
				earR.usePostOffset = true;
				earR.postOffset = new float[] { earR.units[0][2] * earShift,
						earR.units[1][2] * earShift, earR.units[2][2] * earShift };
				// The hip offset grows with interp, so it fades in together with the pose.
				final float hipShift = -0.21f * interp;
				hip.usePostOffset = true;
				hip.postOffset = new float[] { crossBack.units[0][1] * hipShift,
						crossBack.units[1][1] * hipShift, crossBack.units[2][1] * hipShift };
			} else if (appearance == PonyData.KISMET) {
				stdRadius = 26.4176;
				scale = 8 * 2.2f;
				armature.getBone("Neck").scale = 1.1f;
				armature.getBone("Head").scale = 20f / 23;
			}

		}
		armature.computeFrame((int) frame, interp, mirror);
		if (state == 8) {
			// Pose frame comes from vertical speed: 559 - 4*z when rising and 559 - 6*z when
			// falling, clamped to 530..619. For example, z = 5 gives 539 and z = -5 gives 589.
			final int tFrame = (int) Calc.limit(559.
					- speed.z() * (speed.z() > 0 ? 4 : 6), 530, 619);
			final float f =
					(float) (interp * interp *
					Math.pow(Calc.limit(c5.set(speed).sub(world.wind(pos)).dot(vX) / 12,
							0, 1), 0.5));
			armature.computeFrame(tFrame, f, mirror);
		}
		if (state == 12) {
			// Shifts frames from 681 onward by 31, onto the block starting at 712.
			final int tFrame = (int) (712 + frame - 681);
			final float f =
					(float) (interp * interp *
					Math.pow(Calc.limit(speed.dot(vX) / 8 - 0.2, 0, 1), 0.5));
			armature.computeFrame(tFrame, f, mirror);
		}
		if (state == 6) {
			// Side-skid
			final int tFrame = 746 + Calc.cyclic((int) (frame - 345), 30);
			armature.computeFrame(
					tFrame,
					interp * interp * Math.abs(sideSkidFader),
					sideSkidFader > 0);
		} else
			sideSkidFader = 0;
		if (step)
			if ((state == 10 && flapping || state != 10) && airRunIntensity < 1) {
				airRunIntensity += 1f / 32;
			} else {
				if (airRunIntensity > 0) {
					airRunIntensity -= 1f / (32 * 4);
				}
			}
		if (state == 10 && frame >= 640) {
			// Forward speed relative to the wind, less 7, scaled by airRunIntensity. With
			// intensity 1 the blend reaches full weight at 39.
			double fsp = c5.set(speed).sub(world.wind(pos)).dot(vX);
			fsp -= 7;
			fsp *= airRunIntensity;
			final float f =
					(float) Calc.limit(fsp / 32, 0, 1);
			armature.computeFrame((int) airRunFrame, f, mirror);
			if (step) {
				airRunFrame += Math.min(fsp / 19,
						1.5);
				// After reaching 120, airRunFrame goes back 30 frames, so the run cycle loops over
				// 90..120.
				if (airRunFrame >= 120) {
					airRunFrame -= 30;
				}
			}
		}
		if (state == 5 && frame >= 90 && frame <= 120 && relSp > 10) {
			double d = -accumulateDirChange(12, 0);
			final float f = (float) (interp * Math.min(1,
					5 * Math.abs(d) * Math.min(1, (relSp - 10) / 3)));
			int tFrame;
			if ((mirror ^ d > 0)) {
				tFrame = 258;
			} else {
				tFrame = 227;
			}
			armature.computeFrame((int) (tFrame + frame - 90), f, mirror);
		}
		if (wingArmature != null) {
			// Wing scale goes from 0.5 folded to 0.7 on a filly and 0.8 otherwise.
			wingR.scale = 0.5f + (appearance.isFilly ? 0.2f : 0.3f) * wingExtend;
			wingL.scale = 0.5f + (appearance.isFilly ? 0.2f : 0.3f) * wingExtend;
			wingNull.copyPostMatrix(back.units);
			// Below full extension, the folded pose at frame 0 is applied at full weight first, so
			// the wing frame blended after it starts from that pose.
			if (wingExtend < .99) {
				wingNull.setRotationData(0, 0, 0, 0);
				wingNull.setPositionData(0, neck.currentPosition[0],
						neck.currentPosition[1], neck.currentPosition[2]);
				wingR.setPositionData(0, wingR.offsetFromParent[0] + (shoulderR.getX((int) frame) -
						shoulderR.offsetFromParent[0]) / 2f, wingR.offsetFromParent[1] +
						(shoulderR.getY((int) frame) - shoulderR.offsetFromParent[1]) / 2f,
						wingR.offsetFromParent[2] +
								(shoulderR.getZ((int) frame) - shoulderR.offsetFromParent[2])
								/ 2f);
				wingL.setPositionData(0, wingL.offsetFromParent[0] + (shoulderL.getX((int) frame) -
						shoulderL.offsetFromParent[0]) / 2f, wingL.offsetFromParent[1] +
						(shoulderL.getY((int) frame) - shoulderL.offsetFromParent[1]) / 2f,
						wingL.offsetFromParent[2] +
								(shoulderL.getZ((int) frame) - shoulderL.offsetFromParent[2])
								/ 2f);
				wingArmature.computeFrame(0, 1, mirror);
			}
			wingNull.copyPostMatrix(master.postMatrix);
			wingNull.setRotationData((int) wingFrame, 0, 0, 0);
			wingNull.setPositionData((int) wingFrame, neck.currentPosition[0],
					neck.currentPosition[1], neck.currentPosition[2]);
			wingR.setPositionData((int) wingFrame, wingR.offsetFromParent[0] + (shoulderR.getX((int) frame) -
					shoulderR.offsetFromParent[0]) / 2f, wingR.offsetFromParent[1] +
					(shoulderR.getY((int) frame) - shoulderR.offsetFromParent[1]) / 2f,
					wingR.offsetFromParent[2] +
							(shoulderR.getZ((int) frame) - shoulderR.offsetFromParent[2])
							/ 2f);
			wingL.setPositionData((int) wingFrame, wingL.offsetFromParent[0] + (shoulderL.getX((int) frame) -
					shoulderL.offsetFromParent[0]) / 2f, wingL.offsetFromParent[1] +
					(shoulderL.getY((int) frame) - shoulderL.offsetFromParent[1]) / 2f,
					wingL.offsetFromParent[2] +
							(shoulderL.getZ((int) frame) - shoulderL.offsetFromParent[2])
							/ 2f);
			wingArmature.computeFrame((int) wingFrame, wingInterp
					* wingExtend, mirror);
			if (wingExtend > 0.01 && wingExtend < 0.99) {
				// Extension bones of each wing segment follow a partially extended wing
				for (int i = 0; i < 6; i++) {
					// Eases the extension: wingExtend 0.5 gives f = 0.75.
					final float f = 1 - (float) Math.pow(1 - wingExtend, 2);
					wingArmature.getBone("Wing" + i + "E.R").compute(
							(int) wingFrame, f, mirror,
							false);
					wingArmature.getBone("Wing" + i + "E.L").compute(
							(int) wingFrame, f, mirror,
							false);
				}
			}
		}

	}

	public void setMood(final Mood newMood, final boolean hard) {
		if (hard) {
			currentMood = newMood;
			nextMood = null;
		} else {
			// A pending blend that is past halfway is committed before it is replaced. The
			// multiplier exceeds 0.5 only while nextMood is set, because every commit resets it.
			if (nextMoodMultiplier > 0.5) {
				currentMood = nextMood;
			}
			nextMood = newMood;
		}
		nextMoodMultiplier = 0;
	}

	protected void moodUpdate() {
		if (nextMood != null) {
			if (nextMood == Mood.AGGRESSIVE || nextMood == Mood.AGGRAVATED) {
				// Blend length in steps: 3 for AGGRESSIVE or AGGRAVATED, 8 for TIRED, 15 for the
				// rest.
				nextMoodMultiplier += 1f / 3;
			} else {
				if (nextMood == Mood.TIRED) {
					nextMoodMultiplier += 1f / 8;
				} else {
					nextMoodMultiplier += 1f / 15;
				}
			}
			// A nextMood equal to currentMood is committed at once.
			if (nextMoodMultiplier >= 1 || nextMood == currentMood) {
				nextMoodMultiplier = 0;
				currentMood = nextMood;
				nextMood = null;
			}
		}
		headExt.compute(START_FRAME_MOODS + currentMood.ordinal(), 1, false, true);
		if (nextMood != null) {
			headExt.compute(START_FRAME_MOODS + nextMood.ordinal(),
					nextMoodMultiplier, false, true);
		}
		final Bone jaw = armature.getBone("Jaw");
		Calc.matrixMultiply3OptLast(
				Calc.makeEulerMatrix(
						new float[] { jaw.units[0][0], jaw.units[1][0], jaw.units[2][0] },
						0.2f * (float) blah),
				jaw.units);
		Calc.addOptFirst(jaw.currentPosition, new float[] {
				jaw.units[0][2], jaw.units[1][2], jaw.units[2][2] }, -0.03f * (float) blah);
		final Bone nose = armature.getBone("Nose");
		Calc.matrixMultiply3OptLast(
				Calc.makeEulerMatrix(
						new float[] { nose.units[0][0], nose.units[1][0], nose.units[2][0] },
						-0.2f * (float) blah),
				nose.units);
		Calc.addOptFirst(
				nose.currentPosition,
				new float[] { nose.units[0][2], nose.units[1][2], nose.units[2][2] },
				0.03f * (float) blah);
	}

	protected void stepAutoTURN() {
		if (state == 21 || state == 12 || state == 15 || state == 16) {
			// Do nothing (on death!)
		} else {
			if (idle) {
				// Turns sharper than 30 degrees are undone and played as a turn state instead:
				// state 3 below 80 degrees, 2 up to 150, 1 beyond that. The side of the turn sets
				// mirror.
				final double diff = vX.angle(autoTurnDetectVX);
				if (diff > Calc.toRad(30)) {
					idle = false;
					mirror = Math.signum(vX.clone().sub(autoTurnDetectVX).dot(vY)) < 0;
					vX.set(autoTurnDetectVX);
					vY.setCross(vZ, vX);// Note, vZ didn't change
					if (diff < Calc.toRad(80)) {
						setState(3);
					} else {
						if (diff > Calc.toRad(150)) {
							setState(1);
						} else {
							setState(2);
						}
					}
				}
			}
		}
	}

}
