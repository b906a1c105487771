/*
 * Builds a tree of clickable text entries drawn as boxes. The root is an unseen anchor placed in
 * pixels or in fractions of the screen. Each child sits in a column to the right of its parent,
 * below its earlier siblings. Every step tests mouse hover and click: a submenu entry toggles open
 * and closes its siblings, while a leaf fires its listeners and destroys the whole tree from the
 * root. An entry is drawn only while its parent is open.
 */
package game;

import com.jogamp.opengl.GL2;

import graphics.GFX;
import graphics.GLTextRenderer;

import io.IOH;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import main.Scene;

import util.Compass;
import util.V3D;

public class MenuEntry<T> extends Entity {
	
	public static final int pad = 6;
	
	public static final GLTextRenderer r = GFX.gfx.courierNew12;
	ArrayList<MenuEntry<T>> children;
	ArrayList<ActionListener> actionListeners= new ArrayList<ActionListener>();
	String text;
	public T key;
	boolean isHighlighted;
	boolean isOpen;
	boolean positionIsNormalized;
	protected MenuEntry<T> parent;

	public MenuEntry(V3D pos, String text, T key, ActionListener l) {
		super(pos != null ? pos : new V3D(),0x8000000B);
		if(l!=null)this.actionListeners.add(l);
		this.children = new ArrayList<MenuEntry<T>>();
		this.isHighlighted = false;
		this.parent = null;
		this.key = key;
		this.text = text;

		// The root starts open so its children can show; add() closes every entry it attaches.
		this.isOpen = true;
		this.positionIsNormalized = false;
	}

	public void add(MenuEntry<T> entry){
		children.add(entry);
		entry.parent = this;
		entry.isHighlighted = false;
		entry.setOpen(false);
	}

	public void remove(MenuEntry<T> entry) {
		assert children.contains(entry);
		children.remove(entry);
	}
	
	public int indexOf(MenuEntry<T> entry) {
		return children.indexOf(entry);
	}

	public MenuEntry<T> getRoot() {
		if(isRoot())return this;
		return parent.getRoot();
	}

	public boolean isMenu() {
		if(children.size() > 0) return true;
		return false;
	}

	public boolean isRoot() {
		if(parent == null) return true;
		return false;
	}


	@Override
	public void step() {
		if(isVisible()) {
			// The hit box is the entry's laid-out position with the parent column's width and this
			// entry's height.
			isHighlighted = new Rectangle(getPositionOnScreen(),new Dimension(getEntryWidth(),getEntryHeight())).contains(IOH.mouseX(),IOH.mouseY());
			if(IOH.checkMousePressed(MouseEvent.BUTTON1) && isHighlighted) doClick();
		} 
		super.step();
	}

	public boolean isVisible() {
		// The root is never visible, as it has no parent.
		if(visible && !isRoot() && parent.isOpen) {
			return true;
		}
		return false;
	}

	public void doClick() {
		if(isMenu()) {
			if(isVisible()){
				// Listeners fire before the open state toggles. Opening first closes every sibling
				// through the parent, so only one branch per level stays open.
				fireEvents();
				if(isOpen) {
					setOpen(false);
				}
				else {
					parent.closeSubMenus();
					setOpen(true);
				}
			}
		}
		else {
			fireEvents();
			// A leaf click tears down the entire menu from its root.
			getRoot().destroy();
		}
	}
	
	public void closeSubMenus() {
		for(MenuEntry<T> n : children) {
			n.setOpen(false);
		}
	}

	private void setOpen(boolean b) {
		if(isRoot()) return;
		// Only a menu whose parent is open can open; any close cascades to all descendants.
		if(!(isMenu() && parent.isOpen)) b = false;
		if(!b) {
			for(MenuEntry<T> n : children) {
				n.setOpen(false);
			}
		}
		this.isOpen = b;

	}
	
	protected int getSubMenuWidth() {
		int width = 0;
		for(MenuEntry<T> n : children) {
			// The column width is the widest child text plus 2*pad, e.g. texts of 40 and 70 pixels
			// give 82.
			width = Math.max(width, 2*pad + n.getTextWidth());
		}
		return width;
	}

	protected int getTextWidth() {
		return (int) r.getStringWidth(toString());
	}
	
	protected int getTextHeight() {
		return (int) r.getStringHeight(toString());
	}
	
	protected int getEntryHeight() {
		return 2*pad+this.getTextHeight();
	}

	protected int getEntryWidth() {
		// The root has zero width, so first-level entries start at the root's x.
		if(isRoot()) return 0;
		return parent.getSubMenuWidth();
	}

	private void fireEvents() {
		for(ActionListener l : actionListeners) {
			l.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, this.toString()));
		}
	}

	@Override
	public void destroy() {
		// Iterates a copy because each child's destroy() removes it from children; looping over
		// the live list would change it during iteration.
		Queue<MenuEntry<T>> cq = new LinkedList<MenuEntry<T>>();
		cq.addAll(children);
		for(MenuEntry<T> n : cq) {
			n.destroy();
		}
		if(!isRoot()) parent.remove(this);
		super.destroy();
	}

	@Override
	public void render() {
		if(isVisible()) {
			GL2 gl = GFX.gl;
			if(isHighlighted || isOpen) {
				gl.glColor3f(0.5f,1,0.5f);
				r.setColor(0.25f, 1, 0.25f,1);
			}
			else {
				gl.glColor4fv(GFX.LTGRAY,0);
				r.setColor(this.color);
			}
			Point p = this.getPositionOnScreen();
			int tw = getEntryWidth();
			int th = getEntryHeight();
			GFX.drawBox(GFX.tex("messageBox"), p.x+pad, p.y+pad, tw-2*pad, th-2*pad, pad);
			r.begin();
			r.draw(this.toString(),p.x + pad,p.y+pad,Compass.NORTHWEST);
			r.end();
		}
		
	}


	@SuppressWarnings("rawtypes")
	private Point getPositionOnScreen() {
		if(isRoot()) {
			// Normalised positions are fractions of the scene, e.g. 0.5 on an 800-wide scene gives
			// x = 400.
			if(positionIsNormalized) return new Point((int)(pos.x()*Scene.width),(int)(pos.y()*Scene.height));
			else return new Point((int)pos.x(),(int)pos.y());
		} 
		Point p = parent.getPositionOnScreen();
		int index = parent.indexOf(this);
		// Shifts right by the parent's column width and down by the summed heights of the earlier
		// siblings.
		p.x += parent.getEntryWidth();
		for(int i = 0; i < index; i++){
			p.y += ((MenuEntry)parent.children.get(i)).getEntryHeight();
		}
		return p;
	}
	public void addActionListener(ActionListener l) {
		assert !actionListeners.contains(l);
		this.actionListeners.add(l);
		
	}
	@Override
	public String toString() {
		// The '>' suffix marks submenus and is counted in text widths.
		if(isMenu()) return text + '>';
		return text;
	}

}
