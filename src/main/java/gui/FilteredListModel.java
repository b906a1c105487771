package gui;

import javax.swing.AbstractListModel;

/**
 * A list model that shows the items of a fixed array that its filter accepts, in the order of the
 * array.
 */
public class FilteredListModel<T> extends AbstractListModel<T> {
	private static final long serialVersionUID = 2453914585932453375L;
	
	/** Decides which items are shown. */
	public interface Filter<T> {
		boolean accept(T object);
	}
	
	private final T[] items;
	/** The index in items of each shown element. Only the first size entries are used. */
	private final int[] indices;
	private int size;
	private Filter<T> filter;
	
	/**
	 * @param filter The filter, or null to show every item.
	 */
	public FilteredListModel(T[] items, Filter<T> filter) {
		this.items = items;
		this.indices = new int[items.length];
		this.filter = filter;
		applyFilter();
	}
	
	private void applyFilter() {
		size = 0;
		for(int i = 0; i < items.length; i++) {
			if(filter == null || filter.accept(items[i])) {
				indices[size] = i;
				size++;
			}
		}
	}
	
	/** Replaces the filter and tells the list views. null shows every item. */
	public void setFilter(Filter<T> filter) {
		this.filter = filter;
		int oldSize = size;
		applyFilter();
		if(oldSize > 0)
			fireIntervalRemoved(this, 0, oldSize - 1);
		if(size > 0)
			fireIntervalAdded(this, 0, size - 1);
	}
	
	/** The index in the array given to the constructor of the shown element at index. */
	public int getOriginalIndexFor(int index) {
		if(index < 0 || index >= size)
			throw new IndexOutOfBoundsException("Index: " + index + ", size: " + size);
		return indices[index];
	}
	
	@Override
	public int getSize() {
		return size;
	}
	
	@Override
	public T getElementAt(int index) {
		return items[getOriginalIndexFor(index)];
	}
}
