package mechanics.sketching;

/**
 * Common type for stream records. Context.process treats any record that is not a ToolEvent as a
 * PencilEvent.
 */
public interface SketchEvent {
}
