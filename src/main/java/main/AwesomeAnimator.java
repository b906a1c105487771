package main;

import com.jogamp.opengl.GLAnimatorControl;
import com.jogamp.opengl.GLAutoDrawable;

import java.io.PrintStream;
import java.util.concurrent.CopyOnWriteArrayList;

import jogamp.opengl.FPSCounterImpl;

/**
 * Calls display() on its drawables from its own thread, at most fps times a second. Each frame
 * has a target time stamp (getTargetTimestamp()), which GameStateManager runs the game clock up
 * to. When frames fall more than a frame period behind, with scheduleAtFixedRate the following
 * frames come without waiting until the schedule is caught up; without it the schedule starts
 * again from now.
 * An exception thrown by display() stops the animator (Ctrl+Enter restarts it).
 */
public class AwesomeAnimator implements GLAnimatorControl {
	/**
	 * How long stop() and pause() wait for the animation thread, in milliseconds.
	 */
	private static final long LIFECYCLE_TIMEOUT = 1000;

	private final CopyOnWriteArrayList<GLAutoDrawable> drawables = new CopyOnWriteArrayList<>();
	private final boolean scheduleAtFixedRate;
	private final long periodNs;
	private final FPSCounterImpl fpsCounter = new FPSCounterImpl();

	private Thread thread = null;
	private boolean running = false;
	private boolean paused = false;
	/**
	 * Whether the animation thread is busy with a frame, as opposed to waiting.
	 */
	private boolean inFrame = false;
	private volatile long targetTimestamp = timeStamp();
	private UncaughtExceptionHandler uncaughtExceptionHandler = null;

	public AwesomeAnimator(GLAutoDrawable drawable, boolean scheduleAtFixedRate, int fps) {
		this.scheduleAtFixedRate = scheduleAtFixedRate;
		this.periodNs = 1000000000L / fps;
		// The last FPS figure is renewed about once a second.
		fpsCounter.setUpdateFPSFrames(fps, null);
		add(drawable);
	}

	/**
	 * @return the current time in milliseconds, on the monotonic clock the animator uses.
	 */
	public static long timeStamp() {
		return System.nanoTime() / 1000000L;
	}

	/**
	 * @return the time stamp, in milliseconds, of the frame being displayed.
	 */
	public long getTargetTimestamp() {
		return targetTimestamp;
	}

	private class Loop implements Runnable {
		@Override
		public void run() {
			final Thread me = Thread.currentThread();
			long next = System.nanoTime();
			GLAutoDrawable current = null;
			try {
				while (true) {
					synchronized (AwesomeAnimator.this) {
						inFrame = false;
						AwesomeAnimator.this.notifyAll();
						// Waits out pauses and the time until the next frame; stop, pause and
						// resume wake it up.
						while (running && thread == me) {
							long wait = next - System.nanoTime();
							if (paused) {
								AwesomeAnimator.this.wait();
								next = System.nanoTime();
							} else if (wait > 0) {
								AwesomeAnimator.this.wait(wait / 1000000L, (int) (wait % 1000000L));
							} else {
								break;
							}
						}
						if (!running || thread != me)
							return;
						inFrame = true;
					}
					long target = next;
					if (!scheduleAtFixedRate && System.nanoTime() - target > periodNs)
						target = System.nanoTime();
					targetTimestamp = target / 1000000L;
					for (GLAutoDrawable d : drawables) {
						current = d;
						d.display();
					}
					current = null;
					fpsCounter.tickFPS();
					next = target + periodNs;
				}
			} catch (InterruptedException e) {
				// Ends the animation.
			} catch (ThreadDeath t) {
				throw t;
			} catch (Throwable t) {
				UncaughtExceptionHandler handler = getUncaughtExceptionHandler();
				if (handler != null) {
					handler.uncaughtException(AwesomeAnimator.this, current, t);
				} else {
					System.err.println("Animator stopped by an exception:");
					t.printStackTrace();
				}
			} finally {
				synchronized (AwesomeAnimator.this) {
					if (thread == me) {
						running = false;
						paused = false;
						inFrame = false;
						thread = null;
					}
					AwesomeAnimator.this.notifyAll();
				}
			}
		}
	}

	@Override
	public synchronized boolean start() {
		if (running)
			return false;
		running = true;
		paused = false;
		fpsCounter.resetFPSCounter();
		thread = new Thread(new Loop(), "AwesomeAnimator");
		// Not a daemon even when started from one (NEWT's event thread), so it keeps the game alive.
		thread.setDaemon(false);
		thread.start();
		return true;
	}

	/**
	 * Ends the animation. Unless called from the animation thread itself, waits a while for the
	 * current frame to finish.
	 */
	@Override
	public synchronized boolean stop() {
		if (!running)
			return false;
		Thread t = thread;
		running = false;
		notifyAll();
		if (t != Thread.currentThread()) {
			long end = System.currentTimeMillis() + LIFECYCLE_TIMEOUT;
			while (thread == t && t.isAlive() && System.currentTimeMillis() < end) {
				try {
					wait(Math.max(1, end - System.currentTimeMillis()));
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		return true;
	}

	/**
	 * Holds the animation after the current frame. Unless called from the animation thread
	 * itself, waits a while for that frame to finish.
	 */
	@Override
	public synchronized boolean pause() {
		if (!running || paused)
			return false;
		paused = true;
		notifyAll();
		if (thread != Thread.currentThread()) {
			long end = System.currentTimeMillis() + LIFECYCLE_TIMEOUT;
			while (inFrame && running && System.currentTimeMillis() < end) {
				try {
					wait(Math.max(1, end - System.currentTimeMillis()));
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		return true;
	}

	@Override
	public synchronized boolean resume() {
		if (!running || !paused)
			return false;
		paused = false;
		notifyAll();
		return true;
	}

	@Override
	public synchronized boolean isStarted() {
		return running;
	}

	@Override
	public synchronized boolean isAnimating() {
		return running && !paused;
	}

	@Override
	public synchronized boolean isPaused() {
		return running && paused;
	}

	@Override
	public synchronized Thread getThread() {
		return thread;
	}

	/**
	 * Registers this animator with the drawable, which then leaves its displaying to it.
	 */
	@Override
	public void add(GLAutoDrawable drawable) {
		if (drawables.addIfAbsent(drawable))
			drawable.setAnimator(this);
	}

	@Override
	public void remove(GLAutoDrawable drawable) {
		if (drawables.remove(drawable) && drawable.getAnimator() == this)
			drawable.setAnimator(null);
	}

	@Override
	public synchronized UncaughtExceptionHandler getUncaughtExceptionHandler() {
		return uncaughtExceptionHandler;
	}

	@Override
	public synchronized void setUncaughtExceptionHandler(UncaughtExceptionHandler handler) {
		uncaughtExceptionHandler = handler;
	}

	@Override
	public void setUpdateFPSFrames(int frames, PrintStream out) {
		fpsCounter.setUpdateFPSFrames(frames, out);
	}

	@Override
	public void resetFPSCounter() {
		fpsCounter.resetFPSCounter();
	}

	@Override
	public int getUpdateFPSFrames() {
		return fpsCounter.getUpdateFPSFrames();
	}

	@Override
	public long getFPSStartTime() {
		return fpsCounter.getFPSStartTime();
	}

	@Override
	public long getLastFPSUpdateTime() {
		return fpsCounter.getLastFPSUpdateTime();
	}

	@Override
	public long getLastFPSPeriod() {
		return fpsCounter.getLastFPSPeriod();
	}

	/**
	 * @return the frames per second measured over about the last second.
	 */
	@Override
	public float getLastFPS() {
		return fpsCounter.getLastFPS();
	}

	@Override
	public int getTotalFPSFrames() {
		return fpsCounter.getTotalFPSFrames();
	}

	@Override
	public long getTotalFPSDuration() {
		return fpsCounter.getTotalFPSDuration();
	}

	@Override
	public float getTotalFPS() {
		return fpsCounter.getTotalFPS();
	}
}
