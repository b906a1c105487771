package util;

/**
 * Closest points on an axis-aligned ellipse centred at the origin with semi-axes a (first
 * coordinate) and b (second coordinate). The ellipse point at parameter t is (a cos t, b sin t).
 * An estimate is refined with Newton's method until a step moves the point by less than the
 * tolerance.
 */
public final class EllipseUtil{
	private static final int MAX_ITERATIONS=20;

	private EllipseUtil(){
	}
	/**
	 * Moves the point (pt[xi], pt[yi]), an estimate on the ellipse such as the point where the ray
	 * from the centre to (px, py) crosses it, to the ellipse point closest to (px, py). An estimate
	 * that does not lie on the ellipse (a point inside it, kept by the caller as its own closest
	 * point) is left as it is.
	 */
	public static void improveEstimate(final double[]pt,final int xi,final int yi,final double px,final double py,final double a,final double b,final double tolerance){
		final double u=pt[xi]/a,v=pt[yi]/b;
		if(Math.abs(u*u+v*v-1)>1e-6)
			return;
		final double t=refine(Math.atan2(v,u),px,py,a,b,tolerance);
		pt[xi]=a*Math.cos(t);
		pt[yi]=b*Math.sin(t);
	}
	/**
	 * Returns the parameter, in [0, 2pi), of the ellipse point closest to (px, py), starting from
	 * the estimate t. Angles here follow {@link Calc#dir}, with the second coordinate flipped: t is
	 * the point (a cos t, -b sin t).
	 */
	public static double improveEstimateAngle(final double t,final double px,final double py,final double a,final double b,final double tolerance){
		return Calc.cyclic(refine(t,px,-py,a,b,tolerance),0,Math.PI*2);
	}
	/** Newton's method on the derivative of the squared distance between (px, py) and the ellipse point at t. */
	private static double refine(double t,final double px,final double py,final double a,final double b,final double tolerance){
		final double stepTolerance=tolerance/Math.max(a,b);
		for(int i=0;i<MAX_ITERATIONS;i++){
			final double s=Math.sin(t),c=Math.cos(t);
			final double g=(b*b-a*a)*s*c+a*px*s-b*py*c;
			final double dg=(b*b-a*a)*(c*c-s*s)+a*px*c+b*py*s;
			if(dg==0)
				break;
			final double step=g/dg;
			t-=step;
			if(Math.abs(step)<stepTolerance)
				break;
		}
		return t;
	}
}
