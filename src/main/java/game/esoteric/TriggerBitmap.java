/*
 * Implements a trigger volume whose footprint is a grayscale image. A point is in range when it
 * lies in the slab of height zScale centred on pos and the image pixel under it is nonzero. Each
 * pixel covers xScale by yScale world units, and the image is centred on pos. The image is read
 * from res/bitmaps on first use after bitmapName changes, and RELOAD forces a new read. render
 * uploads the image once into a power-of-two alpha texture and draws it as three stacked planes.
 */
package game.esoteric;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.GLBuffers;

import game.WorldEditor;

import graphics.GFX;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import mechanics.editor.Linkable;

import util.NullTuple;
import util.PN;
import util.SP;
import util.V3D;

public class TriggerBitmap extends TriggerVolume {
    public static final String BITMAP_DIR = "res/bitmaps";

    /**
     * Appended after TriggerVolume's parameter names in getParameterNames.
     */
    public static enum ParametersExt {
        @SP.NonNull
        @SP.FileList(fileTypes = SP.FileList.FileTypes.FILES, folder = BITMAP_DIR)
        BITMAP,
        RELOAD
    }

    /**
     * Returned for RELOAD so the editor has a value to show; setting RELOAD reloads whatever value
     * is passed.
     */
    private static final NullTuple reloadButton = new NullTuple();

    // the orientation of the bitmap is dictated by pos/scale.
    String bitmapName = null;
    /**
     * Starts true so the first isInRange or render loads the image.
     */
    boolean bitmapDirty = true;
    /**
     * One byte per pixel, row-major, at index x + y * bitmapWidth; null until loaded or after a
     * failed load.
     */
    byte[] bitmap;
    short bitmapWidth;
    short bitmapHeight;
    /**
     * GL texture name, null until render creates it; reloadBitmap deletes it.
     */
    Integer bitmapTexture = null;
    /**
     * Next power of two at or above the image size; for example, a 100x60 image gives a 128x64
     * texture.
     */
    short bitmapTextureWidth;
    short bitmapTextureHeight;

    public TriggerBitmap(final V3D pos, @SP.NonNull @SP.FileList(fileTypes = SP.FileList.FileTypes.FILES, folder = BITMAP_DIR) @PN("bitmap") final String bitmap,
            @PN("Scale") final float scale, @PN("Height") final float height) {
        super(pos);
        setDepth(256);

        bitmapName = bitmap;

        message = Linkable.DefaultMessage.TriggerOn;
        xScale = scale;
        yScale = scale;
        zScale = height;
    }

    @Override
    public Enum<?>[] getParameterNames() {
        // The base names come first, so their indexes stay the same.
        final Enum[] supernames = super.getParameterNames();
        final Enum[] thisnames = ParametersExt.values();
        final Enum[] names = new Enum[supernames.length + thisnames.length];
        System.arraycopy(supernames, 0, names, 0, supernames.length);
        System.arraycopy(thisnames, 0, names, supernames.length, thisnames.length);
        return names;
    }

    @Override
    public Object getParameterValue(final Enum<?> propertyName) {
        if (propertyName == ParametersExt.BITMAP) {
            return bitmapName;
        } else if (propertyName == ParametersExt.RELOAD) {
            return reloadButton;
        }
        return super.getParameterValue(propertyName);
    }

    @Override
    public void setParameterValue(final Enum<?> propertyName, final Object value) {
        if (propertyName == ParametersExt.BITMAP) {
            // Null and unchanged names are ignored; the load itself waits until the next isInRange
            // or render.
            if (value != null && !((String) value).equals(bitmapName)) {
                bitmapName = (String) value;
                bitmapDirty = true;
            }
        } else if (propertyName == ParametersExt.RELOAD) {
            reloadBitmap();
        } else {
            super.setParameterValue(propertyName, value);
        }
    }

    /**
     * Clears the bitmap and texture first, so a failed load leaves bitmap null: isInRange then
     * returns false and render draws nothing. bitmapDirty is cleared even on failure, so a bad
     * file is not retried until the name changes or RELOAD is set.
     */
    private void reloadBitmap() {
        bitmap = null;
        if (bitmapTexture != null) {
            GFX.gl.glDeleteTextures(1, new int[] { bitmapTexture }, 0);
        }
        bitmapTexture = null;

        try {
            if (bitmapName == null) {
                throw new IllegalArgumentException("null is not a file...");
            }
            System.out.print(this + ": loading " + bitmapName + " ... ");
            final File in = new File(BITMAP_DIR, bitmapName);
            BufferedImage im = ImageIO.read(in);
            // Conversion gives a raster with one byte per pixel, which getDataElements needs to
            // fill a byte array.
            if (im.getType() != BufferedImage.TYPE_BYTE_GRAY) {
                System.out.print("Convert to grayscale ...");
                im = GFX.make1ByteCopy(im);
            }

            bitmapWidth = (short) im.getWidth();
            bitmapHeight = (short) im.getHeight();

            bitmap = new byte[im.getWidth() * im.getHeight()];
            im.getRaster().getDataElements(0, 0, bitmapWidth, bitmapHeight, bitmap);

            bitmapTextureWidth = (short) GLBuffers.getNextPowerOf2(bitmapWidth);
            bitmapTextureHeight = (short) GLBuffers.getNextPowerOf2(bitmapHeight);

        } catch (final Exception e) {
            System.err.println("Could not load bitmap: " + bitmapName);
            e.printStackTrace();
        }

        bitmapDirty = false;
    }

    @Override
    protected boolean isInRange(final V3D cmp, final short threshold) {
        if (bitmapDirty) {
            reloadBitmap();
        }
        if (bitmap == null) {
            return false;
        }

        // The z test passes when |cmp.z - pos.z| ≤ zScale / 2 + threshold.
        if (cmp.z() < pos.z() - zScale / 2 - threshold) {
            return false;
        }
        if (cmp.z() > pos.z() + zScale / 2 + threshold) {
            return false;
        }
        // These are offsets from the image's low corner. For example, pos.x 0, xScale 2 and width
        // 50 put the corner at -50; cmp.x = 3 then gives localX 53 and bitmapX = floor(26.5) = 26.
        final double localX = cmp.x() - (pos.x() - xScale / 2 * bitmapWidth);
        final double localY = cmp.y() - (pos.y() - yScale / 2 * bitmapHeight);
        final short bitmapX =  (short) (int) Math.floor(localX / xScale); //note the two values are different, xScale/yScale are applied in different axes
        final short bitmapY =  (short) (int) Math.floor(localY / yScale);
        // Scans pixels within ceil(threshold / scale) of the hit, clamped to the image. For
        // example, threshold 5 and xScale 2 give tx 3, so columns bitmapX-3 to bitmapX+3.
        if (threshold > 0) {
            final short tx = (short) (int) Math.ceil(threshold / xScale);
            final short ty = (short) (int) Math.ceil(threshold / yScale);
            for (short y = (short) Math.max(bitmapY - ty, 0); y < Math.min(bitmapHeight, bitmapY + ty + 1); y++) {
                for (short x = (short) Math.max(bitmapX - tx, 0); x < Math.min(bitmapWidth, bitmapX + tx + 1); x++) {
                    if (val(x, y) != 0) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            // val returns 0 outside the image, so points beside it are out of range.
            if (val(bitmapX, bitmapY) != 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Any nonzero byte counts as set, including values that Java reads as negative.
     */
    private int val(final short bitmapX, final short bitmapY) {
        if (bitmapX < 0) {
            return 0;
        }
        if (bitmapY < 0) {
            return 0;
        }
        if (bitmapX >= bitmapWidth) {
            return 0;
        }
        if (bitmapY >= bitmapHeight) {
            return 0;
        }

        return bitmap[bitmapX + bitmapY * bitmapWidth];
    }

    @Override
    public void render() {
        if (WorldEditor.me.isSelected(this) || WorldEditor.me.getHighlightedObject() == this || alwaysVisible) {
            final GL2 gl = GFX.gl;
            // The texture is built once: an empty power-of-two alpha texture, with the image
            // copied into its corner. Nearest filtering keeps pixel edges sharp.
            if (bitmapTexture == null) {
                if (bitmapDirty) {
                    reloadBitmap();
                }
                if (bitmap == null) {
                    return;
                }

                final int[] t = new int[1];
                gl.glGenTextures(1, t, 0);
                bitmapTexture = t[0];
                gl.glBindTexture(GL2.GL_TEXTURE_2D, bitmapTexture);

                gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_NEAREST);
                gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_NEAREST);
                gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP_TO_EDGE);
                gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP_TO_EDGE);

                gl.glTexImage2D(GL2.GL_TEXTURE_2D, 0, GL2.GL_ALPHA8, bitmapTextureWidth, bitmapTextureHeight, 0, GL2.GL_ALPHA,
                        GL2.GL_UNSIGNED_BYTE, null);
                gl.glTexSubImage2D(GL2.GL_TEXTURE_2D, 0, 0, 0, bitmapWidth, bitmapHeight, GL2.GL_ALPHA, GL2.GL_UNSIGNED_BYTE, ByteBuffer.wrap(bitmap));
            } else {
                gl.glBindTexture(GL2.GL_TEXTURE_2D, bitmapTexture);
            }

            gl.glColor4fv(color, 0);
            gl.glEnable(GL2.GL_TEXTURE_2D);

            // The fraction of the texture the image covers, used as the top texture coordinate;
            // for example, 100/128 = 0.78125.
            final float tx = (float) bitmapWidth / bitmapTextureWidth;
            final float ty = (float) bitmapHeight / bitmapTextureHeight;

            gl.glPushMatrix();
            gl.glDisable(GL2.GL_CULL_FACE);
            gl.glTranslated(pos.x(), pos.y(), pos.z());
            // Maps the unit square to the image's world footprint and unit z to the slab height,
            // so planes at 0, -0.5 and +0.5 mark the middle, bottom and top.
            gl.glScalef(xScale * bitmapWidth, yScale * bitmapHeight, zScale);
            // draw the middle, bottom and top planes of the volume
            GFX.drawRectangle(-.5f, -.5f, .5f, .5f, 0, 0, tx, ty);
            gl.glTranslatef(0, 0, -.5f);
            GFX.drawRectangle(-.5f, -.5f, .5f, .5f, 0, 0, tx, ty);
            gl.glTranslatef(0, 0, 1);
            GFX.drawRectangle(-.5f, -.5f, .5f, .5f, 0, 0, tx, ty);

            gl.glPopMatrix();
            GFX.texDisable();
            // Culling was disabled for the planes so both sides show; it is restored here.
            gl.glEnable(GL2.GL_CULL_FACE);

        }
    }

}
