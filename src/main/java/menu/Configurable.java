package menu;

/**
 * Marks what a menu screen can be configuring: while a screen configures one, input goes to its
 * handleConfiguration instead of the usual navigation.
 */
public interface Configurable {
}
