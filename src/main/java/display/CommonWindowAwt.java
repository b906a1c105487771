/*
 * Wraps a JOGL GLCanvas in a Swing frame and exposes it through the CommonWindow operations:
 * position, size, visibility, close detection and fullscreen switching. The constructor builds the
 * canvas and frame and installs a close hook that sets terminate and then runs the caller's
 * closeAction once the frame is disposed. Fullscreen entry and exit run on the Swing event thread.
 * The first fullscreen request saves the device and its current mode in restoreFullscreen, and
 * whether that field is non-null is what marks the window as fullscreen. getDisplayModeMap reduces
 * the device's modes to one DisplayMode per DisplayModeID, which the mode listing and the fallback
 * search both use.
 */
package display;

import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.awt.GLCanvas;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import util.Pair;

public class CommonWindowAwt implements CommonWindow {
    protected final Toolkit toolkit;
    protected final BogusFrame frame;
    protected final GLCanvas canvas;
    
    /**
     * Set only by the first setFullscreen and cleared by disableFullscreenImmediately, so
     * switching between several fullscreen modes still restores the mode that was active before
     * any of them.
     */
    protected Pair<GraphicsDevice, DisplayMode> restoreFullscreen = null;
    
    protected int minSurfaceWidth;
    protected int minSurfaceHeight;
    
    /**
     * Set in windowClosing and read back through isCloseRequested.
     */
    protected boolean terminate = false;
    
	public CommonWindowAwt(GLCapabilities caps, String bigIconFname, String smallIconFname, String title, int minSurfWidth, int minSurfHeight, final Runnable closeAction) {
        this.minSurfaceWidth = minSurfWidth;
        this.minSurfaceHeight = minSurfHeight;
        
        toolkit = Toolkit.getDefaultToolkit();
        
        BufferedImage bigIcon = null, smallIcon = null;
        // A failed read is only printed, so an icon that could not be loaded reaches BogusFrame as
        // null; if only the small icon fails, the big one is still kept.
        try {
            bigIcon = ImageIO.read(new File(bigIconFname));
            smallIcon = ImageIO.read(new File(smallIconFname));
        } catch(IOException e) {
            e.printStackTrace();
        }
        canvas = new GLCanvas(caps);
        //Make the mouse cursor invisible
        canvas.setCursor(toolkit.createCustomCursor(new BufferedImage(1, 1, BufferedImage.TYPE_4BYTE_ABGR), new Point(), "No Cursor"));
        // Minimum and preferred size are both the minimum surface, so the pack below sizes the
        // frame to hold exactly that surface.
        canvas.setMinimumSize(new Dimension(minSurfaceWidth, minSurfaceHeight));
        canvas.setPreferredSize(new Dimension(minSurfaceWidth, minSurfaceHeight));
        
        JPanel contentPanel = new JPanel(new BorderLayout());
        contentPanel.add(canvas, BorderLayout.CENTER);
        frame = new BogusFrame(bigIcon, smallIcon, title, contentPanel);
        frame.pack();
        // After pack the frame size includes its decorations, so this minimum keeps the user from
        // shrinking the canvas below the minimum surface.
        frame.setMinimumSize(frame.getSize());
        
        //Install window close hook
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        // Because of DO_NOTHING_ON_CLOSE, closing goes only through this listener: windowClosing
        // flags terminate and disposes the frame, and disposal leads to windowClosed, where
        // closeAction runs.
        frame.addWindowListener(new WindowAdapter() {
        	@Override
        	public void windowClosing(WindowEvent e) {
        		terminate = true;
        		frame.dispose();
        	}
        	@Override
        	public void windowClosed(WindowEvent e) {
        		closeAction.run();
        	}
        });
	}
	
	@Override
	public void setPosition(int x, int y) {
	    frame.setLocation(x, y);
	}
	
	@Override
	public void setSurfaceSize(int width, int height) {
		canvas.setPreferredSize(new Dimension(width, height));
		// pack recomputes the frame size from the new preferred canvas size, so the width and
		// height given here apply to the surface, not to the frame.
		frame.pack();
	}
	
	@Override
	public int getX() {
	    return frame.getX();
	}

	@Override
	public int getY() {
	    return frame.getY();
	}

	@Override
	public int getWidth() {
	    return frame.getWidth();
	}

	@Override
	public int getHeight() {
	    return frame.getHeight();
	}
	
	@Override
	public void setVisible(boolean b) {
	    frame.setVisible(b);
	}
	
	@Override
	public boolean isVisible() {
	    return frame.isVisible();
	}

	@Override
	public void requestFocus() {
	    frame.requestFocus();
	}
	
	@Override
	public void destroy() {
		// The display mode is restored before the frame is hidden and disposed; this runs on the
		// caller's thread, not through invokeLater.
		disableFullscreenImmediately();
		frame.setVisible(false);
		frame.dispose();
	}
	
	public BogusFrame getFrame() {
	    return frame;
	}
	
	@Override
	public GLAutoDrawable getCanvas() {
		return canvas;
	}
	
	@Override
	public boolean isCloseRequested() {
		return terminate;
	}
		
	@Override
	public int getScreenX() {
	    // Screen origin is always reported as 0,0, and the size below comes from the toolkit's
	    // screen size.
	    return 0;
	}

    @Override
    public int getScreenY() {
        return 0;
    }

	@Override
	public int getScreenWidth() {
	    return toolkit.getScreenSize().width;
	}

	@Override
	public int getScreenHeight() {
		return toolkit.getScreenSize().height;
	}
	

    protected boolean isBetterThan(DisplayMode candidate, DisplayMode cmp) {
        // prefer the larger bit depth, treating multi-depth modes as 24-bit
        int candidateBitDepth = candidate.getBitDepth();
        if(candidateBitDepth == DisplayMode.BIT_DEPTH_MULTI) {
            candidateBitDepth = 24;
        }
        int cmpBitDepth = cmp.getBitDepth();
        if(cmpBitDepth == DisplayMode.BIT_DEPTH_MULTI) {
            cmpBitDepth = 24;
        }
        // Only a strictly larger depth wins, so on a tie the mode seen first is kept; for example
        // 32 against a multi-depth mode (counted as 24) wins, while multi-depth against 24 does
        // not.
        if(candidateBitDepth > cmpBitDepth) {
            return true;
        }
        return false;
    }
    
    protected HashMap<DisplayModeID, DisplayMode> getDisplayModeMap(GraphicsDevice monitor) {
        HashMap<DisplayModeID, DisplayMode> modes = new HashMap<DisplayModeID, DisplayMode>();
        // Modes whose DisplayModeID keys are equal collapse into one entry, keeping the one
        // isBetterThan prefers.
        for(DisplayMode m : monitor.getDisplayModes()) {
            DisplayModeID key = new DisplayModeID(m);
            DisplayMode old = modes.get(key);
            if(old == null || isBetterThan(m, old)) {
                modes.put(key, m);
            }
        }
        return modes;
    }
	
	//NOTE: the current (or pre-fullscreen) mode comes first
    @Override
    public DisplayModeID[] getDisplayModes() {
        GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        HashMap<DisplayModeID, DisplayMode> modes = getDisplayModeMap(device);
        ArrayList<DisplayModeID> enlist = new ArrayList<DisplayModeID>();
        DisplayModeID def;
        // While fullscreen, the device's current mode may be the chosen fullscreen mode, so the
        // saved pre-fullscreen mode is listed first instead; the remaining keys follow HashMap
        // iteration order.
        if(restoreFullscreen != null) {
            def = new DisplayModeID(restoreFullscreen.b);
        } else {
            def = new DisplayModeID(device.getDisplayMode());
        }
        // The first entry is added whether or not the map contains it, and it is left out of the
        // loop below so it appears only once.
        enlist.add(def);
        for(DisplayModeID k : modes.keySet()) {
            if(!k.equals(def)) {
                enlist.add(k);
            }
        }
        DisplayModeID[] r = new DisplayModeID[enlist.size()];
        enlist.toArray(r);
        return r;
    }
    
    protected DisplayModeID getClosestMode(HashMap<DisplayModeID, DisplayMode> modes, DisplayModeID cmp) {
        // Picks the key with the smallest distanceTo among modes of at least 640x360; because the
        // test is <=, a tie goes to the key met later in HashMap order. If no key qualifies, a
        // DisplayModeID from its no-arg constructor is returned.
        int distance = Integer.MAX_VALUE;
        DisplayModeID best = null;
        for(DisplayModeID id : modes.keySet()) {
            //NOTE: don't consider absurdly low resolutions
            if(id.width < 640 || id.height < 360) {
                continue;
            }
            int d = id.distanceTo(cmp);
            if(d <= distance) {
                best = id;
                distance = d;
            }
        }
        if(best == null) {
            return new DisplayModeID();
        }
        return best;
    }
    
    protected boolean isSupported(HashMap<DisplayModeID, DisplayMode> modes, DisplayModeID mode) {
        // A mode for which isNull holds counts as supported, so it skips the fallback search in
        // setFullscreen.
        if(mode.isNull() || modes.containsKey(mode)) {
            return true;
        }
        return false;
    }

	@Override
	public void setFullscreen(final DisplayModeID displayMode) {
	    // The work is queued on the event dispatch thread, so isFullscreen stays false until this
	    // task has run.
	    SwingUtilities.invokeLater(new Runnable() {
	        @Override
	        public void run() {
	            DisplayModeID mode = displayMode;
                GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
                HashMap<DisplayModeID, DisplayMode> modes = getDisplayModeMap(device);
                if(!isSupported(modes, mode)) {
	                //User is bad, use fallback
	                DisplayModeID newMode = getClosestMode(modes, mode);
	                System.out.println("Cannot use display mode "+mode+". Using "+newMode+" instead.");
	                mode = newMode;
	            }
	            // Saving only when nothing is stored yet keeps the original mode across repeated
	            // fullscreen calls.
	            if(restoreFullscreen == null) {
	                restoreFullscreen = new Pair<GraphicsDevice, DisplayMode>(device, device.getDisplayMode());
	            }
	            // When the map holds no DisplayMode for the chosen id, the saved original mode is
	            // used, which leads to the borderless maximized path below.
	            DisplayMode m = modes.get(mode);
	            if(m == null) {
	                m = restoreFullscreen.b;
	            }
	            frame.setBordered(false);
                // A target equal to the saved original mode, or a device without exclusive
                // fullscreen, gives a borderless maximized window, releasing exclusive fullscreen
                // first if this frame holds it; otherwise the frame enters exclusive fullscreen.
                if(m.equals(restoreFullscreen.b) 
                        || !device.isFullScreenSupported()) {
                    if(device.getFullScreenWindow() == frame) {
                        device.setFullScreenWindow(null);
                    }
                    frame.setExtendedState(JFrame.MAXIMIZED_BOTH);                  
                } else {
                    //Enter exclusive fullscreen mode
                    frame.setExtendedState(JFrame.NORMAL);
                    device.setFullScreenWindow(frame);
                }
                // The mode is set only when it differs; for example, returning from an exclusive
                // 1280x720 mode to the saved original resets the device here. A refused change is
                // only printed, and the window keeps the state chosen above.
                try {
                    if(!m.equals(device.getDisplayMode())) {
                        device.setDisplayMode(m);
                    }
                } catch(UnsupportedOperationException e) {
                    e.printStackTrace();
                }
	        }
	    });
	}

    @Override
    public void disableFullscreen() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                disableFullscreenImmediately();
            }
        });
    }

    private void disableFullscreenImmediately() {
        // Does nothing when no fullscreen request has run.
        if(restoreFullscreen == null) {
            return;
        }
        try {
            // The mode is restored first, then the frame leaves exclusive fullscreen if it holds
            // it, or otherwise leaves the maximized state.
            if(!restoreFullscreen.b.equals(restoreFullscreen.a.getDisplayMode())) {
                restoreFullscreen.a.setDisplayMode(restoreFullscreen.b);
            }
        } catch(UnsupportedOperationException e) {
            e.printStackTrace();
        }
        if(!restoreFullscreen.a.isFullScreenSupported() || restoreFullscreen.a.getFullScreenWindow() != frame) {
            frame.setExtendedState(JFrame.NORMAL);
        } else {
            restoreFullscreen.a.setFullScreenWindow(null);
        }
        // Clearing the saved pair makes isFullscreen false and lets the next setFullscreen record
        // the then-current mode afresh.
        restoreFullscreen = null;
        frame.setBordered(true);
    }
	
	@Override
	public boolean isFullscreen() {
		return (restoreFullscreen != null);
	}
}
