/*
 * Holds a white RGB canvas and paints soft round stamps onto it. Context replays events in order:
 * a ToolEvent sets the tool, and each PencilEvent draws a segment from the previous pen state
 * through drawLine, which places interpolated drawPoint stamps. drawPoint grows a dirty rectangle
 * that painters read with getDirtyRectangle and copy with getRGBData(Rectangle) until clean()
 * resets it.
 */
package mechanics.sketching;

import java.awt.Rectangle;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import util.Calc;

public class SketchModel {
    public static class Context {
        private final SketchModel model;
        private ToolEvent ts = null;
        private PencilEvent pp = null; //previous

        public Context(SketchModel model) {
            this.model = model;
        }

        /**
         * Returns true only when something was drawn. A PencilEvent before any ToolEvent would
         * reach drawLine with a null tool; readStrokes rejects such streams.
         */
        public boolean process(SketchEvent evt) {
            if(evt instanceof ToolEvent) {
                ts = (ToolEvent)evt;
                pp = null;
                return false;
            } else {
                PencilEvent p = (PencilEvent)evt;
                if(pp == null) {
                    // Passing one object as both ends makes drawLine draw a single stamp.
                    draw(ts, p, p);
                } else {
                    draw(ts, pp, p);
                }
                pp = p;
                return true;
            }
        }

        private void draw(ToolEvent stroke, PencilEvent pen0, PencilEvent pen1) {
            model.drawLine(stroke, pen0, pen1);
        }
    }

    /** Canvas size in pixels. */
    public static final int W = 362, H = 512;

    public final int width;
    public final int height;
    /**
     * Three bytes per pixel in red, green, blue order, with rows top to bottom: pixel (i, j)
     * starts at (j * width + i) * 3.
     */
    protected byte[] rgbData;

    protected Rectangle dirtyRectangle;

    public SketchModel() {
        this.width = W;
        this.height = H;
        rgbData = new byte[3 * width * height];
        Arrays.fill(rgbData, (byte)0xFF);
        dirtyRectangle = null;
    }

    public byte[] getRGBData() {
        return rgbData;
    }

    /**
     * Example: if Calc.dist returns 10 and t.stepSize is 4, steps is 3, and every pen value moves
     * a third of the way per step, stamping at one third, two thirds and s1.
     */
    public void drawLine(ToolEvent t, PencilEvent s0, PencilEvent s1) {
        double distance = Calc.dist(s0.x, s0.y, s1.x, s1.y);
        int steps = (int)Math.ceil(distance / t.stepSize);
        double x = s0.x;
        double dx = (steps == 0 ? 0 : (s1.x - s0.x) / steps);
        double y = s0.y;
        double dy = (steps == 0 ? 0 : (s1.y - s0.y) / steps);
        double size = s0.size;
        double dSize = (steps == 0 ? 0 : (s1.size - s0.size) / steps);
        double opacity = s0.opacity;
        double dOpacity = (steps == 0 ? 0 : (s1.opacity - s0.opacity) / steps);
        double falloff = s0.falloff;
        double dFalloff = (steps == 0 ? 0 : (s1.falloff - s0.falloff) / steps);

        for(int i = 0; i <= steps; i++) {
            // Skips the s0 stamp, which the previous segment already drew, except when a stroke
            // opens with s0 and s1 the same object; distinct coincident points give steps 0 and
            // draw nothing.
            if(s0 == s1 || i != 0) {
                drawPoint(x, y, size, opacity, falloff, t.rgb);
            }
            x += dx;
            y += dy;
            size += dSize;
            opacity += dOpacity;
            falloff += dFalloff;
        }
    }

    public void drawPoint(double x, double y, double size, double opacity, double falloff, byte[] rgb) {
        double radius = size/2;
        double sqrad = Math.pow(radius, 2);
        int y0 = Math.max((int)Math.floor(y-radius), 0);
        int y1 = Math.min((int)Math.ceil(y+radius), height-1);
        for(int j = y0; j <= y1; j++) {
            double dy = j - y;
            double dx = Math.sqrt(Math.pow(radius, 2)-Math.pow(dy, 2));
            int x0 = Math.max((int)Math.floor(x-dx), 0);
            int x1 = Math.min((int)Math.ceil(x+dx), width-1);
            for(int i = x0, k = (j * width + x0) * 3; i <= x1; i++, k+=3) {
                double d = Calc.sqDist(x-i, y-j);
                if(d <= sqrad) {
                    // Example: opacity 0.5, falloff 2 and d/sqrad 0.25 give str 0.375, so white
                    // blended with black becomes round(255 * 0.625) = 159. Falloff 0 gives a flat
                    // disc.
                    double str = opacity * Math.pow(1-(d/sqrad), falloff / 2);
                    rgbData[k  ] = (byte)(int)Math.round((rgbData[k  ] & 0xFF) * (1-str) + (rgb[0] & 0xFF) * str);
                    rgbData[k+1] = (byte)(int)Math.round((rgbData[k+1] & 0xFF) * (1-str) + (rgb[1] & 0xFF) * str);
                    rgbData[k+2] = (byte)(int)Math.round((rgbData[k+2] & 0xFF) * (1-str) + (rgb[2] & 0xFF) * str);
                }
            }
        }
        if(dirtyRectangle == null) {
            dirtyRectangle = new Rectangle();
        }
        // Both ends are inclusive, hence the +1; the horizontal span is left unclamped and
        // getDirtyRectangle clips it.
        dirtyRectangle = dirtyRectangle.union(new Rectangle((int)Math.floor(x-radius), y0, (int)Math.ceil(x+radius) + 1 - (int)Math.floor(x-radius), y1 + 1 - y0));
    }

    /**
     * Returns the backing array itself for a full-canvas window, so writes to the result change
     * the canvas; other windows get a packed copy in the same layout.
     */
    public byte[] getRGBData(Rectangle window) {
        assert window.x >= 0 && window.y >= 0 && window.width >= 0 && window.height >= 0 &&
               window.x + window.width <= width && window.y + window.height <= height :
               "Invalid rect: " + window;
        if(window == null || window.width == 0 || window.height == 0) {
            return null;
        }
        if(window.width == width && window.height == height) {
            return rgbData;
        }
        byte[] data = new byte[window.width * window.height * 3];
        int dataOffset = 0;
        // Example: window (10, 2) starts at byte 3 * (2 * 362 + 10) = 2202; each row copies 3 *
        // window.width bytes and the source advances 1086.
        int rgbDataOffset = 3 * (window.y * width + window.x);
        for(int j = window.y; j < window.y + window.height; j++) {
            System.arraycopy(rgbData, rgbDataOffset, data, dataOffset, 3 * window.width);
            dataOffset += 3 * window.width;
            rgbDataOffset += 3 * width;
        }
        return data;
    }

    public Rectangle getDirtyRectangle() {
        if(dirtyRectangle == null) {
            return null;
        }
        return dirtyRectangle.intersection(new Rectangle(0, 0, width, height));
    }

    public void clean() {
        dirtyRectangle = null;
    }

    /**
     * Tag 0 is a ToolEvent, 1 a PencilEvent, and end of stream stops. A record cut short fails
     * inside the DataInputStream reads with an IOException.
     */
    public ArrayList<SketchEvent> readStrokes(DataInputStream dis) throws IOException {
        boolean hasToolState = false;
        ArrayList<SketchEvent> events = new ArrayList<SketchEvent>();

        while(true) {
            int val = dis.read();
            if(val == -1) {
                break;
            }
            if(val == 0) {
                hasToolState = true;
                events.add(new ToolEvent(dis));
            } else if(val == 1) {
                if(!hasToolState) {
                    throw new IOException("Must have ToolState before PencilState");
                }
                events.add(new PencilEvent(dis));
            } else {
                throw new IOException("Unrecognized object ID: " + val);
            }
        }
        return events;
    }
}
