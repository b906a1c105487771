/*
 * Replays drawing.dat in a window. The constructor decodes every event with readStrokes, then a
 * daemon thread feeds them one at a time to a SketchModel.Context while the panel copies the
 * model's dirty region into a BufferedImage on each paint. Both sides lock on the model, so a
 * paint never copies pixels while a stamp is half drawn.
 */
package mechanics.sketching;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class SketchTest {
    private static final String FILE = "drawing.dat";

    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JFrame f = new JFrame();
                SketchTest test = new SketchTest();

                f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                f.getContentPane().add(test.getPanel());
                f.pack();
                f.setVisible(true);
            }
        });
    }

    BufferedImage image;
    SketchModel model = new SketchModel();
    JPanel drawingPanel;
    ArrayList<SketchEvent> data;
    volatile int dataIndex;

    public SketchTest() {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(new FileInputStream(new File(FILE)));
            // Any read or decode failure ends the process with status 1, so data is non-null
            // afterwards.
            data = model.readStrokes(dis);
        } catch (IOException e) {
            e.printStackTrace();
            System.exit(1);
        } finally {
            if(dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        image = new BufferedImage(model.width, model.height, BufferedImage.TYPE_3BYTE_BGR);
        // Starts the image white to match the model's fresh canvas.
        byte[] initialData = new byte[3 * model.width * model.height];
        Arrays.fill(initialData, (byte)0xFF);
        image.getRaster().setDataElements(0, 0, model.width, model.height, initialData);

        if(drawingPanel != null) {
            drawingPanel.repaint();
        }
        drawingPanel = new JPanel() {
            private static final long serialVersionUID = -804985168821587208L;
            @Override protected void paintComponent(Graphics g) {
                synchronized(model) {
                    // The dirty rectangle is not reset here, so each paint copies everything drawn
                    // so far.
                    Rectangle dirtyRect = model.getDirtyRectangle();
                    if(dirtyRect != null && !dirtyRect.isEmpty()) {
                        image.getRaster().setDataElements(dirtyRect.x, dirtyRect.y, dirtyRect.width, dirtyRect.height, model.getRGBData(dirtyRect));
                    }
                }
                g.drawImage(image, 0, 0, null);
            }
        };
        drawingPanel.setPreferredSize(new Dimension(model.width, model.height));

        Thread t = new Thread() {
            @Override public void run() {
                SketchModel.Context ctx = new SketchModel.Context(model);
                while(dataIndex < data.size()) {
                    SketchEvent obj = data.get(dataIndex);
                    synchronized(model) {
                        ctx.process(obj);
                    }
                    try {
                        // Every eighth event (indices 0, 8, 16 and so on) pauses 16 ms and
                        // requests a repaint, so playback animates at roughly eight events per
                        // pause instead of finishing at once.
                        if(dataIndex % 8 == 0) {
                            Thread.sleep(16);
                            drawingPanel.repaint();
                        }
                    } catch (InterruptedException e) {
                        // An interrupt is only logged; playback continues.
                        e.printStackTrace();
                    }
                    dataIndex++;
                }
                // Shows the events processed after the last eighth-index repaint.
                drawingPanel.repaint();
            }
        };
        // A daemon thread does not keep the JVM alive after the window closes.
        t.setDaemon(true);
        t.start();
    }

    public Component getPanel() {
        return drawingPanel;
    }
}
