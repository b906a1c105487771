/*
 * Drives the game as a JOGL GLEventListener: it sets up GL and a loading-screen texture in init.
 * On each display call it runs fixed-length simulation steps against a variable-rate game clock
 * and renders the top game state with an interpolation factor. Game states live on a stack, and
 * push and pop requests are queued and applied only at the start of the next step. Each push saves
 * the GL attributes and the audio and mouse settings, and the matching pop restores them. A state
 * is initialized lazily when it first ends up on top, tracked by the boolean half of its stack
 * pair, and only initialized states receive resize and dispose calls.
 */
package main;

import audio.Audio;
import audio.util.SharedLoopManager;

import com.jogamp.opengl.DebugGL2;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLEventListener;

import graphics.BlendMode;
import graphics.GFX;
import graphics.Tex;

import io.IOH;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;

import mechanics.books.BookCollection;

import util.Calc;
import util.Compass;
import util.Pair;
import util.V3D;

import static com.jogamp.opengl.GL2.*;

public class GameStateManager implements GLEventListener {
    /**
     * Deferred stack mutation: instances are queued by pushGameState and popGameState and executed
     * in order inside step.
     */
    private static abstract class StackOp {
        abstract void exec();
        private static final class Push extends StackOp {
            final GameState operand;
            public Push(GameState operand) {
                this.operand = operand;
            }
            /**
             * Pushes the state as not yet initialized, then saves every GL attribute and the
             * current volume, frequency and relative-mouse mode before resetting both to defaults,
             * so the new state starts from a known baseline.
             */
            @Override void exec() {
                GameStateManager.stack.push(new Pair<>(operand, false));
                GFX.gl.glPushAttrib(GL_ALL_ATTRIB_BITS);
                GFX.loadDefaults();
                miscState.push(new MiscellaneousSettings());
                MiscellaneousSettings.loadDefaults();
            }
            @Override public String toString() {
                return "Push " + operand;
            }
        }
        private static final class Pop extends StackOp {
            private Pop() {
            }
            /**
             * Undoes Push in reverse order: it restores the saved settings, pops the GL attribute
             * stack, then disposes the removed state only if it had been initialized. Popping an
             * empty java.util.Stack throws EmptyStackException.
             */
            @Override void exec() {
                miscState.pop().instate();
                GFX.gl.glPopAttrib();
                Pair<GameState, Boolean> g = stack.pop();
                if (g.b)
                    g.a.dispose();
            }
            @Override public String toString() {
                return "Pop";
            }
        }
    }
    /**
     * Snapshot of the audio and mouse settings taken at construction; instate writes them back.
     */
    private static class MiscellaneousSettings {
        private final float globalVolume;
        private final float globalFrequency;
        private final boolean useRelativeMouse = IOH.isRelativeMouse();
        public MiscellaneousSettings() {
            globalVolume = Audio.instance.getGlobalVolume();
            globalFrequency = Audio.instance.getGlobalFrequency();
        }
        public void instate() {
            IOH.setRelativeMouse(useRelativeMouse, false);
            Audio.instance.setGlobalVolume(globalVolume);
            Audio.instance.setGlobalFrequency(globalFrequency);
        }
        public static void loadDefaults() {
            IOH.setRelativeMouse(false, false); // TODO: release mouse for this instead.
        }
    }

    /**
     * Long.MIN_VALUE keeps the first throttle test in loadingScreen false, so the first call
     * always draws.
     */
    private static long lastLoadingScreenUpdate = Long.MIN_VALUE;
    private static int lastSPSCount = 0;
    /**
     * These counters measure steps per second in game-clock milliseconds, not wall time.
     */
    private static long lastStepCountTime = AwesomeAnimator.timeStamp();
    private static int stepCounter = 0;

    private static Queue<StackOp> ops = new LinkedList<>();
    /**
     * Pair.b records whether init has already been called on state a.
     */
    private static Stack<Pair<GameState, Boolean>> stack = new Stack<>();
    /**
     * Grows and shrinks in lockstep with stack, one snapshot per Push.
     */
    private static Stack<MiscellaneousSettings> miscState = new Stack<>();

    /**
     * Stays false until the first display after Main.frameBuilt; until then display only performs
     * one-time loading.
     */
    private static boolean initd = false;

    /**
     * Game time in milliseconds, advanced by whole ticks; null until the first step has run.
     */
    private static Long vbrGameClock = null;
    private static Tex loadTexture;
    private static String lastLoadingString;

    public static AwesomeAnimator anim;

    @Override public void init(GLAutoDrawable drawable) {
        System.out.println("Init");
        final GL2 gl_ = (GL2) drawable.getGL();
        final GL2 gl;
        // DebugGL2 checks the GL error state after each call when GFX.DEBUG is set.
        if (GFX.DEBUG)
            gl = new DebugGL2((GL2) gl_);
        else
            gl = gl_;
        new GFX(gl);
        {
            String vendor = gl.glGetString(GL2.GL_VENDOR);
            StringBuilder sinfo = new StringBuilder();
            int[] iinfo = new int[2];
            gl.glGetIntegerv(GL2.GL_MAJOR_VERSION, iinfo, 0);
            gl.glGetIntegerv(GL2.GL_MINOR_VERSION, iinfo, 1);
            sinfo.append("GL Version " + iinfo[0] + "." + iinfo[1]);
            sinfo.append('\n');
            sinfo.append("GPU Vendor: " + vendor);
            sinfo.append('\n');
            sinfo.append("GPU Name: " + gl.glGetString(GL2.GL_RENDERER));
            sinfo.append('\n');
            sinfo.append("GLSL version: " + gl.glGetString(GL2.GL_SHADING_LANGUAGE_VERSION));
            Main.gpuInfo = sinfo.toString();
            sinfo = null;

            vendor = vendor.toLowerCase();
            if (vendor.contains("intel")) {
                Main.gpuVendor = Main.GPU.INTEL;
            } else if (vendor.contains("nvidia")) {
                Main.gpuVendor = Main.GPU.NVIDIA;
            } else if (vendor.contains("ati") || vendor.contains("amd")) {
                Main.gpuVendor = Main.GPU.AMD_ATI;
            } else {
                Main.gpuVendor = Main.GPU.OTHER;
            }
            System.out.println("GPU vendor: " + Main.gpuVendor);
        }
        // Uploads Main.loadImage as an RGBA8 texture with nearest filtering and edge clamping. The
        // byte array holds four bytes per pixel to match the GL_RGBA / GL_UNSIGNED_BYTE upload.
        int[] textureIds = new int[1];
        gl.glGenTextures(1, textureIds, 0);
        gl.glBindTexture(GL2.GL_TEXTURE_2D, textureIds[0]);
        gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP_TO_EDGE);
        gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP_TO_EDGE);
        gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_NEAREST);
        gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_NEAREST);
        byte[] loadImagePixels;
        {
            loadImagePixels = new byte[Main.loadImage.getWidth() * Main.loadImage.getHeight() * 4];
            Main.loadImage.getRaster().getDataElements(0, 0, Main.loadImage.getWidth(), Main.loadImage.getHeight(), loadImagePixels);
        }
        gl.glTexImage2D(GL2.GL_TEXTURE_2D, 0, GL2.GL_RGBA8, Main.loadImage.getWidth(), Main.loadImage.getHeight(), 0, GL2.GL_RGBA, GL2.GL_UNSIGNED_BYTE, ByteBuffer.wrap(loadImagePixels));
        loadImagePixels = null;
        loadTexture = new Tex("loadTexture", textureIds, GL2.GL_TEXTURE_2D, Main.loadImage.getWidth(), Main.loadImage.getHeight(), 1);
        // loadTexture has to exist before this first loadingScreen call.
        GameStateManager.loadingScreen(0.0, "Initializing Framework", true);
        if (Main.loadImage != null) {
            Main.loadImage.flush();
            Main.loadImage = null;
        }
        if ((!gl.isNPOTTextureAvailable() || !gl.isExtensionAvailable("GL_ARB_texture_non_power_of_two"))
            && Main.gfxSettings.npots)
        {
            System.err.println("Non-Power-Of-Two textures not supported by driver. Textures may be missing.");
        }
        if (!gl.isExtensionAvailable("GL_ARB_vertex_buffer_object")
            && Main.gfxSettings.useVBO)
        {
            System.err.println("Vertex Buffer Objects not supported by driver. Program will likely crash.");
        }
        // The animator is what calls display repeatedly from here on.
        GameStateManager.restartAnimator();
    }

    @Override public void display(GLAutoDrawable drawable) {
        {
            int error;
            // glGetError reports one flag per call, so it is looped until the queue is empty.
            while ((error = GFX.gl.glGetError()) != GL.GL_NO_ERROR) {
                System.err.println("Uncaught OpenGL Error:");
                System.err.println(GFX.glu.gluErrorString(error));
                System.err.println("Please run the game in debug mode for more information.");
            }
        }
        if (initd) {
            final long animTime = anim.getTargetTimestamp();
            // Tick length shrinks or grows with the top state's timeMod; for example, with SPS 60
            // and timeMod 1 it is 1000/60 truncated to 16 ms, and with timeMod 0.5 it becomes 33
            // ms, so steps come half as often.
            final int tickMs = (int) (1000f / (Main.SPS * getTimeMod()));
            try {
                // On the first frame, one step runs at once (applying any queued pushes) and the
                // clock is synced to the animator.
                if (vbrGameClock == null) {
                    step();
                    vbrGameClock = animTime;
                }
                // never try to catch up on more than 160 ms of game time
                final long minTime = animTime - 160;
                // Caps the backlog: with animTime 5000 and clock 4500, the clock jumps to 4840, so
                // a 16 ms tick runs at most 10 steps this frame.
                if (vbrGameClock < minTime)
                    vbrGameClock = minTime;
                long dt = animTime - vbrGameClock;
                // Any remainder below tickMs carries over to the next frame, because the clock
                // only advances in whole ticks.
                while (dt >= tickMs) {
                    dt -= tickMs;
                    vbrGameClock += tickMs;
                    step();

                    stepCounter++;
                    if (vbrGameClock > lastStepCountTime + 1000) {
                        // Integer arithmetic, for example 60 steps over 1008 ms gives 1000*60/1008
                        // = 59.
                        lastSPSCount = (int) (1000 * stepCounter / (vbrGameClock - lastStepCountTime));
                        stepCounter = 0;
                        lastStepCountTime = vbrGameClock;
                    }
                }
            } catch (Exception e) {
                System.err.println("Error in step: ");
                e.printStackTrace();
            }
            try {
                final float interp;
                // When frames outnumber steps, interp is the fraction of a tick elapsed since the
                // last step, clamped to [0,1]; 8 ms into a 16 ms tick gives 0.5. Otherwise each
                // frame renders the latest step as is.
                if (Main.gfxSettings.maxFPS > Main.SPS) {
                    interp = Calc.limit((float)(AwesomeAnimator.timeStamp() - vbrGameClock)/tickMs, 0.0f, 1.0f);
                } else {
                    interp = 1.0f;
                }
                // Skips rendering while the surface has zero size or no state is on the stack.
                if (Main.canvas.getSurfaceWidth() > 0 && Main.canvas.getSurfaceHeight() > 0 && !stack.isEmpty()) {
                    stack.peek().a.render(interp);
                }
            } catch (Exception err) {
                System.err.println("Error in render: ");
                err.printStackTrace();
            }

            // retry a failed buffer swap twice before giving up
            for (int attempt = 1, i = 2;  i >= 0; i--) {
                try {
                    drawable.swapBuffers();
                    break;
                } catch (RuntimeException e) {
                    if (i == 0) throw e;
                    System.err.println("Warning: Caught " + e + " during swapBuffers() on attempt " + attempt);
                    attempt++;
                }
            }
        } else if (Main.frameBuilt) {
            // One-time loading on the first display after the frame is built; this frame neither
            // steps nor renders.
            GFX.loadTextures();
            initd = true;
            IOH.initd();
            BookCollection.scanForBooks(new File("res/books"));
            BookCollection.generateAndLoadPreviews(GFX.gl, "Bestiary");
        }
    }

    /**
     * Takes effect at the next step, so getCurrent keeps returning the old top until then.
     */
    public static void pushGameState(GameState newState) {
        ops.add(new StackOp.Push(newState));
    }
    public static void popGameState() {
        ops.add(new StackOp.Pop());
    }
    public static boolean isStackOpsEmpty() {
        return ops.isEmpty();
    }

    /**
     * The top state's timeMod scales both the tick length and the global audio frequency.
     */
    private float getTimeMod() {
        if (stack.isEmpty())
            return 1.0f;
        else
            return stack.peek().a.timeMod();
    }
    private void step() {
        // The whole queue is applied in one batch, and only the resulting top is initialized
        // (once) and instated. A state pushed and popped in the same batch never runs init, and
        // peek throws if the batch leaves the stack empty.
        if (!ops.isEmpty()) {
            System.out.print("Game State Changing: ");
            StackOp op;
            while ((op = ops.poll()) != null) {
                System.out.print(op + " ");
                op.exec();
            }
            System.out.println();
            Pair<GameState, Boolean> g = stack.peek();
            if (!g.b) {
                g.a.init();
                g.b = true;
            }
            g.a.instate();
        }
        GFX.step();
        Audio.instance.setGlobalFrequency(getTimeMod());
        Audio.step();
        SharedLoopManager.me.step();
        // Key queries below, and the top state's step, all run between beginStep and endStep.
        IOH.beginStep();
        // Alt+F4 quits, F4 alone toggles fullscreen
        if (IOH.checkKeyPressed(KeyEvent.VK_F4)) {
            if (IOH.checkKey(KeyEvent.VK_ALT)) {
                Main.quit();
            } else {
                Main.setFullScreen(!Main.winSettings.isFullscreen);
            }
        }
        if (IOH.checkKeyReleased(KeyEvent.VK_F6)) {
            IOH.controls.invertCameraY.value = !IOH.controls.invertCameraY.value;
            IOH.controls.invertFlightY.value = !IOH.controls.invertFlightY.value;
        }
        if (IOH.checkKeyReleased(KeyEvent.VK_F5)) {
            // Flips between 0 and 1; any other value becomes its complement, for example 0.3
            // becomes 0.7.
            Main.writableAudioSettings.musicVolume = 1.0f - Main.writableAudioSettings.musicVolume;
            System.out.println("Music volume toggled to " + Main.writableAudioSettings.musicVolume);
        }
        if (!stack.isEmpty())
            stack.peek().a.step();
        IOH.endStep();
        // Evaluated only when assertions are enabled.
        assert V3D.testStandardVectors();
    }

    @Override public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
        // Only the windowed size is stored, so leaving fullscreen can restore it.
        if (!Main.winSettings.isFullscreen) {
            Main.winSettings.windowedWidth = width;
            Main.winSettings.windowedHeight = height;
        }
        // Every initialized state on the stack is notified, not just the top one.
        for (Pair<GameState, Boolean> g : stack) {
            if (g.b)
                g.a.canvasResized();
        }
        IOH.windowResized();
    }

    @Override public void dispose(GLAutoDrawable drawable) {
        System.out.println("GameStateManager is performing a clean shutdown.");
        // Stopping the animator first keeps display from running during teardown.
        if (anim != null && anim.isStarted()) {
            System.out.println("Stopping animator");
            anim.stop();
        }
        if (stack.isEmpty())
            return;
        System.out.println("Game State disposing...");
        // Only states that were initialized are disposed.
        for (Pair<GameState, Boolean> g : stack) {
            if (g.b)
                g.a.dispose();
        }
        stack.clear();
        ops.clear();
    }

    public static void restartAnimator() {
        if (anim != null) {
            if (anim.isAnimating())
                anim.stop();
            anim.remove(Main.canvas);
        }
        // maxFPS is clamped to at least 1.
        anim = new AwesomeAnimator(Main.canvas, false, Math.max(Main.gfxSettings.maxFPS, 1));
        anim.start();
    }

    public static int getLastSPS() {
        return lastSPSCount;
    }

    public static GameState getCurrent() {
        return stack.isEmpty()? null: stack.peek().a;
    }
    /**
     * Compares by reference, not with equals.
     */
    public static boolean isCurrent(GameState state) {
        if (!stack.isEmpty() && stack.peek().a == state)
            return true;
        return false;
    }
    public static float getLastFPS() {
        return anim.getLastFPS();
    }

    public static void loadingScreen(double fraction, String text, boolean forceRefresh) {
        // Checking for a close request here lets a long load be aborted between progress updates.
        if (Main.window.isCloseRequested())
            Main.die();

        // Skips the redraw only if under 33 ms have passed and the text is unchanged; new text
        // always redraws, as does forceRefresh.
        if (!forceRefresh && System.currentTimeMillis() < lastLoadingScreenUpdate + 33 && text.equals(lastLoadingString)) // 17 is 60 Hz, 33 is 30 Hz
            return;

        lastLoadingString = text;

        final GL2 gl = GFX.gl;
        gl.glPushAttrib(GL_ALL_ATTRIB_BITS);
        GFX.loadDefaults();

        int w = Main.canvas.getSurfaceWidth(), h = Main.canvas.getSurfaceHeight();
        gl.glViewport(0, 0, w, h);
        gl.glMatrixMode(GL_PROJECTION);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glOrthof(0, w, h, 0, -1, 1);
        gl.glMatrixMode(GL_MODELVIEW);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glMatrixMode(GL_TEXTURE);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        // Scales texture coordinates about the centre by surface size over texture size. On an
        // 800-pixel-wide surface with a 400-texel image, u spans -0.5 to 1.5, so the image appears
        // at native size and centred, with edge clamping filling the border.
        gl.glTranslatef(0.5f, 0.5f, 0.0f);
        gl.glScalef((float)w / loadTexture.width, (float)h / loadTexture.height, 1);
        gl.glTranslatef(-0.5f, -0.5f, 0.0f);
        loadTexture.enable(0);
        gl.glColor3f(1,1,1);
        gl.glBegin(GL_TRIANGLE_STRIP);
            gl.glTexCoord2f(0.0f, 1.0f);  gl.glVertex2f(0, h);
            gl.glTexCoord2f(1.0f, 1.0f);  gl.glVertex2f(w, h);
            gl.glTexCoord2f(0.0f, 0.0f);  gl.glVertex2f(0, 0);
            gl.glTexCoord2f(1.0f, 0.0f);  gl.glVertex2f(w, 0);
        gl.glEnd();
        loadTexture.disable();
        // Pops the texture matrix, then switches back to modelview for the progress bar quads.
        gl.glPopMatrix();
        gl.glMatrixMode(GL_MODELVIEW);
        // The bar is 2r = 32 pixels tall and centred at h-24, spanning from h-40 to h-8.
        int r = 16, y = h - r - 8;
        gl.glEnable(GL_BLEND);
        BlendMode.NORMAL.set();
        gl.glColor4f(0.0f, 0.0f, 0.0f, 0.33f);
        gl.glBegin(GL_TRIANGLE_STRIP);
            gl.glVertex2d(     0, y-r);
            gl.glVertex2d(     0, y+r);
            gl.glVertex2d(     w, y-r);
            gl.glVertex2d(     w, y+r);
        gl.glEnd();

        gl.glColor4f(0.0f, 1.0f, 1.0f, 0.67f);
        gl.glBegin(GL_TRIANGLE_STRIP);
            gl.glVertex2d(     0, y-r);
            gl.glVertex2d(     0, y+r);
            // The fill width follows fraction: 0.25 on an 800-pixel surface fills 200 pixels.
            gl.glVertex2d(w * fraction, y-r);
            gl.glVertex2d(w * fraction, y+r);
        gl.glEnd();

        gl.glColor3f(1, 1, 1);
        GFX.gfx.courierNew16.setColor(GFX.WHITE);
        GFX.gfx.courierNew16.begin();
        // INVERT blending keeps the text readable over both the filled and the empty part of the
        // bar.
        BlendMode.INVERT.set();
        GFX.gfx.courierNew16.draw(text, w/2, y-4, Compass.CENTER);
        GFX.gfx.courierNew16.end();
        // Presents the frame directly instead of waiting for display, since loadingScreen is also
        // called from init.
        Main.canvas.swapBuffers();
        lastLoadingScreenUpdate = System.currentTimeMillis();
        // Restores the projection and modelview matrices and the attributes pushed at the start,
        // leaving GL state as the caller had it.
        gl.glMatrixMode(GL_PROJECTION);
        gl.glPopMatrix();
        gl.glMatrixMode(GL_MODELVIEW);
        gl.glPopMatrix();
        gl.glPopAttrib();
    }
}
