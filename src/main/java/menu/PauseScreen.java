/*
 * Pause menu with resume, documents, options, checkpoint loading and quit buttons, drawn with the
 * blob counter in the corner. Escape leaves through MenuMan.goBack.
 */
package menu;

import com.jogamp.opengl.GL2;

import graphics.GFX;

import java.util.ArrayList;

import main.Main;

public class PauseScreen extends FixedNavigationScreen {
	
	private ArrayList<Selectable<ButtonInfo>> allButtons = new ArrayList<Selectable<ButtonInfo>>();
	
	public PauseScreen(final MenuMan menuMan) {
		super(menuMan, "Pause");
		
		/* Buttons and stuff */
		
		button("Resume",
		null,
		GFX.tex("m_play").tex[0]);
		
		button("Documents",
		new MenuAction() {
			public void run(boolean mouse) {
				menuMan.showMenu(new BooksScreen(menuMan), mouse);
			}
		},
		GFX.tex("m_docs").tex[0]);
		
		button("Options",
		new MenuAction() {
			public void run(boolean mouse) {
				menuMan.showMenu(new OptionsScreen(menuMan), mouse);
			}
		},
		GFX.tex("m_options").tex[0]);
		
		button("Load Checkpoint",
		new MenuAction() {
			public void run(boolean mouse) {
				menuMan.showMenu(new LoadGameScreen(menuMan), mouse);
			}
		},
		GFX.tex("m_reload").tex[0]);
		
		button("Quit",
		new MenuAction() {
			public void run(boolean mouse) {
				Main.quit();
			}
		},
		GFX.tex("m_quit").tex[0]);
		
		// Starts on the remembered row for this class, or the first row if none is stored.
		highlight = allButtons.get(getPreferredY());
	}
	
	@Override
	protected ArrayList<Selectable<ButtonInfo>> getAllButtons() {
		return allButtons;
	}
	
	@Override
	protected void escape(boolean mouse) {
		MenuMan.playBack();
		// Escape goes back through MenuMan, and the Resume button has a null action.
		menuMan.goBack(null);
	}
	
	@Override
	public void render(GL2 gl, float interp) {
		super.render(gl, interp);
		
		// The counter sits xOffset pixels from the right edge.
		drawBlobCount(gl, xOffset);
	}
}
