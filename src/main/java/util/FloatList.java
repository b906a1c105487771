/*
 * Growable float storage. data is the backing array and length counts the valid leading values;
 * both are public, so callers can read data directly. Appends and range sets enlarge data when
 * needed, and return true exactly when they replaced the array.
 */
package util;

import java.util.Arrays;

/** An <code>ArrayList</code> style flexible list implemented using a <code>float[]</code>. */
public class FloatList{
	public float[]data;
	public int length=0;
	public FloatList(final int initialCapacity){
		this.data=new float[initialCapacity];
	}
	public void remove(final int offset,final int len){
		try{
			// Shifts the tail after the removed range left over it, and values past the new length
			// stay in data. A bad range is rethrown with a clearer message before length changes.
			System.arraycopy(this.data,offset+len,this.data,offset,this.length-(offset+len));
		}catch(final ArrayIndexOutOfBoundsException e){
			throw new ArrayIndexOutOfBoundsException("Cannot remove range "+offset+" to "+(offset+len)+" because it is outside the legal range: "+0+" to "+this.length);
		}
		this.length-=len;
	}
	public boolean add(final float value){
		final boolean grown=this.length>=this.data.length;
		// Doubles capacity; Math.max(1, ...) lets a list created with capacity 0 grow.
		if(grown) this.data=Arrays.copyOf(this.data,Math.max(1,this.data.length*2));
		this.data[this.length]=value;
		++this.length;
		return grown;
	}
	public boolean add(final float[]source,final int offset,final int len){
		final boolean grown=this.length+len>this.data.length;
		// Grows by the larger of current capacity and len, which always suffices since length
		// never exceeds capacity. For example, capacity 8 and length 6, adding 5, gives 16.
		if(grown) this.data=Arrays.copyOf(this.data,this.data.length+Math.max(this.data.length,len));
		System.arraycopy(source,offset,this.data,this.length,len);
		this.length+=len;
		return grown;
	}
	public boolean add(final FloatList other){
		return add(other.data,0,other.length);
	}
	public boolean set(final int base,final float value){
		// Overwrites within length, appends exactly at length, and rejects any index beyond it.
		if(base<this.length){
			this.data[base]=value;
			return false;
		}else if(base==this.length){
			return add(value);
		}else{
			throw new ArrayIndexOutOfBoundsException("Cannot set or append element out of bounds: "+base+"/"+this.length);
		}
	}
	public boolean set(final int base,final float[]source,final int offset,final int len){
		final boolean grown=base+len>this.data.length;
		// Grows to capacity plus the larger of capacity and the shortfall. For example, capacity
		// 4, base 3 and len 6 need 9, and get 4+max(4,5)=9.
		if(grown) this.data=Arrays.copyOf(this.data,this.data.length+Math.max(this.data.length,base+len-this.data.length));
		System.arraycopy(source,offset,this.data,base,len);
		// Length only grows. base may lie past length, leaving the gap holding whatever data
		// already contained.
		this.length=Math.max(this.length,base+len);
		return grown;
	}
	public boolean set(final int base,final FloatList other){
		return set(base,other.data,0,other.length);
	}
	public float[]toArray(){
		return Arrays.copyOf(this.data,this.length);
	}
}
