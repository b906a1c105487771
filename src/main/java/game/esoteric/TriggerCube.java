/*
 * Implements a trigger volume shaped as an axis-aligned box centred on pos, with half-extents
 * xScale, yScale and zScale, all set to one scale by the constructor. It is drawn as a unit cube
 * only when selected, highlighted or always visible.
 */
package game.esoteric;

import com.jogamp.opengl.GL2;

import game.WorldEditor;

import graphics.GFX;

import mechanics.editor.Linkable;

import util.Calc;
import util.PN;
import util.V3D;

public class TriggerCube extends TriggerVolume {

    public TriggerCube(final V3D pos, @PN("Scale") final float scale) {
        super(pos);
        setDepth(256);

        message = Linkable.DefaultMessage.TriggerOn;
        xScale = scale;
        yScale = scale;
        zScale = scale;
    }

    @Override
    protected boolean isInRange(final V3D cmp, final short threshold) {
        // Takes the largest per-axis ratio of offset to half-extent plus threshold; scale 10 and
        // threshold 2 accept offsets up to just under 12 on each axis.
        final double d = Calc.max( Math.abs((pos.x() - cmp.x()) / (xScale+threshold)), Math.abs((pos.y() - cmp.y()) / (yScale+threshold)), Math.abs((pos.z() - cmp.z()) / (zScale+threshold)));
        if (d < 1) {
            return true;
        }
        return false;

    }

    @Override
    public void render() {
        if (WorldEditor.me.isSelected(this) || WorldEditor.me.getHighlightedObject() == this || alwaysVisible) {
            final GL2 gl = GFX.gl;

            gl.glColor4fv(color, 0);
            GFX.unitCube.render(pos, xScale, yScale, zScale);
        }
    }

}
