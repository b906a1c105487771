package util;

/** Three values. The fields are public and may be changed. */
public class Triplet<A,B,C>{
	public A a;
	public B b;
	public C c;
	public Triplet(final A a,final B b,final C c){
		this.a=a;
		this.b=b;
		this.c=c;
	}
	@Override
	public String toString(){
		return "("+a+", "+b+", "+c+")";
	}
}
