package game.environment;

import com.jogamp.opengl.GL2;

import game.Entity;
import game.SphereEntity;

import graphics.GFX;
import graphics.HPRF;
import graphics.Tex;
import graphics.VertexF;

import mechanics.MotionAxis;
import mechanics.RegisteredTerrain;
import mechanics.Sonancy;
import mechanics.editor.Colorable;
import mechanics.editor.Customizable;
import mechanics.editor.FixedRotateable;
import mechanics.editor.Operation;
import mechanics.editor.Scaleable;
import mechanics.editor.Texturable;

import util.Calc;
import util.EllipseUtil;
import util.PN;
import util.SP;
import util.V3D;

/**
 * Like a VolAxisCylinder, but covering only an arc of the full rotation,
 * and optionally hollow.
 */
public class VolLimitedVCylinder extends Entity implements RegisteredTerrain.MovableTerrain, Scaleable, FixedRotateable,
Colorable, Texturable.TextureRepeatable, Customizable, RegisteredTerrain.NoisyTerrain {

	/**
	 * This is the half-extent along z. Together with the inherited x and y scales, it stretches
	 * the unit model in render() and bounds the collision and ground tests.
	 */
	public float zScale;

	/**
	 * The range of the cylinder, in radians.
	 */
	public double angleSpan;

	/**
	 * Multiplier for the distance from the center to the inner radius. In other words, the
	 * radius of the hole in the cylinder as a ratio (0,1) of the radius.
	 */
	public double iRM;

	/**
	 * The number of facets along the arc
	 */
	public int steps;

	/**
	 * Model that graphically represents this object. Regenerated on render when null.
	 */
	public HPRF model;

	/**
	 * What faces of this cylinder should be rendered?
	 */
	public Faces faces;

	/**
	 * Flags used for selecting the rendered faces of this entity. Use a
	 * combination of these to tell the model generator what faces to
	 * render.
	 */
	public static final byte INNER_FACE = 1;
	public static final byte OUTER_FACE = 2;
	public static final byte FIRST_END = 4;
	public static final byte FINAL_END = 8;
	public static final byte TOP_CAP = 16;
	public static final byte BOTTOM_CAP = 32;

	/**
	 * Names for common face combinations used in controlling which faces get
	 * rendered.
	 */
	public enum Faces {
		/**
		 * 255 cast to byte is -1, which has every bit set, so every face test passes.
		 */
		ALL ((byte)255),
		NOT_INNER_NOR_FIRST ((byte)(OUTER_FACE | FINAL_END | BOTTOM_CAP | TOP_CAP)),
		NOT_INNER_NOR_FINAL ((byte)(OUTER_FACE | FIRST_END | BOTTOM_CAP | TOP_CAP)),
		NOT_OUTER_NOR_FIRST ((byte)(INNER_FACE | FINAL_END | BOTTOM_CAP | TOP_CAP)),
		NOT_OUTER_NOR_FINAL ((byte)(INNER_FACE | FIRST_END | BOTTOM_CAP | TOP_CAP)),
		NOT_BOTTOM ((byte)(INNER_FACE | OUTER_FACE | FIRST_END | FINAL_END | TOP_CAP)),
		NOT_TOP ((byte)(INNER_FACE | OUTER_FACE | FIRST_END | FINAL_END | BOTTOM_CAP)),
		NOT_FIRST_NOR_FINAL ((byte)(INNER_FACE | OUTER_FACE | BOTTOM_CAP | TOP_CAP));

		public final byte bits;

		Faces (byte bits) {this.bits = bits;}
	}

	enum Parameters {
		@PN("Visible Faces") FACES,
		@PN("Angle Span") ANGLE_SPAN,
		@PN("Inner Radius(0-1)") INNER_RADIUS,
		@PN("Steps") STEPS
	}

	/**
	 * If non-zero, this entity rotates this many radians per step.
	 */
	public double spin = 0;

	/**
	 * Texture repeat counts, horizontal and vertical.
	 */
	public float hRepeat, vRepeat;

	/**
	 * Index of the VolAxisCylinder.Axis the cylinder is built around
	 */
	public final int axisOrientation;

	/**
	 * Simple boolean switch to disable lighting when rendering.
	 */
	public boolean shadeless = false;

	/**
	 * The axis of motion associated with this terrain.
	 */
	private MotionAxis motionAxis;


	/**
	 * Creates a limited cylinder.
	 * @param center position of the center of the cylinder
	 * @param angle CCW rotation angle of the limited cylinder about the center
	 * @param angleSpan how many radians this cylinder covers, think of this cylinder as a C with the arc extended along its axis
	 * @param steps The number of divisions along the arc. At least two.
	 * @param hRepeat texture scale factor around the outside of the arc
	 * @param vRepeat texture scale factor along the height of the cylinder
	 * @param xScale scale along the x axis of the cylinder. This scales the inner radius too, without scaling the texture.
	 * @param yScale scale along the y axis of the cylinder. This scales the inner radius too, without scaling the texture.
	 * @param zScale scale along the z axis of the cylinder, without scaling the texture
	 * @param innerRadiusMultiplier ratio of inner to outer radius (0-1)
	 * @param faceBits which faces to render. May be altered later.
	 */
	public VolLimitedVCylinder(V3D center, VolAxisCylinder.Axis axisOrientation,
			@PN("angle") @SP.Angle float angle,
			@PN("angleSpan") @SP.Angle double angleSpan,
			@PN("steps") int steps,
			@PN("tex-hRepeat") float hRepeat, @PN("tex-vRepeat") float vRepeat,
			@PN("xScale") float xScale, @PN("yScale") float yScale, @PN("zScale") float zScale,
			@PN("inner radius(0-1)") double innerRadiusMultiplier,
			@PN("Faces to render") Faces faceBits) {
		this(center, axisOrientation, angle, angleSpan, steps, hRepeat, vRepeat, xScale, yScale, zScale, innerRadiusMultiplier, faceBits, MotionAxis.NONE);
	}

	/**
	 * Creates a limited cylinder.
	 * @param center position of the center of the cylinder
	 * @param angle CCW rotation angle of the limited cylinder about the center
	 * @param angleSpan how many radians this cylinder covers, think of this cylinder as a C with the arc extended along its axis
	 * @param steps The number of divisions along the arc. At least two.
	 * @param hRepeat texture scale factor around the outside of the arc
	 * @param vRepeat texture scale factor along the height of the cylinder
	 * @param xScale scale along the x axis of the cylinder. This scales the inner radius too, without scaling the texture.
	 * @param yScale scale along the y axis of the cylinder. This scales the inner radius too, without scaling the texture.
	 * @param zScale scale along the z axis of the cylinder, without scaling the texture
	 * @param innerRadiusMultiplier ratio of inner to outer radius (0-1)
	 * @param faceBits which faces to render. May be altered later.
	 * @param motionAxis the axis of motion associated with this terrain
	 */
	public VolLimitedVCylinder(V3D center, VolAxisCylinder.Axis axisOrientation,
			@PN("angle") @SP.Angle float angle,
			@PN("angleSpan") @SP.Angle double angleSpan,
			@PN("steps") int steps,
			@PN("tex-hRepeat") float hRepeat, @PN("tex-vRepeat") float vRepeat,
			@PN("xScale") float xScale, @PN("yScale") float yScale, @PN("zScale") float zScale,
			@PN("inner radius(0-1)") double innerRadiusMultiplier,
			@PN("Faces to render") Faces faceBits,
			MotionAxis motionAxis) {
		super(center);
		this.motionAxis = motionAxis;
		this.axisOrientation = axisOrientation.index;
		imageSpeed = 0;
		faces = faceBits;
		// The angle is kept in [0, 2*PI) here and in setRotation, which the span comparisons rely
		// on.
		this.angle = (float)Calc.cyclic(angle, 0, 2*Math.PI);
		this.angleSpan = angleSpan;
		iRM = Calc.limit(innerRadiusMultiplier, 0, 1);
		this.steps = steps;
		this.xScale = xScale;
		this.yScale = yScale;
		this.zScale = zScale;
		this.vRepeat = vRepeat;
		this.hRepeat = hRepeat;
		color = GFX.GRAY;
		// The entity registers itself as terrain on construction.
		World.me.addTerrain(this);
		model = null;
	}

	@Override
	public void step() {
		super.step();
		// Spin is applied once per step. The collision code assumes the same per-step amount when
		// it derives surface velocity.
		angle = (float)Calc.cyclic(angle+spin, 0, 2*Math.PI);
		if (angle>=2*Math.PI) angle = (float)(angle - 2*Math.PI);
	}

	public static HPRF genModel(double angleSpan, int steps, float hRepeat, float vRepeat, double iRM, byte components, long id) {
		HPRF model = GFX.genHPRF(GL2.GL_STATIC_DRAW,
				5,true,false,false,true,false,
				"LimitedVCylinder"+id);
		// Per-step vertex offsets: (i)nner/(o)uter, (t)op/(b)ottom, (c)ap/(f)ace normal.
		// The first end's four vertices come before the steps, the final end's after them.
		int itc = 0, itf = 1, ibc = 2, ibf = 3, otc = 4, otf = 5, obc = 6, obf = 7, strd = 8, start = 4;
		for (int i = 0; i<steps; i++) {
			// steps must be at least 2. With 1, this is 0.0/0, which is NaN.
			double c = (double)i / (steps-1); // proportion
			double a = angleSpan*c; // angle
			float h = (float)Math.cos(a);
			// The negated sine makes the arc run clockwise in model space as c grows.
			float v = (float)-Math.sin(a);
			float ih = (float)(iRM*h), iv = (float)(iRM*v);
			float[] it = {ih, iv, 1}, ib = {ih, iv, -1}, ot = {h, v, 1}, ob = {h, v, -1}, in = {-h, -v, 0}, out = {h, v, 0}, up = {0, 0, 1}, down = {0, 0, -1}, tu = {(float)c*hRepeat, 0}, td = {(float)c*hRepeat, vRepeat};
			VertexF[] end = null;
			if (i == 0 || i == steps-1) {
				end = new VertexF[4];
				float[] n;
				// End normals lie in the end plane's perpendicular and point away from the arc. At
				// step 0, a = 0 gives n = (0, 1, 0).
				if (i == 0) n = new float[]{-v, h, 0};
				else n = new float[]{v, -h, 0};
				end[0] = new VertexF(it, n, null, new float[]{hRepeat, 0}, null);
				end[1] = new VertexF(ib, n, null, new float[]{hRepeat, vRepeat}, null);
				end[2] = new VertexF(ot, n, null, new float[]{0, 0}, null);
				end[3] = new VertexF(ob, n, null, new float[]{0, vRepeat}, null);
				// The end array is added before the step vertices on the first step and after them
				// on the last, matching the index layout.
				if (i == 0) for (VertexF vrt : end) model.addVertex(vrt);
			}
			model.addVertex(new VertexF(it, up, null, td, null));
			model.addVertex(new VertexF(it, in, null, td, null));
			model.addVertex(new VertexF(ib, down, null, tu, null));
			model.addVertex(new VertexF(ib, in, null, tu, null));
			model.addVertex(new VertexF(ot, up, null, tu, null));
			model.addVertex(new VertexF(ot, out, null, tu, null));
			model.addVertex(new VertexF(ob, down, null, td, null));
			model.addVertex(new VertexF(ob, out, null, td, null));
			if (i == steps-1) for (VertexF vrt : end) model.addVertex(vrt);
		}
		if ((components & FIRST_END) != 0) {
			// First End
			model.addIndex(3);
			model.addIndex(1);
			model.addIndex(2);
			model.addIndex(0);
			model.addSequence(GL2.GL_TRIANGLE_STRIP);
		}
		if ((components & BOTTOM_CAP) != 0) {
			// Bottom cap
			for (int i = 0; i<steps; i++) {
				int base = start + i*8;
				model.addIndex(base+ibc);
				model.addIndex(base+obc);
			}
			model.addSequence(GL2.GL_TRIANGLE_STRIP);
		}
		if ((components & INNER_FACE) != 0) {
			// Inner surface
			for (int i = 0; i<steps; i++) {
				int base = start + i*8;
				model.addIndex(base+itf);
				model.addIndex(base+ibf);
			}
			model.addSequence(GL2.GL_TRIANGLE_STRIP);
		}
		if ((components & OUTER_FACE) != 0) {
			// Outer surface
			for (int i = 0; i<steps; i++) {
				int base = start + i*8;
				model.addIndex(base+obf);
				model.addIndex(base+otf);
			}
			model.addSequence(GL2.GL_TRIANGLE_STRIP);
		}
		if ((components & TOP_CAP) != 0) {
			// Top cap
			for (int i = 0; i<steps; i++) {
				int base = start + i*8;
				model.addIndex(base+otc);
				model.addIndex(base+itc);
			}
			model.addSequence(GL2.GL_TRIANGLE_STRIP);
		}
		if ((components & FINAL_END) != 0) {
			// Final End
			model.addIndex(start + steps*8 + 0);
			model.addIndex(start + steps*8 + 1);
			model.addIndex(start + steps*8 + 2);
			model.addIndex(start + steps*8 + 3);
		}
		model.end();
		return model;
	}

	private void testCollision(SphereEntity e, byte passIndex) {
		if (isDistanceSafe(e.pos, e.radius)) return;
		// AXES maps the orientation to the world-axis indices for the cylinder's length, lateral
		// and bilateral directions. All collision math uses these indices instead of fixed x, y,
		// z.
		final int longitudal = VolAxisCylinder.AXES[axisOrientation][0];
		final int lateral = VolAxisCylinder.AXES[axisOrientation][1];
		final int bilateral = VolAxisCylinder.AXES[axisOrientation][2];
		// Counts the boundaries the collision point gets clamped to
		byte level = 0;
		// Compute relative circular X and Y
		double[] scale = {xScale, yScale, zScale};
		double longOffset = e.pos.p[longitudal]-pos.p[longitudal];
		// Limit the offset along the height of the cylinder
		if (longOffset < -scale[longitudal]) {
			longOffset = -scale[longitudal];
			level++;
		} else if (longOffset > scale[longitudal]) {
			longOffset = scale[longitudal];
			level++;
		}
		// Dividing by the scales maps the elliptical base onto a unit circle. The solid ring is
		// then d between iRM and 1.
		double lOff = (e.pos.p[lateral]-pos.p[lateral])/scale[lateral];
		double bOff = (e.pos.p[bilateral]-pos.p[bilateral])/scale[bilateral];
		double a = Calc.dir(0, 0, lOff, bOff);
		// This algorithm handles variations in the scale along the x and y
		// axis correctly, and it works with an ellipse base. However, a
		// point at the actual angle is only the same distance from the
		// origin, it's not the same scale as x and y. To get around this,
		// we designate d as the distance along the direction vector
		// By running an ellipse algorithm we find the real position
		double d = Calc.dist(lOff, bOff);
		if (d < iRM) {
			d = iRM;
			level++;
		} else if (d > 1) {
			d = 1;
			level++;
		}
		if (scale[lateral] != scale[bilateral]) {
			double lOffs = (e.pos.p[lateral]-pos.p[lateral]);
			double bOffs = (e.pos.p[bilateral]-pos.p[bilateral]);
			a = EllipseUtil.improveEstimateAngle(a, lOffs, bOffs, d*scale[lateral], d*scale[bilateral], 0.02);
		}
		// This moves a into the range where a - angle can be compared directly against angleSpan.
		if (a - angle < 0) {
			a += 2*Math.PI;
		}
		// Make a provision for the case where the angleSpan is more than a half rotation.
		double minR = e.radius / Math.sin(Math.PI - Math.abs(angleSpan)/2);
		if (angleSpan > Math.PI) {
			double sqd = Calc.sqDist(e.pos.p[lateral]-pos.p[lateral], e.pos.p[bilateral]-pos.p[bilateral]);
			if (sqd <= minR*minR) {
				// We're close enough that we may have hit an adjacent side
				double wd = Math.sqrt(sqd);
				// If the cylinder has an uneven or unequal scale on x and y, sum and divide by two for an approximate (imperfect) result.
				double asc = (scale[lateral]+scale[bilateral])/2;
				// The entity must reach at least the hole's radius to touch the wall near the
				// wedge.
				if (!((wd + e.radius)/asc < iRM)) {
					// The entity reaches past the inner radius
					byte[] clamps = new byte[1];
					// The radial distance is kept between the hole and the point where the sphere
					// just fits the wedge. A clamped value is passed on as topology level 1, an
					// unclamped one as 0.
					wd = Calc.limit(wd/asc, iRM, Math.min(1, (minR - e.radius)/asc), clamps, (byte)0);
					testCollision(e, a, wd, longOffset, (clamps[0]==0)?(byte)0:(byte)1, passIndex);
				}
			}
		}
		// Test possible collisions with the main faces of the cylinder
		if (a - angle <= angleSpan) {
			// If we get here, the point is directly above one of the faces of the limited cylinder
			// level == 0 means the entity is in the cylinder, and the face we render should face it
			if (level > 0) level--;
			testCollision(e, a, d, longOffset, level, passIndex);
		} else {
			// Something outside the arc of the cylinder: test both ends.
			testCollision(e, angle, (scale[lateral]==scale[bilateral])?d:-1, longOffset, level, passIndex);
			testCollision(e, angle+angleSpan, (scale[lateral]==scale[bilateral])?d:-1, longOffset, level, passIndex);
		}
	}

	/**
	 * Determines whether the distance between the specified point (center of a collision sphere) and this VolLimitedVCylinder is sufficiently longer than
	 * the radius of the collision sphere to omit collision calculations.
	 * @param p point from which to measure
	 * @param r radius of the collision sphere, or other size of the thing to test
	 * @return true if collisions with the specified point in a sphere of radius r do not need to be tested
	 */
	private boolean isDistanceSafe(V3D p, double r) {
		// A large safety margin around the bounds.
		r += 256.0;
		return !(p.x() < pos.x()-xScale - r || p.x() > pos.x()+xScale + r ||
				p.y() < pos.y()-yScale - r || p.y() > pos.y()+yScale + r ||
				p.z() < pos.z()-zScale - r || p.z() > pos.z()+zScale + r);
	}

	/**
	 * Test for collision only at the specified angle.
	 *
	 * @param e the thing to test
	 * @param a the angle
	 * @param d the distance measured from the center of the cylinder. Includes relative scale along lateral and bilateral.
	 * Negative to compute it from the entity's position.
	 * @param longOffset offset along the axis of the cylinder
	 * @param topologyLevel The number of finite boundaries to this collision. 0 means the object is between the long ends of the cylinder and bounded by the perimeter.
	 * @param passIndex the collision pass
	 */
	private void testCollision(SphereEntity e, double a, double d, double longOffset, byte topologyLevel, byte passIndex) {
		final int longitudal = VolAxisCylinder.AXES[axisOrientation][0];
		final int lateral = VolAxisCylinder.AXES[axisOrientation][1];
		final int bilateral = VolAxisCylinder.AXES[axisOrientation][2];
		double[] scale = {xScale, yScale, zScale};
		double h = Math.cos(a);
		double v = -Math.sin(a);
		V3D c0 = new V3D(), c1 = new V3D(); // Collision vectors
		if (d < 0) {
			// We're dealing with outside the arc of a cylinder with uneven scale.
			// Take the plane of the end face at this angle, and find the point on
			// it closest to the entity.

			// Create a plane at the insertion point by defining a perpendicular vector to a ray from the bilateral-relative center
			c0.set(pos).sub(e.pos).p[longitudal] = 0;
			// (-v*sb, h*sl) is perpendicular to the radial ray (h*sl, v*sb) in world space, so it
			// is the end plane's normal even on an ellipse.
			c1.p[lateral] = -v*scale[bilateral];
			c1.p[bilateral] = h*scale[lateral];
			c1.normalize();
			c1.multiply(c0.dot(c1));
			// Adding the offset's component along the normal moves the entity onto the end plane,
			// giving the closest point there.
			c0.set(e.pos).add(c1);
			// Now we can handle this like normal collision testing again.
			d = Calc.dist((c0.p[lateral]-pos.p[lateral])/scale[lateral],
					(c0.p[bilateral]-pos.p[bilateral])/scale[bilateral]);
			// Clamp to the solid part of the radius
			if (d<iRM) {
				d = iRM;
			} else if (d>1) {
				d = 1;
			}
		}
		// Point on the surface that correlates with the collision
		c0.set(pos);
		c0.p[lateral] += h*d*scale[lateral];
		c0.p[bilateral] += v*d*scale[bilateral];
		c0.p[longitudal] += longOffset;
		// Make sure the point varies directly with the spin angle so that the
		// velocity is correctly interpreted as spanning this cylinder.
		double cpx = h*d*scale[lateral], cpy = v*d*scale[bilateral];
		// The contact point is re-evaluated one spin further on, the same amount step() adds per
		// tick. The difference is the surface's own motion, which is added to the entity's speed.
		double nh = Math.cos(a+spin);
		double nv = -Math.sin(a+spin);
		double npx = nh*d*scale[lateral], npy = nv*d*scale[bilateral];
		// Velocity of the surface point
		c1.set(speed);
		c1.p[lateral] += npx-cpx;
		c1.p[bilateral] += npy-cpy;
		e.collisionBall(this, c0, 0, c1, null, 0.6, 0, new V3D(VolAxisCylinder.LONGITUDAL[axisOrientation], 0), spin, true, topologyLevel, passIndex);
	}

	@Override
	public void render() {
		if (model == null) {
			// The model is unit-sized and unrotated, so only shape and texture parameters force a
			// rebuild. Position, scale and angle are applied through the matrix.
			model = genModel(angleSpan, steps, hRepeat, vRepeat, iRM, faces.bits, getID());
		}
		GL2 gl = GFX.gl;
		if (shadeless) {
			// Lighting is switched back on at line 468 after drawing.
			gl.glDisable(GL2.GL_LIGHTING);
		}
		if (tex!=null) tex.enable((int)image);
		gl.glColor4fv(color, 0);
		gl.glPushMatrix();
		gl.glTranslated(pos.x(), pos.y(), pos.z());
		gl.glScaled(xScale, yScale, zScale);
		if (axisOrientation == 0) {
			gl.glRotatef(270, 0, -1, 0);
			// 57.2957... converts radians to degrees. The x-axis orientation needs an extra
			// quarter-turn offset after its axis swap.
			gl.glRotated(57.295780181884766*(angle-Math.PI/2), 0, 0, -1);
		} else {
			if (axisOrientation == 1) {
				gl.glRotatef(90, 1, 0, 0);
			}
			gl.glRotated(57.29578f*angle, 0, 0, -1);
		}
		model.render();
		gl.glPopMatrix();
		if (tex!=null) GFX.texDisable();
		if (shadeless) {
			gl.glEnable(GL2.GL_LIGHTING);
		}
	}

	@Override
	public Double getGround(V3D p) {
		// There is no upper z bound, so points above the cylinder still find its ground. Points
		// below its bottom do not.
		if (p.x() < pos.x()-xScale || p.x() > pos.x()+xScale ||
				p.y() < pos.y()-yScale || p.y() > pos.y()+yScale ||
				p.z() < pos.z()-zScale) {
			return null;
		}
		if (axisOrientation == VolAxisCylinder.Axis.ALONG_Z.index) {
			// p is in XY, not in Z

			// Point is converted to a perfect circle, centered on the origin,
			// with a radius of 1
			double x = (p.x()-pos.x())/xScale;
			double y = (p.y()-pos.y())/yScale;
			double a;
			double d = Calc.dist(x, y);
			a = Calc.dir(0, 0, x, y) - angle;
			if (a < 0) a += 2*Math.PI;
			if (d >= iRM && d < 1 &&
					p.z() > pos.z()-zScale && a <= angleSpan) {
				return pos.z()+zScale;
			} else {
				return null;
			}
		} else {
			double mBil = zScale;
			double dLat, mLat;
			double dLong, mLong;
			if (axisOrientation == 0) {
				// p is in YZ, not in X.
				dLat = (p.y() - pos.y());
				mLat = yScale;
				dLong = (p.x() - pos.x());
				mLong = xScale;
			} else {
				// We're in XZ
				dLong = (p.y() - pos.y());
				mLong = yScale;
				dLat = (p.x() - pos.x());
				mLat = xScale;
			}
			if (!(Math.abs(dLong) < mLong) || !(Math.abs(dLat) < mLat)) {
				return null;
			}
			// Now we have only lateral and bilateral data.
			// Lateral is X in Y-axis orientation, Y in X-axis orientation
			// Bilateral is always Z (which is easy to miss as the axis has Z components in its naming)
			Double zVal = null; // The highest Z matching the point
			// We'll do a trig lookup to figure out the lateral difference that would be matched by a ray to the given angle and
			// a specified bilateral difference.
			// Check the counterclockwise simple case
			double ccwMaxLat = mLat*Math.cos(angle);
			double ccwMinLat = ccwMaxLat*iRM;
			if (Math.min(ccwMinLat, ccwMaxLat) < dLat &&
					Math.max(ccwMaxLat, ccwMinLat) > dLat) {
				// Used mag for dLat since it could be negative
				double f = Math.abs(dLat/ccwMaxLat);
				// Example: angle = PI/6, mLat = mBil = 2, dLat = 1.2 gives ccwMaxLat ≈ 1.732, f ≈
				// 0.693, and z ≈ pos.z - 0.693.
				double z = pos.z() - Math.sin(angle)*mBil*f;
				if (zVal == null || z > zVal) {
					zVal = z;
				}
			}
			double cwMaxLat = mLat*Math.cos(angle+angleSpan);
			double cwMinLat = cwMaxLat*iRM;
			if (Math.min(cwMinLat, cwMaxLat) < dLat &&
					Math.max(cwMaxLat, cwMinLat) > dLat) {
				// Used mag for dLat since it could be negative
				double f = Math.abs(dLat/cwMaxLat);
				double z = pos.z() - Math.sin(angle+angleSpan)*mBil*f;
				if (zVal == null || z > zVal) {
					zVal = z;
				}
			}
			// Outer faces
			// x^2/rx^2 + y^2/ry^2 = 1 for ellipse at 0, 0
			// pz is mBil*sqrt(1-dLat^2/mLat^2), centered on the origin
			double outerDZ = mBil * Math.sqrt(1-Math.pow(dLat/mLat, 2));
			double outerA = Calc.dir(0, 0, outerDZ, -dLat);
			// If an ellipse at mLat/mBil is the base, we need to finesse the angle so that it indexes connectedly across the model
			if (mLat != mBil) {
				outerA = EllipseUtil.improveEstimateAngle(outerA, outerDZ, -dLat, mBil, mLat, 0.02);
			}
			// The direction was measured from (dz, -dLat), so it is shifted by a quarter turn and
			// the rotation to match the arc's angle convention.
			outerA -= (float)(Math.PI/2)+angle;
			if (outerA < 0) {
				outerA += 2*Math.PI;
			}
			if (outerA < angleSpan && outerA >= 0 &&
					p.z() > pos.z()-outerDZ && p.z() > pos.z()+outerDZ-mBil*(1-iRM) &&
					(zVal==null || pos.z()+outerDZ > zVal)) {
				zVal = pos.z()+outerDZ;
			}
			// Inner faces
			// pz is -iRM*mBil*sqrt(1-dLat^2/(mLat*iRM)^2), centered on the origin
			if (Math.abs(dLat) < iRM*mLat) {
				// The lower half of the hole's ellipse is the part of the inner surface that faces
				// up. The square root's argument is non-negative because of the guard above.
				double innerDZ = -iRM*mBil*Math.sqrt(1-Math.pow(dLat/(iRM*mLat), 2));
				double innerA = Calc.dir(0, 0, innerDZ, -dLat);
				// If an ellipse at mLat/mBil is the base, we need to finesse the angle so that it indexes connectedly across the model
				if (mLat != mBil) {
					innerA = EllipseUtil.improveEstimateAngle(innerA, innerDZ, -dLat, iRM*mBil, iRM*mLat, 0.02);
				}
				innerA -= (float)(Math.PI/2)+angle;
				if (innerA < 0) {
					innerA += 2*Math.PI;
				}
				if (innerA < angleSpan && innerA >= 0 && (zVal == null || pos.z()+innerDZ > zVal)) {
					zVal = pos.z()+innerDZ;
				}
			}
			return zVal;
		}
	}

	@Override
	public void setScale(float xScale, float yScale, float zScale) {
		// No model reset is needed here, because scale is applied by glScaled at render time.
		this.xScale = xScale;
		this.yScale = yScale;
		this.zScale = zScale;
	}

	@Override
	public float getZScale() {
		return zScale;
	}

	@Override
	public void transformationChanged(byte mask) {
		// Scale and rotation are applied at render time; nothing to regenerate.
	}

	@Override
	public double getRotation() {
		return angle;
	}

	@Override
	public void setRotation(double rotation) {
		angle = (float)Calc.cyclic(rotation, 0, 2*Math.PI);
	}

	@Override
	public void testCollisions(SphereEntity[] entities, byte passIndex) {
		for (int i = 0; i<entities.length; i++) {
			SphereEntity e = entities[i];
			testCollision(e, passIndex);
		}
	}

	@Override
	public double getAxisX() {
		return VolAxisCylinder.LONGITUDAL[axisOrientation][0];
	}

	@Override
	public double getAxisY() {
		return VolAxisCylinder.LONGITUDAL[axisOrientation][1];
	}

	@Override
	public double getAxisZ() {
		return VolAxisCylinder.LONGITUDAL[axisOrientation][2];
	}

	@Override
	public void setTexture(int slot, Tex newTexture, int subImage) {
		tex = newTexture;
		image = subImage;
	}

	@Override
	public Tex getTexture(int slot) {
		return tex;
	}

	@Override
	public int getSubImage(int slot) {
		return (int)image;
	}

	@Override
	public boolean allowTextureNull(int slot) {
		return true;
	}

	@Override
	public String getTextureDescription(int slot) {
		return "Surface";
	}

	@Override
	public int getNumTextureSlots() {
		return 1;
	}

	@Override
	public String getTextureFilter() {
		return null;
	}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
		if (propertyName == Parameters.ANGLE_SPAN) angleSpan = (Double) value;
		else if (propertyName == Parameters.FACES) faces = (Faces) value;
		else if (propertyName == Parameters.INNER_RADIUS) iRM = (Double) value;
		else if (propertyName == Parameters.STEPS) steps = (Integer) value;
		// Every editable parameter changes the mesh, so the cached model is dropped and rebuilt on
		// the next render.
		model = null;
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		if (propertyName == Parameters.ANGLE_SPAN) return angleSpan;
		  else if (propertyName == Parameters.FACES) return faces;
		  else if (propertyName == Parameters.INNER_RADIUS) return iRM;
		  else if (propertyName == Parameters.STEPS) return steps;
		  else return null;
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
	public void setRepeat(int slot, float hRepeat, float vRepeat) {
		this.hRepeat = hRepeat;
		this.vRepeat = vRepeat;
		// The repeats are stored in texture coordinates, so the model must be rebuilt.
		model = null;
	}

	@Override
	public float getHRepeat(int slot) {
		return hRepeat;
	}

	@Override
	public float getVRepeat(int slot) {
		return vRepeat;
	}

	@Override
	public Double getMinimumX() {
		return pos.x() - xScale;
	}

	@Override
	public Double getMinimumY() {
		return pos.y() - yScale;
	}

	@Override
	public Double getMinimumZ() {
		return pos.z() - zScale;
	}

	@Override
	public Double getMaximumX() {
		return pos.x() + xScale;
	}

	@Override
	public Double getMaximumY() {
		return pos.y() + yScale;
	}

	@Override
	public Double getMaximumZ() {
		return pos.z() + zScale;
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
		return Sonancy.getSonancyFor(tex);
	}
}
