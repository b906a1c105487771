/*
 * Implements a trigger volume shaped as an ellipsoid centred on pos, with semi-axes xScale, yScale
 * and zScale. It is drawn only when selected, highlighted or always visible, reddish when it sends
 * TriggerOff and greenish for any other message.
 */
package game.esoteric;

import com.jogamp.opengl.GL2;

import game.WorldEditor;

import graphics.GFX;

import mechanics.editor.Linkable;

import util.Calc;
import util.PN;
import util.V3D;

public class TriggerEllipsoid extends TriggerVolume {

    public TriggerEllipsoid(final V3D pos, @PN("Scale") final float scale) {
        super(pos);
        setDepth(256);

        message = Linkable.DefaultMessage.TriggerOn;
        xScale = scale;
        yScale = scale;
        zScale = scale;
    }

    @Override
    protected boolean isInRange(final V3D cmp, final short threshold) {
        // Normalised distance: with scale 10 and threshold 0, the offset (6, 0, 8) gives d = 1.0,
        // which is not below 1, so it is out of range.
        final double d = Calc.dist(0.0, 0.0, 0.0, (pos.x() - cmp.x()) / (xScale+threshold), (pos.y() - cmp.y()) / (yScale+threshold), (pos.z() - cmp.z()) / (zScale+threshold));
        if (d < 1) {
            return true;
        }
        return false;

    }

    @Override
    public void render() {
        if (WorldEditor.me.isSelected(this) || WorldEditor.me.getHighlightedObject() == this || alwaysVisible) {
            final GL2 gl = GFX.gl;

            if (message.equals(Linkable.DefaultMessage.TriggerOff)) {
                gl.glColor4f(1.0f, 0.5f, 0.5f, .33f);
            } else {
                gl.glColor4f(0.5f, 1.0f, 0.5f, .33f);
            }
            GFX.unitSphere2.render(pos, xScale, yScale, zScale);
        }
    }

}
