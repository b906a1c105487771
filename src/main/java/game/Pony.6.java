package game;

import audio.Audio;

import graphics.Armature;
import graphics.Bone;
import graphics.LightUser;
import mechanics.AbstractWorld;
import mechanics.AttackState;
import mechanics.PonyData;
import mechanics.ThreePassCollisionListener;

import util.Calc;
import util.V3D;

public abstract class Pony extends SphereEntity implements LightUser, ThreePassCollisionListener {
	/**
	 * These are fixed at class load from the inherited sections array. Attack frames begin after
	 * the first section, and extension frames after the first two.
	 */
	public static final int START_FRAME_ATTACK = sections[0];
	public static final int START_FRAME_EXT = sections[0] + sections[1];
	/** length of dash gauge */
	public static float DASH_GAUGE_MAX;
	protected V3D lastZ;
	protected LineTrail lastLineTrailR, lastLineTrailL;
	/** X vector at current location */
	public V3D vX;
	/** Y vector at current location */
	public V3D vY;
	/** Z vector at current location */
	public V3D vZ;
	/** forward vector used to detect automatic turns */
	protected V3D autoTurnDetectVX;
	protected V3D lastSVX, lastSVY, lastSVZ;
	/** smoothed X vector */
	protected V3D sVX;
	/** smoothed Y vector */
	protected V3D sVY;
	/** smoothed Z vector */
	protected V3D sVZ;
	// gnd, x,y,z inherited from SphereEntity class
	/** vector to look at */
	protected V3D lookAt;
	protected PonyData appearance;
	public float interp;
	public float wingInterp;
	double avgTrail;
	/** temporary vectors for calculations */
	protected V3D c5, c1;
	protected double[] dirChangeQueue;
	protected int dirPointer = 0;
	/** current wing extension from 0 to 1 */
	protected float wingExtend;
	/** roll time count */
	protected float rollTime;
	/** whether it is a dodge roll or not */
	protected boolean dodgeRoll;
	protected final AbstractWorld world;
	/** z coord of waterline */
	protected double waterZ;
	/** turning vector relative to vX */
	protected V3D targetVector;
	/** flapping into the air */
	protected boolean requestFlapping, requestJump;
	/** relative rotation amounts */
	protected float pitch, roll, yaw;
	public float lastGnd;
	/** attack # selected */
	protected int attackNum;
	public Armature armature, wingArmature;
	protected Bone hip, crossBack, back, neck, master, footL, footR, handL, handR, head, wingL, wingR;
	protected TailLink[][] ragdoll;
	protected float lastAttackEndTimer;
	protected int lastAttack;
	protected float dashTimer;
	/** whether or not the character is standing still */
	protected boolean idle;
	/** current action state */
	protected int state;
	/** step frame */
	public float frame;
	public float wingFrame;
	/** flap-flying into the air */
	protected boolean flapping;
	/** ticks since death */
	public int deadTimer;
	/** eye angles */
	protected float eyeAngleXL, eyeAngleXR, eyeAngleZL, eyeAngleZR;
	/** whether the animation is mirrored */
	public boolean mirror;
	protected float skidVol;

	/** Updates the pony's coordinate system vectors and their smoothed copies. */
	protected void stepCoordinateSystem() {
		double relSp = getRelativeSpeed();
		if (gnd == 0) {
			if (relSp > 0.02 && (state == 5 || state == 8 || state == 12)) {/* align the forward vector with the movement direction */
				if (state == 12) {
					// An unset waterZ only logs a stack trace. The height is then left alone so
					// the pony is not pulled to an infinite depth.
					if (waterZ <= -Double.MAX_VALUE) {
						new Throwable("Invalid waterZ for swimming: " + waterZ).printStackTrace();
					} else {
						// The swim height eases 1/6 of the way toward waterZ - 8 each step. For
						// example, z=0 and waterZ=20 gives (0*5+12)/6 = 2.
						pos.p[2] = (pos.p[2] * 5 + (waterZ - 8)) / 6;
					}
					speed.p[2] /= 1.5;
				}
				// The relSp > 0.02 test above keeps the weight 0.5/relSp bounded. Slower movement
				// turns the forward vector harder toward the travel direction.
				vX.add(c5.set(speed).add(getRestSpeed(), -0.5), 0.5 / relSp).normalize();
				vY.setCross(vZ, vX);
				vZ.setCross(vX, vY);
				if (!gravity.isZero()) {
					// The pull toward gravity shrinks as forward relative speed grows. It is 8 at
					// speed 0 and 8/(1+2²)=1.6 at speed 4. Dividing by gravity.len() keeps the
					// gravity strength out of the weight.
					vZ.add(gravity, -8 / (1 + Math.pow(c5.set(speed).sub(getRestSpeed()).dot(vX) / 2, 2)) / gravity.len()).normalize();
					vX.setCross(vY, vZ);
				}
			} else if (relSp > 0.02 && state == 10) {
				vX.add(speed.clone().sub(world.wind(pos)).add(vZ, -vZ.dot(c5.set(speed).sub(world.wind(pos)))), 0.01).normalize();
				vY.setCross(vZ, vX);
				vZ.setCross(vX, vY);
			}
			if (state != 11) {/* if the pony is not rolling */
				vX.add(vY, -yaw).normalize();
				vY.setCross(vZ, vX);
				vX.add(vZ, pitch);
				/* gravity drags the force toward the ground */
				vX.add(gravity, 1 / (32 + getRelativeSpeed()));
				vX.normalize();
				vZ.setCross(vX, vY);
				/* roll */
				roll = (float) Calc.limit(roll, -0.5, 0.5);
				vZ.add(vY, -roll).normalize();
				vY.setCross(vZ, vX);
			}
			/* each rotation value (such as yaw, pitch, and roll) is geometrically decayed */
			x.set(vX);
			y.set(vY);
			z.set(vZ);
			// 0.9259… is 25/27. Multiplying by it each step roughly halves pitch, yaw and roll
			// every 9 steps. The input only steers while these values are non-zero.
			double tBrake = 0.9259259259259258;
			pitch *= tBrake;
			yaw *= tBrake;
			roll *= tBrake;
		}
		if (!lastZ.equals(z)) {
			// A z that points against the previous one while grounded and moving fast starts a
			// roll (state 11) instead of re-basing the axes. A dead pony (state 21) is never
			// forced into a roll.
			if (lastZ.dot(z) < 0 && gnd > 0 && relSp > 1 && state != 21) {/* the ground normal flipped to the opposite direction */
				setState(11);
			} else {
				vZ.set(z);
				vX.setCross(vY, vZ);
				vY.setCross(vZ, vX).normalize();
				vX.setCross(vY, vZ);
				// Keeps the turn-detection vector in the plane perpendicular to the new up vector.
				autoTurnDetectVX.add(vZ, -autoTurnDetectVX.dot(vZ)).normalize();
			}
		}
		// On the step the pony lands, the smoothed axes snap to the real ones instead of easing in
		// from the airborne orientation.
		if (gnd == 1 && lastGnd == 0) {
			sVX.set(vX);
			sVY.set(vY);
			sVZ.set(vZ);
		} else {
			sVX.makeAverage(vX, 0.25).normalize();
			sVY.makeAverage(vY, 0.25).normalize();
			sVZ.makeAverage(vZ, 0.25).normalize();
		}
		// Averaging each axis separately breaks perpendicularity, so sVY and sVX are rebuilt from
		// sVZ.
		sVY.setCross(sVZ, sVX);
		sVX.setCross(sVY, sVZ);
	}

	/** @param forward forward of the pony
	 * @param up the upwards direction of the pony */
	public void setOrientation(V3D forward, V3D up, boolean unsmooth) {
		vX.set(forward);
		// A null up keeps the current vZ. vZ is then rebuilt perpendicular to the given forward,
		// which is kept as given.
		if (up != null) {
			vZ.set(up);
		}
		vY.setCross(vZ, vX);
		vZ.setCross(vX, vY);
		if (unsmooth) {
			x.set(vX);
			y.set(vY);
			z.set(vZ);
			sVX.set(vX);
			sVY.set(vY);
			sVZ.set(vZ);
			autoTurnDetectVX.set(vX);
			lastSVX.set(vX);
			lastSVY.set(vY);
			lastSVZ.set(vZ);
		}
	}

	public void stop() {
		requestFlapping = false;
		requestJump = false;
		resetControls();
		// The gauge is only refilled when it is below DASH_GAUGE_MAX.
		if (dashTimer < DASH_GAUGE_MAX) {
			dashGaugeRecharged();
		}
		wingInterp = 1;
		wingFrame = 1;
		speed.set(getRestSpeed());
		if (state != 21) {
			setState(0);
		}
		interp = 0;
	}

	public void unsmoothVisual() {
		sVX.set(vX);
		sVY.set(vY);
		sVZ.set(vZ);
	}

	/**Set the turning vector */
	public void setTargetVector(double x, double y, double z) {
		targetVector.set(x, y, z);
	}

	/**Reset controls and stop turning */
	public void resetControls() {
		targetVector.set(0, 0, 0);
		requestFlapping = false;
		requestJump = false;
		resetAttackControls();
	}

	public Armature getArmature() {
		return armature;
	}

	/** @return current pony state ID */
	public int getState() {
		return state;
	}

	/**Set the 3D animation state of the pony to <code>newState</code>. */
	public void setState(int newState) {
		// The ragdoll only exists while dead, so any other state destroys its links.
		if (ragdoll != null && newState != 21) {
			for (TailLink[] rr : ragdoll) {
				for (TailLink r : rr) {
					r.destroy();
				}
			}
			ragdoll = null;
		}
		if (newState == 21) {/* ragdoll the pony if the pony died */
			// The ragdoll is built only once, so a repeated setState(21) neither rebuilds it nor
			// resets deadTimer.
			if (ragdoll == null) {
				ragdoll = new TailLink[5][2];
				String[] names = { "Thigh.L", "Thigh.R", "Shoulder.L", "Shoulder.R", "Neck" };
				for (int i = 0; i < ragdoll.length; i++) {
					Bone b = armature.getBone(names[i]);
					byte r;
					float up;
					// Legs use radius 6 with no lift. The neck uses 18 and starts two radii up.
					// The shoulders use 5 and mode 2. Only the first four links get a doubled
					// maxDist.
					if (i < 2) {
						r = 6;
						up = 0;
					} else {
						if (i == 4) {
							r = 18;
							up = 2;
						} else {
							r = 5;
							up = 0;
						}
					}
					TailLink.ZAligned t = new TailLink.ZAligned(pos.clone().add(new V3D(b.currentPosition, 0), scale).add(z, radius * up), 0, ragdoll[i], getDepth() - 1, r, r, 1.1, armature, names[i] + "#", this, i < 4, true);
					// ragdoll[i] is handed to the constructor above, and its second element is
					// used right after.
					ragdoll[i][1].gravity = gravity.clone().multiply(0.5);
					if (i < 4) {
						ragdoll[i][1].maxDist *= 2;
					}
					if (this instanceof Player) {
						t.isPermanent = true;
					}
					if (i >= 2 && i < 4) {
						t.mode = 2;
					}
					t.prev = this;
				}
				// Every link starts with the pony's current speed, full friction, and world
				// collision.
				for (TailLink[] rr : ragdoll) {
					for (TailLink r : rr) {
						r.speed.set(speed);
						r.frict = 1;
						world.addCollisionListener(r);
					}
				}
				deadTimer = 0;
			}
		} else {
			deadTimer = 0;
		}
		// setting the state variables
		if (state != newState) {
			// matching the smoothing motion for turning
			if (isTurning(true) || state == 25) {
				frame = 0;
				// Takes the animated back bone's forward axis as the new vX so that leaving a turn
				// does not snap the body back to the pre-turn heading.
				vX.set(-back.units[0][1], -back.units[1][1], -back.units[2][1]);
				vY.setCross(vZ, vX);
				vX.setCross(vY, vZ);
				sVX.set(vX);
				sVY.set(vY);
				autoTurnDetectVX.set(vX);
				lastSVX.set(vX);
				lastSVY.set(vY);
				lastSVZ.set(vZ);
				interp = 1;
				resetDirQueue();
			}
			if (state == 16) {
				idle = false;
			}
			if (state == 4) {
				if (newState == 0) {
					interp = 0;
				} else {
					if (frame > 100) {
						interp = 0.5f;
					}
				}
			}
			if (isAttacking()) {
				lastAttack = state;
				lastAttackEndTimer = 0;
			}
			if (state == 11) {/* if the pony was rolling */
				vZ.set(z);/* maintain the same z axis */
				vY.setCross(vZ, vX);
				vX.setCross(vY, vZ).normalize();
				vY.setCross(vZ, vX);
				autoTurnDetectVX.set(vX);
				sVX.set(vX);
				sVY.set(vY);
				sVZ.set(vZ);
				lastSVX.set(sVX);
				lastSVY.set(sVY);
				lastSVZ.set(sVZ);
			}
			state = newState;
			if (isAttacking()) {
				AttackState current = AttackState.get(state);
				frame = current.startFrame;
				idle = false;
				mirror = false;
			}
			if (state != 4 && state != 5 && state != 10) {
				hip.postMatrixMode = 0;
				crossBack.postMatrixMode = 0;
			}
			if (state == 21) {
				frame = 0;
				idle = true;
				mirror = false;
			}
			if (state == 0) {/* reset */
				idle = true;
				mirror = false;
			}
			if (state == 16) {
				interp = 0.9f;
				idle = false;
				frame = START_FRAME_EXT + 60;
			} else if (state == 12) {
				idle = true;
				mirror = false;
				frame = 681;
				interp = 0.5f;
				gnd = 0;
				// Splash strength follows the falling speed. A z speed of -4 gives 0.5, clamped to
				// the range 0.2 to 1.
				float f = (float) Calc.limit(-speed.p[2] / 8, 0.2, 1);
				splash(f);
			} else if (state == 6) {
				idle = false;
			} else if (state == 8) {
				interp = 0;
				idle = true;
			} else if (state == 10) {
				resetDirQueue();
				interp = 0;
				flapping = true;
				wingFrame = 26;
				wingInterp = 1;
			} else if (state == 11) {
				// Entering a roll raises dashTimer to at least 28 but never lowers it.
				if (dashTimer < 28) {
					dashTimer = 28;
				}
				idle = false;
				interp = 0.5f;
				rollTime = 30;
				dodgeRoll = false;
				// The columns are (sVY, -sVX, sVZ), which map the smoothed frame onto the master
				// bone's axes.
				master.postMatrix = new float[][] {
					{ (float) sVY.x(), (float) -sVX.x(), (float) sVZ.x() },
					{ (float) sVY.y(), (float) -sVX.y(), (float) sVZ.y() },
					{ (float) sVY.z(), (float) -sVX.z(), (float) sVZ.z() } };
				if (gnd > 0) {
					Audio.play("skid", pos, 1, speed, 1);
					skidVol = 0;
				}
			} else if (state == 3) {
				frame = 191;
			} else if (state == 2) {
				frame = 171;
			} else if (state == 1) {
				frame = 139;
			} else if (state == 13) {
				frame = START_FRAME_ATTACK + 187;
			} else if (state == 14) {
				frame = START_FRAME_ATTACK + 205;
			} else if (state == 17) {
				frame = START_FRAME_ATTACK + 216;
			} else if (state == 18) {
				frame = START_FRAME_ATTACK + 222;
			} else if (state == 19) {
				frame = START_FRAME_ATTACK + 231;
			} else if (state == 20) {
				frame = START_FRAME_ATTACK + 242;
			}
			if (state != 10) {
				footL.postMatrixMode = 0;
				footR.postMatrixMode = 0;
				handL.postMatrixMode = 0;
				handR.postMatrixMode = 0;
				if (wingArmature != null) {
					wingL.postMatrixMode = 0;
					wingR.postMatrixMode = 0;
				}
			}
			// setting the interpolation value for turns
			if (isTurning(false)) {
				interp = 1;
				idle = false;
			} else if (isTurning(true)) {
				interp = 1;
			}
		}
	}

	protected void stepCondenseLines() {
		if (wingExtend > 0.01 && wingArmature != null) {
			Bone endL, endR;
			V3D n1;
			endL = wingArmature.getBone("Wing0E.L");
			LineTrail iL = new LineTrail(pos.clone().add(scale * (endL.currentPosition[0] + endL.units[0][0] * 0.78), scale * (endL.currentPosition[1] + endL.units[1][0] * 0.78), scale * (endL.currentPosition[2] + endL.units[2][0] * 0.78)));
			endR = wingArmature.getBone("Wing0E.R");
			LineTrail iR = new LineTrail(pos.clone().add(scale * (endR.currentPosition[0] - endR.units[0][0] * 0.78), scale * (endR.currentPosition[1] - endR.units[1][0] * 0.78), scale * (endR.currentPosition[2] - endR.units[2][0] * 0.78)));
			// speed relative to the wind
			n1 = this.c5.set(speed);
			V3D diff = n1.sub(world.wind(pos));
			c1.set(endL.units[0][2], endL.units[1][2], endL.units[2][2]);
			// length
			iL.startMax = (float) Math.min(Math.abs(0.1 + c1.dot(diff)) / (flapping ? 160 : 128), 1) * 0.5f * wingExtend;
			iL.speed.set(world.wind(pos));
			// The start point is moved back by one step of wind.
			iL.pos.sub(iL.speed);
			c1.set(endR.units[0][2], endR.units[1][2], endR.units[2][2]);
			iR.startMax = (float) Math.min(Math.abs(0.1 + c1.dot(diff)) / (flapping ? 160 : 128), 1) * 0.5f * wingExtend;
			iR.speed.set(world.wind(pos));
			iR.pos.sub(iR.speed);
			// avgTrail is a running average with weight 1/5. When the wings fold, it decays by 4/5
			// each step.
			avgTrail = (avgTrail * 4 + (iL.startMax + iR.startMax)) / 5;
			iL.sZ.set(vZ);
			iR.sZ.set(vZ);
			// The first segment after the wings open begins with zero width one relative-speed
			// step behind. Later segments chain from the previous segment's start.
			if (lastLineTrailL == null) {
				iL.endPos.set(iL.pos).sub(n1);
				iL.endMax = 0;
				iL.endSpeed.set(world.wind(pos));
				iL.eZ.set(vZ);
			} else {
				iL.endPos.set(lastLineTrailL.pos);
				iL.endMax = lastLineTrailL.startMax;
				iL.endSpeed.set(lastLineTrailL.speed);
				iL.eZ.set(lastLineTrailL.sZ);
			}
			if (lastLineTrailR == null) {
				iR.endPos.set(iR.pos).sub(n1);
				iR.endMax = 0;
				iR.endSpeed.set(world.wind(pos));
				iR.eZ.set(vZ);
			} else {
				iR.endPos.set(lastLineTrailR.pos);
				iR.endMax = lastLineTrailR.startMax;
				iR.endSpeed.set(lastLineTrailR.speed);
				iR.eZ.set(lastLineTrailR.sZ);
			}
			iL.makeY(true);
			iR.makeY(true);
			lastLineTrailL = iL;
			lastLineTrailR = iR;
		} else {
			// Dropping the previous trails makes the next wing opening start a fresh chain.
			lastLineTrailL = lastLineTrailR = null;
			avgTrail = (avgTrail * 4 / 5);
		}
	}

	public void rotateHead(float xRadians, float yRadians, float zRadians, boolean autoMirror) {
		if (state == 21) {
			return;
		}
		neck.postMatrixMode = 1;
		// Half the z angle goes into the neck matrix. With autoMirror on a mirrored pose, the z
		// and x signs flip.
		neck.postMatrix = Calc.makeZMatrix(zRadians / 2 * ((autoMirror && mirror) ? -1 : 1));
		if (yRadians != 0) {
			Calc.matrixMultiply3OptFirst(neck.postMatrix, Calc.makeEulerMatrix(new float[] { 1, 0, 0 }, yRadians));
		}
		if (xRadians != 0) {
			Calc.matrixMultiply3OptFirst(neck.postMatrix, Calc.makeEulerMatrix(new float[] { 0, 1, 0 }, xRadians * ((autoMirror && mirror) ? 1 : -1)));
		}
		head.postMatrixMode = 1;
		head.copyPostMatrix(neck.postMatrix);
	}

	protected void lookAt(V3D target) {
		if (state == 21) {
			return;
		}
		V3D headUp = new V3D();
		V3D diffVector = new V3D();
		V3D flat = new V3D();
		headUp.set(head.units[0][2], head.units[1][2], head.units[2][2]).normalize();
		diffVector.set(target).add(-head.currentPosition[0] * scale - pos.p[0], -head.currentPosition[1] * scale - pos.p[1], -head.currentPosition[2] * scale - pos.p[2]);
		double d2 = headUp.dot(diffVector);
		flat.set(target).add(headUp, -d2).add(-head.currentPosition[0] * scale - pos.p[0], -head.currentPosition[1] * scale - pos.p[1], -head.currentPosition[2] * scale - pos.p[2]);
		// diff is the signed horizontal angle to the target. diff2 is the vertical angle measured
		// from the head's up axis.
		double diff = new V3D(-head.units[0][1], -head.units[1][1], -head.units[2][1]).angle(flat) * Math.signum(new V3D(-head.units[0][0], -head.units[1][0], -head.units[2][0]).dot(flat));
		double diff2 = new V3D(-head.units[0][2], -head.units[1][2], -head.units[2][2]).angle(diffVector);// 2 for up and down
		diff = Calc.toDeg(diff);
		diff2 = Calc.toDeg(diff2) - 90;
		// At diff=0 the eye angles are 36.7 and -36.7. The right eye uses the same curve with the
		// angle negated.
		eyeAngleZL = (float) (36.7 + 0.2755 * diff + 0.000478 * Math.pow(diff, 2) - 0.000001856 * Math.pow(diff, 3));
		eyeAngleZR = -(float) (36.7 + 0.2755 * -diff + 0.000478 * Math.pow(-diff, 2) - 0.000001856 * Math.pow(-diff, 3));
		eyeAngleXL = (float) (90 - 0.1852 * diff2 - 0.00001828 * Math.pow(diff2, 3));
		eyeAngleXR = eyeAngleXL;
		if (appearance.derp) {
			eyeAngleXL += 20;
			eyeAngleXR -= 5;
		}
	}

	/**
	 * Sums the queued direction changes from max steps back up to min+1 steps back, wrapping
	 * around the ring buffer. For example, max=5 and min=0 adds the last five entries. It returns
	 * 0 when max <= min.
	 */
	protected double accumulateDirChange(int max, int min) {
		double result = 0;
		for (int i = max; i > min; i--) {
			result += dirChangeQueue[Calc.cyclic(dirPointer - i, dirChangeQueue.length)];
		}
		return result;
	}

	/** @return whether an attack can be started in the current state */
	protected boolean canInitiateAttack() {
		// && binds tighter than ||, so frame < 776 applies only to state 4, and the speed, attack
		// and dash checks apply only to state 5.
		if (state == 4 && frame < 776 || isTurnTrotting() || state == 0 || (state == 5 && getRelativeSpeed() < 14 && attackNum > 0 && dashTimer > 20)) {
			return true;
		}
		return false;
	}

	protected boolean isTurning(boolean includeTrotTurns) {
		if (((includeTrotTurns && isTurnTrotting()) || (state == 1 || state == 2 || state == 3 || state == 13 || state == 14))) {
			return true;
		}
		return false;
	}

	protected boolean isTurnTrotting() {
		return (state == 17 || state == 18 || state == 19 || state == 20) ? true : false;
	}

	public boolean isDead() {
		if (state == 21) {
			return true;
		}
		return false;
	}
}
