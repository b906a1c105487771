/*
 * Interactive drawing window that paints into a SketchModel and records each stroke to drawing.dat
 * in the tagged format SketchModel.readStrokes reads back. The left and right mouse buttons each
 * own a Params set; a press writes a ToolEvent and a first PencilEvent and draws one stamp, drags
 * write and draw segments from the previous PencilEvent, and releasing the same button ends the
 * stroke. The wheel changes the property chosen by toggle buttons or middle-click cycling. clear()
 * replaces model, image and output file.
 */
package mechanics.sketching;

import gui.VerticalLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import util.Calc;

public class SketchUI implements MouseListener, MouseWheelListener, MouseMotionListener {
    /**
     * Channel values of -1 are 0xFF, full intensity, once masked by color() or the model's blend.
     */
    private static final byte[] BLACK = new byte[]{0,0,0};
    private static final byte[] RED = new byte[]{-1,0,0};
    private static final byte[] GREEN = new byte[]{0,-1,0};
    private static final byte[] BLUE = new byte[]{0,0,-1};
    private static final byte[] WHITE = new byte[]{-1,-1,-1};
    private static final byte[][] colors = new byte[][]{BLACK, RED, GREEN, BLUE, WHITE};

    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JFrame f = new JFrame();
                SketchUI ui = new SketchUI();

                f.addWindowListener(new FrameWindowListener(ui, f));
                f.getContentPane().add(ui.getPanel());
                f.pack();
                f.setVisible(true);
            }
        });
    }

    private static final String FILE = "drawing.dat";
    /**
     * Null between dispose() and the next clear().
     */
    DataOutputStream dos;
    BufferedImage image;
    SketchModel model;

    JPanel rootPanel;
    JPanel drawingPanel;
    JPanel sidePanel;

    JToggleButton[] allPropButtons;
    JToggleButton[] lPropButtons;
    JToggleButton[] rPropButtons;
    JButton leftColorButton;
    JButton rightColorButton;

    /**
     * A named numeric pen property with bounds and a mouse wheel increment.
     */
    static class DProp {
        /**
         * Pattern 00.0 shows 0.4 as 00.4 and 10 as 10.0.
         */
        private static final NumberFormat fmt = new DecimalFormat("00.0");
        final String name;
        double value;
        final double min, max, increment;
        public DProp(String name, double value, double min, double max, double increment) {
            this.name = name; this.value = value; this.min = min; this.max = max; this.increment = increment;
        }
        public String toString() {
            return fmt.format(value) + " : " + name;
        }
    }
    static class Params {
        final DProp opacity, falloff, size;
        byte[] color;
        /**
         * The order opacity, falloff, size fixes the order of the toggle buttons and of the
         * allProps indexes.
         */
        final DProp[] myProps;
        public Params(double opacity, double falloff, double size, byte[] color) {
            this.opacity = new DProp("Opacity", opacity, 0, 1, 0.1);
            this.falloff = new DProp("Falloff", falloff, 0,10, 0.25);
            this.size = new DProp("Size", size, 2, 64, 1);
            this.color = color;
            this.myProps = new DProp[]{this.opacity, this.falloff, this.size};
        }
    }
    Params lParam = new Params(0.4, 1.0, 10.0, BLACK);
    Params rParam = new Params(0.6, 2.0, 20.0, WHITE);
    /**
     * Left properties sit at indexes 0 to 2 and right ones at 3 to 5; cPropIndex indexes both this
     * array and allPropButtons, and its initial 2 selects the left Size.
     */
    DProp[] allProps;
    int cPropIndex = 2;

    /**
     * Only BUTTON1 and BUTTON3 have entries; mousePressed ignores other buttons through
     * containsKey, and the constructor fills the map before building buttons that look it up.
     */
    HashMap<Integer, Params> param = new HashMap<Integer, Params>();

    ToolEvent stroke = null; //currently active stroke, if any
    /**
     * Records which button owns the active stroke, so releasing another button does not end it.
     */
    int strokeButton = MouseEvent.NOBUTTON;

    PencilEvent previous = null; //previously processed PencilState

    public SketchUI() {
        param.put(MouseEvent.BUTTON1, lParam);
        param.put(MouseEvent.BUTTON3, rParam);
        // clear() must run before drawingPanel exists, since the panel's preferred size reads
        // model.width; clear() skips the repaint while the panel is null.
        clear();

        //drawing panel
        drawingPanel = new JPanel() {
            private static final long serialVersionUID = -804985168821587208L;
            @Override protected void paintComponent(Graphics g) {
                // Unlike SketchTest, reads the model without a lock; the mouse handlers that draw
                // run on the event thread too.
                Rectangle dirtyRect = model.getDirtyRectangle();
                if(dirtyRect != null && !dirtyRect.isEmpty()) {
                    image.getRaster().setDataElements(dirtyRect.x, dirtyRect.y, dirtyRect.width, dirtyRect.height, model.getRGBData(dirtyRect));
                }
                g.drawImage(image, 0, 0, null);
            }
        };
        drawingPanel.setPreferredSize(new Dimension(model.width, model.height));
        drawingPanel.addMouseListener(this);
        drawingPanel.addMouseWheelListener(this);
        drawingPanel.addMouseMotionListener(this);

        //buttons for choosing the drawing parameters and the color
        allProps = concat(lParam.myProps, rParam.myProps);
        allPropButtons = new JToggleButton[allProps.length];
        ButtonGroup propGroup = new ButtonGroup();
        int baseIndex = 0;
        // Both calls write into allPropButtons at consecutive global indexes and share one
        // ButtonGroup, so only one property of either button is selected.
        lPropButtons = mkPropButtons(MouseEvent.BUTTON1, baseIndex, allPropButtons, propGroup);
        baseIndex += lPropButtons.length;
        rPropButtons = mkPropButtons(MouseEvent.BUTTON3, baseIndex, allPropButtons, propGroup);

        leftColorButton = createColorButton("LMB", MouseEvent.BUTTON1);
        rightColorButton = createColorButton("RMB", MouseEvent.BUTTON3);

        //clear button, calls clear() to start a new drawing
        JButton clearButton = new JButton("Clear");
        clearButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                clear();
            }
        });

        //lay out the UI
        sidePanel = new JPanel();
        sidePanel.setLayout(new VerticalLayout(0, 3, 1));
        sidePanel.add(new JLabel("LMB"));
        for(JToggleButton b : lPropButtons) {
            sidePanel.add(b);
        }
        sidePanel.add(leftColorButton);
        sidePanel.add(new JLabel("RMB"));
        for(JToggleButton b : rPropButtons) {
            sidePanel.add(b);
        }
        sidePanel.add(rightColorButton);
        Dimension dim = new Dimension(4, 4);
        sidePanel.add(new Box.Filler(dim, dim, dim));
        sidePanel.add(new JSeparator(SwingConstants.HORIZONTAL));
        sidePanel.add(new Box.Filler(dim, dim, dim));
        sidePanel.add(clearButton);

        rootPanel = new JPanel(new BorderLayout());
        rootPanel.add(drawingPanel, BorderLayout.CENTER);
        rootPanel.add(sidePanel, BorderLayout.WEST);
    }

    /**
     * Closing flushes and ends drawing.dat; setting dos to null makes a second call do nothing,
     * which lets clear() call it before opening a new file.
     */
    protected void dispose() {
        try {
            if(dos != null) {
                dos.close();
                System.out.println(FILE + " successfully written.");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        dos = null;
    }

    //concatenates the given arrays into a new array of the first array's component type
    private <T> T[] concat(T[]... arrays) {
        if(arrays.length == 0) {
            throw new IllegalArgumentException("Must provide at least 1 array argument");
        }
        int len = 0;
        for(int i = 0; i < arrays.length; i++) {
            len += arrays[i].length;
        }
        // Example: the two 3-element DProp arrays give a new 6-element DProp[], left elements
        // first; the first array's component type must accept every later element.
        @SuppressWarnings("unchecked")
        T[] result = (T[])Array.newInstance(arrays[0].getClass().getComponentType(), len);
        int index = 0;
        for(int i = 0; i < arrays.length; i++) {
            System.arraycopy(arrays[i], 0, result, index, arrays[i].length);
            index += arrays[i].length;
        }
        return result;
    }


    /**
     * Builds one toggle button per property of the given mouse button's Params and stores each at
     * globalBaseIndex + i in the shared array; selecting a button points cPropIndex at its
     * property.
     */
    private JToggleButton[] mkPropButtons(final int button, final int globalBaseIndex,
            final JToggleButton[] globalPropButtons, final ButtonGroup globalPropGroup) {
        final Params p = param.get(button);
        final JToggleButton[] buttons = new JToggleButton[p.myProps.length];
        for(int i = 0; i < p.myProps.length; i++) {
            final int globalIndex = globalBaseIndex + i;
            final DProp prop = p.myProps[i];
            final JToggleButton b = new JToggleButton(prop.toString());
            b.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if(b.isSelected()) {
                        cPropIndex = globalIndex;
                    }
                }
            });
            // Preselects the button matching the current cPropIndex.
            b.setSelected(globalIndex == cPropIndex);
            globalPropButtons[globalIndex] = b;
            globalPropGroup.add(b);
            buttons[i] = b;
        }
        return buttons;
    }

    /**
     * Clears the entire drawing to white, resets drawing stream, redisplays UI.
     */
    private void clear() {
        // A fresh model has no dirty rectangle, so the image is filled white here directly rather
        // than copied from the model.
        model = new SketchModel();
        image = new BufferedImage(model.width, model.height, BufferedImage.TYPE_3BYTE_BGR);
        byte[] initialData = new byte[3 * model.width * model.height];
        Arrays.fill(initialData, (byte)0xFF);
        image.getRaster().setDataElements(0, 0, model.width, model.height, initialData);

        if(drawingPanel != null) {
            drawingPanel.repaint();
        }
        // Closes the previous recording first; opening the FileOutputStream then truncates
        // drawing.dat, so the saved strokes restart with the cleared canvas.
        dispose();
        try {
            dos = new DataOutputStream(new FileOutputStream(new File(FILE)));
        } catch (IOException e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Clicking the button opens a dialog with one 32x32 swatch per palette color; clicking a
     * swatch sets that mouse button's color and the button background at once, and the dialog
     * stays until dismissed. The new color applies to strokes started afterwards, since
     * createToolState reads it at press time.
     */
    private JButton createColorButton(final String name, final int button) {
        final JButton butt = new JButton(name);
        butt.setBackground(color(param.get(button).color));
        butt.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                //create color selection dialog
                JPanel choose = new JPanel();
                for(int i = 0; i < colors.length; i++) {
                    final int index = i;
                    final JButton cb = new JButton();
                    cb.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            param.get(button).color = colors[index];
                            butt.setBackground(color(colors[index]));
                        }
                    });
                    cb.setPreferredSize(new Dimension(32,32));
                    cb.setBackground(color(colors[i]));
                    choose.add(cb);
                }
                JOptionPane.showMessageDialog(butt, choose, "Choose color for " + name,
                        JOptionPane.PLAIN_MESSAGE);
            }
        });
        return butt;
    }

    /**
     * Returns a java.awt.Color instance with an RGB value matching the given byte array.
     * @param c  must be of the form [r,g,b] with 0 <= values <= 255.
     */
    private Color color(byte[] c) {
        return new Color(c[0] & 0xFF, c[1] & 0xFF, c[2] & 0xFF);
    }

    public Component getPanel() {
        return rootPanel;
    }

    /**
     * Uses the color of the button that started the stroke; strokeButton must already be set.
     */
    ToolEvent createToolState() {
        return new ToolEvent(param.get(strokeButton).color, 1);
    }

    /**
     * Reads the current property values on every event, so wheel changes during a drag take effect
     * mid-stroke and drawLine interpolates between them. Opacity is squared: a setting of 0.4
     * records 0.16.
     */
    PencilEvent createPencilState(MouseEvent e) {
        Params p = param.get(strokeButton);
        return new PencilEvent(e.getX(), e.getY(), p.size.value, Math.pow(p.opacity.value, 2), p.falloff.value);
    }

    /**
     * Writes the PencilEvent before drawing it so the file follows the same sequence the canvas
     * received; drawLine skips the stamp at previous, which was already drawn.
     */
    public void mouseDragged(MouseEvent e) {
        if(stroke != null) {
            PencilEvent pen = createPencilState(e);
            try {
                pen.write(dos);
            } catch (IOException e1) {
                e1.printStackTrace();
                System.exit(1);
            }
            draw(previous, pen);
            previous = pen;
        }
    }

    public void mouseMoved(MouseEvent e) {
    }

    public void mouseWheelMoved(MouseWheelEvent e) {
        DProp p = allProps[cPropIndex];
        // Example: Size at 10 with rotation -2 gives 12 before Calc.limit is applied with the
        // property's min and max; a positive rotation lowers the value.
        p.value = Calc.limit(p.value - p.increment * e.getWheelRotation(), p.min, p.max);
        // Button labels show the value, so the text is refreshed after each change.
        allPropButtons[cPropIndex].setText(p.toString());
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
        // Middle-click cycles the wheel target through all six properties, wrapping from 5 to 0.
        // setSelected fires no action event, so cPropIndex is set here rather than by the button's
        // listener.
        if(e.getButton() == MouseEvent.BUTTON2) {
            allPropButtons[cPropIndex].setSelected(false);
            cPropIndex = (cPropIndex + 1) % allProps.length;
            allPropButtons[cPropIndex].setSelected(true);
        } else if(stroke == null && param.containsKey(e.getButton())) {
            strokeButton = e.getButton();
            stroke = createToolState();
            try {
                // The ToolEvent must precede its PencilEvents; readStrokes rejects a pencil record
                // that comes first.
                stroke.write(dos);
            } catch (IOException e1) {
                e1.printStackTrace();
                System.exit(1);
            }
            PencilEvent pen = createPencilState(e);
            try {
                pen.write(dos);
            } catch (IOException e1) {
                e1.printStackTrace();
                System.exit(1);
            }
            // Using the same object as both ends makes drawLine draw the single opening stamp.
            draw(pen, pen);
            previous = pen;
        }
    }

    public void mouseReleased(MouseEvent e) {
        // Only the button that started the stroke ends it; previous is cleared so the next stroke
        // starts fresh.
        if(strokeButton == e.getButton()) {
            stroke = null;
            previous = null;
            strokeButton = MouseEvent.NOBUTTON;
        }
    }

    /**
     * Draws with the active stroke's tool and schedules a repaint, which copies the model's dirty
     * region into the image.
     */
    private void draw(PencilEvent pen0, PencilEvent pen1) {
        model.drawLine(stroke, pen0, pen1);
        drawingPanel.repaint();
    }
}
