package game;

import audio.Audio;
import game.particles.Smoke;

import graphics.Armature;
import graphics.Bone;
import graphics.GFX;
import graphics.LightUser;
import mechanics.AbstractWorld;
import mechanics.AttackState;
import mechanics.ThreePassCollisionListener;

import util.Calc;
import util.V3D;

public abstract class Pony extends SphereEntity implements LightUser, ThreePassCollisionListener {

    /**
     * Attack cue frames are offsets from START_FRAME_ATTACK, so only sections needs to change if
     * the frame layout moves.
     */
    public static final int START_FRAME_ATTACK = Pony.sections[0],
            START_FRAME_EXT = Pony.sections[0] + Pony.sections[1];
    public static float DASH_GAUGE_MAX;
    protected double limitedNormalLog;
    LineTrail lastRainbowTrail;
    public V3D vX, vY, vZ;
    protected V3D autoTurnDetectVX;
    protected V3D lastSVX, lastSVY, lastSVZ;
    protected V3D sVX, sVY, sVZ;
    public float interp, wingInterp;
    protected float sideSkidFader = 0, wingExtend;
    protected V3D c5, c1, c4;
    protected float rollTime;
    protected float dodgeSpeedMultiplier = 1.0F;
    protected boolean dodgeRoll;
    protected float[] rollAxis;
    protected float rollAmount;
    protected final AbstractWorld world;
    protected V3D targetVector;
    protected boolean requestFlapping;
    protected float pitch, roll, yaw, forwardValue;
    public float lastGnd;
    protected boolean attackHold;
    protected int attackNum;
    public Armature wingArmature;
    protected Bone hip, crossBack, back, master;
    protected Bone footL, footR,
            handL, handR, wingL, wingR;
    protected float dashTimer;
    protected SphereEntity target;
    protected boolean idle;
    protected int state;
    public float frame, wingFrame;
    protected boolean flapping;
    public float flapGauge, blinkTimer;
    public boolean mirror;
    protected double dirDiff;

    private int dashLight = -1;
    protected float skidVol;

    protected void stepStates() {
        double relSp = getRelativeSpeed();
        // States 6 and 0 recompute skidVol themselves. Everywhere else it decays by a factor of
        // 1.25 per tick.
        if (state != 6 && state != 0) skidVol /= 1.25F;
        if (dashTimer < DASH_GAUGE_MAX) {
            float prev = dashTimer;
            // In state 8 the timer runs at double rate until 9, so the boost arrives sooner.
            if (state == 8 && dashTimer < 9) {
                dashTimer += 2;
            } else {
                dashTimer += 1;
            }
            if (dashTimer >= 8 && dashTimer < 28) {
                // Between 8 and 28, the speed relative to rest speed loses 3% per tick. For
                // example, 10 becomes 9.7, and the rest speed itself is kept.
                speed.sub(getRestSpeed()).multiply(0.97).add(getRestSpeed());
            }
            // prev and dashTimer bracket each threshold, so each event fires exactly once even
            // when the timer steps by 2 past the exact value.
            if (prev < 15 && dashTimer >= 15) {
                wingInterp = 1;
                wingFrame = 1;
            }
            if (prev < 9 && dashTimer >= 9) {
                dashBoost();
            }
            if (dashTimer > 9 && dashTimer < 20) {
                // The trail fraction falls from 1 at 9 toward 0 at 20. For example, a timer of
                // 14.5 gives 0.5.
                rainbowLine(1 - (dashTimer - 9) / 11);
                AttackState ats = AttackState.get(29);
                int hit = impact("HeadExt", ats.blastRadius, ats.damage);
                if (hit > 0) dodge(true);
                if (target != null) {
                    relSp = getRelativeSpeed();
                    // The speed is turned toward the target and then rescaled to the previous
                    // relative speed relSp, so only the direction changes. The extra 1.5 toward
                    // the target is added only in the air.
                    c5.set(target.pos).sub(pos).normalize();
                    speed.accelerateTowards(c5, relSp * 0.5);
                    c4.set(speed).sub(getRestSpeed()).normalize();
                    speed.set(getRestSpeed()).add(c4, relSp);
                    if (isInAir()) speed.add(c5, 1.5);
                    relSp = getRelativeSpeed();
                }
            } else {
                // Dropping the trail outside the window makes the next dash start a new trail
                // instead of extending the old one.
                lastRainbowTrail = null;
            }
            setDashLight();
            // This is called once, on the tick the gauge fills. From the next tick on, the else
            // branch frees the light.
            if (dashTimer >= DASH_GAUGE_MAX) dashGaugeRecharged();
        } else {
            // -1 means no dash light is held.
            if (dashLight != -1) {
                GFX.freeLight(dashLight, this);
                dashLight = -1;
            }
            lastRainbowTrail = null;
        }
        if (state != 10 && dashTimer >= 15) {
            if (wingExtend > 0) wingExtend -= 0.1F;
            else wingExtend = 0;
        }
        if (state == 21) blinkTimer = 3;
        if (state == 12) {
            // The run rate is 0.5 + relSp/12 frames per tick, so relSp 6 gives 1. interp is capped
            // at 0.5 + f/2, never above 1.
            float f = (float) (0.5 + relSp / 12);
            frame += f;
            if (frame >= 710) frame -= 29;
            f = 0.5F + 0.5F * f;
            if (f > 1) f = 1;
            if (interp > f) interp = f;
            if (gnd == 1) land();
        }
        if (isAttacking()) {
            AttackState current = AttackState.get(state);
            frame += current.frameSpeed;
            if (target != null) {
                // The part of the target direction along z is removed before turning, so vX turns
                // toward the target without tilting out of the plane. vY is then rebuilt to keep
                // the axes perpendicular.
                c5.set(target.pos).sub(pos).add(z, -z.dot(c5)).normalize();
                vX.accelerateTowards(c5, .05);
                vY.setCross(vZ, vX);
            }
            if (frame < current.startFrame + 10 && state < 24) {
                // This pushes the speed relative to rest speed along vX toward 2 during the first
                // 10 frames of the attack. The same vector is overwritten here, so the target
                // steering must run before this line.
                speed.add(vX, (2 - c5.set(speed).sub(restSpeed).dot(vX)) * limitedNormalLog * 3 / 5);
            }
            if (state == 22) {
                if (framePassed(START_FRAME_ATTACK + 11) || framePassed(START_FRAME_ATTACK + 14)) {
                    clop(0);
                }
                if (framePassed(START_FRAME_ATTACK + 17)) {
                    clop(1);
                }
                if (framePassed(START_FRAME_ATTACK + 6)) {
                    whoosh(1);
                }
            }
            if (state == 23) {
                if (framePassed(START_FRAME_ATTACK + 19)) {
                    clop(0);
                }
                if (framePassed(START_FRAME_ATTACK + 25)) {
                    clop(1);
                }
                if (framePassed(START_FRAME_ATTACK + 33)) {
                    clop(1);
                }
                if (framePassed(START_FRAME_ATTACK + 24)) {
                    whoosh(1);
                }
            }
            if (state == 24) {
                // This window is one frame wide and uses a 3× gain instead of 3/5, so it gives a
                // single strong push toward a relative speed of 4.
                if (frame >= current.startFrame + 12 && frame < current.startFrame + 13) {
                    speed.add(vX, (4 - c5.set(speed).sub(restSpeed).dot(vX)) * limitedNormalLog * 3);
                }
                if (frame >= current.startFrame + 10 && frame < current.startFrame + 20) {
                    blinkTimer = 4;
                }
                if (framePassed(START_FRAME_ATTACK + 44)) {
                    clop(1);
                }
                if (framePassed(START_FRAME_ATTACK + 58)) {
                    clop(2);
                }
                if (framePassed(START_FRAME_ATTACK + 61)) {
                    clop(0);
                }
                if (framePassed(START_FRAME_ATTACK + 50)) {
                    whoosh(2);
                }
            }
            if (state == 25) {
                if (frame >= current.startFrame + 9 && frame < current.startFrame + 30) {
                    speed.add(vX, (3 - c5.set(speed).sub(restSpeed).dot(vX)) * limitedNormalLog * 3 / 5);
                }
                if (framePassed(START_FRAME_ATTACK + 67)) {
                    clop(1);
                }
                if (framePassed(START_FRAME_ATTACK + 75) || framePassed(START_FRAME_ATTACK + 90)) {
                    clop(0);
                }
                if (framePassed(START_FRAME_ATTACK + 95)) {
                    clop(2);
                }
                if (framePassed(START_FRAME_ATTACK + 85)) {
                    whoosh(2);
                }
            }
            if (state == 26) {
                if (frame > START_FRAME_ATTACK + 106 && frame < START_FRAME_ATTACK + 110) {
                    speed.add(vX, (2 - c5.set(speed).sub(restSpeed).dot(vX)) * limitedNormalLog * 3 / 4);
                }
                if (framePassed(START_FRAME_ATTACK + 115) || framePassed(START_FRAME_ATTACK + 117)) {
                    clop(1);
                }
                if (framePassed(START_FRAME_ATTACK + 110)) {
                    clop(0);
                }
                if (framePassed(START_FRAME_ATTACK + 105)) {
                    whoosh(0);
                }
            }
            if (state == 27) {
                if (frame < START_FRAME_ATTACK + 136) {
                    speed.add(vX, (2 - c5.set(speed).sub(restSpeed).dot(vX)) * limitedNormalLog * 3 / 3);
                }
                if (framePassed(START_FRAME_ATTACK + 129) || framePassed(START_FRAME_ATTACK + 144) || framePassed(START_FRAME_ATTACK + 146)) {
                    clop(1);
                }
                if (framePassed(START_FRAME_ATTACK + 135)) {
                    clop(0);
                }
                if (framePassed(START_FRAME_ATTACK + 134)) {
                    whoosh(0);
                }
            }
            if (state == 28) {
                if (frame < START_FRAME_ATTACK + 136) {
                    speed.add(vX, (2 - c5.set(speed).sub(restSpeed).dot(vX)) * limitedNormalLog * 3 / 5);
                }
                if (framePassed(START_FRAME_ATTACK + 161)) {
                    clop(2);
                }
                if (framePassed(START_FRAME_ATTACK + 158)) {
                    whoosh(1);
                }
                if (framePassed(START_FRAME_ATTACK + 160)) {
                    whoosh(2);
                }
            }
            if (state == 29) {
                if (frame < START_FRAME_ATTACK + 178) {
                    // refill the dash gauge over the wind-up of the attack
                    float d = (frame-current.startFrame)/(START_FRAME_ATTACK + 178-current.startFrame);
                    // This is a linear blend from the current gauge to the full gauge; d is 0 at
                    // startFrame and 1 at frame +178. Because it is reapplied every tick from the
                    // updated value, the gauge approaches full faster than linearly.
                    dashTimer = dashTimer*(1-d)+DASH_GAUGE_MAX*d;
                }
                if (frame > START_FRAME_ATTACK + 180) {
                    speed.add(vX, (8 - c5.set(speed).sub(restSpeed).dot(vX)) * limitedNormalLog * 3 / 2);
                }
                if (framePassed(START_FRAME_ATTACK + 178)) {
                    dash(true);
                }
            }
            if (framePassed((int)current.impactFrame)) {
                // An attack with no follow-up states clears buffered input at impact, so it does
                // not chain into the next action.
                if (current.targetState_hold == 0 && current.targetState_tap == 0 && current.targetState_nop == 0) {
                    resetAttackControls();
                }
                if (current.impactBone != null) impact(current.impactBone, current.blastRadius, current.damage);
            }
            if (frame >= current.idleFrame) idle = true;
            // endFrame takes priority; the switch frame is checked only before the end. A pending
            // tap wins over a hold. The counters are consumed only if setState left a non-zero
            // state.
            if (frame >= current.endFrame) {
                setState(current.targetState_nop);
            } else if (framePassed((int)current.switchFrame)) {
                if (attackNum > 0) {
                    setState(current.targetState_tap);
                    if (state != 0) attackNum--;
                } else if (attackHold) {
                    setState(current.targetState_hold);
                    if (state != 0) {
                        attackHold = false;
                        attackNum = -1;
                    }
                } else if (current.targetState_nop == 0 && (current.targetState_tap != 0 || current.targetState_nop != 0)) {
                    resetAttackControls();
                }
            }
            // An attack that switched to state 8 above launches on this same tick. It adds 2 along
            // z, moves by the new speed and clears the ground contact.
            if(state == 8){
                clop(2);
                speed.add(z,2);
                pos.add(speed);
                gnd=0;
                interp = 0;
            }
        } else if (state == 16) {
            frame += 1;
            if (frame >= START_FRAME_EXT + 68) {
                frame = 0;
                setState(0);
            }
        } else if (state == 11) {
            if (dodgeRoll) {
                speed.sub(getRestSpeed()).multiply(0.92).add(getRestSpeed());
            } else {
                // The roll axis is perpendicular to vZ and to the speed relative to rest speed, so
                // the body rolls along its direction of travel.
                rollAxis = c5.setCross(vZ, c4.set(speed).sub(getRestSpeed())).normalize().toFloat();
                if (gnd == 0) {
                    rollAmount = 0.5F + (float) relSp / 100;
                    skidVol /= 1.2;
                } else {
                    // On the ground the roll is distance over radius, as for rolling without
                    // slipping. For example, relSp 4 with radius 2 gives 2 per tick.
                    rollAmount = (float) (relSp / radius);
                    if (lastGnd == 0) {
                        clop(2);
                        Audio.play("skid", pos, 1, speed, 1);
                    }
                    skidVol = (float) ((skidVol * 3 + Calc.limit(0.25 + speed.sqDistance(restSpeed) / 1024, 0, 1)) / 4);
                    Smoke smoke = spawnSmoke();
                    smoke.duration = 10;
                    smoke.maxAlpha = .15F + smoke.color[2] / 4F;
                    smoke.speed.add(speed, 0.25).add(back.units[0][1], back.units[1][1], back.units[2][1]);
                }
            }
            // The roll for this tick is applied to the master bone's post matrix first. The same
            // rotation then predicts where the bone's up axis will point, so the rise test sees
            // the pose after this tick's roll.
            float[][] urf = Calc.makeEulerMatrix(rollAxis, rollAmount);
            Calc.matrixMultiply3OptLast(urf, master.postMatrix);
            // up axis of the master bone after this frame's roll
            float[] futureZ = {master.units[0][2], master.units[1][2], master.units[2][2]};
            futureZ = Calc.rotationMatrixPostMultiply(urf, futureZ);
            // Until the rise sequence starts, the frame is pinned at 310. -128 is the marker that
            // the rise has begun; once set, the rise branch below runs every tick whatever
            // riseCondition says.
            if (rollTime != -128) frame = 310;
            idle = false;
            boolean riseCondition;
            if (dodgeRoll) {
                riseCondition = rollTime <= 0;
            } else {
                riseCondition = (relSp < 8 && gnd > 0 && rollTime < 7 || rollTime <= 0) && z.dot(c1.set(futureZ[0], futureZ[1], futureZ[2])) > (gnd == 0 ? 0 : -1.2 + relSp / 4);
            }
            if (rollTime == -128 || riseCondition) {
                if (!dodgeRoll && gnd > 0.5 && (this instanceof Player)) {
                    // With no input the speed multiplier is zeroed for this one dodge call, so the
                    // recovery adds no directional speed. It is then restored.
                    float restore = dodgeSpeedMultiplier;
                    if (targetVector.isZero()) dodgeSpeedMultiplier = 0;
                    dodge(false);
                    // The more upside down the predicted up axis is, the longer the recovery
                    // lasts. A dot of 1 keeps rollTime unchanged, and a dot of -1 multiplies it by
                    // 1.8.
                    rollTime *= 1 + (1 - z.dot(c1.set(futureZ[0], futureZ[1], futureZ[2]))) / 2.5;
                    speed.add(z);
                    dodgeSpeedMultiplier = restore;
                } else if (gnd < 0.5) {
                    V3D fw = new V3D(-master.units[0][1], -master.units[1][1], -master.units[2][1]);
                    // In the air the roll only ends once the body's forward axis no longer points
                    // along the velocity, or at once for a dodge roll. A dodge roll must also
                    // reach frame 312 first.
                    if (fw.dot(speed) <= 0 || dodgeRoll) {
                        rollTime = -128;
                        frame += 1;
                        if (frame >= 312 || !dodgeRoll) {
                            // The axes are copied from the master bone, and every smoothed copy is
                            // set to match. This avoids a jump between the rolled pose and the
                            // flying pose.
                            vZ.set(master.units[0][2], master.units[1][2], master.units[2][2]);
                            vY.set(master.units[0][0], master.units[1][0], master.units[2][0]);
                            vX.set(fw);
                            setState(8);
                            interp = 1;
                            sVX.set(vX);
                            sVY.set(vY);
                            autoTurnDetectVX.set(vX);
                            lastSVX.set(vX);
                            lastSVY.set(vY);
                            lastSVZ.set(vZ);
                        }
                    }
                } else {
                    rollTime = -128;
                    interp = 1;
                    frame += 1;
                    if (frame >= 314) {
                        setState(0);
                        sVX.set(vX);
                        sVY.set(vY);
                        autoTurnDetectVX.set(vX);
                        lastSVX.set(vX);
                        lastSVY.set(vY);
                        lastSVZ.set(vZ);
                    }
                }
            }
        }
        if (state == 10 || dashTimer < 15) {
            // wingExtend moves halfway to 1 each tick: 0, 0.5, 0.75.
            wingExtend = (wingExtend * 1 + 1) / 2F;
            if (flapping) {
                float pp = wingFrame;
                // During the dash the flap speed is fixed, otherwise it scales with flapGauge. For
                // example, flapGauge 0 gives 0.8, and a dash in state 8 gives 2.05.
                double mult = 0.8 + (dashTimer < 15 ? (state == 8 ? 10 : 5) : flapGauge) / 8F;
                // The frame advances 1.5 ± 0.25 per tick, varying sinusoidally over the 29-frame
                // wing cycle.
                wingFrame += (mult * (1.5 + 0.25 * Math.sin(((wingFrame - 3) * 2 * Math.PI) / 29)));
                if (pp < 20 && wingFrame >= 20 && (!requestFlapping || state != 10)) {
                    flapping = false;
                    wingFrame = 1;
                    wingInterp = 0.5F;
                }
                // Thrust follows a half sine across wing frames 7–16, directed along vZ plus the
                // input vector.
                if (wingFrame >= 7 && wingFrame <= 16) {
                    V3D accTarget = vZ.clone().add(targetVector, 1).normalize();
                    speed.add(accTarget, mult * 1.1 * Math.sin(((wingFrame - 7) * Math.PI) / 9));
                }
                // The wing cycle wraps 32→3. Resetting pp lets the crossing test at 5 treat the
                // wrapped frame as a new cycle.
                if (wingFrame >= 32) {
                    wingFrame -= 29;
                    pp = 0;
                }

                if (pp < 5 && wingFrame >= 5) {
                    flap(0.95 + 0.025 * flapGauge);
                }
            } else if (requestFlapping) {
                flapping = true;
                // Starting at 26 makes the first flap run through the wrap into the power stroke.
                wingFrame = 26;
                wingInterp = 0.5F;
            }
        } else {
            flapping = false;
        }

        if (isInAir()) {
            if (state == 8) {
                // The air frame follows vertical speed. For example, z speed 0 gives 469 and 5
                // gives 439, clamped to 438–528.
                frame = (float) Calc.limit(469 - speed.z() * 6, 438, 528);
            } else if (state == 10) {
                frame = (float) Calc.limit(625 + c5.set(speed).sub(world.wind(pos)).dot(vX) * 2, 620, 680);
                double dx = 4;
                double dy = roll * 8;
                double dz = -forwardValue / 2;
                footL.postMatrixMode = 1;
                Calc.makeXYZMatrixOpt((float) Calc.dir(0, 0, Calc.dist(dx, dy), dz), -(float) Calc.dir(0, 0, dx, dy), 0, false, footL.postMatrix);
                footR.postMatrixMode = 1;
                footR.copyPostMatrix(footL.postMatrix);
                handL.postMatrixMode = 1;
                handL.copyPostMatrix(footL.postMatrix);
                handR.postMatrixMode = 1;
                handR.copyPostMatrix(footL.postMatrix);
                if (wingArmature != null) {
                    wingR.postMatrixMode = 1;
                    // The wings differ only in the sign of the roll and yaw terms. When not
                    // flapping, they also tilt with the vertical airspeed relative to wind,
                    // clamped to ±1.
                    Calc.makeXYZMatrixOpt(-pitch * 12 + roll * 3 + yaw * 3 + forwardValue / 10,
                            flapping ? 0 : (float) Calc.limit(-speed.clone().sub(world.wind(pos)).dot(vZ) * 0.06, -1, 1),
                            0, false, wingR.postMatrix);
                    wingL.postMatrixMode = 1;
                    Calc.makeXYZMatrixOpt(-pitch * 12 - roll * 3 - yaw * 3 + forwardValue / 10,
                            flapping ? 0 : (float) Calc.limit(speed.clone().sub(world.wind(pos)).dot(vZ) * 0.06, -1, 1),
                            0, false, wingL.postMatrix);
                }
                hip.postMatrixMode = 1;
                crossBack.postMatrixMode = 1;
                // Hip and crossBack are twisted about their own z axis by direction change
                // accumulated over two different windows.
                double d = accumulateDirChange(12, 6);
                float cz = (float) Math.cos(d);
                float sz = (float) -Math.sin(d);
                hip.postMatrixMode = 1;
                hip.postMatrix = new float[][]{{cz, -sz, 0}, {sz, cz, 0}, {0, 0, 1}};
                d = -accumulateDirChange(6, 0);
                cz = (float) Math.cos(d);
                sz = (float) -Math.sin(d);
                crossBack.postMatrixMode = 1;
                crossBack.postMatrix = new float[][]{{cz, -sz, 0}, {sz, cz, 0}, {0, 0, 1}};
            }
            if (gnd == 1) {
                land();
            } else if (requestFlapping) {
                setState(10);
            }
        } else if (state == 0) {
            frame = 0;
            float v = skidVol;
            skidVol = (float) ((skidVol * 3 + Calc.limit(speed.distance(restSpeed) / 20, 0, 1)) / 4);
            // The skid sound plays only on the tick skidVol rises through 0.17.
            if (v < 0.17 && skidVol >= 0.17) {
                Audio.play("skid", pos, 1, speed, 1);
            }
            if (skidVol >= 0.17) {
                Smoke smoke = spawnSmoke();
                smoke.duration = 15;
                smoke.maxAlpha = (skidVol - 0.25F) / 2;
                smoke.speed.add(speed, 0.25).add(back.units[0][1], back.units[1][1], back.units[2][1]);
            }
        } else if (state == 7) {
            frame += 1.6;
            if (frame >= 393) idle = true;
            if (frame >= 405) {
                setState(0);
                frame = 0;
                resetDirQueue();
            }
            if (framePassed(380) || framePassed(384) || framePassed(388) || framePassed(390)) {
                clop(1);
            }
        } else if (state == 6) {
            boolean canRise = false;
            // Two phases: up to 405 the frame loops 375→345, and later frames wrap 436→345,
            // keeping the overshoot.
            if (frame <= 405) {
                frame += 2;
                if (frame >= 345) canRise = true;
                if (frame >= 375) frame -= 30;
                if (framePassed(339)) {
                    clop(2);
                    skidVol = 0;
                    Audio.play("skid", pos, 1, speed, 1);
                }

                if (frame >= 339) {
                    skidVol = (float) ((skidVol * 3 + Calc.limit(0.5 + speed.sqDistance(restSpeed) / 256, 0, 1)) / 4);
                    Smoke smoke = spawnSmoke();
                    smoke.duration = 15;
                    smoke.maxAlpha = .2F;
                    smoke.speed.add(speed, 0.25).add(back.units[0][1], back.units[1][1], back.units[2][1]);
                }
            } else {
                frame += 2;
                if (frame >= 436) frame = 345 + frame - 436;
                if (framePassed(409) || framePassed(413) || framePassed(416) || framePassed(419)) {
                    clop(1);
                }
                if (framePassed(434)) {
                    clop(2);
                    skidVol = 0;
                    Audio.play("skid", pos, 1, speed, 1);
                }
            }
            if (frame >= 325 && (frame < 406 || frame >= 416)) {
                // The side skid fades in over 20 frames from 325 or 416. A jump larger than 1 is
                // approached more slowly, and only toward half the target.
                float fade = Math.min(1, (frame - (frame < 406 ? 325 : 416)) / 20);
                float f = (float) (fade * Calc.limit(targetVector.dot(vY) * 2, -1, 1));
                if (Math.abs(f - sideSkidFader) > 1) {
                    sideSkidFader = (sideSkidFader * 5 + f / 2) / 6;
                } else {
                    sideSkidFader = (sideSkidFader * 3 + f) / 4;
                }
            }
            if (canRise) {
                speed.sub(restSpeed).multiply(0.8).add(restSpeed);
                relSp = getRelativeSpeed();
                // This rises to a trot when the heading is within 60° at relSp 2–9.5. It also does
                // so when holding attack while nearly aligned or reversed, below 5.75.
                if ((Math.abs(dirDiff) < Calc.toRad(60) && relSp > 2 && relSp < 9.5) ||
                        ((attackHold && ((Math.abs(dirDiff) < Calc.toRad(60)) || Math.abs(dirDiff) > Calc.toRad(160))) && relSp < 5.75)) {
                    idle = true;
                    setState(4);
                    interp = 0.5F;
                    frame = 290;
                } else if (Math.abs(dirDiff) < Calc.toRad(160) && relSp < 2 && Math.abs(sideSkidFader) > 0.75 && Math.signum(sideSkidFader) == Math.signum(vY.dot(targetVector))) {
                    // turn sideways towards the skid direction
                    byte sign = (byte) (int) Math.signum(vY.dot(targetVector));
                    c0.set(vX);
                    // This rotates the axes 90° about vZ, toward the side of the input. The
                    // smoothed copies are synced so the turn does not blend.
                    vX.set(vY).multiply(sign);
                    vY.set(c0).multiply(-sign);
                    sVX.set(vX);
                    sVY.set(vY);
                    sVZ.set(vZ);
                    autoTurnDetectVX.set(vX);
                    lastSVX.set(sVX);
                    lastSVY.set(sVY);
                    lastSVZ.set(sVZ);
                    // After the turn, the relative speed is exactly one unit along the new vX.
                    speed.set(vX).multiply(1).add(restSpeed);
                    mirror = sign > 0;
                    idle = false;
                    setState(4);
                    frame = 776;
                    interp = 1;
                    resetDirQueue();
                } else if (relSp < 1 && frame < 375) {
                    setState(7);
                    frame = 375;
                    interp = 0.5F;
                    idle = false;
                }
            }
        } else if (state == 4 || state == 5) {
            if (state == 4) {
                // Every special band of the trot cycle drops back into the base 30–59 loop when it
                // ends, keeping its overshoot. The wrap targets are 788→30, 305→45, 225→30 and
                // 138→30, and the base loop itself wraps 59→31.
                if (frame >= 776) {
                    frame += 0.3 + relSp / 6;
                    if (frame >= 784) idle = true;
                    if (frame >= 788) {
                        frame -= 758;
                        clop(1);
                    }
                    if (framePassed(786) || framePassed(781)) {
                        clop(1);
                    }
                    speed.add(vX, (3 + vX.dot(targetVector)) / 3);
                } else if (frame >= 290) {
                    frame += 0.4 + relSp / 4;
                    if (frame >= 305) {
                        frame -= 260;
                        clop(1);
                    }
                    if (framePassed(300) || framePassed(302)) {
                        clop(1);
                    }
                } else if (frame >= 200) {
                    frame += 0.35 + relSp / 5;
                    if (frame >= 225) {
                        frame -= 195;
                        clop(2);
                    }
                    if (framePassed(209) || framePassed(212) || framePassed(214) || framePassed(216)) {
                        clop(1);
                    }
                } else if (frame >= 90) {
                    frame += 0.35 + relSp / 5;
                    if (frame >= 138) frame -= 108;
                    if (framePassed(134) || framePassed(137)) {
                        clop(2);
                    }
                } else {
                    frame += relSp / 2.7;
                    // Frames below 30 ease toward 30 by 1/90 of the gap each tick.
                    if (frame < 30) frame += (30 - frame) / 90;
                    if (frame >= 59) {
                        frame -= 28;
                        clop(2);
                    }
                    if (relSp > 10) {
                        // Shifting 14 frames and flipping mirror keeps the gait phase continuous
                        // as the state switches to 5.
                        if (frame < 45) {
                            frame += 14;
                            mirror = !mirror;
                        }
                        interp = 1;
                        setState(5);
                    }
                    if (framePassed(15) || framePassed(30) || framePassed(44)) {
                        clop(2);
                    }
                }
            } else {
                frame += 1 + relSp / 12;
                // Frames 72–90 are skipped by jumping 28 ahead, for example 80→108, and 120 wraps
                // back to 90.
                if (frame > 72 && frame < 90) frame += 28;
                if (frame >= 120) frame -= 30;
                // When slowing below 9.5, the frame is remapped into the matching phase of a trot
                // band. For example, 103 becomes 119 + 13·10/13 = 129. The max guards frames just
                // above 103, which would otherwise map below 207.
                if (relSp < 9.5 && frame >= 90) {
                    if (frame <= 103) {
                        frame = 119 + (frame - 90) * 10 / 13;
                    } else if (frame < 118) {
                        frame = 207 + Math.max(0, (frame - 104) * 9 / 14);
                    }
                    setState(4);
                } else if (frame > 90 && Math.abs(dirDiff) > Calc.toRad(120) && relSp > 14 && z.dot(gravity) < -0.25) {
                    setState(6);
                    if (frame < 105) {
                        frame = 315 + frame - 90;
                    } else {
                        frame = 406 + frame - 105;
                    }
                }
                if (framePassed(64) || framePassed(107)) {
                    clop(2);
                }
                if (framePassed(77) || framePassed(82) || framePassed(85) || framePassed(88) || framePassed(111)
                        || framePassed(114) || framePassed(117)) {
                    clop(1);
                }
            }
            if (state == 5 || state == 4) {
                hip.postMatrixMode = 1;
                crossBack.postMatrixMode = 1;
                double d = accumulateDirChange(12, 6);
                float cz = (float) Math.cos(d);
                float sz = (float) -Math.sin(d);
                hip.postMatrixMode = 1;
                hip.postMatrix = new float[][]{{cz, -sz, 0}, {sz, cz, 0}, {0, 0, 1}};
                d = -accumulateDirChange(6, 0);
                cz = (float) Math.cos(d);
                sz = (float) -Math.sin(d);
                crossBack.postMatrixMode = 1;
                crossBack.postMatrix = new float[][]{{cz, -sz, 0}, {sz, cz, 0}, {0, 0, 1}};
                if (relSp < 1 && targetVector.isZero()) {
                    setState(0);
                }
            }
            // vX is nudged toward x, more strongly when the input agrees with x. The axes are then
            // rebuilt as an orthonormal frame with vZ equal to z.
            if (relSp > 3) {
                vZ.set(z);
                vX.add(x, (1 + x.dot(targetVector)) / 2);
                vY.setCross(vZ, vX).normalize();
                vX.setCross(vY, vZ).normalize();
            }
        }
        if (state == 1) {
            frame += 1.5;
            if (frame > 162) {
                idle = true;
            }
            if (frame >= 170) {
                setState(0);
            }
            if (framePassed(144) || framePassed(146) || framePassed(148) || framePassed(150) || framePassed(152)
                    || framePassed(154) || framePassed(156) || framePassed(158) || framePassed(160) || framePassed(162)
                    || framePassed(164) || framePassed(166)) {
                clop(1);
            }
        } else if (state == 13) {
            frame += 1.25;
            if (frame > START_FRAME_ATTACK + 199) {
                idle = true;
            }
            if (frame >= START_FRAME_ATTACK + 201) {
                setState(0);
            }
            if (framePassed(START_FRAME_ATTACK + 189) || framePassed(START_FRAME_ATTACK + 198)) {
                clop(2);
            }
        } else if (state == 13) {
            frame += 1.25;
            if (frame > START_FRAME_ATTACK + 199) {
                idle = true;
            }
            if (frame >= START_FRAME_ATTACK + 201) {
                setState(0);
            }
            if (framePassed(START_FRAME_ATTACK + 189) || framePassed(START_FRAME_ATTACK + 198)) {
                clop(2);
            }
        } else if (isTurnTrotting()) {
            int aStart, aLen;
            if (state == 17) {
                aStart = START_FRAME_ATTACK + 216;
                aLen = 5;
            } else if (state == 18) {
                aStart = START_FRAME_ATTACK + 222;
                aLen = 8;
            } else if (state == 19) {
                aStart = START_FRAME_ATTACK + 231;
                aLen = 10;
            } else {
                aStart = START_FRAME_ATTACK + 242;
                aLen = 12;
            }
            frame += 1.25;
            if (frame >= aStart + aLen) {
                // The target frame is computed before setState and assigned after it, so whatever
                // setState does to frame is overridden. The offset into the turn carries into the
                // base cycle. For example, reaching aStart+12 gives frame 42.
                float targetFrame = 30 + frame - aStart;
                setState(4);
                frame = targetFrame;
            }
            if (framePassed(aStart + 4)) {
                clop(2);
            }
        } else if (state == 14) {
            frame += 1.25;
            if (frame > START_FRAME_ATTACK + 213) {
                idle = true;
            }
            if (frame >= START_FRAME_ATTACK + 215) {
                setState(0);
            }
            if (framePassed(START_FRAME_ATTACK + 207) || framePassed(START_FRAME_ATTACK + 212)) {
                clop(2);
            }
        } else if (state == 2) {
            frame += 1.4;
            if (frame > 194) {
                idle = true;
            }
            if (frame >= 190) {
                setState(0);
            }
            if (framePassed(174) || framePassed(176) || framePassed(178) || framePassed(180) ||
                framePassed(182) || framePassed(184) || framePassed(186) || framePassed(188)) {
                clop(1);
            }
        } else if (state == 3) {
            frame += 1.5;
            if (frame > 199) {
                idle = true;
            }
            if (frame >= 204) {
                setState(0);
            }
            if (framePassed(195) || framePassed(197) || framePassed(199) || framePassed(201)) {
                clop(1);
            }
        }
    }
}
