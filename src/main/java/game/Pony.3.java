package game;

import audio.Audio;
import game.particles.SpeedSplash;
import graphics.Bone;
import graphics.LightUser;

import main.Main;

import mechanics.AbstractWater;
import mechanics.AbstractWorld;
import mechanics.ThreePassCollisionListener;

import util.Calc;
import util.V3D;

public abstract class Pony extends SphereEntity implements LightUser, ThreePassCollisionListener {

    public double stdRadius = 24.016D;
    protected double limitedNormalLog;
    public V3D vX;
    public V3D vZ;
    protected V3D c5;
    protected V3D c1;
    protected V3D c2;
    protected V3D c3;
    protected V3D c4;
    protected final AbstractWorld world;
    protected double waterZ;
    protected V3D targetVector;
    protected Bone hip;
    protected Bone crossBack;
    protected Bone back;
    protected Bone footL;
    protected Bone footR;
    protected Bone headExt;

    public TailLink tail[];
    public TailLink bHair[];
    public TailLink fHair[];
    protected TailLink ragdoll[][];


    protected int state;
    protected double dirDiff;

    private void stepBHairCollisions() {
        if (bHair != null) {
            // Each centre is the bone position plus offsets along the bone's second and third unit
            // axes, scaled and added to pos. c1 to c5 are shared scratch vectors that each
            // collision method overwrites, so they are valid only within one call.
            c1.set(      pos.p[0] + (headExt.currentPosition[0] + headExt.units[0][1] * -.82 + headExt.units[0][2] * -.15) * scale,
                    pos.p[1] + (headExt.currentPosition[1] + headExt.units[1][1] * -.82 + headExt.units[1][2] * -.15) * scale,
                    pos.p[2] + (headExt.currentPosition[2] + headExt.units[2][1] * -.82 + headExt.units[2][2] * -.15) * scale);
            c2.set(      pos.p[0] + (crossBack.currentPosition[0] + crossBack.units[0][1] * -.48 + crossBack.units[0][2] * -.3) * scale,
                    pos.p[1] + (crossBack.currentPosition[1] + crossBack.units[1][1] * -.48 + crossBack.units[1][2] * -.3) * scale,
                    pos.p[2] + (crossBack.currentPosition[2] + crossBack.units[2][1] * -.48 + crossBack.units[2][2] * -.3) * scale);
            c3.set(pos.p[0] + (hip.currentPosition[0] + hip.units[0][2] * -0.3) * scale,
                    pos.p[1] + (hip.currentPosition[1] + hip.units[1][2] * -0.3) * scale,
                    pos.p[2] + (hip.currentPosition[2] + hip.units[2][2] * -0.3) * scale);

            c4.set(pos.p[0] + (crossBack.currentPosition[0] + crossBack.units[0][1] * -.7 + crossBack.units[0][2] * (.18)) * scale,
                    pos.p[1] + (crossBack.currentPosition[1] + crossBack.units[1][1] * -.7 + crossBack.units[1][2] * (.18)) * scale,
                    pos.p[2] + (crossBack.currentPosition[2] + crossBack.units[2][1] * -.7 + crossBack.units[2][2] * (.18)) * scale);


            // Radii are in sixteenths of scale, so r1 is 0.75 * scale.
            final double r1 = (12.f * scale / 16.f);
            final double r2 = (6.f * scale / 16.f);
            final double r3 = (7.f * scale / 16.f);
            final double r4 = (5.f * scale / 16.f);
            // Link 0 is never pushed by these balls; only links from index 1 on collide. The c4
            // ball is also skipped for link 1.
            for (int i = 1; i < bHair.length; i++) {
                bHair[i].collisionBall(this, c1, r1, speed, null, 0.50D, 0, true, (byte) 0, (byte) -1);
                bHair[i].collisionBall(this, c2, r2, speed, null, 0.50D, 0, true, (byte) 0, (byte) -1);
                bHair[i].collisionBall(this, c3, r3, speed, null, 0.50D, 0, true, (byte) 0, (byte) -1);
                if (i > 1) {
                    bHair[i].collisionBall(this, c4, r4, speed, null, 0.50D, 0, true, (byte) 0, (byte) -1);
                }
            }
        }
    }

    private void stepFHairCollisions() {
        if (fHair != null) {
            c1.set(      pos.p[0] + (headExt.currentPosition[0] + headExt.units[0][1] * -.42 + headExt.units[0][2] * -.24) * scale,
                    pos.p[1] + (headExt.currentPosition[1] + headExt.units[1][1] * -.42 + headExt.units[1][2] * -.24) * scale,
                    pos.p[2] + (headExt.currentPosition[2] + headExt.units[2][1] * -.42 + headExt.units[2][2] * -.24) * scale);
            c2.set(      pos.p[0] + (headExt.currentPosition[0] + headExt.units[0][1] * -.86 + headExt.units[0][2] * (.4)) * scale,
                    pos.p[1] + (headExt.currentPosition[1] + headExt.units[1][1] * -.86 + headExt.units[1][2] * (.4)) * scale,
                    pos.p[2] + (headExt.currentPosition[2] + headExt.units[2][1] * -.86 + headExt.units[2][2] * (.4)) * scale);
            c3.set(      pos.p[0] + (headExt.currentPosition[0] + headExt.units[0][1] * -.9 + headExt.units[0][2] * -.59) * scale,
                    pos.p[1] + (headExt.currentPosition[1] + headExt.units[1][1] * -.9 + headExt.units[1][2] * -.59) * scale,
                    pos.p[2] + (headExt.currentPosition[2] + headExt.units[2][1] * -.9 + headExt.units[2][2] * -.59) * scale);
            c4.set(pos.p[0] + (crossBack.currentPosition[0] + crossBack.units[0][1] * -.48 + crossBack.units[0][2] * -.3) * scale,
                    pos.p[1] + (crossBack.currentPosition[1] + crossBack.units[1][1] * -.48 + crossBack.units[1][2] * -.3) * scale,
                    pos.p[2] + (crossBack.currentPosition[2] + crossBack.units[2][1] * -.48 + crossBack.units[2][2] * -.3) * scale);

            final double r1 = (.4 * scale);
            final double r2 = (.1 * scale);
            final double r3 = (.12 * scale);
            final double r4 = (6.f * scale / 16.f);
            for (int i = 1; i < fHair.length; i++) {
                fHair[i].collisionBall(this, c1, r1, speed, null, 0.50D, 0, true, (byte) 0, (byte) -1);
                fHair[i].collisionBall(this, c2, r2, speed, null, 0.50D, 0, true, (byte) 0, (byte) -1);
                fHair[i].collisionBall(this, c3, r3, speed, null, 0.50D, 0, true, (byte) 0, (byte) -1);
                fHair[i].collisionBall(this, c4, r4, speed, null, 0.50D, 0, true, (byte) 0, (byte) -1);
            }
        }
    }

    private void stepTailCollisions() {
        if (tail != null) {
            c1.set(pos.p[0] + (hip.currentPosition[0] + hip.units[0][2] * -0.75) * scale,
                    pos.p[1] + (hip.currentPosition[1] + hip.units[1][2] * -0.75) * scale,
                    pos.p[2] + (hip.currentPosition[2] + hip.units[2][2] * -0.75) * scale);
            c2.set(pos.p[0] + footL.currentPosition[0] * scale,
                    pos.p[1] + footL.currentPosition[1] * scale,
                    pos.p[2] + footL.currentPosition[2] * scale);
            c3.set(pos.p[0] + footR.currentPosition[0] * scale,
                    pos.p[1] + footR.currentPosition[1] * scale,
                    pos.p[2] + footR.currentPosition[2] * scale);
            c4.set(pos.p[0] + (crossBack.currentPosition[0] + crossBack.units[0][1] * (0.1) + crossBack.units[0][2] * -0.3) * scale,
                    pos.p[1] + (crossBack.currentPosition[1] + crossBack.units[1][1] * (0.1) + crossBack.units[1][2] * -0.3) * scale,
                    pos.p[2] + (crossBack.currentPosition[2] + crossBack.units[2][1] * (0.1) + crossBack.units[2][2] * -0.3) * scale);
            c5.set(      pos.p[0] + (headExt.currentPosition[0] + headExt.units[0][1] * -.42 + headExt.units[0][2] * -.15) * scale,
                    pos.p[1] + (headExt.currentPosition[1] + headExt.units[1][1] * -.42 + headExt.units[1][2] * -.15) * scale,
                    pos.p[2] + (headExt.currentPosition[2] + headExt.units[2][1] * -.42 + headExt.units[2][2] * -.15) * scale);
            final double r1 = (8.f * scale / 16.f);
            final double r2 = (3.f * scale / 16.f);
            final double r3 = (3.f * scale / 16.f);
            final double r4 = (10.f * scale / 16.f);
            final double r5 = (12.f * scale / 16.f);

            for (int i = 1; i < tail.length; i++) {
                tail[i].collisionBall(this, c1, r1, speed, null, 0.50D, 0, true, (byte) 0, (byte) -1);
                tail[i].collisionBall(this, c2, r2, speed, null, 0.50D, 0, true, (byte) 0, (byte) -1);
                tail[i].collisionBall(this, c3, r3, speed, null, 0.50D, 0, true, (byte) 0, (byte) -1);

                if (i > 1) {
                    tail[i].collisionBall(this, c4, r4, speed, null, 0.50D, 0, true, (byte) 0, (byte) -1);
                }
                tail[i].collisionBall(this, c5, r5, speed, null, 0.50D, 0, true, (byte) 0, (byte) -1);
            }
        }
    }

    private void stepPhysics() {
        // Clamps normalLog to the range 0..0.33.
        limitedNormalLog = Calc.limit(normalLog, 0D, 0.33D);
        computeDirDiff();

        double relSp = getRelativeSpeed();
        distTolerance = (relSp) / 6D;
        if (isInAir()) {
            // In the air the radius moves one eighth of the way per step toward stdRadius * (1 +
            // relSp / 64). For example, radius 24.016 and relSp 64 give (24.016 * 7 + 48.032) / 8
            // = 27.018.
            radius = (radius * 7 + (1 + relSp / 64.0D) * stdRadius) / 8.0D;
        } else {
            radius = stdRadius;
        }
        // These shrinks are applied after the base radius is set, so they do not accumulate. On
        // the ground, state 11 gives 16.016 and state 21 gives 6.016.
        if (state == 11)
        {
            radius -= 8;
        }
        if (state == 21)
        {
            radius -= 18;
        }
        // Speed is scaled by radius * 2 / relSp. For example, radius 24 and relSp 60 give a factor
        // of 0.8.
        if (relSp > radius * 2.0D)//limit the speed
        {
            speed.multiply(radius * 2.0D / relSp);
        }
        V3D rest;
        double airForce;
        if (state == 12)
        {
            // State 12 ignores wind and brakes toward zero, with drag proportional to squared
            // speed.
            rest = V3D.ZERO;
            airForce = speed.sqLen() * Main.airResistance * 8D;

        } else if (state == 10)
        {
            rest = world.wind(pos);
            // Drag comes mostly from the wind-relative speed along vZ, plus a small share (1/32)
            // of the full wind-relative difference.
            airForce = (Math.pow(speed.clone().sub(world.wind(pos)).dot(vZ), 2D) * Main.airResistance * 8.0D) + (speed.sqDistance(world.wind(pos)) *
                    Main.airResistance / 32.0D);
        } else {
            // rest aliases c0, so c0 must not be reused before rest is read at the water check
            // below.
            rest = c0.set(world.wind(pos)).add(restSpeed).multiply(0.5D);
            airForce = (speed.sqDistance(world.wind(pos)) + speed.sqDistance(restSpeed)) / 2D * Main.airResistance;
        }
        speed.accelerateTowards(rest, airForce);

        // This only runs when the body is more than 10 below the surface and still moving down.
        if (pos.p[2] < (waterZ - 10D) && speed.p[2] < 0D) {
            if (state != 21) {
                triggerSwimming();
            } else {
                if (speed.p[2] < -4) {
                    // Strength is the falling speed over 8, clamped to 0.2..1. For example,
                    // speed.p[2] = -6 gives 0.75.
                    float strength = (float) Calc.limit((-speed.p[2] / 8.0D), 0.2D, 1D);
                    splash(strength);
                    speed.p[2] = -2;
                } else {
                    speed.makeAverage(rest, 0.33f);
                    // This assumes ragdoll has at least five rows and row 4 has at least two
                    // links.
                    ragdoll[4][1].speed.makeAverage(rest, 0.1f);
                }
            }
        }
    }

    protected void triggerSwimming() {
        this.setState(12);
    }

    private void computeDirDiff() {
        // A zero target has no defined angle, so dirDiff is forced to 0.
        if (targetVector.isZero()) {
            dirDiff = 0D;
        } else {
            V3D fw;
            if (isTurning(true)) {
                fw = new V3D(-back.units[0][1], -back.units[1][1], -back.units[2][1]);
                // Removes the component along z and renormalizes, so only the direction in the
                // plane is compared.
                fw.add(z, -fw.dot(z)).normalize();
            } else {
                fw = vX;
            }
            dirDiff = targetVector.angle(fw);
        }
    }

    protected void splash(float strength) {
        String s = "splash";
        // Both scalars grow linearly with strength, from 0.2 to 1.0 and from 0.9 to 1.1.
        Audio.play(s, pos, (0.2 + (0.8 * strength)), speed, (0.9 + (0.2 * strength)));
        SpeedSplash splash = new SpeedSplash(new V3D(pos.x(), pos.y(), waterZ + 10D));
        splash.duration = 60;
        splash.slowness = 8;
        splash.maxAlpha = 1f * strength;
        splash.targetScale = (1f + strength) * (float) Math.signum(Math.random()-0.5);
        splash.yScaleMultiplier = 1.5f;
        splash.yScale = splash.xScale;
        splash.speed.p[2] += 4D;
        speed.p[2] /= 2D;
        // A waterZ at or below -Double.MAX_VALUE means there is no surface to snap to. Execution
        // continues after the trace, only skipping the position pull.
        if (waterZ <= -Double.MAX_VALUE) {
            new Throwable("Invalid waterZ for splashing: " + waterZ).printStackTrace();
        } else {
            // Moves z one third of the way to waterZ. For example, z 90 and waterZ 120 give 100.
            pos.p[2] = (pos.p[2] * 2D + waterZ) / 3D;
        }

        AbstractWater water = world.getWater(pos.x(), pos.y(), pos.z());
        if (water != null) {
            // The count is truncated, so strength 0.75 gives 45.
            water.splash(pos.x(), pos.y(), 0, .5f * strength, (int) (60 * strength));
        }
    }


}
