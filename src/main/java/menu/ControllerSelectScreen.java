/*
 * Lists the controllers that IOH reports as a scrolling column of buttons, with a fixed "no
 * controller" entry at the top and a filter toggle and refresh button to its right. Highlighting
 * an entry makes IOH use that controller at once. Confirming an entry records it as selected and
 * opens MappingScreen. Escape restores the controller that was current on entry and then opens
 * MappingScreen. The constructor, the filter toggle and refresh all rebuild the list through
 * rebuildControllerList, which keeps the highlight and the selection only if the same ControllerID
 * object is still listed.
 */
package menu;

import com.jogamp.opengl.GL2;

import io.IOH;
import io.controllers.ControllerID;

import java.util.ArrayList;
import java.util.Arrays;

public class ControllerSelectScreen extends ScrollingMenuScreen<ControllerID, Configurable>{
	//One per controller reported by IOH
	//(selecting one of these moves to mapping screen to set)
	private final ArrayList<ControllerID> controllers;
	
	
	private boolean useFilter=true;
	private ControllerID selected;
	
	private Selectable<ControllerID> noIControllerIDItem;
	private Selectable<Object> filterButton, refreshButton;
	/**
	 * Number of list rows hidden at the bottom when rendering; rows are drawn while y <
	 * maxButtonsV-flash. Filter and refresh set it to maxButtonsV+1, which gives a limit of -1 and
	 * hides every row. Each step then lowers it by one, so the rows reappear one at a time.
	 */
	private byte flash = 0;
	
	private ControllerID original;
	
	public ControllerSelectScreen(MenuMan menuMan) {
		super(menuMan, 320, 48);
		original = IOH.controls.currentControllerID;
		
		noIControllerIDItem = IControllerIDItem(0, new ControllerID());
		scrollingList.add(noIControllerIDItem);
		// Starting the selection at the entry controller lets the first rebuild mark it as checked
		// if IOH lists that same object.
		selected = original;
		controllers = new ArrayList<ControllerID>();
		
		rebuildControllerList();
		//useFilter toggle button
		final int W = 160;
		filterButton = new Selectable<Object>(null, 448, yOffset, W, buttonHeight*2){
			public Selectable<?> left(){
				// Points at the top visible row, which sits beside this double-height button.
				return scrollingList.get(scroll);
			}
			public Selectable<?> down(){
				return refreshButton;
			}
			public boolean primaryRelease(boolean mouse, boolean isStillHighlighted){
				if(!isStillHighlighted) return false;
				MenuMan.playConfirm();
				setFiltered(!useFilter);
				flash = (byte)(maxButtonsV+1);
				return true;
			}
			public void highlight(){
				highlight = this;
			}
		};
		
		//refresh button
		refreshButton = new Selectable<Object>(null, 448, yOffset+filterButton.height(), W, buttonHeight){
			public Selectable<?> left(){
				if(scroll+2>=scrollingList.size())
					return null;
				// Refresh sits two button heights down, beside the third visible row; it returns
				// null when the list has no row there.
				return scrollingList.get(scroll+2);
			}
			public Selectable<?> up(){
				return filterButton;
			}
			public boolean primaryRelease(boolean mouse, boolean isStillHighlighted){
				if(!isStillHighlighted) return false;
				MenuMan.playConfirm();
				
				IOH.reloadJInput();
				rebuildControllerList();
				
				flash = (byte)(maxButtonsV+1);
				return true;//TODO don't always do this
			}
			public void highlight(){
				highlight = this;
			}
		};
	}
	
	/**
	 * i is the item's fixed index in scrollingList; its neighbours and its screen position are all
	 * derived from i relative to scroll.
	 */
	private Selectable<ControllerID> IControllerIDItem(final int i, final ControllerID c){
		return new Selectable<ControllerID>(c, xOffset, -1, buttonWidth, buttonHeight){
			public Selectable<ControllerID> up(){
				return element(i-1);
			}
			public Selectable<ControllerID> down(){
				return element(i+1);
			}
			public Selectable<?> right(){
				// Rows scroll and scroll+1 face the filter button and row scroll+2 faces refresh;
				// for example, with scroll=3, row 5 leads right to refresh and row 6 leads
				// nowhere.
				if(i < scroll+2)
					return filterButton;
				else if(i < scroll+3)
					return refreshButton;
				return null;
			}
			public int y(){
				// For example, i=4 with scroll=2 draws at yOffset+2*buttonHeight.
				return yOffset + buttonHeight*(i-scroll);
			}
			public boolean primaryRelease(boolean mouse, boolean isStillHighlighted){
				if(!isStillHighlighted) return false;
				MenuMan.playConfirm();
				selected = thing;
				menuMan.showMenu(new MappingScreen(menuMan), mouse);
				return true;
			}
			public void highlight(){
				highlight = this;
				// The controller switches on highlight, before any confirm; escape undoes this by
				// restoring original.
				IOH.setController(thing);
				scrollTo(i);
			}
		};
	}
	
	private void rebuildControllerList(){
		// A null array leaves only the no-controller entry in the list.
		ControllerID[] conts = IOH.getControllers();
		controllers.clear();
		if(conts != null)
			controllers.addAll(Arrays.asList(conts));
		
		scrollingList.clear();
		scrollingList.add(noIControllerIDItem);
		int foundHighlight = 0;
		int foundSelection = 0;
		int i = 1;
		for(ControllerID c : controllers)
			if(accepts(c)){
				Selectable<ControllerID> cs = IControllerIDItem(i, c);
				scrollingList.add(cs);
				// Matches by reference, so only the very same ControllerID object keeps the
				// selection.
				if(c==selected)
					foundSelection = i;
				if(highlight != null && highlight.thing == c){
					// Highlighting the rebuilt item also calls IOH.setController and scrollTo
					// again for that controller.
					cs.highlight();
					foundHighlight = i;
				}
				i++;
			}
		if(foundSelection == 0)
			selected = null;
		if(foundHighlight == 0){
			//A side button keeps the highlight; otherwise it moves to the selection
			if(highlight != null && (highlight.thing == null || !(highlight.thing instanceof ControllerID))){
				if(foundSelection != 0)
					scrollTo(foundSelection);
			}
			else if(foundSelection==0)
				noIControllerIDItem.highlight();
			else
				scrollingList.get(foundSelection).highlight();
		}
		
		// The list may have shrunk, so scroll is brought back within its new size.
		clampScroll();
	}
	private boolean accepts(ControllerID c){
		if(useFilter){
			// The no-controller entry bypasses this test because it is added before the loop.
			if(!c.isGameController)
				return false;
		}
		return true;
	}

	protected void escape(boolean mouse){
		MenuMan.playBack();
		// Undoes every controller switch made while browsing by highlighting.
		IOH.setController(original);
		menuMan.showMenu(new MappingScreen(menuMan), mouse);
	}
	
	void setFiltered(boolean b){
		if(b != useFilter){
			useFilter = b;
			rebuildControllerList();
		}
	}
	
	public void stepWithoutConfiguration(){
		super.stepWithoutConfiguration();
		if(flash>0)
			flash--;
	}
	
	public void render(GL2 gl, float interp){
		super.render(gl, interp);
		
		MenuMan.drawButton(gl, filterButton, highlight, mouseHover, false);
		MenuMan.drawCheckmark(gl, filterButton.x()+filterButton.width()-32, filterButton.y()+buttonHeight/2-12, 24, useFilter);
		
		MenuMan.drawButton(gl, refreshButton, highlight, mouseHover, false);
		
		final int txOffset = 16;
		final int tyOffset = buttonHeight/2 + kirsty48.getFont().getSize()/5;
		final int txBorder = 40;
		int y=0;
		// Row y is drawn at yOffset+y*buttonHeight, and the checkmark marks the row whose thing is
		// the selected controller.
		for(int i=scroll;i<scrollingList.size() && y<maxButtonsV-flash;i++,y++){
			Selectable<ControllerID> cs = scrollingList.get(i);
			MenuMan.drawButton(gl, cs==highlight, mouseHover, selected == cs.thing,
					xOffset, yOffset + y*buttonHeight, buttonWidth, buttonHeight);
			MenuMan.drawCheckmark(gl, xOffset+buttonWidth-32, yOffset + (y+.5f)*buttonHeight-12, 24, selected == cs.thing);
		}
		
		
		gl.glPushMatrix();
		gl.glTranslatef(txOffset, tyOffset, 0);
		// Flips Y for the text pass, which is why every draw3D call below passes a negated y.
		gl.glScalef(1,-1,0);
		kirsty48.setColor(1,1,1,1);
		kirsty48.begin3DRendering();
		kirsty48.draw3D("Filter", filterButton.x(), -filterButton.y(), 0, .5f);
		if(useFilter){
			kirsty48.draw3D("(Only Game", filterButton.x(), -filterButton.y()-buttonHeight/2-4, 0, .5f);
			kirsty48.draw3D("Controllers)", filterButton.x(), -filterButton.y()-buttonHeight-4, 0, .5f);
		}
		else{
			kirsty48.draw3D("(All Devices)", filterButton.x(), -filterButton.y()-buttonHeight*3/4-4, 0, .5f);
		}
		kirsty48.draw3D("Refresh", refreshButton.x(), -refreshButton.y(), 0, .5f);
		
		y=0;
		for(int i=scroll;i<scrollingList.size() && y<maxButtonsV-flash;i++,y++){
			ControllerID cont = scrollingList.get(i).thing;
			final String str = cont==null ? "<No Controller>" : cont.name;
			// Each label is fitted to the button width minus the text offset and the right border.
			kirsty48.draw3D(MenuMan.fitWidth(kirsty48, str, buttonWidth - txOffset - txBorder, .5), xOffset, -yOffset-buttonHeight*y, 0, .5f);
		}
		
		kirsty48.end3DRendering();
		gl.glPopMatrix();
		
		final int r = 80;
		final int cx = 608-r;
		final int cy = 360-yOffset-r + (int)(buttonHeight*0.333f);
		menuMan.drawController(gl, cx, cy, r, -1);
	}
		
	public void putSelectables(ArrayList<Selectable<?>> buf){
		super.putSelectables(buf);
		buf.add(filterButton);
		buf.add(refreshButton);
	}
	
	public void destroy(){
		//Save all this fun
		IOH.controls.save();
	}
}
