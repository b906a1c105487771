/*
 * Runs a boss encounter as a sphere entity that rises into place, alternates rests and attack
 * waves driven by two alarms, and disintegrates when its life reaches zero. Alarm 0 raises a
 * shield and starts a wave. Alarm 1 repeatedly spawns rising cylinder platforms below the start
 * position, drops the shield partway through, and then schedules the next rest. step eases the
 * shield, curse cylinder and platforms, advances the animation and damage tint, and runs the death
 * sequence. hit feeds damage back into that cycle, and destroy tears down every helper the entity
 * created.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.VolAxisCylinder;
import game.environment.VolLimitedVCylinder;
import game.particles.Explosion;
import game.particles.Smoke;

import graphics.Armature;
import graphics.GFX;
import graphics.LightUser;
import graphics.Material;
import graphics.Model;
import graphics.Mtllib;

import java.util.ArrayList;

import main.Scene;

import mechanics.AttackTarget;
import mechanics.MotionAxis;

import util.Calc;
import util.V3D;

public class GameMaster extends SphereEntity implements AttackTarget.Target, AttackTarget.HitListener, LightUser{

    /**
     * Platforms in spawn order. step fades in and accelerates only the last one, and checks only
     * the first one for removal.
     */
    ArrayList<VolLimitedVCylinder> platforms = new ArrayList<>();
    Armature armature;
    Model model;
    /**
     * -1 means no light is held. unassignLight resets it, so destroy does not free a light that
     * was taken away elsewhere.
     */
    private int myLight = -1; // light index
    private V3D startPos;

    /**
     * getDifficulty and the frame speed in step divide by the literal 50, which equals this
     * maximum.
     */
    private final float maxLife = 50;
    private float life;
    private boolean disintegrating = false;
    /**
     * Counts down by one per step from 16 or 8 after a hit; step turns it into the tint.
     */
    private float damageTimer = 0;
    /**
     * Animation frame: 0 to 59 is the idle loop and 61 to 69 the hit animation (see step).
     */
    double frame = 0;

    /**
     * Death progress from 0 to 1, raised by 1/60 per step, so the death sequence lasts 60 steps.
     */
    private float disintegrated = 0;

    /**
     * 1 while rising out of the ground and 0 once in place. spawned is the rise fraction, from 0
     * to 1.
     */
    private int spawning = 1;
    private float spawned = 0;
    
    BlockingCurseCylinder curseCylinder;
    KillerZPlane killerPlane; 
    BlockingCurseSphere shield;
    /**
     * While true, hit returns SHIELDED and deals no damage.
     */
    boolean isShielded = false;
    
    boolean isMusicPlaying = false;

    public GameMaster(V3D pos, float scale){
        super(pos, 65792);
        life = 50;
        gravity = V3D.ZERO;
        startPos = pos.clone();
        // The helpers are placed relative to clones of the start position and sized by scale, so
        // later changes to pos do not move them.
        curseCylinder = new BlockingCurseCylinder(pos.clone(), 16f * scale, 30f * scale, false, true);
        killerPlane = new KillerZPlane(pos.clone().add(0, 0, 36.43 * scale), 7f * scale, 7f * scale);
        AttackTarget.add(this);
        mass = 0;
        this.scale = scale;
        radius = 1.6 * scale;
        
        // The armature and model are shared assets flagged by isInUse. When another user already
        // holds one, a soft copy is used instead; destroy clears the flag again.
        armature = Armature.get("gameMaster.bvh");
        if (armature.isInUse)
            armature = armature.softCopy();
        armature.isInUse = true;
        // setup light
        myLight = GFX.requestLight(this, 0.5f, 1);
        GFX.setLightColor(myLight, this, new float[] { 0.8f, 0.7f, 0.6f });
        GFX.setLightAttenuation(myLight, this, 0.3f, 0.00025f, 0.000025f);
        model = Model.get("gameMaster.obj", armature, null);
        if (model.isInUse)
            model = model.softCopy(armature, null);
        model.setArmature(armature);
        model.isInUse = true;
    }
    
    @Override
    public void alarmTriggered(int index) {
        // Alarm 0 ends a rest: the shield goes up, the wave counter resets and alarm 1 fires 30
        // steps later.
        if (index == 0) {
            alarm[1] = 30;
            isShielded = true;
            Audio.play("laser1", pos, 1, speed, 1);
            cnt = 0;
        } else if (index == 1) {
            // Each alarm-1 call spawns one platform 32 units below the start position. Its angle
            // turns from the previous one by a random sign times PI*(0.4-0.2*difficulty), and the
            // following argument is PI*(7-difficulty/2)/4. At difficulty 1 these are 0.2*PI and
            // 1.625*PI; at difficulty 0 they are 0.4*PI and 1.75*PI.
            float d = 32f;
            lastAngle += Math.signum(Math.random() - 0.5) * Math.PI * (0.4 - getDifficulty() * 0.2);
            VolLimitedVCylinder v = new VolLimitedVCylinder(startPos.clone().add(0, 0, -d),
                    VolAxisCylinder.Axis.ALONG_Z,
                    lastAngle,
                    (Math.PI * (7 - getDifficulty() / 2.0) / 4f),
                    16,
                    1, 1, scale * 6.75f, scale * 6.75f, d, 0, VolLimitedVCylinder.Faces.ALL, MotionAxis.Z);
            v.tex = GFX.tex("purpleScanIn");
            v.imageSpeed = 0.67f;
            v.shadeless = true;
            v.color = new float[4];
            Calc.setHexColor(v.color, 0x373039);
            // The platform starts fully transparent; step raises its alpha toward 1.
            v.color[3] = 0;
            v.speed.set(0, 0, 5);
            platforms.add(v);
            Audio.play("earth1", pos, 1, speed, 1);
            // The shield drops on the call where cnt is 2, which is the third platform of the
            // wave, before cnt is incremented.
            if (cnt == 2) {
                isShielded = false;
                Audio.play("laser2", pos, 1, speed, 1);
            }
            // The wave continues while cnt is below 8-(int)(4*difficulty). At difficulty 1 the
            // limit is 4: calls with cnt 0 to 3 reschedule after 90 steps and the fifth call
            // rests, giving five platforms. At difficulty 0 the limit is 8, giving nine platforms
            // 60 steps apart. A rest lasts 330 steps.
            if (cnt < 8 - (int) (4.0 * getDifficulty())) {
                alarm[1] = (short) (60 + 30 * getDifficulty());
                cnt++;
            } else {
                lastRestLife = life;
                alarm[0] = 330;
                cnt = 0;
            }
        }
    }
    
    /**
     * Maps life linearly so that 50 gives 1 and 12.5 gives 0; for example, 31.25 gives
     * (0.625-0.25)/0.75 = 0.5. Calc.limit is given the bounds 0 and 1 for lower life.
     */
    private double getDifficulty() {
        return Calc.limit((life / 50f - 0.25) / 0.75, 0, 1);
    }
    
    int cnt = 0;
    float lastAngle = 0;

    @Override
    public void step(){
        if (isShielded) {
            if (shield == null) {
                shield = new BlockingCurseSphere(pos.clone(), 1f, false);
                shield.setDepth(getDepth() - 1);
            }
            // The shield scale moves a quarter of the way toward 2*scale each step. Its texture
            // repeat grows with size, keeping texture density constant.
            float s = (shield.scale * 3 + 2 * scale) / 4f;
            shield.setScale(s, s, s);
            shield.setRepeat(0, s / 64f, s / 64f);
        } else if (shield != null) {
            // Once the shield drops, it shrinks to 3/4 per step and is destroyed below 2; for
            // example, 8, 6, 4.5, 3.375, 2.53, 1.90.
            float s = (shield.scale * 3) / 4f;
            shield.setScale(s, s, s);
            if (shield.scale < 2) {
                shield.destroy();
                shield = null;
            }
        }
        
        if (curseCylinder != null) {
            // Eases toward 6.6*scale, closing 1/8 of the gap each step.
            curseCylinder.xScale = (float) ((curseCylinder.xScale * 7 + 6.6 * scale) / 8);
            curseCylinder.yScale = curseCylinder.xScale;
        }
        
        if (platforms.size() > 0) {
            VolLimitedVCylinder newest = platforms.get(platforms.size() - 1);
            if (!newest.isDestroyed()) {
                // During fade-in, alpha rises by 1/15 per step, and Math.min pins it to exactly 1
                // so this branch ends. Upward speed gains 0.25 per step, going from the initial 5
                // to about 8.75 after 15 steps. The else branch then brakes by 0.125 per step,
                // returning to 5 after 30 more steps.
                if (newest.color[3] != 1) {
                    newest.speed.p[2] += 0.25;
                    newest.color[3] = Math.min(1, newest.color[3] + 1f/15f);
                } else if (newest.speed.z() > 5) {
                    newest.speed.p[2] -= 0.125;
                }
            }
            VolLimitedVCylinder oldest = platforms.get(0);
            // Only the oldest platform is checked, so at most one is removed per step. It goes
            // once it has risen more than 38*scale plus its own z scale above the boss.
            if (!oldest.isDestroyed() && oldest.pos.z() > pos.z() + (38f * scale) + oldest.zScale) {
                oldest.destroy();
                platforms.remove(0);
            }
        }
        
        // During the rise, z goes from startPos.z - 2*radius up to startPos.z over 120 steps. On
        // arrival the music starts, the current life becomes the rest reference, and the first
        // wave begins 60 steps later.
        if (spawning != 0) {
            speed.set(0, 0, 0);
            pos.p[2] = startPos.z() + (-1 + spawned) * 2 * radius;
            spawned += 1f * spawning / 120f;
            if (spawned >= 1) {
                spawned = 1;
                spawning = 0;
                Audio.playMusic(1, 0, 1, "Critical/Critical0.ogg", "Critical/Critical1.ogg");
                isMusicPlaying = true;
                lastRestLife = life;
                alarm[0] = 60;
            }
            if (spawned < 0) {
                destroy();
            }
        }
        
        double pFrame = frame;
        // The frame advances by 3-2*life/50 per step, which is 1 at full life and 3 at zero.
        // Crossing 60 from below wraps back by 60, keeping the idle loop under 60. A hit jumps to
        // 61, which plays up to 70 and then wraps near 0. For example, at speed 1: 59, 60 becomes
        // 0, and 69, 70 becomes 0.
        frame += (3f - 2f * life / 50);
        if (pFrame < 60 && frame >= 60) {
            frame -= 60;
        }
        if (frame >= 70) {
            frame -= 70;
        }
        
        // Green and blue are 0 at damageTimer 16 and 0.5 at 8, returning to 1 as the timer counts
        // down.
        color[1] = (float)(1 - damageTimer / 16f);
        color[2] = color[1];
        if (damageTimer > 0) {
            damageTimer -= 1;
        } else {
            damageTimer = 0;
        }
        
        armature.computeFrame((int)frame, 1, false);
        
        AttackTarget.collisions(this);
        super.step();
        // Death sequence: platforms shrink by 1/1.125 per step and are destroyed below 0.5. Smoke
        // and explosions spawn on steps where Scene.fourstage is 0, and smoke opacity falls as
        // disintegrated grows.
        if (disintegrating) {
            for (VolLimitedVCylinder v : platforms) {
                if (!v.isDestroyed()) {
                    v.xScale /= 1.125f;
                    v.yScale = v.xScale;
                    if (v.xScale < 0.5) {
                        v.destroy();
                    }
                }
            }
            if (Scene.fourstage == 0) {
                Smoke i = new Smoke(pos.clone().add(radius * (Math.random() - 0.5) / 2, radius * (Math.random() - 0.5) / 2, radius * Math.random()));
                i.duration = 80;
                i.xScale = 0.8f;
                i.yScale = 0.8f;
                i.maxAlpha = 1 - disintegrated;
                i.speed.add(speed, 0.25);
                i.color = GFX.BLACK.clone();
            }
            if (Scene.fourstage == 0) {
                Explosion e = new Explosion(pos.clone()
                        .add((Math.random() - 0.5) * radius * 2, (Math.random() - 0.5) * radius * 2, (Math.random() - 0.33) * radius * 3), 3, false);
                System.arraycopy(GFX.YELLOW, 0, e.color, 0, 4);
                Audio.play("explosion2", pos, 1, speed, 1);
            }
            disintegrated += 1f/60f;
            /* disintegrate and destroy gameMaster */
            if (disintegrated >= 1) {
                destroy();
            }
        }
    }

    private void disintegrate() {
        // Guarded so the death sequence starts only once. Clearing alarms 0 to 7 stops further
        // waves and rests, and the player's target is released if it is this entity.
        if (spawning != -1 && !disintegrating) {
            
            if (isMusicPlaying) {
                Audio.stopMusic(120);
                isMusicPlaying = false;
            }
            
            killerPlane.disintegrating = true;
            for (int i = 0; i < 8; i++) {
                alarm[i] = 0;
            }
            if (Player.me.target == this) {
                Player.me.target = null;
            }
            Explosion e = new Explosion(pos, 3, false);
            System.arraycopy(GFX.YELLOW, 0, e.color, 0, 4);
            Audio.play("explosion2", pos, 1, speed, 1);
            disintegrating = true;
        }
    }
    
    @Override
    public void destroy(){
        
        // Tears down everything this entity created before the superclass destroy. It then clears
        // isInUse, so a later instance can take the original model and armature instead of a soft
        // copy.
        if (isMusicPlaying) {
            Audio.stopMusic(0);
            isMusicPlaying = false;
        }
        
        if (myLight != -1)
            GFX.freeLight(myLight, this);
        for(VolLimitedVCylinder v : platforms)
            if (!v.isDestroyed())
                v.destroy();
        platforms.clear();
        if (shield != null) {
            shield.destroy();
            shield = null;
        }
        if (killerPlane != null && !killerPlane.isDestroyed()) {
            killerPlane.destroy();
            killerPlane = null;
        }
        if (curseCylinder != null) {
            curseCylinder.despawn();
            curseCylinder = null;
        }
        super.destroy();
        model.isInUse = false;
        armature.isInUse = false;
    }

    @Override
    public void render() {
        // While disintegrating, the model is drawn only on steps where Scene.blink is 0.
        if (!disintegrating || Scene.blink == 0) {
            
            GL2 gl = GFX.gl;
            model.updateToArmature();
            gl.glPushMatrix();
            // Translate, then scale: the model is drawn at the entity position and scale, without
            // rotation.
            gl.glTranslated(pos.p[0], pos.p[1], pos.p[2]);
            gl.glScaled(scale, scale, scale);
            // The shared material's colours are swapped for this entity's tint and put back after
            // rendering.
            Material body = Mtllib.getMaterial("minion.mtl", "MinionSkin");
            float[] em = body.emitColor;
            float[] dc = body.diffuseColor;
            float[] ac = body.ambientColor;
            body.emitColor = color;
            body.diffuseColor = color;
            body.ambientColor = color;
            model.render();
            body.emitColor = em;
            body.diffuseColor = dc;
            body.ambientColor = ac;
            gl.glPopMatrix();
        }
    }

    @Override
    public boolean isTargetable(){
        if (disintegrating || spawning < 0)
            return false;
        return true;
    }

    @Override
    public int getHardness(){
        return 3;
    }

    @Override
    public AttackTarget.Hit hit(float damage, V3D impulse, double multiplicator){
        // Shielded hits are rejected before any damage, tint or sound.
        if (isShielded) {
            return AttackTarget.Hit.SHIELDED;
        }
        if (damage >= 3) {
            damageTimer = 16;
        } else {
            damageTimer = 8;
        }
        int i = (int) (Math.random() * 2);
        Audio.play("squeal" + i, pos, 1, speed, 2 + 0.1 * Math.random());
        /* switch to the hit animation frame */
        frame = 61;
        // During a rest, losing more than 12.5 life since lastRestLife cuts the rest short by
        // setting alarm 0 to 1. For example, with lastRestLife 50, a drop to 37 ends the rest.
        life -= damage;
        if (life <= 0){
            disintegrate();
        } else if (alarm[0] > 0 && life < lastRestLife - 25f / 2f) {
            alarm[0] = 1;
        }
        return AttackTarget.Hit.TRUE;
    }

    @Override
    public AttackTarget.Hit hit(SphereEntity source, float damage, V3D impulse, double multiplicator){
        return hit(damage, impulse, multiplicator);
    }

    @Override
    public boolean canCollideWith(Object other){
        return true;
    }

    @Override
    public float getLife(SphereEntity source){
        return life;
    }

    @Override
    public float getMaxLife(SphereEntity source){
        return maxLife;
    }

    @Override
    public float getLife(){
        return life;
    }

    @Override
    public float getMaxLife(){
        return maxLife;
    }

    @Override
    public void despawn(){
        disintegrate();
    }

    @Override
    public void unassignLight(int index){
        if (index == myLight)
            myLight = -1;
    }

    @Override
    public boolean isHostile(){
        return true;
    }

    @Override
    public void getLightVector(float[] lightVector, int offset, int lightIndex) {
        pos.toFloat(lightVector, offset);
    }

    /**
     * Life at the start of the current rest, recorded when the rise ends and when each wave ends;
     * hit compares against it.
     */
    private float lastRestLife;
    
}
