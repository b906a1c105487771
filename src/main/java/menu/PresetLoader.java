/*
 * Overlay over a parent screen that lists presets plus a Cancel button, and copies a chosen
 * preset's defaults into a pair of settings objects. Each preset row is an anonymous Selectable
 * that knows its index. Up and down move through the list, and the row below the last preset is
 * Cancel. Confirming or cancelling shows the same parent instance again, so its state is kept.
 */
package menu;

import com.jogamp.opengl.GL2;

import graphics.GFX;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import settings.DecoratedField;
import settings.Preset;
import settings.Writable;

public class PresetLoader extends MenuScreen<Configurable> {
	
	private MenuScreen<?> parent;
	ArrayList<Selectable<Preset<?>>> presets;
	Selectable<Object> cancelButton;
	
	/**
	 * writableSettings and liveSettings must share a class, and presets must not be empty, since
	 * the row spacing divides by its length.
	 */
	public <X extends Writable> PresetLoader(final MenuScreen<?> parent, final X writableSettings, final X liveSettings, Preset<?>[] presets) {
		super(parent.menuMan);
		
		assert writableSettings.getClass() == liveSettings.getClass();
		
		this.parent = parent;
		
		this.presets = new ArrayList<Selectable<Preset<?>>>(presets.length);
		
		int yOff = 32;
		int width = 426;
		int height = 40;
		// Example with 3 presets: spacing is (296 - 40) / 3 = 85, so rows start at y 32, 117 and
		// 202, and Cancel starts at 287.
		int spacing = (296 - height) / presets.length;
		// Rows are centred horizontally on the 640-wide view: 320 - 213 = 107.
		int xOff = 320 - width / 2;
		
		for(int i = 0; i < presets.length; i++) {
			// A final copy of the loop index, so each anonymous row knows its own position for up
			// and down.
			final int index = i;
			Selectable<Preset<?>> s = new Selectable<Preset<?>>(presets[i], xOff, yOff + i*spacing, width, height) {
				@Override
				public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
					// A release off the row cancels the action and returns false, which makes the
					// base class play the invalid sound.
					if(!isStillHighlighted)
						return false;
					Object r = thing.getDefaults();
					if(writableSettings.getClass().isInstance(r)) {
						Field fields[] = writableSettings.getClass().getFields();
						for(Field field: fields) {
							// Only public instance fields that are not transient are copied, one
							// by one, through DecoratedField, which receives both the writable and
							// the live object.
							if(!Modifier.isTransient(field.getModifiers()) && !Modifier.isStatic(field.getModifiers())) {
								DecoratedField decorated = new DecoratedField(writableSettings, liveSettings, field);
								try {
									Object dObject = field.get(r);
									decorated.set(dObject);
								}
								catch(Exception e) {
									// A field that fails to copy is logged and skipped, so the
									// other fields are still loaded.
									System.err.println("Warning: Could not copy field " + field + " from defaults " + r + " to settingsObjects " + writableSettings + (liveSettings == null ? "" : ("/" + liveSettings.toString())));
									e.printStackTrace();
								}
							}
						}
						MenuMan.playConfirm();
						PresetLoader.this.menuMan.showMenu(PresetLoader.this.parent, mouse);
						return true;
					}
					else
						throw new RuntimeException("Warning: Cannot load preset because preset class " + r.getClass() + " does not match settings class " + writableSettings.getClass());
				}
				
				@Override
				public Selectable<?> up() {
					if(index > 0)
						return PresetLoader.this.presets.get(index - 1);
					else
						return null; //no traversal outside list at top
				}
				
				@Override
				public Selectable<?> down() {
					if(index < PresetLoader.this.presets.size() - 1)
						return PresetLoader.this.presets.get(index + 1);
					else
						return PresetLoader.this.cancelButton;
				}
				
				@Override
				public void highlight() {
					PresetLoader.this.highlight = this;
				}
			};
			
			this.presets.add(s);
		}
		
		// Cancel sits one spacing below the last preset and starts with a null payload.
		this.cancelButton = new Selectable<Object>(null, xOff, yOff + spacing*presets.length, width, height) {
			@Override
			public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
				if(!isStillHighlighted)
					return false;
				PresetLoader.this.escape(mouse);
				return true;
			}
			
			@Override
			public Selectable<?> up() {
				return PresetLoader.this.presets.get(PresetLoader.this.presets.size() - 1);
			}
			
			@Override
			public void highlight() {
				PresetLoader.this.highlight = this;
			}
		};
		
		// Cancel starts highlighted, so an immediate confirm leaves the settings unchanged.
		this.highlight = this.cancelButton;
	}
	
	@Override
	public void render(GL2 gl, float interp) {
		// The parent is drawn first and then dimmed by a 0.85-alpha quad in the skin colour that
		// covers the whole 640 by 360 view.
		parent.render(gl, interp);
		
		gl.glColor4f(menuMan.skin[0], menuMan.skin[1], menuMan.skin[2], 0.85f);
		gl.glBegin(GL2.GL_TRIANGLE_STRIP);
		gl.glVertex2f(0, 0);
		gl.glVertex2f(640, 0);
		gl.glVertex2f(0, 360);
		gl.glVertex2f(640, 360);
		gl.glEnd();
		
		for(Selectable<Preset<?>> s: presets) {
			MenuMan.drawButton(gl, s, highlight, mouseHover, false);
		}
		
		MenuMan.drawButton(gl, cancelButton, highlight, mouseHover, false);
		
		gl.glColor3f(1, 1, 1);
		final int iconSize = 24;
		// The icon sits 8 pixels in from the right of Cancel and is centred vertically: (40 - 24)
		// / 2 gives an 8 pixel top margin.
		MenuMan.drawIcon(gl, cancelButton.x() + cancelButton.width() - iconSize - 8, cancelButton.y() + ((cancelButton.height() - iconSize) / 2), iconSize, iconSize, GFX.tex("m_goback").tex[0]);
		
		final int txOffset = 16; //TEXT OFFSET
		
		// The baseline sits at half the button height plus a fifth of the font size, so the text
		// lines up roughly centred in each button.
		int tyOffset = cancelButton.height() / 2 + kirsty48.getFont().getSize() / 5;
		
		gl.glPushMatrix();
		gl.glTranslatef(txOffset, tyOffset, 0f);
		// The y axis is flipped so the text renderer draws upright, which is why each string is
		// drawn at -butt.y().
		gl.glScalef(1f, -1f, 0f);
		kirsty48.setColor(1f, 1f, 1f, 1f);
		kirsty48.begin3DRendering();
		
		// Index -1 stands for the Cancel label; preset labels are numbered from 1.
		for(int i = -1; i < presets.size(); i++) {
			Selectable<?> butt;
			String str;
			if(i == -1) {
				butt = cancelButton;
				str = "Cancel";
			}
			else {
				butt = this.presets.get(i);
				str = "" + (i + 1) + ": " + butt.thing.toString();
			}
			kirsty48.draw3D(str, butt.x(), -butt.y(), 0f, 0.5f);
		}
		
		kirsty48.end3DRendering();
		gl.glPopMatrix();
	}
	
	@Override
	protected void escape(boolean mouse) {
		MenuMan.playBack();
		menuMan.showMenu(parent, mouse);
	}
	
	@Override
	public void putSelectables(ArrayList<Selectable<?>> buf) {
		// Presets come before Cancel, in the same order as on screen, for mouse hit testing.
		buf.addAll(presets);
		buf.add(cancelButton);
	}
	
	@Override
	public void destroy() {} //menus dont need to be destroyed
}
