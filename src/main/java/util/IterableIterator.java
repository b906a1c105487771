package util;

import java.util.Iterator;

/** An Iterator that is also its own Iterable, so it can be used in a for-each loop (once). */
public abstract class IterableIterator<T> implements Iterator<T>,Iterable<T>{
	@Override
	public Iterator<T> iterator(){
		return this;
	}
}
