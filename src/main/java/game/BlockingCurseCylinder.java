/*
 * A red, noise-textured cylinder, circular or elliptic, that blocks sphere entities while its
 * BlockingCurseShapeState says it is collidable, and that linked diagrams switch on and off
 * through push. Each endStep advances that state, then pushes every collision listener that is not
 * a Camera.CameraCollider off the nearest point on the wall. render draws a lazily built, cached
 * model whose visible height follows the state's rise. The cached model is discarded when bit
 * value 2 of a transformation mask is set, and getModelCopy builds a separate one on request.
 * getSurfacePoint gives other objects a point and a horizontal normal on the wall.
 */
package game;

import audio.util.SharedLoopManager;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;

import game.environment.World;

import graphics.BlendMode;
import graphics.GFX;
import graphics.HPRF;

import main.Scene;

import mechanics.BlockingCurseShape;
import mechanics.editor.Linkable;
import mechanics.editor.Scaleable;

import util.Calc;
import util.EllipseUtil;
import util.PN;
import util.V3D;

public class BlockingCurseCylinder extends Entity implements Scaleable, BlockingCurseShape {

	/**
	 * Wall height above pos.z; the inherited xScale and yScale are the horizontal semi-axes.
	 */
	public float zScale;
	/**
	 * Built on first render and disposed in transformationChanged so the next render rebuilds it
	 * at the current scale.
	 */
	HPRF model;
	/**
	 * When false, collision ignores the top: the wall blocks at any height above the base.
	 */
	boolean limitHeight;
	
	public BlockingCurseCylinder(V3D basePos, @PN("xScale") float xScale, @PN("yScale") float yScale, @PN("zScale(depth)") float depth, @PN("limitedHeight") boolean limitedBlockingHeight, @PN("internal") boolean internal) {
		// Delegates with enabled set to true.
		this(basePos, xScale, yScale, depth, limitedBlockingHeight, internal, true);
	}
	
	public BlockingCurseCylinder(V3D basePos, @PN("xScale") float xScale, @PN("yScale") float yScale, @PN("zScale(depth)") float depth, @PN("limitedHeight") boolean limitedBlockingHeight, @PN("internal") boolean internal, @PN("enabled") boolean enabled) {
		super(basePos, 320);
		bcs = new BlockingCurseShapeState(this, enabled, internal);
		limitHeight = limitedBlockingHeight;
		color = GFX.RED;
		this.xScale = xScale;
		this.yScale = yScale;
		this.zScale = depth;
		tex = GFX.tex("grayNoise");
	}

	public BlockingCurseCylinder(V3D basePos, @PN("radius(x/y-Scale)") float radius, @PN("zScale(depth)") float depth, @PN("limitedHeight") boolean limitedBlockingHeight, @PN("internal") boolean internal) {
		// Uses the single radius for both semi-axes, giving a circular cross-section.
		this(basePos, radius, radius, depth, limitedBlockingHeight, internal);
	}

	@Override
	public void endStep() {
		// Runs before the collidable check so the state still advances while the wall lets
		// entities through.
		bcs.update();
		if (!bcs.isCollidable()) return;
		SphereEntity[] c = World.me.getCollisionListeners();
		for (int i = 0; i < c.length; i++) {
			SphereEntity e = c[i];
			if (!(e instanceof Camera.CameraCollider)) testCollision(e);
		}
	}

	private void testCollision(SphereEntity e) {
		// Cheap box rejection using a 256-unit margin around the wall's bounds widened by the
		// entity radius; the upper z bound applies only with limited height.
		if (e.pos.x() < pos.x()-xScale-e.radius-256.0 || e.pos.y() < pos.y()-yScale-e.radius-256.0 ||
		    e.pos.x() > pos.x()+xScale+e.radius+256.0 || e.pos.y() > pos.y()+yScale+e.radius+256.0 ||
		    e.pos.z() < pos.z()-e.radius-256.0 || (e.pos.z() > pos.z()+zScale+e.radius+256.0 && limitHeight))
			return;
		double xF = e.pos.x() - pos.x();
		double yF = e.pos.y() - pos.y();
		double zF = e.pos.z() - pos.z();
		// level becomes 1 when the contact point is clamped to the bottom or top rim rather than
		// lying beside the side wall.
		byte level = 0;
		if (zF < 0) {
			zF = 0;
			level = 1;
		} else if (limitHeight && zF > zScale) {
			zF = zScale;
			level = 1;
		}
		// len is the offset measured in semi-axis units, so dividing by it slides the point along
		// the ray from the axis onto the ellipse; radius 100 and offset (200, 0) give len 2 and
		// the point (100, 0).
		double len = Calc.dist(xF/xScale, yF/yScale);
		xF /= len;
		yF /= len;
		V3D point = new V3D(xF, yF, zF);
		// With unequal semi-axes the radial projection is not the nearest ellipse point, so it is
		// refined iteratively to a tolerance of 0.02.
		if (xScale != yScale) EllipseUtil.improveEstimate(point.p, 0, 1, e.pos.x() - pos.x(), e.pos.y() - pos.y(), xScale, yScale, 0.02);
		point.add(pos);
		// Horizontal push direction from the axis toward the entity; internal walls reverse it so
		// entities are kept inside.
		V3D n = new V3D(e.pos.x() - pos.x(), e.pos.y() - pos.y(), 0).normalize();
		if (bcs.internal) n.reverse();
		e.collisionBall(this, point, 0, V3D.ZERO, n, 0.6, 0, true, level, (byte) -1);
	}

	@Override
	public void render() {
		if (model == null) model = genModel(GL.GL_STATIC_DRAW);
		GL2 gl = GFX.gl;
		gl.glDisable(GL2.GL_LIGHTING);
		gl.glEnable(GL.GL_TEXTURE_2D);
		BlendMode.MULTIPLY_RGB.set();
		// Chooses one texture frame from the global Scene counters to animate the noise.
		gl.glBindTexture(GL.GL_TEXTURE_2D, tex.tex[3-(int) (Scene.fourstage/4f*(Scene.sixtystage / 6f % 4))]);
		gl.glPushMatrix();
		// The square root makes the drawn height grow fastest while rise is small.
		float p = (float) Math.pow(bcs.rise, 0.5);
		// The translation and the z-scale both use half of the current height p*zScale.
		gl.glTranslated(pos.x(), pos.y(), pos.z() + p*zScale/2f);
		// A negative x-scale for internal walls mirrors the model, which reverses the winding
		// OpenGL sees and so flips which side counts as front.
		gl.glScaled(bcs.internal?-xScale:xScale, yScale, p*zScale/2f);
		model.render();
		gl.glBindTexture(GL.GL_TEXTURE_2D, 0);
		gl.glDisable(GL.GL_TEXTURE_2D);
		BlendMode.NORMAL.set();
		gl.glPopMatrix();
		// While humming, a bolt in the wall colour, with humMagnitude as alpha, links the hum
		// location to the player.
		if (bcs.humMagnitude > 0f) {
			gl.glColor4f(color[0], color[1], color[2], bcs.humMagnitude);
			GFX.drawLightningBolt(bcs.humLocation, Player.me.pos, 1, 3, 8);
		}
		gl.glEnable(GL2.GL_LIGHTING);
	}
	private HPRF genModel(int vUpdateMode) {
		// The mean radius drives tessellation: xScale = yScale = 160 gives 10 from radius/16 and
		// 21 from 1+radius/8, and the first count never drops below 5.
		float radius = (xScale + yScale) / 2f;
		return GFX.genCylinder(vUpdateMode, Math.max(5, (int) (radius / 16f)), (int) (zScale/320f), -1, (int) (1+radius/8), zScale / (16*(float) Math.PI), GFX.alpha(color, 0.5f), GFX.alphaMult(color, 0), toString());
	}

	@Override
	public void setScale(float xScale, float yScale, float zScale) {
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
		// setScale alone leaves the cached model at its old size until this runs with bit value 2.
		if ((mask & 2) != 0) if (model != null) {
			model.dispose(GFX.gl);
			model = null;
		}
	}

	//Linkable methods:
	@Override
	public void addLink(Linkable other) throws IllegalArgumentException {
		throw new IllegalArgumentException(this+" cannot have outgoing links!");
	}

	@Override
	public boolean acceptLink(Linkable source) throws IllegalArgumentException {
		// Accepts any incoming link so diagrams can drive it through push.
		return true;
	}

	@Override
	public void breakLink(Linkable other) {
		throw new IllegalArgumentException(this+" cannot have outgoing links!");
	}

	@Override
	public Linkable[] getLinks() {
		return new Linkable[0];
	}

	@Override
	public void setLinks(Linkable[] links) {}
	
	@Override
	public Object push(Linkable source, Object message) {
		// Returns true only when the message actually changes the state; TriggerFail counts as
		// off.
		if (message == DefaultMessage.TriggerOn && !bcs.isEnabled()) {
			bcs.enable();
			return true;
		}
		if ((message == DefaultMessage.TriggerOff || message == DefaultMessage.TriggerFail) && bcs.isEnabled()) {
			bcs.disable();
			return true;
		}
		return false;
	}

	@Override
	public void sendInitialMessage() {}
	
	//StartResettable methods:
	private final BlockingCurseShapeState bcs;
	
	@Override
	public void start() {
		bcs.start();
	}

	@Override
	public void reset() {
		bcs.reset();
	}

	@Override
	public void setVisible(boolean v) {
		visible = v;
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public void despawn() {
		bcs.despawn();
	}

	@Override
	public void getSurfacePoint(V3D referencePosition, V3D outputSurfacePoint, V3D outputNormal) {
		// The normal points horizontally from the axis to the reference; the point takes the
		// reference height clamped to the base, and to the top if height is limited, then moves
		// out by the semi-axes, so pos at the origin, scales 100 and reference (0, 50, 30) give
		// (0, 100, 30).
		outputNormal.set(referencePosition).sub(pos).z(0).normalize();
		outputSurfacePoint.set(pos).z(Math.max(pos.p[2], referencePosition.p[2]));
		if (limitHeight && referencePosition.p[2] > pos.p[2] + zScale) outputSurfacePoint.p[2] = pos.p[2] + zScale;
		outputSurfacePoint.add(outputNormal.p[0] * xScale, outputNormal.p[1] * yScale, 0);
	}

	@Override
	public boolean isInternal() {
		return bcs.internal;
	}

	@Override
	public HPRF getModelCopy() {
		// Built fresh on each call and not cached, so the caller's model is separate from the one
		// this wall renders and disposes.
		return genModel(GL.GL_DYNAMIC_DRAW);
	}

	@Override
	public boolean isDoubleSided() {
		return false;
	}

	@Override
	public void updateLoop(SharedLoopManager.ClipSettings s, boolean isFirst) {
		bcs.updateLoop(s, isFirst);
	}
	
}
