/*
 * Options menu that links to the control, display, graphics and audio settings screens, each built
 * anew when its button is chosen. Graphics settings get the graphics presets, while audio settings
 * get no presets.
 */
package menu;

import graphics.GFX;

import java.util.ArrayList;

import main.Main;

import settings.GraphicsPreset;

public class OptionsScreen extends FixedNavigationScreen {
	
	private ArrayList<Selectable<ButtonInfo>> allButtons = new ArrayList<Selectable<ButtonInfo>>();
	
	public OptionsScreen(final MenuMan menuMan) {
		super(menuMan, "Options");
		
		/* Buttons and stuff */
		
		button("Configure Controls",
		new MenuAction() {
			public void run(boolean mouse) {
				menuMan.showMenu(new MappingScreen(menuMan), mouse);
			}
		},
		GFX.tex("m_controller").tex[0],
		GFX.tex("m_keyboard").tex[0],
		GFX.tex("m_mouse").tex[0]);
		
		button("Display Options",
		new MenuAction() {
			public void run(boolean mouse) {
				menuMan.showMenu(new DisplayScreen(menuMan), mouse);
			}
		},
		GFX.tex("m_television").tex[0]);
		
		button("Graphics Options",
		new MenuAction() {
			public void run(boolean mouse) {
				menuMan.showMenu(new GenericConfigScreen(menuMan, Main.writableGFXSettings, Main.gfxSettings, GraphicsPreset.values()), mouse);
			}
		},
		GFX.tex("m_pencil").tex[0]);
		
		button("Audio Options",
		new MenuAction() {
			public void run(boolean mouse) {
				menuMan.showMenu(new GenericConfigScreen(menuMan, Main.writableAudioSettings, Main.audioSettings, null), mouse);
			}
		},
		GFX.tex("m_speaker").tex[0]);
		
		button("Go Back",
		null,
		GFX.tex("m_goback").tex[0]);
		
		// Starts on the row remembered for this class, or the first row if none is stored.
		highlight = allButtons.get(getPreferredY());
	}
	
	@Override
	protected ArrayList<Selectable<ButtonInfo>> getAllButtons() {
		return allButtons;
	}
	
	@Override
	protected void escape(boolean mouse) {
		MenuMan.playBack();
		// Escape always builds a new root menu instead of returning to whichever screen opened
		// this one.
		menuMan.showMenu(menuMan.createRootMenu(), mouse);
	}
}
