package util;

/** An int that can be changed where it is shared, e.g. as a map value. */
public class MutableInteger{
	public int value;
	public MutableInteger(final int value){
		this.value=value;
	}
}
