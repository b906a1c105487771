/*
 * A ceiling lamp that owns a separate light-beam block and keeps it aligned with its own position,
 * axes, scale and color. The beam is created in the constructor, destroyed together with the lamp
 * and recreated on revive. Each step it is shown only while the lamp's light factor is above .25.
 * Rendering draws one model shared by every instance of the class and swaps its on or off material
 * to match that same .25 threshold.
 */
package game;

import com.jogamp.opengl.GL2;

import graphics.GFX;
import graphics.Model;

import util.Calc;
import util.V3D;

/**
 * An electric ceiling lamp with a light beam.
 */
public class ElectricLamp extends CeilingLamp {
    
    final double BEAM_OFFSET = 1.1213815071002675;
    final float BEAM_BRIGHTNESS = .4f;
    final float BEAM_X_SCALE = 0.7326719f;
    final float BEAM_Y_SCALE = 0.19740409f;
    final float BEAM_Z_SCALE = 2.1064916f;
    
    LightBeamBlock beamBlock;
    /**
     * This field holds the lamp's own z scale; it is set by setScale, returned by getZScale and
     * used to offset and stretch the beam.
     */
    float zScale;
    
    /**
     * The model is static and shared, so render() checks the active material on every call rather
     * than assuming this lamp set it last.
     */
    static Model eModel = Model.get("electricLamp.obj", null, null);
    static {
        eModel.isInUse = true;
    }
    
    /**
     * Creates a new lamp.
     * @param pos The blueprint position.
     * @param range The lamp range.
     */
    public ElectricLamp(V3D pos, int range) {
        super(pos, range, 0.9f, 1e-8f, 3e-6f);
        xScale = 32f;
        yScale = xScale;
        zScale = xScale;
        priority = 0.75f;
        Calc.fill(color, .721f, .721f, .466f, 1.0f);
        makeBeamBlock();
        onSound = "relay1";
        offSound = "relay2";
    }
    
    private void makeBeamBlock() {
        if (beamBlock == null) {
            // With the constructor's scale of 32, the beam starts about 32 * 1.12 = 35.9 units
            // along z from the lamp.
            beamBlock =
                    new LightBeamBlock(pos.clone().add(z, zScale * BEAM_OFFSET), xScale * BEAM_X_SCALE, yScale * BEAM_Y_SCALE, zScale * BEAM_Z_SCALE);
            // The beam color is the lamp color dimmed to 40%; the red channel .721 becomes about
            // .288.
            beamBlock.color = Calc.multiply(color, BEAM_BRIGHTNESS);
            beamBlock.getXVector().set(x);
            // The beam's y and z axes are flipped relative to the lamp's, while x stays the same.
            beamBlock.getYVector().set(y).reverse();
            beamBlock.getZVector().set(z).reverse();
        }
    }
    
    private void destroyBeamBlock() {
        if (beamBlock != null) {
            beamBlock.destroy();
            beamBlock = null;
        }
    }
    
    // -- overridden methods assuring that the beam block is managed properly --
    
    @Override
    public void destroy() {
        destroyBeamBlock();
        super.destroy();
    }
    
    @Override
    public void revive() {
        super.revive();
        makeBeamBlock();
    }
    
    // -- setScale stuff --
    
    /**
     * Sets the scale of the lamp, separately in each dimension.
     * @param xScale The scale in x direction.
     * @param yScale The scale in y direction.
     * @param zScale The scale in z direction.
     */
    @Override
    public void setScale(float xScale, float yScale, float zScale) {
        // Only the values are stored here; the beam picks up the new scale when
        // transformationChangedExt is later called with bit 0x04.
        this.xScale = xScale;
        this.yScale = yScale;
        this.zScale = zScale;
    }
    
    @Override
    public float getZScale() {
        return zScale;
    }
    
    // -- render stuff --
    
    @Override
    public void step() {
        super.step();
        if (beamBlock != null)
            beamBlock.visible = currentLightFactor > .25;
    }
    
    @Override
    public void transformationChangedExt(byte mask) {
        super.transformationChangedExt(mask);
        if (beamBlock != null) {
            boolean ch = false;
            if ((mask & 0x04) != 0) {
                beamBlock.getXVector().set(x);
                beamBlock.getYVector().set(y).reverse();
                beamBlock.getZVector().set(z).reverse();
                ch = true;
            }
            if ((mask & 0x04) != 0) {
                beamBlock.setScale(xScale * BEAM_X_SCALE, yScale * BEAM_Y_SCALE, zScale * BEAM_Z_SCALE);
                ch = true;
            }
            if ((mask & 0x01) != 0) {
                beamBlock.pos.set(pos).add(z, zScale * BEAM_OFFSET);
                ch = true;
            }
            if ((mask & 0x08) != 0) {
                // The color is copied into the beam's existing array rather than replacing it.
                System.arraycopy(color, 0, beamBlock.color, 0, 4);
                Calc.multiplyOpt(beamBlock.color, BEAM_BRIGHTNESS);
                ch = true;
            }
            // The beam is notified only when one of the handled bits was set, and it receives the
            // lamp's original mask.
            if (ch)
                beamBlock.transformationChanged(mask);
        }
    }
    
    @Override
    protected float getUnscaledLightZOffset() {
        return 1f;
    }
    
    @Override
    public void render() {
        GL2 gl = GFX.gl;
        gl.glColor3f(1f, 1f, 1f);
        gl.glPushMatrix();
        gl.glMultMatrixf(transformationMatrix, 0);
        gl.glScaled(xScale, yScale, zScale);
        final String mtl = currentLightFactor > .25 ? "electricLamp.mtl" : "electricLampOff.mtl";
        if (!eModel.getMaterial().equals(mtl))
            eModel.setMaterial(mtl);
        eModel.render();
        gl.glPopMatrix();
    }
    
}
