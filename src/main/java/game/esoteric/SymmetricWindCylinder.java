/*
 * Acts as a wind source. While it is on, it is registered with the world's wind manager, and each
 * object inside its cylinder gets a push along the local z axis that fades with distance from the
 * middle section. start() turns it on unless REQUIRE_ON_EVENT is set. After that, TriggerOn and
 * TriggerOff link messages switch it. Each switch adds or removes the wind-manager registration
 * and passes the message on to linked objects. While on, and while its section mask overlaps the
 * world's, every step spawns one trail particle. reset() turns it off and makes it visible for
 * editing, and start() hides it again.
 */
package game.esoteric;

import com.jogamp.opengl.GL2;

import game.WorldEditor;
import game.environment.World;
import game.particles.TrailParticle;

import graphics.GFX;

import mechanics.WindManager;
import mechanics.editor.Customizable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.FreeRotateableImpl;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;

import util.Calc;
import util.PN;
import util.V3D;

/**
 * Cylindrical wind source blowing along its z axis. The wind is strongest at the middle of the cylinder and
 * fades towards both ends, so it is symmetric about the middle section.
 */
public class SymmetricWindCylinder extends FreeRotateableImpl implements Placeable, Scaleable, FreeRotateable, Customizable, Linkable,
        WindManager.WindGenerator, StartResettable{
    /**
     * Half-length along local z: contributeWind accepts offsets strictly between -zScale and
     * zScale, and the constructor stores the length argument here.
     */
    float zScale;
    float strength;
    /**
     * Exponent used by getStrengthMultiplierAt; setParameterValue clamps it to at least 0.
     */
    float decay;
    /**
     * Must match the wind-manager registration, because destroy, revive, reset and push add or
     * remove the generator based on this flag.
     */
    boolean isOn;
    boolean requireOnEvent;
    /**
     * Set by push when a link message changes the state since the last start; while set,
     * sendInitialMessage sends nothing.
     */
    boolean hasSwitched;
    Linkable.LinkState links;
    /**
     * Half-size of the axis-aligned box returned by the getMinimum and getMaximum methods;
     * recomputed in transformationChangedExt.
     */
    short safeDistance;


    public static enum Parameters{
        @PN("Decay(low=early decay)")
        DECAY,
        @PN("Strength(units/step)")
        STRENGTH,
        @PN("Initially off")
        REQUIRE_ON_EVENT,
        
    }
    
    /**
     * @param pos
     * @param radius - the radius of the cylinder
     * @param strength
     * @param decay
     * @param length - the length of the cylinder
     */
    public SymmetricWindCylinder(final V3D pos, @PN("Radius")  final float radius, @PN("Strength") final float strength, @PN("Decay") final float decay, @PN("Length") final float length){
        super(pos);

        setScale(radius, radius, length);

        requireOnEvent = false;
        hasSwitched = false;
        links = new Linkable.LinkState();
        this.decay = decay;
        this.strength = strength;
        
        tex = GFX.tex("iconUp");
        color = new float[] { 0, .5f, .5f, .25f};
        setDepth(256);

        // When instances are already running, start at once so the new cylinder registers its wind
        // straight away.
        if(WorldEditor.me.isInstancesStarted()){
            start();
        }
    }


    @Override
    public void step() {
        super.step();

        if (isOn && (getSectionMask() & World.me.getSectionMask()) != 0) {
            // do the particle effect
            final float h = -1 + 2 * Calc.random(); // pick a point on the rim of the cylinder
            final float v = (float) (Math.signum(Calc.random() - .5f) * Math.sqrt(1 - h * h));

            // The particle starts on the rim, moved back along -z by a random fraction of zScale,
            // so it spawns between the middle section and the rear end.
            final TrailParticle particle = new TrailParticle(pos.clone().add(x, h * xScale).add(y, v * yScale).add(z, -zScale * Math.random()),
                    4);
            particle.gravityMultiplier = 0;
            particle.xScale *= .5f;
            // Lifetime in steps is zScale / (1.33 * strength); for example, zScale 40 and strength
            // 3 give 40 / 3.99, which truncates to 10.
            particle.duration = (short) (zScale  /  (strength*1.33f));
            particle.scaleIncrease = -.01f;

            final float rand = 1f;
            // Speed is twice the wind strength along z, plus a jitter of up to 0.5 on each world
            // axis.
            particle.speed.add(z, strength*2).add((.5 - Math.random()) * rand, (.5 - Math.random()) * rand, (.5 - Math.random()) * rand);
            particle.color = Calc.multiply(World.me.getFogColor(), .5f+Calc.random());
            particle.xScale = 2;
            particle.maxAlpha = .5f;
        }

    }
    
    /**
     * Returns 1 - |d|^decay for d = dz / zScale in (-1, 1): 1 at the middle, falling to 0 at the
     * ends. With d = 0.5, decay 2 gives 0.75 and decay 0.5 gives about 0.29, so a low decay fades
     * earlier. Decay 0 gives 0 everywhere.
     */
    private double getStrengthMultiplierAt(double d){
        return 1-Math.pow(Math.abs(d), decay);
    }

    /**
     * These six getters form a cube of half-size safeDistance centred on pos, whatever the
     * rotation.
     */
    @Override
    public Double getMinimumX() {
        return pos.x() - safeDistance;
    }


    @Override
    public Double getMinimumY() {
        return pos.y() - safeDistance;
    }

    @Override
    public Double getMinimumZ() {
        return pos.z() - safeDistance;
    }

    @Override
    public Double getMaximumX() {
        return pos.x() + safeDistance;
    }

    @Override
    public Double getMaximumY() {
        return pos.y() + safeDistance;
    }

    @Override
    public Double getMaximumZ() {
        return pos.z() + safeDistance;
    }


    /**
     * The offset is projected onto the local axes. Inside means |dz| < zScale and an elliptical
     * radial distance below 1. For example, xScale = yScale = 10, zScale = 20, strength 2, decay
     * 2, at local (3, 4, 10): d = 0.5 and dz / zScale = 0.5, so 2 * 0.75 = 1.5 is added along z.
     */
    @Override
    public void contributeWind(V3D windAccumulator, V3D objectPosition){
        if(isOn){
            V3D offset = objectPosition.clone().sub(pos);
            double dx = offset.dot(x);
            double dy = offset.dot(y);
            double dz = offset.dot(z);
            if(dz > -zScale && dz < zScale){
                final double d = Calc.dist(dx/xScale, dy/yScale);
                if(d < 1){
                    windAccumulator.add(z, strength*getStrengthMultiplierAt(dz/zScale) );
                }
            }
        }
    }


    /**
     * Values are cast to float or boolean, so they must be a boxed Float or Boolean; names not in
     * Parameters are ignored.
     */
    @Override
    public void setParameterValue(final Enum<?> propertyName, final Object value) throws Operation.OperationFailedException {
        if (propertyName == Parameters.DECAY) {
            decay = Math.max(0,(float) value);
        } else if (propertyName == Parameters.STRENGTH) {
            strength = (float) value;
        } else if (propertyName == Parameters.REQUIRE_ON_EVENT) {
            requireOnEvent = (boolean) value;
        } 
    }

    @Override
    public Object getParameterValue(final Enum<?> propertyName) {
        if (propertyName == Parameters.DECAY) {
            return decay;
        } else if (propertyName == Parameters.STRENGTH) {
            return strength;
        } else if (propertyName == Parameters.REQUIRE_ON_EVENT) {
            return requireOnEvent;
        }
        // Returns null for names not in Parameters.
        return null;
    }

    @Override
    public boolean isParameterEnabled(final Enum<?> propertyName) {
        return true;
    }

    @Override
    public Enum<?>[] getParameterNames() {
        return Parameters.values();
    }



    /**
     * Only deregisters when on, because only then is it registered.
     */
    @Override
    public void destroy() {
        if (isOn) {
            World.me.windManager.removeGenerator(this);
        }
        super.destroy();
    }

    /**
     * Registers again only if it was on when destroyed.
     */
    @Override
    public void revive() {
        super.revive();
        if (isOn) {
            World.me.windManager.addGenerator(this);
        }
    }

    @Override
    public void setScale(final float xScale, final float yScale, final float zScale) {
        this.xScale = xScale;
        this.yScale = yScale;
        this.zScale = zScale;
    }

    @Override
    public float getZScale() {
        return zScale;
    }

    @Override
    protected void transformationChangedExt(final byte mask) {
        // Any point of the cylinder lies within sqrt(r*r + h*h) ≤ √2 · max scale of pos, so 1.415
        // keeps the box valid for any rotation. For example, scales 10, 10 and 20 give 1 + 28.3,
        // stored as 29.
        safeDistance = (short) (1+1.415*Calc.max(xScale, yScale, zScale));
    }
    
    @Override
    public void render(){
        final GL2 gl = GFX.gl;
        
        gl.glPushMatrix();
        gl.glMultMatrixf(transformationMatrix, 0);
        gl.glScaled(xScale, yScale, zScale);
        
        gl.glColor4fv(color, 0);
        tex.enable(0);
        gl.glMatrixMode(GL2.GL_TEXTURE);
        gl.glPushMatrix();
        // Scales the texture matrix so the texture repeats in proportion to the cylinder's size;
        // it is popped before switching back to MODELVIEW.
        gl.glScalef((xScale+yScale)/16, zScale/32, 1);

        // The cull face is flipped only for this draw and restored right after.
        GFX.swapCullFace();
        GFX.unitCylinderOpen2.render();
        GFX.swapCullFace();

        GFX.texDisable();
        gl.glPopMatrix();
        gl.glMatrixMode(GL2.GL_MODELVIEW);
        
        gl.glPopMatrix();
        
    }


    @Override
    public void addLink(final Linkable other) throws IllegalArgumentException {
        links.addIfAccepted(this, other);
    }

    @Override
    public boolean acceptLink(final Linkable source) throws IllegalArgumentException {
        return true;
    }

    @Override
    public void breakLink(final Linkable other) {
        links.breakLink(other);
    }

    @Override
    public Linkable[] getLinks() {
        return links.getLinks();
    }

    @Override
    public void setLinks(final Linkable[] links) {
        this.links.setLinks(links);
    }

    /**
     * Acts only on a real state change. A repeated message, including one echoed back by a linked
     * object, returns false and is not forwarded, which ends loops.
     */
    @Override
    public Object push(final Linkable source, final Object message) {
        if (message == Linkable.DefaultMessage.TriggerOn && !isOn) {
            World.me.windManager.addGenerator(this);
            isOn = true;
            hasSwitched = true;

            for (final Linkable l : links) {
                l.push(this, message);
            }
            return true;
        } else if (message == Linkable.DefaultMessage.TriggerOff && isOn) {
            World.me.windManager.removeGenerator(this);
            isOn = false;
            hasSwitched = true;
            for (final Linkable l : links) {
                l.push(this, message);
            }
            return true;
        }

        return false;
    }

    /**
     * Tells linked objects the initial state, unless a link message has already switched this
     * generator since start.
     */
    @Override
    public void sendInitialMessage() {
        if (!hasSwitched) {
            for (final Linkable l : links) {
                l.push(this, requireOnEvent ? Linkable.DefaultMessage.TriggerOff : Linkable.DefaultMessage.TriggerOn);
            }
        }
    }

    @Override
    public void start() {
        isOn = !requireOnEvent;
        hasSwitched = false;
        visible = false;
        if (isOn) {
            World.me.windManager.addGenerator(this);
        }
    }

    /**
     * Leaves hasSwitched alone; start clears it.
     */
    @Override
    public void reset() {
        if (isOn) {
            World.me.windManager.removeGenerator(this);
        }
        isOn = false;
        visible = true;
    }


}
