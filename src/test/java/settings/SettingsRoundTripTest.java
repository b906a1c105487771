package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import display.DisplayModeID;

public class SettingsRoundTripTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	@Test
	public void writtenSettingsReadBack() throws IOException {
		WindowSettings s = new WindowSettings();
		s.isFullscreen = true;
		s.fullscreenMode = new DisplayModeID(1920, 1080, 60);
		s.windowedWidth = 1024;
		s.windowLibrary = WindowLibrary.NEWT;
		File f = new File(tmp.getRoot(), WindowSettings.FILE_NAME);
		WindowSettings.serializer.write(f.getPath(), s);
		
		for (WindowSettings r : new WindowSettings[] {WindowSettings.serializer.read(f), WindowSettings.serializer.copy(s)}) {
			assertNotSame(s, r);
			assertTrue(r.isFullscreen);
			assertEquals(new DisplayModeID(1920, 1080, 60), r.fullscreenMode);
			assertEquals(1024, r.windowedWidth);
			assertEquals(480, r.windowedHeight);
			assertEquals(WindowLibrary.NEWT, r.windowLibrary);
		}
	}
	
	@Test
	public void missingFileGivesDefaults() {
		assertDefaults(WindowSettings.serializer.read(new File(tmp.getRoot(), "missing.txt")));
	}
	
	@Test
	public void damagedFileGivesDefaults() throws IOException {
		File f = new File(tmp.getRoot(), "damaged.txt");
		Files.write(f.toPath(), ("isFullscreen=maybe\nfullscreenMode=1920x1080\nwindowedWidth=wide\n"
				+ "windowLibrary=NoSuchLibrary\nnoSuchField=1\nno equals sign\n\u0000\u00ff=").getBytes(StandardCharsets.UTF_8));
		assertDefaults(WindowSettings.serializer.read(f.getPath()));
	}
	
	private static void assertDefaults(WindowSettings r) {
		WindowSettings d = new WindowSettings();
		assertEquals(d.isFullscreen, r.isFullscreen);
		assertTrue(r.fullscreenMode.isNull());
		assertEquals(d.windowedWidth, r.windowedWidth);
		assertEquals(d.windowedHeight, r.windowedHeight);
		assertEquals(d.windowLibrary, r.windowLibrary);
	}
}
