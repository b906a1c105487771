/*
 * Provides the same CommonWindow operations on a NEWT GLWindow created on screen 0 of a newly
 * created default display. Icon file names are passed through a system property before the window
 * is created. Closing is detected twice: a destroy-notify action installed through reflection and
 * a windowDestroyed listener both set terminate, and the listener also runs the caller's
 * closeAction. Fullscreen requests are queued with window.invoke; they switch the main monitor's
 * mode and record that monitor in fullscreenMonitor so that disableFullscreenImmediately can put
 * back its original mode.
 */
package display;

import com.jogamp.newt.Display;
import com.jogamp.newt.MonitorDevice;
import com.jogamp.newt.MonitorMode;
import com.jogamp.newt.NewtFactory;
import com.jogamp.newt.Screen;
import com.jogamp.newt.event.WindowAdapter;
import com.jogamp.newt.event.WindowEvent;
import com.jogamp.newt.opengl.GLWindow;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLRunnable;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import jogamp.opengl.GLAutoDrawableBase;

public class CommonWindowNewt implements CommonWindow {
    protected int minSurfaceWidth;
    protected int minSurfaceHeight;
	protected final Display display;
	protected final Screen screen;
	/**
	 * The monitor whose mode setFullscreen may have changed; cleared when fullscreen is left, and
	 * not consulted by isFullscreen.
	 */
	protected MonitorDevice fullscreenMonitor = null;
	protected final GLWindow window;
	
	protected boolean terminate = false;
	
	public CommonWindowNewt(GLCapabilities caps, String bigIconFname, String smallIconFname, String title, int minSurfWidth, int minSurfHeight, final Runnable closeAction) {
		// Set before the display and window are created, with the small and big icon names joined
		// by a space.
		System.setProperty("newt.window.icons", smallIconFname+' '+bigIconFname);
		
        minSurfaceWidth = minSurfWidth;
        minSurfaceHeight = minSurfHeight;
        
		display = NewtFactory.createDisplay(null);
		screen = NewtFactory.createScreen(display, 0);
		window = GLWindow.create(screen, caps);
		window.setTitle(title);
		// Installed before the listener below, so terminate is already set when JOGL's default
		// destroy operation runs.
		installTerminationHook(window);

		window.addWindowListener(new WindowAdapter() {
			@Override
			public void windowDestroyed(WindowEvent e) {
				terminate = true;
				closeAction.run();
			}
			@Override
			public void windowResized(WindowEvent e) {
				// Enforces the minimum surface by growing only the dimension that is too small;
				// with a minimum of 800x600, a resize to 700x650 becomes 800x650 and the event is
				// consumed.
				if(window.getSurfaceWidth() < minSurfaceWidth ||
						window.getSurfaceHeight() < minSurfaceHeight) {
					window.setSurfaceSize(Math.max(minSurfaceWidth, window.getSurfaceWidth()), Math.max(minSurfaceHeight, window.getSurfaceHeight()));
					e.setConsumed(true);
				}
			}
		});
	}
	
	//Flags termination before running JOGL's default destroy-notify operation
	private void installTerminationHook(final GLWindow frame) {
		try {
            // Looks up the non-public defaultWindowDestroyNotifyOp on GLAutoDrawableBase; if the
            // lookup fails, the window keeps its default action and terminate is set only by
            // windowDestroyed.
            final Method defaultWindowDestroyNotifyOp = GLAutoDrawableBase.class.getDeclaredMethod("defaultWindowDestroyNotifyOp");
            defaultWindowDestroyNotifyOp.setAccessible(true);
	        frame.setWindowDestroyNotifyAction(new Runnable() {
                @Override
                public void run() {
                    try {
                    	terminate = true;
                        //Perform default closing operation
                        defaultWindowDestroyNotifyOp.invoke(frame);
                    } catch(Exception e) {
                        // If the default operation cannot be invoked, the process exits with
                        // status 1.
                        System.err.println("Serious problem in termination hook:");
                        e.printStackTrace();
                        System.err.println("Performing dirty shutdown");
                        System.exit(1);
                    }
                }
            });
		} catch(Exception e) {
			System.err.println("Could not install termination hook, continuing without it.");
			e.printStackTrace();
		}
	}
	
	@Override
	public void setPosition(int x, int y) {
		window.setPosition(x, y);
	}

	@Override
	public void setSurfaceSize(int width, int height) {
		window.setSurfaceSize(width, height);
	}

	@Override
	public int getX() {
	    return window.getX();
	}

	@Override
	public int getY() {
	    return window.getY();
	}

	@Override
	public int getWidth() {
	    return window.getWidth();
	}

	@Override
	public int getHeight() {
	    return window.getHeight();
	}
	
	@Override
	public void setVisible(boolean b) {
	    window.setVisible(b);
	}
	
	@Override
	public boolean isVisible() {
	    return window.isVisible();
	}

	@Override
	public void requestFocus() {
	    window.requestFocus();
	}
	
	@Override
	public void destroy() {
	    // The monitor's original mode is restored before the window is destroyed.
	    disableFullscreenImmediately();
		window.destroy();
	}
	
	@Override
	public GLAutoDrawable getCanvas() {
		return window;
	}
	
	@Override
	public boolean isCloseRequested() {
		return terminate;
	}
	
	@Override
	public int getScreenX() {
	    // Unlike the AWT version, the screen rectangle is the main monitor's viewport, so the
	    // origin can be nonzero.
	    return window.getMainMonitor().getViewport().getX();
	}

	@Override
	public int getScreenY() {
        return window.getMainMonitor().getViewport().getY();
    }

	@Override
	public int getScreenWidth() {
		return window.getMainMonitor().getViewport().getWidth();
	}

	@Override
	public int getScreenHeight() {
		return window.getMainMonitor().getViewport().getHeight();
	}
	
	protected boolean isBetterThan(MonitorMode candidate, MonitorMode cmp) {
        // Only a strictly higher bits-per-pixel wins, so on a tie the mode met first is kept.
        if(candidate.getSurfaceSize().getBitsPerPixel() > cmp.getSurfaceSize().getBitsPerPixel()) {
            return true;
        }
        return false;
	}
	
	protected HashMap<DisplayModeID, MonitorMode> getDisplayModeMap(MonitorDevice monitor) {
		HashMap<DisplayModeID, MonitorMode> modes = new HashMap<DisplayModeID, MonitorMode>();
		for(MonitorMode m : monitor.getSupportedModes()) {
			// Rotated modes are skipped, so every key maps to a rotation-0 mode.
			if(m.getRotation() != 0) {
				continue;
			}
			DisplayModeID key = new DisplayModeID(m);
			MonitorMode old = modes.get(key);
			//NOTE: prefer the larger bpp among duplicate modes
			if(old == null || isBetterThan(m, old)) {
				modes.put(key, m);
			}
		}
		return modes;
	}
    
	//NOTE: the monitor's original mode comes first
    @Override
    public DisplayModeID[] getDisplayModes() {
        MonitorDevice monitor = window.getMainMonitor();
		HashMap<DisplayModeID, MonitorMode> modes = getDisplayModeMap(monitor);
		ArrayList<DisplayModeID> enlist = new ArrayList<DisplayModeID>();
		// The monitor's original mode leads the list even while fullscreen has changed the current
		// mode; it is added even if no map key equals it.
		DisplayModeID def = new DisplayModeID(monitor.getOriginalMode());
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

    protected DisplayModeID getClosestMode(HashMap<DisplayModeID, MonitorMode> modes, DisplayModeID cmp) {
        // Smallest distanceTo among modes of at least 640x360, with ties going to the later key in
        // HashMap order; if none qualifies, a no-arg DisplayModeID is returned.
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

    protected boolean isSupported(HashMap<DisplayModeID, MonitorMode> modes, DisplayModeID mode) {
        if(mode.isNull() || modes.containsKey(mode)) {
            return true;
        }
        return false;
    }
    
	@Override
	public void setFullscreen(final DisplayModeID m) {
		// Queued without waiting for it to run, so the mode change happens after this call
		// returns.
		window.invoke(false, new GLRunnable() {
			@Override
			public boolean run(GLAutoDrawable drawable) {
			    DisplayModeID mode = m;
			    MonitorDevice monitor = window.getMainMonitor();
			    HashMap<DisplayModeID, MonitorMode> modes = getDisplayModeMap(monitor);
			    if(!isSupported(modes, mode)) {
	                //User is bad, use fallback
	                DisplayModeID newMode = getClosestMode(modes, mode);
	                System.out.println("Cannot use display mode "+mode+". Using "+newMode+" instead.");
	                mode = newMode;
	            }
			    MonitorMode targetMode = modes.get(mode);
			    // With no entry for the chosen id, the monitor's original mode becomes the target.
			    if(targetMode == null) {
			        targetMode = monitor.getOriginalMode();
			    }
			    // Fullscreen is entered only once, so a later call while fullscreen only changes
			    // the monitor mode.
			    if(!window.isFullscreen()) {
			         //Enter exclusive fullscreen mode
			        window.setFullscreen(Collections.singletonList(monitor));
			    }
			    // Recorded even when no mode change follows, so disableFullscreenImmediately
			    // always checks this monitor.
			    fullscreenMonitor = monitor;
			    if(!monitor.getCurrentMode().equals(targetMode)) {
			        monitor.setCurrentMode(targetMode);
			    }
			    return false;
			}
		});
	}

    @Override
    public void disableFullscreen() {
        window.invoke(false, new GLRunnable() {
            @Override
            public boolean run(GLAutoDrawable drawable) {
                disableFullscreenImmediately();
                return false;
            }
        });
    }

    private void disableFullscreenImmediately() {
        // The original mode is restored only when it differs from the current one, and before
        // leaving fullscreen.
        if(fullscreenMonitor != null && !fullscreenMonitor.getCurrentMode().equals(fullscreenMonitor.getOriginalMode())) {
            fullscreenMonitor.setCurrentMode(fullscreenMonitor.getOriginalMode());
        }
        fullscreenMonitor = null;
        if(window.isFullscreen()) {
            window.setFullscreen(false);
        }
    }
	
	@Override
	public boolean isFullscreen() {
		// Reads the window's own state, unlike the AWT version's saved-mode flag.
		return window.isFullscreen();
	}
}
