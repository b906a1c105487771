package audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import main.Main;
import util.V3D;

/**
 * Both back ends as main.Main starts them (Audio.init, Audio.loadDirAsync), on the sound card
 * stand-in (ALSA's null device, ~/.asoundrc). The test thread calls Audio.step() as the game's step
 * does.
 */
public class AudioTest {
	private static final int SPS = 30;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void args() {
		// As main.Main without arguments: OpenAL through DebugAL
		Main.args = new HashSet<>();
	}

	@After
	public void stopMusic() {
		Audio.stopMusic(0);
	}

	@Test
	public void everySoundFileIsLoadedUnderItsName() throws Exception {
		Audio.init(false, 44100, 4, SPS, 1, folder.getRoot());
		File dir = folder.newFolder("sounds");
		Files.copy(getClass().getResourceAsStream("/audio/tone440.ogg"), new File(dir, "tone.ogg").toPath());
		writeWav(new File(dir, "shot_nofx.wav"), new AudioFormat(11025, 16, 1, true, false), new byte[2 * 1000]);
		List<String> reported = new ArrayList<>();
		Audio.loadDirAsync(dir, keys -> reported.addAll(Arrays.asList(keys)), 0);
		Audio.loadDirAsync(new File("res/sounds"), null, 0);
		Audio.waitForLoaderThreads();

		assertEquals(new HashSet<>(Arrays.asList("tone", "shot")), new HashSet<>(reported));
		// 0.5 s of 22050 Hz stereo, decoded by OggInputStream
		Clip tone = Audio.getClip("tone");
		assertEquals(2, tone.getChannels());
		assertEquals(500f, tone.getMillisecondLength(), 0.01f);
		assertTrue(Audio.getClip("shot").isEffectless());
		for (String name : new File("res/sounds").list())
			assertTrue(name, Audio.exists(name.substring(0, name.lastIndexOf('.'))));
	}

	@Test
	public void theJavaSoundMixerMixesClipsIntoItsOutput() throws Exception {
		Audio.init(false, 22050, 4, SPS, 1, folder.getRoot());
		JSAudioMixer mixer = ((JSAudio) Audio.instance).getLine();
		Audio.instance.createClip(constant(1000, 8000), 1, 16, 22050, "long", 0);
		Audio.instance.createClip(constant(400, 3000), 1, 16, 22050, "short", 0);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		SourceDataLine line = mixer.line;
		SourceDataLine recorder = (SourceDataLine) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {SourceDataLine.class}, (proxy, method, args) -> {
					if (method.getName().equals("write") && out.size() < 1 << 20)
						out.write((byte[]) args[0], (int) args[1], (int) args[2]);
					return method.invoke(line, args);
				});
		// Holding the mixer keeps it from taking these events apart, so both clips start together
		synchronized (mixer) {
			mixer.enqueue(mixer.new Event() {
				@Override
				void execute() {
					mixer.line = recorder;
				}
			});
			Audio.play("long", null, 1, null, 1);
			Audio.play("short", null, 0.5, null, 1);
		}
		int[] counts = new int[3];
		await("both clips mixed", () -> {
			countFrames(out, counts);
			return counts[0] + counts[1] == 8000;
		});
		// Both channels of a mono clip; the short clip at half its volume added to the long one
		assertEquals(3000, counts[0]);
		assertEquals(5000, counts[1]);
		assertEquals(0, counts[2]);
	}

	@Test
	public void javaSoundMusicLoopsFadesAndFollowsTheMusicVolume() throws Exception {
		Audio.init(false, 22050, 4, SPS, 1, folder.getRoot());
		// 1 s, three read blocks of the music loader
		writeWav(folder.newFile("music.wav"), new AudioFormat(44100, 16, 2, true, false), new byte[44100 * 4]);

		Audio.playMusic(Audio.LOOP_NONE, 0, 1, "music.wav");
		stepUntil("the music to end", () -> !Audio.isMusicPlaying(), 5000);

		Audio.playMusic(Audio.LOOP_ALL, 0, 0.8, "music.wav");
		JSMusicState music = (JSMusicState) Audio.currentMusic;
		// The sound card stand-in takes the sound as fast as it is mixed, so the loop is seen in
		// the clip index going back rather than in the time played
		int[] last = {0};
		stepUntil("the music to start over", () -> {
			int next = music.nextClipIndex, before = last[0];
			last[0] = next;
			return next >= 0 && next < before;
		}, 5000);
		assertTrue(Audio.isMusicPlaying("music.wav"));

		// The volume the music's clips play at
		Audio.fadeMusic(0.4, 10);
		steps(11);
		assertEquals(0.4, music.playbackVolume, 1e-9);
		Audio.musicVolume = 0.5f;
		steps(1);
		assertEquals(0.2, music.playbackVolume, 1e-9);
		Audio.musicVolume = 1;

		Audio.stopMusic(5);
		assertFalse(Audio.isMusicPlaying("music.wav"));
		stepUntil("the fade-out", () -> !Audio.isMusicPlaying(), 1000);
	}

	@Test
	public void openALPlaysSoundsAndMusicWithoutALErrors() throws Exception {
		Audio.init(true, 44100, 4, SPS, 31.252155f, new File("res/music"));
		ALAudio al = (ALAudio) Audio.instance;
		assertTrue(al.al instanceof DebugAL);
		Audio.load(new File("res/sounds"), "clop0.wav", 0);
		Audio.instance.createClip(constant(1000, 22050), 1, 16, 44100, "tone", 0);

		Audio.setCameraOrientation(new V3D(0, 0, 0), new V3D(1, 0, 0), new V3D(0, 0, 1), new V3D(1, 0, 0));
		Audio.play("clop0", new V3D(100, 0, 0), 1, new V3D(0, 1, 0), 1);
		Audio.loop("tone", new V3D(0, 100, 0), 0.5, null, 1.5);
		ALClip tone = (ALClip) Audio.getClip("tone");
		assertTrue(tone.isPlaying());
		al.setReverb(1, 0.5f);
		Audio.instance.setGlobalFrequency(0.5f);
		Audio.instance.setGlobalVolume(0.1f);
		steps(3);
		assertTrue(tone.isPlaying());
		Audio.stop("tone");
		assertTrue(tone.isStopped());
		// As CatMinion plays one: a clone that is played and dropped gives its source back once it ends
		int source = playedClone("clop0");
		stepUntil("the dropped clone's source to be deleted", () -> {
			System.gc();
			return !al.al.alIsSource(source);
		}, 5000);

		// As the game over screen plays it: streamed and looped
		Audio.playMusic(0, 0, 1.0, "Continue.ogg");
		ALMusicState music = (ALMusicState) Audio.currentMusic;
		stepUntil("the music to play", () -> music.alClip.getBuffersProcessed() > 0, 3000);
		Audio.fadeMusic(0.5, 5);
		steps(6);
		assertEquals(0.5, music.alClip.getGain(), 1e-6);
		Audio.stopMusic(5);
		stepUntil("the fade-out", () -> !Audio.isMusicPlaying(), 1000);
		assertTrue(al.checkALError());
	}

	@Test
	public void openALMusicThatIsShortOrMissingEnds() throws Exception {
		Audio.init(true, 44100, 4, SPS, 1, folder.getRoot());
		// 0.1 s, less than one stream buffer
		writeWav(folder.newFile("short.wav"), new AudioFormat(44100, 16, 2, true, false), new byte[4410 * 4]);
		Audio.playMusic(Audio.LOOP_NONE, 0, 1, "short.wav");
		stepUntil("the short music to end", () -> !Audio.isMusicPlaying(), 3000);
		Audio.playMusic(Audio.LOOP_NONE, 0, 1, "missing.wav");
		stepUntil("the missing music to end", () -> !Audio.isMusicPlaying(), 3000);
	}

	private static int playedClone(String name) {
		ALClip clone = (ALClip) Audio.getClip(name).clone();
		clone.play();
		return clone.source;
	}

	/** Mono 16-bit PCM holding one value. */
	private static byte[] constant(int value, int frames) {
		byte[] data = new byte[frames * 2];
		for (int i = 0; i < data.length; i += 2) {
			data[i] = (byte) value;
			data[i + 1] = (byte) (value >> 8);
		}
		return data;
	}

	/** Counts the stereo frames of out that are (1200, 1200), (1000, 1000) and anything else not silent. */
	private static void countFrames(ByteArrayOutputStream out, int[] counts) {
		byte[] b;
		synchronized (out) {
			b = out.toByteArray();
		}
		Arrays.fill(counts, 0);
		for (int i = 0; i + 3 < b.length; i += 4) {
			int l = JSAudioMixer.joinShort(b[i + 1], b[i]), r = JSAudioMixer.joinShort(b[i + 3], b[i + 2]);
			if (l == 1200 && r == 1200)
				counts[0]++;
			else if (l == 1000 && r == 1000)
				counts[1]++;
			else if (l != 0 || r != 0)
				counts[2]++;
		}
	}

	private static void writeWav(File f, AudioFormat format, byte[] pcm) throws Exception {
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length / format.getFrameSize()),
				AudioFileFormat.Type.WAVE, f);
	}

	private static void steps(int n) throws InterruptedException {
		for (int i = 0; i < n; i++) {
			Audio.step();
			Thread.sleep(1000 / SPS);
		}
	}

	private static void stepUntil(String what, BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			steps(1);
		}
	}

	private static void await(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
