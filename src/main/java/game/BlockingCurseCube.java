/*
 * A box-shaped barrier spanning xScale and yScale on either side of pos and, with limitHeight set,
 * from pos.z up to pos.z+zScale. Its enable state, rise, hum and loop sound are kept in a
 * BlockingCurseShapeState. Each endStep updates that state and, while it is collidable, pushes
 * every collision listener except camera colliders against the box: an internal cube holds them
 * inside its walls, and an external one keeps them out. Trigger messages switch the state, and
 * render draws a lazily built cube scaled by the rise.
 */
package game;

import audio.util.SharedLoopManager;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GL2ES1;

import game.environment.World;

import graphics.BlendMode;
import graphics.GFX;
import graphics.HPRF;

import main.Scene;

import mechanics.BlockingCurseShape;
import mechanics.editor.Linkable;

import util.Calc;
import util.PN;
import util.V3D;

public class BlockingCurseCube extends Entity implements mechanics.editor.Scaleable, mechanics.editor.Linkable, mechanics.editor.StartResettable, BlockingCurseShape {

	public float zScale;
	boolean limitHeight;
	HPRF model;
	private final BlockingCurseShapeState bcs;
	
	public BlockingCurseCube(V3D basePos,
			@PN("xScale") float xScale,
			@PN("yScale") float yScale,
			@PN("zScale(depth)") float zScale,
			@PN("limitedHeight") boolean limitedBlockingHeight,
			@PN("internal") boolean internal,
			@PN("enabled") boolean enabled) {
		super(basePos, 320);
		bcs = new BlockingCurseShapeState(this, enabled, internal);
		// Always shown while editing, so a disabled cube can still be seen.
		if (WorldEditor.me.isEditingEnabled()) {
			visible = true;
		} else {
			visible = enabled;
		}
		limitHeight = limitedBlockingHeight;
		this.xScale = xScale;
		this.yScale = yScale;
		this.zScale = zScale;
		color = GFX.RED;
		tex = GFX.tex("grayNoise");
	}
	
	public BlockingCurseCube(V3D basePos,
			@PN("xScale") float xScale,
			@PN("yScale") float yScale,
			@PN("zScale(depth)") float zScale,
			@PN("limitedHeight") boolean limitedBlockingHeight,
			@PN("internal") boolean internal) {
		// Defaults to enabled; the next constructor uses one scale for all three axes.
		this(basePos, xScale, yScale, zScale, limitedBlockingHeight, internal, true);
	}
	public BlockingCurseCube(V3D pos,
			@PN("scale") float scale,
			@PN("limitedHeight") boolean limitedBlockingHeight,
			@PN("internal") boolean internal) {
		this(pos, scale, scale, scale, limitedBlockingHeight, internal);
	}
	
	private void testCollision(SphereEntity e) {
		if (bcs.internal) {
			// Inside mode collides with the nearest wall on each axis, chosen by which side of the
			// centre the entity is on. With pos.x 0 and xScale 100, an entity at x=30 meets the
			// wall at x=100, at its own y and z.
			double x = e.pos.x() < pos.x() ? pos.x()-xScale : pos.x()+xScale;
			double y = e.pos.y();
			double z = e.pos.z();
			e.collisionBall(this, new V3D(x, y, z), 0, speed, null, 0.6, 0, true, (byte)0, (byte)-1);
			x = e.pos.x();
			y = e.pos.y() < pos.y() ? pos.y()-yScale : pos.y()+yScale;
			z = e.pos.z();
			e.collisionBall(this, new V3D(x, y, z), 0, speed, null, 0.6, 0, true, (byte)0, (byte)-1);
			if (limitHeight) {
				x = e.pos.x();
				y = e.pos.y();
				// Below mid-height the floor at pos.z is used; above it, the top at pos.z+zScale.
				z = e.pos.z() < (pos.z()+zScale/2) ? pos.z() : pos.z()+zScale;
				e.collisionBall(this, new V3D(x, y, z), 0, speed, null, 0.6, 0, true, (byte)0, (byte)-1);
			}
		} else {
			// Entities farther than the half-extent plus their radius plus a 256 margin on x or y
			// are skipped before any clamping.
			if (Math.abs(e.pos.x()-pos.x()) > xScale+e.radius+256.0) return;
			if (Math.abs(e.pos.y()-pos.y()) > yScale+e.radius+256.0) return;
			byte[] clamps = new byte[1];
			// Clamping each coordinate gives the box's closest point. With pos at the origin,
			// xScale and yScale 100, and an entity at (150, 20), the result is (100, 20).
			double x = Calc.limit(e.pos.x(), pos.x()-xScale, pos.x()+xScale, clamps, (byte)0);
			double y = Calc.limit(e.pos.y(), pos.y()-yScale, pos.y()+yScale, clamps, (byte)0);
			double z;
			if (limitHeight) {
				z = Calc.limit(e.pos.z(), pos.z(), pos.z()+zScale, clamps, (byte)0);
			} else {
				z = e.pos.z();
			}
			if (clamps[0] > 0) clamps[0]--;
			e.collisionBall(this, new V3D(x, y, z), 0, speed, null, 0.6, 0, true, clamps[0], (byte)-1);
		}
	}
	
	@Override
	public void endStep() {
		bcs.update();
		if (!bcs.isCollidable()) return;
		SphereEntity[] c = World.me.getCollisionListeners();
		for (int i = 0; i < c.length; i++) {
			SphereEntity e = c[i];
			if (e instanceof Camera.CameraCollider) continue;
			testCollision(e);
		}
	}
	
	@Override
	public void render() {
		// The model is built on first render and dropped by transformationChanged, so a new scale
		// shows only after a mask with bit 2 arrives.
		if (model==null) model = genModel(GL.GL_STATIC_DRAW);
		GL2 gl = GFX.gl;
		gl.glColor3f(1,1,1);
		gl.glDisable(GL2ES1.GL_LIGHTING);
		gl.glEnable(GL.GL_TEXTURE_2D);
		BlendMode.MULTIPLY_RGB.set();
		gl.glBindTexture(GL.GL_TEXTURE_2D, tex.tex[3-(int)(Scene.fourstage/4f*(((Scene.sixtystage)/6f)%4))]);
		
		gl.glPushMatrix();
		// Drawn height follows the square root of rise, so rise 0.25 already shows half of the
		// full height.
		float p = (float)Math.pow(bcs.rise, 0.5);
		gl.glTranslated(pos.x(), pos.y(), pos.z()+p*zScale/2);
		gl.glScaled(xScale, yScale, p*zScale/2);
		model.render();
		
		gl.glBindTexture(GL.GL_TEXTURE_2D, 0);
		gl.glDisable(GL.GL_TEXTURE_2D);
		BlendMode.NORMAL.set();
		gl.glPopMatrix();
		
		// While humming, a lightning bolt in the cube's colour, with humMagnitude as alpha, links
		// the hum location to the player.
		if (bcs.humMagnitude > 0) {
			gl.glColor4f(color[0], color[1], color[2], bcs.humMagnitude);
			GFX.drawLightningBolt(bcs.humLocation, Player.me.pos, 1.0, 3, 8);
		}
		
		gl.glEnable(GL2ES1.GL_LIGHTING);
	}
	
	private HPRF genModel(int vUpdateMode) {
		// Subdivision grows with size: xScale 100 plus yScale 156 gives (int)(1+256/128) = 3.
		return GFX.genCube(vUpdateMode, (int)(1+(xScale+yScale)/128f), true, limitHeight, GFX.alpha(color, 0.5f), GFX.alphaMult(color, 0), isInternal(), toString());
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
		if ((mask&2)!=0 && model!=null) {
			model.dispose(GFX.gl);
			model = null;
		}
	}

	@Override
	public void addLink(Linkable other) throws IllegalArgumentException {
		// Only incoming links are supported; adding or breaking an outgoing one throws.
		throw new IllegalArgumentException(this+" cannot have outgoing links!");
	}

	@Override
	public boolean acceptLink(Linkable source) throws IllegalArgumentException {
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
		// Returns true only when the message changes the state, so a repeated TriggerOn on an
		// enabled cube returns false. TriggerFail acts like TriggerOff.
		if (message == DefaultMessage.TriggerOn) {
			if (!bcs.isEnabled()) {
				bcs.enable();
				return true;
			}
		} else if (message == DefaultMessage.TriggerOff || message == DefaultMessage.TriggerFail) {
			if (bcs.isEnabled()) {
				bcs.disable();
				return true;
			}
		}
		return false;
	}

	@Override
	public void sendInitialMessage() {}
	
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
		if (bcs.internal) {
			// The offset is divided by each axis scale, with a divisor of at least 1, so the face
			// is chosen relative to the box size.
			outputNormal.set(referencePosition).sub(pos);
			outputNormal.p[0] /= Math.max(1, xScale);
			outputNormal.p[1] /= Math.max(1, yScale);
			outputNormal.p[2] /= Math.max(1, zScale);
			int gIndex = 0;
			int gSign = 1;
			double gMagnitude = -1;
			// The axis with the largest scaled offset wins, and z takes part only with
			// limitHeight. With pos at the origin, xScale 100, yScale 50 and a reference at (60,
			// 40), y wins (0.8 over 0.6), giving normal (0,1,0) and surface point (60, 50).
			for (int i = 0; i < (limitHeight ? 3 : 2); i++) {
				double mag = Math.abs(outputNormal.p[i]);
				if (mag > gMagnitude) {
					gIndex = i;
					gMagnitude = mag;
					gSign = (int)Math.signum(outputNormal.p[i]);
				}
			}
			outputNormal.set(0,0,0);
			outputNormal.p[gIndex] = gSign;
			float[] sc = new float[]{xScale, yScale, zScale};
			outputSurfacePoint.set(referencePosition);
			outputSurfacePoint.p[gIndex] = pos.p[gIndex]+sc[gIndex]*gSign;
		} else {
			// Outside mode uses the clamped closest point and a normal pointing from it toward the
			// reference position.
			outputSurfacePoint.p[0] = Calc.limit(referencePosition.p[0], pos.p[0]-xScale, pos.p[0]+xScale);
			outputSurfacePoint.p[1] = Calc.limit(referencePosition.p[1], pos.p[1]-yScale, pos.p[1]+yScale);
			if (limitHeight) {
				outputSurfacePoint.p[2] = Calc.limit(referencePosition.p[2], pos.p[2], pos.p[2]+zScale);
			} else {
				outputSurfacePoint.p[2] = referencePosition.p[2];
			}
			outputNormal.set(referencePosition).sub(outputSurfacePoint).normalize();
		}
	}
	
	@Override
	public boolean isInternal() {
		return bcs.internal;
	}
	
	@Override
	public HPRF getModelCopy() {
		// Builds a separate dynamic-draw model on each call and leaves the cached static model
		// untouched.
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
