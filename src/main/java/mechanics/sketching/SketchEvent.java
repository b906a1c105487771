/*
 * Common type for recorded sketch events that serialize themselves to a stream.
 */
package mechanics.sketching;

import java.io.DataOutputStream;
import java.io.IOException;

public interface SketchEvent {
	void write(DataOutputStream dos) throws IOException;
}
