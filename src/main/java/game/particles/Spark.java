/*
 * Additive star spark that spins, shrinks and slows each step, can fall under an optional gravity
 * vector, and darkens toward black over its lifetime. It is destroyed once timer reaches duration.
 */
package game.particles;

import graphics.BlendMode;
import graphics.GFX;

import util.V3D;

public class Spark extends OrthoParticle{
	
	public Spark(V3D pos){
		super(pos);
		tex=GFX.tex("sparkStar");
		angle=(float) (2*Math.PI*Math.random());
		color=GFX.WHITE.clone();
		xScale=0.25f;
		yScale=0.25f;
		timer=0;
		bm=BlendMode.ADD_RGB;
	}
	
	public void step() {
		super.step();
		// Default speedIncrease of -0.15 keeps 85% of the speed each step.
		speed.multiply(1+speedIncrease);
		timer++;
		angle+=0.0349065850398866*1;
		xScale*=(1+scaleIncrease);
		yScale=xScale;
		if(gravity!=null) speed.add(gravity);
		if(timer>=duration) destroy();
	}
	
	public void render(){
		float r=color[0];
		float g=color[1];
		float b=color[2];
		// duration is a float, so timer/duration is not integer division; at timer 15 of 30 the
		// factor is 0.5.
		float a=(1-timer/duration);
		// Only RGB is scaled, which fades the spark under additive blending; the original values
		// are restored after drawing.
		color[0]*=a;
		color[1]*=a;
		color[2]*=a;
		super.render();
		color[0]=r;
		color[1]=g;
		color[2]=b;
	}
	
	private short timer;
	public float duration=30;
	public float scaleIncrease=-0.08f;
	public float speedIncrease=-0.15f;
	public V3D gravity=null;
	
}
