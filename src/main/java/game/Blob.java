/*
 * Collectable yellow sprite that the player picks up by coming close. On pickup, step throws
 * sparks, plays one of four sounds, hides the sprite through visible2, stores its name in the
 * YBlobs global key set and shows the overlay blob count. start hides blobs already stored there,
 * and reset shows them again. Near the camera it now and then samples a ground point, which the
 * next render draws once as a jittered black line up to the sprite.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2ES3;

import game.environment.World;
import game.particles.Spark;

import graphics.GFX;
import graphics.ImmediateModeWrapper;

import main.Scene;

import mechanics.GlobalKeys;

import util.V3D;

public class Blob extends game.particles.OrthoEntity implements mechanics.editor.Placeable, mechanics.editor.StartResettable {
	public static final String YBLOB_KEYSET = "YBlobs";
	public static final String USED_YBLOB_COUNTER = "Used YBlobs";
	
	private final float SCALE = 0.33f;
	/**
	 * Squared pickup distance, compared with sqDistance so no root is needed. It reads Player.me
	 * at construction, so a player must exist first; a player radius of 16 gives 58.24² ≈ 3392.
	 */
	private final double SQD = Math.pow(Player.me.radius+42.24f, 2);
	private V3D sparkGnd;
	
	public Blob(V3D pos) {
		super(pos);
		stepOnlyInSection = true;
		color = GFX.YELLOW;
		imageSpeed = 0.5f;
		tex = GFX.tex("radiant");
		image = getID() % tex.length;
		xScale = SCALE;
		yScale = SCALE;
	}
	
	public void step() {
		if (!visible2 || WorldEditor.me.isEditingEnabled()) return;
		super.step();
		if (pos.sqDistance(Player.me.pos) < SQD) {
			for (int i = 0; i < 4; i++) {
				Spark s = new Spark(pos.clone());
				s.color = GFX.YELLOW;
				s.speed.add(Player.me.speed).add(V3D.manhattanRandom(), 4 + Math.random()*4);
			}
			LineSpark s = new LineSpark(pos.clone(), V3D.ZERO, 64, 16, 30);
			s.color = color;
			s.endPointColor = new float[4];

			// The sound suffix is 1 to 4, since 1+4*random() lies in [1,5).
			Audio.play("redBlob"+(int)(1+4*Math.random()), pos, .75, speed, 0.95+Math.random()*0.1);
			visible2 = false;
			GlobalKeys.addKey(YBLOB_KEYSET, getName());
			Overlay.me.showBlobs = 90;
		}
		
		// Within about 894 units of the camera (800000 squared), one step in ten samples a ground
		// point and adds a shadow.
		if (pos.sqDistance(Camera.me.pos) < 800000.0 && Math.random() < 0.1) {
			sparkGnd = World.me.getGroundV3D(pos, 16.0);
			World.me.shadows().addShadow(this, Math.random()*16.0);
		}
	}
	
	public void render() {
		if (sparkGnd != null) {
			GFX.gl.glColor4fv(GFX.BLACK, 0);
			sparkGnd.p[2]-=16.0;
			Scene.particlePosition(sparkGnd, sparkGnd, zBufferOffset);
			ImmediateModeWrapper im = new ImmediateModeWrapper(GL2ES3.GL_LINE_STRIP, false, false, false, false, false);
			double width = Scene.width*1.5/pos.distance(Camera.me.fromPos());
			GFX.gl.glLineWidth((int)Math.max(1, width));
			int N = 5;
			double r = Scene.width/24;
			for (int i = 0; i <= N; i++) {
				double d = i/(double)N;
				double lx = sparkGnd. p[0]*(1-d)+windowPos.p[0]*d;
				double ly = sparkGnd. p[1]*(1-d)+windowPos.p[1]*d;
				// Vertices run from the ground point (d=0) to windowPos (d=1). Depth is remapped
				// as 1-2z, which turns 0 into 1 and 1 into -1.
				double lz = 1-2*(sparkGnd.p[2]*(1-d)+windowPos.p[2]*d);
				im.glVertex3d(lx, ly, lz);
				// Only inner points get an extra vertex jittered by up to r/2 each way. With N=5
				// this gives 10 vertices: a zigzag with fixed ends.
				if (i == 0 || i == N) continue;
				im.glVertex3d(lx+(Math.random()-0.5)*r, ly+(Math.random()-0.5)*r, lz);
			}
			im.end();
			sparkGnd = null;
		}
		super.render();
	}

	public void transformationChanged(byte mask) {}

	public void start() {
		if (GlobalKeys.hasKey(YBLOB_KEYSET, getName())) {
			visible2 = false;
		}
	}

	public void reset() {
		visible2 = true;
	}
	
	@Override
	public String getDefaultName() {
		return "rb_0000";
	}
	
	public static int getUnusedBlobCount() {
		return GlobalKeys.getKeySetSize(YBLOB_KEYSET)-GlobalKeys.getCounterValue(USED_YBLOB_COUNTER);
	}
}
