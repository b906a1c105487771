package util;

import java.util.Arrays;

/** The int twin of {@link FloatList}: an <code>ArrayList</code> style flexible list implemented using an <code>int[]</code>. */
public class IntList{
	/**
	 * Only the first length entries are valid. data may be longer.
	 */
	public int[]data;
	public int length=0;
	public IntList(final int initialCapacity){
		this.data=new int[initialCapacity];
	}
	/** Appends value. Returns true if data was replaced by a larger array. */
	public boolean add(final int value){
		final boolean grown=this.length>=this.data.length;
		if(grown) this.data=Arrays.copyOf(this.data,Math.max(1,this.data.length*2));
		this.data[this.length]=value;
		++this.length;
		return grown;
	}
	/** Sets the entry at base; base equal to length appends. Returns true if data was replaced by a larger array. */
	public boolean set(final int base,final int value){
		if(base<this.length){
			this.data[base]=value;
			return false;
		}else if(base==this.length){
			return add(value);
		}else{
			throw new ArrayIndexOutOfBoundsException("Cannot set or append element out of bounds: "+base+"/"+this.length);
		}
	}
	/** Copies len values from source, starting at offset, to base. Returns true if data was replaced by a larger array. */
	public boolean set(final int base,final int[]source,final int offset,final int len){
		final boolean grown=base+len>this.data.length;
		if(grown) this.data=Arrays.copyOf(this.data,this.data.length+Math.max(this.data.length,base+len-this.data.length));
		System.arraycopy(source,offset,this.data,base,len);
		this.length=Math.max(this.length,base+len);
		return grown;
	}
	/** Copies the valid entries of other to base. Returns true if data was replaced by a larger array. */
	public boolean set(final int base,final IntList other){
		return set(base,other.data,0,other.length);
	}
}
