package mechanics.sketching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.junit.Test;

public class SketchRecordingTest {
	private static MouseEvent mouse(SketchUI ui, int id, int x, int y, int button) {
		return new MouseEvent(ui.drawingPanel, id, 0, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, button);
	}

	@Test
	public void strokesRecordedBySketchUIAreReplayedBySketchTest() throws Exception {
		SketchUI ui = new SketchUI();
		ui.mousePressed(mouse(ui, MouseEvent.MOUSE_PRESSED, 10, 10, MouseEvent.BUTTON1));
		ui.mouseDragged(mouse(ui, MouseEvent.MOUSE_DRAGGED, 30, 20, MouseEvent.BUTTON1));
		ui.mouseDragged(mouse(ui, MouseEvent.MOUSE_DRAGGED, 50, 40, MouseEvent.BUTTON1));
		ui.mouseReleased(mouse(ui, MouseEvent.MOUSE_RELEASED, 50, 40, MouseEvent.BUTTON1));
		ui.dispose();

		ArrayList<SketchEvent> events;
		try (DataInputStream dis = new DataInputStream(new FileInputStream(new File("drawing.dat")))) {
			events = new SketchModel().readStrokes(dis);
		}
		assertEquals(4, events.size());
		assertTrue(events.get(0) instanceof ToolEvent);
		PencilEvent last = (PencilEvent) events.get(3);
		assertEquals(50, last.x, 0);
		assertEquals(0.16, last.opacity, 1e-9);

		SketchTest replay = new SketchTest();
		long end = System.currentTimeMillis() + 5000;
		while (replay.dataIndex < events.size() && System.currentTimeMillis() < end)
			Thread.sleep(10);
		assertEquals(events.size(), replay.dataIndex);
		byte[] rgb = replay.model.getRGBData();
		int i = 3 * (40 * replay.model.width + 50);
		assertEquals("the replayed stroke darkens its last stamp", true, (rgb[i] & 0xFF) < 0xFF);
	}
}
