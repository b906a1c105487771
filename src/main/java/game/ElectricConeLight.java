/*
 * A switchable cone lamp that registers a light cone with the world's shadow system each step
 * while it is on and its section is active, and shows a screen-space flare particle whose
 * brightness depends on how directly the camera looks along the lamp's z axis. The light cone's
 * matrix is cached and discarded whenever the length or transformation changes, so the next step
 * rebuilds it. Link messages switch the lamp and its material on and off. start() applies the
 * editor's "require ON event" setting, and reset() turns the lamp back on.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.OrthoParticle;

import graphics.BlendMode;
import graphics.GFX;
import graphics.Tex;

import main.Scene;

import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.StartResettable;

import util.Calc;
import util.PN;
import util.V3D;

/**
 * An electric lamp, with conical illumination and a light flare.
 */
public class ElectricConeLight extends FreeRotateableStaticModel implements Linkable, Customizable, StartResettable {
    
    /**
     * Parameters that can be changed in the editor.
     */
    public static enum Parameters {
        /** The length of the light cone. */
        @PN("Length")
        LENGTH,
        /** Whether the lamp needs to be triggered to go on when the level starts. */
        @PN("Require ON event")
        REQUIRE_ON_EVENT;
    }
    
    /** Is the lamp on? */
    private boolean isOn;
    /** Whether the lamp needs to be triggered to go on when the level starts. */
    private boolean requireOnEvent;
    /** The matrix to add the light. */
    private float[] lightMatrix;
    /** The length of the cone. */
    private float length;
    /** The flare particle shown while the lamp is on and editing is disabled. */
    private OrthoParticle flare;
    
    /**
     * Creates a new lamp.
     * @param pos The blueprint position.
     */
    public ElectricConeLight(V3D pos) {
        // The lamp starts switched on with a cone length of 320 units, matching what reset() later
        // restores.
        super(pos, "electricConeLight.obj", null, 32f, true);
        materialName[0] = "electricLamp.mtl";
        isOn = true;
        requireOnEvent = false;
        length = 320f;
    }
    
    @Override
    public void step() {
        if ((getSectionMask() & World.me.getSectionMask()) != 0 && isOn) {
            // The cone matrix is built once and reused until it is nulled; with the default length
            // 320 and equal x, y and z scales of 32, the cone radius is 320 * .75 * 32 / 32 = 240.
            if (lightMatrix == null)
                lightMatrix = World.me.shadows().addLightCone(pos, z, length * .75f * Math.min(xScale, yScale) / zScale, length);
            else
                World.me.shadows().addLightCone(lightMatrix);
            // No flare is shown while the editor is active, so the editor only displays the model
            // and the light cone.
            if (WorldEditor.me.isEditingEnabled())
                noFlare();
            else {
                // The flare is recreated lazily after noFlare() has cleared it or after something
                // else has destroyed it.
                if (flare == null || flare.isDestroyed()) {
                    flare = new OrthoParticle(pos.clone()) {
                        
                        {
                            imageSpeed = 0;
                            tex = GFX.tex("sparkStar");
                            tex2 = GFX.tex("sparkSphere");
                            bm = BlendMode.ADD_RGB;
                            xScale = ElectricConeLight.this.xScale;
                            yScale = ElectricConeLight.this.yScale;
                            angle = .5f;
                            color = GFX.WHITE.clone();
                            zBufferOffset = -.5f;
                        }
                        
                        Tex tex2;
                        @Override
                        public void render() {
                            Scene.particlePosition(iPos(), windowPos, zBufferOffset);
                            final float tx = Scene.width / 12f;
                            final float ty = Scene.height / 12f;
                            // The flare is culled unless it projects within a margin of one
                            // twelfth of the screen size outside the window and its depth lies
                            // strictly between .5 and 1.
                            if (tex != null && windowPos.p[0] >= -tx && windowPos.p[1] >= -ty && windowPos.p[0] < Scene.width + tx && windowPos.p[1] < Scene.height + ty && windowPos.p[2] < 1 && windowPos.p[2] > .5) {
                                // The fade factor is 1 at the screen centre and drops linearly
                                // towards the edges; at an edge, where the offset is .5, it is
                                // about 1 - .917 = .083.
                                float ca = 1f - 2f * 0.916666666666667f * (float) Math.max(Math.abs(windowPos.p[0] / Scene.width - .5), Math.abs(windowPos.p[1] / Scene.height - .5));
                                if (bm != null)
                                    bm.set();
                                GL2 gl = GFX.gl;
                                // Nothing is drawn once r2 falls to the camera's near plane or
                                // below, and the sprite scale below is derived as the screen width
                                // divided by r2.
                                final double r2 = 2 * this.z * Camera.me.getAngleTangent();
                                if (r2 > Camera.zNear) {
                                    // Squaring alpha makes the two star streaks fade out faster
                                    // than the sphere glow drawn afterwards with the plain color.
                                    gl.glColor4f(color[0], color[1], color[2], color[3] * color[3] * ca);
                                    float scale = (float) (Scene.width / r2);
                                    GFX.drawTexture(tex, (int) image, (float) windowPos.x(), (float) windowPos.y(), (float) (1.0 - 2.0 * windowPos.z()), -1, xScale * (scale+1) / 4, yScale * (scale+1) / 96, angle);
                                    GFX.drawTexture(tex, (int) image, (float) windowPos.x(), (float) windowPos.y(), (float) (1.0 - 2.0 * windowPos.z()), -1, xScale * (scale+1) / 3, yScale * (scale+1) / 64, -angle);
                                    gl.glColor4fv(color, 0);
                                    GFX.drawTexture(tex2, (int) image, (float) windowPos.x(), (float) windowPos.y(), (float) (1.0 - 2.0 * windowPos.z()), -1, xScale * color[3] * (scale+ca) / 4, yScale * color[3] * (scale+ca) / 6, 0);
                                }
                                if (bm != null)
                                    BlendMode.NORMAL.set();
                            }
                        }
                    };
                }
                // select the flare relevance by looking at the camera angle, with large sensitivity at the boundary 
                final float ta = (float) Calc.signedPow(Math.max(0, Camera.me.pos.clone().sub(pos).normalize().dot(z)) * (.749 + 0.001 * Math.random()), 2);
                // When alpha is above ta it decays by 1/60 per step, otherwise it jumps straight
                // to ta, so the flare brightens at once but takes up to 60 steps to fade.
                if (!(flare.color[3] <= ta) && !(ta < 0))
                    flare.color[3] -= 1f/60f;
                else
                    flare.color[3] = ta;
                flare.visible = flare.color[3] > 0;
                // The flare sits on the z axis at zScale * .4 - 1; with zScale 32 that is 11.8
                // units in front of the lamp.
                flare.pos.set(pos).add(z, zScale * .4f - 1);
            }
        } else
            noFlare();
        super.step();
        // A moving lamp reports a position change every step.
        if (!speed.isZero())
            transformationChanged((byte) 0x01);
    }
    
    @Override
    public void destroy() {
        noFlare();
        super.destroy();
    }
    
    /**
     * Destroys the flare particle if necessary.
     */
    private void noFlare() {
        if (flare != null) {
            if (!flare.isDestroyed())
                flare.destroy();
            // Clearing the field lets step() create a fresh flare the next time one is needed.
            flare = null;
        }
    }
    
    /**
     * @return Is the lamp on?
     */
    public boolean isOn() {
        return isOn;
    }
    
    @Override
    public void render() {
        super.render();
    }
    
    @Override
    public void addLink(Linkable other) throws IllegalArgumentException {
        // The lamp can only be the target of links, so outgoing links are refused here, and
        // breakLink, getLinks and setLinks have nothing to manage.
        throw new IllegalArgumentException(this + " cannot have outgoing links...");
    }
    
    @Override
    public boolean acceptLink(Linkable source) throws IllegalArgumentException {
        return true;
    }
    
    @Override
    public void breakLink(Linkable other) {
        throw new IllegalArgumentException(this + " cannot break link because it cannot have outgoing links...");
    }
    
    @Override
    public Linkable[] getLinks() {
        return new Linkable[0];
    }
    
    @Override
    public void setLinks(Linkable[] links) {}
    
    @Override
    public Object push(Linkable source, Object message) {
        // This returns true only when the state actually flips; a repeated TriggerOn or TriggerOff
        // returns false and plays no relay sound.
        if (message == Linkable.DefaultMessage.TriggerOn && !isOn) {
            materialName[0] = "electricLamp.mtl";
            isOn = true;
            Audio.play("relay1", pos, 1, speed, 1);
            return true;
        } else if (message == Linkable.DefaultMessage.TriggerOff && isOn) {
            materialName[0] = "electricLampOff.mtl";
            isOn = false;
            Audio.play("relay2", pos, 1, speed, 1);
            return true;
        } else
            return false;
    }
    
    @Override
    public void sendInitialMessage() {}
    
    @Override
    public void transformationChangedExt(byte mask) {
        // Any of the three low transformation bits makes the cached cone stale, so step() rebuilds
        // it.
        if ((mask & 0x07) != 0)
            lightMatrix = null;
    }
    
    @Override
    public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
        if (propertyName == Parameters.LENGTH) {
            length = (float) value;
            // The cone matrix depends on the length, so it is dropped to force a rebuild.
            lightMatrix = null;
        } else if (propertyName == Parameters.REQUIRE_ON_EVENT)
            requireOnEvent = (boolean) value;
    }
    
    @Override
    public Object getParameterValue(Enum<?> propertyName) {
        if (propertyName == Parameters.LENGTH)
            return length;
        else if (propertyName == Parameters.REQUIRE_ON_EVENT)
            return requireOnEvent;
        else
            return null;
    }
    
    @Override
    public boolean isParameterEnabled(Enum<?> propertyName) {
        return true;
    }
    
    @Override
    public Enum<?>[] getParameterNames() {
        return Parameters.values();
    }
    
    @Override
    public void start() {
        // With "require ON event" set, the lamp begins dark until a TriggerOn message arrives.
        isOn = !requireOnEvent;
        if (!isOn)
            materialName[0] = "electricLampOff.mtl";
    }
    
    @Override
    public void reset() {
        // Resetting always turns the lamp on, whatever requireOnEvent is set to.
        isOn = true;
        materialName[0] = "electricLamp.mtl";
    }
    
}
