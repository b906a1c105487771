/*
 * Closes the sketch UI's recording stream and its frame when the user closes the window, then
 * exits the JVM once the frame has closed.
 */
package mechanics.sketching;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

class FrameWindowListener extends WindowAdapter {
    private final SketchUI ui;
    private final JFrame frame;

    FrameWindowListener(SketchUI ui, JFrame frame) {
        this.ui = ui;
        this.frame = frame;
    }

    @Override
    public void windowClosing(WindowEvent e) {
        ui.dispose();
        frame.dispose();
    }

    @Override
    public void windowClosed(WindowEvent e) {
        System.exit(0);
    }
}
