/*
 * Forwards each AL call to a wrapped implementation and, after every call except alGetError, reads
 * the AL error state so that a failing call throws at once instead of being noticed later. Control
 * goes from the caller to the wrapper method, then to the downstream method, then to checkError.
 * Methods that return a value hold the downstream result until the check passes. The downstream
 * reference is the only state, so nothing is buffered or cached here. Because alGetError clears
 * the error it reports, each error is read right after the call that raised it, which is what lets
 * the exception name that call.
 */
package audio;

import com.jogamp.openal.AL;
import com.jogamp.openal.ALException;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * Wraps an {@link AL} and checks alGetError after every call, throwing an {@link ALException} that
 * names the call and the error, as JOGL's DebugGL2 does for GL. {@link ALAudio} uses it unless the
 * program arguments contain noDebugAL.
 */
public class DebugAL implements AL {

	/**
	 * The AL that does the work. Every call, the error query included, goes to it; a null here
	 * fails with a NullPointerException at the first forwarded call.
	 */
	private final AL downstream;

	/**
	 * Takes the downstream AL as given and calls nothing on it, so a bad argument shows up only at
	 * the first forwarded call.
	 */
	public DebugAL(AL downstream) {
		this.downstream = downstream;
	}

	/**
	 * Reads and clears the error state once per forwarded call. An error left by a call made
	 * straight on the downstream AL, bypassing this wrapper, is reported against the next wrapped
	 * call, so the call name in the message points at that later call. ALException must be
	 * unchecked, since the AL methods it is thrown from declare no throws clause.
	 */
	private void checkError(String call) {
		int error = downstream.alGetError();
		if (error != AL_NO_ERROR) {
			// The code is printed in lowercase hex without leading zeros: an unlisted code 255
			// from a failing alSourcePlay reads "alSourcePlay: unknown AL error (0xff)".
			throw new ALException(call + ": " + errorName(error) + " (0x" + Integer.toHexString(error) + ")");
		}
	}

	/**
	 * Maps the five standard error codes to their names for the message. Any other value falls to
	 * the default, and the hex code printed beside it still tells it apart.
	 */
	private static String errorName(int error) {
		switch (error) {
		case AL_INVALID_NAME:
			return "AL_INVALID_NAME";
		case AL_INVALID_ENUM:
			return "AL_INVALID_ENUM";
		case AL_INVALID_VALUE:
			return "AL_INVALID_VALUE";
		case AL_INVALID_OPERATION:
			return "AL_INVALID_OPERATION";
		case AL_OUT_OF_MEMORY:
			return "AL_OUT_OF_MEMORY";
		default:
			return "unknown AL error";
		}
	}

	/**
	 * Each void wrapper forwards the call, then checks. The check must come after the call so that
	 * it sees the error that call raised and not one left from earlier.
	 */
	@Override
	public void alEnable(int capability) {
		downstream.alEnable(capability);
		checkError("alEnable");
	}

	@Override
	public void alDisable(int capability) {
		downstream.alDisable(capability);
		checkError("alDisable");
	}

	/**
	 * Wrappers that return a value keep the result in a local so the check can run before
	 * returning. On an error the caller gets the exception and never sees the result.
	 */
	@Override
	public boolean alIsEnabled(int capability) {
		boolean result = downstream.alIsEnabled(capability);
		checkError("alIsEnabled");
		return result;
	}

	/**
	 * The value goes down unchanged. Whether it is out of range is decided by the downstream AL,
	 * and this wrapper only reports what alGetError says afterwards.
	 */
	@Override
	public void alDopplerFactor(float value) {
		downstream.alDopplerFactor(value);
		checkError("alDopplerFactor");
	}

	@Override
	public void alDopplerVelocity(float value) {
		downstream.alDopplerVelocity(value);
		// Same pattern as alDopplerFactor: no range check here, and any rejection comes back as an
		// ALException naming alDopplerVelocity.
		checkError("alDopplerVelocity");
	}

	@Override
	public void alSpeedOfSound(float value) {
		downstream.alSpeedOfSound(value);
		checkError("alSpeedOfSound");
	}

	/**
	 * If the downstream AL flags the model constant, the exception names alDistanceModel and the
	 * model in force stays whatever the downstream AL kept.
	 */
	@Override
	public void alDistanceModel(int model) {
		downstream.alDistanceModel(model);
		checkError("alDistanceModel");
	}

	/**
	 * A null or empty result is returned as given. Only the error state, not the value, decides
	 * whether this throws.
	 */
	@Override
	public String alGetString(int param) {
		String result = downstream.alGetString(param);
		checkError("alGetString");
		return result;
	}

	/**
	 * Both overloads of each getter report under the same call name, so the message does not tell
	 * the buffer form from the array form.
	 */
	@Override
	public void alGetBooleanv(int param, ByteBuffer values) {
		downstream.alGetBooleanv(param, values);
		checkError("alGetBooleanv");
	}

	/**
	 * The array form passes offset through unchanged. Any bounds check on values and offset is
	 * left to the downstream AL.
	 */
	@Override
	public void alGetBooleanv(int param, byte[] values, int offset) {
		downstream.alGetBooleanv(param, values, offset);
		checkError("alGetBooleanv");
	}

	@Override
	public void alGetIntegerv(int param, IntBuffer values) {
		downstream.alGetIntegerv(param, values);
		checkError("alGetIntegerv");
	}

	@Override
	public void alGetIntegerv(int param, int[] values, int offset) {
		downstream.alGetIntegerv(param, values, offset);
		checkError("alGetIntegerv");
	}

	@Override
	public void alGetFloatv(int param, FloatBuffer values) {
		downstream.alGetFloatv(param, values);
		checkError("alGetFloatv");
	}

	@Override
	public void alGetFloatv(int param, float[] values, int offset) {
		downstream.alGetFloatv(param, values, offset);
		checkError("alGetFloatv");
	}

	@Override
	public void alGetDoublev(int param, DoubleBuffer values) {
		downstream.alGetDoublev(param, values);
		checkError("alGetDoublev");
	}

	@Override
	public void alGetDoublev(int param, double[] values, int offset) {
		downstream.alGetDoublev(param, values, offset);
		checkError("alGetDoublev");
	}

	/**
	 * The single-value getters follow the same order: fetch, check, return. A flagged error
	 * discards the fetched value.
	 */
	@Override
	public boolean alGetBoolean(int param) {
		boolean result = downstream.alGetBoolean(param);
		checkError("alGetBoolean");
		return result;
	}

	/**
	 * The int is returned only when the error state is clear afterwards, so a caller never has to
	 * tell a failure value from a real one.
	 */
	@Override
	public int alGetInteger(int param) {
		int result = downstream.alGetInteger(param);
		checkError("alGetInteger");
		return result;
	}

	@Override
	public float alGetFloat(int param) {
		float result = downstream.alGetFloat(param);
		checkError("alGetFloat");
		return result;
	}

	@Override
	public double alGetDouble(int param) {
		double result = downstream.alGetDouble(param);
		checkError("alGetDouble");
		return result;
	}

	/**
	 * Not checked, because checking would itself call alGetError and swallow the value this method
	 * is meant to return. Calls through this wrapper have already had their errors read by
	 * checkError, so what is left to report comes from calls that did not go through checkError.
	 */
	@Override
	public int alGetError() {
		return downstream.alGetError();
	}

	/**
	 * Even a query like this is checked, so a name the downstream AL flags throws instead of
	 * returning its result.
	 */
	@Override
	public boolean alIsExtensionPresent(String extName) {
		boolean result = downstream.alIsExtensionPresent(extName);
		checkError("alIsExtensionPresent");
		return result;
	}

	/**
	 * The enum value is returned only if the lookup left no error.
	 */
	@Override
	public int alGetEnumValue(String enumName) {
		int result = downstream.alGetEnumValue(enumName);
		checkError("alGetEnumValue");
		return result;
	}

	/**
	 * Listener setters change state shared by every source in the downstream context. A rejected
	 * value throws here and leaves that state to the downstream AL.
	 */
	@Override
	public void alListenerf(int param, float value) {
		downstream.alListenerf(param, value);
		checkError("alListenerf");
	}

	/**
	 * The three components go down in the order given, with no check of their own here.
	 */
	@Override
	public void alListener3f(int param, float value1, float value2, float value3) {
		downstream.alListener3f(param, value1, value2, value3);
		checkError("alListener3f");
	}

	@Override
	public void alListenerfv(int param, FloatBuffer values) {
		downstream.alListenerfv(param, values);
		checkError("alListenerfv");
	}

	@Override
	public void alListenerfv(int param, float[] values, int offset) {
		downstream.alListenerfv(param, values, offset);
		checkError("alListenerfv");
	}

	@Override
	public void alListeneri(int param, int value) {
		downstream.alListeneri(param, value);
		checkError("alListeneri");
	}

	@Override
	public void alListener3i(int param, int value1, int value2, int value3) {
		downstream.alListener3i(param, value1, value2, value3);
		checkError("alListener3i");
	}

	@Override
	public void alListeneriv(int param, IntBuffer values) {
		downstream.alListeneriv(param, values);
		checkError("alListeneriv");
	}

	@Override
	public void alListeneriv(int param, int[] values, int offset) {
		downstream.alListeneriv(param, values, offset);
		checkError("alListeneriv");
	}

	/**
	 * Getters write into the caller's buffer or array through the downstream call. The check comes
	 * afterwards, so whatever was written stays there even when an exception follows.
	 */
	@Override
	public void alGetListenerf(int param, FloatBuffer values) {
		downstream.alGetListenerf(param, values);
		checkError("alGetListenerf");
	}

	@Override
	public void alGetListenerf(int param, float[] values, int offset) {
		downstream.alGetListenerf(param, values, offset);
		checkError("alGetListenerf");
	}

	@Override
	public void alGetListener3f(int param, FloatBuffer value1, FloatBuffer value2, FloatBuffer value3) {
		downstream.alGetListener3f(param, value1, value2, value3);
		checkError("alGetListener3f");
	}

	/**
	 * Each of the three outputs has its own array and offset, passed through in the same order,
	 * unchanged.
	 */
	@Override
	public void alGetListener3f(int param, float[] value1, int offset1, float[] value2, int offset2, float[] value3, int offset3) {
		downstream.alGetListener3f(param, value1, offset1, value2, offset2, value3, offset3);
		checkError("alGetListener3f");
	}

	@Override
	public void alGetListenerfv(int param, FloatBuffer values) {
		downstream.alGetListenerfv(param, values);
		checkError("alGetListenerfv");
	}

	@Override
	public void alGetListenerfv(int param, float[] values, int offset) {
		downstream.alGetListenerfv(param, values, offset);
		checkError("alGetListenerfv");
	}

	@Override
	public void alGetListeneri(int param, IntBuffer values) {
		downstream.alGetListeneri(param, values);
		checkError("alGetListeneri");
	}

	@Override
	public void alGetListeneri(int param, int[] values, int offset) {
		downstream.alGetListeneri(param, values, offset);
		checkError("alGetListeneri");
	}

	@Override
	public void alGetListener3i(int param, IntBuffer value1, IntBuffer value2, IntBuffer value3) {
		downstream.alGetListener3i(param, value1, value2, value3);
		checkError("alGetListener3i");
	}

	@Override
	public void alGetListener3i(int param, int[] value1, int offset1, int[] value2, int offset2, int[] value3, int offset3) {
		downstream.alGetListener3i(param, value1, offset1, value2, offset2, value3, offset3);
		checkError("alGetListener3i");
	}

	@Override
	public void alGetListeneriv(int param, IntBuffer values) {
		downstream.alGetListeneriv(param, values);
		checkError("alGetListeneriv");
	}

	@Override
	public void alGetListeneriv(int param, int[] values, int offset) {
		downstream.alGetListeneriv(param, values, offset);
		checkError("alGetListeneriv");
	}

	/**
	 * The downstream AL writes n names into sources. When it flags an error, the exception
	 * replaces the normal return, so the caller gets no confirmation of which names, if any, were
	 * made.
	 */
	@Override
	public void alGenSources(int n, IntBuffer sources) {
		downstream.alGenSources(n, sources);
		checkError("alGenSources");
	}

	@Override
	public void alGenSources(int n, int[] sources, int offset) {
		downstream.alGenSources(n, sources, offset);
		checkError("alGenSources");
	}

	/**
	 * A delete the downstream AL flags throws here. Cleanup code that deletes several objects in a
	 * row therefore stops at the first failure unless it catches the exception.
	 */
	@Override
	public void alDeleteSources(int n, IntBuffer sources) {
		downstream.alDeleteSources(n, sources);
		checkError("alDeleteSources");
	}

	@Override
	public void alDeleteSources(int n, int[] sources, int offset) {
		downstream.alDeleteSources(n, sources, offset);
		checkError("alDeleteSources");
	}

	/**
	 * The boolean answer and the check are separate. False comes back normally unless the
	 * downstream AL also raised an error.
	 */
	@Override
	public boolean alIsSource(int source) {
		boolean result = downstream.alIsSource(source);
		checkError("alIsSource");
		return result;
	}

	/**
	 * Source setters take the source name, a parameter constant and the value, all forwarded
	 * unchanged. A wrong pairing of parameter and value type is left for the downstream AL to
	 * flag.
	 */
	@Override
	public void alSourcef(int source, int param, float value) {
		downstream.alSourcef(source, param, value);
		checkError("alSourcef");
	}

	@Override
	public void alSource3f(int source, int param, float value1, float value2, float value3) {
		downstream.alSource3f(source, param, value1, value2, value3);
		checkError("alSource3f");
	}

	@Override
	public void alSourcefv(int source, int param, FloatBuffer values) {
		downstream.alSourcefv(source, param, values);
		checkError("alSourcefv");
	}

	@Override
	public void alSourcefv(int source, int param, float[] values, int offset) {
		downstream.alSourcefv(source, param, values, offset);
		checkError("alSourcefv");
	}

	/**
	 * The int form also carries names, such as a buffer attached to a source, so a name the
	 * downstream AL does not accept surfaces here as an exception.
	 */
	@Override
	public void alSourcei(int source, int param, int value) {
		downstream.alSourcei(source, param, value);
		checkError("alSourcei");
	}

	@Override
	public void alSource3i(int source, int param, int value1, int value2, int value3) {
		downstream.alSource3i(source, param, value1, value2, value3);
		checkError("alSource3i");
	}

	@Override
	public void alSourceiv(int source, int param, IntBuffer values) {
		downstream.alSourceiv(source, param, values);
		checkError("alSourceiv");
	}

	@Override
	public void alSourceiv(int source, int param, int[] values, int offset) {
		downstream.alSourceiv(source, param, values, offset);
		checkError("alSourceiv");
	}

	/**
	 * Source getters write through the caller's buffer or array like the listener getters, and are
	 * checked after the write.
	 */
	@Override
	public void alGetSourcef(int source, int param, FloatBuffer values) {
		downstream.alGetSourcef(source, param, values);
		checkError("alGetSourcef");
	}

	@Override
	public void alGetSourcef(int source, int param, float[] values, int offset) {
		downstream.alGetSourcef(source, param, values, offset);
		checkError("alGetSourcef");
	}

	@Override
	public void alGetSource3f(int source, int param, FloatBuffer value1, FloatBuffer value2, FloatBuffer value3) {
		downstream.alGetSource3f(source, param, value1, value2, value3);
		checkError("alGetSource3f");
	}

	@Override
	public void alGetSource3f(int source, int param, float[] value1, int offset1, float[] value2, int offset2, float[] value3, int offset3) {
		downstream.alGetSource3f(source, param, value1, offset1, value2, offset2, value3, offset3);
		checkError("alGetSource3f");
	}

	@Override
	public void alGetSourcefv(int source, int param, FloatBuffer values) {
		downstream.alGetSourcefv(source, param, values);
		checkError("alGetSourcefv");
	}

	@Override
	public void alGetSourcefv(int source, int param, float[] values, int offset) {
		downstream.alGetSourcefv(source, param, values, offset);
		checkError("alGetSourcefv");
	}

	@Override
	public void alGetSourcei(int source, int param, IntBuffer values) {
		downstream.alGetSourcei(source, param, values);
		checkError("alGetSourcei");
	}

	@Override
	public void alGetSourcei(int source, int param, int[] values, int offset) {
		downstream.alGetSourcei(source, param, values, offset);
		checkError("alGetSourcei");
	}

	@Override
	public void alGetSource3i(int source, int param, IntBuffer value1, IntBuffer value2, IntBuffer value3) {
		downstream.alGetSource3i(source, param, value1, value2, value3);
		checkError("alGetSource3i");
	}

	@Override
	public void alGetSource3i(int source, int param, int[] value1, int offset1, int[] value2, int offset2, int[] value3, int offset3) {
		downstream.alGetSource3i(source, param, value1, offset1, value2, offset2, value3, offset3);
		checkError("alGetSource3i");
	}

	@Override
	public void alGetSourceiv(int source, int param, IntBuffer values) {
		downstream.alGetSourceiv(source, param, values);
		checkError("alGetSourceiv");
	}

	@Override
	public void alGetSourceiv(int source, int param, int[] values, int offset) {
		downstream.alGetSourceiv(source, param, values, offset);
		checkError("alGetSourceiv");
	}

	/**
	 * Play, stop, rewind and pause are each checked on their own. A sequence of state changes
	 * stops at the first one the downstream AL rejects, leaving the source as the earlier calls
	 * set it.
	 */
	@Override
	public void alSourcePlay(int source) {
		downstream.alSourcePlay(source);
		checkError("alSourcePlay");
	}

	/**
	 * Stop follows the same rule: a rejected stop throws, so code that stops then deletes a source
	 * never reaches the delete.
	 */
	@Override
	public void alSourceStop(int source) {
		downstream.alSourceStop(source);
		checkError("alSourceStop");
	}

	@Override
	public void alSourceRewind(int source) {
		downstream.alSourceRewind(source);
		checkError("alSourceRewind");
	}

	@Override
	public void alSourcePause(int source) {
		downstream.alSourcePause(source);
		checkError("alSourcePause");
	}

	/**
	 * The vector forms act on n sources in one downstream call and are checked once for all of
	 * them. The message cannot tell which of the n sources caused the error.
	 */
	@Override
	public void alSourcePlayv(int n, IntBuffer sources) {
		downstream.alSourcePlayv(n, sources);
		checkError("alSourcePlayv");
	}

	@Override
	public void alSourcePlayv(int n, int[] sources, int offset) {
		downstream.alSourcePlayv(n, sources, offset);
		checkError("alSourcePlayv");
	}

	/**
	 * Same as alSourcePlayv: one check covers all n sources of the call.
	 */
	@Override
	public void alSourceStopv(int n, IntBuffer sources) {
		downstream.alSourceStopv(n, sources);
		checkError("alSourceStopv");
	}

	@Override
	public void alSourceStopv(int n, int[] sources, int offset) {
		downstream.alSourceStopv(n, sources, offset);
		checkError("alSourceStopv");
	}

	@Override
	public void alSourceRewindv(int n, IntBuffer sources) {
		downstream.alSourceRewindv(n, sources);
		checkError("alSourceRewindv");
	}

	@Override
	public void alSourceRewindv(int n, int[] sources, int offset) {
		downstream.alSourceRewindv(n, sources, offset);
		checkError("alSourceRewindv");
	}

	@Override
	public void alSourcePausev(int n, IntBuffer sources) {
		downstream.alSourcePausev(n, sources);
		checkError("alSourcePausev");
	}

	@Override
	public void alSourcePausev(int n, int[] sources, int offset) {
		downstream.alSourcePausev(n, sources, offset);
		checkError("alSourcePausev");
	}

	/**
	 * Each queue call is checked on its own, so a failure is tied to the queue that caused it and
	 * not to a later play.
	 */
	@Override
	public void alSourceQueueBuffers(int source, int n, IntBuffer buffers) {
		downstream.alSourceQueueBuffers(source, n, buffers);
		checkError("alSourceQueueBuffers");
	}

	@Override
	public void alSourceQueueBuffers(int source, int n, int[] buffers, int offset) {
		downstream.alSourceQueueBuffers(source, n, buffers, offset);
		checkError("alSourceQueueBuffers");
	}

	/**
	 * On a flagged error the exception is thrown after the downstream call, so the contents of
	 * buffers are not a list of unqueued names the caller can rely on.
	 */
	@Override
	public void alSourceUnqueueBuffers(int source, int n, IntBuffer buffers) {
		downstream.alSourceUnqueueBuffers(source, n, buffers);
		checkError("alSourceUnqueueBuffers");
	}

	@Override
	public void alSourceUnqueueBuffers(int source, int n, int[] buffers, int offset) {
		downstream.alSourceUnqueueBuffers(source, n, buffers, offset);
		checkError("alSourceUnqueueBuffers");
	}

	/**
	 * Buffer names are made the same way as source names: n are written into the caller's storage,
	 * then the error state is checked.
	 */
	@Override
	public void alGenBuffers(int n, IntBuffer buffers) {
		downstream.alGenBuffers(n, buffers);
		checkError("alGenBuffers");
	}

	@Override
	public void alGenBuffers(int n, int[] buffers, int offset) {
		downstream.alGenBuffers(n, buffers, offset);
		checkError("alGenBuffers");
	}

	/**
	 * A delete the downstream AL rejects throws, so the caller learns the buffers are still alive
	 * instead of losing track of them.
	 */
	@Override
	public void alDeleteBuffers(int n, IntBuffer buffers) {
		downstream.alDeleteBuffers(n, buffers);
		checkError("alDeleteBuffers");
	}

	@Override
	public void alDeleteBuffers(int n, int[] buffers, int offset) {
		downstream.alDeleteBuffers(n, buffers, offset);
		checkError("alDeleteBuffers");
	}

	/**
	 * Returns the answer only if the query itself raised no error.
	 */
	@Override
	public boolean alIsBuffer(int buffer) {
		boolean result = downstream.alIsBuffer(buffer);
		checkError("alIsBuffer");
		return result;
	}

	/**
	 * format, data, size in bytes and frequency in Hz go down unchanged. A size that does not fit
	 * the format or the data is for the downstream AL to flag, and the exception then names
	 * alBufferData.
	 */
	@Override
	public void alBufferData(int buffer, int format, Buffer data, int size, int frequency) {
		downstream.alBufferData(buffer, format, data, size, frequency);
		checkError("alBufferData");
	}

	/**
	 * The buffer setters and getters from here on have no logic of their own beyond the
	 * forward-then-check order.
	 */
	@Override
	public void alBufferf(int buffer, int param, float value) {
		downstream.alBufferf(buffer, param, value);
		checkError("alBufferf");
	}

	@Override
	public void alBuffer3f(int buffer, int param, float value1, float value2, float value3) {
		downstream.alBuffer3f(buffer, param, value1, value2, value3);
		checkError("alBuffer3f");
	}

	@Override
	public void alBufferfv(int buffer, int param, FloatBuffer values) {
		downstream.alBufferfv(buffer, param, values);
		checkError("alBufferfv");
	}

	@Override
	public void alBufferfv(int buffer, int param, float[] values, int offset) {
		downstream.alBufferfv(buffer, param, values, offset);
		checkError("alBufferfv");
	}

	@Override
	public void alBufferi(int buffer, int param, int value) {
		downstream.alBufferi(buffer, param, value);
		checkError("alBufferi");
	}

	@Override
	public void alBuffer3i(int buffer, int param, int value1, int value2, int value3) {
		downstream.alBuffer3i(buffer, param, value1, value2, value3);
		checkError("alBuffer3i");
	}

	@Override
	public void alBufferiv(int buffer, int param, IntBuffer values) {
		downstream.alBufferiv(buffer, param, values);
		checkError("alBufferiv");
	}

	@Override
	public void alBufferiv(int buffer, int param, int[] values, int offset) {
		downstream.alBufferiv(buffer, param, values, offset);
		checkError("alBufferiv");
	}

	/**
	 * As with the source getters, what the downstream AL wrote into the caller's storage stays
	 * there if the check then throws.
	 */
	@Override
	public void alGetBufferf(int buffer, int param, FloatBuffer values) {
		downstream.alGetBufferf(buffer, param, values);
		checkError("alGetBufferf");
	}

	@Override
	public void alGetBufferf(int buffer, int param, float[] values, int offset) {
		downstream.alGetBufferf(buffer, param, values, offset);
		checkError("alGetBufferf");
	}

	@Override
	public void alGetBuffer3f(int buffer, int param, FloatBuffer value1, FloatBuffer value2, FloatBuffer value3) {
		downstream.alGetBuffer3f(buffer, param, value1, value2, value3);
		checkError("alGetBuffer3f");
	}

	@Override
	public void alGetBuffer3f(int buffer, int param, float[] value1, int offset1, float[] value2, int offset2, float[] value3, int offset3) {
		downstream.alGetBuffer3f(buffer, param, value1, offset1, value2, offset2, value3, offset3);
		checkError("alGetBuffer3f");
	}

	@Override
	public void alGetBufferfv(int buffer, int param, FloatBuffer values) {
		downstream.alGetBufferfv(buffer, param, values);
		checkError("alGetBufferfv");
	}

	@Override
	public void alGetBufferfv(int buffer, int param, float[] values, int offset) {
		downstream.alGetBufferfv(buffer, param, values, offset);
		checkError("alGetBufferfv");
	}

	@Override
	public void alGetBufferi(int buffer, int param, IntBuffer values) {
		downstream.alGetBufferi(buffer, param, values);
		checkError("alGetBufferi");
	}

	@Override
	public void alGetBufferi(int buffer, int param, int[] values, int offset) {
		downstream.alGetBufferi(buffer, param, values, offset);
		checkError("alGetBufferi");
	}

	@Override
	public void alGetBuffer3i(int buffer, int param, IntBuffer value1, IntBuffer value2, IntBuffer value3) {
		downstream.alGetBuffer3i(buffer, param, value1, value2, value3);
		checkError("alGetBuffer3i");
	}

	/**
	 * The last getter in this class: three arrays with three offsets, forwarded in order, then one
	 * check for the whole call.
	 */
	@Override
	public void alGetBuffer3i(int buffer, int param, int[] value1, int offset1, int[] value2, int offset2, int[] value3, int offset3) {
		downstream.alGetBuffer3i(buffer, param, value1, offset1, value2, offset2, value3, offset3);
		checkError("alGetBuffer3i");
	}

	@Override
	public void alGetBufferiv(int buffer, int param, IntBuffer values) {
		downstream.alGetBufferiv(buffer, param, values);
		checkError("alGetBufferiv");
	}

	/**
	 * Like every wrapper here apart from alGetError, this reads the error state before it returns.
	 */
	@Override
	public void alGetBufferiv(int buffer, int param, int[] values, int offset) {
		downstream.alGetBufferiv(buffer, param, values, offset);
		checkError("alGetBufferiv");
	}
}
