package game;

import audio.Audio;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.GLBuffers;

import graphics.Armature;
import graphics.Bone;
import graphics.GFX;
import graphics.Model;
import graphics.Tex;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import main.GameStateManager;

import mechanics.books.Book;
import mechanics.books.BookCollection;
import mechanics.books.Page;
import mechanics.sketching.PencilEvent;
import mechanics.sketching.SketchEvent;
import mechanics.sketching.SketchModel;
import mechanics.sketching.ToolEvent;

import menu.BooksScreen;
import menu.MenuMan;
import menu.MenuScreen;

import util.Calc;
import util.V3D;

/**
 * Runs one sketch sequence: INIT for 80 frames while the strokes load, DRAW for at least 30 frames
 * until every event is processed, then GIVE for 40 frames. It destroys itself on the step after
 * that.
 */
public class SketchController extends Entity {
	private static final int INIT = 0;
	private static final int DRAW = 1;
	private static final int GIVE = 2;

	private static final int START_FRAME = Pony.START_FRAME_MELINDA+700;// Starting frame for Melinda's pencil gfx
	private static final int INIT_LENGTH = 80;// Time before Melinda starts drawing
	private static final int DRAW_LENGTH = 30;// Time to spend drawing
	private static final int GIVE_LENGTH = 40;// Time before the expectant Pony gets the drawing

	Melinda.HornMagic hornMagic;

	// Models/Armatures
	Armature pencilArmature;
	Model pencilModel;
	Model pencilMagicModel;
	Armature paperArmature;
	Model paperModel;
	Model paperMagicModel;

	final ActionListener onComplete;
	public final String bookKey;
	public final String pageKey;

	int relativeFrame;
	int status = INIT;

	public final Pony target;
	final int restoreState;
	final V3D restoreLookat;

	SketchModel sketchModel;
	SketchModel.Context sketchContext;
	int sketchProgress = 0;
	public int drawingSpeed;

	float flipP = 0, flipT = 0;// Flip pencil over
	float rotateP = 0, rotateT = 0;// Rotate pencil about z axis
	float xP, xT;// Paper position
	float yP, yT;// Paper position
	float liftP = 1, liftT = 1;// How far to lift pencil above paper

	private Tex texture;

	String sound = "swordHum";
	private Object dataLock = new Object();
	private Thread loaderThread;
	private ArrayList<SketchEvent> sketchData = null;
	float[] lastPencilPos = null;
	boolean completeOnNextStep = false;



	/**
	 * Creates a new SketchController that draws the requested page of the
	 * requested book.
	 */
	public SketchController(Pony target, String bookKey,
		String pageKey, int drawingSpeed, ActionListener onComplete) {
		super(target.pos.clone(), 65536);// Clone position so when target is removed we can still
		                                 // run through to position until onComplete is triggered
		this.drawingSpeed = drawingSpeed;
		this.onComplete = onComplete;
		this.target = target;
		this.bookKey = bookKey;
		this.pageKey = pageKey;

		// create a sketch model to draw the book with
		sketchModel = new SketchModel();
		xP = xT = sketchModel.W/2;
		yP = yT = 0;
		sketchContext = new SketchModel.Context(sketchModel);

		// find the book
		final Book book = BookCollection.getBook(bookKey);
		if (book == null)
			throw new RuntimeException("No such book: "+bookKey);

		// find the page
		Page page = book.getPage(pageKey);
		if (page == null)
			throw new RuntimeException("No such page: "+bookKey+": "+pageKey);

		// create a file
		final File theFile = new File(book.getFolder(), page.getImage());

		// Asynchronously load the sketch data and store it in sketchData
		loaderThread = new Thread() {
			public void run() {
				DataInputStream dis = null;
				try {
					dis = new DataInputStream(new FileInputStream(theFile));
					// The lock pairs with the check in step. The join there also makes the
					// finished list visible.
					synchronized (dataLock) {
						sketchData = sketchModel.readStrokes(dis);
					}
				} catch (IOException ioe) {
					// This ends only the loader thread. sketchData stays null, and step reports
					// the failure once INIT is over.
					throw new RuntimeException(ioe);
				} finally {
					if (dis != null) {
						try {
							dis.close();
						} catch (IOException ioe) {
							ioe.printStackTrace();
						}
					}
				}
			}
		};
		loaderThread.start();

		hornMagic = new Melinda.HornMagic();

		// Load pencil
		pencilArmature = Armature.get("pencil.bvh");
		// A shared armature is soft-copied so this animation doesn't move another user's pencil.
		// destroy clears the flag again.
		if (pencilArmature.isInUse)
			pencilArmature = pencilArmature.softCopy();
		pencilArmature.isInUse = true;
		pencilModel = StaticModel.procureStaticModel("colorPencil.obj");
		pencilMagicModel = StaticModel.procureStaticModel("colorPencilMagic.obj");

		// Create paper model
		paperArmature = Armature.get("sketchPaper.bvh");
		if (paperArmature.isInUse)
			paperArmature = paperArmature.softCopy();
		paperArmature.isInUse = true;
		paperModel = Model.getUnusedInstance("sketchPaper.obj", paperArmature, null, true);
		paperMagicModel = Model.getUnusedInstance("sketchPaperMagic.obj", paperArmature, null, true);

		// Saved before the state change so destroy can put the pony back as it was.
		restoreState = target.getState();
		restoreLookat = target.lookAt.clone();
		target.setState(15);
		target.frame = START_FRAME;
		relativeFrame = 0;
		
		// Create sketch texture
		GL2 gl = GFX.gl;
		int[] t = new int[1];
		gl.glGenTextures(1, t, 0);
		// The texture is padded to power-of-two sizes. For example, W = 300 gives texW = 512 and
		// xMult ≈ 0.586, which render applies to the texture matrix.
		int texW = GLBuffers.getNextPowerOf2(sketchModel.W);
		int texH = GLBuffers.getNextPowerOf2(sketchModel.H);
		texture = new Tex("Sketch:"+bookKey+":"+pageKey, t, GL.GL_TEXTURE_2D, sketchModel.W, sketchModel.H, 1);
		texture.xMult = sketchModel.W / (float)texW;
		texture.yMult = sketchModel.H / (float)texH;
		gl.glBindTexture(GL.GL_TEXTURE_2D, t[0]);
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);
		// Start with a blank white page
		byte[] white = new byte[texW*texH*3];
		Arrays.fill(white, (byte)0xFF);
		gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_RGB8, texW, texH, 0, GL.GL_RGB, GL.GL_UNSIGNED_BYTE, ByteBuffer.wrap(white));
		gl.glBindTexture(GL.GL_TEXTURE_2D, 0);

		// Start sounds
		Audio.loop(sound, pos, 0, speed, 1);
	}



	public void step() {
		// Completion is deferred one step, so the final step's sound stop and menu push run before
		// destroy and the callback.
		if (completeOnNextStep) {
			this.destroy();
			if (onComplete != null)
				onComplete.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Sketch Delivered"));
			return;
		}
		relativeFrame++;

		// Update sketch
		if (status == INIT) {
			if (relativeFrame >= INIT_LENGTH) {
				// Ensure that data is fully loaded
				try {
					// Blocks only if loading is still running at frame 80.
					loaderThread.join();
				} catch (InterruptedException ie) {
					throw new RuntimeException(ie);
				}
				synchronized (dataLock) {
					if (sketchData == null)
						throw new RuntimeException("Failed to read sketch data for "+bookKey+":"+pageKey);
				}
				status = DRAW;
			}
		} else if (status == DRAW) {
			liftT = 0;
			// Processes up to drawingSpeed events per step, and never past the end of the list.
			for (int i = 0; i < drawingSpeed && sketchProgress < sketchData.size(); i++) {
				// Get the next event
				SketchEvent evt = sketchData.get(sketchProgress);

				// Take notice of certain events for animation purposes
				if (evt instanceof ToolEvent) {
					liftT = 1;
					byte[] c = ((ToolEvent)evt).rgb;
					// White, all three channels full, is the eraser.
					if (((c[0]&0xFF)+(c[1]&0xFF)+(c[2]&0xFF)) == 3*255) {
						// Eraser event	
						flipT = 1;
						Audio.stop("rub1");
						Audio.stop("rub2");
						Audio.stop("pencil");
						Audio.loop("rub"+(int)(1+Math.random()*2), target.pos, 0.125, target.speed, 1.5+Math.random()*0.5);
					} else {
						// Draw event
						Audio.stop("rub1");
						Audio.stop("rub2");
						Audio.stop("pencil");
						Audio.loop("pencil", target.pos, 0.75, target.speed, 0.75+Math.random()*0.5);
						flipT = 0;
						if ((c[0]&0xFF) > 128)
							rotateT = 2;
						else if ((c[1]&0xFF) > 0.5)
							rotateT = 3;
						else if ((c[2]&0xFF) > 0.5)
							rotateT = 0;
						else
							rotateT = 1;
					}
				} else if (evt instanceof PencilEvent) {
					xT = (float)((PencilEvent)evt).x;
					yT = (float)((PencilEvent)evt).y;
				}

				// Process the current event
				sketchContext.process(evt);

				// Advance to next event
				sketchProgress++;

				// Stop sounds when done
				if (sketchProgress >= sketchData.size()) {
					Audio.stop("rub1");
					Audio.stop("rub2");
					Audio.stop("pencil");
				}
			}
			// Only the changed region is uploaded, not the whole page.
			Rectangle dirty = sketchModel.getDirtyRectangle();
			if (dirty != null) {
				byte[] data = sketchModel.getRGBData(dirty);
				GFX.gl.glBindTexture(GL.GL_TEXTURE_2D, texture.tex[0]);
				GFX.gl.glTexSubImage2D(GL.GL_TEXTURE_2D, 0, dirty.x, dirty.y, dirty.width, dirty.height, GL.GL_RGB, GL.GL_UNSIGNED_BYTE, ByteBuffer.wrap(data));
				GFX.gl.glBindTexture(GL.GL_TEXTURE_2D, 0);
			}

			// Advance to next state if done drawing
			if (relativeFrame >= INIT_LENGTH+DRAW_LENGTH) {
				// Rewinding by 30 frames replays the drawing animation until every event has been
				// drawn. Only then does GIVE start.
				if (sketchProgress < sketchData.size()) {
					// Don't finish drawing until the entire sketch is on-screen
					relativeFrame -= 30;// Freeze the animation here
				} else {
					status = GIVE;
					Player.me.autoLookAt = true;
					target.lookAt.set(restoreLookat);
				}
			}
		}

		// Look at paper during init and draw
		if (relativeFrame > 5 && status < GIVE) {
			float[][] transform = target.master.units;
			float[] position = paperArmature.bones[0].currentPosition;
			// Matches the -1.501 offset in render, so the look-at target is the paper as drawn.
			position[2] -= 1.501f;
			float[] transformedPosition = Calc.rotationMatrixPostMultiply(transform, position);
			Calc.multiplyOpt(transformedPosition, target.scale);
			Calc.addOptFirst(transformedPosition, target.pos.toFloat(), 1);
			Player.me.lookAt.makeAverage(new V3D(transformedPosition, 0), 0.75);
			target.lookAt.makeAverage(new V3D(transformedPosition, 0), 0.75);
			Player.me.autoLookAt = false;
		}

		// Continue in Melinda's modelling animation
		if (relativeFrame >= INIT_LENGTH+DRAW_LENGTH+GIVE_LENGTH) {
			// Delete stuff
			Audio.stop(sound);
			Audio.play("pause", null, 1, null, 1);
			completeOnNextStep = true;
			// Show sketch book again
			if (GameStateManager.isStackOpsEmpty()) {
				GameStateManager.pushGameState(new MenuMan(true, new MenuMan.MenuSpawner() {
					public MenuScreen<?> createMenu(MenuMan m) {
						return new BooksScreen(m, bookKey, pageKey);
					}
				}));
			}
		} else {
			// Advance Melinda's animation
			pencilArmature.computeFrame(relativeFrame, 1, false);
			paperArmature.computeFrame(relativeFrame, 1, false);
			paperModel.updateToArmature();
			paperMagicModel.updateToArmature();
			target.frame = START_FRAME + relativeFrame;
		}
		
		// Handle sounds
		float[] pap = pencilArmature.bones[0].currentPosition;
		// -1 means there is no motion to measure yet, so the sound is left as it is.
		double sp = -1;
		if (status == DRAW) {
			// Sound when drawing
			sp = target.scale * Calc.dist(0.2723f*((xP-xT)*2f)/3f/sketchModel.W, 0.3851f*((yP-yT)*2f)/3f/sketchModel.H, (liftP-liftT)*0.1);
		} else if (lastPencilPos != null) {
			// Sound when modelling
			sp = target.scale * Calc.dist(lastPencilPos[0], lastPencilPos[1], lastPencilPos[2], pap[0], pap[1], pap[2]);
		}
		// Cloned because the bone's array changes when the next frame is computed.
		lastPencilPos = pap.clone();
		if (sp != -1) {
			// Volume is capped at 0.2 and pitch stays between 0.75 and 3.0. For example, sp = 0.3
			// gives volume 0.1 and pitch ≈ 0.761.
			Audio.update(sound, pos, Calc.limit(sp/3, 0, 0.2), speed, 0.75+Calc.limit(sp*sp/8, 0, 2.25));
		}

		// Update positions
		super.step();
		// Each step moves two thirds of the way to the target. For example, liftP 1 with liftT 0
		// gives 1/3, then 1/9.
		liftP = (liftP+liftT*2)/3;
		flipP = (flipP+flipT*2)/3;
		rotateP = (rotateP+rotateT*2)/3;
		xP = (xP+xT*2)/3;
		yP = (yP+yT*2)/3;
	}



	/**
	 * Draws the horn effect, the paper with the sketch texture, and then the pencil. Every matrix
	 * push is matched by a pop.
	 */
	public void render() {
		// Render the horn's gfx
		hornMagic.render(target.pos, target.scale, target.head, target.appearance.magicColor);

		GL2 gl = GFX.gl;
		gl.glPushMatrix();
		gl.glTranslated(target.pos.x(), target.pos.y(), target.pos.z());

		// Render paper
		target.master.transformTo(new float[3], null);
		gl.glScalef(target.scale, target.scale, target.scale);
		gl.glTranslatef(0, 0, -1.501f);// Base on the bottom, not center
		paperModel.render();
		// With materials off, renderMaterial(0) uses the sketch texture. The texture matrix maps
		// UVs 0..1 onto the used part of the padded texture.
		paperModel.useMaterials = false;
		texture.enable(0);
		gl.glMatrixMode(GL2.GL_TEXTURE);
		gl.glPushMatrix();
		gl.glScalef(texture.xMult, texture.yMult, 1);
		paperModel.renderMaterial(0);
		gl.glPopMatrix();
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		GFX.texDisable();
		paperModel.useMaterials = true;
		
		// Paper Magic effect
		hornMagic.enableGlow(target.appearance.magicColor);
		paperMagicModel.useMaterials = false;
		paperMagicModel.render();
		paperMagicModel.useMaterials = true;
		hornMagic.disableGlow();

		// Render pencil
		if (status == DRAW) {
			int N = 6;
			int i = (int)(N*yP);
			// Picks the paper bone under the pencil's y position, clamped to bones 0 to 6.
			int paperBoneIndex = Calc.limit(i/sketchModel.H, 0, 6);
			Bone paperBone = paperArmature.bones[paperBoneIndex];
			paperBone.transformTo(new float[] {0.2723f*(-0.5f+xP/sketchModel.W), 0.3851f*(-0.5f+yP/sketchModel.H), 0.25f+liftP*0.1f}, null);
		} else {
			// Outside DRAW, the pencil follows its own animated bone.
			pencilArmature.getBone("Pencil").transformTo(new float[3], null);
		}
		gl.glRotatef(180*flipP, 1, 0, 0);// flip the pencil over to erase
		gl.glRotatef(10+90*rotateP, 0, 0, 1);// rotate the pencil around depending on color
		pencilModel.render();
		
		// Pencil Magic Effect
		hornMagic.enableGlow(target.appearance.magicColor);
		pencilMagicModel.useMaterials = false;
		pencilMagicModel.render();
		pencilMagicModel.useMaterials = true;
		hornMagic.disableGlow();
		
		gl.glPopMatrix();
	}



	/**
	 * Also covers early removal: it restores the pony's state and stops every loop this class may
	 * have started.
	 */
	public void destroy() {
		// Restore target's state
		if (status < GIVE) {
			target.lookAt.set(restoreLookat);
			Player.me.autoLookAt = true;
		}

		Audio.stop(sound);
		Audio.stop("rub1");
		Audio.stop("rub2");
		Audio.stop("pencil");// in case we're destroyed early
		target.setState(restoreState);

		// Dispose of all the horn's gfx parts
		hornMagic.dispose();

		// Free the sketch texture
		GFX.gl.glDeleteTextures(1, texture.tex, 0);

		// Unuse the models
		pencilArmature.isInUse = false;
		StaticModel.releaseStaticModel(pencilModel);
		StaticModel.releaseStaticModel(pencilMagicModel);

		paperArmature.isInUse = false;
		paperModel.isInUse = false;
		paperMagicModel.isInUse = false;

		super.destroy();
	}
}
