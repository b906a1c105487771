/*
 * Lists the saves that SaveState.loadList returns, one row each, next to a full-height Go Back
 * column. Rows lay themselves out from their index and the current scroll, and highlighting a row
 * remembers it as the preferred row and scrolls it into view. Releasing on a row returns through
 * the menu manager with a callback that jumps to that save's checkpoint. render draws the buttons,
 * the rotated Go Back label, the row text clipped to the button width, and a notice box when there
 * are no saves.
 */
package menu;

import com.jogamp.opengl.GL2;

import game.Root;

import graphics.GFX;

import io.IOH;

import java.util.ArrayList;

import main.Main;

import mechanics.SaveState;

/**
 * Rows hold SaveState values; the second type parameter is what gets configured.
 */
public class LoadGameScreen extends ScrollingMenuScreen<SaveState, Configurable>
{
	private Selectable<Object> cancelButton;
	
	public LoadGameScreen (MenuMan menuMan)
	{
		super(menuMan, 496, 48);
		
		// Rows are built in list order, so a row's index matches its place in scrollingList.
		SaveState[] states = SaveState.loadList();
		for (int i=0; i<states.length; i++)
		{
			SaveState s = states[i];
			scrollingList.add(genSelectableSave(s, i));
		}
		
		// Go Back covers the full height of maxButtonsV rows, however many saves there are.
		cancelButton = new Selectable<Object>(null, 576, yOffset, 32, buttonHeight * maxButtonsV)
		{
			public Selectable<?> left ()
			{
				// Moving left returns to the remembered row.
				return element(getPreferredY());
			}
			
			public boolean primaryRelease (boolean mouse, boolean isStillHighlighted)
			{
				if (!isStillHighlighted) return false;
				escape(mouse);
				return true;
			}
			
			public void highlight ()
			{
				LoadGameScreen.this.highlight = this;
			}
		};
		
		// The keys need a highlight to move from: the remembered save, or Go Back when there is none.
		Selectable<SaveState> preferred = element(getPreferredY());
		if (preferred != null) preferred.highlight();
		else highlight = cancelButton;
	}
	
	/**
	 * index fixes the row's place for navigation and layout and must equal its position in
	 * scrollingList.
	 */
	private Selectable<SaveState> genSelectableSave (SaveState s, int index)
	{
		return new Selectable<SaveState>(s, xOffset, -1, buttonWidth, buttonHeight)
		{
			public Selectable<SaveState> up ()
			{
				// element may give null past either end, as the constructor's null check expects.
				return element(index - 1);
			}
			
			public Selectable<SaveState> down ()
			{
				return element(index + 1);
			}
			
			public Selectable<?> right ()
			{
				return cancelButton;
			}
			
			public int y ()
			{
				// Rows scrolled above the window get negative offsets; rendering draws only rows
				// from scroll onward.
				return yOffset + buttonHeight * (index - scroll);
			}
			
			public boolean primaryRelease (boolean mouse, boolean isStillHighlighted)
			{
				if (!isStillHighlighted) return false;
				MenuMan.playConfirm();
				// The checkpoint jump runs as the goBack callback instead of being called here.
				menuMan.goBack(new Runnable()
				{
					public void run ()
					{
						Root.gotoCheckpoint(thing);
					}
				});
				return true;
			}
			
			public void highlight ()
			{
				LoadGameScreen.this.highlight = this;
				// Remembering and scrolling to the row keeps it visible and restores it when the
				// screen opens again.
				setPreferredY(index);
				scrollTo(index);
			}
		};
	}
	
	/**
	 * Escape builds a new root menu instead of returning to a stored one.
	 */
	protected void escape (boolean mouse)
	{
		MenuMan.playBack();
		menuMan.showMenu(menuMan.createRootMenu(), mouse);
	}
	
	public void stepWithoutConfiguration ()
	{
		super.stepWithoutConfiguration();
	}
	
	public void render (GL2 gl, float interp)
	{
		super.render(gl, interp);
		
		MenuMan.drawButton(gl, cancelButton, highlight, mouseHover, false);
		
		gl.glColor3f(1, 1, 1);
		
		gl.glPushMatrix();
		gl.glTranslated(cancelButton.x() + (cancelButton.width() - 24) / 2 + 24, 0, 0);
		gl.glRotated(90, 0, 0, 1);
		
		MenuMan.drawIcon(gl, cancelButton.y() + cancelButton.height() - 28, 0, 24, 24, GFX.tex("m_goback").tex[0]);
		
		gl.glPopMatrix();
		
		int tyOffset = kirsty48.getFont().getSize() / 5;
		
		gl.glPushMatrix();
		gl.glTranslated(cancelButton.x(), 32, 0);
		gl.glTranslatef(tyOffset, 9, 0);
		gl.glRotated(90, 0, 0, 1);
		gl.glScalef(1.0f, -1.0f, 0.0f);
		kirsty48.setColor(1, 1, 1, 1);
		kirsty48.begin3DRendering();
		kirsty48.draw3D("Go Back", 0, 0, 0, 0.5f);
		kirsty48.end3DRendering();
		gl.glPopMatrix();
		
		final int txOffset = 16, txBorder = 16;
		
		tyOffset = buttonHeight / 2 + kirsty48.getFont().getSize() / 5;
		
		int i, y;
		// Draws at most maxButtonsV rows starting at scroll; y is the slot in the window.
		for (i=scroll, y=0; i<scrollingList.size() && y<maxButtonsV; i++, y++)
		{
			Selectable<SaveState> cs = scrollingList.get(i);
			boolean s = cs.thing.equals(Main.winSettings.fullscreenMode);
			MenuMan.drawButton(gl, cs == highlight, mouseHover, s, xOffset, yOffset + y * buttonHeight, buttonWidth, buttonHeight);
		}
		
		gl.glPushMatrix();
		gl.glTranslatef(16, tyOffset, 0);
		gl.glScalef(1.0f, -1.0f, 0.0f);
		kirsty48.setColor(1, 1, 1, 1);
		kirsty48.begin3DRendering();
		
		int k, row;
		for (k=scroll, row=0; k<scrollingList.size() && row<maxButtonsV; k++, row++)
		{
			SaveState cont = scrollingList.get(k).thing;
			String str = cont.toString();
			// Each label is shortened to the button width less 16 on each side at half scale.
			kirsty48.draw3D(MenuMan.fitWidth(kirsty48, str, buttonWidth - txOffset - txBorder, 0.5), xOffset, -yOffset - buttonHeight * row, 0, 0.5f);
		}
		
		kirsty48.end3DRendering();
		
		gl.glPopMatrix();
		
		String str = null;
		
		// The notice appears only when there are no saves.
		if (scrollingList.isEmpty()) str = "You have no saves.";
		
		if (str != null)
		{
			tyOffset = kirsty48.getFont().getSize() / 5;
			
			// tw is half the text width, matching its size at 0.5 scale; a 400-wide string gives
			// tw = 200, a box from midx - 142 to midx + 142, and text from midx - 100 to midx +
			// 100.
			int tw = (int)(kirsty48.getBounds(str).getWidth() / 2), bh = 16;
			
			int midx = xOffset + buttonWidth / 2;
			int midy = yOffset + maxButtonsV * buttonHeight / 2;
			int pad = 42;
			
			gl.glColor4f(0, 0, 0, 0.5f);
			
			gl.glBegin(GL2.GL_TRIANGLE_STRIP);
			gl.glVertex2f(midx - tw / 2 - pad, midy - bh + tyOffset);
			gl.glVertex2f(midx - tw / 2 - pad, midy + bh + tyOffset);
			gl.glVertex2f(midx + tw / 2 + pad, midy - bh + tyOffset);
			gl.glVertex2f(midx + tw / 2 + pad, midy + bh + tyOffset);
			gl.glEnd();
			
			gl.glPushMatrix();
			// The text starts half its drawn width left of the centre, so it sits centred in the
			// box.
			gl.glTranslated(midx - tw / 2, midy + tyOffset, 0);
			gl.glTranslatef(0, tyOffset, 0);
			gl.glScalef(1.0f, -1.0f, 0.0f);
			kirsty48.setColor(1, 1, 1, 1);
			kirsty48.begin3DRendering();
			kirsty48.draw3D(str, 0, 0, 0, 0.5f);
			kirsty48.end3DRendering();
			gl.glPopMatrix();
		}
	}
	
	public void putSelectables (ArrayList<Selectable<?>> buf)
	{
		super.putSelectables(buf);
		buf.add(cancelButton);
	}
	
	/**
	 * Leaving this screen saves the control settings.
	 */
	public void destroy ()
	{
		IOH.controls.save();
	}
}
