package util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Adds up the time spent per key: each {@link #accumulate} call charges the time since the
 * previous call (or since construction) to its key. {@link #print} lists the totals, largest first.
 */
public class Profiler<T>{
	/** Names a class by its simple name. */
	public static final Function<Class<?>,String>classToString=new Function<Class<?>,String>(){
		@Override
		public String apply(final Class<?> c){
			return c.getSimpleName();
		}
	};

	private final String title;
	private final Function<? super T,String>toString;
	private final HashMap<T,long[]>totals=new HashMap<T,long[]>();
	private long last=System.nanoTime();

	/**
	 * @param title The heading printed above the totals.
	 * @param toString Turns a key into the text printed for it.
	 */
	public Profiler(final String title,final Function<? super T,String>toString){
		this.title=title;
		this.toString=toString;
	}
	/** Charges the time since the previous call (or construction) to key. */
	public void accumulate(final T key){
		final long now=System.nanoTime();
		long[]t=totals.get(key);
		if(t==null){
			t=new long[2];
			totals.put(key,t);
		}
		t[0]+=now-last;
		t[1]++;
		last=now;
	}
	/** Prints the title and, largest first, each key's total time and number of calls. */
	public void print(){
		final ArrayList<Map.Entry<T,long[]>>entries=new ArrayList<Map.Entry<T,long[]>>(totals.entrySet());
		Collections.sort(entries,new Comparator<Map.Entry<T,long[]>>(){
			@Override
			public int compare(final Map.Entry<T,long[]>a,final Map.Entry<T,long[]>b){
				return Long.compare(b.getValue()[0],a.getValue()[0]);
			}
		});
		System.out.println(title+":");
		for(final Map.Entry<T,long[]>e:entries)
			System.out.println("\t\t"+toString.apply(e.getKey())+": "+(e.getValue()[0]/1000)+" us in "+e.getValue()[1]+" calls");
	}
}
