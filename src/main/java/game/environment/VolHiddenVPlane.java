/*
 * Adds a vertical rectangular barrier to the terrain that blocks sphere entities but never acts as
 * ground. Its horizontal direction x comes from angle, it spans ±xScale along x, and its height
 * runs from pos.z up to pos.z + 2·zScale. It renders as a translucent gray quad until start()
 * hides it, and reset() shows it again.
 */
package game.environment;

import com.jogamp.opengl.GL2;

import game.Entity;
import game.SphereEntity;

import graphics.GFX;

import mechanics.RegisteredTerrain;
import mechanics.editor.FixedRotateable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;

import util.PN;
import util.SP;
import util.V3D;

public class VolHiddenVPlane extends Entity implements RegisteredTerrain, Scaleable, StartResettable, FixedRotateable {

	// xScale: Hälfte der Länge
	float zScale;

	/**
	 * Unit direction along the wall, recomputed from angle when transformationChanged gets bit 4.
	 */
	V3D x;

	public VolHiddenVPlane(V3D pos, @PN("xScale(length/2)") float xScale, @PN("zScale(height/2)") float zScale,
			@PN("Angle") @SP.Angle float angle) {
		super(pos);
		visible = true;
		this.angle = angle;
		this.xScale = xScale;
		this.yScale = 1;
		this.zScale = zScale;
		World.me.addTerrain(this);
		// Angle 0 gives (1,0,0), and angle π/2 gives (0,−1,0).
		this.x = new V3D(Math.cos(angle), -Math.sin(angle), 0);
		color = new float[] { 0.5f, 0.5f, 0.5f, 0.1f };
	}

	/**
	 * The prefilter uses xScale for both x and y because the wall can face any horizontal
	 * direction. The contact point is the entity's projection onto the wall plane, clamped to its
	 * extent. level counts the clamped dimensions: 0 on the face, 1 on an edge, 2 at a corner.
	 */
	private void testCollision(SphereEntity e, byte passIndex) {
		// Vorab-Prüfung
		if (e.pos.x() < pos.x() - xScale - 256) return;
		if (e.pos.x() > pos.x() + xScale + 256) return;
		if (e.pos.y() < pos.y() - xScale - 256) return;
		if (e.pos.y() > pos.y() + xScale + 256) return;
		if (e.pos.z() < pos.z() - 256) return;
		if (e.pos.z() > pos.z() + zScale * 2 + 256) return;
		// Konkrete Prüfung
		double dx = e.pos.clone().sub(pos).dot(x);
		byte level = 0;
		if (dx < -xScale) {
			dx = -xScale;
			level++;
		} else if (dx > xScale) {
			dx = xScale;
			level++;
		}
		double z = e.pos.z();
		if (z < pos.z()) {
			z = pos.z();
			level++;
		} else if (z > (pos.z() + zScale * 2)) {
			z = pos.z() + zScale * 2;
			level++;
		}
		e.collisionBall(this, pos.clone().add(x, dx).z(z), 0, speed, null, 0.6, 0, true, level, passIndex);
	}

	/**
	 * Lighting and culling are off so both faces show in flat color. The quad is centered at
	 * mid-height, turned by −angle converted to degrees (×180/π) and scaled, and the unit square
	 * is then rotated 90° about −x.
	 */
	@Override
	public void render() {
		GL2 gl = GFX.gl;
		gl.glDisable(GL2.GL_LIGHTING);
		gl.glDisable(GL2.GL_CULL_FACE);
		gl.glPushMatrix();
		gl.glColor4fv(color, 0);
		gl.glTranslated(pos.x(), pos.y(), pos.z() + zScale);
		gl.glRotatef(-angle*57.29578f, 0, 0, 1);
		gl.glScalef(xScale, 1, zScale);
		gl.glRotatef(90, -1, 0, 0);
		GFX.unitSquare.render();
		gl.glEnable(GL2.GL_LIGHTING);
		gl.glEnable(GL2.GL_CULL_FACE);
		gl.glPopMatrix();
	}

	@Override
	public Double getGround(V3D position) {
		return null;
	}

	/**
	 * yScale is stored but not read by collision or bounds.
	 */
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
		if ((mask & 4) != 0) {
			x.set(Math.cos(angle), -Math.sin(angle), 0);
		}
	}

	@Override
	public void testCollisions(SphereEntity[] entities, byte passIndex) {
		for (int i = 0; i < entities.length; i++) {
			SphereEntity e = entities[i];
			testCollision(e, passIndex);
		}
	}

	/**
	 * The XY bounds use xScale on both axes, matching the collision prefilter for any angle.
	 */
	@Override
	public Double getMinimumX() {
		return pos.x() - xScale;
	}

	@Override
	public Double getMinimumY() {
		return pos.y() - xScale;
	}

	@Override
	public Double getMinimumZ() {
		return pos.z();
	}

	@Override
	public Double getMaximumX() {
		return pos.x() + xScale;
	}

	@Override
	public Double getMaximumY() {
		return pos.y() + xScale;
	}

	@Override
	public Double getMaximumZ() {
		return pos.z() + zScale * 2;
	}

	@Override
	public void start() {
		visible = false;
	}

	@Override
	public void reset() {
		visible = true;
	}

	@Override
	public double getRotation() {
		return angle;
	}

	@Override
	public void setRotation(double rotation) {
		angle=(float)rotation;
	}

	/**
	 * The axis (0,0,1) limits editor rotation to the vertical axis, matching how x is derived from
	 * angle.
	 */
	@Override
	public double getAxisX() {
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

}
