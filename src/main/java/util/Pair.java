package util;

/** Two values. The fields are public and may be changed. */
public class Pair<A,B>{
	public A a;
	public B b;
	public Pair(final A a,final B b){
		this.a=a;
		this.b=b;
	}
	@Override
	public String toString(){
		return "("+a+", "+b+")";
	}
}
