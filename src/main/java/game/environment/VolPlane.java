/*
 * A flat rectangle, stretched by xScale and yScale around pos and turned by the inherited x, y and
 * z axis vectors, that can be drawn, collided against and stood on. The constructor picks a model
 * and a start depth set by transparency. It registers the plane with World.me as terrain only when
 * it is solid, and setSolid keeps that registration in step with isSolid. Ground and collision
 * queries first reject points outside a cube of half-width safeDistance, then project onto the
 * plane's local axes and check or clamp against the rectangle. The editor interfaces read and
 * write colour, texture, repeat and the parameters that getParameterNames lists.
 */
package game.environment;

import com.jogamp.opengl.GL2;

import game.SphereEntity;

import graphics.GFX;
import graphics.HPRF;
import graphics.Tex;

import mechanics.MotionAxis;
import mechanics.RegisteredTerrain;
import mechanics.Sonancy;
import mechanics.editor.Colorable;
import mechanics.editor.Customizable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.FreeRotateableImpl;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.Texturable;

import util.Calc;
import util.PN;
import util.SP;
import util.V3D;

public class VolPlane extends FreeRotateableImpl implements RegisteredTerrain.MovableTerrain, RegisteredTerrain.NoisyTerrain,
        RegisteredTerrain.TransparentTerrain, Colorable, Customizable, Placeable, Scaleable, FreeRotateable,
        Texturable.ProportionalRepeatable, Texturable.TextureAnimatable {

    /**
     * Extra editor key, listed after VolZPlane.Parameters in getParameterNames and handled next to
     * those keys in the get and set methods.
     */
    enum AdditionalParameters {
        DOUBLESIDED
    }

    ///////////////////
    // VARIABLES //
    ///////////////////

    protected float safeDistance;
    /**
     * Model that render draws; the constructor fills it either from the given model name or
     * through selectModel.
     */
    protected HPRF hpr = null;
    /**
     * When true, selectModel leaves hpr alone; the constructor sets it whenever a model name is
     * given.
     */
    boolean keepHPR;
    protected float hRepeat;
    protected float vRepeat;
    /**
     * When set, render divides each scale by its repeat value, so the repeat acts as a tile size
     * in plane units rather than a count.
     */
    boolean proportionalRepeat;
    public boolean doubleSided;
    boolean isSolid, isTransparent;
    private MotionAxis motionAxis;

    ///////////////////////
    // INITIALIZER //
    ///////////////////////

    public VolPlane(V3D pos, @PN("model") @SP.HPRF @SP.Filter(".*(?i)square(?-i).*") String modelName, @PN("xScale(width/2)") float xScale,
            @PN("yScale(height/2)") float yScale, @PN("Color") @SP.Color float[] color, @PN("Double sided") boolean doubleSided, @PN("Solid") boolean solid,
            @PN("Transparent") boolean transparent, @PN("Motion Axis") MotionAxis motionAxis) {
        // The start depth is one of two fixed values chosen by transparency, the same pair that
        // setParameterValue switches between for TRANSPARENT.
        this(pos, modelName, xScale, yScale, color, doubleSided, solid, transparent, motionAxis, (transparent ? (1073741822 + 256) : 2147418366));
    }

    protected VolPlane(V3D pos, @PN("model") @SP.HPRF @SP.Filter(".*(?i)square(?-i).*") String modelName, @PN("xScale(width/2)") float xScale,
            @PN("yScale(height/2)") float yScale, @PN("Color") @SP.Color float[] color, @PN("Double sided") boolean doubleSided, @PN("Solid") boolean solid,
            @PN("Transparent") boolean transparent, @PN("Motion Axis") MotionAxis motionAxis, @PN("Start Depth") int startDepth) {
        super(pos, startDepth);
        this.xScale = xScale;
        this.yScale = yScale;
        this.doubleSided = doubleSided;
        this.motionAxis = motionAxis;
        this.color = color;
        // A non-null model name pins the model, so selectModel will not replace it.
        this.keepHPR = modelName != null;
        if (modelName != null) {
            hpr = GFX.getHPRF(modelName);
        }
        this.isSolid = solid;
        this.isTransparent = transparent;
        proportionalRepeat = false;
        this.hRepeat = 1.0f;
        this.vRepeat = 1.0f;
        // Only solid planes join the world's terrain; setSolid keeps this in step afterwards.
        if (solid) {
            World.me.addTerrain(this);
        }
        // Runs after the scales are stored, because the choice depends on them.
        selectModel();
    }

    /**
     * Picks a finer tessellated unit square as the plane grows, going by the sum of the two
     * half-sizes. For example, 100 + 100 = 200 is at least 128 but below 320, so
     * unitSquareTesselated2 is used. Does nothing while keepHPR is set.
     */
    protected void selectModel() {
        if (!keepHPR) {
            if (xScale + yScale < 128) {
                hpr = GFX.unitSquare;
            } else if (xScale + yScale < 320) {
                hpr = GFX.unitSquareTesselated2;
            } else if (xScale + yScale < 768) {
                hpr = GFX.unitSquareTesselated4;
            } else if (xScale + yScale < 2048) {
                hpr = GFX.unitSquareTesselated8;
            } else {
                hpr = GFX.unitSquareTesselated16;
            }
        }
    }

    /////////////////////
    // TRANSFORMATION //
    /////////////////////

    @Override
    public Double getMinimumX() {
        // The bounds form a cube of half-width safeDistance around pos, which covers the rectangle
        // in any rotation.
        return pos.x() - (safeDistance);
    }

    @Override
    public Double getMinimumY() {
        return pos.y() - (safeDistance);
    }

    @Override
    public Double getMinimumZ() {
        return pos.z() - (safeDistance);
    }

    @Override
    public Double getMaximumX() {
        return pos.x() + (safeDistance);
    }

    @Override
    public Double getMaximumY() {
        return pos.y() + (safeDistance);
    }

    @Override
    public Double getMaximumZ() {
        return pos.z() + (safeDistance);
    }

    /**
     * Only the two in-plane scales are stored; zScale is dropped, and getZScale reports 1.
     */
    @Override
    public void setScale(float xScale, float yScale, float zScale) {
        this.xScale = xScale;
        this.yScale = yScale;
    }

    @Override
    public float getZScale() {
        return 1;
    }

    @Override
    protected void transformationChangedExt(byte mask) {
        // 1.415 is just over the square root of two, so the rectangle's corners fit within this
        // distance in any orientation, with one unit of margin. For example, scales 10 and 20 give
        // 1 + 28.3 = 29.3, which the short cast truncates to 29.
        safeDistance = (short) (1 + 1.415 * Math.max(xScale, yScale));
    }

    @Override
    public void setMotionAxis(MotionAxis newMotionAxis) {
        this.motionAxis = newMotionAxis;
    }

    @Override
    public MotionAxis getMotionAxis() {
        return motionAxis;
    }

    /////////////
    // SONANCY //
    /////////////

    @Override
    public Sonancy getNoise(V3D normal, int aux) {
        // Sound depends only on the texture, not on the normal or aux value.
        return Sonancy.getSonancyFor(tex);
    }

    //////////////
    // TEXTURE //
    //////////////

    @Override
    public void setRepeat(int slot, float hRepeat, float vRepeat) {
        this.hRepeat = hRepeat;
        this.vRepeat = vRepeat;
    }

    @Override
    public float getHRepeat(int slot) {
        return hRepeat;
    }

    @Override
    public float getVRepeat(int slot) {
        return vRepeat;
    }

    @Override
    public void setTexture(int slot, Tex newTexture, int subImage) {
        tex = newTexture;
        image = subImage;
    }

    @Override
    public Tex getTexture(int slot) {
        return tex;
    }

    @Override
    public int getSubImage(int slot) {
        return (int) image;
    }

    @Override
    public boolean allowTextureNull(int slot) {
        return true;
    }

    @Override
    public String getTextureDescription(int slot) {
        return "Face";
    }

    @Override
    public int getNumTextureSlots() {
        return 1;
    }

    @Override
    public String getTextureFilter() {
        return null;
    }

    @Override
    public void setProportionalRepeat(int slot, boolean value) {
        proportionalRepeat = value;
    }

    @Override
    public boolean isProportionalRepeatEnabled(int slot) {
        return proportionalRepeat;
    }

    @Override
    public void setImageSpeed(int slot, float imageSpeed) {
        this.imageSpeed = imageSpeed;
    }

    @Override
    public float getImageSpeed(int slot) {
        return imageSpeed;
    }

    /////////////
    // TRANSPARENT //
    /////////////

    @Override
    public boolean isTransparentAt(V3D pos) {
        // Gives the same answer for every point on the plane.
        return isTransparent;
    }

    /////////////////
    // SOLID STATE //
    /////////////////

    public void setSolid(boolean solid) {
        // World.me is touched only on an actual change, so repeated calls with the same value
        // neither add nor remove the plane twice.
        if (!isSolid && solid) {
            World.me.addTerrain(this);
            isSolid = true;
        } // add to geometry

        else if (isSolid && !solid) {
            World.me.removeTerrain(this);
            isSolid = false;
        } // remove from geometry
    }

    public boolean isSolid() {
        return isSolid;
    }

    /////////////////
    // CUSTOMIZATION //
    /////////////////

    @Override
    public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
        // Keys come from VolZPlane.Parameters plus AdditionalParameters; any other key is ignored.
        if (propertyName == VolZPlane.Parameters.SOLID) {
            setSolid((Boolean) value);
        }

        else if (propertyName == VolZPlane.Parameters.TRANSPARENT) {
            boolean enabled = (Boolean) value;
            // The depth changes only on a real switch, and only to the same two values the public
            // constructor uses.
            if (enabled && !isTransparent) {
                isTransparent = true;
                setDepth(1073741822 + 256);
            }

            else if (!enabled && isTransparent) {
                isTransparent = false;
                setDepth(2147418366);
            }
        }

        else if (propertyName == VolZPlane.Parameters.KEEP_MODEL) {
            // Setting this does not call selectModel itself; it only affects later selectModel
            // runs.
            keepHPR = (Boolean) value;
        }

        else if (propertyName == VolZPlane.Parameters.MODEL) {
            // Replaces the model directly, whatever keepHPR holds.
            hpr = GFX.getHPRF((String) value);
        }

        else if (propertyName == AdditionalParameters.DOUBLESIDED) {
            doubleSided = (Boolean) value;
        }
    }

    @Override
    public Object getParameterValue(Enum<?> propertyName) {
        if (propertyName == VolZPlane.Parameters.SOLID) {
            return isSolid;
        }

        else if (propertyName == VolZPlane.Parameters.TRANSPARENT) {
            return isTransparent;
        }

        else if (propertyName == VolZPlane.Parameters.KEEP_MODEL) {
            return keepHPR;
        }

        else if (propertyName == VolZPlane.Parameters.MODEL) {
            // Returns the model by name, the same form MODEL is set with.
            return hpr.getName();
        }

        else if (propertyName == AdditionalParameters.DOUBLESIDED) {
            return doubleSided;
        } else {
            return null;
        }
    }

    @Override
    public boolean isParameterEnabled(Enum<?> propertyName) {
        return true;
    }

    @Override
    public Enum<?>[] getParameterNames() {
        // Builds a fresh array holding the VolZPlane keys first, then DOUBLESIDED.
        Enum[] volPlaneParams = VolZPlane.Parameters.values();
        Enum[] additionalParams = AdditionalParameters.values();

        Enum[] result = new Enum[volPlaneParams.length + additionalParams.length];

        System.arraycopy(volPlaneParams, 0, result, 0, volPlaneParams.length);
        System.arraycopy(additionalParams, 0, result, volPlaneParams.length, additionalParams.length);
        return result;
    }

    ////////////
    // GROUND //
    ////////////

    @Override
    public Double getGround(V3D position) {
        // plane is (nearly) vertical
        if (Math.abs(z.z()) < 0.01) {
            return null;
        }

        // lazy test
        V3D foffset = position.clone().sub(pos);
        // Only x and y are tested here, so a point far above or below the plane still goes on to
        // the height computation.
        if (Math.abs(foffset.x()) > safeDistance || Math.abs(foffset.y()) > safeDistance) {
            return null;
        }

        // find z on plane
        double dz = z.dot(foffset);
        // Divides the distance along the normal by the normal's z part to get the vertical
        // distance from the plane. For example, dz 2 with a normal z of 0.5 gives daz 4.
        double daz = dz / this.z.z();
        // A point more than 16 units below the plane surface gets no ground from it.
        if (daz < -16) {
            return null;
        }

        // get x and y on plane
        foffset.add(V3D.Z, -daz);
        // After the vertical shift, foffset lies on the plane, so its dot products with x and y
        // are in-plane coordinates.
        double dx = foffset.dot(x);
        double dy = foffset.dot(y);

        // test bounds
        if (Math.abs(dx) > xScale || Math.abs(dy) > yScale) {
            // A point outside the rectangle of half-sizes xScale and yScale has no ground here.
            return null;
        }

        // compute z coord on plane
        return pos.z() + foffset.z();
    }

    //////////////
    // COLLIDER //
    //////////////

    @Override
    public void testCollisions(SphereEntity[] entities, byte passIndex) {
        // Tests each entity separately and passes the pass index down unchanged.
        for (SphereEntity e : entities) {
            testCollision(e, passIndex);
        }
    }

    /**
     * Finds the point of the rectangle closest to the entity's centre and hands it to the
     * collision routine below.
     */
    protected void testCollision(SphereEntity e, byte passIndex) {

        // work with offset to plane-space origin
        V3D offset = e.pos.clone().sub(pos);

        // skip entities outside the bounding cube
        if (Calc.max(Math.abs(offset.x()), Math.abs(offset.y()), Math.abs(offset.z())) > safeDistance) {
            return;
        }

        // One-element array given to both Calc.limit calls; its first byte is then passed on as
        // the geometry level.
        byte[] clamps = new byte[1];
        // find z on plane
        double dz = z.dot(offset);
        // Removing the part along the normal projects the offset onto the plane through pos.
        offset.add(z, -dz);

        // get x and y on plane
        double dx = offset.dot(x);
        double dy = offset.dot(y);

        // Clamping each in-plane coordinate to its half-size gives the nearest point of the
        // rectangle. For example, dx 30 with xScale 20 becomes 20, a point on the edge.
        dx = Calc.limit(dx, -xScale, xScale, clamps, (byte) 0);
        dy = Calc.limit(dy, -yScale, yScale, clamps, (byte) 0);

        // Reuses offset to hold that closest point in world space.
        offset.set(pos).add(x, dx).add(y, dy);

        testCollision(e, offset, clamps[0], passIndex);
    }

    protected void testCollision(SphereEntity e, V3D closestPoint, byte geometryLevel, byte passIndex) {

        // A single-sided plane passes its normal z to collisionBall, while a double-sided plane
        // passes null there; the plane's speed is passed along with the contact point.
        e.collisionBall(this, closestPoint, 0, speed, doubleSided ? null : z, 0.6, 0, null, 0, true, geometryLevel, passIndex);
    }

    ///////////////////////////
    // GRAPHICS & DIAGNOSTIC //
    ///////////////////////////

    @Override
    public void render() {
        GL2 gl = GFX.gl;

        // Enables alpha testing only while a transparent plane is drawn; the block near the end
        // resets it.
        if (isTransparent) {
            gl.glEnable(GL2.GL_ALPHA_TEST);
            gl.glAlphaFunc(GL2.GL_GREATER, 0.0f);
        }

        gl.glPushMatrix();
        gl.glColor4fv(color, 0);
        // The inherited matrix supplies position and orientation, and the next scale stretches the
        // unit-square model to the half-sizes.
        gl.glMultMatrixf(transformationMatrix, 0);

        gl.glScalef(xScale, yScale, 1);

        if (tex != null) {
            tex.enable((int) image);
            // Pushes the texture matrix so the repeat scaling applies only to this plane; the
            // block after drawing pops it.
            gl.glMatrixMode(GL2.GL_TEXTURE);
            gl.glPushMatrix();
            if (proportionalRepeat) {
                gl.glScalef(xScale / Calc.signedMax(hRepeat, 1), yScale / Calc.signedMax(vRepeat, 1), 0);
            } else {
                gl.glScalef(hRepeat, vRepeat, 0);
            }
            gl.glMatrixMode(GL2.GL_MODELVIEW);
        }
        hpr.render();
        if (doubleSided) {
            // Draws the back by mirroring z and swapping the cull face, then restores culling.
            GFX.swapCullFace();
            gl.glScalef(1, 1, -1);
            hpr.render();
            GFX.swapCullFace();
        }
        if (tex != null) {
            // restore texture matrix
            gl.glMatrixMode(GL2.GL_TEXTURE);
            gl.glPopMatrix();
            gl.glMatrixMode(GL2.GL_MODELVIEW);
            GFX.texDisable();
        }
        if (isTransparent) {
            gl.glAlphaFunc(GL2.GL_GEQUAL, 1.0f);
            gl.glDisable(GL2.GL_ALPHA_TEST);
        }
        // Pops the modelview matrix pushed above, undoing the transform and any mirror.
        gl.glPopMatrix();
    }
}
