/*
 * Holds the shared audio state and the static entry points the rest of the program calls, all
 * routed to the one backend held in instance. That instance is chosen by init and exists after it.
 * Sound files are loaded, synchronously or on loader threads counted in numLoaderThreads, into
 * named clips that play, loop, update and stop look up by name. Background music is a two-slot
 * queue, currentMusic and nextMusic, guarded by musicLock and advanced by step and
 * musicHasStopped. Camera pose and the derived constants feed distance attenuation and the
 * backend's cameraUpdated and constantsUpdated hooks.
 */
package audio;

import com.jogamp.openal.ALException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import util.Pair;
import util.V3D;

/**
 * Base class of the audio back ends. The static methods act on the active instance: named
 * {@link Clip}s loaded from sound files, a background music queue and the listener's camera
 * orientation.
 */
public abstract class Audio {
    /**
     * Set only by init; every static method that uses it dereferences it directly, so init must
     * run before any of them.
     */
    public static Audio instance;
    /**
     * Bit flags, combined with | (load adds FLAG_EFFECTLESS to whatever it was given); FLAG_NONE
     * sets no bit.
     */
    public static final int FLAG_NONE = 0;
    public static final int FLAG_EXPOSE_ARRAY = 1;
    public static final int FLAG_EFFECTLESS = 2;

    /**
     * playMusic resolves each sequence name against this directory.
     */
    public static File MUSIC_DIRECTORY;

    /** If set, notified of every sound started through {@link #play}. */
    public static Drugs drugs = null;

    /** The number of simulation steps that happen every second */
    public static int SPS;

    /** The speed of sound in distance units per step. */
    public static float SPEED_OF_SOUND;

    /** Distance from the camera within which sounds are not attenuated. */
    public static float REFERENCE_DISTANCE;

    public static float musicVolume = 1.0f;
    public static float musicFrequency = 1.0f;

    /**
     * Camera pose and speed, written only by setCameraOrientation; getAttenuation reads camPos and
     * the backend is told through cameraUpdated.
     */
    protected V3D camPos = new V3D();
    protected V3D camX = new V3D();
    protected V3D camY = new V3D();
    protected V3D camZ = new V3D();
    protected V3D camSpeed = new V3D();

    /** Music stream types by lower case file extension. */
    public static HashMap<String, Class<? extends MusicStream>> musicTypes =
            new HashMap<String, Class<? extends MusicStream>>();

    /**
     * makeALAudio picks the OpenAL backend, otherwise JavaSound; frameRate and audioBuffer are
     * passed only to JSAudio.
     */
    public static void init(boolean makeALAudio, int frameRate, int audioBuffer, int stepsPerSecond, float oneMeter, File musicDir)
            throws ALException {
        // Constants are set first so the new backend can read them; at this point on a first call
        // instance is still null, so no constantsUpdated callback fires.
        setConstants(stepsPerSecond, oneMeter, musicDir);

        if (makeALAudio) {
            instance = new ALAudio();
        } else {
            instance = new JSAudio(frameRate, audioBuffer);
        }
    }

    public abstract Clip[] pauseAll();

    public abstract void stopAll();

    /**
     * Example: stepsPerSecond 60 and oneMeter 1 give SPEED_OF_SOUND = 343.29 / 60 ≈ 5.72 units per
     * step and REFERENCE_DISTANCE = 24 units.
     */
    public static void setConstants(int stepsPerSecond, float oneMeter, File musicDirectory) {
        SPS = stepsPerSecond;

        // speed of sound in meters per second * units per meter / steps per second
        SPEED_OF_SOUND = 343.29f * oneMeter / SPS;
        MUSIC_DIRECTORY = musicDirectory;
        REFERENCE_DISTANCE = 24 * oneMeter;

        // Lets an existing backend recompute anything that depends on these values when they
        // change after init.
        if (instance != null) {
            instance.constantsUpdated();
        }
    }

    public static Clip getClip(String name) {
        return instance.getSoundClip(name);
    }

    abstract Clip getSoundClip(String name);

    /**
     * Play the <code>Clip</code> mapped to <code>name</code> once.
     * @param pos a <code>V3D</code> for the sound clip in absolute space
     */
    public static void play(String name, V3D pos, double vol, V3D speed, double freq) {
        // The listener hears of the sound before the clip is looked up, with exactly the caller's
        // arguments.
        if (drugs != null) {
            drugs.soundPlaying(name, pos, vol, speed, freq);
        }

        // The stored clip object for the name is reconfigured and started; no clone is made here.
        // The name must be loaded, because the result is used without a null check, as in loop,
        // stop, update, position, speed and lengthOf.
        Clip c = instance.getSoundClip(name);
        c.setPosition(pos, vol);
        c.setSpeed(speed, freq);
        // Looping is reset each time, so a clip earlier started by loop plays once here.
        c.setLooping(false);

        c.play();
    }

    public static void loop(String name, V3D pos, double vol, V3D speed, double freq) {
        Clip c = instance.getSoundClip(name);
        c.setPosition(pos, vol);
        c.setSpeed(speed, freq);
        c.setLooping(true);

        c.play();
    }

    public static void stop(String name) {
        Clip c = instance.getSoundClip(name);
        c.stop();
    }

    public static void update(String name, V3D pos, double vol, V3D speed, double freq) {
        Clip c = instance.getSoundClip(name);
        c.setPosition(pos, vol);
        c.setSpeed(speed, freq);
    }

    public static void position(String name, V3D pos, double vol) {
        instance.getSoundClip(name).setPosition(pos, vol);
    }

    public static void speed(String name, V3D speed, double freq) {
        instance.getSoundClip(name).setSpeed(speed, freq);
    }

    /**
     * The only name-based lookup here that tolerates an unloaded name; it returns false instead of
     * touching the clip.
     */
    public static boolean exists(String name) {
        if (instance.getSoundClip(name) != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Waits until the name has loaded or no loader thread remains, then checks existence.
     */
    public static boolean exists(String name, boolean waitForLoaderThreads) {
        waitForLoaderThreads(name);
        return exists(name);
    }

    public static float lengthOf(String name) {
        return instance.getSoundClip(name).getMillisecondLength();
    }

    public static void delete(String name) {
        instance.deleteSound(name);
    }

    abstract void deleteSound(String name);

    protected static MusicState currentMusic = null;

    /** Music queued to start once the current music has stopped. */
    protected static MusicState nextMusic = null;


    /**
     * Clearing nextMusic first means nothing queued will start after the fadeout; a music already
     * stopping is left to finish its current fade.
     */
    public static void stopMusic(int fadeoutSteps) {
        synchronized (musicLock) {
            if (currentMusic != null) {
                nextMusic = null;
                if (!currentMusic.isStopping) {
                    currentMusic.stop(fadeoutSteps);
                }
            }
        }
    }

    /**
     * Queued music counts as playing even before it starts, while current music that is fading out
     * does not.
     */
    public static boolean isMusicPlaying(String... sequence) {
        synchronized (musicLock) {
            if (nextMusic != null) {
                if (nextMusic.matches(sequence)) {
                    return true;
                }
            }
            if (currentMusic == null || currentMusic.isStopping) {
                return false;
            } else {
                return currentMusic.matches(sequence);
            }
        }
    }

    public static boolean isMusicPlaying() {
        synchronized (musicLock) {
            return currentMusic != null;
        }
    }

    public static void fadeMusic(double targetVolume, int fadeSteps) {
        synchronized (musicLock) {
            if (currentMusic != null) {
                currentMusic.fadeVolume(targetVolume, fadeSteps);
            }
        }
    }

    public static void fadeMusicFrequency(double targetFrequency, int fadeSteps) {
        synchronized (musicLock) {
            if (currentMusic != null) {
                currentMusic.fadeFrequency(targetFrequency, fadeSteps);
            }
        }
    }

    /**
     * Plays at normal frequency 1.0.
     */
    public static void playMusic(int loopIndex, int fadeoutSteps, double volume, String... sequence) {
        playMusic(loopIndex, fadeoutSteps, volume, 1.0, sequence);
    }

    /**
     * Play a music sequence. If music is already playing, it is stopped with the given fadeout and
     * the new sequence starts once it has stopped.
     */
    public static void playMusic(int loopIndex, int fadeoutSteps, double volume, double frequency,
            String... sequence) {
        synchronized (musicLock) {
            /* Correct for filenames lacking extension */
            for (int i = 0; i < sequence.length; i++) {
                // Each name missing on disk is retried with ".ogg" appended; when that exists the
                // caller's array element itself is rewritten, e.g. "theme" becomes "theme.ogg".
                if (!new File(MUSIC_DIRECTORY, sequence[i]).exists()) {
                    System.err.println("Warning: Trying to play music: " + sequence[i]
                            + ", but the file does not exist.");

                    if (new File(MUSIC_DIRECTORY, sequence[i] + ".ogg").exists()) {
                        sequence[i] += ".ogg";
                        System.err.println("Corrected to: " + sequence[i]);
                    }
                }
            }

            // The state is built while musicLock is held, so the queue cannot change between
            // creating it and deciding whether it plays now or waits.
            MusicState newMusic = MusicState.newMusicState(instance, sequence, loopIndex, volume, frequency);
            if (currentMusic != null) {
                if (currentMusic.isPaused) {
                    System.err.println("Warning: Attempting to play music while currentMusic is paused.");
                }
                // Replaces any music queued earlier; only the latest request waits for the current
                // music to stop, and musicHasStopped then starts it.
                nextMusic = newMusic;
                if (!currentMusic.isStopping) {
                    currentMusic.stop(fadeoutSteps);
                }
            } else {
                // Nothing is playing, so the new music becomes current and starts at once without
                // a fade.
                currentMusic = newMusic;
                newMusic.startPlayback();
            }
        }
    }

    /** The number of asynchronous directory loaders still running. */
    private static AtomicInteger numLoaderThreads = new AtomicInteger(0);


    public static int getNumLoaderThreads() {
        return numLoaderThreads.get();
    }

    /**
     * Wait for asynchronous loaders until all the named clips exist or no loader is left.
     * @param names a list of <code>Clip</code> names to wait on
     */
    public static void waitForLoaderThreads(String... names) {
        // Tracks whether the waiting message has been printed, so it appears once and the
        // completion message only follows it.
        boolean first = false;
        // Exits as soon as every named clip exists, even while other loaders still run; with no
        // names it returns when the counter reaches zero.
        loop: while (numLoaderThreads.get() > 0) {
            boolean ok = true;
            for (int i = 0; i < names.length; i++) {
                if (!exists(names[i])) {
                    ok = false;
                }
            }
            if (ok) {
                break loop;
            } else {
                if (!first) {
                    System.out.print("Audio: Waiting for audio clips to load... ");
                    first = true;
                }
            }

            // Checking the counter inside the monitor before wait() avoids a lost wakeup: a loader
            // that decrements after this check must take the same monitor to notifyAll, which it
            // can only do once wait() has released it.
            synchronized (numLoaderThreads) {
                // The last loader may have finished before we got the lock
                if (numLoaderThreads.get() == 0) {
                    break;
                }
                try {
                    numLoaderThreads.wait();
                } catch (InterruptedException ie) {
                    System.err.println("Unexpected interrupt in audio system");
                    ie.printStackTrace();
                }
            }
        }
        if (first) {
            System.out.println("All audio clips loaded, continuing. ");
        }
    }

    /**
     * Blocks until the loader counter is zero, rechecking under the monitor after each wakeup, by
     * the same lock-then-check pattern as the named variant.
     */
    public static void waitForLoaderThreads() {
        while (true) {
            if (numLoaderThreads.get() > 0) {
                synchronized (numLoaderThreads) {
                    if (numLoaderThreads.get() != 0) {
                        try {
                            numLoaderThreads.wait();
                        } catch (InterruptedException ie) {
                            System.err.println("Unexpected interrupt in audio system");
                            ie.printStackTrace();
                        }
                        continue;
                    }
                }
                break;
            } else {
                break;
            }
        }
    }

    /**
     * Load the sounds in <code>dir</code> on a new thread, calling <code>l</code> with the loaded
     * keys when done.
     */
    public static void loadDirAsync(final File dir, final LoadDirListener l, final int flags) {
        // Incremented before the thread exists, so a waiter called right after this returns
        // already sees the pending loader.
        int numLoaders = numLoaderThreads.incrementAndGet();
        System.out.println("Load sound dir asynchronous: " + dir +
                " ... # loader threads is now: " + numLoaders + "... ");

        if (dir.isDirectory()) {
            Thread t = new Thread() {
                @Override
                public void run() {
                    try {
                        // Runs loadDir on the new thread; the listener gets the keys on that
                        // thread, not the caller's.
                        String[] sounds = loadDir(dir, flags);
                        if (l != null) {
                            l.soundsLoaded(sounds);
                        }
                    } finally {
                        // In finally so the counter drops and waiters wake even if loading or the
                        // listener throws; otherwise waitForLoaderThreads could block forever.
                        int numLoaders = numLoaderThreads.decrementAndGet();
                        System.out.println("Sound dir loading complete: " + dir +
                                " # loader threads is now: " + numLoaders);
                        synchronized (numLoaderThreads) {
                            numLoaderThreads.notifyAll();
                        }
                    }
                }
            };
            t.start();

        } else {
            // Undoes the increment above and wakes waiters, so a bad path does not leave the
            // counter raised.
            System.err.println(dir + " is not a directory!");
            // No loader was started for this directory
            numLoaderThreads.decrementAndGet();
            synchronized (numLoaderThreads) {
                numLoaderThreads.notifyAll();
            }
        }
    }

    /**
     * Returns the keys of every .ogg or .wav file in dir and, recursively, its subdirectories,
     * matching extensions case-insensitively; other files are ignored and a non-directory yields
     * an empty array.
     */
    public static String[] loadDir(File dir, int flags) {
        System.out.print("Load sound dir: " + dir + " ... ");
        if (dir.isDirectory()) {
            ArrayList<String> keys = new ArrayList<String>();

            // Loop files, loading sound files and recursing into subdirectories
            for (File file : dir.listFiles()) {
                if (file.isDirectory()) {
                    // Subdirectory keys are added without their folder, so equal file names in two
                    // folders map to one key and load keeps the first.
                    keys.addAll(Arrays.asList(loadDir(file, flags)));
                } else if (file.getName().toLowerCase().endsWith(".ogg")
                        || file.getName().toLowerCase().endsWith(".wav")) {
                    System.out.print(file + " ");
                    // Files are read relative to their own directory, and the returned key
                    // (possibly null) is collected as is.
                    keys.add(load(dir, file.getName(), flags));
                }
            }

            System.out.println("... done.");

            String[] result = new String[keys.size()];
            keys.toArray(result);
            return result;

        } else {
            System.err.println(dir + " is not a directory!");
            return new String[]{};
        }
    }

    /**
     * Scans backwards for the last '.', e.g. "boom_nofx.wav" gives key "boom_nofx" and format
     * "wav"; a name whose only dot is at index 0, or that has none, returns null.
     */
    public static String load(File dir, String name, int flags) {
        int pos;

        for (pos = name.length() - 1; name.charAt(pos) != '.' && pos > 0; pos--) {}
        if (pos == 0) {
            return null;
        }

        String key = name.substring(0, pos);
        String format = name.substring(pos + 1, name.length());

        // The "_nofx" suffix is stripped and turned into FLAG_EFFECTLESS, so "boom_nofx.wav" is
        // stored under "boom" as an effectless clip.
        if (key.endsWith("_nofx")) {
            key = key.substring(0, key.length() - "_nofx".length());
            flags |= FLAG_EFFECTLESS;
        }

        // A key already loaded is not reloaded or replaced, and its key is still returned.
        if (exists(key)) {
            System.err.print("Warning: Sound " + name + " already loaded ");
            return key;
        }

        File f = new File(dir, name);
        Pair<byte[], PCMFormat> clip;
        try {
            // Only the extension "ogg" selects the Ogg decoder; every other format, including
            // "wav", goes through JavaSound.
            if (format.toLowerCase().equals("ogg")) {
                clip = readOggFile(f);
            } else {
                clip = readWaveFile(f);
            }
            instance.createClip(clip.a, clip.b, key, flags);

        } catch (FileNotFoundException e) {
            System.err.println("Missing audio file: " + f);
            e.printStackTrace();

        } catch (Exception e) {
            System.err.println("Corrupt or invalid audio file: " + f);
            e.printStackTrace();
        }

        // Reached whether or not decoding succeeded, so exists(key) is the way to learn if a clip
        // was created.
        return key;
    }

    public Clip createClip(byte[] data, PCMFormat format, String key, int flags) {
        return createClip(data, format.channels, format.bitsPerSample, format.sampleRate, key, flags);
    }

    /**
     * JavaSound decodes the file; the whole stream is read into memory and the stream is closed
     * even when reading fails.
     */
    public static Pair<byte[], PCMFormat> readWaveFile(File f) throws IOException, UnsupportedAudioFileException {
        AudioInputStream wavInput = null;
        try {
            wavInput = AudioSystem.getAudioInputStream(f);
            byte[] dataArray = toArray(wavInput);
            AudioFormat format = wavInput.getFormat();

            return new Pair<byte[], PCMFormat>(dataArray, new PCMFormat(format));

        } finally {
            if (wavInput != null) {
                try {
                    wavInput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static Pair<byte[], PCMFormat> readOggFile(File f) throws IOException {
        OggInputStream oggInput = null;
        try {
            oggInput = new OggInputStream(new FileInputStream(f));
            byte[] dataArray = toArray(oggInput);
            int fmt = oggInput.getFormat();
            int rate = oggInput.getRate();

            // getFormat() value 2 is mapped to two channels and any other value to one; Ogg output
            // is always taken as 16 bits per sample.
            return new Pair<byte[], PCMFormat>(dataArray, new PCMFormat(rate, (fmt == 2 ? 2 : 1), 16));
        } finally {
            if (oggInput != null) {
                try {
                    oggInput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public abstract Clip createClip(byte[] data, int channels, int bitsPerSample, int frameRate, String key, int flags);

    /**
     * Wait for pending loaders, stop the music and dispose the audio back end.
     */
    public static void dispose() {
        // Loaders are drained first so none add clips after the backend is gone; music is then
        // stopped with no fadeout before the backend releases its resources.
        if (instance != null) {
            waitForLoaderThreads(); // waits for pending loaders
            stopMusic(0); // makes sure all music is stopped

            instance.disposeAudio();
        }
    }

    // In case some implementation wants to add a mop-up.
    protected abstract void disposeAudio();

    /**
     * Advances the current music once per simulation step under musicLock, then lets the backend
     * do its own per-step work outside that lock.
     */
    public static void step() {
        synchronized (musicLock) {
            if (currentMusic != null) {
                currentMusic.step();
            }
        }
        instance.stepImpl();
    }

    /**
     * Empty by default; a backend overrides it when it needs per-step work.
     */
    protected void stepImpl() {}

    /* Music shit ********************************************************************************************************************************************************************************************************************************************************************************/

    protected static final Object musicLock = new Object();

    /**
     * Called when the given music has stopped; starts the queued music, if any.
     */
    static void musicHasStopped(MusicState musicState) {
        synchronized (musicLock) {
            // Only the current music may report its end; any other state means the queue is
            // inconsistent.
            if (musicState != currentMusic) {
                throw new IllegalStateException("Music that is not currently playing cannot stop playback!");
            }
            // Promotes the queued music and starts it, so a playMusic made during a fadeout begins
            // right after that fade ends.
            if (nextMusic != null) {
                currentMusic = nextMusic;
                currentMusic.startPlayback();
                nextMusic = null;
            } else {
                // All the music is done!
                currentMusic = null;
            }
        }
    }

    /** Reads the whole stream into a byte array. */
    public static byte[] toArray(InputStream pcmInput) throws IOException {
        // Copies in 4096-byte chunks until read returns -1; the 256 KiB starting capacity only
        // sets the initial buffer size.
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream(256 * 1024);
        byteOut.reset();

        // Copy the data
        byte[] copyBuffer = new byte[4096];
        boolean done = false;
        while (!done) {
            int bytesRead = pcmInput.read(copyBuffer, 0, copyBuffer.length);
            if (bytesRead != -1) {
                byteOut.write(copyBuffer, 0, bytesRead);
            } else {
                done = true;
                break;
            }
        }
        copyBuffer = null;
        byteOut.close();

        // Get the final output
        byte[] result = byteOut.toByteArray();
        return result;
    }

    /* Reverb shit ******************************************************************************************************************************************************************************************************************************************************************************/

    public abstract void setReverb(float size, float intensity);

    /**
     * Volume of a sound at <code>pos</code> as heard from the camera, falling off with the squared
     * distance beyond {@link #REFERENCE_DISTANCE}.
     */
    public static double getAttenuation(V3D pos) {
        // Equivalent to full volume 1.0 and the current camera position.
        return getAttenuation(pos, 1.0);
    }

    public static double getAttenuation(V3D pos, double volume) {
        return getAttenuation(pos, volume, instance.camPos);
    }

    /**
     * Squared distance is clamped below at the squared reference distance, so nearer sounds keep
     * the given volume. Example with REFERENCE_DISTANCE 24: a sound 48 units away gives 2304 / 576
     * = 4 and volume / 4, while one 10 units away keeps its volume.
     */
    public static double getAttenuation(V3D pos, double volume, V3D camPos) {
        double sqRef = REFERENCE_DISTANCE * REFERENCE_DISTANCE;
        double sqDist =
                Math.max(sqRef, Math.pow(pos.p[0] - camPos.p[0], 2) + Math.pow(pos.p[1] - camPos.p[1], 2)
                        + Math.pow(pos.p[2] - camPos.p[2], 2));

        return volume / (sqDist / sqRef);
    }

    /**
     * Stored by copying into the existing vectors; camY is derived as the cross product of z and
     * x, and the backend is notified afterwards.
     */
    public static void setCameraOrientation(V3D pos, V3D x, V3D z, V3D speed) {
        instance.camPos.set(pos);
        instance.camX.set(x);
        instance.camZ.set(z);
        instance.camY.setCross(z, x);
        instance.camSpeed.set(speed);
        instance.cameraUpdated();
    }

    public void printCameraOrientation() {
        System.out.println("--Camera orientation--");
        System.out.println("camPos = " + camPos);
        System.out.println("camSpeed = " + camSpeed);
        System.out.println("camX = " + camX);
        System.out.println("camY = " + camY);
        System.out.println("camZ = " + camZ);
    }

    protected abstract void cameraUpdated();

    protected abstract void constantsUpdated();

    public abstract void setGlobalFrequency(float frequency);

    public abstract float getGlobalFrequency();

    public abstract void setGlobalVolume(float volume);

    public abstract float getGlobalVolume();

    /* Music test register ***********************************************************************************************************************************************************************************************************************************************************************/

    static {
        // Registered during class initialisation, so ogg and wav music work without a call to
        // registerMusicType.
        registerMusicType(OggMusicStream.class, "ogg");
        registerMusicType(WavMusicStream.class, "wav");
    }

    /**
     * Register a {@link MusicStream} type for use with the given file extensions. Streams are created
     * by reflection, which requires a public constructor with a single {@link File} argument.
     * @param streamerClass A {@link MusicStream} type for playing music with sound files of the given
     *            fileExtensions
     * @param fileExtensions The file extensions to register, such as {@code "ogg"}, omitting the
     *            separating period. These are case insensitive.
     * @throws IllegalArgumentException If streamerClass does not have a public constructor with a
     *             single {@link File} argument
     */
    public static void registerMusicType(Class<? extends MusicStream> streamerClass, String... fileExtensions)
            throws IllegalArgumentException {
        try {
            // The constructor is looked up now so a wrong class fails here, not later when music
            // starts.
            streamerClass.getConstructor(File.class);
        } catch (Exception e) {
            throw new IllegalArgumentException(
                    "Could not find a constructor with a File argument for class: " + streamerClass, e);
        }
        for (String ext : fileExtensions) {
            // Keys are lower case and a later registration for the same extension replaces the
            // earlier class.
            musicTypes.put(ext.toLowerCase(), streamerClass);
        }
    }

    /**
     * Picks the registered class by the file's extension, case-insensitively, and builds a new
     * stream by reflection; a missing type or a failing constructor becomes
     * IllegalArgumentException.
     */
    static MusicStream getStreamFor(File file) throws IllegalArgumentException {
        String extension = getExtension(file.getName()).toLowerCase();
        Class<? extends MusicStream> type = musicTypes.get(extension);

        if (type == null) {
            throw new IllegalArgumentException("No music type registered for: " + extension + " (" + file.getName()
                    + ")");
        }

        try {
            Constructor<? extends MusicStream> cons = type.getConstructor(File.class);
            return cons.newInstance(file);
        } catch (Exception e) {
            throw new IllegalArgumentException("Could not instantiate " + type.getName()
                    + " with a File argument for file: " + file.getAbsolutePath(), e);
        }
    }

    /** Extract just the file extension from a filename. That is, string after the last '.' */
    public static String getExtension(String name) {
        // Examples: "a.b.WAV" gives "wav", "noext" gives "", and "name." gives "".
        String extension;
        int dot = name.lastIndexOf('.');
        if (dot == -1) {
            extension = "";
        } else {
            extension = name.substring(dot + 1, name.length()).toLowerCase();
        }
        return extension;
    }

    public static final int LOOP_NONE = -1;
    public static final int LOOP_LAST = -2;
    public static final int LOOP_ALL = 0;
}
