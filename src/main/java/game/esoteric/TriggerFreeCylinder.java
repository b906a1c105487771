/*
 * Implements a trigger volume shaped as a cylinder around an arbitrary axis through pos. The
 * constructor builds a right-angled frame x, y, z from that axis. isInRange measures points in
 * this frame, and render uses it as a transform, also exposing it through FreeRotateable.
 */
package game.esoteric;

import com.jogamp.opengl.GL2;

import game.WorldEditor;

import graphics.GFX;

import mechanics.editor.FreeRotateable;
import mechanics.editor.Linkable;

import util.Calc;
import util.PN;
import util.V3D;

public class TriggerFreeCylinder extends TriggerVolume implements FreeRotateable {
    private V3D x;
    private V3D y;
    private V3D z;

    public TriggerFreeCylinder(final V3D pos, @PN("Scale") final float scale, @PN("Axis") V3D axis) {
        super(pos);
        // A zero axis cannot be normalised, so the world Z axis is used instead.
        if (axis.isZero()) {
            axis = V3D.Z.clone();
        }
        setDepth(256);

        z = axis.normalize();
        // The helper axis is chosen so that it is never nearly parallel to z: Y when z points
        // mostly along world Z, Z otherwise.
        if (Math.abs(z.z()) > .75) {
            x = V3D.Y.clone();
        } else {
            x = V3D.Z.clone();
        }
        // y = z × x is perpendicular to both.
        y = z.createCross(x);
        x.setCross(y, z); // recross so that x is perpendicular to y and z

        message = Linkable.DefaultMessage.TriggerOn;
        xScale = scale;
        yScale = scale;
        zScale = scale;
    }

    @Override
    protected boolean isInRange(final V3D cmp, final short threshold) {
        final V3D c = cmp.clone().sub(pos);
        // project onto the longitudal axis, and work out the distance to that
        final double z = c.dot(this.z);
        // remove the longitudal part and measure the scaled radial distance
        c.add(this.z, -z);
        // With xScale = yScale = 10 and threshold 0, a radial offset of 6 along x and 8 along y
        // gives d = 1, which is out of range.
        final double d = Calc.dist(c.dot(x) / (xScale + threshold), c.dot(y) / (yScale + threshold));

        if (d < 1 && Math.abs(z) < zScale+threshold) {
            return true;
        }
        return false;
    }

    @Override
    public void render() {
        if (WorldEditor.me.isSelected(this) || WorldEditor.me.getHighlightedObject() == this || alwaysVisible) {
            final GL2 gl = GFX.gl;
            gl.glPushMatrix();
            // Column-major matrix whose columns are x, y and z and whose translation is pos, so
            // the unit cylinder follows the frame.
            gl.glMultMatrixf(new float[] { (float) x.p[0], (float) x.p[1], (float) x.p[2], 0, (float) y.p[0], (float) y.p[1], (float) y.p[2], 0,
                    (float) z.p[0], (float) z.p[1], (float) z.p[2], 0, (float) pos.x(), (float) pos.y(), (float) pos.z(), 1 }, 0);
            gl.glScalef(xScale, yScale, zScale);

            gl.glColor4fv(color, 0);
            GFX.unitCylinder2.render();
            gl.glPopMatrix();
        }
    }

    /**
     * These getters return the frame vectors themselves, so a change made through them changes
     * this trigger's shape.
     */
    @Override
    public V3D getXVector() {
        return x;
    }

    @Override
    public V3D getYVector() {
        return y;
    }

    @Override
    public V3D getZVector() {
        return z;
    }

}
