/*
 * A destructible curse-tree root enemy that the editor can place, scale, rotate, color and link.
 * At start it creates an auxiliary hit target, unless a global key with its name already exists;
 * then it dies at once. Damage from hit or an ON message calls die. die records that key, kills
 * each linked CurseBranchNode and sends ON to every other link. step pushes colliders out of a
 * cylinder around the root and keeps the target on it; after death, a timer plays explosions and
 * smoke, then hides the root. reset restores life and visibility and destroys the target.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Explosion;
import game.particles.Smoke;

import graphics.BlendMode;
import graphics.GFX;
import graphics.Model;

import main.Scene;

import mechanics.AttackTarget;
import mechanics.GlobalKeys;
import mechanics.editor.Colorable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.Linkable;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;

import util.Calc;
import util.V3D;

@Linkable.HelpText("Should be linked to one or more CurseBranchNodes representing the roots of their respective chains.\n"+
				   "May also be linked to arbitrary triggerables. Dispatches an ON event when destroyed, initial state is OFF.\n"+
				   "Note that the CurseTreeRoot will not spawn if a key with the same name as the root is already present upon starting the map.\n"+
				   "The CurseTreeRoot can also be linked to by arbitrary trigger objects, and will despawn as if killed manually when receiving an ON event.")
public class CurseTreeRoot extends Entity implements Placeable, Scaleable, Linkable, FreeRotateable, StartResettable, AttackTarget.HitListener, Colorable {
	private static Model rootModel = StaticModel.procureStaticModel("curseTreeBody.obj");
	private static Model eyeModel = StaticModel.procureStaticModel("curseTreeEye.obj");
	/**
	 * A shared, material-less copy of the body pushed out 0.125 along its normals; render draws it
	 * as the glowing outline behind the stencil mask.
	 */
	private static Model expandedRootModel = rootModel.softCopy(null, null);
	static {
		expandedRootModel.useMaterials = false;
		expandedRootModel.extendAlongNormals(0.125f);
		expandedRootModel.isInUse = true;
	}
	/**
	 * Local axes, cloned so that rotating this root cannot change the shared V3D unit constants;
	 * render builds the body matrix from them.
	 */
	V3D x = V3D.X.clone();
	V3D y = V3D.Y.clone();
	V3D z = V3D.Z.clone();
	float scale = 32;
	float maxLife, life;
	float deadTimer;
	/**
	 * Exists only from start, when the root is not already dead, until die or reset; null
	 * otherwise.
	 */
	AuxTarget myTarget;
	LinkState links;
	boolean dead;
	boolean started;
	
	public CurseTreeRoot(V3D pos) {
		super(pos);
		color = GFX.RED;
		links = new LinkState();
		myTarget = null;
		started = false;
		deadTimer = 0;
		maxLife = 3;
		life = maxLife;
	}
	@Override public V3D getXVector() { return x; }
	@Override public V3D getYVector() { return y; }
	@Override public V3D getZVector() { return z; }
	@Override public void addLink(Linkable other) throws IllegalArgumentException { links.addIfAccepted(this, other); }
	@Override public boolean acceptLink(Linkable source) throws IllegalArgumentException { return true; }
	@Override public void breakLink(Linkable other) { links.breakLink(other); }
	@Override public Linkable[] getLinks() { return links.getLinks(); }
	@Override public void setLinks(Linkable[] links) { this.links.setLinks(links); }
	@Override public Object push(Linkable source, Object message) {
		// Only an ON message to a living root counts; true tells the sender it was handled.
		if (message == DefaultMessage.TriggerOn && !dead) {
			die(false);
			return true;
		}
		return false;
	}
	@Override public void sendInitialMessage() {
		// OFF is the initial state for non-branch links only; a root killed at start sends nothing
		// here because die already sent ON.
		if (!dead)
			for (Linkable l: links)
				if (!(l instanceof CurseBranchNode))
					l.push(this, DefaultMessage.TriggerOff);
	}
	@Override public void transformationChanged(byte mask) { }
	@Override public void step() {
		super.step();
		if (visible) {
			SphereEntity others[] = World.me.getCollisionListeners();
			for (int i = 0; i < others.length; i++) {
				SphereEntity e = others[i];
				// The root's own target is skipped so it is not shoved by the cylinder it sits in;
				// the cylinder runs from pos up 2*scale along z with radius scale*1.0113.
				if (!(e instanceof Camera.CameraCollider) && e != myTarget)
					e.collisionRoundedCylinder(this, pos, speed, (scale * 1.0113), pos.clone().add(z, scale*2),
											   speed, (scale * 2), 0.0, 0, true, (byte) -1);
			}
			if (myTarget != null) {
				myTarget.pos.set(pos);
				myTarget.speed.set(speed);
			}
		}
		// deadTimer climbs by about 1/45 per step, so the dying phase lasts about 45 steps;
		// setting it to exactly 1 at the end stops this branch from running again.
		if (dead && deadTimer < 1) {
			deadTimer += 0.022222223f;
			if (deadTimer >= 1) {
				new Explosion(pos.clone().add(z, scale), 3, false);
				Audio.play("explosion2", pos, 1, speed, 1);
				Overlay.me.white = 0.15f;
				visible = false;
				deadTimer = 1;
			} else if (Scene.blink == 0) {
				// Random horizontal offset, with each of the x and y parts in [-1, 1], so
				// explosions scatter around the trunk.
				V3D h = x.clone().multiply(Math.random()*2 - 1).add(y, Math.random()*2 - 1);
				Explosion e = new Explosion(pos.clone().add(h, scale * 1.75).add(z, (-scale + Math.random()*scale*4.5)), 1, false);
				e.bm = BlendMode.SUBTRACT_RGB;
				Smoke s = new Smoke(pos.clone());
				s.gravityMultiplier = -0.25f;
				s.scaleIncrease = 0.02f;
				s.duration = 60;
				s.bm = BlendMode.SUBTRACT_RGB;
				// 4 + 3*random lies in [4, 7), so the cast picks earth4, earth5 or earth6.
				String earthSound = "earth"+(int)(4 + 3*Math.random());
				Audio.play(earthSound, pos, 1, speed, 1);
			}
		}
	}
	@Override public void start() {
		started = true;
		// An existing key means this root was already destroyed, so it dies instantly; branches
		// still die and links still get ON.
		if (GlobalKeys.hasKey(getName()))
			die(true);
		else {
			life = maxLife;
			myTarget = new AuxTarget(pos.clone(), this, 2, true, false);
			myTarget.setHitListener(this);
			myTarget.scale = (scale * 1.0113f);
			myTarget.radius = (scale * 1.44f);
			myTarget.mass = 0;
			myTarget.isTargetable = true;
		}
	}
	/**
	 * The dead flag keeps repeated calls from hit, push or start from adding the key again or
	 * notifying links twice. An instant death sets deadTimer to 1, so step skips the animation.
	 */
	private void die(boolean instant) {
		if (!dead) {
			GlobalKeys.addKey(getName());
			if (myTarget != null) {
				myTarget.destroy();
				myTarget = null;
			}
			dead = true;
			life = 0;
			if (instant) {
				deadTimer = 1;
				visible = false;
			} else
				Audio.play("scream"+(int)(2 + 2*Math.random()), pos, 0.8, speed, 1);
			for (Linkable l: links) {
				if (l instanceof CurseBranchNode)
					((CurseBranchNode)l).die(instant);
				else
					l.push(this, DefaultMessage.TriggerOn);
			}
		}
	}
	@Override public void reset() {
		visible = true;
		started = false;
		deadTimer = 0;
		if (myTarget != null) {
			myTarget.destroy();
			myTarget = null;
		}
		dead = false;
		life = maxLife;
		deadTimer = 0;
	}
	@Override public void render() {
		// While dead, frames where Scene.blink is 0 are skipped, so the dying root flickers.
		if (dead && Scene.blink == 0)
			return;
		GL2 gl = GFX.gl;
		// hDir is the horizontal bearing to the player; vDir is the elevation from the horizontal
		// distance and height difference. Together they turn the eye toward the player.
		double hDir = Calc.dir(pos.x(), pos.y(), Player.me.pos.x(), Player.me.pos.y());
		double hDist = Calc.dist(pos.x(), pos.y(), Player.me.pos.x(), Player.me.pos.y());
		double vDir = Calc.dir(0, pos.z(), hDist, Player.me.pos.z());
		if (dead) {
			// The jitter grows with deadTimer, up to ±π/2 per axis at the end, so the eye rolls
			// wildly while dying.
			hDir += (Math.random() - 0.5) * 3.1415927410125732 * deadTimer;
			vDir += (Math.random() - 0.5) * 3.1415927410125732 * deadTimer;
		}
		gl.glPushMatrix();
		gl.glTranslated(pos.x(), pos.y(), pos.z());
		// Converts radians to degrees for glRotated.
		gl.glRotated(hDir*57.295780181884766, 0, 0, -1);
		gl.glRotated(90-vDir*57.295780181884766, 0, -1, 0);
		gl.glScalef(scale, scale, scale);
		eyeModel.render();
		gl.glPopMatrix();
		float matrix[] = new float[16];
		// Column-major OpenGL matrix: model x maps to -y, model y to x, model z to z, each scaled
		// by scale. The last column is the position.
		matrix[0] = -(float)y.p[0] * scale;
		matrix[1] = -(float)y.p[1] * scale;
		matrix[2] = -(float)y.p[2] * scale;
		matrix[3] = 0;
		matrix[4] = (float)x.p[0] * scale;
		matrix[5] = (float)x.p[1] * scale;
		matrix[6] = (float)x.p[2] * scale;
		matrix[7] = 0;
		matrix[8] = (float)z.p[0] * scale;
		matrix[9] = (float)z.p[1] * scale;
		matrix[10] = (float)z.p[2] * scale;
		matrix[11] = 0;
		matrix[12] = (float)pos.x();
		matrix[13] = (float)pos.y();
		matrix[14] = (float)pos.z();
		matrix[15] = 1;
		// Mark the body in the stencil buffer, then draw the expanded outline only around it.
		gl.glEnable(GL2.GL_STENCIL_TEST);
		// The stencil is cleared, then the body writes 1 wherever it is drawn.
		gl.glClear(GL2.GL_STENCIL_BUFFER_BIT);
		gl.glStencilFunc(GL2.GL_ALWAYS, 1, 0xFFFFFFFF);
		gl.glStencilOp(GL2.GL_KEEP, GL2.GL_KEEP, GL2.GL_REPLACE);
		gl.glPushMatrix();
		gl.glMultMatrixf(matrix, 0);
		rootModel.render();
		// Brightness stays at 0.75 unless Scene.blink is nonzero, which adds a random flicker.
		float intensity = 0.75f + Scene.blink*0.25f * Calc.random();
		gl.glColor3f(color[0] * intensity, color[1] * intensity, color[2] * intensity);
		float shine = 0.23f + 0.103f*Calc.random();
		gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_EMISSION, new float[] { color[0] * shine, color[1] * shine, color[2] * shine, 1 }, 0);
		// The outline is drawn only where the stencil is not 1, so it shows just as a rim outside
		// the body's silhouette.
		gl.glStencilFunc(GL2.GL_NOTEQUAL, 1, 0xFFFFFFFF);
		gl.glStencilOp(GL2.GL_KEEP, GL2.GL_KEEP, GL2.GL_KEEP);
		expandedRootModel.render();
		// Puts back the default emission so later draws do not glow.
		gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_EMISSION, GFX.emitColor, 0);
		gl.glPopMatrix();
		gl.glDisable(GL2.GL_STENCIL_TEST);
	}
	@Override
	public AttackTarget.Hit hit(SphereEntity source, float damage, V3D impulse, double multiplicator) {
		if (!dead) {
			life -= damage;
			if (life <= 0)
				die(false);
			else
				Audio.play("scream4", pos, 0.8, speed, 0.8 + Math.random()*0.4);
		}
		return AttackTarget.Hit.TRUE;
	}
	@Override public float getLife(SphereEntity source) { return life; }
	@Override public float getMaxLife(SphereEntity source) { return maxLife; }
	/**
	 * Only xScale is kept; scaling is uniform.
	 */
	@Override public void setScale(float xScale, float yScale, float zScale) { scale = xScale; }
	@Override public float getXScale() { return scale; }
	@Override public float getYScale() { return scale; }
	@Override public float getZScale() { return scale; }
}
