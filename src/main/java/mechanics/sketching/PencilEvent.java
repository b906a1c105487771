package mechanics.sketching;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Contains a set of absolute pen parameters that describe a stamp on the canvas.
 *<p>
 * Stored with the following sizes and encoding:
 *<ul>
 * <li>ID: 1 byte
 * <li>x,y: each 8 bytes, double precision
 * <li>size, opacity, falloff: each 8 bytes, double precision
 *</ul>
 */
public class PencilEvent implements SketchEvent {
    /**
     * Record tag written as the first byte. readStrokes maps 1 to PencilEvent and 0 to ToolEvent,
     * so these two tags must stay distinct.
     */
    public static final int ID = 1;
    public final double x, y;
    public final double size;
    public final double opacity;
    public final double falloff;
    public PencilEvent(double x, double y, double size, double opacity, double falloff) {
        this.x = x; this.y = y;
        this.size = size; this.opacity = opacity; this.falloff = falloff;
    }
    /**
     * The caller must already have read the tag byte. The fields are read in the same order write
     * emits them.
     */
    public PencilEvent(DataInputStream dis) throws IOException {
        this.x = dis.readDouble(); this.y = dis.readDouble();
        this.size = dis.readDouble(); this.opacity = dis.readDouble(); this.falloff = dis.readDouble();
    }
    public void write(DataOutputStream dos) throws IOException {
        dos.writeByte(ID);
        dos.writeDouble(x); dos.writeDouble(y);
        dos.writeDouble(size); dos.writeDouble(opacity); dos.writeDouble(falloff);
    }
}
