// Stand-in: JInput 2.0.10's natives jar (jinput-2.0.10-natives-all.jar) holds no classes; this empty class only names, as a class literal, where JInput's native libraries are looked up.
package net.java.games.input.natives;

/**
 * Anchor for extracting JInput's native libraries (libjinput-linux64.so, jinput-dx8_64.dll,
 * libjinput-osx.jnilib, ...). The libraries are resources at the root of the natives jar, which
 * is on the same class path as this class.
 */
public final class JInputNatives {
	private JInputNatives() {
	}
}
