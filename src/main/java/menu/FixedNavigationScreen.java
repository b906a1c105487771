/*
 * Base for menu screens with a fixed column of buttons. Subclasses own the list returned by
 * getAllButtons and fill it through button(), which places each row by its position in that list
 * and links it up and down to its neighbours. render draws the button frames and icons, then the
 * title and the labels in y-flipped text passes, and putSelectables exposes the same list for
 * input.
 */
package menu;

import com.jogamp.opengl.GL2;

import java.util.ArrayList;

public abstract class FixedNavigationScreen extends MenuScreen<Configurable> {
	
	protected static class ButtonInfo {
		String text;
		int[] icons;
		
		public ButtonInfo(String text, int... icons) {
			this.text = text;
			this.icons = icons;
		}
	}
	
	protected int xOffset = 32;
	protected int yOffset = 72;
	
	protected int buttonWidth = 576;
	protected int buttonHeight = 48;
	
	protected final String name;
	
	public FixedNavigationScreen(MenuMan menuMan, String name) {
		super(menuMan);
		this.name = name;
	}
	
	/**
	 * Must return the same mutable list on every call, because button() appends to it and
	 * navigation later indexes into it.
	 */
	protected abstract ArrayList<Selectable<ButtonInfo>> getAllButtons();
	
	protected Selectable<ButtonInfo> button(String text, MenuAction action, int... icons) {
		// A row's index is fixed at creation, so rows must not be removed or reordered; the third
		// button gets y 2 and a top of 72 + 48 * 2 = 168.
		int y = getAllButtons().size();
		Selectable<ButtonInfo> s = new Selectable<ButtonInfo>(new ButtonInfo(text, icons),
				xOffset, yOffset + buttonHeight * y, buttonWidth, buttonHeight) {

			@Override
			public Selectable<?> up() {
				if (y == 0) {
					return null;
				} else {
					return getAllButtons().get(y - 1);
				}
			}

			@Override
			public Selectable<?> down() {
				if (y == getAllButtons().size() - 1) {
					return null;
				} else {
					return getAllButtons().get(y + 1);
				}
			}
			
			@Override
			public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
				if (!isStillHighlighted) {
					return false;
				}
				
				// A null action turns the row into a back button.
				if (action == null) {
					FixedNavigationScreen.this.escape(mouse);
				} else {
					MenuMan.playConfirm();
					action.run(mouse);
				}
				return true;
			}
			
			@Override
			public void highlight() {
				FixedNavigationScreen.this.highlight = this;
				FixedNavigationScreen.this.setPreferredY(y);
			}
		};
		getAllButtons().add(s);
		return s;
	}
	
	@Override
	public void render(GL2 gl, float interp) {
		for (Selectable<ButtonInfo> b : getAllButtons()) {
			MenuMan.drawButton(gl, b, highlight, mouseHover, false);
			
			// Icons run leftward from the right edge, 25 px apart, the first at x + width - 33.
			for (int i = 0; i < b.thing.icons.length; i++) {
				gl.glColor3f(1, 1, 1);
				MenuMan.drawIcon(gl, b.x() + b.width() - 25 * (i + 1) - 8, b.y() + (buttonHeight - 24) / 2,
						24, 24, b.thing.icons[i]);
			}
		}
		
		int txOffset = 16;
		int tyOffset = buttonHeight / 2 + (int)(dueDate96.getFont().getSize() * 0.44f);
		gl.glPushMatrix();
		gl.glTranslatef(txOffset, tyOffset, 0);
		// Flipping y draws the text upright, which is why labels are placed at -y.
		gl.glScalef(1, -1, 0);
		dueDate96.begin3DRendering();
		drawName();
		dueDate96.end3DRendering();
		gl.glPopMatrix();
		
		tyOffset = buttonHeight / 2 + kirsty48.getFont().getSize() / 5;
		gl.glPushMatrix();
		gl.glTranslatef(txOffset, tyOffset, 0);
		gl.glScalef(1, -1, 0);
		kirsty48.setColor(1, 1, 1, 1);
		kirsty48.begin3DRendering();
		for (Selectable<ButtonInfo> b : getAllButtons()) {
			kirsty48.draw3D(b.thing.text, b.x(), -b.y(), 0, 0.5f);
		}
		kirsty48.end3DRendering();
		gl.glPopMatrix();
	}
	
	protected void drawName() {
		// Two offset copies in a lighter, inverted skin colour frame the name, and the
		// skin-coloured copy is drawn between them.
		dueDate96.setColor(1 - menuMan.skin[0] / 2, 1 - menuMan.skin[1] / 2, 1 - menuMan.skin[2] / 2, 1);
		dueDate96.draw3D(name, xOffset, -2, 0, 0.5f);
		dueDate96.draw3D(name, xOffset + 6, 2, 0, 0.5f);
		dueDate96.setColor(menuMan.skin[0], menuMan.skin[1], menuMan.skin[2], 1);
		dueDate96.draw3D(name, xOffset + 3, 0, 0, 0.5f);
	}

	@Override
	public void putSelectables(ArrayList<Selectable<?>> buf) {
		buf.addAll(getAllButtons());
	}

	@Override
	public void destroy() {
		
	}	
	
	protected interface MenuAction {
		public void run(boolean mouse);
	}
	
}
