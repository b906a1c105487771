/*
 * Ceiling lamp built on InvisibleLight. It keeps a single uniform scale, draws its model with the
 * lamp's transformation matrix, and adds a camera-facing flame sprite. The sprite fades from black
 * toward the light colour as currentLightFactor rises. The light source sits below the lamp, two
 * scaled units against its z axis.
 */
package game;

import com.jogamp.opengl.GL2;

import graphics.BlendMode;
import graphics.GFX;
import graphics.Model;

import main.Scene;

import mechanics.editor.FreeRotateable;
import mechanics.editor.Linkable;
import mechanics.editor.Scaleable;

import util.Calc;
import util.V3D;

@Linkable.HelpText("Trigger Inputs:\n" +
"If the lamp receives an OFF event, then the lamp cannot be turned on until the next ON event.\n" +
"If \"Require ON event\" is true, then the lamp cannot be turned on until it receives its first ON event." +
"Otherwise, it can be turned on by default." +
"Note that the activation range criterion must be met in any case.\n" + 
"Trigger Outputs:\n" +
"At game start, the light will send a message corresponding to its initial state.\n" +
"If the light turns off, the lamp will send an OFF event.\n" +
"When the light turns on, the lamp will send an ON event. Please note that this may be hardware dependent, "
+ "since there is a maximum number of lights(typically 8).")
public class CeilingLamp extends InvisibleLight implements FreeRotateable, Scaleable {
	static final float unscaledRadius = 0.96f;
	public float radius;
	
	static Model model = Model.get("ceilingLamp.obj", null, null);
	static { model.isInUse = true; }

	AuxTarget target;
	
	public CeilingLamp(V3D pos, int range, float constant, float linear, float quadratic) {
		super(pos, range, constant, linear, quadratic);
		
		onSound = "flame0";
		offSound = "dud";

		// Default scale 32 gives a radius of 30.72.
		xScale = yScale = 32;
		radius = xScale * unscaledRadius;

		bm = BlendMode.ADD_RGB;
		tex = GFX.tex("lamp");
		imageSpeed = 0.66f;
	}
	
	@Override
	public void setScale(float xScale, float yScale, float zScale) {
		// Non-uniform input is averaged: (32, 32, 64) becomes about 42.67, giving a radius of
		// about 40.96.
		this.xScale = (xScale + yScale + zScale) / 3f;
		this.yScale = this.xScale;
		radius = this.xScale * unscaledRadius;
	}

	@Override
	public float getZScale() {
		// Scale is uniform, so xScale also serves as the z scale.
		return xScale;
	}

	@Override
	protected V3D getLightLocation() {
		// With scale 32 the light sits 64 units opposite the lamp's z direction.
		return pos.clone().add(z, getUnscaledLightZOffset() * getZScale());
	}
	
	protected float getUnscaledLightZOffset() {
		return -2f;
	}
	
	@Override
	public void step() {
		super.step();
	}
	
	@Override
	public void render() {
		GL2 gl = GFX.gl;
		
		gl.glColor3f(1, 1, 1);
		
		gl.glPushMatrix();
		gl.glMultMatrixf(transformationMatrix, 0);
		gl.glScaled(xScale, xScale, xScale);
		model.render();
		gl.glPopMatrix();
		
		// The sprite is skipped when the light is essentially off.
		if (currentLightFactor > 0.01) {
			if (bm != null)
				bm.set();
			
			gl.glPushMatrix();
			// The sprite centre sits 0.6 scaled units back along the lamp's z axis.
			float q = xScale * 0.6f;
			gl.glTranslated(pos.x() - z.x() * q, pos.y() - z.y() * q, pos.z() - z.z() * q);
			gl.glScaled(xScale, xScale, xScale);
			V3D camera = Camera.me.fromPos();
			gl.glDisable(GL2.GL_LIGHTING);
			// The first rotation faces the sprite toward the camera horizontally, and the second
			// tilts it by the camera's elevation.
			gl.glRotated(Calc.toDeg(Calc.dir(pos.x(), pos.y(), camera.x(), camera.y())) - 90, 0, 0, -1);
			gl.glRotated(-Calc.toDeg(Calc.dir(0, pos.z(), Calc.dist(pos.x(), pos.y(), camera.x(), camera.y()), camera.z())) - 90, -1, 0, 0);
			// Depth writes are disabled so the additive sprite does not hide geometry drawn after
			// it.
			gl.glDepthMask(false);
			// Under additive blending, mixing toward black dims the flame smoothly as the light
			// factor falls.
			gl.glColor4fv(GFX.mix4f(GFX.BLACK, color, currentLightFactor), 0);
			// The sprite angle is interpolated by Scene.interp for smooth rotation between steps.
			GFX.drawTexture(tex, (int) image, 0, 0, 0, -1, -0.05f, -0.05f, angle + Scene.interp * angleSpeed);
			gl.glDepthMask(true);
			gl.glEnable(GL2.GL_LIGHTING);
			if (bm != null)
				BlendMode.NORMAL.set();
			gl.glPopMatrix();
		}
	}
	
	@Override
	protected boolean isVisibleInGame() {
		return true;
	}
}
