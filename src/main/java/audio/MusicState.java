package audio;

import java.io.File;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;

/**
 * Base class for a playing music sequence. The playback-specific parts are implemented by the subclasses.
 */
abstract class MusicState implements ClipListener {
    /**
     * Size of buffers in bytes.
     */
    static final int READ_BUF_SIZE = 65536;
    /**
     * Index of the file in the sequence that this music loops back to. If this is -1, then it does not loop. If -2,
     * the music loops back to the last file of the sequence.
     */
    int loopIndex = -1;

    // files of the music sequence
    private String[] fileNames;

    /**
     * Thread that loads the music and feeds it to the playback implementation.
     */
    Thread loader = null;

    // Fading desires for music
    // Music volume
    // current volume: stored as ratio
    double currentVolume = 1;
    /**
     * Negative values mean no volume target is set; unstop() relies on stop() storing the pre-fade
     * volume here.
     */
    double targetVolume = -1; // anything less than 0
    double volumeFade = 0;
    // Music pitch
    double currentFrequency = 1;
    double targetFrequency = -1;
    double frequencyFade = 0;

    // playing, stopping, empty flags
    boolean isPlaying = false;
    /**
     * Whether this music is paused.
     */
    boolean isPaused = false;
    /**
     * The music has not stopped yet but it should, this music is fading out
     */
    boolean isStopping = false;
    /**
     * Set once the music has been stopped and disposed.
     */
    boolean isDeleted = false;
    // whether the loader thread should keep streaming. Cleared when the music is stopped.
    volatile boolean streaming = true;
    // Lock object that the streaming thread should lock in between writes, so that we know that the stream isn't
    // mid-write when it is stopped.
    final Object streamLock = new Object();

    // values for whether the music frequency and volume was changed since the last call to step()
    private double lastMusicVolume;
    private double lastMusicFrequency;

    /**
     * A loopIndex of -2 is resolved here to the last file's index. The global music volume and
     * frequency are recorded so that step() only pushes them to the clip after they change.
     */
    MusicState(String[] sequence, int loopIndex, double volume, double frequency) {
        if (loopIndex == -2) {
            loopIndex = sequence.length - 1;
        }
        this.loopIndex = loopIndex;
        this.fileNames = sequence;

        currentVolume = volume;
        currentFrequency = frequency;
        lastMusicVolume = Audio.musicVolume;
        lastMusicFrequency = Audio.musicFrequency;
    }

    /**
     * The per-step change is the remaining difference divided evenly, e.g. from 1.0 to 0.4 over 3
     * steps gives -0.2 per step().
     */
    void fadeVolume(double targetVol, int fadeSteps) {
        if (isStopping) {
            throw new IllegalStateException("Cannot fade a music that is already stopping!");
        }
        targetVolume = targetVol;
        volumeFade = (targetVol - currentVolume) / fadeSteps;
    }

    void fadeFrequency(double targetFreq, int fadeSteps) {
        targetFrequency = targetFreq;
        frequencyFade = (targetFreq - currentFrequency) / fadeSteps;
    }

    /**
     * With no fade steps the music stops at once. Otherwise it fades to zero, e.g. volume 0.8 over
     * 4 steps drops by 0.2 per step().
     */
    void stop(int fadeoutSteps) {
        if (fadeoutSteps <= 0) {
            stopImmediately();
        } else {
            if (isStopping) {
                throw new IllegalStateException("Cannot fade out a music that is already stopping!");
            }
            // Keeps the volume from before the fade-out so unstop() has a level to return to.
            targetVolume = currentVolume;
            volumeFade = -currentVolume / fadeoutSteps;
            isStopping = true;
        }
    }

    /**
     * Negating the fade makes the volume climb back. Because isStopping is cleared, step() stops
     * the climb at the targetVolume saved by stop().
     */
    void unstop() {
        if (!isStopping) {
            throw new IllegalStateException("Cannot unstop a music that is not stopping!");
        }
        // reverse the fade
        volumeFade = -volumeFade;
        isStopping = false;
    }

    /**
     * Calling this twice trips the assert. Clearing streaming ends the loader loop, and zeroing
     * the fades keeps step() from changing anything afterwards.
     */
    void stopImmediately() {
        assert !isDeleted : "Duplicate delete of " + this;
        // stop the sound directly on the AC
        stopAndDispose();

        isDeleted = true;
        isPlaying = false;
        streaming = false;
        volumeFade = 0;
        frequencyFade = 0;
        Audio.musicHasStopped(this);
    }

    abstract void stopAndDispose();

    /**
     * Starts the music for the first time. Should be called on music creation.
     */
    void startPlayback() {
        // start() runs before the loader thread exists, so it always comes before setFormat() and
        // any bufferData() call.
        isPlaying = true;
        loader = new Thread() {
            @Override
            public void run() {
                MusicStream stream = null;
                try {
                    long time = System.currentTimeMillis();
                    byte[] buffer = new byte[READ_BUF_SIZE];
                    AudioFormat firstFormat = null;
                    for (int fileIndex = 0; fileIndex < fileNames.length && streaming; fileIndex++) {
                        stream = Audio.getStreamFor(new File(Audio.MUSIC_DIRECTORY, fileNames[fileIndex]));
                        AudioFormat format = stream.getFormat();
                        int read;
                        // Only the first file's format configures the source. Later files with
                        // another format are only reported, and their data is still buffered.
                        if (fileIndex == 0) {
                            // initialise the source
                            firstFormat = format;
                            setFormat(format);
                        } else if (!firstFormat.matches(format)) {
                            System.err.println("Warning: Music format mismatch in " + Arrays.toString(fileNames));
                            System.err.println(firstFormat + " vs " + format);
                        }
                        while ((read = stream.read(buffer, 0, buffer.length)) >= 0 && streaming) {
                            // buffer the music
                            bufferData(fileIndex, buffer, read);

                            // sleep some time to give other threads some CPU, and to prevent the audio system from
                            // being sent audio data faster than it is played
                            int ms = read * 1000 / ((int) format.getSampleRate() * format.getFrameSize());
                            // For example, 65536 bytes of 44100 Hz audio with 4-byte frames is 371
                            // ms of sound, so the loader waits up to 92 ms. The wait never goes
                            // below zero.
                            long toSleep = Math.max(0, (ms / 4) - (System.currentTimeMillis() - time));
                            // sleep for a quarter of the buffered play time, minus the time already spent since the
                            // last read
                            sleep(toSleep);
                            // Reset after the sleep, so the next subtraction counts only read and
                            // buffering time.
                            time = System.currentTimeMillis();
                        }
                        stream.close();
                        // Cleared so the finally block does not close this stream a second time.
                        stream = null;
                    }
                    // loadingCompleted() is only reached when every file was fed without the music
                    // being stopped.
                    if (streaming) {
                        loadingCompleted();
                    } else {
                        System.out.println(MusicState.this + " streaming stopped");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // loading cannot complete, so end the music instead of leaving it playing silently
                    synchronized (Audio.musicLock) {
                        if (streaming && !isDeleted) {
                            stopImmediately();
                        }
                    }
                } finally {
                    // A stream is still open here only if an exception interrupted a file.
                    // Failures while closing it are ignored.
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (Exception e) {}
                    }
                }
            }
        };
        // set initial volume levels of the music
        start(currentVolume * Audio.musicVolume, currentFrequency * Audio.musicFrequency);

        loader.start();
    }

    abstract void setFormat(AudioFormat format);

    abstract void bufferData(int fileIndex, byte[] buffer, int read);

    abstract void start(double volume, double frequency);

    abstract void loadingCompleted();

    /**
     * Update this music to reflect that a frame has passed in the game.
     */
    void step() {
        // This also throws after stopImmediately(), which clears isPlaying.
        if (!isPlaying) {
            throw new IllegalStateException("Cannot call step on MusicState when it is not playing!");
        }

        // While paused, fades do not advance and the last global values stay as they were, so a
        // global change made during the pause is applied on resume.
        if (!isPaused) {
            if (volumeFade != 0) {
                // fade the volume
                currentVolume += volumeFade;
                // Once a fade-out reaches zero, stopImmediately() clears isPlaying. The isPlaying
                // checks below then keep the clip from being touched again in this step.
                if (isStopping) {
                    if (currentVolume <= 0) {
                        // if the volume has reached 0, stop the music
                        stopImmediately();
                    } else {
                        setClipVolume(currentVolume * Audio.musicVolume);
                    }
                } else {
                    // Checks for overshoot in either direction. For example, a fade of -0.2 from
                    // 0.5 gives 0.3 against a target of 0.4, which is clamped to 0.4.
                    if ((targetVolume - currentVolume) * Math.signum(volumeFade) <= 0) {
                        // have reached the end of the fade
                        currentVolume = targetVolume;
                        volumeFade = 0;
                    }
                    setClipVolume(currentVolume * Audio.musicVolume);
                }
            } else if (isPlaying && Audio.musicVolume != lastMusicVolume) {
                setClipVolume(currentVolume * Audio.musicVolume);
            }
            lastMusicVolume = Audio.musicVolume;
            if (frequencyFade != 0) {
                // fade the frequency
                currentFrequency += frequencyFade;
                if ((targetFrequency - currentFrequency) * Math.signum(frequencyFade) <= 0) {
                    currentFrequency = targetFrequency;
                    frequencyFade = 0;
                }
                setClipFrequency(currentFrequency * Audio.musicFrequency);
            } else if (isPlaying && Audio.musicFrequency != lastMusicFrequency) {
                setClipFrequency(currentFrequency * Audio.musicFrequency);
            }
            lastMusicFrequency = Audio.musicFrequency;
        }
    }

    abstract void setClipVolume(double d);

    abstract void setClipFrequency(double d);

    public static MusicState newMusicState(Audio audio, String[] sequence, int loopIndex, double volume,
            double frequency) {
        if (audio instanceof ALAudio) {
            return new ALMusicState((ALAudio) audio, sequence, loopIndex, volume, frequency);
        } else {
            // Any audio that is not an ALAudio must be a JSAudio, or the cast throws.
            return new JSMusicState((JSAudio) audio, sequence, loopIndex, volume, frequency);
        }
    }

    @Override
    public String toString() {
        return "Music: " + Arrays.toString(fileNames);
    }

    public boolean matches(String[] sequence) {
        return Arrays.equals(fileNames, sequence);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MusicState) {
            MusicState o = (MusicState) obj;
            if (!matches(o.fileNames)) {
                return false;
            }
            // Two musics are equal only if they have the same files in the same order and the same
            // loop point.
            return o.loopIndex == this.loopIndex;
        }
        return false;
    }

    public int size() {
        return fileNames.length;
    }

    public String getFileName(int index) {
        return fileNames[index];
    }

    public boolean contains(String fileName) {
        for (String s : fileNames) {
            if (s.equals(fileName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void explicitStateChange(Clip clip, byte clipState) {
        // -1: paused
        if (clipState == -1) {
            isPaused = true;
        } else {
            // Any state other than -1 clears the pause.
            isPaused = false;
            // 0: the clip has stopped, so stop the music immediately
            if (clipState == 0) {
                stopImmediately();
            }
        }

    }

}
