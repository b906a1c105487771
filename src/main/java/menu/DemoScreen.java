/*
 * Builds the demo's title menu: four icon buttons labelled Start Game, Options, Load Checkpoint
 * and Quit. allButtons is created before the button calls and is returned by getAllButtons for the
 * inherited navigation. The title gets an extra "Demo :)" caption drawn in the menu skin colours.
 */
package menu;

import com.jogamp.opengl.GL2;

import graphics.GFX;

import java.util.ArrayList;

import main.Main;

public class DemoScreen extends FixedNavigationScreen{
	
	private ArrayList<Selectable<ButtonInfo>> allButtons;
	
	public DemoScreen(MenuMan menuMan){
		super(menuMan, "Sulphur Nimbus");
		// Moves the buttons down by one button height.
		yOffset+=buttonHeight;
		allButtons = new ArrayList<>();
		button("Start Game", null, GFX.tex("m_play").tex[0]);
		button("Options", new MenuAction(){
			public void run(boolean mouse){menuMan.showMenu(new OptionsScreen(menuMan), mouse);}
		}, GFX.tex("m_options").tex[0]);
		button("Load Checkpoint", new MenuAction(){
			public void run(boolean mouse){menuMan.showMenu(new LoadGameScreen(menuMan), mouse);}
		}, GFX.tex("m_reload").tex[0]);
		button("Quit", new MenuAction(){
			public void run(boolean mouse){Main.quit();}
		}, GFX.tex("m_quit").tex[0]);
		
		// getPreferredY is used as an index into allButtons, so it must fall within the four
		// entries.
		highlight = allButtons.get(getPreferredY());
	}
	protected ArrayList<Selectable<ButtonInfo>> getAllButtons(){return allButtons;}
	
	protected void escape(boolean mouse){
		MenuMan.playBack();
		menuMan.goBack(null);
	}
	
	public void render(GL2 gl, float interp){
		super.render(gl, interp);
		
	}
	
	protected void drawName(){
		super.drawName();
		String str = "Demo :)";
		int lh = 48;
		// Two offset copies are drawn first in a colour halfway to white (a skin channel of 0.4
		// gives 0.8). The skin-coloured copy is drawn last, centred between them, so it sits on
		// top.
		dueDate96.setColor(1-menuMan.skin[0]/2, 1-menuMan.skin[1]/2, 1-menuMan.skin[2]/2, 1);
		dueDate96.draw3D(str, xOffset, -2-lh, 0, .5f);
		dueDate96.draw3D(str, xOffset+6, 2-lh, 0, .5f);
		dueDate96.setColor(menuMan.skin[0], menuMan.skin[1], menuMan.skin[2], 1);
		dueDate96.draw3D(str, xOffset+3, -lh, 0, .5f);
	}
}
