/*
 * Models a flat rectangular surface at a fixed height, rotated about the vertical axis, that
 * serves as world terrain for ground queries, sphere collisions and rendering. Position, the
 * half-extents xScale and yScale, and the angle are shared by all three. The ground and collision
 * tests rotate world offsets into the plane's local axes through the cached pair h and v.
 * validateRenderUnits lazily builds or refreshes a single RenderUnit whenever outdated is set,
 * which happens on motion, on editor transforms and after destroyRenderUnits. Editor edits must be
 * followed by transformationChanged so the cached basis, the mesh and the render unit catch up.
 */
package game.environment;

import game.SphereEntity;
import game.rendering.OpaqueGeometryBatcher;
import game.rendering.RenderUnit;
import game.rendering.RenderUnitOwner;

import graphics.GFX;
import graphics.HPRF;
import graphics.Material;
import graphics.MatrixStack;

import mechanics.MotionAxis;
import mechanics.RegisteredTerrain;
import mechanics.Sonancy;
import mechanics.editor.Colorable;
import mechanics.editor.Customizable;
import mechanics.editor.FixedRotateable;
import mechanics.editor.Operation;
import mechanics.editor.Scaleable;
import mechanics.editor.Texturable;
import mechanics.editor.TexturableImpl;

import util.Calc;
import util.PN;
import util.SP;
import util.V3D;

/**
 * A horizontal rectangular plane, rotatable about the Z axis.
 */
public class VolZPlane extends TexturableImpl implements RegisteredTerrain.MovableTerrain, Scaleable, RegisteredTerrain.NoisyTerrain,
		Colorable, FixedRotateable, Customizable, RegisteredTerrain.TransparentTerrain, Texturable.ProportionalRepeatable, RenderUnitOwner {
	/**
	 * Editor options read and written through setParameterValue and getParameterValue; the MODEL
	 * filter limits choices to model names containing "square", matched case-insensitively.
	 */
	public static enum Parameters {
		SOLID, TRANSPARENT, KEEP_MODEL, @SP.HPRF
		@SP.Filter(".*(?i)square(?-i).*")
		MODEL
	}

	/**
	 * Mesh drawn for the plane; selectModel picks it by size unless keepHPR is set, in which case
	 * the named model stays.
	 */
	HPRF hpr = null;
	boolean keepHPR;

	private MotionAxis motionAxis;

	/**
	 * cos(angle) and -sin(angle), the rotation that maps world offsets into local axes; only setHV
	 * refreshes them.
	 */
	double h, v;
	/**
	 * Stored as a byte; a negative value flips the model in validateRenderUnits.
	 */
	byte zScale;

	boolean isSolid, isTransparent, proportionalRepeat;

	private RenderUnit renderUnit = null;
	/**
	 * Stays true until validateRenderUnits has built or updated the render unit for the current
	 * transform.
	 */
	private boolean outdated = true;
	private final boolean batchedRendering;

	public VolZPlane(V3D pos, @PN("model") @SP.HPRF @SP.Filter(".*(?i)square(?-i).*") String modelName,
			@PN("angle") @SP.Angle float angle, @PN("xScale") float xScale, @PN("yScale") float yScale,
			@PN("zScale(1 for double-sided)") byte zScale, @PN("Color") @SP.Color float[] color, @PN("Texture") @SP.Texture String textureName,
			@PN("Motion Axis") MotionAxis motionAxis, @PN("Batch Render") boolean batchedRendering) {
		super(pos, 1, 2147483636);

		this.batchedRendering = batchedRendering;
		this.motionAxis = motionAxis;
		// An explicit model name pins the mesh, so selectModel never replaces it.
		keepHPR = modelName != null;
		if (modelName != null)
			hpr = GFX.getHPRF(modelName);

		this.angle = angle;
		// The angle is assigned first so that setHV computes the basis from it.
		setHV();
		this.xScale = xScale;
		this.yScale = yScale;
		this.zScale = zScale;
		this.color = color;

		isSolid = true;
		isTransparent = false;
		// Registered as terrain at once because isSolid starts true; the SOLID parameter later
		// adds or removes it.
		World.me.addTerrain(this);
		// Runs after the scales are set because the mesh choice depends on their sum.
		selectModel();
		if (textureName != null)
			setTexture(0, GFX.tex(textureName), 0);
	}

	public VolZPlane(V3D pos, @PN("model") @SP.HPRF @SP.Filter(".*(?i)square(?-i).*") String modelName,
			@PN("angle") @SP.Angle float angle, @PN("xScale") float xScale, @PN("yScale") float yScale,
			@PN("zScale(1 for double-sided)") byte zScale, @PN("Color") @SP.Color float[] color, @PN("Texture") @SP.Texture String textureName,
			@PN("Motion Axis") MotionAxis motionAxis) {
		this(pos, modelName, angle, xScale, yScale, zScale, color, textureName, motionAxis, true);
	}

	public VolZPlane(V3D pos, @PN("model") @SP.HPRF @SP.Filter(".*(?i)square(?-i).*") String modelName,
			@PN("angle") @SP.Angle float angle, @PN("xScale") float xScale, @PN("yScale") float yScale,
			@PN("zScale(1 for double-sided)") byte zScale, @PN("Color") @SP.Color float[] color, @PN("Texture") @SP.Texture String textureName) {
		this(pos, modelName, angle, xScale, yScale, zScale, color, textureName, MotionAxis.NONE);
	}

	public VolZPlane(V3D pos, @PN("xScale") float xScale, @PN("yScale") float yScale,
			@PN("zScale(1 for double-sided)") byte zScale) {
		super(pos, 1, 2147483636);

		this.batchedRendering = true;
		keepHPR = false;
		setHV();
		this.xScale = xScale;
		this.yScale = yScale;
		this.zScale = zScale;

		isSolid = true;
		isTransparent = false;
		motionAxis = MotionAxis.NONE;
		selectModel();
		World.me.addTerrain(this);
	}

	/**
	 * Picks a more finely tessellated unit square as xScale + yScale grows, with thresholds 128,
	 * 320, 768 and 2048; for example 100 + 100 = 200 selects unitSquareTesselated2. When keepHPR
	 * is set, nothing changes.
	 */
	private void selectModel() {
		if (!keepHPR) {
			if (xScale + yScale < 8.0f * 16.0f)
				hpr = GFX.unitSquare;
			else if (xScale + yScale < 20.0f * 16.0f)
				hpr = GFX.unitSquareTesselated2;
			else if (xScale + yScale < 48.0f * 16.0f)
				hpr = GFX.unitSquareTesselated4;
			else if (xScale + yScale < 128.0f * 16.0f)
				hpr = GFX.unitSquareTesselated8;
			else
				hpr = GFX.unitSquareTesselated16;
		}
	}

	/**
	 * Finds the point of the rectangle nearest the entity horizontally: the offset is rotated into
	 * local axes, each coordinate is clamped to plus or minus its half-extent, and the result is
	 * rotated back at plane height. level counts the clamped axes, so 0 means over the face, 1
	 * past one edge and 2 past a corner. With angle 0 (h=1, v=0), xScale=10, yScale=5 and offset
	 * (15, 3), dh clamps to 10 and level becomes 1.
	 */
	private void testCollision(SphereEntity e, byte passIndex) {
		byte level = 0;
		double dx = e.pos.x() - pos.x();
		double dy = e.pos.y() - pos.y();
		double dh = dx * h + dy * v;
		double dv = dx * -v + dy * h;
		if (dh < -xScale) {
			dh = -xScale;
			level++;
		} else if (dh > xScale) {
			dh = xScale;
			level++;
		}
		if (dv < -yScale) {
			dv = -yScale;
			level++;
		} else if (dv > yScale) {
			dv = yScale;
			level++;
		}

		// Inverse rotation back to world space, so the example above gives (pos.x+10, pos.y+3,
		// pos.z); the plane's own speed is passed on with the contact.
		e.collisionBall(this, new V3D(pos.x() + h * dh - v * dv, pos.y() + v * dh + h * dv, pos.z()),
				0, speed, null, 0.6, (byte) 0, true, level, passIndex);
	}

	@Override
	public void step() {
		super.step();

		// A moving plane's transform changes every step, so the render unit needs new matrices.
		if (!speed.isZero())
			outdated = true;
	}

	/**
	 * Model matrix order is translate, rotate by -angle about Z, then scale X and Y only, since
	 * the plane is flat. The first call creates the unit through the batcher with a double-sided
	 * material; later calls only push matrices and colour. Material changes such as transparency
	 * or texture therefore need the unit destroyed first, as transformationChanged does for mask
	 * bits 0x18.
	 */
	private void validateRenderUnits() {
		if (outdated) {
			OpaqueGeometryBatcher otb = OpaqueGeometryBatcher.me;

			MatrixStack modelMatrix = new MatrixStack(1, "TmpMatrixM" + this);

			modelMatrix.translated(pos.x(), pos.y(), pos.z());
			modelMatrix.rotatef(-angle, 0, 0, 1);
			modelMatrix.scalef(xScale, yScale, 1);

			// Mirroring X and Z together turns the plane upside down without changing its
			// footprint.
			if (zScale <= -0.5)
				modelMatrix.scalef(-1, 1, -1);

			MatrixStack textureMatrix = new MatrixStack(1, "TmpMatrixT" + this);
			// Under proportional repeat, texture scale is the plane size over the repeat value
			// (passed through Calc.signedMax with 1.0), so larger planes tile more; otherwise the
			// repeat values are used directly.
			if (isProportionalRepeatEnabled(0))
				textureMatrix.scalef(getXScale() / Calc.signedMax(hRepeat[0], 1.0f), getYScale() / Calc.signedMax(vRepeat[0], 1.0f), 0);
			else
				textureMatrix.scalef(hRepeat[0], vRepeat[0], 0);

			if (renderUnit == null) {
				Material mat = OpaqueGeometryBatcher.genMaterial(textures[0], textureSubimages[0]);
				mat.doubleSided = true;
				mat.transparentFaces = isTransparent;
				renderUnit = otb.putModel(this, hpr, batchedRendering, mat, textureSubimages[0], color, modelMatrix, textureMatrix);
			} else
				renderUnit.setTransformation(modelMatrix, textureMatrix, color);
			outdated = false;
		}
	}

	@Override
	public void render() {
		validateRenderUnits();

		// A batched unit is drawn by the batcher, so only a non-batched unit draws itself here.
		if (!batchedRendering)
			renderUnit.renderImmediate();
	}

	@Override
	public boolean useBatchedRendering() {
		return batchedRendering;
	}

	@Override
	public RenderUnit[] getRenderUnits() {
		// Validated first so the caller receives a current, non-null unit.
		validateRenderUnits();
		return new RenderUnit[] { renderUnit };
	}

	@Override
	public void destroy() {
		super.destroy();
		destroyRenderUnits();
	}

	public void destroyRenderUnits() {
		if (renderUnit != null) {
			renderUnit.destroy();
			renderUnit = null;
		}
		// Marking outdated makes the next render or getRenderUnits build a fresh unit.
		outdated = true;
	}

	@Override
	public Double getGround(V3D position) {
		double dx = position.x() - pos.x();
		double dy = position.y() - pos.y();
		// Ground exists only strictly inside the rotated rectangle and strictly above the plane;
		// points on an edge or at plane height get null.
		if (Math.abs(dx * h + dy * v) < xScale && Math.abs(dx * -v + dy * h) < yScale
				&& position.z() > pos.z())
			return pos.p[2];
		else
			return null;
	}

	@Override
	public void setScale(float xScale, float yScale, float zScale) {
		this.xScale = xScale;
		this.yScale = yScale;
		// Truncated toward zero by the byte cast, so 1.9 becomes 1; neither the mesh nor the
		// render unit is updated until transformationChanged.
		this.zScale = (byte) zScale;
	}

	@Override
	public float getZScale() {
		return zScale;
	}

	@Override
	public void transformationChanged(byte mask) {
		// Bit 2 reselects the mesh by size, bit 4 recomputes h and v from the angle, and bits 0x18
		// discard the unit so it is recreated with a fresh material; any call marks the plane
		// outdated.
		if ((mask & 2) != 0)
			selectModel();
		if ((mask & 4) != 0)
			setHV();
		if (renderUnit != null && (mask & 0x18) != 0) {
			renderUnit.destroy();
			renderUnit = null;
		}
		outdated = true;
	}

	private void setHV() {
		h = Math.cos(angle);
		v = -Math.sin(angle);
	}

	@Override
	public void testCollisions(SphereEntity[] entities, byte passIndex) {
		for (int i = 0; i < entities.length; i++) {
			final SphereEntity e = entities[i];
			testCollision(e, passIndex);
		}
	}

	@Override
	public String getTextureDescription(int slot) {
		return "Surface";
	}

	@Override
	public double getRotation() {
		return angle;
	}

	@Override
	public void setRotation(double rotation) {
		// Only the angle changes; h and v stay stale until transformationChanged is called with
		// bit 4.
		angle = (float) rotation;
	}

	@Override
	public double getAxisX() {
		// The rotation axis is always Z.
		return 0;
	}

	@Override
	public double getAxisY() {
		return 0;
	}

	@Override
	public double getAxisZ() {
		return 1;
	}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
		// Registration changes only on an actual toggle, so the world's terrain list never
		// receives this plane twice and never has a missing entry removed.
		if (propertyName == Parameters.SOLID) {
			boolean v = (boolean) value;
			if (!isSolid && v) {
				World.me.addTerrain(this);
				isSolid = true;
			} else if (isSolid && !v) {
				World.me.removeTerrain(this);
				isSolid = false;
			}
		} else if (propertyName == Parameters.TRANSPARENT)
			isTransparent = (boolean) value;
		else if (propertyName == Parameters.KEEP_MODEL)
			keepHPR = (boolean) value;
		else if (propertyName == Parameters.MODEL)
			hpr = GFX.getHPRF((String) value);
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		if (propertyName == Parameters.SOLID)
			return isSolid;
		else if (propertyName == Parameters.TRANSPARENT)
			return isTransparent;
		else if (propertyName == Parameters.KEEP_MODEL)
			return keepHPR;
		else if (propertyName == Parameters.MODEL)
			return hpr.getName();
		else
			return null;
	}

	@Override
	public boolean isParameterEnabled(Enum<?> propertyName) {
		return true;
	}

	@Override
	public Enum<?>[] getParameterNames() {
		return Parameters.values();
	}

	@Override
	public Double getMinimumX() {
		// A rotated rectangle reaches at most xScale + yScale from its centre along either axis,
		// so this box bounds it at every angle.
		return pos.x() - xScale - yScale;
	}

	@Override
	public Double getMinimumY() {
		return pos.y() - yScale - xScale;
	}

	@Override
	public Double getMinimumZ() {
		// The plane has no thickness, so its minimum and maximum Z are both its height.
		return pos.z();
	}

	@Override
	public Double getMaximumX() {
		return pos.x() + xScale + yScale;
	}

	@Override
	public Double getMaximumY() {
		return pos.y() + yScale + xScale;
	}

	@Override
	public Double getMaximumZ() {
		return pos.z();
	}

	@Override
	public void setMotionAxis(MotionAxis newMotionAxis) {
		motionAxis = newMotionAxis;
	}

	@Override
	public MotionAxis getMotionAxis() {
		return motionAxis;
	}

	@Override
	public boolean isTransparentAt(V3D pos) {
		return isTransparent;
	}

	@Override
	public Sonancy getNoise(V3D normal, int aux) {
		// The sound depends only on the first texture; the normal and aux arguments are ignored.
		return Sonancy.getSonancyFor(textures[0]);
	}

	@Override
	public void setProportionalRepeat(int slot, boolean value) {
		// A single flag is shared by all slots; the slot argument is ignored.
		proportionalRepeat = value;
	}

	@Override
	public boolean isProportionalRepeatEnabled(int slot) {
		return proportionalRepeat;
	}
}
