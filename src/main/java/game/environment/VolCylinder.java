/*
 * Adds a solid cylinder to the terrain. The cylinder is oriented by a direction vector, has radius
 * xScale (equal to yScale) and extends ±zScale along its axis. The constructor builds an
 * orthonormal basis x, y, z around the axis and derives from it the transformation matrix and a
 * cubic bounding half-size, safeDistance. Collision tests, ground queries and the bounds getters
 * all read this shared state. Drawing goes through two batched render units, walls and caps, which
 * validateRenderUnits creates or updates whenever they are outdated or the cylinder moves.
 * transformationChanged must run after editor changes so the matrix, bounds, model choice and
 * units stay consistent.
 */
package game.environment;

import game.SphereEntity;
import game.rendering.OpaqueGeometryBatcher;
import game.rendering.RenderUnit;
import game.rendering.RenderUnitOwner;

import graphics.GFX;
import graphics.HPRF;
import graphics.MatrixStack;

import mechanics.MotionAxis;
import mechanics.RegisteredTerrain;
import mechanics.Sonancy;
import mechanics.editor.Colorable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.Scaleable;
import mechanics.editor.TexturableImpl;

import util.Calc;
import util.PN;
import util.SP;
import util.V3D;

public class VolCylinder extends TexturableImpl implements RegisteredTerrain.MovableTerrain, Scaleable, FreeRotateable, Colorable,
		RegisteredTerrain.NoisyTerrain, RenderUnitOwner {

	/**
	 * Orthonormal local frame; z is the cylinder axis supplied by the caller.
	 */
	public V3D x, y, z;

	public float zScale;

	/**
	 * Entries 0–2 hold −y, 4–6 hold x, 8–10 hold z and 12–14 hold the position.
	 * validateRenderUnits transposes this matrix and then applies the scales.
	 */
	float[] transformationMatrix = new float[16];

	public HPRF capModel, wallModel;
	/**
	 * Index 0 is the wall unit and index 1 the cap unit; both stay null until the batcher creates
	 * them.
	 */
	private RenderUnit[] renderUnits = new RenderUnit[2];
	private boolean outdated = true;

	private MotionAxis motionAxis;

	/**
	 * Half-size of the bounding cube around pos. Radius 100 and depth 50 give 100·√2 + 256 ≈
	 * 397.4.
	 */
	double safeDistance;

	public VolCylinder(V3D pos, @PN("Direction vector") @SP.Normalized V3D z, @PN("Radius(x/y-Scale)") float radius,
			@PN("Depth(zScale)") float depth, MotionAxis motionAxis) {
		super(pos, 2, 0x7FFFFFF4);
		this.motionAxis = motionAxis;
		xScale = radius;
		yScale = radius;
		zScale = depth;
		selectModel();
		color = GFX.GRAY;
		World.me.addTerrain(this);

		this.z = z;
		// The helper axis must not be parallel to z. For z = (0,0,1), x starts as (1,0,0), y = z×x
		// = (0,1,0), and x = y×z = (1,0,0) is then orthogonal to both.
		if (z.x() == 0 && z.y() == 0) this.x = new V3D(1, 0, 0);
		else this.x = new V3D(0, 0, 1);
		this.y = new V3D();
		y.setCross(z, x).normalize();
		x.setCross(y, z);
		// Must follow the basis and scale setup because both calls read those fields.
		constructTransformationMatrix();
		computeSafeDistance();
	}

	public VolCylinder(V3D pos, @PN("Direction vector") @SP.Normalized V3D z, @PN("Radius(x/y-Scale)") float radius,
			@PN("Depth(zScale)") float depth) {
		this(pos, z, radius, depth, MotionAxis.NONE);
	}

	@Override
	public void step() {
		super.step();
	}

	private void selectModel() {
		// Picks the model set by mean radius: below 72 uses set 1, below 768 uses set 2, otherwise
		// set 3. Radius 100 selects set 2.
		double meanRadius = (xScale + yScale) / 2;
		if (meanRadius < 72) {
			capModel = GFX.unitCylinderCaps1;
			wallModel = GFX.unitCylinderOpen1;
		} else if (meanRadius < 768) {
			capModel = GFX.unitCylinderCaps2;
			wallModel = GFX.unitCylinderOpen2;
		} else {
			capModel = GFX.unitCylinderCaps3;
			wallModel = GFX.unitCylinderOpen3;
		}
	}

	private void constructTransformationMatrix() {
		transformationMatrix[0] = (float) -y.p[0];
		transformationMatrix[1] = (float) -y.p[1];
		transformationMatrix[2] = (float) -y.p[2];
		transformationMatrix[3] = 0;
		transformationMatrix[4] = (float) x.p[0];
		transformationMatrix[5] = (float) x.p[1];
		transformationMatrix[6] = (float) x.p[2];
		transformationMatrix[7] = 0;
		transformationMatrix[8] = (float) z.p[0];
		transformationMatrix[9] = (float) z.p[1];
		transformationMatrix[10] = (float) z.p[2];
		transformationMatrix[11] = 0;
		transformationMatrix[12] = (float) pos.x();
		transformationMatrix[13] = (float) pos.y();
		transformationMatrix[14] = (float) pos.z();
		transformationMatrix[15] = 1;
	}

	private void computeSafeDistance() {
		safeDistance = Math.max(zScale, Math.max(xScale, yScale)) * Math.sqrt(2) + 256;
	}

	@Override
	public void testCollisions(SphereEntity[] entities, byte passIndex) {
		for (int i = 0; i < entities.length; i++) {
			SphereEntity e = entities[i];
			testCollision(e, passIndex);
		}
	}

	/**
	 * Finds the point of the solid closest to the entity. Radial overshoot is scaled back onto the
	 * wall: with radius 10, xF = 20 gives len 2 and xF = 10. The axial coordinate is clamped to
	 * ±zScale. level counts the clamped dimensions and is then halved, so only a rim contact (2 →
	 * 1) reports 1. An entity already inside the solid gets its own position as the contact point.
	 */
	private void testCollision(SphereEntity e, byte passIndex) {
		// Vorab-Prüfung
		if (e.pos.x() < pos.x() - safeDistance - e.radius) return;
		if (e.pos.x() > pos.x() + safeDistance + e.radius) return;
		if (e.pos.y() < pos.y() - safeDistance - e.radius) return;
		if (e.pos.y() > pos.y() + safeDistance + e.radius) return;
		if (e.pos.z() < pos.z() - safeDistance - e.radius) return;
		if (e.pos.z() > pos.z() + safeDistance + e.radius) return;
		// Konkrete Prüfung
		double xF = e.pos.clone().sub(pos).dot(x);
		double yF = e.pos.clone().sub(pos).dot(y);
		double zF = e.pos.clone().sub(pos).dot(z);
		byte level = 0;
		double len = Calc.dist(xF / xScale, yF / yScale);
		if (len > 1) {
			xF /= len;
			yF /= len;
			level++;
		}
		if (zF > zScale) {
			zF = zScale;
			level++;
		} else if (zF < -zScale) {
			zF = -zScale;
			level++;
		}
		zF = Calc.limit(zF, -zScale, zScale);
		level /= 2;
		e.collisionBall(this, pos.clone().add(x, xF).add(y, yF).add(z, zF), 0, speed, null, 0.6, 0, true, level, passIndex);
	}

	/**
	 * Rebuilds every frame while moving. The position is interpolated as t·pos + (1−t)·lastPos, so
	 * t = 0.25 weights lastPos by 75%. The first call creates the units through putModel, and
	 * later calls only update their transforms. Both units share the model matrix, but each gets
	 * its own texture repeat from slots 0 and 1.
	 */
	private void validateRenderUnits() {
		if (outdated || !speed.isZero()) {
			OpaqueGeometryBatcher otb = OpaqueGeometryBatcher.me;
			if (!speed.isZero()) {
				float t = gameState.interp();
				transformationMatrix[12] = (float) (pos.p[0] * t + lastPos.p[0] * (1 - t));
				transformationMatrix[13] = (float) (pos.p[1] * t + lastPos.p[1] * (1 - t));
				transformationMatrix[14] = (float) (pos.p[2] * t + lastPos.p[2] * (1 - t));
			}
			MatrixStack modelMatrix = new MatrixStack(1, "TmpMatrixM" + this);
			modelMatrix.set(transformationMatrix);
			modelMatrix.transpose();
			modelMatrix.scalef(xScale, yScale, zScale);
			MatrixStack textureMatrix = new MatrixStack(1, "TmpMatrixT1" + this);
			textureMatrix.scalef(hRepeat[0], vRepeat[0], 0);
			if (renderUnits[0] == null) {
				renderUnits[0] = otb.putModel(this, wallModel, textures[0], textureSubimages[0], color, modelMatrix, textureMatrix);
			} else {
				renderUnits[0].setTransformation(modelMatrix, textureMatrix, color);
			}
			textureMatrix = new MatrixStack(1, "TmpMatrixT2" + this);
			textureMatrix.scalef(hRepeat[1], vRepeat[1], 0);
			if (renderUnits[1] == null) {
				renderUnits[1] = otb.putModel(this, capModel, textures[1], textureSubimages[1], color, modelMatrix, textureMatrix);
			} else {
				renderUnits[1].setTransformation(modelMatrix, textureMatrix, color);
			}
			outdated = false;
		}
	}

	@Override
	public void render() {
		validateRenderUnits();
	}

	@Override
	public boolean useBatchedRendering() {
		return true;
	}

	@Override
	public RenderUnit[] getRenderUnits() {
		// Validates first so the batcher always receives current transforms.
		validateRenderUnits();
		return renderUnits;
	}

	/**
	 * Returns the world height of the upward-facing surface vertically through position, or null.
	 * It first tries the cap facing up. The cap-plane distance |t| divided by cos(angle to −Z)
	 * gives the vertical step onto that plane, and the point counts if it lies inside the disc. If
	 * the cap plane is vertical (cos = 0), p is cleared and the wall is used instead.
	 */
	@Override
	public Double getGround(V3D position) {
		// Absicherung
		if (position.x() < pos.x() - safeDistance) return null;
		if (position.x() > pos.x() + safeDistance) return null;
		if (position.y() < pos.y() - safeDistance) return null;
		if (position.y() > pos.y() + safeDistance) return null;
		// Abseits oder Deckel?
		double xF = position.clone().sub(pos).dot(x);
		double yF = position.clone().sub(pos).dot(y);
		double zF = position.clone().sub(pos).dot(z);
		V3D p = null;
		double len = 1;
		if ((zF > 0) ^ (z.z() < 0)) { // Deckel
			p = pos.clone().add(x, xF).add(y, yF).add(z, zF >= 0 ? zScale : -zScale);
			V3D t = position.clone().sub(p);
			double angle = t.angle(p.set(0, 0, -1));
			double ca = Math.cos(angle);
			if (ca != 0) {
				p.set(position).add(0, 0, t.len() / (Math.cos(angle)));
				t.set(p).sub(pos);
				double xF2 = t.dot(x);
				double yF2 = t.dot(y);
				len = Calc.dist(xF2 / xScale, yF2 / yScale);
			} else {
				p = null;
			}
		}
		if (len < 1) { return p.z(); }
		// Wand: Auf ursprünglicher z-Höhe
		len = Calc.dist(xF / xScale, yF / yScale);
		double zOffset = x.z() * xF / len + y.z() * yF / len;
		// A radial direction pointing down means the wall on this side faces downward, so there is
		// no ground there.
		if (zOffset <= 0) return null;
		// Senkrecht auf ursprünglicher z-Höhe => z feststellen
		V3D t = new V3D();
		double zMax = pos.z() + zOffset + z.z() * zF;
		double zMin = pos.z() - zScale;
		double currZ = (zMin + zMax) / 2;
		Double bestCandidateZ = null;
		p = position.clone();
		// Ten bisection steps narrow zMin..zMax by a factor of 1024, so a 200-unit span ends
		// within about 0.2. Heights inside the solid raise zMin and are kept when they lie within
		// the length. The highest such height found is returned, or null if none was found.
		for (int i = 0; i < 10; i++) {
			p.p[2] = currZ;
			t.set(p).sub(pos);
			xF = t.dot(x);
			yF = t.dot(y);
			zF = t.dot(z);
			len = Calc.sqDist(xF / xScale, yF / yScale);
			if (len > 1) {
				zOffset = x.z() * xF + y.z() * yF;
				if (zOffset < 0)
					zMin = currZ;
				else
					zMax = currZ;
			} else {
				if (zF > -zScale && zF <= zScale) bestCandidateZ = currZ;
				zMin = currZ;
			}
			currZ = (zMin + zMax) / 2;
		}
		return bestCandidateZ;
	}

	@Override
	public void setScale(float xScale, float yScale, float zScale) {
		float scale = (xScale + yScale) / 2;
		this.xScale = scale;
		this.yScale = scale;
		this.zScale = zScale;
	}

	@Override
	public float getZScale() {
		return zScale;
	}

	@Override
	public V3D getXVector() {
		return x;
	}

	@Override
	public V3D getYVector() {
		return y;
	}

	@Override
	public V3D getZVector() {
		return z;
	}

	@Override
	public void transformationChanged(byte mask) {
		// Only bits 1 and 4 rebuild the matrix, because scales are applied later in
		// validateRenderUnits.
		if ((mask & 4) != 0 || (mask & 1) != 0) constructTransformationMatrix();
		if ((mask & 2) != 0) {
			computeSafeDistance();
			final HPRF oldWall = wallModel;
			final HPRF oldCap = capModel;
			selectModel();
			// A new model set cannot reuse the old units, so they are dropped and recreated by the
			// next validation.
			if (wallModel != oldWall || capModel != oldCap)
				destroyRenderUnits();
		}
		if ((mask & 0xf) != 0) {
			// Units whose render parameters no longer match the slot's texture are destroyed so
			// putModel recreates them with the new texture.
			if (renderUnits[0] != null && !renderUnits[0].getRenderParams().matches(texture(0))) {
				renderUnits[0].destroy();
				renderUnits[0] = null;
			}
			if (renderUnits[1] != null && !renderUnits[1].getRenderParams().matches(texture(1))) {
				renderUnits[1].destroy();
				renderUnits[1] = null;
			}
			outdated = true;
		}
	}

	@Override
	public String getTextureDescription(int slot) {
		if (slot == 0)
			return "Walls";
		else
			return "Caps";
	}

	@Override
	public Double getMinimumX() {
		return pos.x() - safeDistance;
	}

	@Override
	public Double getMinimumY() {
		return pos.y() - safeDistance;
	}

	@Override
	public Double getMinimumZ() {
		return pos.z() - safeDistance;
	}

	@Override
	public Double getMaximumX() {
		return pos.x() + safeDistance;
	}

	@Override
	public Double getMaximumY() {
		return pos.y() + safeDistance;
	}

	@Override
	public Double getMaximumZ() {
		return pos.z() + safeDistance;
	}

	@Override
	public void setMotionAxis(MotionAxis newMotionAxis) {
		this.motionAxis = newMotionAxis;
	}

	@Override
	public MotionAxis getMotionAxis() {
		return motionAxis;
	}

	@Override
	public Sonancy getNoise(V3D normal, int aux) {
		// Normals within about 45° of the axis (cos 45° ≈ 0.707) count as caps and use texture 1's
		// sound; all others use the wall texture.
		if (Math.abs(normal.dot(z)) > 0.707) return Sonancy.getSonancyFor(textures[1]);
		return Sonancy.getSonancyFor(textures[0]);
	}

	@Override
	public void destroy() {
		super.destroy();
		destroyRenderUnits();
	}

	/**
	 * Marks the cylinder outdated so the next render or getRenderUnits call recreates both units.
	 */
	public void destroyRenderUnits() {
		if (renderUnits[0] != null) {
			renderUnits[0].destroy();
			renderUnits[0] = null;
		}
		if (renderUnits[1] != null) {
			renderUnits[1].destroy();
			renderUnits[1] = null;
		}
		outdated = true;
	}

}
