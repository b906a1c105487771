package settings;

/**
 * The window library: Swing (an AWT canvas in a frame) or NEWT (a native GLWindow).
 */
public enum WindowLibrary{
	Swing,
	NEWT
}
