/*
 * Starts the game and owns its process-wide state. main records the arguments and checks a flag
 * file, then either opens the settings editor (handing it a StartAction that builds Main later) or
 * builds Main at once. The constructor loads settings, starts audio and a Jython loader thread,
 * and shows a loader image on the Swing thread. It then waits on a latch until that image has
 * painted, and on the Swing thread sets up OpenGL capabilities, game states and an AWT or NEWT
 * window, joins the loaders and shows the window. Public static fields carry this state to other
 * classes, and die saves settings, deletes the flag file and exits.
 */
package main;

import audio.Audio;

import com.jogamp.nativewindow.AbstractGraphicsDevice;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLProfile;

import display.CommonWindow;
import display.CommonWindowAwt;
import display.CommonWindowNewt;

import game.WorldEditor;
import game.esoteric.PythonScript;

import graphics.GFX;

import gui.CustomTheme;
import gui.SettingsEditor;

import io.IOH;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.metal.MetalTheme;

import mechanics.PonyData;

import menu.DemoScreen;
import menu.MenuMan;
import menu.MenuScreen;

import owg.shallowserializer.ShallowSerializer;

import settings.AudioMode;
import settings.AudioSettings;
import settings.GraphicsSettings;
import settings.WindowLibrary;
import settings.WindowSettings;

import util.V3D;

public class Main {
	//prevents errorhandler from running
	private static final String NO_ERROR_HANDLER_ARG = "noErrorHandler";
	//forces the settings editor to display after startup
	private static final String SHOW_SETTINGS_ARG = "showSettings";
	
	//flag file, used to detect that a previous game is still running or did not exit cleanly.
	private static final String GAME_RUNNING_FILE = "gamerunning.flag";
	
	public static enum GPU{
		UNDEFINED,
		AMD_ATI,
		NVIDIA,
		INTEL,
		OTHER;
	}
	
	/**
	 * Captured when Main is first initialized, in epoch milliseconds.
	 */
	public static final long SYSTEM_START_TIME = System.currentTimeMillis();
	/**
	 * Passed to Audio.init as its rate argument.
	 */
	public static int SPS = 30;
	
	public static final String TITLE = "Sulphur Nimbus";
	/**
	 * Only membership is tested, so argument order and duplicates are lost.
	 */
	public static HashSet<String> args;
	/**
	 * Both this and airResistance are null or zero until the constructor assigns them.
	 */
	public static V3D gravity;
	public static double airResistance;
	public static final double GROUND_FRICTION = 0.6;
	
	public static CommonWindow window;
	public static GLAutoDrawable canvas;
	public static JFrame loadFrame;
	/**
	 * Volatile so that threads other than the Swing thread, which writes it in showLoaderFrame,
	 * see the current reference.
	 */
	public static volatile BufferedImage loadImage;
	/**
	 * Counted down by the loader panel's paint; the constructor waits on it so the loader image is
	 * on screen before OpenGL setup starts.
	 */
	private static CountDownLatch loadFrameRenderedLatch;

	public static Main main;
	public static AbstractGraphicsDevice device;
	public static GLProfile profile;
	public static GLCapabilities caps;
	
	/**
	 * Starts as UNDEFINED and gpuInfo as "N/A".
	 */
	public static GPU gpuVendor = GPU.UNDEFINED;
	public static String gpuInfo = "N/A";
	
	public static WindowSettings winSettings;
	
	public static AudioSettings audioSettings;
	/**
	 * The writable copies are what die saves, while the plain fields keep the values read at
	 * startup.
	 */
	public static AudioSettings writableAudioSettings;
	
	public static GraphicsSettings gfxSettings;
	public static GraphicsSettings writableGFXSettings;
	
	public static final int MIN_SURFACE_WIDTH = 640, MIN_SURFACE_HEIGHT = 360;
	
	private static PonyData playerAppearance;
	
	/**
	 * Null until the constructor reads res/player.txt.
	 */
	public static PonyData getPlayerAppearance(){
		return playerAppearance;
	}
	
	/**
	 * Volatile because it is set on the Swing thread at the end of window setup and may be read
	 * from other threads.
	 */
	public static volatile boolean frameBuilt;
	
	public static void main(String[] args){
		Main.args = new HashSet<>(Arrays.asList(args));
		Runnable startAction = new StartAction();
		 
		// The flag exists only if an earlier run did not reach die, which deletes it. In that case
		// the settings editor opens with true and the existing flag is left in place.
		final File grf = new File(GAME_RUNNING_FILE);
		if(grf.exists()){
			SettingsEditor.showSettingsEditor(true, startAction);
			//return after opening settings editor
			//don't build main instance yet.
		}else{
			try{
				// A failure here is only logged and startup continues without the flag.
				grf.createNewFile();
			}catch(IOException e){
				System.err.println("Failed to create " + GAME_RUNNING_FILE);
				e.printStackTrace();
			}
			
			//open settings editor if requested
			if(Main.args.contains(SHOW_SETTINGS_ARG)){
				SettingsEditor.showSettingsEditor(false, startAction);
			}else{
				//build main instance
				new Main();
			}
		}
	}
	
	/**
	 * Runs on the main thread or on a StartThread started by StartAction.
	 */
	Main(){
		//install error handler when running from a jar, unless disabled
		if(!args.contains(NO_ERROR_HANDLER_ARG)
		&&(Main.class.getResource("Main.class").toString().startsWith("jar")
		 ||Main.class.getResource("Main.class").toString().startsWith("rsrc"))){
			System.setErr(new ErrorHandler().createStream());
		}
		//dump some basic info to stdout
		printBasicInfo(System.out);
		
		//load settings
		winSettings = WindowSettings.serializer.read("window.txt");
		
		audioSettings = AudioSettings.serializer.read("audio.txt");
		writableAudioSettings = AudioSettings.serializer.copy(audioSettings);
		
		gfxSettings = GraphicsSettings.serializer.read("graphics.txt");
		writableGFXSettings = GraphicsSettings.serializer.copy(gfxSettings);
		
		PlayerSettings ps = (PlayerSettings) new ShallowSerializer(PlayerSettings.class).read(new File("res/player.txt"));
		try{
			// Enum.valueOf throws IllegalArgumentException for a name with no matching constant;
			// that case falls back to SULPHUR.
			playerAppearance = PonyData.valueOf(PonyData.class, ps.adult);
		}catch(IllegalArgumentException e){
			System.err.println("No PonyData with the name \"" + ps.adult + "\": " + e.getMessage());
			playerAppearance = PonyData.SULPHUR;
		}
		
		loadFrameRenderedLatch = new CountDownLatch(1);
		// Queued to the Swing thread, so the theme and loader frame are set up while audio and
		// Jython initialize below.
		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				try{
					// Ten minutes is 600000 ms, which fits in an int.
					ToolTipManager.sharedInstance().setDismissDelay((int) TimeUnit.MINUTES.toMillis(10));
					MetalTheme theme = new CustomTheme(new FileInputStream("res/worldEditor.metaltheme"));
					MetalLookAndFeel.setCurrentTheme(theme);
					UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
					System.out.println("Metaltheme set successfully");
				}catch(Exception e){
					// A missing theme file is expected; either way the loader frame is still shown
					// afterwards.
					if(e instanceof FileNotFoundException){
						System.out.println("No metaltheme file, continuing.");
					}else{
						System.err.println("Unexpected error: ");
						e.printStackTrace();
					}
				}
				showLoaderFrame();
			}
		});
		
		gravity = new V3D(0, 0, -0.3);
		airResistance = 0.0007;
		
		final float oneMeter = 31.252155f;
		// The boolean is true only when the mode is OpenAL.
		Audio.init(audioSettings.mode == AudioMode.OpenAL, audioSettings.sampleRate, audioSettings.audioBuffer, SPS, oneMeter, new File("res/music/"));
		// Loads on background threads that Audio.waitForLoaderThreads joins later.
		Audio.loadDirAsync(new File("res/sounds"), null, 0);
		
		//initialize Jython in the background
		Thread jythonLoader = new Thread(){
			public void run(){
				PythonScript.init();
			}
		};
		
		System.out.println("Starting Jython loader thread");
		jythonLoader.start();
		
		try{
			// Waits without a timeout. If the loader frame fails, die exits the process rather
			// than leaving this wait blocked.
			loadFrameRenderedLatch.await();
			System.out.println("Initializing OpenGL");
			// Blocks this thread until all window setup has run on the Swing thread; anything
			// thrown inside arrives wrapped and reaches the catch below.
			SwingUtilities.invokeAndWait(new Runnable(){
				public void run(){
					GLProfile.initSingleton();
					System.out.println("Configuring window system");
					
					device = GLProfile.getDefaultDevice();
					profile = GLProfile.get(device,GLProfile.GL2);
					caps = new GLCapabilities(profile);
					
					// Multisampling is requested only without FBO: numSamples 4 with useFBO false
					// asks for 4 samples, while useFBO true asks for none.
					if(!gfxSettings.useFBO && gfxSettings.numSamples > 1){
						caps.setNumSamples(gfxSettings.numSamples);
						caps.setSampleBuffers(true);
					}
					caps.setStencilBits(8);
					caps.setDepthBits(24);
					caps.setAlphaBits(0);
					caps.setRedBits(8);
					caps.setGreenBits(8);
					caps.setBlueBits(8);
					caps.setDoubleBuffered(true);
					caps.setBackgroundOpaque(true);
					caps.setHardwareAccelerated(true);
					caps.setStereo(false);
					
					GameStateManager game = new GameStateManager();
					
					// Scene.me is pushed before the menu manager, whose spawner creates a
					// DemoScreen.
					GameStateManager.pushGameState(Scene.me);
					GameStateManager.pushGameState(new MenuMan(false, new MenuMan.MenuSpawner(){
						public MenuScreen<?> createMenu(MenuMan m){
							return new DemoScreen(m);
						}
					}));
					
					Runnable closeAction = new Runnable(){
						public void run(){
							die();
						}
					};

					// Swing selects the AWT window; any other library value selects NEWT.
					if(winSettings.windowLibrary == WindowLibrary.Swing){
						window = new CommonWindowAwt(caps, "res/iconBig.png", "res/iconSmall.png", TITLE, MIN_SURFACE_WIDTH, MIN_SURFACE_HEIGHT, closeAction);
					}else{
						window = new CommonWindowNewt(caps, "res/iconBig.png", "res/iconSmall.png", TITLE, MIN_SURFACE_WIDTH, MIN_SURFACE_HEIGHT, closeAction);
					}
					
					canvas = window.getCanvas();
					// Turns off JOGL's automatic swap after each display call.
					canvas.setAutoSwapBufferMode(false);
					canvas.addGLEventListener(game);
					
					System.out.println("Initializing IOH");
					IOH.init();
					
					// A daemon at minimum priority that sleeps Long.MAX_VALUE, so it never keeps
					// the JVM alive.
					Thread sleeper = new Thread(){
						public void run(){
							try{
								sleep(Long.MAX_VALUE);
							}catch(InterruptedException e){}
						}
					};
					sleeper.setPriority(Thread.MIN_PRIORITY);
					sleeper.setDaemon(true);
					sleeper.start();
					
					System.out.println("Joining sound loader thread");
					// Both joins happen before the loader frame is removed, so the loader image
					// stays up until sounds and Jython are ready.
					Audio.waitForLoaderThreads();
					
					System.out.println("Joining Jython loader thread");
					try{
						jythonLoader.join();
					}catch(InterruptedException e1){
						e1.printStackTrace();
					}
					
					// invokeLater because this code already runs on the Swing thread; the removal
					// runs after this runnable returns.
					SwingUtilities.invokeLater(new Runnable(){
						public void run(){
							destroyLoaderFrame();
						}
					});
					
					System.out.println("Displaying canvas");
					
					window.setSurfaceSize(winSettings.windowedWidth, winSettings.windowedHeight);
					window.setVisible(true);
					// Centers on screen: for a screen at x 0 and 1920 wide with a 1280-wide
					// window, x = 0 + 960 - 640 = 320.
					window.setPosition(window.getScreenX() + (window.getScreenWidth()/2) - (window.getWidth()/2),
								   window.getScreenY() + (window.getScreenHeight()/2) - (window.getHeight()/2));
					
					setFullScreen(winSettings.isFullscreen);
					window.requestFocus();
				
					//toggle on frameBuilt flag to show that the
					//game's default resources are initialized
					frameBuilt = true;
				}
			});
		}catch(Exception e1){
			e1.printStackTrace();
			// On failure the settings are not saved and the flag file stays, so the next launch
			// opens the settings editor. The process exits with code 1.
			JOptionPane.showMessageDialog(null,
					"Failed to initialize the game window:\n" + e1 + "\n\nExiting game.",
					"Startup error",
					JOptionPane.ERROR_MESSAGE);
			destroyLoaderFrame();
			Audio.dispose();
			System.exit(1);
		}

	}
	
	/**
	 * The null check and reset make a second call do nothing.
	 */
	public static void destroyLoaderFrame(){
		if(loadFrame != null){
			loadFrame.setVisible(false);
			loadFrame.dispose();
			loadFrame = null;
		}
	}
	
	private void showLoaderFrame(){
		try{
			loadFrame = new JFrame();
			loadFrame.setUndecorated(true);
			final File in = new File("res/in.png");
			if(!in.exists()){
				// fatalError shows a modal dialog and then calls die, which exits.
				fatalError("The loader image \"in.png\" was missing.\n" +
						    "Please make sure you have extracted the\n" +
				            "archive to your disk before running the game.\n\n" +
				            "Exiting game.", "Loader image missing");
				throw new IOException("Missing image file");
			}
			
			loadImage = ImageIO.read(in);
			// Any image type other than 4-byte ABGR is replaced by a converted copy.
			if(loadImage.getType() != BufferedImage.TYPE_4BYTE_ABGR){
				loadImage = GFX.make4ByteCopy(loadImage);
			}
			JPanel p = new JPanel(){
				private static final long serialVersionUID = 5167978730573709302L;

				@Override
				public void paintComponent(Graphics g){
					g.drawImage(loadImage, 0, 0, null);
					// The latch count is 1, so only the first paint releases the constructor;
					// later calls have no effect.
					loadFrameRenderedLatch.countDown();
				}
			};
			p.setPreferredSize(new Dimension(loadImage.getWidth(), loadImage.getHeight()));
			loadFrame.add(p);
			loadFrame.pack();
			loadFrame.setLocationRelativeTo(null);
			loadFrame.setVisible(true);
			
		}catch(IOException e){
			System.err.println("Loader Image Missing");
			// A missing or unreadable image ends the process through die.
			die();
		}
		
	}
	
	public static void fatalError(String message, String caption){
		JOptionPane.showMessageDialog(null, 
				message,
				caption,
				JOptionPane.ERROR_MESSAGE);
		// Returns only after the user dismisses the dialog.
		die();
	}

	/**
	 * Only destroys the window, on the Swing thread; it neither saves settings nor exits.
	 */
	public static void quit(){
		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				if(window != null && window.isVisible()){
					window.destroy();
				}
			}
		});
	}

	/**
	 * Saves controls and the writable settings copies, releases audio, deletes the flag file and
	 * exits with code 0.
	 */
	public static void die(){
		destroyLoaderFrame();
		if(window != null && window.isVisible()){
			window.destroy();
		}
		System.out.println("Writing settings to disk");
		IOH.controls.save();
		winSettings.save();
		writableAudioSettings.save();
		writableGFXSettings.save();
		Audio.dispose();
		
		//remove flag file showing the game is running
		new File(GAME_RUNNING_FILE).delete();
		
		System.out.println("System exit");
		System.exit(0);
	}

	public static void setFullScreen(boolean full){
		// Records the requested mode even when the window already matches; the window changes only
		// when its current state differs.
		winSettings.isFullscreen = full;
		if(window.isFullscreen() != full){
			if(full){
				window.setFullscreen(winSettings.fullscreenMode);
			}else{
				window.disableFullscreen();
			}
			// The world editor UI is repainted only while editing is enabled.
			if(WorldEditor.me != null && WorldEditor.me.isEditingEnabled()){
				WorldEditor.me.repaintUI();
			}
		}
	}

	public static void moveFrame(int dx,int dy){
		// Moves are ignored while fullscreen.
		if(!winSettings.isFullscreen){
			window.setPosition(window.getX() + dx, window.getY() + dy);
		}
	}
	
	@SuppressWarnings("unchecked")
	public static Vector<String> getLoadedLibraries(){
		try{
			// Reads ClassLoader's private loadedLibraryNames field by reflection; any failure is
			// rethrown as a RuntimeException.
			Field LIBRARIES = ClassLoader.class.getDeclaredField("loadedLibraryNames");
			LIBRARIES.setAccessible(true);
			Vector<String> libraries = (Vector<String>) LIBRARIES.get(Main.class.getClassLoader());
			return libraries;
		}catch(Exception e){ throw new RuntimeException(e); }
	}
	
	public static void printBasicInfo(PrintStream ps){
        ps.println("Java version: " + System.getProperty("java.version"));
        ps.println("OS name: " + System.getProperty("os.name"));
        ps.println("OS architecture: " + System.getProperty("os.arch"));
        ps.println("Number of cores: " + Runtime.getRuntime().availableProcessors());
        ps.println("Free memory: " + Runtime.getRuntime().freeMemory());
        ps.println("Maximum memory: " + Runtime.getRuntime().maxMemory());
        ps.println("Assertions are " + (Main.class.desiredAssertionStatus() ? "[on]" : "[off]"));
        // Printed from the HashSet, so the order may differ from the command line.
        ps.println("Application args: " + args);
	}
}
