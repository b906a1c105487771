/*
 * Game-over menu that shows the player's pony in a small lit 3D scene, shaking its head and
 * crying, above two choices. The constructor stops all audio, halves the music multiplier, starts
 * the continue track, picks a random name and title, and builds the two linked buttons; the world
 * and pony are built later, on the first step. The screen keeps its own entity list, fed by the
 * creation, depth-change and destruction callbacks and sorted lazily with Entity.COMPARATOR. Yes
 * reloads the last checkpoint through goBack, and no or escape calls Main.quit.
 */
package menu;

import audio.Audio;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;

import game.Entity;
import game.Pony;
import game.Root;
import game.environment.World;

import graphics.BlendMode;
import graphics.GFX;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import main.Main;

import mechanics.PlanarWorld;

import util.Asserter;
import util.Calc;
import util.V3D;
import util.V3F;

public class GameOverScreen extends MenuScreen<Configurable> {
	
	boolean initialized = false;
	String name;
	
	Selectable<Object> yesButton, noButton;
	ArrayList<Entity> entityList = new ArrayList<Entity>();
	/**
	 * Set by creation and depth changes so that the next sortIfDirty reorders entityList; it is
	 * cleared after sorting.
	 */
	boolean listDirty = false;
	/**
	 * Holds the modelview captured on each render right after the camera is placed;
	 * getCameraMatrix returns it.
	 */
	float[] cameraMatrix = new float[16];
	PlanarWorld world;
	Pony pon;
	String title;
	
	public GameOverScreen(MenuMan menuMan) {
		super(menuMan);
		
		Audio.instance.stopAll();
		menuMan.musicMultiplier = 0.5f;
		menuMan.updateMusicVolume();
		Audio.playMusic(0, 0, 1.0, "Continue.ogg");
		
		List<String> names = Main.getPlayerAppearance().getAllNames();
		// Needs at least one name; the index is uniform in 0 to size - 1.
		name = names.get((int)(Math.random() * names.size()));
		
		title = Calc.choose(new String[] {
			"GAME OVER", "MISSION FAILED", "FISSION MAILED",
			"YOU DEAD", "YOU DIED", "CONTINUE?", "TRY AGAIN?", "FAIL",
			"YOU MADE " + name.toUpperCase() + " CRY" });
		
		// The buttons sit 128 px apart; yes has only a down link and no has only an up link, so
		// navigation stays between the two.
		yesButton = new Selectable<Object>(null, 32, 72 + 44, 576, 48) {

			@Override
			public void highlight() {
				GameOverScreen.this.highlight = this;
			}
			
			@Override
			public Selectable<?> down() {
				return noButton;
			}
			
			@Override
			public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
				if (!isStillHighlighted) {
					return false;
				}
				
				Audio.stopMusic(0);
				MenuMan.playBack();
				// Music stops first; the reload and the switch back to front-face culling run in
				// the callback handed to goBack.
				menuMan.goBack(new Runnable() {
					@Override
					public void run() {
						Root.reloadLastCheckpoint();
						GFX.setCullFace(GL.GL_FRONT);
					}
				});
				return true;
			}
			
		};
		
		noButton = new Selectable<Object>(null, 32, 72 + 172, 576, 48) {

			@Override
			public void highlight() {
				GameOverScreen.this.highlight = this;
			}
			
			@Override
			public Selectable<?> up() {
				return yesButton;
			}
			
			@Override
			public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
				if (!isStillHighlighted) {
					return false;
				} else {
					GameOverScreen.this.escape(mouse);
					return true;
				}
			}
			
		};
		
		highlight = yesButton;
	}
	
	private void initialize() {
		world = new PlanarWorld(World.Ambience.CAVE.getSkyTexture(), GFX.WHITE, GFX.unitSquareTesselated64, 64, 64);
		
		pon = new Pony(new V3D(0, 0, 24.016),
				Main.getPlayerAppearance()) {
			
			// Shake cycle: each time shakeTimer runs out, shakePhase drops by one. Going below 0
			// starts a shake with a random side, 3 to 9 swings and a tired mood. Middle swings get
			// timer 7, the last (phase 1) gets timer 11 and a worried mood, and phase 0 rests for
			// a timer of 50 to 149. The first shake begins after 121 steps.
			int shakePhase = -1;
			byte shakeSign = 1;
			int shakeTimer = 120;
			float shakeAcc = 0.0f;
			float shakeMod = 0.0f;
			
			{
				world.addCollisionListener(this);
				this.setState(15);
				
				frame = START_FRAME_EXT + 84;
				setMood(Pony.Mood.WORRIED, true);
			}
			
			@Override
			protected void drowning() {
				
			}
			
			@Override
			public void step() {
				super.step();
				crying = 1.0f;
				
				shakeTimer--;
				if (shakeTimer < 0) {
					shakePhase--;
					shakeAcc = 0.0f;
					if (shakePhase == 0) {
						shakeTimer = (int)(50 + Math.random() * 100);
					} else if (shakePhase == 1) {
						shakeTimer = 11;
						setMood(Pony.Mood.WORRIED, false);
					} else if (shakePhase > 0) {
						shakeTimer = 7;
					} else {
						shakeSign = (byte)(Math.random() < 0.5 ? -1 : 1);
						shakePhase = (int)(3 + Math.random() * 7);
						shakeTimer = 11;
						setMood(Pony.Mood.TIRED, false);
					}
				}
				// Each swing restarts the ease at 0, and it then grows by 0.1 plus up to 0.15 per
				// step, so a new swing starts gently.
				shakeAcc = Math.min(1.0f, shakeAcc + 0.1f + shakeMod * 0.15f);
				
				blinkTimer = shakeMod * 3.0f;
				
				if (shakePhase > 0) {
					// Ramps to 1 over 30 shaking steps and decays by 10% per step at rest; it
					// feeds blinkTimer and the head pitch.
					shakeMod = Math.min(1.0f, shakeMod + 1/30.0f);
				} else {
					shakeMod *= 0.9f;
				}
				
				float target;
				// At rest the head aims straight ahead; phase 1 is a smaller swing, and even and
				// odd phases alternate sides.
				if (shakePhase <= 0) {
					target = 0;
				} else if (shakePhase == 1) {
					target = -0.55f * shakeSign;
				} else if (shakePhase % 2 == 0) {
					target = 0.88f * shakeSign;
				} else {
					target = -0.88f * shakeSign;
				}
				
				// Weighted ease toward the target, with the old value at weight 7 and the target
				// at weight shakeAcc: from 0 toward 0.88 with shakeAcc 1 gives 0.88 / 8 = 0.11.
				headRotZ = (headRotZ * 7.0f + target * shakeAcc) / (7.0f + shakeAcc);
				
				rotateHead(-headRotZ / 4.0f, 0.2f + shakeMod * 0.15f - shakeMod * (float)Math.pow(headRotZ, 2) / 4.0f,
						headRotZ, false);
				lookAt.set(V3D.ZERO).add(4.0, 0.0, 0.0);
				lookAt(lookAt);
			}
			
			@Override
			public String toString() {
				return "Test Pony";
			}
			
		};
		
		
	}
	
	private void sortIfDirty() {
		if (listDirty) {
			Collections.sort(entityList, Entity.COMPARATOR);
			listDirty = false;
		}
	}
	
	@Override
	protected void escape(boolean mouse) {
		MenuMan.playBack();
		Main.quit();
	}
	
	@Override
	protected void instanceCreated(Entity e) {
		entityList.add(e);
		listDirty = true;
	}

	@Override
	protected void preDepthChange(Entity e) {
		return;
	}

	@Override
	protected void postDepthChange(Entity e) {
		listDirty = true;
	}

	@Override
	protected void instanceDestroyed(Entity e) {
		// The entity must be in the list, since remove returns false otherwise.
		Asserter.check(entityList.remove(e));
	}

	@Override
	public PlanarWorld getWorld() {
		return world;
	}

	@Override
	public float[] getCameraMatrix() {
		return cameraMatrix;
	}
	
	@Override
	protected void stepWithoutConfiguration() {
		super.stepWithoutConfiguration();
		
		if (!initialized) {
			initialize();
			// Sorts at once so entities created during setup are ordered for the first step.
			sortIfDirty();
			initialized = true;
		}
		
		// clone it so it can be modified if entities spawn more entities or destroy others
		List<Entity> tmpQueue = new ArrayList<Entity>(entityList);
		for (Entity e : tmpQueue) {
			e.beginStep();
		}
		// Re-sorting between phases keeps entityList ordered, but the snapshot is not re-sorted,
		// so entities created during this step first run on the next step.
		sortIfDirty();
		for (Entity e : tmpQueue) {
			e.step();
		}
		sortIfDirty();
		for (Entity e : tmpQueue) {
			e.endStep();
		}
		sortIfDirty();
	}
	
	@Override
	public void putSelectables(ArrayList<Selectable<?>> buf) {
		buf.add(yesButton);
		buf.add(noButton);
	}
	
	@Override
	public void destroy() {
		// Iterates a copy so entityList may change during destruction; entities already destroyed
		// are skipped.
		List<Entity> tmpQueue = new ArrayList<Entity>(entityList);
		for (Entity e : tmpQueue) {
			if (!e.isDestroyed()) {
				e.destroy();
			}
		}
		
		return;
	}
	
	@Override
	public void render(GL2 gl, float interp) {
		gl.glClearColor(0, 0, 0, 1);
		gl.glClear(GL2.GL_COLOR_BUFFER_BIT | GL2.GL_DEPTH_BUFFER_BIT);
		
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		// Both matrices are pushed here and popped after the scene, leaving the menu's matrices as
		// they were; the aspect is fixed at 16:9.
		GFX.glu.gluPerspective(45.0f, 16.0f / 9.0f, 1f, 16000.0f);
		
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		GFX.glu.gluLookAt(150, 50, 50, 0, -50, 40, 0, 0, 1);
		
		gl.glGetFloatv(GL2.GL_MODELVIEW_MATRIX, cameraMatrix, 0); // save the camera matrix
		
		gl.glPushAttrib(GL2.GL_COLOR_BUFFER_BIT | GL2.GL_DEPTH_BUFFER_BIT |
				GL2.GL_LIGHTING_BIT | GL2.GL_POLYGON_BIT);
		gl.glEnable(GL.GL_CULL_FACE);
		GFX.setCullFace(GL.GL_BACK);
		gl.glEnable(GL2.GL_DEPTH_TEST);
		gl.glDepthFunc(GL2.GL_LEQUAL);
		gl.glEnable(GL2.GL_BLEND);
		BlendMode.NORMAL.set();
		gl.glColorMaterial(GL.GL_FRONT_AND_BACK, GL2.GL_AMBIENT_AND_DIFFUSE);
		gl.glEnable(GL2.GL_COLOR_MATERIAL);
		gl.glEnable(GL2.GL_NORMALIZE);
		gl.glEnable(GL2.GL_LIGHTING);
		
		
		float[] lightColor = new float[] {0.5f, 0.75f, 1.0f, 1.0f};
		gl.glEnable(GL2.GL_LIGHT0);
		gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_AMBIENT, GFX.BLACK, 0);
		gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_SPECULAR, lightColor, 0);
		gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_DIFFUSE, lightColor, 0);
		
		// Create the light position
		V3F spotDir = new V3F(-0.25f, 0.5f, -1).normalize();
		float[] spotPos = new float[4];
		// The light sits 200 units back along the spot direction, and w = 1 makes it a positional
		// spotlight, narrowed by the 16 degree cutoff below.
		spotDir.clone().multiply(-200).toFloat(spotPos, 0);
		spotPos[3] = 1;
		
		gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_POSITION, spotPos, 0);
        gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_SPOT_DIRECTION, spotDir.p, 0);
        gl.glLightf( GL2.GL_LIGHT0, GL2.GL_SPOT_EXPONENT, 128.0f);
        gl.glLightf( GL2.GL_LIGHT0, GL2.GL_SPOT_CUTOFF, 16.0f);
        gl.glLightf( GL2.GL_LIGHT0, GL2.GL_CONSTANT_ATTENUATION, 0);
        gl.glLightf( GL2.GL_LIGHT0, GL2.GL_LINEAR_ATTENUATION, 0);
        gl.glLightf( GL2.GL_LIGHT0, GL2.GL_QUADRATIC_ATTENUATION, 0.00001f);
        gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_SPECULAR, GFX.BLACK, 0);
        gl.glMateriali(GL.GL_FRONT_AND_BACK, GL2.GL_SHININESS, 32);
        gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_EMISSION, GFX.BLACK, 0);
        gl.glLightModelfv(GL2.GL_LIGHT_MODEL_AMBIENT, new float[] {0, 0, 0, 1.0f}, 0);
        gl.glLightModeli(GL2.GL_LIGHT_MODEL_LOCAL_VIEWER, GL.GL_TRUE);
		gl.glLightModeli(GL2.GL_LIGHT_MODEL_COLOR_CONTROL, GL2.GL_SEPARATE_SPECULAR_COLOR);
		
		gl.glColor4fv(GFX.WHITE, 0);
		
		
		for (Entity e : entityList) {
			e.render();
		}
		
		// Restores the attributes and both matrices in reverse push order, leaving modelview
		// current for the text.
		gl.glPopAttrib();
		gl.glPopMatrix();
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glPopMatrix();
		
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		
		int txOffset = 0;
		int tyOffset = noButton.height() / 2 + kirsty48.getFont().getSize() / 5;
		gl.glPushMatrix();
		gl.glTranslatef(txOffset, tyOffset, 0);
		gl.glScalef(1, -1, 0);
		kirsty48.begin3DRendering();
		kirsty48.setColor(1, 1, 1, 0.5f);
		// At half scale the title is half its bounds wide, so subtracting a quarter of the bounds
		// centres it on x = 320.
		String str = title; kirsty48.draw3D(
				str, (float)(320 - kirsty48.getBounds(str).getWidth() / 4), 8, 0, 0.5f);
		kirsty48.setColor(1, 1, 1, highlight == yesButton ? 1 : 0.25f);
		kirsty48.draw3D("Save " + name, yesButton.x() + 16, -yesButton.y(), 0, 0.5f);
		kirsty48.setColor(1, 1, 1, highlight == noButton ? 1 : 0.25f);
		kirsty48.draw3D("Abandon " + name, noButton.x() + 16, -noButton.y(), 0, 0.5f);
		kirsty48.end3DRendering();
		gl.glPopMatrix();
	}
	
}
