/*
 * Represents a vertical rectangular wall standing on pos.z. It runs xScale to each side of pos
 * along the horizontal unit vector x, derived from angle, and rises 2·zScale. Collision clamps
 * each sphere entity's position onto that rectangle and reports the contact to collisionBall; the
 * wall supplies no ground. Drawing goes through one batched render unit, which validateRenderUnits
 * builds lazily and refreshes whenever outdated is set by motion, editor transformations or
 * destroyRenderUnits. The editor parameters reuse VolZPlane.Parameters for solidity, transparency
 * and model choice.
 */
package game.environment;

import game.SphereEntity;
import game.rendering.OpaqueGeometryBatcher;
import game.rendering.RenderUnit;
import game.rendering.RenderUnitOwner;

import graphics.GFX;
import graphics.HPRF;
import graphics.Material;
import graphics.MatrixStack;

import mechanics.MotionAxis;
import mechanics.RegisteredTerrain;
import mechanics.Sonancy;
import mechanics.editor.Colorable;
import mechanics.editor.Customizable;
import mechanics.editor.FixedRotateable;
import mechanics.editor.Operation;
import mechanics.editor.Scaleable;
import mechanics.editor.Texturable;
import mechanics.editor.TexturableImpl;

import util.Calc;
import util.PN;
import util.SP;
import util.V3D;

public class VolVPlane extends TexturableImpl implements RegisteredTerrain.MovableTerrain, Scaleable, Colorable, Texturable.ProportionalRepeatable, FixedRotateable, Customizable, RegisteredTerrain.TransparentTerrain, RegisteredTerrain.NoisyTerrain, RenderUnitOwner {

    /**
     * The mesh to draw: either a named model that is kept, or a unit square that selectModel picks
     * by size.
     */
    HPRF hpr = null;

    /**
     * keepHPR stops selectModel from replacing hpr; isSolid tracks registration as world terrain;
     * isTransparent sets the material flag and the isTransparentAt answer.
     */
    boolean keepHPR, isSolid, isTransparent;

    /**
     * size : xScale = in front, yScale = in depth(?)
     */
    float zScale;

    /**
     * motion axis in relation to the texture
     */
    private MotionAxis motionAxis = MotionAxis.NONE;

    /**
     * Horizontal unit vector along the wall's length, (cos angle, −sin angle, 0). Collision
     * projects onto it, and transformationChanged keeps it in step with angle.
     */
    public V3D x;

    /**
     * Null until the first validation, and again after destroyRenderUnits or a transformation that
     * drops it.
     */
    private game.rendering.RenderUnit renderUnit = null;

    /**
     * Starts true so the first render builds the unit; set again whenever the transform must be
     * recomputed.
     */
    private boolean outdated = true;

    /**
     * A single flag serves every texture slot; the slot argument is ignored.
     */
    private boolean proportionalRepeat = false;

    /**
     * With a model name, that model is kept and never swapped by size; without one, selectModel
     * picks a square.
     */
    public VolVPlane(V3D pos, @PN("model") @SP.HPRF @SP.Filter(".*(?i)square(?-i).*") String modelName, @PN("xScale(length/2)") float xScale, @PN("zScale(height/2)") float zScale, @PN("Color") @SP.Color float[] color, @PN("Texture") @SP.Texture String textureName, @PN("Angle") @SP.Angle float angle) {
        super(pos, 1, 2147483636);
        keepHPR = modelName != null;
        if (modelName != null) {
            hpr = GFX.getHPRF(modelName);
        }
        this.angle = angle;
        this.xScale = xScale;
        this.yScale = 1f;
        this.zScale = zScale;

        this.color = color;
        isSolid = true;
        isTransparent = false;
        World.me.addTerrain(this);
        selectModel();

        // Matches the rotation by −angle about z in validateRenderUnits, so the collision line and
        // the drawn wall agree.
        x = new V3D(Math.cos(angle), -Math.sin(angle), 0);

        if (textureName != null) {
            setTexture(0, GFX.tex(textureName), 0);
        }
    }

    /**
     * Builds a wall along the world x axis with no color, angle or texture set here; those stay as
     * inherited.
     */
    public VolVPlane(V3D pos, @PN("xScale(length/2)") float xScale, @PN("zScale(height/2)") float zScale) {
        super(pos, 1, 2147483636);
        x = V3D.X.clone();
        keepHPR = false;
        this.xScale = xScale;
        this.yScale = 1f;
        this.zScale = zScale;

        isSolid = true;
        isTransparent = false;
        World.me.addTerrain(this);
        selectModel();
    }

    /**
     * Picks a finer tessellation as xScale + yScale grows: plain below 1000, then ×2, ×4 and ×8
     * below 2000, 4000 and 8000, and ×16 beyond. Example: xScale 1500 and yScale 1 give 1501, so
     * unitSquareTesselated2. Does nothing while keepHPR is set.
     */
    private void selectModel() {
        if (!keepHPR) {
            if (xScale + yScale < 1000) {
                hpr = GFX.unitSquare;
            } else if (xScale + yScale < 2000) {
                hpr = GFX.unitSquareTesselated2;
            } else if (xScale + yScale < 4000) {
                hpr = GFX.unitSquareTesselated4;
            } else if (xScale + yScale < 8000) {
                hpr = GFX.unitSquareTesselated8;
            } else {
                hpr = GFX.unitSquareTesselated16;
            }
        }
    }

    /**
     * The broad check uses xScale + 256 on both x and y because the wall may face any direction,
     * and a z band 256 beyond its height.
     */
    private void testCollision(SphereEntity e, byte passIndex) {
        if (!(e.pos.x() < pos.x() - xScale - 256 || e.pos.x() > pos.x() + xScale + 256
              || e.pos.y() < pos.y() - xScale - 256 || e.pos.y() > pos.y() + xScale + 256)) {
            if (!(e.pos.z() < pos.z() - 256 || e.pos.z() > pos.z() + zScale * 2 + 256)) {
                // dx is the signed distance along x from pos. Clamping dx to ±xScale and z to the
                // wall's height gives the nearest point, and level counts the clamps: 0 inside, 1
                // on an edge, 2 at a corner. Example: xScale 100, zScale 50, angle 0, entity at
                // pos+(150,20,30): dx becomes 100, level 1, contact at pos+(100,0,30).
                double /* width */dx = e.pos.clone().sub(pos).dot(x);
                byte level = 0;
                if (dx < -xScale) {
                    dx = -xScale;
                    level++;
                } else if (dx > xScale) {
                    dx = xScale;
                    level++;
                }
                double z = e.pos.z();
                if (z < pos.z()) {
                    z = pos.z();
                    level++;
                } else if (z > pos.z() + zScale * 2) {
                    z = pos.z() + zScale * 2;
                    level++;
                }
                // The contact lies in the wall's plane through pos, and the wall's own speed is
                // passed along with it.
                e.collisionBall(this, pos.clone().add(x, dx).z(z), 0, speed, null, 0.6, 0, true, level, passIndex);
            }
        }
    }

    @Override
    public void step() {
        super.step();

        // While the wall moves, each step marks the unit outdated so the batched transform follows
        // pos.
        if (!speed.isZero()) {
            outdated = true;
        }
    }

    /**
     * Translates to mid-height, rotates by −angle about z to match x, scales to the half-sizes,
     * then turns the square upright, so a square spanning ±1 covers the collision rectangle. The
     * first call builds the material and unit; later calls only update the transformation and
     * color.
     */
    private void validateRenderUnits() {
        if (outdated) {
            OpaqueGeometryBatcher otb = OpaqueGeometryBatcher.me;

            MatrixStack modelMatrix = new MatrixStack(1, "TmpMatrixM" + this);
            modelMatrix.translated(pos.x(), pos.y(), pos.z() + zScale);
            modelMatrix.rotatef(-angle, 0, 0, 1);
            modelMatrix.scalef(xScale, 1, zScale);
            /* if the model is a plane, make it vertical, otherwise this has no effect */
            modelMatrix.rotatef(1.5707964f, -1, 0, 0);

            MatrixStack textureMatrix = new MatrixStack(1, "TmpMatrixT" + this);
            // Proportional repeat divides the wall's half-sizes by the repeat values, so the
            // texture scale follows the wall's size; otherwise the repeat values are used as they
            // are.
            if (isProportionalRepeatEnabled(0)) {
                textureMatrix.scalef(getXScale() / Calc.signedMax(hRepeat[0], 1f), getZScale() / Calc.signedMax(vRepeat[0], 1f), 0);
            } else {
                textureMatrix.scalef(hRepeat[0], vRepeat[0], 0);
            }

            if (renderUnit == null) {
                Material mat = OpaqueGeometryBatcher.genMaterial(textures[0], textureSubimages[0]);
                // Double-sided because a wall is seen from both sides.
                mat.doubleSided = true;
                mat.transparentFaces = isTransparent;

                renderUnit = otb.putModel(this, hpr, mat, textureSubimages[0], color, modelMatrix, textureMatrix);
            } else {
                renderUnit.setTransformation(modelMatrix, textureMatrix, color);
            }
            outdated = false;
        }
    }

    @Override
    public void render() {
        // Only validates; the wall draws nothing itself and relies on batched rendering.
        validateRenderUnits();
    }

    @Override
    public boolean useBatchedRendering() {
        return true;
    }

    @Override
    public game.rendering.RenderUnit[] getRenderUnits() {
        // Validates first so the caller receives a unit with the current transform.
        validateRenderUnits();
        return new game.rendering.RenderUnit[] {renderUnit};
    }

    @Override
    public void destroy() {
        super.destroy();
        destroyRenderUnits();
    }

    /**
     * Releases the render unit without destroying the entity. To remove an entity from the scene,
     * {@link #destroy()} must be called.
     */
    public void destroyRenderUnits() {
        // Safe to call twice; outdated is set so the next validation builds a new unit.
        if (renderUnit != null) {
            renderUnit.destroy();
            renderUnit = null;
        }
        outdated = true;
    }

    @Override
    public Double getGround(V3D position) {
        // Walls give no standing height.
        return null;
    }

    @Override
    public void setScale(float xScale, float yScale, float zScale) {
        this.xScale = xScale;
        // yScale only feeds selectModel's size sum; collision and the model matrix ignore it.
        this.yScale = yScale; /* depth */
        this.zScale = zScale;
    }

    @Override
    public float getZScale() {
        return zScale;
    }

    /**
     * Bit 2 reselects the model by size, bit 4 recomputes x from angle, and any bit in 0x18 drops
     * the render unit so the next validation builds a fresh one with the current material. Every
     * call marks the unit outdated.
     */
    @Override
    public void transformationChanged(byte mask) {
        if ((mask & 2) != 0) {
            selectModel();
        }
        if ((mask & 4) != 0) {
            x.set(Math.cos(angle), -Math.sin(angle), 0);
        }

        if (renderUnit != null && (mask & 0x18) != 0) {
            renderUnit.destroy();
            renderUnit = null;
        }
        outdated = true;
    }

    /**
     * Tests each entity on its own, passing the same passIndex.
     */
    @Override
    public void testCollisions(SphereEntity[] entities, byte passIndex) {
        @SuppressWarnings("UnusedAssignment") SphereEntity e;
        for (int i = 0; i < entities.length; i++) {
            e = entities[i];
            testCollision(e, passIndex);
        }
    }

    @Override
    public String getTextureDescription(int slot) {
        return "Surface";
    }

    @Override
    public double getRotation() {
        return angle;
    }

    /**
     * Changes angle only; x is recomputed when transformationChanged receives bit 4.
     */
    @Override
    public void setRotation(double rotation) {
        angle = (float) rotation;
    }

    /**
     * Rotation is about the z axis.
     */
    @Override
    public double getAxisX() {
        return 0;
    }

    @Override
    public double getAxisY() {
        return 0;
    }

    @Override
    public double getAxisZ() {
        return 1;
    }

    /**
     * SOLID adds or removes the wall from world terrain only when the value actually changes, so
     * repeated sets never register it twice. Values are cast directly, so a wrong type throws
     * ClassCastException.
     */
    @Override
    public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
        if (propertyName == VolZPlane.Parameters.SOLID) {
            boolean v = ((Boolean) value);
            if (!isSolid && v) {
                World.me.addTerrain(this);
                isSolid = true;
            } else if (isSolid && !v) {
                World.me.removeTerrain(this);
                isSolid = false;
            }
        } else if (propertyName == VolZPlane.Parameters.TRANSPARENT) {
            isTransparent = ((Boolean) value);
        } else if (propertyName == VolZPlane.Parameters.KEEP_MODEL) {
            keepHPR = ((Boolean) value);
        } else if (propertyName == VolZPlane.Parameters.MODEL) {
            hpr = GFX.getHPRF((String) value);
        }
    }

    @Override
    public Object getParameterValue(Enum<?> propertyName) {
        if (propertyName == VolZPlane.Parameters.SOLID) {
            return isSolid;
        } else if (propertyName == VolZPlane.Parameters.TRANSPARENT) {
            return isTransparent;
        } else if (propertyName == VolZPlane.Parameters.KEEP_MODEL) {
            return keepHPR;
        } else if (propertyName == VolZPlane.Parameters.MODEL) {
            // MODEL reports the name of the mesh currently in hpr; names outside the parameter set
            // return null.
            return hpr.getName();
        }
        return null;
    }

    @Override
    public boolean isParameterEnabled(Enum<?> propertyName) {
        return true;
    }

    @Override
    public Enum<?>[] getParameterNames() {
        return VolZPlane.Parameters.values();
    }

    /**
     * Bounds use ±xScale on both x and y so they hold at any angle; z runs from the base to
     * 2·zScale above it.
     */
    @Override
    public Double getMinimumX() {
        return pos.x() - xScale;
    }

    @Override
    public Double getMinimumY() {
        return pos.y() - xScale;
    }

    @Override
    public Double getMinimumZ() {
        return pos.z();
    }

    @Override
    public Double getMaximumX() {
        return pos.x() + xScale;
    }

    @Override
    public Double getMaximumY() {
        return pos.y() + xScale;
    }

    @Override
    public Double getMaximumZ() {
        return pos.z() + zScale * 2;
    }

    @Override
    public void setMotionAxis(MotionAxis newMotionAxis) {
        motionAxis = newMotionAxis;
    }

    @Override
    public MotionAxis getMotionAxis() {
        return motionAxis;
    }

    @Override
    public boolean isTransparentAt(V3D pos) {
        // The answer is the same at every position on the wall.
        return isTransparent;
    }

    @Override
    public Sonancy getNoise(V3D normal, int aux) {
        // The sound depends only on the slot-0 texture, whatever the normal.
        return Sonancy.getSonancyFor(textures[0]);
    }

    @Override
    public boolean isProportionalRepeatEnabled(int slot) {
        return proportionalRepeat;
    }

    @Override
    public void setProportionalRepeat(int slot, boolean value) {
        proportionalRepeat = value;
    }
}
