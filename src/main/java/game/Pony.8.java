package game;

import com.jogamp.opengl.GL2;

import game.environment.Water;

import graphics.Armature;
import graphics.Bone;
import graphics.GFX;
import graphics.LightUser;
import graphics.MatrixStack;
import graphics.Model;
import graphics.Mtllib;

import main.Main;
import main.Scene;
import mechanics.AbstractWorld;
import mechanics.PonyData;
import mechanics.TearDeformer;
import mechanics.ThreePassCollisionListener;

import util.Calc;
import util.V3D;

public abstract class Pony extends SphereEntity implements LightUser,
		ThreePassCollisionListener {

	// Shared models

	protected static Model upperTeethFillyModel;
	protected static Model lowerTeethFillyModel;
	protected static Model upperTeethModel;
	protected static Model lowerTeethModel;
	protected static Model blushModel;
	protected static Model eyeSphereModel;
	protected static Model armorFootModel;
	protected static Model armorToeModel;
	protected static Model armorHandModel;
	protected static Model armorFingerModel;
	protected static Model armorShoulderModel;
	protected static Model armorChestModel;

	// General model set-up

	public float bloody = 0; // Semi-shared blood mask
	public boolean bloodDecalEnabled = false;

	public int armored = 0; // Armor models

	public float blush = 0;
	public float crying = 0;

	protected final boolean renderOutlines;

	protected V3D lastSVX, lastSVY, lastSVZ, sVX, sVY, sVZ;

	protected PonyData appearance; // Appearance parameters

	protected final AbstractWorld world; // Game world currently in use

	// Joint structure

	public Armature armature; // The skeleton is the heart of this model

	protected Model model;
	protected Model wingModel;
	protected Model pupilModel;
	protected TearDeformer tears;

	// Additional dynamic modules that might or might not be necessary
	protected Model tailModel;
	protected Model hairModel;
	protected Model accessoryModel;
	protected Model hornModel;

	// Extra models

	protected Model modelE;
	protected Model wingModelE;
	protected Model tailModelE;
	protected Model hairModelE;
	protected Model accessoryModelE;
	protected Model hornModelE;

	protected Bone head; // Selective pointers to important bones

	// Dynamics. Note that *Hair are *separately moving* from the tail.

	public TailLink[] tail;
	public TailLink[] bHair;
	public TailLink[] fHair;
	protected TailLink[][] ragdoll;

	// Armature state ;)

	public float blinkTimer;
	protected float eyeAngleXL, eyeAngleXR, eyeAngleZL, eyeAngleZR;

	private int dashLight = -1; // -1 when not in use
	private int eyeMaterialSlot;

	// -----------------------------------------------------------------------------------------------------------------
	// Rendering

	@Override
	public void render() {
		// Preparing to render
		V3D iPos = iPos();

		// Dynamics
		if (tail != null)
			for (TailLink t : tail)
				t.updateBone(.5f);
		if (bHair != null)
			for (TailLink t : bHair)
				t.updateBone(.5f);
		if (fHair != null)
			for (TailLink t : fHair)
				t.updateBone(.5f);

		// Cache them Armature transformations!!
		model.updateToArmature();
		// Each E model is rebuilt from its base model's current skinned vertices, so it must
		// follow that model's updateToArmature.
		if (modelE != null)
			modelE.extendAlongNormalsFrom(model, 0.05f);

		if (wingModel != null)
			wingModel.updateToArmature();
		if (wingModelE != null)
			wingModelE.extendAlongNormalsFrom(wingModel, 0.05f);

		if (tailModel != null)
			tailModel.updateToArmature();
		if (tailModelE != null)
			tailModelE.extendAlongNormalsFrom(tailModel, 0.05f);

		if (hairModel != null)
			hairModel.updateToArmature();
		if (hairModelE != null)
			hairModelE.extendAlongNormalsFrom(hairModel, 0.05f);

		if (accessoryModel != null)
			accessoryModel.updateToArmature();
		if (accessoryModelE != null)
			accessoryModelE.extendAlongNormalsFrom(accessoryModel, 0.05f);

		GL2 gl = GFX.gl;

		// The modulation mask...
		if (renderOutlines) {
			// The attribute push saves stencil, lighting and color-material state, which
			// glPopAttrib restores after the outline pass.
			gl.glPushAttrib(GL2.GL_ALL_ATTRIB_BITS);
			gl.glClearStencil(0); // Clear stencil buffer
			gl.glClear(GL2.GL_STENCIL_BUFFER_BIT);
			gl.glEnable(GL2.GL_STENCIL_TEST); // Enable Stencil Test
			// Stencil starts at 0 everywhere. Any geometry drawn during renderModels with the test
			// enabled marks its pixels, so the outline shells below only show outside the
			// silhouette.
			gl.glStencilFunc(GL2.GL_ALWAYS, 1, 0xFFFF); // Write 1 wherever
														// the pony is drawn
			gl.glStencilOp(GL2.GL_KEEP, GL2.GL_KEEP, GL2.GL_REPLACE);
		}

		// Set up default orientation

		gl.glPushMatrix();

		// The drawn orientation blends the previous and current basis vectors by
		// gameState.interp(). Rows are Y, then -X, then Z, each scaled, with the interpolated
		// position as translation.
		V3D ssVX = lastSVX.clone().makeAverage(sVX, gameState.interp());
		V3D ssVY = lastSVY.clone().makeAverage(sVY, gameState.interp());
		V3D ssVZ = lastSVZ.clone().makeAverage(sVZ, gameState.interp());
		float[] m = new float[] { //
				(float) ssVY.x() * scale, (float) ssVY.y() * scale, (float) ssVY.z() * scale, 0f, //
				-(float) ssVX.x() * scale, -(float) ssVX.y() * scale, -(float) ssVX.z() * scale, 0f, //
				(float) ssVZ.x() * scale, (float) ssVZ.y() * scale, (float) ssVZ.z() * scale, 0f, //
				(float) iPos.x(), (float) iPos.y(), (float) iPos.z(), 1f //
		};
		gl.glMultMatrixf(m, 0);

		// This multiplies by the inverse of the current, unscaled basis. When interp matches the
		// current frame, the two rotations cancel, leaving only scale and translation.
		m = new float[] { //
				(float) (sVY.x()), (float) (sVY.y()), (float) (sVY.z()), 0f, //
				-(float) (sVX.x()), -(float) (sVX.y()), -(float) (sVX.z()), 0f, //
				(float) (sVZ.x()), (float) (sVZ.y()), (float) (sVZ.z()), 0f, //
				0f, 0f, 0f, 1f //
		};
		MatrixStack.invert4x4f(m);
		gl.glMultMatrixf(m, 0);

		float ca;
		boolean onlyBlack;
		if (gameState == Scene.me) {
			double cd = pos.distance(Camera.me.fromPos());
			// Outline alpha is 0 at radius + zNear from the camera and reaches 1 sixteen units
			// further out. For example, with radius 10, zNear 1 and a distance of 19, ca = (19 -
			// 11) / 16 = 0.5.
			ca = (float) (Calc.limit((cd - radius - Camera.zNear) / 16f, 0, 1));
			// This is true exactly while ca is below 1, so a faded outline always comes with the
			// base models skipped.
			onlyBlack = cd <= radius + Camera.zNear + 16.0;
		} else {
			ca = 1;
			onlyBlack = false;
		}

		// Render the base models

		if (onlyBlack) {
			gl.glDepthMask(false); // Too close to the camera: only the
									// outline shell is drawn, inside out
			GFX.swapCullFace();
		} else {
			renderModels(); // Render the avatar normally
		}

		// Render the outline on the basis of the stencil mask

		if (renderOutlines) {
			// The outline color is scaled by ambient light, and its alpha fades near the camera by
			// ca.
			gl.glColor4f(appearance.outline[0] * GFX.ambientColor[0], appearance.outline[1] * GFX.ambientColor[1],
					appearance.outline[2] * GFX.ambientColor[2], appearance.outline[3] * ca);
			gl.glDisable(GL2.GL_COLOR_MATERIAL);
			gl.glDisable(GL2.GL_LIGHTING);
			gl.glStencilFunc(GL2.GL_EQUAL, 0, 0xFFFF); // Draw where stencil
														// buffer is zero.
			gl.glStencilOp(GL2.GL_KEEP, GL2.GL_KEEP, GL2.GL_KEEP);
			renderModelsE();
			gl.glPopAttrib();
		}
		if (onlyBlack) {
			GFX.swapCullFace(); // Return back to previous side rendering-state
			gl.glDepthMask(true);
		}

		// Write the eyeballs to the depth buffer

		if (pupilModel != null && !onlyBlack) {
			// Eyeballs are written to depth only, with color writes off, so later geometry is
			// hidden behind them. This is skipped in the outline-only view.
			float eyeBallScale;
			if (appearance.isFilly)
				eyeBallScale = 1.10f;
			else
				eyeBallScale = 1.15f;
			gl.glPushMatrix();
			head.transformTo(new float[] { 0, -0.78f, 2.555f }, null);
			gl.glScalef(eyeBallScale, eyeBallScale, eyeBallScale);
			gl.glColor3f(1f, 1f, 1f);
			gl.glColorMask(false, false, false, false);
			GFX.swapCullFace();
			eyeSphereModel.render(); // Depth only
			GFX.swapCullFace();
			gl.glColorMask(true, true, true, true);
			gl.glPopMatrix();
		}

		gl.glPopMatrix(); // Pop active matrix

	}

	private float getBlinkFactor() {
		// Between 0 and 3 the factor falls from 1 to 0. It stays 0 until 4, rises back to 1 at 5
		// and stays 1 after. For example, a timer of 1.5 gives 0.5. Negative timers give values
		// above 1.
		if (blinkTimer <= 3)
			return 1.0f - blinkTimer / 3.0f;
		else if (blinkTimer <= 5)
			return Math.max(0, blinkTimer - 4.0f);
		else
			return 1.0f;
	}

	public void renderReflection() {
		if (!renderOutlines)
			return;
		GL2 gl = GFX.gl;
		float wz = (float) world.getWaterHeight(pos.x(), pos.y(), pos.z());
		// Reflection alpha is 0 until the lower edge is above the water. It grows by 1/48 per unit
		// and caps at 0.5 once 24 units clear.
		float a = (float) Calc.limit((pos.z() - radius - wz) / 48f, 0, 0.5f);
		if (a > 0) {
			gl.glPushMatrix();
			// Mirrors the pony across the water plane: z becomes 2 * wz - z, and the negative z
			// scale flips the model.
			gl.glTranslated(pos.x(), pos.y(), 2 * wz - pos.z());
			gl.glScalef(scale, scale, -scale);
			gl.glDisable(GL2.GL_LIGHTING);
			gl.glColor4f(0, 0, 0, a);
			renderModelsE();
			gl.glEnable(GL2.GL_LIGHTING);
			gl.glPopMatrix();
		}
	}

	protected void renderModels() {
		GL2 gl = GFX.gl;

		if (bloodDecalEnabled && !Main.gfxSettings.censorship) {
			gl.glActiveTexture(GL2.GL_TEXTURE0);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_REPLACE);
			gl.glActiveTexture(GL2.GL_TEXTURE1);
			// Blood level is a stage from 0 to 6. For example, bloody at or below 0.15 gives 0,
			// 0.5 gives round(2.88) = 3, and about 0.88 or more gives 6.
			GFX.tex("blood").enable(Math.round(Calc.limit((bloody - 0.15f) * 8.235294f, 0, 6))); // Add
																									// blood
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_COMBINE);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_COMBINE_ALPHA, GL2.GL_REPLACE);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_SRC0_ALPHA, GL2.GL_PREVIOUS);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_OPERAND0_ALPHA, GL2.GL_SRC_ALPHA);
			// Unit 1 interpolates between the blood texture and the previous color, weighted by
			// blood alpha. Unit 3 then modulates by the vertex color.
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_COMBINE_RGB, GL2.GL_INTERPOLATE);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_SRC0_RGB, GL2.GL_TEXTURE1);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_OPERAND0_RGB, GL2.GL_SRC_COLOR);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_SRC1_RGB, GL2.GL_PREVIOUS);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_OPERAND1_RGB, GL2.GL_SRC_COLOR);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_SRC2_RGB, GL2.GL_TEXTURE1);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_OPERAND2_RGB, GL2.GL_SRC_ALPHA);
			gl.glActiveTexture(GL2.GL_TEXTURE2);
			GFX.tex("hindquarters").enable(0);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_MODULATE);
			gl.glActiveTexture(GL2.GL_TEXTURE3);
			GFX.tex("blood").enable(0);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_COMBINE);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_COMBINE_RGB, GL2.GL_MODULATE);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_SRC0_RGB, GL2.GL_PREVIOUS);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_OPERAND0_RGB, GL2.GL_SRC_COLOR);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_SRC1_RGB, GL2.GL_PRIMARY_COLOR);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_COMBINE_ALPHA, GL2.GL_REPLACE);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_SRC0_ALPHA, GL2.GL_PREVIOUS);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_OPERAND0_ALPHA, GL2.GL_SRC_ALPHA);
			gl.glActiveTexture(GL2.GL_TEXTURE0);
		}

		model.render();

		// The eye material is redrawn invisibly to stamp stencil value 2, which later restricts
		// the pupils to the eye area. Reference 1 is restored afterwards for the remaining
		// geometry.
		if (eyeMaterialSlot != -1) {
			// Mark the eye area with stencil value 2.
			gl.glColorMask(false, false, false, false);
			gl.glStencilFunc(GL2.GL_ALWAYS, 2, 0xFFFF);
			model.renderMaterial(eyeMaterialSlot);
			gl.glStencilFunc(GL2.GL_ALWAYS, 1, 0xFFFF);
			gl.glColorMask(true, true, true, true);
		}

		if (wingModel != null)
			wingModel.render();

		if (hairModel != null)
			hairModel.render();

		if (tailModel != null)
			tailModel.render();

		// Resets units 3 down to 0 to modulate and turns 2D texturing off on each of them.
		if (bloodDecalEnabled) {
			gl.glActiveTexture(GL2.GL_TEXTURE3);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_MODULATE);
			gl.glDisable(GL2.GL_TEXTURE_2D); // Disable blood texture
			gl.glActiveTexture(GL2.GL_TEXTURE2);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_MODULATE);
			gl.glDisable(GL2.GL_TEXTURE_2D);
			gl.glActiveTexture(GL2.GL_TEXTURE1);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_MODULATE);
			gl.glDisable(GL2.GL_TEXTURE_2D);
			gl.glActiveTexture(GL2.GL_TEXTURE0); // Return to normal texture
													// modes
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_MODULATE);
			gl.glDisable(GL2.GL_TEXTURE_2D);
		}

		if (armored > 0) {

			String[] bs = { "Finger.", "Toe.", "Foot.", "Hand.", "Shoulder.", "Neck" };
			Model[] ms = { armorFingerModel, armorToeModel, armorFootModel, armorHandModel, armorShoulderModel,
					armorChestModel };

			char dir = 'L';
			float as = appearance == PonyData.KISMET ? 0.95f : 1.0f; // Slightly
																		// smaller
																		// armor
																		// for
																		// Kismet
			float[] zero = new float[3];

			// s = 1 draws the left side. s = -1 mirrors x for the right side, and the cull swap
			// after each pass compensates for the flipped winding. Two swaps leave culling as it
			// was.
			for (int s = 1; s >= -1; s -= 2) {
				for (int i = (appearance.model.equals("sulphur.obj") || appearance.model.equals("m.obj") ? 1 : 0); i < (armored == 2
						? bs.length - (s == 1 ? 0 : 1)
						: 4); i++) { // These two models skip the finger
										// piece; full armor adds the
										// shoulders and, once, the chest.
					gl.glPushMatrix();
					// Dotted names take the side letter, for example "Foot." becomes "Foot.L".
					// "Neck" is used as is.
					armature.getBone(bs[i] + (bs[i].endsWith(".") ? dir : "")).transformTo(zero,
							null);
					gl.glScalef(s * as, as, as);
					ms[i].render();
					gl.glPopMatrix();
				}
				GFX.swapCullFace();
				dir = 'R';
			}

		}

		// Teeth, for happy ponies

		if (appearance.teethModelScale > 0) {

			gl.glPushMatrix();
			armature.getBone("UpperTeeth").transformTo(new float[] { 0, -1.33794f, 2.19760f }, null);
			gl.glScalef(1, appearance.teethModelScale, 1);
			if (appearance.isFilly)
				upperTeethFillyModel.render();
			else
				upperTeethModel.render();
			gl.glPopMatrix();

			gl.glPushMatrix();
			armature.getBone("LowerTeeth").transformTo(new float[] { 0, -1.35322f, 2.18982f }, null);
			gl.glScalef(appearance.teethModelScale, 1, 1);
			if (appearance.isFilly)
				lowerTeethFillyModel.render();
			else
				lowerTeethModel.render();
			gl.glPopMatrix();

		}

		// Rendering the eye interior

		if (pupilModel != null) {

			Bone eyeL = armature.getBone("Eye_DUMPSCALE_XZY.L");
			Bone eyeR = armature.getBone("Eye_DUMPSCALE_XZY.R");
			float blinkFactor = (float) (Calc.dist(eyeL.units[0][2], eyeL.units[1][2], eyeL.units[2][2])
					+ Calc.dist(eyeR.units[0][2], eyeR.units[1][2], eyeR.units[2][2])) / 2.0f;
			// Blends the eye bone's Z-axis length and the blink timer 1:3. For example, length 1
			// with blink 1 gives 1.0, and length 1 with blink 0 gives 0.85. The outline sphere
			// uses only the timer.
			float eyeBallScale = 0.80f + 0.20f * (blinkFactor + 3.0f * getBlinkFactor()) * 0.25f;
			float eyeScale = 1.112f * eyeBallScale;

			gl.glPushMatrix();
			head.transformTo(new float[] { 0, -0.84f, 2.555f }, null); // Eye
																		// center
																		// in
																		// head
																		// space
			gl.glPushMatrix();
			gl.glStencilFunc(GL2.GL_ALWAYS, 2, 0xFFFF); // Write 2 where the
														// eyeball is drawn
			float s = 0.975f;
			gl.glScalef(eyeBallScale * s, eyeBallScale * s, eyeBallScale * s);
			Mtllib.getMaterial("sulphur.mtl", "eye").enable(0);
			// Depth writes are off so the pupils, drawn next, are not rejected by the eyeball
			// sphere.
			gl.glDepthMask(false); // No blocking of further rendered geometry
			eyeSphereModel.render();
			gl.glDepthMask(true);
			Mtllib.getMaterial("sulphur.mtl", "eye").disable();
			gl.glPopMatrix();
			float zs = renderOutlines ? 0.00182f : 0.00175f; // Pupil z scale
																// depends on
																// outline mode
			if (renderOutlines)
				gl.glDisable(GL2.GL_DEPTH_TEST); // No depth testing for the
													// pupils
			gl.glStencilFunc(GL2.GL_EQUAL, 2, 0xFFFF); // Only render on eye
														// silhouettes (2)
			gl.glPushMatrix();
			gl.glRotatef(eyeAngleZL * 0.90f, 0, 0, -1);
			gl.glRotatef(eyeAngleXL, 1, 0, 0);
			gl.glScalef(0.216f * eyeScale, 0.28800002f * eyeScale, 132 * zs * eyeScale);
			pupilModel.render();
			gl.glPopMatrix();
			gl.glPushMatrix();
			gl.glRotatef(eyeAngleZR * 0.90f, 0, 0, -1);
			gl.glRotatef(eyeAngleXR, 1, 0, 0);
			// The negative x scale mirrors the left pupil for the right eye, and the cull swap
			// keeps its front faces visible.
			gl.glScalef(-0.216f * eyeScale, 0.28800002f * eyeScale, 132 * zs * eyeScale);
			GFX.swapCullFace();
			pupilModel.render();
			GFX.swapCullFace();
			gl.glPopMatrix();
			gl.glPopMatrix();
			if (renderOutlines)
				gl.glEnable(GL2.GL_DEPTH_TEST); // Enable depth testing
			if (tears != null && crying > 0) {
				gl.glColor4f(1f, 1f, 1f, 1f);
				Water.enableReflectionMap(gameState.getCameraMatrix(), world.getCurrentSkyTexture());
				tears.tearModel.render();
				Water.disableReflectionMap();
			}
			gl.glStencilFunc(GL2.GL_ALWAYS, 1, 0xFFFF);

		}

		if (hornModel != null) {
			gl.glPushMatrix();
			head.transformTo(new float[] { 0, -1.156f, 3.131f }, null); // Render
																		// horn
																		// at
																		// an
																		// offset
			hornModel.render();
			gl.glPopMatrix();
		}

		if (accessoryModel != null)
			accessoryModel.render(); // Render the accessory model if one is
										// worn.

		Mtllib.getMaterial(blushModel.getMaterial(), "Blush").setAlpha(blush);

		// With the stencil test off, the blush writes no stencil value, so it does not become part
		// of the outlined silhouette.
		if (renderOutlines)
			gl.glDisable(GL2.GL_STENCIL_TEST);
		gl.glDepthMask(false); // No depth writes for blush
		gl.glColor3f(1, 1, 1);
		gl.glPushMatrix();
		head.transformTo(new float[] { 0, -0f, 0 }, null);
		blushModel.render();
		// The second draw mirrors the blush to the other cheek. The cull swap compensates for the
		// mirrored winding.
		gl.glScalef(-1, 1, 1);
		GFX.swapCullFace();
		blushModel.render();
		GFX.swapCullFace();
		gl.glDepthMask(true);
		gl.glPopMatrix();
		if (renderOutlines)
			gl.glEnable(GL2.GL_STENCIL_TEST);
	}

	protected void renderModelsE() {
		GL2 gl = GFX.gl;
		modelE.render();

		if (wingModelE != null)
			wingModelE.render();

		if (hairModelE != null)
			hairModelE.render();

		if (tailModelE != null)
			tailModelE.render();

		if (pupilModel != null) {
			float eyeBallScale = 0.80f + 0.20f * getBlinkFactor();
			gl.glPushMatrix();
			head.transformTo(new float[] { 0, -0.84f, 2.555f }, null);
			gl.glScalef(0.49469486f * eyeBallScale, 0.49469486f * eyeBallScale, 0.49469486f * eyeBallScale);
			GFX.unitSphere2.render(); // Eye outline
			gl.glPopMatrix();
		}

		if (hornModelE != null) {
			gl.glPushMatrix();
			head.transformTo(new float[] { 0, -1.156f, 3.131f }, null);
			hornModelE.render();
			gl.glPopMatrix();
		}

		if (accessoryModelE != null)
			accessoryModelE.render();

	}

	public void setLocation(V3D newLocation) {
		// Every chain link moves by the same shift so that tail, hair and ragdoll keep their shape
		// instead of stretching across the jump.
		V3D shift = c0.set(newLocation).sub(pos);
		if (tail != null)
			for (TailLink t : tail)
				t.pos.add(shift);
		if (bHair != null)
			for (TailLink t : bHair)
				t.pos.add(shift);
		if (fHair != null)
			for (TailLink t : fHair)
				t.pos.add(shift);
		if (ragdoll != null)
			for (TailLink[] rr : ragdoll)
				for (TailLink r : rr)
					r.pos.add(shift);
		pos.set(newLocation);
		// Matching lastPos prevents interpolation from sweeping the model between the old and new
		// spots.
		lastPos.set(pos); // Teleport
	}

	@Override
	public void destroy() {
		// -1 marks that no light is held.
		if (dashLight != -1)
			GFX.freeLight(dashLight, this); // Release our light if any
		super.destroy();
		destroyAppearance();
	}

}
