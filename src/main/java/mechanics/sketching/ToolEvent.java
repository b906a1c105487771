/*
 * Carries a drawing-tool change, an RGB colour and a step size, as one sketch event that can be
 * written to and read from a binary stream. The stream constructor reads only the three colour
 * bytes and the int, so a reader must consume the leading ID byte itself.
 */
package mechanics.sketching;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ToolEvent implements SketchEvent {
	public static final byte ID = 0;
	public final byte[] rgb;
	public final int stepSize;

	public ToolEvent(byte[] rgb, int stepSize) {
		this.rgb = rgb;
		this.stepSize = stepSize;
	}

	public ToolEvent(DataInputStream dis) throws IOException {
		this.rgb = new byte[3];
		this.rgb[0] = dis.readByte();
		this.rgb[1] = dis.readByte();
		this.rgb[2] = dis.readByte();
		this.stepSize = dis.readInt();
	}

	@Override
	public void write(DataOutputStream dos) throws IOException {
		// The ID byte goes first so a reader can pick the event type before handing the stream to
		// the matching constructor.
		dos.writeByte(ID);
		dos.writeByte(rgb[0]);
		dos.writeByte(rgb[1]);
		dos.writeByte(rgb[2]);
		dos.writeInt(stepSize);
	}

}
