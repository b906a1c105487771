/*
 * Models one node of a tunnel network. Each link to another TunnelVertex becomes a cylinder
 * running from this position halfway to the neighbour, cut at the junction by planes set between
 * the link directions. The geometry is built lazily: prepare() fills the per-link frames, clip
 * normals, half lengths and a padded bounding box, then builds the mesh. Rendering, bounds
 * queries, getGround, isInside and collision tests each call prepare() first when needed. setSteps
 * and manipulate call unprepare(), which drops the cache so the next query rebuilds it. LinkState
 * holds every link and tunnelLinks holds only the TunnelVertex ones; addLink and breakLink keep
 * both sides mutual.
 */
package game.environment;

import com.jogamp.opengl.GL2;

import game.Entity;
import game.SphereEntity;

import graphics.GFX;
import graphics.HPRF;
import graphics.Tex;
import graphics.VertexF;

import java.util.ArrayList;
import java.util.Arrays;

import mechanics.CaveLinkable;
import mechanics.RegisteredTerrain;
import mechanics.Sonancy;
import mechanics.editor.Colorable;
import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;
import mechanics.editor.Texturable;

import util.Calc;
import util.V3D;

/**
 * Object representing a Vertex in a tunnel network.
 * <p>
 * Note: positions of TunnelVertexes must be unique.
 */
public class TunnelVertex extends Entity implements Placeable, Scaleable, Linkable, Customizable, RegisteredTerrain, CaveLinkable, StartResettable, Colorable, Texturable.TextureRepeatable, Texturable.TextureAnimatable, RegisteredTerrain.NoisyTerrain {

	/**
	 * Editor-facing parameters: STEPS is the number of segments around the tunnel, and IS_ENTRANCE
	 * being true stops a single-link vertex from getting an end cap (see isClosed).
	 */
	public static enum Parameters {
		STEPS, IS_ENTRANCE;
	}

	/**
	 * Per-link orthonormal frames, indexed like tunnelLinks: z[j] is the unit direction toward
	 * link j, x[j] and y[j] span the cross-section; these are only valid while prepared.
	 */
	V3D[] x, y, z;
	/**
	 * For link j there is one normal for each other link k: normalize(dir to k) minus z[j],
	 * normalized, which is perpendicular to the plane bisecting the two tunnel directions and is
	 * used to cut tunnel j at the junction.
	 */
	V3D[][] iPlaneNormals;
	/**
	 * Half the distance to each link; this vertex builds only its own half, and the neighbour
	 * builds the rest.
	 */
	double[] halfDistance;

	public float hRepeat, vRepeat;

	private LinkState links;
	private ArrayList<TunnelVertex> tunnelLinks;

	private int steps;
	private float outerFactor;

	/**
	 * Visit marker for the manipulate/restore walk, so a vertex reached twice is not processed
	 * twice.
	 */
	private boolean traversed;

	private HPRF model;

	private boolean prepared;

	/**
	 * Bounding box of this position and all linked positions, padded by xScale in updateVectors;
	 * until then it is just the point.
	 */
	public float xMin, xMax, yMin, yMax, zMin, zMax;

	public TunnelVertex(V3D pos, float scale, int steps) {
		super(pos);
		setSteps(steps);

		isEntrance = false;

		links = new LinkState();
		tunnelLinks = new ArrayList<TunnelVertex>();
		xScale = scale;
		yScale = scale;
		hRepeat = 1;
		vRepeat = 1;
		traversed = false;
		xMin = (float) pos.x();
		xMax = (float) pos.x();
		yMin = (float) pos.y();
		yMax = (float) pos.y();
		zMin = (float) pos.z();
		zMax = (float) pos.z();
		prepared = false;

		// Registers with the world as terrain at construction.
		World.me.addTerrain(this);
	}

	public void setSteps(int steps) {
		this.steps = steps;
		// 1/cos(pi/steps) pushes the polygon corners out so that the edge midpoints sit at radius
		// xScale. With steps 8: 1/cos(22.5°) ≈ 1.082, so corners lie at about 1.082 * xScale.
		this.outerFactor = (float) (1 / Math.cos((float) Math.PI / this.steps));
		unprepare();
	}

	public void transformationChanged(byte mask) {
		// For mask bits in 0x33, the neighbours' frames, half lengths and clip planes depend on
		// this vertex, so this vertex and its direct neighbours (depth 1) are unprepared, then the
		// visit flags are cleared.
		if ((mask & 0x33) != 0) {
			manipulate(1);
			restore(1);
		}
	}

	public void render() {
		if (!prepared) prepare();

		GL2 gl = GFX.gl;

		gl.glColor3fv(color, 0);

		boolean textureMatrix = false;
		if (tex != null) {
			tex.enable((int) image);
			// The texture matrix is pushed only when the repeat differs from 1, and it is popped
			// after drawing so GL is back in modelview mode.
			if (hRepeat != 1 || vRepeat != 1) {
				textureMatrix = true;
				gl.glMatrixMode(GL2.GL_TEXTURE);
				gl.glPushMatrix();
				gl.glScalef(hRepeat, vRepeat, 1);
			}

		}
		if (model != null) {
			// Wall normals point toward the axis because the tunnel is seen from inside, so
			// culling is flipped around the draw and restored afterwards.
			GFX.swapCullFace();
			model.render();
			GFX.swapCullFace();
		}
		if (tex != null) {
			if (textureMatrix) {
				gl.glPopMatrix();
				gl.glMatrixMode(GL2.GL_MODELVIEW);
			}
			GFX.texDisable();
		}

	}

	private void updateVectors() {
		xMin = (float) pos.x();
		xMax = (float) pos.x();
		yMin = (float) pos.y();
		yMax = (float) pos.y();
		zMin = (float) pos.z();
		zMax = (float) pos.z();

		int num = tunnelLinks.size();
		x = new V3D[num];
		y = new V3D[num];
		z = new V3D[num];
		iPlaneNormals = new V3D[num][];
		halfDistance = new double[num];
		for (int j = 0; j < num; j++) {
			TunnelVertex link = tunnelLinks.get(j);

			xMin = Math.min(xMin, (float) link.pos.x());
			xMax = Math.max(xMax, (float) link.pos.x());
			yMin = Math.min(yMin, (float) link.pos.y());
			yMax = Math.max(yMax, (float) link.pos.y());
			zMin = Math.min(zMin, (float) link.pos.z());
			zMax = Math.max(zMax, (float) link.pos.z());

			// z starts as half the link vector, so its length is the half distance before it is
			// normalized.
			V3D z = link.getPosition().clone().sub(pos).multiply(0.5d);
			double zLen = z.len();
			z.multiply(1 / zLen);

			// A helper axis that is not parallel to z is chosen: world X if z lies along Z, else
			// Z. Then y = helper × z, and x is recomputed from z and y so all three are
			// perpendicular.
			V3D x = z.isMultipleOf(V3D.Z) ? V3D.X.clone() : V3D.Z.clone(), y;
			y = x.createCross(z).normalize();
			x.setCross(z, y).normalize();

			halfDistance[j] = zLen;
			this.x[j] = x;
			this.y[j] = y;
			this.z[j] = z;

			int index = 0;
			// One slot for every other link. With a single link the array is empty, so no clipping
			// applies.
			V3D[] planeNormals = new V3D[tunnelLinks.size() - 1];
			for (TunnelVertex otherLink : tunnelLinks) {
				if (otherLink != link) {
					planeNormals[index] = otherLink.getPosition().clone().sub(pos).normalize().sub(z).normalize();
					index++;
				}
			}
			iPlaneNormals[j] = planeNormals;
		}

		// The margin equals the tunnel radius, so the box covers the walls around every segment.
		float margin = xScale;
		xMin -= margin;
		yMin -= margin;
		zMin -= margin;
		xMax += margin;
		yMax += margin;
		zMax += margin;
	}

	private void genModel() {

		if (model != null) {
			model.dispose(GFX.gl);
			model = null;
		}
		// Any previous mesh has already been disposed above, so GPU buffers are not leaked on
		// rebuild.
		model = GFX.genHPRF(GL2.GL_STATIC_DRAW, 5, true, false, false, true, false, getName() + "Model");
		V3D piz, poz, plz, puz;

		boolean first = true;
		for (int j = 0; j < tunnelLinks.size(); j++) {
			V3D x = this.x[j], y = this.y[j], z = this.z[j];
			V3D[] planeNormals = iPlaneNormals[j];
			double zLen = halfDistance[j];
			if (!first) model.addSequence(GL2.GL_TRIANGLE_STRIP);
			// The loop runs to steps inclusive, so the seam vertex is repeated with tx = 1 and the
			// texture wraps without a jump. With steps 8 there are 9 rings at 45° apart.
			for (int i = 0; i <= steps; i++) {
				float d = (i * (float) Math.PI * 2) / steps;
				float h = (float) Math.cos(d);
				float v = (float) -Math.sin(d);

				V3D vOff = x.clone().multiply(h * xScale * outerFactor)
						.add(y, v * xScale * outerFactor);

				// For each clip plane p, solve p·(vOff + t·z) = 0, giving t = -p·vOff / p·z. The
				// largest t is kept so the wall starts at the farthest cut and does not poke into
				// neighbouring tunnels.
				float maxZ = -Float.MAX_VALUE;
				for (V3D p : planeNormals) {
					double cs = z.dot(p);
					float zOff = (float) (-p.dot(vOff) / cs);
					if (zOff > maxZ) {
						maxZ = zOff;
					}
				}
				// No planes (a single link) leaves the sentinel, so the wall starts at this
				// vertex's position.
				if (maxZ == -Float.MAX_VALUE) maxZ = 0;
				// The lower ring sits on the junction cut (v texture 0), and the upper ring at the
				// midpoint where the neighbour's half begins (v texture 1).
				plz = pos.clone().add(x, h * xScale * outerFactor)
						.add(y, v * xScale * outerFactor)
						.add(z, maxZ);

				puz = pos.clone().add(x, h * xScale * outerFactor)
						.add(y, v * xScale * outerFactor)
						.add(z, zLen);

				float[] normal = x.clone().multiply(-h).add(y, -v).toFloat();
				float tx = (float) i / steps;
				model.addVertex(new VertexF(plz.toFloat(), normal, null, new float[]{tx, 0}, null));
				model.addVertex(new VertexF(puz.toFloat(), normal, null, new float[]{tx, 1}, null));
				if (i != 0) {
					model.quad(true);
				}
			}

			// The dead-end cap is a fan centred on the position, with normal z facing into the
			// tunnel; the circle is mapped onto the unit texture square.
			if (isClosed()) {
				float[] normal = z.toFloat();
				model.addSequence(GL2.GL_TRIANGLE_FAN);
				model.addVertex(new VertexF(pos.toFloat(), normal, null, new float[]{0.5f, 0.5f}, null));
				model.addIndex(model.getIndex() - 1);
				for (int i = steps; i >= 0; i--) {
					float d = (i * (float) Math.PI * 2) / steps;
					float h = (float) Math.cos(d);
					float v = (float) -Math.sin(d);
					plz = pos.clone().add(x, h * xScale * outerFactor).add(y, v * xScale * outerFactor);
					model.addVertex(new VertexF(plz.toFloat(), normal, null, new float[]{(1 + v) / 2, (1 + h) / 2}, null));
					model.addIndex(model.getIndex() - 1);
				}

			}

			TunnelVertex t = tunnelLinks.get(j);
			// When the neighbour is thinner, this side closes the gap at the midpoint with a ring
			// from the neighbour's radius out to this radius, facing back toward this vertex. A
			// wider neighbour draws its own ring, and equal radii need none.
			if (t.xScale < xScale) {
				float[] normal = Calc.multiplyOpt(z.toFloat(), -1.0f);
				V3D base = pos.clone().add(z, zLen);
				model.addSequence(GL2.GL_TRIANGLE_STRIP);
				for (int i = steps; i >= 0; i--) {
					float d = (i * (float) Math.PI * 2) / steps;
					float h = (float) Math.cos(d);
					float v = (float) -Math.sin(d);
					piz = base.clone().add(x, h * t.xScale * t.outerFactor).add(y, v * t.xScale * t.outerFactor);
					poz = base.clone().add(x, h * xScale * outerFactor).add(y, v * xScale * outerFactor);
					float tx = (float) i / steps;
					model.addVertex(new VertexF(piz.toFloat(), normal, null, new float[]{tx, 0}, null));
					model.addVertex(new VertexF(poz.toFloat(), normal, null, new float[]{tx, 1}, null));
					// The loop descends, so the first quad can only form once i has moved off
					// steps.
					if (i != steps) {
						model.quad(true);
					}
				}
			}
			first = false;
		}
		model.end();
	}

	public void setScale(float xScale, float yScale, float zScale) {
		// Tunnels are round: only xScale is kept; yScale mirrors it and zScale is ignored.
		this.xScale = xScale;
		this.yScale = xScale;
	}

	@Override
	public float getZScale() {
		return xScale;
	}

	public void addLink(Linkable other) throws IllegalArgumentException {
		// acceptLink either returns true or throws, so this line only fires on a failed cast.
		if (!acceptLink(other)) throw new IllegalArgumentException("Mutual link impossible: " + this + " and " + other);
		// If the other side already lists this vertex, this call is the reverse half of a mutual
		// link and only records it.
		boolean mutual = Arrays.asList(other.getLinks()).contains(this);
		if (mutual) {
			links.addLink(other);
		} else {
			links.addIfAccepted(this, other);
		}
		if (other instanceof TunnelVertex) {
			tunnelLinks.add((TunnelVertex) other);
		}
		// Asks the other side to record the reverse link; if it throws, both records made here are
		// undone before rethrowing.
		if (!mutual) {
			try {
				other.addLink(this);
			} catch (IllegalArgumentException e) {
				links.breakLink(other);
				tunnelLinks.remove(other);
				System.err.println("Unexpected Failure:");
				e.printStackTrace();
				throw new IllegalArgumentException("Unexpected Failure: ", e);
			}
		}
	}

	public boolean acceptLink(Linkable source) throws IllegalArgumentException {
		if (!(source instanceof TunnelVertex || source instanceof CaveLinkable)) {
			throw new IllegalArgumentException(this + " can only be linked to tunnel/cave network!");
		}
		return true;
	}

	public void breakLink(Linkable other) {
		links.breakLink(other);
		if (other instanceof TunnelVertex) {
			boolean removed = tunnelLinks.remove(other);
			if (!removed) System.err.println("Error in removing tunnel vertex");
		}
		// Checking the other side's list lets the reverse call stop once both sides have dropped
		// the link.
		if (Arrays.asList(other.getLinks()).contains(this)) {
			other.breakLink(this);
		}
	}

	public Linkable[] getLinks() {
		return links.getLinks();
	}

	public void setLinks(Linkable[] links) {
		this.links.setLinks(links);
		// tunnelLinks is rebuilt from the given array, so it holds exactly its TunnelVertex
		// entries in order.
		tunnelLinks.clear();
		for (Linkable linkable : links) {
			if (linkable instanceof TunnelVertex) {
				tunnelLinks.add((TunnelVertex) linkable);
			}
		}
	}

	public Object push(Linkable source, Object message) {
		return false;
		// TunnelVertexes don't respond...
		// ...to anything
	}

	public void sendInitialMessage() {
		// TunnelVertexes don't talk.
	}

	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
		if (propertyName == Parameters.STEPS) {
			// Values are cast directly: STEPS expects an Integer and IS_ENTRANCE a Boolean. Other
			// names are ignored.
			setSteps((Integer) value);
		} else if (propertyName == Parameters.IS_ENTRANCE) {
			isEntrance = (Boolean) value;
		}
	}

	public Object getParameterValue(Enum<?> propertyName) {
		if (propertyName == Parameters.STEPS) {
			return steps;
		} else if (propertyName == Parameters.IS_ENTRANCE) {
			return isEntrance;
		} else {
			return null;
		}
	}

	public boolean isParameterEnabled(Enum<?> propertyName) {
		return true;
	}

	public Enum<?>[] getParameterNames() {
		return Parameters.values();
	}

	public Double getMinimumX() {
		// The box is only complete after updateVectors, so each bound getter prepares first.
		if (!prepared) prepare();
		return (double) xMin;
	}

	public Double getMinimumY() {
		if (!prepared) prepare();
		return (double) yMin;
	}

	public Double getMinimumZ() {
		if (!prepared) prepare();
		return (double) zMin;
	}

	public Double getMaximumX() {
		if (!prepared) prepare();
		return (double) xMax;
	}

	public Double getMaximumY() {
		if (!prepared) prepare();
		return (double) yMax;
	}

	public Double getMaximumZ() {
		if (!prepared) prepare();
		return (double) zMax;
	}

	/**
	 * Returns the lowest floor height found under the position across all links, or null when
	 * there is no floor or the position is over a downward shaft.
	 */
	public Double getGround(V3D position) {
		if (!prepared) prepare();
		Double minZ = null;
		V3D xyoff = position.clone().sub(pos).z(0);
		boolean holeInBottom = false;
		for (int j = 0; j < tunnelLinks.size(); j++) {
			TunnelVertex t = tunnelLinks.get(j);
			V3D dir = z[j].clone();

			// A link pointing almost straight down means a point within the radius horizontally is
			// over an open shaft.
			if (dir.z() < -0.99) {
				if (Calc.dist(pos.x(), pos.y(), position.x(), position.y()) < xScale) return null;
			}

			// Any link sloping downward past -0.1 counts as a hole and disables the sphere
			// fallback below.
			if (dir.z() < -0.1) holeInBottom = true;

			if (isClosed()) {
				// An upward-facing dead-end cap is the plane through the position with normal dir;
				// dropping the query point vertically onto it gives zOff = -dir·(position - pos) /
				// dir.z.
				if (dir.z() > 0) {
					V3D hx = x[j].clone().z(0f);
					hx.multiply(1 / hx.sqLen());

					V3D hy = y[j].clone().z(0f);
					hy.multiply(1 / hy.sqLen());

					if (Calc.dist(xyoff.dot(hx), xyoff.dot(hy)) < xScale * outerFactor + 4) {

						double cs = dir.dot(V3D.Z);
						double zOff = -dir.dot(position.clone().sub(pos)) / cs;
						double candZ = position.z() + zOff;
						if (minZ == null || candZ < minZ) {
							minZ = candZ;
						}
					}
				}
			}

			if (Math.abs(dir.z()) >= 0.99) continue;

			// zDepth is the vertical drop from the axis to the wall directly below. A horizontal
			// link gives xScale; with dir.z = 0.5 the angle is 60°, so radius 10 gives 10 / 0.866
			// ≈ 11.55.
			double cylAngle = Calc.acos(dir.z());
			double zDepth = xScale / Math.sin(cylAngle);

			double flatLen = Calc.dist(pos.x(), pos.y(), t.pos.x(), t.pos.y());
			if (Math.abs(dir.z()) > 0.01) {
				double odz = dir.z();
				dir.z(0).normalize();

				// On a sloped link the horizontal offset is projected onto the flattened
				// direction, limited to [xScale*odz, half the flat length], and the axis height is
				// interpolated linearly toward the neighbour.
				double minima = xScale * odz;
				double zf = xyoff.dot(dir);
				if (zf < minima || zf > flatLen / 2d) continue;
				double zCen = pos.z() + ((t.pos.z() - pos.z()) * zf / flatLen);
				V3D cp = dir.clone().multiply(zf).add(pos);
				double dst = cp.distance(position);
				if (dst < xScale * outerFactor + 4) {
					double candZ = zCen - zDepth;
					if (minZ == null || candZ < minZ) {
						minZ = candZ;
					}
				}

			} else {
				// A flat link keeps the axis at this vertex's height, and the offset along it must
				// lie within its half.
				double dz = position.clone().sub(pos).dot(dir);
				if (dz < 0 || dz > flatLen / 2d) continue;
				double zCen = pos.z();
				double dst = pos.distancePlane(position, dir);
				if (dst < xScale * outerFactor + 4) {
					double candZ = zCen - zDepth;
					if (minZ == null || candZ < minZ) {
						minZ = candZ;
					}
				}
			}
		}

		//if we are in a hole, but there's no bottom, then assume our bottom is a sphere...
		if (minZ == null && !holeInBottom && tunnelLinks.size() > 1) {
			double d = Calc.dist(pos.x(), pos.y(), position.x(), position.y());
			if (d < xScale * outerFactor + 4) {
				// Example: xScale 10 and horizontal distance 6 give sqrt(100 - 36) = 8, so the
				// ground is at pos.z - 8.
				double zAdd = Math.sqrt(xScale * xScale - d * d);
				return pos.z() - zAdd;
			}
		}

		return minZ;
	}

	private void prepare() {
		// Vectors must exist before genModel reads them.
		updateVectors();
		genModel();
		prepared = true;
	}

	private void unprepare() {
		x = null;
		y = null;
		z = null;
		iPlaneNormals = null;
		halfDistance = null;
		// Frees the GPU mesh and nulls the arrays, so the next use must go through prepare.
		if (model != null) model.dispose(GFX.gl);
		model = null; // in case anything goes wrong
		prepared = false;
	}

	public void testCollisions(SphereEntity[] entities, byte passIndex) {
		if (!prepared) prepare();
		for (SphereEntity e : entities) {
			testCollision(e, passIndex);
		}
	}

	private void testCollision(SphereEntity e, byte passIndex) {

		// skip entities outside the bounding box
		if (e.pos.x() < xMin - e.radius) return;
		if (e.pos.x() > xMax + e.radius) return;
		if (e.pos.y() < yMin - e.radius) return;
		if (e.pos.y() > yMax + e.radius) return;
		if (e.pos.z() < zMin - e.radius) return;
		if (e.pos.z() > zMax + e.radius) return;

		V3D off = e.pos.clone().sub(pos);

		for (int j = 0; j < tunnelLinks.size(); j++) {
			V3D z = this.z[j];
			V3D[] planeNormals = iPlaneNormals[j];
			double zLen = halfDistance[j];

			// zf is the entity's position along link j. vOff is its radial direction scaled to the
			// wall radius, so cp becomes the nearest wall point, with an inward normal.
			double zf = z.dot(off);

			V3D vOff = off.clone().add(z, -zf);
			vOff.normalize();
			V3D normal = vOff.clone().reverse();
			vOff.multiply(xScale);

			float maxZ = -Float.MAX_VALUE;
			for (V3D p : planeNormals) {
				double cs = z.dot(p);
				float zOff = (float) (-p.dot(vOff) / cs);
				if (zOff > maxZ) {
					maxZ = zOff;
				}
			}
			if (maxZ == -Float.MAX_VALUE) maxZ = 0;

			byte[] edge = new byte[1];
			// The axial position is clamped between the junction cut (found as in genModel) and
			// the midpoint. The edge flag from Calc.limit is passed on to collisionBall.
			zf = Calc.limit(zf, maxZ, zLen, edge, (byte) 0);
			V3D cp = pos.clone().add(z, zf).add(vOff);
			e.collisionBall(this, cp, 0d, speed, normal, 0.6d, 0, V3D.Z, 0D, true, edge[0], passIndex);

			if (isClosed()) {
				// Dropping the axial part projects the offset onto the cap plane; the cap only
				// collides within the radius.
				cp.set(off);
				cp.add(z, -z.dot(cp));
				if (cp.sqLen() < Math.pow(xScale, 2)) {
					e.collisionBall(this, cp.add(pos), 0d, speed, z, 0.6d, 0, V3D.Z, 0D, true, (byte) 0, passIndex);
				}
			}

			TunnelVertex t = tunnelLinks.get(j);
			if (t.xScale < xScale) {
				edge[0] = 0;
				// For the ring facing a thinner neighbour, the radial offset is pushed out to at
				// least the neighbour's radius and moved to the midpoint. A zero offset has no
				// direction and is skipped.
				cp.set(off);
				cp.add(z, -z.dot(cp));
				double len = cp.len();
				if (len == 0) continue;
				if (len < t.xScale) {
					cp.multiply(t.xScale / len);
					edge[0] = 1;
				}
				cp.add(z, zLen);
				if (len < xScale) {
					e.collisionBall(this, cp.add(pos), 0d, speed, null, 0.6d, 0, V3D.Z, 0D, true, edge[0], passIndex);
				}
			}

		}

	}

	public boolean isBarrier() {
		return false;
	}

	private boolean isEntrance;

	public boolean isEntrance() {
		return isEntrance;
	}

	/**
	 * Separate from the traversed flag used by manipulate and restore; only setTraversed changes
	 * it.
	 */
	private boolean isTraversed;

	public void setTraversed(boolean t) {
		isTraversed = t;
	}

	public boolean isTraversed() {
		return isTraversed;
	}

	public boolean isInside(V3D position, double slack) {
		if (!prepared) prepare();

		V3D off = position.clone().sub(pos);

		nextLink:
		for (int j = 0; j < tunnelLinks.size(); j++) {
			V3D dir = z[j];
			double len = halfDistance[j];

			// A point counts as inside link j when it is not past the midpoint (plus slack), lies
			// within radius + slack + 8 of the axis, and sits on the inner side of every junction
			// cut. A single link instead only requires the point not to be behind the vertex.
			double zf = off.dot(dir);
			if (zf > len + slack) continue;

			V3D cp = dir.clone().multiply(zf);
			double sqDst = cp.sqDistance(off);
			if (sqDst < Math.pow(xScale + slack + 8, 2)) {
				if (iPlaneNormals[j].length != 0) {

					for (int k = 0; k < iPlaneNormals[j].length; k++) {
						double ipz = off.dot(iPlaneNormals[j][k]);
						if (ipz > slack) continue nextLink;
					}
					return true;
				} else {
					if (zf > -slack) return true;
				}
			}
		} // for j; tunnels

		return false;
	}

	public void getMasksFor(V3D[] positions, long[] buffer, boolean[] vetoMasks, double slack) {
		int maskIndex = 0;
		for (V3D p : positions) {
			// The section mask is ORed in only where vetoMasks is true and the position is inside;
			// maskIndex keeps all three arrays aligned.
			if (vetoMasks[maskIndex] && isInside(p, slack)) {
				buffer[maskIndex] |= getSectionMask();
			}
			maskIndex++;
		}
	}

	private boolean isClosed() {
		// Closed means a dead end: exactly one link overall, which is a tunnel, and not marked as
		// an entrance.
		if (tunnelLinks.size() == 1 && links.getLinks().length == tunnelLinks.size() && !isEntrance) {
			return true;
		}
		return false;
	}

	public void start() {

	}

	public void reset() {

	}

	void manipulate(int depth) {
		// Unprepares and spreads to unvisited neighbours up to depth levels. restore must follow
		// with the same depth to clear the flags.
		unprepare();

		traversed = true;

		if (depth > 0) {
			for (TunnelVertex t : tunnelLinks) {
				if (!t.traversed) t.manipulate(depth - 1);
			}
		}
	}

	void restore(int depth) {
		traversed = false;

		if (depth > 0) {
			for (TunnelVertex t : tunnelLinks) {
				if (t.traversed) t.restore(depth - 1);
			}
		}
	}

	/*
	 * TextureRepeatable implementation
	 */

	public void setRepeat(int slot, float hRepeat, float vRepeat) {
		// The slot is ignored since one texture slot is reported; the repeat is applied through
		// the texture matrix at render time.
		this.hRepeat = hRepeat;
		this.vRepeat = vRepeat;
	}

	public float getHRepeat(int slot) {
		return hRepeat;
	}

	public float getVRepeat(int slot) {
		return vRepeat;
	}

	/*
	 * Texturable Implementation
	 */

	public void setTexture(int slot, Tex newTexture, int subImage) {
		tex = newTexture;
		image = subImage;
	}

	public Tex getTexture(int slot) {
		return tex;
	}

	public int getSubImage(int slot) {
		return (int) image;
	}

	public boolean allowTextureNull(int slot) {
		return true;
	}

	public String getTextureDescription(int slot) {
		return "Face";
	}

	public int getNumTextureSlots() {
		return 1;
	}

	public String getTextureFilter() {
		return null;
	}

	public void setImageSpeed(int slot, float imageSpeed) {
		this.imageSpeed = imageSpeed;
	}

	public float getImageSpeed(int slot) {
		return imageSpeed;
	}

	public Sonancy getNoise(V3D normal, int aux) {
		// The sound is derived from the current texture, whatever the normal or aux values.
		return Sonancy.getSonancyFor(tex);
	}

}
