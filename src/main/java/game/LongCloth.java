/*
 * Simulates a hanging strip of cloth as a chain of point masses running from pos along the y axis
 * for yScale units, and renders it as a textured triangle strip twice xScale wide. spawnSimulants
 * sizes the chain and builds the model with fixed texture coordinates, and positionSimulants lays
 * the chain out straight at rest; transformationChanged calls them in that order. Each step
 * applies gravity, neighbour springs, wind drag, a speed cap and a push away from the player, then
 * pins the first point and optionally the last. render writes each point's edge vertices and
 * normal into the model before drawing.
 */
package game;

import com.jogamp.opengl.GL2;

import game.environment.World;

import graphics.GFX;
import graphics.HPRF;
import graphics.Tex;
import graphics.VertexF;

import main.Main;

import mechanics.editor.Colorable;
import mechanics.editor.Customizable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.Operation;
import mechanics.editor.Scaleable;
import mechanics.editor.Texturable;

import util.Calc;
import util.V3D;
import util.V3F;

public class LongCloth extends Entity	implements	FreeRotateable, Scaleable, Colorable, Customizable,
                                            		Texturable.ProportionalRepeatable, Texturable.TextureRepeatable,
                                            		Texturable.TextureAnimatable {

	/**
	 * Editable settings; setParameterValue expects a Float for DROOPINESS and DENSITY and a
	 * Boolean for the other two.
	 */
	public enum Parameters {
		DROOPINESS,
		FIXED_ENDPOINT,
		DENSITY,
		TRANSPARENT;
	}

	/**
	 * Extra rest distance added to each link in step, letting the chain sag beyond its straight
	 * length.
	 */
	float droopiness = 0;
	boolean endPointFixed = true;
	boolean transparent = true;
	/**
	 * Points per xScale of length; it only takes effect on the next spawnSimulants.
	 */
	float density = 1;

	/**
	 * A link may be at most twice this long; it is reset to xScale on each respawn.
	 */
	private float simRadius;
	private HPRF model;
	private float hRepeat, vRepeat;
	private boolean proportionalRepeat;
	private V3D x = V3D.X.clone();
	private V3D y = V3D.Y.clone();
	private V3D z = V3D.Z.clone();
	private Simulant[] simulants;

	public LongCloth(V3D pos) {
		super(pos, 65536);
		hRepeat = 1;
		vRepeat = 1;
		proportionalRepeat = false;
		spawnSimulants();
		positionSimulants();
	}

	private void spawnSimulants() {
		simRadius = SIMULANT_SIZE_M * xScale;
		// Point count: density 1, yScale 64 and xScale 16 give 2 + 4 = 6 points, at f = 0, 0.2,
		// ... 1. At least two points keep both ends present and n - 1 nonzero.
		int n = 2 + (int)(density * yScale / xScale);
		assert(n >= 0) : "1 + division between two positive numbers is never negative ("+yScale+", "+xScale+")";
		simulants = new Simulant[n];
		for (int i = 0; i < n; i++) {
			float f =  (float)i / (n - 1);
			simulants[i] = new Simulant(new V3F(pos.p, 0), f);
		}

		// The vertex count depends on n, so the old model is released and a new one is built.
		if (model != null) model.dispose(GFX.gl);
		model = 	GFX.genHPRF(
				GL2.GL_DYNAMIC_DRAW,
				GL2.GL_TRIANGLE_STRIP,
				true, false, false, true, false,
				"Model(" + this + ")");

		float[] empty = new float[3];
		float chr; //calculated horizontal repeat
		float cvr; //calculated vertical repeat
		// Texture repeats are baked into the vertices here, so changes through setRepeat and
		// setProportionalRepeat only show after the next respawn.
		if (proportionalRepeat) {
			chr = xScale / Calc.signedMax(hRepeat, 1);
			cvr = yScale / Calc.signedMax(vRepeat, 1);
		}
		else {
			chr = hRepeat;
			cvr = vRepeat;
		}
		for (int i = 0; i < simulants.length; i++) {
			float f =  (float)i / (simulants.length - 1);
			// Two vertices per point: the right edge with u = chr and the left edge with u = 0.
			// Their positions and normals are zero placeholders that render overwrites each frame.
			model.addIndex(model.getIndex());
			model.addVertex(new VertexF(empty, empty, null, new float[]{chr, f * cvr}, null));
			model.addIndex(model.getIndex());
			model.addVertex(new VertexF(empty, empty, null, new float[]{0, f * cvr}, null));
		}

		model.end();
	}
	private void positionSimulants() {
		for (int i = 0; i < simulants.length; i++) {
			// Spacing is yScale / (n - 1), so the last point lands at pos + y * yScale, where step
			// pins a fixed end point.
			float offset = (float)yScale * i / (simulants.length - 1);
			simulants[i].loc.set(pos.p).add((float)y.p[0] * offset, (float)y.p[1] * offset, (float)y.p[2] * offset);
			simulants[i].setNormal();
			simulants[i].spd.set(V3F.ZERO);
		}
	}

	@Override
	public void transformationChanged(byte mask) {
		// Mask bits 2, 8 and 16 rebuild the chain. Any of the low five bits re-lays it out, which
		// a rebuild needs because the new points all start at pos.
		if ((mask & 0x1a) != 0) {
			spawnSimulants();
		}
		if ((mask & 0x1f) != 0) {
			positionSimulants();
		}
	}

	private static float SIMULANT_SIZE_M = 1;
	/**
	 * One chain point with its position, speed, surface normal and cross-strip direction; f is its
	 * fraction of the way along the chain.
	 */
	private class Simulant {
		private V3F loc;
		private V3F norm;
		private V3F perp;
		public V3F spd;
		private float f;
		public Simulant(V3F loc, float f) {
			this.loc = loc;
			this.f = f;
			norm = new V3F();
			perp = new V3F();
			spd = new V3F();
		}
		public void setNormal() {
			float invMid;
			// Weight for how far the point may tilt: Calc.patrol of f*2 when the end point is
			// fixed, plain f otherwise. Weights at or below 0.001 keep the flat orientation.
			if (endPointFixed) {
				invMid = Calc.patrol(f * 2, 1);
			}
			else {
				invMid = f;
			}
			if (invMid <= 0.001) {
				norm.set((float)z.p[0], (float)z.p[1], (float)z.p[2]);
				perp.set((float)x.p[0], (float)x.p[1], (float)x.p[2]);
			}
			else {
				float dx;
				V3F cmp = loc.clone().add(-(float)pos.p[0], -(float)pos.p[1], -(float)pos.p[2]);
				// Sideways offset along x, weighted and divided by xScale, then clamped so dz
				// stays real. An offset of 8 with weight 0.5 and xScale 16 gives dx 0.25 and dz
				// about 0.968; norm = dz*z + dx*x is then unit length when the axes are
				// orthonormal.
				dx = cmp.dot((float)x.p[0], (float)x.p[1], (float)x.p[2]) * invMid / xScale;
				dx = Calc.limit(dx, -1, 1);
				float dz = (float)Math.sqrt(1 - Math.pow(dx, 2));

				norm
					.set((float)z.p[0], (float)z.p[1], (float)z.p[2])
					.multiply(dz)
					.add(
						dx * (float)x.p[0],
						dx * (float)x.p[1],
						dx * (float)x.p[2]
					);

				cmp.set((float)y.p[0], (float)y.p[1], (float)y.p[2]);
				// perp lies across the strip; render offsets each point by xScale along it in both
				// directions.
				perp.setCross(cmp, norm).normalize();
			}
		}
	}

	/**
	 * Single texture slot; this and the other texture methods ignore the slot argument.
	 */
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
		return "Cloth";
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
	public void setImageSpeed(int slot, float imageSpeed) {
		this.imageSpeed = imageSpeed;
	}

	@Override
	public float getImageSpeed(int slot) {
		return imageSpeed;
	}

	@Override
	public void setRepeat(int slot, float horizontalRepeat, float verticalRepeat) {
		hRepeat = horizontalRepeat;
		vRepeat = verticalRepeat;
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
	public void setProportionalRepeat(int slot, boolean value) {
		this.proportionalRepeat = value;
	}

	@Override
	public boolean isProportionalRepeatEnabled(int slot) {
		return proportionalRepeat;
	}

	@Override
	public void setScale(float xScale, float yScale, float zScale) {
		// Both scales are held at 1 or more, which keeps the divisions by xScale in spawnSimulants
		// and setNormal defined. The z scale is ignored and reported as 0, and the chain is only
		// rebuilt through transformationChanged.
		this.yScale = Math.max(1, yScale);
		this.xScale = Math.max(1, xScale);
	}

	@Override
	public float getZScale() {
		return 0;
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
	public void step() {
		super.step();

		V3F grav = new V3F(Main.gravity.p, 0);

		// Rest length of each link: the straight spacing plus droopiness.
		float goodDist = (float)yScale / (simulants.length - 1) + droopiness;
		// Starts at 1 because each point is handled together with its predecessor; point 0 is
		// pinned after the loop.
		for (int i = 1; i < simulants.length; i++) {
			Simulant s = simulants[i];
			s.spd.add(grav);
			Simulant p = simulants[i - 1];
			V3F dir = s.loc.clone().sub(p.loc);
			float pDist = dir.len();
			dir.multiply(1.0f / pDist);
			// Hard limit: a point farther than 2*simRadius from its predecessor is pulled back
			// onto that distance.
			if (pDist > 2 * simRadius) {
				s.loc.set(p.loc).add(dir, 2 * simRadius);
			}
			float strain = pDist;
			strain -= goodDist;
			// Spring impulse from the strain, clamped between -0.05 and 4, so stretching can pull
			// far harder than compression pushes. Positive values draw the two points toward each
			// other along dir.
			float nsp = Calc.limit((float)Calc.signedPow(strain * 0.35f, 2), -0.05f, 4.0f);
			s.spd.add(dir, -nsp);
			p.spd.add(dir, nsp);
			float asp = 0.25f;
			V3F avg = s.spd.clone().add(p.spd).multiply(0.5f);
			// Moves both speeds toward their mean, damping relative motion along the link.
			s.spd.makeAverage(avg, asp);
			p.spd.makeAverage(avg, asp);
			V3F wind = new V3F(World.me.windManager.getWind(new V3D(s.loc.p, 0)).p, 0);
			// Drag toward the wind velocity grows with the squared speed difference.
			float frix = s.spd.sqDistance(wind) * 0.0015f;
			s.spd.accelerateTowards(wind, frix);
			// A speed above 16 (256 squared length) is scaled back to length 16.
			if (s.spd.sqLen() > 256) {
				s.spd.multiply(16.0f / s.spd.len());
			}

			float cmp = (float)Player.me.radius + simRadius;
			float sqCmp = cmp * cmp;
			V3F shove = new V3F(Player.me.pos.p, 0);
			float dist = shove.sqDistance(s.loc);
			// Inside the player's radius plus simRadius, the point is put back on that boundary.
			// Its speed along the contact direction, measured relative to the player's speed, is
			// removed.
			if (dist < sqCmp) {
				dist = Calc.sqrt(dist);
				shove.sub(s.loc).multiply(1.0f / dist);
				s.loc.set(Player.me.pos.p).add(shove, -cmp);
				V3F refSpeed = new V3F(Player.me.speed.p, 0).reverse().add(s.spd);
				s.spd.add(shove, -shove.dot(refSpeed));
			}

			s.loc.add(s.spd);
			s.setNormal();
		}

		//fixed start
		simulants[0].loc.set(pos.p);
		// Pinned after the loop, so the impulses point 0 receives as a predecessor never move it.
		simulants[0].spd.set(V3F.ZERO);
		//fixed endpoint
		if (endPointFixed) {
			Simulant s = simulants[simulants.length - 1];
			// The far end is pinned where positionSimulants placed it.
			s.loc.set(pos.p).add((float)y.p[0] * yScale, (float)y.p[1] * yScale, (float)y.p[2] * yScale);
			s.spd.set(V3F.ZERO);
		}
	}

	@Override
	public void render() {
		GL2 gl = GFX.gl;
		// Transparent mode drops fully transparent fragments by alpha testing; the alpha function
		// is set back to GEQUAL 1 afterwards.
		if (transparent) {
			gl.glEnable(GL2.GL_ALPHA_TEST);
			gl.glAlphaFunc(GL2.GL_GREATER, 0f);
		}
		gl.glColor4fv(color, 0);

		if (tex != null) tex.enable((int)image);

		gl.glDisable(GL2.GL_CULL_FACE);
			float[] data = model.getVData();
			for (int i = 0; i < simulants.length; i++) {
				// Each point owns two consecutive vertices: loc + perp*xScale, then loc -
				// perp*xScale, both sharing the point's normal.
				int dIndex = model.getVStride() * 2 * i;
				Simulant s = simulants[i];
				V3F v = s.loc.clone().add(s.perp, xScale);
				s.norm.toFloat(data, dIndex + model.getNormalPointer());
				v.toFloat(data, dIndex + model.getVertexPointer());
				dIndex += model.getVStride();
				v.add(s.perp, -2 * xScale);
				s.norm.toFloat(data, dIndex + model.getNormalPointer());
				v.toFloat(data, dIndex + model.getVertexPointer());
			}
			// The edited vertex data is pushed by requesting an update before drawing.
			model.requestVUpdate();
			model.render();
		gl.glEnable(GL2.GL_CULL_FACE);

		if (tex != null) GFX.texDisable();
		if (transparent) {
			gl.glDisable(GL2.GL_ALPHA_TEST);
			gl.glAlphaFunc(GL2.GL_GEQUAL, 1f);
		}
	}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
		if (propertyName == Parameters.DROOPINESS) {
			droopiness = (Float)value;
		}
		else if (propertyName == Parameters.FIXED_ENDPOINT) {
			endPointFixed = (Boolean)value;
		}
		else if (propertyName == Parameters.DENSITY) {
			density = (Float)value;
		}
		else if (propertyName == Parameters.TRANSPARENT) {
			boolean v = (Boolean)value;
			// Depth changes only on an actual toggle: 65536, as in the constructor, when
			// transparent, and 1073741823 when opaque.
			if (v && !transparent) {
				transparent = true;
				setDepth(65536);
			}
			else if (!v && transparent) {
				transparent = false;
				setDepth(1073741823);
			}
		}
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		if (propertyName == Parameters.DROOPINESS) return droopiness;
		if (propertyName == Parameters.FIXED_ENDPOINT) return endPointFixed;
		if (propertyName == Parameters.DENSITY) return density;
		if (propertyName == Parameters.TRANSPARENT) return transparent;
		// Unknown names yield null.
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
}
