package settings;

import owg.shallowserializer.ShallowSerializer;

import util.PN;

/**
 * Audio options, persisted to FILE_NAME through ShallowSerializer. The defaults are the most compatible
 * choices.
 */
public class AudioSettings implements Writable{
	public static final String FILE_NAME="audio.txt";
	public static ShallowSerializer<AudioSettings>serializer=new ShallowSerializer<>(AudioSettings.class);
	@PN(value="Audio Library")
	@ShallowSerializer.Comment(value="Which audio library to use. OpenAL supports reverb effects, JavaSound may solve compatibility problems.")
	@ShallowSerializer.PrintEnumConstants
	@Decorations.RequiresRestart
	public AudioMode mode=AudioMode.JavaSound;
	/**
	 * Only used by JavaSound.
	 */
	@PN(value="Sample Rate")
	@ShallowSerializer.Comment(value="The output sample rate in Hz. Only used with JavaSound.")
	@Decorations.Min(11025)@Decorations.Max(48000)@Decorations.Suggested({11025,22050,32000,44100,48000})
	@Decorations.Suffix("Hz")
	@Decorations.DependsOn(field="mode",value=1)
	@Decorations.RequiresRestart
	public int sampleRate=44100;
	/**
	 * In KiB. Only used by JavaSound; 4 KiB is 1024 stereo frames of latency.
	 */
	@PN(value="Audio Buffer")
	@ShallowSerializer.Comment(value="The size of the output buffer in KiB. Larger buffers may prevent stuttering sound, but increase latency. Only used with JavaSound.")
	@Decorations.Min(1)@Decorations.Max(16)@Decorations.Suffix("KiB")
	@Decorations.DependsOn(field="mode",value=1)
	@Decorations.RequiresRestart
	public int audioBuffer=4;
	/**
	 * DelayedLive: the game states copy the value to the live settings and apply it to the music.
	 */
	@PN(value="Music Volume")
	@ShallowSerializer.Comment(value="The volume of the music, from 0 to 1.")
	@Decorations.Min(0)@Decorations.Max(1)
	@Decorations.DelayedLive
	public float musicVolume=1.0f;
	
	@Override
	public void save(){
		serializer.write(FILE_NAME,this);
	}
}
