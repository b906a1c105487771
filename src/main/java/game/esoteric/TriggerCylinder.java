/*
 * Implements a trigger volume shaped as a cylinder centred on pos. Its axis is one of the world
 * axes, picked through the VolAxisCylinder index tables. It is drawn only when selected,
 * highlighted or always visible, and render rotates the unit cylinder to match the chosen axis.
 */
package game.esoteric;

import com.jogamp.opengl.GL2;

import game.WorldEditor;
import game.environment.VolAxisCylinder;

import graphics.GFX;

import mechanics.editor.Linkable;

import util.Calc;
import util.PN;
import util.V3D;

public class TriggerCylinder extends TriggerVolume {
    /**
     * Index into VolAxisCylinder's LONGITUDAL and AXES tables.
     */
    private int axisOrientation;

    public TriggerCylinder(final V3D pos, @PN("Scale") final float scale, final VolAxisCylinder.Axis axisOrientation) {
        super(pos);
        setDepth(256);
        this.axisOrientation = axisOrientation.index;

        message = Linkable.DefaultMessage.TriggerOn;
        xScale = scale;
        yScale = scale;
        zScale = scale;
    }

    @Override
    protected boolean isInRange(final V3D cmp, final short threshold) {
        // threshold widens every half-extent by the same amount.
        final float[] scale = new float[] { xScale + threshold, yScale + threshold, zScale + threshold };
        final V3D c = cmp.clone().sub(pos);
        // project onto the longitudal axis, and work out the distance to that
        final double z = c.dot(VolAxisCylinder.LONGITUDAL[axisOrientation][0], VolAxisCylinder.LONGITUDAL[axisOrientation][1],
                VolAxisCylinder.LONGITUDAL[axisOrientation][2]);
        // scaled radial distance, measured in the other two axes
        final double d = Calc.dist(c.p[VolAxisCylinder.AXES[axisOrientation][1]] / scale[VolAxisCylinder.AXES[axisOrientation][1]],
                c.p[VolAxisCylinder.AXES[axisOrientation][2]] / scale[VolAxisCylinder.AXES[axisOrientation][2]]);
        // In range when the scaled radial distance is below 1 and the projection along the axis
        // stays inside the half-extent of AXES[axisOrientation][0].
        if (d < 1 && Math.abs(z) < scale[VolAxisCylinder.AXES[axisOrientation][0]]) {
            return true;
        }
        return false;
    }

    @Override
    public void render() {
        if (WorldEditor.me.isSelected(this) || WorldEditor.me.getHighlightedObject() == this || alwaysVisible) {
            final GL2 gl = GFX.gl;
            gl.glPushMatrix();
            gl.glTranslated(pos.x(), pos.y(), pos.z());
            // y and z are mirrored; orientation 0 rotates about y and orientation 1 about x, while
            // any other index is drawn unrotated.
            gl.glScalef(xScale, -yScale, -zScale);
            if (axisOrientation == 0) {
                gl.glRotatef(90.0f, 0, 1, 0);
            } else if (axisOrientation == 1) {
                gl.glRotatef(90.0f, 1, 0, 0);
            }

            gl.glColor4fv(color, 0);
            // Always-visible triggers use an open cylinder with a fade texture; otherwise a closed
            // cylinder is drawn.
            if (alwaysVisible) {
                GFX.tex("alphaFade64").enable(0);

                GFX.unitCylinderOpen2.render();
                GFX.texDisable();
            } else {
                GFX.unitCylinder2.render();
            }
            gl.glPopMatrix();
        }
    }

}
