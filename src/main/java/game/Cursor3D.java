/*
 * An editor cursor held in a static singleton. While editing, with an absolute mouse inside the
 * window, each render reads the depth under the mouse and unprojects it into a world position. It
 * then draws every entity queued by enqueueRepositioningPlaceable, emptying the queue each frame.
 */
package game;

import com.jogamp.opengl.GL2;

import game.rendering.RenderUnit;
import game.rendering.RenderUnitOwner;

import graphics.GFX;

import io.IOH;

import java.nio.IntBuffer;
import java.util.LinkedList;
import java.util.Queue;

import main.Scene;

import util.V3D;

public class Cursor3D extends Entity {
	public static Cursor3D me;
	private Queue<Entity> selectedPlaceableQueue = new LinkedList<Entity>();
	
	public Cursor3D(V3D pos) {
		super(pos, 0xFFFE);
		isPermanent = true;
		me = this;
	}
	@Override public void render() {
		GL2 gl = GFX.gl;
		if (WorldEditor.me.isEditingEnabled() &&
			IOH.mouseX() > 0 && IOH.mouseY() > 0 && IOH.mouseX() < Scene.width && IOH.mouseY() < Scene.height && !IOH.isRelativeMouse()) {
			IntBuffer depthBuf = IntBuffer.allocate(1);
			// The mouse y is flipped because glReadPixels counts rows from the bottom.
			gl.glReadPixels(IOH.mouseX(), Scene.height - IOH.mouseY(), 1, 1, GL2.GL_DEPTH_COMPONENT, GL2.GL_UNSIGNED_INT, depthBuf);
			// The int is masked to treat it as unsigned; dividing by 2^32-1 maps the depth to [0,
			// 1] as gluUnProject expects.
			long intDepth = depthBuf.get() & 0xFFFFFFFFL;
			float depth = (float) (intDepth / 4294967295.0);
			float[] position = new float[3];
			GFX.glu.gluUnProject(IOH.mouseX(), Scene.height - IOH.mouseY(), depth,
					Camera.me.cameraMatrix.getArray(), 0,
					Camera.me.projectionMatrix.getArray(), 0,
					Scene.viewportMatrix, 0,
					position, 0);
			pos.set(position);
		}
		Entity e;
		// Polling empties the queue, so an entity must be enqueued again each frame to stay drawn.
		// Batched owners draw their units immediately instead of calling render.
		while ((e = selectedPlaceableQueue.poll()) != null) {
			if (e instanceof RenderUnitOwner && ((RenderUnitOwner)e).useBatchedRendering()) {
				for (RenderUnit u: ((RenderUnitOwner)e).getRenderUnits())
					u.renderImmediate();
			} else {
				e.render();
			}
		}
	}
	public void enqueueRepositioningPlaceable(Entity e) {
		selectedPlaceableQueue.add(e);
	}
}
