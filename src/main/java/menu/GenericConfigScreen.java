/*
 * Builds an editing screen for one settings object: each public instance field of its class
 * becomes a FieldEditor row in the scrolling list, with a Go Back column on the right and, when
 * presets are given, a Load Preset column above it. configure records the field's value before
 * editing so that escape in handleConfiguration can restore it. handleConfiguration steps the
 * value with the left and right inputs, either through the field's suggestion list or by a fixed
 * step clamped to min and max. Both step methods count ticks since the highlight last changed, and
 * render uses that count to fade in and scroll the highlighted field's comment. destroy saves the
 * writable settings.
 */
package menu;

import com.jogamp.opengl.GL2;

import graphics.GFX;

import io.IOHEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import settings.DecoratedField;
import settings.Preset;
import settings.Writable;

/**
 * Rows carry a DecoratedField, and the same type is what gets configured.
 */
public class GenericConfigScreen extends ScrollingMenuScreen<DecoratedField, DecoratedField>
{
	/**
	* The writable settings presented for editing, and the live settings they belong to.
	*/
	private Writable writable, live;
	
	/**
	* The okay button and preset button
	*/
	private Selectable<Object> okButton, presetButton;
	
	/**
	* The value of the selectable before we started editing it.
	*/
	private double cancelValue = -1;
	
	/**
	* Last field, for sliding text timer reset
	*/
	private Object lastHighlight = null;
	
	/**
	 * Ticks since the highlight last changed, reset to 0 on each change; render uses it for the
	 * comment's fade and scroll position.
	 */
	public long time;
	
	/**
	* @param writableSettings The writable settings that this class will use for rendering.
	* @param liveSettings The live settings; if null, writableSettings is used in their place.
	*/
	public <X extends Writable> GenericConfigScreen (MenuMan menuMan, X writableSettings, final X liveSettings, Preset<X>[] presets)
	{
		// 496 and 48 are passed to the scrolling base before any rows exist, so the base's layout
		// values are ready when the rows and buttons below read them.
		super (menuMan, 496, 48);
		
		// Without a separate live object, edits go straight to the writable one.
		X live = liveSettings;
		if (live == null) live = writableSettings;
		
		this.writable = writableSettings;
		this.live = live;
		
		// FieldEditor reads each reflected Field on both objects, so they must be of the same
		// class.
		assert (writableSettings.getClass() == live.getClass());
		
		{
			Field[] fields;
			fields = (writableSettings.getClass().getFields());
			
			int y = 0;
			for (Field f : fields)
			{
				// Only public instance fields that are not transient become rows, in the order
				// getFields returns them.
				if (Modifier.isStatic(f.getModifiers())) continue;
				if (Modifier.isTransient(f.getModifiers())) continue;
				
				// y is the row's index in the list, which right below reads as index.
				FieldEditor fe = new FieldEditor(this, writable, live, f, y, buttonWidth, buttonHeight)
				{
					public Selectable<?> right ()
					{
						// Rows in the upper half of the visible window move right to the preset
						// button and the rest to Go Back; with no presets every row moves to Go
						// Back.
						if (presetButton != null && index < scroll + maxButtonsV / 2) return presetButton;
						else return okButton;
					}
				};
				
				scrollingList.add(fe);
				
				y++;
			}
		}
		
		// getPreferredY must name an existing row here, since get is called directly on the list.
		this.highlight = scrollingList.get(getPreferredY());
		
		scrollTo(getPreferredY());
		
		{
			// With presets, Go Back starts at 196, just under the preset button, which covers 32
			// to 180.
			int yy = presets == null ? 32 : 196;
			// Height runs from yy down to the bottom of the visible rows, so with fewer rows than
			// maxButtonsV the button stops at the last row.
			this.okButton = new Selectable<Object>(null, 576, yy, 32, yOffset + buttonHeight * Math.min(maxButtonsV, scrollingList.size()) - yy)
			{
				public Selectable<?> left ()
				{
					return scrollingList.get(getPreferredY());
				}
				
				public Selectable<?> up ()
				{
					return presetButton;
				}
				
				public boolean primaryRelease (boolean mouse, boolean isStillHighlighted)
				{
					// A release after the pointer left the button does nothing.
					if (!isStillHighlighted) return false;
					escape(mouse);
					return true;
				}
				
				public void highlight ()
				{
					GenericConfigScreen.this.highlight = this;
				}
			};
		}
		
		if (presets != null)
		{
			presetButton = new Selectable<Object>(null, 576, 32, 32, 148)
			{
				public Selectable<?> left ()
				{
					return scrollingList.get(getPreferredY());
				}
				
				public Selectable<?> down ()
				{
					return okButton;
				}
				
				public boolean primaryRelease (boolean mouse, boolean isStillHighlighted)
				{
					if (!isStillHighlighted) return false;
					MenuMan.playConfirm();
					// The preset loader gets the same writable and live pair, so a loaded preset
					// lands on the objects this screen edits.
					menuMan.showMenu(new PresetLoader(GenericConfigScreen.this, GenericConfigScreen.this.writable, GenericConfigScreen.this.live, presets), mouse);
					return true;
				}
				
				public void highlight ()
				{
					GenericConfigScreen.this.highlight = this;
				}
			};
		}
		else presetButton = null;
	}
	
	/**
	 * cancelValue is -1 whenever nothing is being configured.
	 */
	public void configure (DecoratedField f)
	{
		if (f == null) cancelValue = -1;
		else cancelValue = f.getWritableDouble();
		
		super.configure(f);
	}
	
	public synchronized void stepWithoutConfiguration ()
	{
		super.stepWithoutConfiguration();
		
		// Changing the highlight restarts the comment's fade and scroll from the start.
		if (lastHighlight != highlight)
		{
			time = 0;
			lastHighlight = highlight;
		}
		
		time ++;
	}
	
	@Override
	public void stepConfiguration (DecoratedField configuring)
	{
		super.stepConfiguration(configuring);
		
		if (lastHighlight != highlight)
		{
			time = 0;
			lastHighlight = highlight;
		}
		
		time ++;
	}
	
	@Override
	public void render (GL2 gl, float interp)
	{
		super.render(gl, interp);
		
		if (presetButton != null) MenuMan.drawButton(gl, presetButton, highlight, mouseHover, false);
		
		MenuMan.drawButton(gl, okButton, highlight, mouseHover, false);
		
		gl.glColor3f(1, 1, 1);
		
		gl.glPushMatrix();
		// Labels and icons for the side buttons are drawn rotated a quarter turn to fit the
		// 32-wide column.
		gl.glTranslated(okButton.x() + (okButton.width() - 24) / 2 + 24, 0, 0);
		gl.glRotated(90, 0, 0, 1);
		
		if (presetButton != null) MenuMan.drawIcon(gl, presetButton.y() + presetButton.height() - 28, 0, 24, 24, GFX.tex("m_preset").tex[0]);
		
		MenuMan.drawIcon(gl, okButton.y() + okButton.height() - 28, 0, 24, 24, GFX.tex("m_goback").tex[0]);
		
		gl.glPopMatrix();
		
		// All button backgrounds are drawn first, then every row's text in a single begin/end text
		// pass.
		for (int i=scroll; i<Math.min(scrollingList.size(), scroll + maxButtonsV); i++)
		{
			Selectable<DecoratedField> e = scrollingList.get(i);
			if (e instanceof FieldEditor) ((FieldEditor)e).renderButton(gl);
		}
		
		int tyOffset = buttonHeight / 2 + kirsty48.getFont().getSize() / 5;
		
		gl.glPushMatrix();
		gl.glTranslatef(0, tyOffset, 0);
		gl.glScalef(1.0f, -1.0f, 0.0f);
		kirsty48.setColor(1, 1, 1, 1);
		kirsty48.begin3DRendering();
		
		for (int i=scroll; i<Math.min(scrollingList.size(), scroll + maxButtonsV); i++)
		{
			Selectable<DecoratedField> e = scrollingList.get(i);
			if (e instanceof FieldEditor) ((FieldEditor)e).renderText(gl, kirsty48);
		}
		
		kirsty48.end3DRendering();
		gl.glPopMatrix();
		
		tyOffset = kirsty48.getFont().getSize() / 5;
		
		gl.glPushMatrix();
		gl.glTranslated(okButton.x(), 32, 0);
		gl.glTranslatef(tyOffset, 9, 0);
		gl.glRotated(90, 0, 0, 1);
		gl.glScalef(1.0f, -1.0f, 0.0f);
		kirsty48.setColor(1, 1, 1, 1);
		kirsty48.begin3DRendering();
		if (presetButton != null) kirsty48.draw3D("Load Preset", 0, 0, 0, 0.5f);
		// After rotation x runs along the column, so Go Back's label is moved by the gap between
		// the two buttons' tops.
		kirsty48.draw3D("Go Back", presetButton == null ? 0 : (okButton.y() - presetButton.y()), 0, 0, 0.5f);
		kirsty48.end3DRendering();
		gl.glPopMatrix();
		
		if (highlight instanceof FieldEditor)
		{
			gl.glPushMatrix();
			gl.glTranslatef(0, tyOffset, 0);
			gl.glScalef(1.0f, -1.0f, 0.0f);
			kirsty48.begin3DRendering();
			
			// The restart notice is drawn twice, once light and once dark one unit over, giving a
			// shadow.
			if (((DecoratedField)((FieldEditor)highlight).thing).requiresRestart)
			{
				String str = "*The game must be restarted for changes to take effect.";
				
				kirsty48.setColor(1, 1, 1, 0.5f);
				kirsty48.draw3D(str, xOffset - 32, - 338, 0, 0.5f);
				kirsty48.setColor(0, 0, 0, 0.75f);
				kirsty48.draw3D(str, xOffset - 31, - 337, 0, 0.5f);
			}
			
			if (((DecoratedField)((FieldEditor)highlight).thing).comment != null)
			{
				String str = ((DecoratedField)((FieldEditor)highlight).thing).comment;
				
				// Alpha climbs from 0 to full over 60 ticks after the highlight changes.
				kirsty48.setColor(1, 1, 1, 0.5f * Math.min(1, (time + interp) / 60));
				// The text starts at x = 320 and moves left 4 units a tick, wrapping every 640 +
				// half its width; with a width of 400 it wraps after 840 units, at about tick 130,
				// jumping back to x = 640.
				kirsty48.draw3D(str, 640 - (((time + interp) * 4 + 320) % (int)(640 + kirsty48.getBounds(str).getWidth() / 2)), -14, 0, 0.5f);
				kirsty48.setColor(0, 0, 0, 0.75f * Math.min(1, (time + interp) / 60));
				kirsty48.draw3D(str, 641 - (((time + interp) * 4 + 320) % (int)(640 + kirsty48.getBounds(str).getWidth() / 2)), -13, 0, 0.5f);
			}
			
			kirsty48.end3DRendering();
			gl.glPopMatrix();
		}
	}
	
	public void handleConfiguration (IOHEvent e, DecoratedField configuring)
	{
		// Escape writes back the value saved by configure before ending editing.
		if (isEscape(e))
		{
			configuring.setDoubleValue(cancelValue);
			this.configure(null);
		}
		else if (e.eventType == 2)
		{
			// This event ends editing and keeps the current value.
			this.configure(null);
		}
		else
		{
			// range scales the slider sound's pitch argument, which runs from 0 at min to 1 at
			// max.
			double range = configuring.max - configuring.min;
			
			if (isEnter(e, true))
			{
				MenuMan.playConfirm();
				configure(null);
			}
			else if (e.eventType == 0 && e.code == 37 || e.eventType == 10)
			{
				// With suggestions {1, 2, 4, 8} and a value of 3, this picks 2 and the right-hand
				// branch picks 4; at 1 nothing is lower, so the invalid sound plays.
				if (configuring.suggestions != null)
				{
					int fnd = -1;
					double value = configuring.getWritableDouble();
					// Scanning from the end finds the largest suggestion below the value, assuming
					// the list is in ascending order.
					for (int i=configuring.suggestions.length-1; i>=0; i--)
					{
						if (configuring.suggestions[i] < value)
						{
							configuring.setDoubleValue(configuring.suggestions[i]);
							fnd = i;
							break;
						}
					}
					
					if (fnd != -1) MenuMan.playSlider((configuring.suggestions[fnd] - configuring.min) / range);
					else MenuMan.playInvalid();
				}
				else
				{
					double oVal = configuring.getWritableDouble();
					double nVal;
					
					// Float and double fields step by 5% of the range (0.5 on 0..1 gives 0.45),
					// integral ones by 1, never going below min.
					if (configuring.type == Float.class || configuring.type == Float.TYPE || configuring.type == Double.class || configuring.type == Double.TYPE) nVal = Math.max(configuring.min, oVal - 0.05 * range);
					else nVal = Math.max(configuring.min, oVal - 1);
					
					// When the value is already at min the clamp leaves it unchanged, and only the
					// invalid sound plays.
					if (nVal != oVal)
					{
						MenuMan.playSlider((nVal - configuring.min) / range);
						configuring.setDoubleValue(nVal);
					}
					else MenuMan.playInvalid();
				}
			}
			else if (e.eventType == 0 && e.code == 39 || e.eventType == 8)
			{
				if (configuring.suggestions != null)
				{
					int fnd = -1;
					double value = configuring.getWritableDouble();
					for (int i=0; i<configuring.suggestions.length; i++)
					{
						if (configuring.suggestions[i] > value)
						{
							configuring.setDoubleValue(configuring.suggestions[i]);
							fnd = i;
							break;
						}
					}
					
					if (fnd != -1) MenuMan.playSlider((configuring.suggestions[fnd] - configuring.min) / range);
					else MenuMan.playInvalid();
				}
				else
				{
					double oVal = configuring.getWritableDouble();
					double nVal;
					
					// Mirror of the decrease branch: 5% of range or 1 per step, capped at max.
					if (configuring.type == Float.class || configuring.type == Float.TYPE || configuring.type == Double.class || configuring.type == Double.TYPE) nVal = Math.min(configuring.max, oVal + 0.05 * range);
					else nVal = Math.min(configuring.max, oVal + 1);
					
					if (nVal != oVal)
					{
						MenuMan.playSlider((nVal - configuring.min) / range);
						configuring.setDoubleValue(nVal);
					}
					else MenuMan.playInvalid();
				}
			}
		}
	}
	
	/**
	 * Leaves for a new options screen rather than returning to a stored one.
	 */
	protected void escape (boolean mouse)
	{
		MenuMan.playBack();
		menuMan.showMenu(new OptionsScreen(menuMan), mouse);
	}
	
	/**
	 * Edits are persisted once, when the screen is torn down.
	 */
	public void destroy ()
	{
		writable.save();
	}
	
	/**
	 * The side buttons are added after the rows so they take part in pointer and key navigation.
	 */
	public void putSelectables (ArrayList<Selectable<?>> buf)
	{
		super.putSelectables(buf);
		buf.add(okButton);
		if (presetButton != null) buf.add(presetButton);
	}
	
	/**
	 * The key is the settings class, so each settings type has its own entry.
	 */
	protected Class<?> menuKey ()
	{
		return writable.getClass();
	}
}
