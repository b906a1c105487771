package main;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;

import org.junit.Test;

import menu.MenuMan;

public class StartToMenuTest {
	@Test
	public void theGameStartsToItsMainMenuAndTheKeysMoveTheHighlight() throws Exception {
		GameRun.start();
		MenuMan menu = (MenuMan) GameStateManager.getCurrent();
		assertTrue(Main.window.isVisible());
		long step = menu.currentStep;
		GameRun.press(KeyEvent.VK_DOWN);
		GameRun.await("steps", () -> menu.currentStep > step + 10, 10000);
		assertSame(menu, GameStateManager.getCurrent());
	}
}
