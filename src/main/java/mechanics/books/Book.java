/*
 * Holds a book's folder, name and pages in order, serving pages by index or by key.
 */
package mechanics.books;

import java.io.File;

public class Book {
	
	File folder;
	String name;
	Page[] pages;
	
	Book(File folder, String bookName, Page[] array) {
		this.folder = folder;
		this.name = bookName;
		this.pages = array;
	}
	
	
	public String getName() {
		return name;
	}
	
	public int size() {
		return pages.length;
	}
	
	public Page getPage(int index) {
		return pages[index];
	}
	
	/**
	 * Linear scan returning the first page whose key matches, or null.
	 */
	public Page getPage(String key) {
		for (int i = 0; i < size(); i ++) {
			Page p = getPage(i);
			if (key.equals(p.getKey()))
				return p;
		}
		return null;
	}
	
	public File getFolder() {
		return folder;
	}
	
	
	
	@Override
	public String toString() {
		return getName();
	}
	
}
