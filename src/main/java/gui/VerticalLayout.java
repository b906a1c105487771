package gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Stacks the visible children of a container from top to bottom, each at its preferred height.
 */
public class VerticalLayout implements LayoutManager {
	/** Horizontal alignment of the children */
	public static final int CENTER = 0, RIGHT = 1, LEFT = 2, BOTH = 3;
	/** Vertical anchor of the whole stack */
	public static final int TOP = 1, BOTTOM = 2;

	private final int vgap;
	private final int alignment;
	private final int anchor;

	public VerticalLayout() {
		this(5, CENTER, TOP);
	}

	public VerticalLayout(int vgap, int alignment) {
		this(vgap, alignment, TOP);
	}

	/**
	 * @param vgap Space between two children, in pixels.
	 * @param alignment One of CENTER, RIGHT, LEFT or BOTH (children stretched to the full width).
	 * @param anchor One of TOP, BOTTOM or CENTER (the stack centered vertically).
	 */
	public VerticalLayout(int vgap, int alignment, int anchor) {
		this.vgap = vgap;
		this.alignment = alignment;
		this.anchor = anchor;
	}

	private Dimension stackSize(Container parent, boolean preferred) {
		int w = 0, h = 0;
		for (Component c : parent.getComponents()) {
			if (!c.isVisible())
				continue;
			Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
			w = Math.max(w, d.width);
			h += (h == 0 ? 0 : vgap) + d.height;
		}
		Insets in = parent.getInsets();
		return new Dimension(w + in.left + in.right, h + in.top + in.bottom);
	}

	@Override
	public Dimension preferredLayoutSize(Container parent) {
		return stackSize(parent, true);
	}

	@Override
	public Dimension minimumLayoutSize(Container parent) {
		return stackSize(parent, false);
	}

	@Override
	public void layoutContainer(Container parent) {
		synchronized (parent.getTreeLock()) {
			Insets in = parent.getInsets();
			int width = parent.getWidth() - in.left - in.right;
			int free = parent.getHeight() - preferredLayoutSize(parent).height;
			int y = in.top + (anchor == BOTTOM ? free : anchor == TOP ? 0 : free / 2);
			for (Component c : parent.getComponents()) {
				if (!c.isVisible())
					continue;
				Dimension d = c.getPreferredSize();
				int w = alignment == BOTH ? width : Math.min(d.width, width);
				int x = in.left + (alignment == RIGHT ? width - w : alignment == CENTER ? (width - w) / 2 : 0);
				c.setBounds(x, y, w, d.height);
				y += d.height + vgap;
			}
		}
	}

	@Override
	public void addLayoutComponent(String name, Component comp) {
	}

	@Override
	public void removeLayoutComponent(Component comp) {
	}
}
