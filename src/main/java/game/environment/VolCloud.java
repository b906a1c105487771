/*
 * Draws a cloud mesh in two passes and keeps a companion entity for the second pass. The main
 * render() pass draws the mesh with the cloud textures and sphere-mapped coordinates. The
 * companion entity, created by start() (or by the constructor when instances are already started),
 * copies the cloud's position every step and calls render(true). That pass draws an additively
 * blended copy of the mesh, extended along its normals, as a halo. reset() and destroy() remove
 * the companion, and genTexCoords fills texture coordinates from the vertex normals.
 */
package game.environment;

import com.jogamp.opengl.GL2;

import game.Camera;
import game.Entity;
import game.WorldEditor;

import graphics.BlendMode;
import graphics.GFX;
import graphics.Model;

import mechanics.Sonancy;
import mechanics.editor.StartResettable;

import util.Calc;
import util.PN;
import util.SP;
import util.V3D;

public class VolCloud extends VolObjMesh implements StartResettable {

	/**
	 * Upper bound of the depth offset that step() adds to 0x3FFFFFFF.
	 */
	static final int DEPTH_RANGE = 1073676287;

	/**
	 * Lazily built extended copy of model for the halo pass; transformationChanged clears it so it
	 * is rebuilt from the changed mesh.
	 */
	protected Model modelExt;
	/**
	 * Companion entity that draws the halo; null before start() and after reset() or destroy().
	 */
	protected Entity fuzzy;

	public VolCloud(V3D pos, @PN("obj model") @SP.OBJ @SP.NonNull String objName, @PN("lowpoly model") @SP.OBJ String lowPolyObjName,
			@PN("scale") double scale) {
		super(pos, objName, lowPolyObjName, scale, TEXGEN.PLAIN);
		setDepth(0x10000);
		modelExt = null;
		// A cloud created while instances are already running gets its halo at once instead of
		// waiting for start().
		if (WorldEditor.me.isInstancesStarted()) makeFuzzy();
	}

	/**
	 * The null check makes repeated calls harmless: a second start() keeps the existing companion
	 * rather than creating another.
	 */
	private void makeFuzzy() {
		if (fuzzy == null) {
			fuzzy = new Entity(pos.clone(), 256) {
				{
					setSectionMask(VolCloud.this.getSectionMask());
				}

				@Override
				public void step() {
					pos.set(VolCloud.this.pos);
				}

				@Override
				public void render() {
					VolCloud.this.render(true);
				}

			};
		}
	}

	private void unmakeFuzzy() {
		if (fuzzy != null) {
			fuzzy.destroy();
			fuzzy = null;
		}
	}

	@Override
	public void destroy() {
		// The companion is removed before the cloud itself so no halo entity is left calling
		// render(true) on a destroyed cloud.
		unmakeFuzzy();
		super.destroy();
	}

	/**
	 * The offset is the camera-axis distance as a fraction of zFar, scaled to DEPTH_RANGE and
	 * clamped. A cloud halfway to zFar gets 0x3FFFFFFF + DEPTH_RANGE/2, one behind the camera gets
	 * 0x3FFFFFFF, and one beyond zFar gets the maximum.
	 */
	@Override
	public void step() {
		// depth grows with the distance along the camera's view axis
		setDepth(0x3FFFFFFF + Calc.limit((int) (DEPTH_RANGE * pos.clone().sub(Camera.me.pos).dot(Camera.me.x) / Camera.zFar), 0,
				DEPTH_RANGE));
		super.step();
	}

	@Override
	public Sonancy getNoise(V3D normal, int aux) {
		return Sonancy.Cloud;
	}

	@Override
	public void transformationChanged(byte mask) {
		super.transformationChanged(mask);
		modelExt = null;
	}

	@Override
	public void render() {
		render(false);
	}

	private void render(boolean fluff) {
		GL2 gl = GFX.gl;
		gl.glPushMatrix();
		gl.glTranslated(pos.x(), pos.y(), pos.z());
		if (fluff) {
			if (modelExt == null) {
				// Only the copy is extended, so the main pass keeps the original shape.
				modelExt = model.softCopy(null, null);
				modelExt.extendAlongNormals(9);
			}
			BlendMode.ADD_RGB.set();
			gl.glDisable(GL2.GL_LIGHTING);
			gl.glColor4f(color[0] * GFX.ambientMultiplier, color[1] * GFX.ambientMultiplier, color[2] * GFX.ambientMultiplier, 0.44f);
			// Outside the detail range the low-poly model is used, and nothing is drawn if there
			// is none.
			if (World.me.isInDetailRange(pos))
				modelExt.render();
			else if (lowPolyModel != null)
				lowPolyModel.render();
			gl.glEnable(GL2.GL_LIGHTING);
			BlendMode.NORMAL.set();
		} else {
			GFX.tex("cloud").enable(0);
			// Texture unit 1 is set to modulate with sphere-map generation before cloudSphere is
			// bound, so the two textures combine.
			gl.glActiveTexture(GL2.GL_TEXTURE1);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_MODULATE);
			gl.glEnable(GL2.GL_TEXTURE_GEN_S);
			gl.glEnable(GL2.GL_TEXTURE_GEN_T);
			gl.glTexGeni(GL2.GL_S, GL2.GL_TEXTURE_GEN_MODE, GL2.GL_SPHERE_MAP);
			gl.glTexGeni(GL2.GL_T, GL2.GL_TEXTURE_GEN_MODE, GL2.GL_SPHERE_MAP);
			GFX.tex("cloudSphere").enable(0);
			if (WorldEditor.me.isEditingEnabled()) BlendMode.ADD_RGB.set();
			else BlendMode.NORMAL.set();
			gl.glColor4f(color[0], color[1], color[2], 0.75f);
			if (World.me.isInDetailRange(pos))
				model.render();
			else if (lowPolyModel != null)
				lowPolyModel.render();
			// State is undone in reverse order, leaving unit 0 active with generation and
			// texturing off for the next renderer.
			gl.glDisable(GL2.GL_TEXTURE_GEN_S);
			gl.glDisable(GL2.GL_TEXTURE_GEN_T);
			gl.glBindTexture(GL2.GL_TEXTURE_2D, 0);
			gl.glDisable(GL2.GL_TEXTURE_2D);
			gl.glActiveTexture(GL2.GL_TEXTURE0);
			GFX.texDisable();
			BlendMode.NORMAL.set();
		}
		gl.glPopMatrix();
	}

	@Override
	public boolean useBatchedRendering() {
		return false;
	}

	@Override
	public String[] getSpecialMTLs() {
		return null;
	}

	/**
	 * Maps each normal's x and z into 0..1: u = 0.5 + 0.5·nx, v = 0.5 − 0.5·nz. Normal (1,0,0)
	 * gives (1, 0.5), and (0,0,1) gives (0.5, 0). The loop assumes three normal floats per two
	 * texture floats.
	 */
	@Override
	protected void genTexCoords(int mask) {
		if ((mask & MASK_MODEL) != 0) {
			float[] n = model.getNormals();
			float[] t = model.getTexCoords();
			for (int i = 0; i < t.length / 2; i++) {
				t[i * 2] = 0.5f + 0.5f * n[i * 3];
				t[i * 2 + 1] = 0.5f - 0.5f * n[i * 3 + 2];
			}
			model.setTexCoords(t, 2);
			model.useMaterials = false;
		}
		if ((mask & MASK_LOWPOLYMODEL)!=0 && lowPolyObjName != null) {
			float[] n = lowPolyModel.getNormals();
			float[] t = lowPolyModel.getTexCoords();
			for (int i = 0; i < t.length / 2; i++) {
				t[i * 2] = 0.5f + 0.5f * n[i * 3];
				t[i * 2 + 1] = 0.5f - 0.5f * n[i * 3 + 2];
			}
			lowPolyModel.setTexCoords(t, 2);
			lowPolyModel.useMaterials = false;
		}
	}

	@Override
	public void start() {
		makeFuzzy();
	}

	@Override
	public void reset() {
		unmakeFuzzy();
	}

}
