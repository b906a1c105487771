/*
 * Edits one reflected field as a row of a scrolling menu, through a DecoratedField built from a
 * writable and a live target. The row's y and its up and down neighbours come from its index in
 * the parent, so the row moves with scrolling. Numbers are set by dragging across the row, and on
 * release booleans toggle and enums cycle. A keyboard release on a number hands the field to the
 * parent's configure mode.
 */
package menu;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.awt.TextRenderer;

import io.IOH;

import java.awt.Point;
import java.lang.reflect.Field;

import settings.DecoratedField;

public class FieldEditor extends Selectable<DecoratedField> {
	
	public final ScrollingMenuScreen<DecoratedField, DecoratedField> parent;
	public final int index;
	
	
	public FieldEditor(ScrollingMenuScreen<DecoratedField, DecoratedField> parent, Object writableTarget,
			Object liveTarget, Field f, int index, int width, int height) {
		// y() is overridden to follow the parent's scroll, so the -1 given here is not what y()
		// returns.
		super(new DecoratedField(writableTarget, liveTarget, f),
				parent.xOffset, -1, width, height);
		this.index = index;
		this.parent = parent;
		
	}

	@Override
	public Selectable<DecoratedField> up() {
		return parent.element(this.index - 1);
	}

	@Override
	public Selectable<DecoratedField> down() {
		return parent.element(this.index + 1);
	}
	
	@Override
	public int y() {
		// Example: yOffset 72, height 48, index 5 and scroll 3 give 72 + 48 * 2 = 168.
		return parent.yOffset + this.height() * (this.index - parent.getScroll());
	}
	
	/**
	 * Holds the raw value under the mouse during a numeric drag and is null otherwise; the fill
	 * bar follows it, and primaryRelease clears it.
	 */
	private Double dragTmp = null;
	
	@Override
	public void primaryDrag() {
		if (thing.getWritableValue() instanceof Number) {
			String oldStr = thing.writableValueString();
			Point p = parent.menuMan.windowToMenuSpace(IOH.mouseX(), IOH.mouseY());
			// Mouse x maps linearly onto the range and is clamped to it: min 0, max 10, width 200
			// and the mouse 50 px right of x give 2.5.
			double val = Math.max(thing.min, Math.min(thing.max, 
					thing.min + (thing.max - thing.min) * (p.x - x()) / width()));
			dragTmp = val;
			
			// Snaps to the nearest suggestion, keeping the earlier one on a tie; an empty array
			// leaves val as dragged.
			if (thing.suggestions != null) {
				double smallestDist = Double.MAX_VALUE;
				int bestMatch = -1;
				
				for (int i = 0; i < thing.suggestions.length; i++) {
					double dist = Math.abs(thing.suggestions[i] - val);
					if (dist < smallestDist) {
						bestMatch = i;
						smallestDist = dist;
					}
				}
				
				if (bestMatch != -1) {
					val = thing.suggestions[bestMatch];
				}
			}
			
			thing.setDoubleValue(val);
			String newStr = thing.writableValueString();
			// Plays only when the displayed value changes, so motion that stays on one suggestion
			// is silent; the argument is the value's fraction of the range.
			if (!oldStr.equals(newStr)) {
				MenuMan.playSlider((val - thing.min) / (thing.max - thing.min));
			}
		}
	}
	
	@Override
	public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
		if (dragTmp != null) {
			dragTmp = null;
			MenuMan.playConfirm();
			return true;
		} else if (!isStillHighlighted) {
			return false;
		} else if (thing.type == boolean.class) {
			MenuMan.playConfirm();
			thing.setDoubleValue(1 - thing.getWritableDouble());
			return true;
		} else if (thing.type.isEnum()) {
			MenuMan.playConfirm();
			Object[] values = thing.type.getEnumConstants();
			// Enums are stored by ordinal and wrap: with 3 constants, 2 becomes (2 + 1) % 3 = 0.
			thing.setDoubleValue((thing.getWritableDouble() + 1) % values.length);
			return true;
		} else if (thing.getWritableValue() instanceof Number && !mouse) {
			parent.configure(thing);
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public void highlight() {
		parent.highlight = this;
		parent.setPreferredY(index);
		parent.scrollTo(index);
	}
	
	public void renderButton(GL2 gl) {
		MenuMan.drawButton(gl, this, parent.highlight, parent.mouseHover(), false);
		
		if (thing.type == boolean.class) {
			MenuMan.drawCheckmark(gl, x() + width() - 32, y() + (height() - 24) / 2, 24,
					thing.getWritableDouble() != 0.0);
		} else if (thing.type.isEnum()) {
			Object[] values = thing.type.getEnumConstants();
			
			// draw one knob per enum value around a circle, the selected one filled
			int xx = x() + this.width() - 20;
			int yy = y() + this.height() / 2;
			for (int i = 0; i < values.length; i++) {
				// Knob 0 sits at the top and the rest go clockwise, so with 4 values they land
				// top, right, bottom, left; the filled one is the knob whose index equals the
				// stored value.
				double angle = Math.PI * i * 2.0 / values.length;
				MenuMan.drawKnob(gl, xx + (int)(9 * Math.sin(angle)), yy - (int)(9 * Math.cos(angle)),
						4.5f, (thing.getWritableDouble() == i ? 1 : 0));
			}
			
		} else if (thing.getWritableValue() instanceof Number) {
			float w;
			gl.glColor4f(0, 1, 1, 0.5f);
			gl.glBegin(GL2.GL_TRIANGLE_STRIP);
			gl.glVertex2f(x() + 2, y() + 1);
			gl.glVertex2f(x() + 2, y() + this.height() - 3);
			w = (width() - 4) * (float)(((dragTmp == null ? thing.getWritableDouble() : dragTmp)
					- thing.min) / (thing.max - thing.min));
			gl.glVertex2f(x() + 2 + w, y() + 1);
			gl.glVertex2f(x() + 2 + w, y() + this.height() - 3);
			gl.glEnd();
			// While dragging, a white line marks the snapped value that is actually stored.
			if (dragTmp != null) {
				gl.glBegin(GL2.GL_TRIANGLE_STRIP);
				w = (width() - 4) * (float)((thing.getWritableDouble() - thing.min)
						/ (thing.max - thing.min));
				gl.glColor4f(1, 1, 1, 1);
				gl.glVertex2f(x() + 2 + w - 1, y() + 1);
				gl.glVertex2f(x() + 2 + w - 1, y() + this.height() - 3);
				gl.glVertex2f(x() + 2 + w + 1, y() + 1);
				gl.glVertex2f(x() + 2 + w + 1, y() + this.height() - 3);
				gl.glEnd();
			}
		}
		
		if (parent.isConfiguring(thing)) {
			if (thing.isDependencyMet()) {
				gl.glColor3f(1, 1, 1);
			} else {
				gl.glColor3f(0.5f, 0.5f, 0.5f);
			}
			
			gl.glPushMatrix();
			gl.glTranslatef(x() + 16, y() + height() / 2, 0);
			gl.glRotatef(90, 0, 0, 1);
			MenuMan.drawArrow(gl, 0, 0, 8, 4, 2);
			
			// Remaining width
			gl.glTranslatef(0, -(width() - 32), 0);
			// After the 90 degree turn local -y runs along +x, so this arrow sits at x + width -
			// 16, turned to face the other way.
			gl.glRotatef(180, 0, 0, 1);
			MenuMan.drawArrow(gl, 0, 0, 8, 4, 2);
			
			gl.glPopMatrix();
		}
	}
	
	public void renderText(GL2 gl, TextRenderer font) {
		if (thing.isDependencyMet()) {
			font.setColor(1, 1, 1, 1);
		} else {
			font.setColor(0.5f, 0.5f, 0.5f, 1);
		}
		font.draw3D(thing.name + (thing.requiresRestart ? "*" : ""), x() + 32, -this.y(), 0, 0.5f);
		String str = thing.writableValueString();
		// At half scale the text is half its bounds wide, so this right-aligns it 40 px from the
		// row's right edge.
		font.draw3D(str, x() + width() - 40 - (int)font.getBounds(str).getWidth() / 2,
				-this.y(), 0, 0.5f);
	}

}
