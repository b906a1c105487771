/*
 * Builds the controls menu: by reflection it reads each public ControlMap field typed as a Mapping
 * from IOH.controls, and adds a label to scrollingList and a row of cells to subControls at the
 * same index. Rows have mouse, controller and keyboard cells for a ButtonMapping, mouse and
 * controller cells for an AxisMapping, and one cell otherwise. Navigation between cells, labels,
 * the controller button and the back button comes from the shared grid, the scroll offset and the
 * static preferredColumn. Activating a cell either edits the live mapping at once or calls
 * configure(thing). Later input then reaches handleConfiguration, plus stepConfiguration polling
 * for controller axes, until configure(null); destroy saves the controls.
 */
package menu;

import com.jogamp.opengl.GL2;

import graphics.GFX;

import io.IOH;
import io.IOHEvent;
import io.controlMap.AxisMapping;
import io.controlMap.BooleanMapping;
import io.controlMap.ButtonMapping;
import io.controlMap.ControlMap;
import io.controlMap.DoubleMapping;
import io.controlMap.Mapping;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class MappingScreen extends ScrollingMenuScreen<Mapping, MappingScreen.Func> {
	
	/**
	 * One cell of a row: the mapping it edits, an icon texture (-1 means none) and its column. For
	 * a ButtonMapping, func 0 is mouse, 1 controller and anything else keyboard; for an
	 * AxisMapping, 0 is mouse and anything else controller.
	 */
	static class Func implements Configurable {
		Mapping mapping;
		int textureIcon;
		int func;
		public Func(Mapping m, int textureIcon, int func) {
			mapping = m;
			this.textureIcon = textureIcon;
			this.func = func;
		}
		/**
		 * -1 marks an unbound field, so this reports whether this cell's column has a binding;
		 * mappings that are neither button nor axis count as defined.
		 */
		public boolean isDefined() {
			if (mapping instanceof ButtonMapping) {
				if (func == 0) {return ((ButtonMapping)mapping).mouseButton != -1;}
				else if (func == 1) {return ((ButtonMapping)mapping).componentIndex != -1;}
				else return ((ButtonMapping)mapping).keyCode != -1;
			}
			else if (mapping instanceof AxisMapping) {
				if (func == 0) {return ((AxisMapping)mapping).mouseAxis != -1;}
				else return ((AxisMapping)mapping).componentIndex != -1;
			}
			
			return true;
		}
	}
	
	/**
	 * Indexed first by mapping index, the same index as scrollingList, then by column; rows hold
	 * 3, 2 or 1 cells.
	 */
	private ArrayList<ArrayList<Selectable<Func>>> subControls; // y-determined x-determined
	private Selectable<Object> controllerButton, okButton;
	/**
	 * Static, so the remembered column outlives this screen; vertical moves clamp it with Math.min
	 * to the target row's width.
	 */
	private static int preferredColumn = 0; // x
	
	/**
	 * Holds the slider value to restore when keyboard editing of a DoubleMapping is cancelled with
	 * escape.
	 */
	private double doubleMappingCancelValue = -1;
	/**
	 * Snapshot of every axis taken when an axis cell is activated; stepConfiguration measures
	 * movement against it rather than against zero.
	 */
	private float[] axisMappingCmpValues = null;
	
	public MappingScreen(MenuMan menuMan) {
		super(menuMan, 320, 74);
		subControls = new ArrayList<ArrayList<Selectable<Func>>>();
		// Counts only Mapping-typed fields, so a row's index matches its label's position in
		// scrollingList.
		int index = 0;
		for (Field f : ControlMap.class.getFields()) {
			if (Mapping.class.isAssignableFrom(f.getType())) {
				try {
					// Reads the instance held by IOH.controls, so every edit on this screen
					// changes the live controls that destroy later saves.
					Mapping m = (Mapping)f.get(IOH.controls);
					scrollingList.add(mappingItem(index, m));
					ArrayList<Selectable<Func>> row = new ArrayList<Selectable<Func>>();
					if (m instanceof ButtonMapping) {
						row.add(mappingSubItem(0, index, 3, m, GFX.tex("m_mouse").tex[0]));
						row.add(mappingSubItem(1, index, 3, m, GFX.tex("m_controller").tex[0]));
						row.add(mappingSubItem(2, index, 3, m, GFX.tex("m_keyboard").tex[0]));
					}
					else if (m instanceof AxisMapping) {
						row.add(mappingSubItem(0, index, 2, m, GFX.tex("m_mouse").tex[0]));
						row.add(mappingSubItem(1, index, 2, m, GFX.tex("m_controller").tex[0]));
					}
					else {
						row.add(mappingSubItem(0, index, 1, m, -1));
					}
					subControls.add(row);
					index++;
				}
				catch (Exception e) {
					// Reflection failures are rethrown unchecked, so the screen is never built
					// with a partial list.
					throw new RuntimeException(e);
				}
			}
		}
		// Restores the last row; the column is clamped, e.g. preferredColumn 2 on a two-cell axis
		// row picks column 1.
		ArrayList<Selectable<Func>> r = subControls.get(getPreferredY());
		scrollTo(getPreferredY());
		highlight = r.get(Math.min(r.size()-1, preferredColumn));
		
		// unlike other buttons in scrollingList, controllerButton links to subcontrols
		int W = 192;
		// Sits beside the top visible row; moving left from it lands on the last cell of row
		// scroll.
		controllerButton = new Selectable<Object>(null, 416, yOffset, W, buttonHeight) {
			@Override
			public Selectable<?> left() {
				ArrayList<Selectable<Func>> r = subControls.get(scroll);
				return r.get(r.size()-1);
			}
			@Override
			public Selectable<?> down() {
				return okButton;
			}
			@Override
			public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
				if (!isStillHighlighted) return false;
				MenuMan.playConfirm();
				menuMan.showMenu(new ControllerSelectScreen(menuMan), mouse);
				return true;
			}
			@Override
			public void highlight() {
				highlight = this;
			}
		};
		
		// Occupies the lower half of the last visible slot, starting (maxButtonsV-0.5) button
		// heights below yOffset.
		okButton = new Selectable<Object>(null, 416, yOffset+(int)((maxButtonsV-0.5)*buttonHeight), W, buttonHeight/2) {
			@Override
			public Selectable<?> left() {
				// Bottom visible row; when fewer rows remain than visible slots there is no row to
				// the left, so null is returned.
				int y = scroll+maxButtonsV-1;
				if (y >= subControls.size()) return null;
				ArrayList<Selectable<Func>> r = subControls.get(y);
				return r.get(r.size()-1);
			}
			@Override
			public Selectable<?> up() {
				return controllerButton;
			}
			@Override
			public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
				if (!isStillHighlighted) return false;
				escape(mouse);
				return true;
			}
			@Override
			public void highlight() {
				highlight = this;
			}
		};
	}
	
	/**
	 * Label row for one mapping. Its y is computed from index-scroll on each call, so the -1 given
	 * to the constructor is never used for placement.
	 */
	private Selectable<Mapping> mappingItem(int index, Mapping m) {
		return new Selectable<Mapping>(m, xOffset, -1, buttonWidth, buttonHeight/2) {
			@Override
			public Selectable<Func> up() {
				if (index == 0) return null;
				ArrayList<Selectable<Func>> r = subControls.get(index-1);
				return r.get(Math.min(preferredColumn, r.size()-1));
			}
			@Override
			public Selectable<Func> down() {
				// The label sits above its own cells, so down goes to this row's cells and up goes
				// to the previous row's cells.
				ArrayList<Selectable<Func>> r = subControls.get(index);
				return r.get(Math.min(preferredColumn, r.size()-1));
			}
			@Override
			public Selectable<?> right() {
				// Only the top visible label has the controller button to its right.
				if (index == scroll) return controllerButton;
				return null;
			}
			@Override
			public int y() {
				return yOffset+buttonHeight*(index-scroll);
			}
			
			@Override
			public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
				// Labels do nothing when pressed; they only move the highlight and scroll.
				return false;
			}
			@Override
			public void highlight() {
				highlight = this;
				scrollTo(index);
			}
		};
	}
	
	/**
	 * Cell in column x of row y, where the row has W cells each buttonWidth/W wide; e.g. with W=3,
	 * column 2 starts at xOffset+2*buttonWidth/3.
	 */
	private Selectable<Func> mappingSubItem(int x, int y, int W, Mapping m, int textureIcon) {
		return new Selectable<Func>(new Func(m, textureIcon, x), xOffset+x*buttonWidth/W, -1, buttonWidth/W, buttonHeight/2) {
			@Override
			public Selectable<Func> up() {
				if (y == 0) return null;
				ArrayList<Selectable<Func>> r = subControls.get(y-1);
				return r.get(Math.min(preferredColumn, r.size()-1));
			}
			@Override
			public Selectable<Func> down() {
				// The last mapping row has nothing below it.
				if (y == scrollingList.size()-1) return null;
				ArrayList<Selectable<Func>> r = subControls.get(y+1);
				return r.get(Math.min(preferredColumn, r.size()-1));
			}
			@Override
			public Selectable<?> left() {
				if (x == 0) return null;
				return subControls.get(y).get(x-1);
			}
			@Override
			public Selectable<?> right() {
				// From the last column, right leaves the grid only from the top visible row
				// (controller button) or the bottom one (back button).
				if (x == W-1) {
					if (y == scroll) return controllerButton;
					if (y == scroll+maxButtonsV-1) return okButton;
					return null;
				}
				// Stored before moving so the next vertical move keeps the new column.
				preferredColumn = x+1;
				return subControls.get(y).get(x+1);
			}
			@Override
			public int y() {
				// Half a button height below the label of the same row.
				return yOffset+buttonHeight*(y-scroll)+buttonHeight/2;
			}
			
			@Override
			public boolean secondaryRelease(boolean mouse, boolean isStillHighlighted) {
				if (!isStillHighlighted) return false;
				if (m instanceof ButtonMapping) {
					ButtonMapping bm = (ButtonMapping)m;
					if (thing.func == 0) {
						if (bm.mouseButton != -1) {
							MenuMan.playErase();
							bm.mouseButton = -1;
							return true;
						}
					}
					else if (thing.func == 1) {
						if (bm.componentIndex != -1) {
							MenuMan.playErase();
							bm.componentIndex = -1;
							bm.povDirection = -1;
							return true;
						}
					}
					else {
						if (bm.keyCode != -1) {
							MenuMan.playErase();
							bm.keyCode = -1;
							return true;
						}
					}
				}
				else if (m instanceof AxisMapping) {
					AxisMapping am = (AxisMapping)m;
					if (thing.func == 0) {
						if (am.mouseAxis != -1) {
							MenuMan.playErase();
							am.mouseAxis = -1;
							return true;
						}
					}
					else {
						if (am.componentIndex != -1) {
							MenuMan.playErase();
							am.componentIndex = -1;
							return true;
						}
					}
				}
				return false;
			}
			
			@Override
			public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
				// A mouse release on a slider ends a drag, so it succeeds even if the pointer has
				// left the cell.
				if (m instanceof DoubleMapping && mouse) {
					MenuMan.playConfirm();
					return true; // was dragging
				}
				
				if (!isStillHighlighted) return false;
				// play traverse/confirm
				if (m instanceof BooleanMapping || m instanceof ButtonMapping && thing.func == 0 || m instanceof AxisMapping && thing.func == 0) MenuMan.playConfirm();
				else MenuMan.playTraverse();
				
				if (m instanceof BooleanMapping) {
					BooleanMapping mapping = ((BooleanMapping)m);
					mapping.value = !mapping.value;
					return true;
				}
				if (m instanceof DoubleMapping) {
					if (!mouse) {
						// Saved so handleConfiguration can restore it when escape cancels.
						doubleMappingCancelValue = ((DoubleMapping)m).value;
						configure(thing);
						return true;
					}
				}
				else if (m instanceof ButtonMapping) {
					// The mouse column cycles to the next mouse button instead of waiting for
					// input.
					if (thing.func == 0) ((ButtonMapping)m).nextMouseButton();
					else configure(thing);
					return true;
				}
				else if (m instanceof AxisMapping) {
					// The snapshot is taken before configure, so the first stepConfiguration
					// already compares against the resting positions.
					axisMappingCmpValues = new float[IOH.getNumAxes()];
					for (int index=0; index < IOH.getNumAxes(); index++) {
						axisMappingCmpValues[index] = IOH.getAxisValue(index);
					}
					if (thing.func == 0) ((AxisMapping)m).nextMouseAxis();
					else configure(thing);
					return true;
				}
				return false;
			}

			@Override
			public void primaryDrag() {
				if (m instanceof DoubleMapping) {
					DoubleMapping dm = (DoubleMapping)m;
					Point p = menuMan.windowToMenuSpace(IOH.mouseX(), IOH.mouseY());
					// Pointer x inside the cell becomes a clamped fraction scaled to [min,max];
					// e.g. 150 px into a 300 px cell with min 0, max 1 gives 0.5.
					double nVal = Math.max(0, Math.min(1, (double)(p.x-x())/width()))*(dm.max-dm.min)+dm.min;
					double oVal = dm.value;
					// Sound only when the rounded percent changes: 0.504 to 0.506 both round to 50
					// and stay silent.
					if ((int) Math.round(nVal*100) != (int) Math.round(oVal*100)) MenuMan.playSlider(nVal);
					((DoubleMapping)m).value = nVal;
				}
			}
			
			@Override
			public void highlight() {
				// Every column is remembered except the last cell of a two- or one-cell row, so
				// passing through an axis row's controller cell keeps a keyboard preference of 2.
				if (x == 2 || x < W-1) preferredColumn = x;
				highlight = this;
				setPreferredY(y);
				scrollTo(y);
			}
		};
	}

	@Override
	public void stepConfiguration(Func configuring) {
		// Polled while configuring, and only for a controller axis cell: the lowest-indexed axis
		// that moved more than 0.67 from the snapshot is bound, e.g. 0.0 to 0.8, and the loop then
		// stops.
		if (configuring.func == 1 && (configuring.mapping instanceof AxisMapping)) {
			AxisMapping am = (AxisMapping)configuring.mapping;
			for (int index = 0; index < IOH.getNumAxes(); index++) {
				if (Math.abs(IOH.getAxisValue(index)-axisMappingCmpValues[index]) > 0.67f) {
					am.componentIndex = index;
					configure(null);
					break;
				}
			}
		}
	}

	@Override
	public void render(GL2 gl, float interp) {
		super.render(gl, interp);
		MenuMan.drawButton(gl, controllerButton, highlight, mouseHover, false);
		MenuMan.drawButton(gl, okButton, highlight, mouseHover, false);
		gl.glColor3f(1, 1, 1);
		MenuMan.drawIcon(gl, okButton.x()+okButton.width()-32, okButton.y()+(okButton.height()-24)/2, 24, 24, GFX.tex("m_goback").tex[0]);
		
		// Offsets shared by all text passes below.
		int txOffset = 8;
		int tyOffset = (buttonHeight/4+kirsty48.getFont().getSize()/5);
		
		// i walks mapping indices from scroll; y counts visible slots, capped at maxButtonsV.
		int i = scroll;
		int y = 0;
		while (i < scrollingList.size() && y < maxButtonsV) {
			Selectable<Mapping> cs = scrollingList.get(i);
			MenuMan.drawButton(gl, false, mouseHover, cs == highlight, xOffset, yOffset+y*buttonHeight, buttonWidth, buttonHeight/2);
			ArrayList<Selectable<Func>> row = subControls.get(i);
			for (int x=0; x < row.size(); x++) {
				// Same cell placement as mappingSubItem, inset by one pixel on each side.
				int xx = xOffset+buttonWidth*x/row.size();
				int yy = yOffset+(int)((y+0.5f)*buttonHeight);
				Selectable<Func> cf = row.get(x);
				MenuMan.drawButton(gl, cf == highlight, mouseHover, false,
						xx+1, yy, buttonWidth/row.size()-2, buttonHeight/2-2);
				if (cf.thing.mapping instanceof DoubleMapping) {
					gl.glColor4f(0, 1, 1, 0.5f);
					gl.glBegin(GL2.GL_TRIANGLE_STRIP);
					gl.glVertex2f(xx+2, yy+1);
					gl.glVertex2f(xx+2, yy+buttonHeight/2-3);
					DoubleMapping dm = ((DoubleMapping)cf.thing.mapping);
					// Fill width is the value's fraction of [min,max] times buttonWidth-4; a value
					// a quarter of the way fills a quarter of that width.
					float w = (float)(buttonWidth-4) * (float)((dm.value-dm.min)/(dm.max-dm.min));
					gl.glVertex2f(xx+2+w, yy+1);
					gl.glVertex2f(xx+2+w, yy+buttonHeight/2-3);
					gl.glEnd();
					// A 2 px white marker at the fill edge while the slider is dragged.
					if (isDragging(cf)) {
						gl.glBegin(GL2.GL_TRIANGLE_STRIP);
						gl.glColor4f(1, 1, 1, 1);
						gl.glVertex2f(xx+2+w-1, yy+1);
						gl.glVertex2f(xx+2+w-1, yy+buttonHeight/2-3);
						gl.glVertex2f(xx+2+w+1, yy+1);
						gl.glVertex2f(xx+2+w+1, yy+buttonHeight/2-3);
						gl.glEnd();
					}
				}
				if (cf.thing.mapping instanceof BooleanMapping) {
					MenuMan.drawCheckmark(gl, xx+buttonWidth-30, yy+buttonHeight/4-10, 20, ((BooleanMapping)cf.thing.mapping).value);
				}
				else if (cf.thing.mapping instanceof DoubleMapping) {
					// Arrows at both ends show that arrow keys adjust the slider during keyboard
					// editing.
					if (cf.thing == configuring) {
						gl.glColor3f(1, 1, 1);
						gl.glPushMatrix();
						gl.glTranslatef(xx+16, yy+buttonHeight/4, 0);
						gl.glRotatef(90, 0, 0, 1);
						MenuMan.drawArrow(gl, 0, 0, 8, 4, 2);
						gl.glTranslatef(0, -(buttonWidth-32), 0);
						gl.glRotatef(180, 0, 0, 1);
						MenuMan.drawArrow(gl, 0, 0, 8, 4, 2);
						gl.glPopMatrix();
					}
				}
				if (cf.thing.textureIcon != -1) {
					gl.glColor3f(1, 1, 1);
					MenuMan.drawIcon(gl, xx+4, yy+buttonHeight/4-12, 24, 24, cf.thing.textureIcon);
				}
			}
			y++;
			i++;
		}
		
		gl.glPushMatrix();
		gl.glTranslatef(txOffset, tyOffset, 0);
		// Y is mirrored for text, so every draw3D y coordinate below is negated.
		gl.glScalef(1, -1, 0);
		kirsty48.setColor(1, 1, 1, 1);
		kirsty48.begin3DRendering();
		kirsty48.draw3D("Controller:", controllerButton.x(), -(controllerButton.y()), 0, 0.5f);
		String str = IOH.controls.currentControllerID.name;
		kirsty48.draw3D(MenuMan.fitWidth(kirsty48, str, controllerButton.width()-16, 0.5), controllerButton.x(), -(controllerButton.y()+buttonHeight/2), 0, 0.5f);
		kirsty48.draw3D("Go Back", okButton.x(), -(okButton.y()), 0, 0.5f);
		
		float sc = 0.33f;
		float smof = 2.0f;
		
		int idx = scroll;
		int row = 0;
		while (idx < scrollingList.size() && row < maxButtonsV) {
			float yy = -yOffset-buttonHeight*(row+0.5f);
			Mapping mapping = scrollingList.get(idx).thing;
			kirsty48.draw3D(mapping.name, xOffset, -yOffset-buttonHeight*row, 0, 0.5f);
			
			if (mapping instanceof ButtonMapping) {
				ButtonMapping bm = (ButtonMapping)mapping;
				str = IOH.getMouseButtonName(bm.mouseButton);
				kirsty48.draw3D(MenuMan.fitWidth(kirsty48, str, buttonWidth/3-24-8, sc), xOffset+24, yy+smof, 0, sc);
				str = IOH.getButtonName(bm);
				kirsty48.draw3D(MenuMan.fitWidth(kirsty48, str, buttonWidth/3-24-8, sc), xOffset+24+buttonWidth/3, yy+smof, 0, sc);
				// An unbound key shows an empty string.
				str = (bm.keyCode == -1)?"":(KeyEvent.getKeyText(bm.keyCode));
				kirsty48.draw3D(MenuMan.fitWidth(kirsty48, str, buttonWidth/3-24-8, 0.25), xOffset+24+2*buttonWidth/3, yy+smof, 0, sc);
			}
			else if (mapping instanceof AxisMapping) {
				AxisMapping am = (AxisMapping)mapping;
				str = AxisMapping.mouseAxisName(am.mouseAxis);
				kirsty48.draw3D(MenuMan.fitWidth(kirsty48, str, buttonWidth/2-24-8, 0.25), xOffset+24, yy+smof, 0, sc);
				str = IOH.getAxisName(am);
				kirsty48.draw3D(MenuMan.fitWidth(kirsty48, str, buttonWidth/2-24-8, 0.25), xOffset+24+buttonWidth/2, yy+smof, 0, sc);
			}
			else {
				str = "?";
				if (mapping instanceof DoubleMapping) {
					DoubleMapping dm = (DoubleMapping)mapping;
					// The label shows value*100, not the position within [min,max].
					str = ((int) Math.round(dm.value*100))+"%";
				}
				else if (mapping instanceof BooleanMapping) {
					BooleanMapping bm = (BooleanMapping)mapping;
					str = bm.value?"Yes":"No";
				}
				kirsty48.draw3D(str,
						xOffset+buttonWidth/2-(float)kirsty48.getBounds(str).getWidth()/4f, yy, 0, 0.5f);
			}
			
			row++;
			idx++;
		}
		kirsty48.end3DRendering();
		gl.glPopMatrix();
		
		int r = 80;
		int cx = 608-r;
		int cy = 360-yOffset-r-(int)(buttonHeight*0.667f);
		menuMan.drawController(gl, cx, cy, r, -1);
		
		// Slider editing happens in place, so it gets no overlay; the erase hint shows only when a
		// bound button or axis cell is highlighted.
		if (configuring == null || configuring.mapping instanceof DoubleMapping) {
			// not configuring anything
			if (highlight.thing instanceof Func) {
				if ((((Func)highlight.thing).mapping instanceof ButtonMapping &&
						((Func)highlight.thing).isDefined())
					|| (((Func)highlight.thing).mapping instanceof AxisMapping &&
						((Func)highlight.thing).isDefined())) {
					gl.glPushMatrix();
					gl.glTranslatef(txOffset, tyOffset, 0);
					gl.glScalef(1, -1, 0);
					kirsty48.setColor(0, 0, 0, 1);
					kirsty48.begin3DRendering();
					str = "Press Delete or right click to erase";
					kirsty48.draw3D(str, xOffset-32, -328, 0, 0.5f);
					kirsty48.end3DRendering();
					gl.glPopMatrix();
				}
			}
		}
		else {
			// configuring something that isn't a double mapping
			gl.glColor4f(0, 0, 0, 0.75f);
			// Dims the whole 640x360 menu behind the prompt.
			gl.glBegin(GL2.GL_TRIANGLE_STRIP);
			gl.glVertex2f(0, 0);
			gl.glVertex2f(640, 0);
			gl.glVertex2f(0, 360);
			gl.glVertex2f(640, 360);
			gl.glEnd();
			
			gl.glPushMatrix();
			gl.glTranslatef(txOffset, tyOffset, 0);
			gl.glScalef(1, -1, 0);
			kirsty48.setColor(1, 1, 1, 1);
			kirsty48.begin3DRendering();
			str = null;
			// The prompt depends on the column; a binding that needs a controller asks for one if
			// none is selected. Text is drawn only if a prompt was chosen.
			if (configuring.mapping instanceof ButtonMapping) {
				if (configuring.func == 2) {
					str = "Type a keyboard key for \""+configuring.mapping.name+"\"";
				}
				else if (configuring.func == 1) {
					if (IOH.controls.currentControllerID.isNull()) {
						str = "Select a controller first...";
					}
					else {
						str = "Press a controller button for \""+configuring.mapping.name+"\"";
					}
				}
			}
			if (configuring.mapping instanceof AxisMapping) {
				if (configuring.func == 1) {
					if (IOH.controls.currentControllerID.isNull()) {
						str = "Select a controller first...";
					}
					else {
						str = "Move a controller axis for \""+configuring.mapping.name+"\"";
					}
				}
			}
			if (str != null) {
				kirsty48.draw3D(str, 320f-(float)kirsty48.getBounds(str).getWidth()/4f, -164f, 0, 0.5f);
			}
			
			str = "Press Escape to cancel";
			kirsty48.draw3D(str, 320f-(float)kirsty48.getBounds(str).getWidth()/4f, -164f-164f, 0, 0.5f);
			kirsty48.end3DRendering();
			gl.glPopMatrix();
		}
	}

	@Override
	public void handleConfiguration(IOHEvent e, Func configuring) {
		// Escape cancels, except for a controller button press (event type 4) while binding a
		// controller button, so a button that isEscape matches can itself be bound.
		if (isEscape(e) && !(e.eventType == 4 && (configuring.mapping instanceof ButtonMapping) && configuring.func == 1)) {
			if (configuring.mapping instanceof DoubleMapping) {
				((DoubleMapping)configuring.mapping).value = doubleMappingCancelValue;
			}
			MenuMan.playBack();
			configure(null);
		}
		else {
			// stop configuring; we now have a control
			if (configuring.mapping instanceof DoubleMapping) {
				DoubleMapping dm = (DoubleMapping)configuring.mapping;
				// Event type 2 or enter ends slider editing and keeps the current value.
				if (e.eventType == 2) {
					MenuMan.playConfirm();
					configure(null);
				}
				else if (isEnter(e, true)) {
					MenuMan.playConfirm();
					configure(null);
				}
				else if (e.eventType == 0 && e.code == KeyEvent.VK_LEFT || e.eventType == 10) {
					if (dm.value <= dm.min) MenuMan.playInvalid();
					else MenuMan.playSlider(dm.value);
					dm.value = Math.max(dm.min, dm.value-0.05);
				}
				else if (e.eventType == 0 && e.code == KeyEvent.VK_RIGHT || e.eventType == 8) {
					if (dm.value >= dm.max) MenuMan.playInvalid();
					else MenuMan.playSlider(dm.value);
					dm.value = Math.min(dm.max, dm.value+0.05);
				}
			}
			else if (configuring.mapping instanceof ButtonMapping) {
				ButtonMapping bm = (ButtonMapping)configuring.mapping;
				if (configuring.func == 2) {
					// The first key event of type 0 is bound by its code; other events leave
					// configuration running.
					if (e.eventType == 0) {
						MenuMan.playConfirm();
						bm.keyCode = e.code;
						configure(null);
					}
				}
				else if (configuring.func == 1) {
					if (e.eventType == 4) {
						MenuMan.playConfirm();
						// A plain button has no POV direction, so a stale one from an earlier POV
						// binding is cleared.
						bm.componentIndex = e.code;
						bm.povDirection = -1;
						configure(null);
					}
					// event types 8..11 map to POV directions 0..3
					if (e.eventType >= 8 && e.eventType <= 11) {
						MenuMan.playConfirm();
						bm.componentIndex = e.code;
						bm.povDirection = e.eventType-8;
						configure(null);
					}
				}
			}
		}
	}

	@Override
	public void putSelectables(ArrayList<Selectable<?>> buf) {
		super.putSelectables(buf);
		// Only the visible rows' cells are added, matching what render draws.
		for (int i=scroll; i < Math.min(scrollingList.size(), scroll+maxButtonsV); i++) {
			buf.addAll(subControls.get(i));
		}
		buf.add(controllerButton);
		buf.add(okButton);
	}

	@Override
	public void destroy() {
		// Leaving the screen saves all edits made to IOH.controls.
		IOH.controls.save();
	}

	@Override
	protected void escape(boolean mouse) {
		MenuMan.playBack();
		// Back always returns to the options screen.
		menuMan.showMenu(new OptionsScreen(menuMan), mouse);
	}
}
