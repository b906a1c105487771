/*
 * A sphere of radius scale centred on pos that can act as terrain, be drawn with a tessellation
 * chosen by its size, and collide with sphere entities. It works either from outside, or from
 * inside as a hollow shell when isInternal is set. Registration with World.me follows isTerrain,
 * set by the constructor and kept in step by setIsTerrain. The value of scale also feeds xScale,
 * yScale, the bounding box and getGround. transformationChanged re-chooses the model when mask bit
 * 2 is set.
 */
package game.environment;

import com.jogamp.opengl.GL2;

import game.BlockingCurseSphere;
import game.Camera;
import game.Entity;
import game.SphereEntity;

import graphics.BlendMode;
import graphics.GFX;
import graphics.HPRF;
import graphics.Tex;

import mechanics.MotionAxis;
import mechanics.RegisteredTerrain;
import mechanics.Sonancy;
import mechanics.editor.Colorable;
import mechanics.editor.Scaleable;
import mechanics.editor.Texturable;

import util.Calc;
import util.PN;
import util.V3D;

public class VolSphere extends Entity implements RegisteredTerrain.MovableTerrain, Scaleable, Colorable, Texturable.TextureAnimatable,
        Texturable.TextureRepeatable, RegisteredTerrain.NoisyTerrain {

    ///////////////////
    // VARIABLES //
    ///////////////////

    public float scale; // scale factor
    protected HPRF model; // the model
    protected boolean isTerrain;
    /**
     * When true, the sphere is a shell used from inside: render flips culling, collisions use the
     * surface point toward the entity, and getGround returns the lower surface.
     */
    public boolean isInternal;
    private MotionAxis motionAxis;

    /**
     * Repeat factors that render applies to the texture matrix.
     */
    public float hRepeat = 1, vRepeat = 1;

    ///////////////////////
    // INITIALIZER //
    ///////////////////////

    public VolSphere(V3D pos, @PN("scale") float scale, @PN("isTerrain") boolean isTerrain, @PN("internal") boolean isInternal, MotionAxis motionAxis) {
        // The default start depth is the same value VolPlane uses when opaque.
        this(pos, scale, isTerrain, isInternal, motionAxis, 2147418366);
    }

    protected VolSphere(V3D pos, @PN("scale") float scale, @PN("isTerrain") boolean isTerrain, @PN("internal") boolean isInternal, MotionAxis motionAxis, @PN("Start Depth") int startDepth) {
        super(pos, startDepth);
        this.motionAxis = motionAxis;

        this.isTerrain = isTerrain;
        this.isInternal = isInternal;
        xScale = scale;
        yScale = scale;
        this.scale = scale;
        // Every sphere starts gray.
        color = GFX.GRAY;
        if (isTerrain) {
            World.me.addTerrain(this);
        }
        selectModel();
    }

    /**
     * World.me is touched only on an actual change, so this method never registers the sphere
     * twice.
     */
    public void setIsTerrain(boolean terrain) {
        if (terrain && !this.isTerrain) {
            World.me.addTerrain(this);
            isTerrain = true;
        } else if (!terrain && this.isTerrain) {
            World.me.removeTerrain(this);
            isTerrain = false;
        }
    }

    public VolSphere(V3D pos, @PN("scale") float scale, @PN("isTerrain") boolean isTerrain, @PN("internal") boolean isInternal) {
        this(pos, scale, isTerrain, isInternal, MotionAxis.NONE);
    }

    public VolSphere(V3D pos, @PN("scale") float scale) {
        // A sphere made this way is outer terrain with no motion axis.
        this(pos, scale, true, false);
    }

    /**
     * Chooses the model by radius. For example, scale 100 is at least 64 but below 512, so
     * unitSphere2 is used.
     */
    protected void selectModel() {
        if (scale < 64) {
            model = GFX.unitSphere1;
        } else if (scale < 512) {
            model = GFX.unitSphere2;
        } else {
            model = GFX.unitSphere3;
        }
    }

    public VolSphere(V3D pos) {
        this(pos, 32);
    }

    //////////////
    // COLLIDER //
    //////////////

    protected void testCollision(SphereEntity e, byte passIndex) {
        // A cheap per-axis rejection test, with 256 units of margin beyond the two radii.
        if (Math.abs(e.pos.x() - pos.x()) > scale + e.radius + 256
                || Math.abs(e.pos.y() - pos.y()) > scale + e.radius + 256
                || Math.abs(e.pos.z() - pos.z()) > scale + e.radius + 256) {
            return;
        }

        if (isInternal) {
            // Inside a shell, the contact is the surface point on the line from the centre through
            // the entity. For example, an entity 10 units right of centre with scale 50 gets the
            // point 50 units right. Radius 0 is passed because that point is already on the
            // surface.
            e.collisionBall(this, e.pos.clone().sub(pos).normalize().multiply(scale).add(pos), 0, speed, null, 0.6, 0, true, (byte) 0, passIndex);
        } else {
            // From outside, the centre and radius are passed; a BlockingCurseSphere passes 0
            // instead of 0.6 for that argument.
            e.collisionBall(this, pos, scale, speed, null, this instanceof BlockingCurseSphere ? 0 : 0.6, 0, true, (byte) 0, passIndex);
        }
    }

    @Override
    public void render() {
        GL2 gl = GFX.gl;

        // Applies the blend mode, if one is set, for this draw only; the end of the method
        // restores NORMAL.
        if (bm != null) {
            bm.set();
        }
        if (tex != null) {
            tex.enable((int) image);
        }
        if (isInternal) {
            GFX.swapCullFace();
        }

        // Pushes and scales the texture matrix by the repeat values whether or not a texture is
        // set, and pops it after drawing.
        GFX.gl.glMatrixMode(GL2.GL_TEXTURE);
        GFX.gl.glPushMatrix();
        GFX.gl.glScalef(hRepeat, vRepeat, 0);
        GFX.gl.glMatrixMode(GL2.GL_MODELVIEW);

        gl.glColor4fv(color, 0);
        gl.glPushMatrix();
        gl.glTranslated(pos.x(), pos.y(), pos.z()); // move center

        // Scales the unit-sphere model evenly to the radius.
        gl.glScaled(scale, scale, scale);
        model.render();
        gl.glPopMatrix();
        GFX.gl.glMatrixMode(GL2.GL_TEXTURE);
        GFX.gl.glPopMatrix();
        GFX.gl.glMatrixMode(GL2.GL_MODELVIEW);

        if (isInternal) {
            GFX.swapCullFace();
        }
        GFX.texDisable();
        if (bm != null) {
            BlendMode.NORMAL.set();
        }
    }

    ////////////
    // GROUND //
    ////////////

    @Override
    public Double getGround(V3D position) {
        // A square test first, before the exact circle test below.
        if (Math.abs(position.x() - pos.x()) > scale || Math.abs(position.y() - pos.y()) > scale) {
            return null;
        }

        final double d = Calc.dist(pos.x(), pos.y(), position.x(), position.y());

        if (d < scale) {
            // Height of the surface above or below the centre at horizontal distance d. For
            // example, scale 5 and d 3 give 4.
            final double zAdd = Math.sqrt(scale * scale - d * d);
            // Inside a shell, the ground is the lower surface. Outside, the top counts only when
            // the point is above the bottom surface.
            if (isInternal) {
                return pos.z() - zAdd;
            } else if (position.z() > pos.z() - zAdd) {
                return pos.z() + zAdd;
            }
        }

        return null;
    }

    ///////////////////
    // TRANSFORMATION //
    ///////////////////

    @Override
    public void setScale(float xScale, float yScale, float zScale) {
        // Averages the three requested scales into one radius; for example, 2, 4 and 6 give 4. The
        // model is re-chosen in transformationChanged, not here.
        this.scale = (xScale + yScale + zScale) / 3.0f;
        this.xScale = scale;
        this.yScale = scale;
    }

    @Override
    public float getXScale() {
        return scale;
    }

    @Override
    public float getYScale() {
        return scale;
    }

    @Override
    public float getZScale() {
        return scale;
    }

    @Override
    public void transformationChanged(byte mask) {
        // Re-selects the model only when this mask bit is set.
        if ((mask & 2) != 0) {
            selectModel();
        }
    }

    @Override
    public void testCollisions(SphereEntity[] entities, byte passIndex) {
        for (int i = 0; i < entities.length; ++i) {
            SphereEntity e = entities[i];
            // A BlockingCurseSphere collides only with camera colliders; any other sphere tests
            // every entity.
            if (!(this instanceof BlockingCurseSphere) || e instanceof Camera.CameraCollider) {
                testCollision(e, passIndex);
            }
        }
    }

    //////////////
    // TEXTURE //
    //////////////

    @Override
    public String getTextureDescription(int slot) {
        return "Surface";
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
    public int getNumTextureSlots() {
        return 1;
    }

    @Override
    public String getTextureFilter() {
        return null;
    }

    @Override
    public void setImageSpeed(int slot, float imageSpeed) {
        this.imageSpeed = imageSpeed;
    }

    @Override
    public float getImageSpeed(int slot) {
        return imageSpeed;
    }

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

    //////////////////////
    // MOVABLE TERRAIN //
    //////////////////////

    @Override
    public Double getMinimumX() {
        // Each bound sits one radius from pos along its axis.
        return pos.x() - scale;
    }

    @Override
    public Double getMinimumY() {
        return pos.y() - scale;
    }

    @Override
    public Double getMinimumZ() {
        return pos.z() - scale;
    }

    @Override
    public Double getMaximumX() {
        return pos.x() + scale;
    }

    @Override
    public Double getMaximumY() {
        return pos.y() + scale;
    }

    @Override
    public Double getMaximumZ() {
        return pos.z() + scale;
    }

    ////////////////
    // MOVABLE AXIS //
    ////////////////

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
        // Sound is taken from the texture alone.
        return Sonancy.getSonancyFor(tex);
    }
}
