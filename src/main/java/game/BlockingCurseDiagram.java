/*
 * A diagram that clings to its linked blocking-curse shape at the point nearest the player and
 * lets the player break that shape by spending blobs. Each step re-projects it onto the shape's
 * surface and, once started, shows or removes a page preview depending on which side of the
 * surface the player is on and how far away. Hitting its target opens a confirmation dialogue
 * through alarm 0; accepting runs the alarm chain 1 to 3, which spends one blob per tick, records
 * the filled-page key and shatters the diagram, pushing TriggerOff to every link. Once that key
 * exists, any hit shatters it directly, and if canRespawn is set it later re-enables its links.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;

import game.particles.DisintegratingHPRF;

import graphics.BlendMode;
import graphics.GFX;
import graphics.Tex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import mechanics.AttackTarget;
import mechanics.BlockingCurseShape;
import mechanics.GlobalKeys;
import mechanics.KeySetListener;
import mechanics.books.BestiaryPageRenderer;
import mechanics.books.Book;
import mechanics.books.BookCollection;
import mechanics.books.Page;
import mechanics.editor.Colorable;
import mechanics.editor.Customizable;
import mechanics.editor.FixedRotateable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.Calc;
import util.Element;
import util.PN;
import util.V3D;

public class BlockingCurseDiagram extends Entity implements Placeable, Linkable, Customizable, StartResettable, AttackTarget.HitListener, Colorable, ActionListener, KeySetListener {

	/**
	 * Appended to the page key to form the global key that marks this diagram's page as filled.
	 */
	public static final String FILL_PAGE_KEY_SUFFIX = "Filled";
	/**
	 * Editor parameters, read and written through the Customizable methods below.
	 */
	enum Parameters {
		@PN("Book Key") BOOK_KEY,
		@PN("Page Key") PAGE_KEY
	}

	//Linkable fields:
	private LinkState links = new LinkState();
	
	//State fields:
	String bookKey, pageKey;
	/**
	 * The linked shape the diagram sits on and whose model copy it disintegrates when shattering.
	 */
	BlockingCurseShape myShape = null;
	Book myBook = null;
	Page myPage = null;
	Element myElement = null;
	PagePreview myPreview = null;
	/**
	 * Hit target kept at pos; null before start and while broken.
	 */
	AuxTarget target;
	/**
	 * Surface normal at pos, rewritten by getSurfacePoint every step; cloned so V3D.Z itself is
	 * never changed.
	 */
	final V3D z;
	boolean started = false;
	boolean broken = false;
	/**
	 * Counts down from 150 after shattering, then goes negative while the player stays on the
	 * front side, respawning once it drops below -30.
	 */
	short brokenTimer = 0;
	
	private static final byte ASKING = 1;
	private static final byte FILLING = 2;
	private static final byte INSUFFICIENT = 3;
	/**
	 * 0 while no dialogue flow runs; any nonzero state keeps the preview alive at any distance.
	 */
	private byte correspondence = 0;
	/**
	 * When false, a shattered diagram stays broken until the next start.
	 */
	public boolean canRespawn = true;

	public BlockingCurseDiagram(V3D pos, @PN("Page Key") String pageKey) {
		// Defaults the book key to "Bestiary".
		this(pos, "Bestiary", pageKey);
	}
	
	public BlockingCurseDiagram(V3D pos, @PN("Book Key") String bookKey, @PN("Page Key") String pageKey) {
		super(pos, 319);
		this.bookKey = bookKey;
		this.pageKey = pageKey;
		// Looks up the element right away so the symbol texture is set before the first render.
		findElement();
		xScale = 32;
		yScale = 32;
		color = new float[] {1, 1, 0.5f, 1};
		z = V3D.Z.clone();
	}

	@Override
	public void start() {
		// Listens for key changes so the target's hardness follows the filled-page key.
		GlobalKeys.addKeyListener(this);
		mkTarget();
		brokenTimer = 0;
		broken = false;
		started = true;
		if (myShape != null) setSectionMask(myShape.getSectionMask());
	}
	
	private void mkTarget() {
		target = new AuxTarget(pos.clone(), this, 0, true, false);
		updateHardness();
		setTargetPos(target.pos);
		target.isHostile = false;
		target.mass = 0;
		target.setHitListener(this);
		target.radius = xScale;
	}

	@Override
	public void reset() {
		// Undoes start; broken is left as it is here and cleared on the next start.
		GlobalKeys.removeKeyListener(this);
		correspondence = 0;
		resetAlarms();
		if (myPreview != null) {
			myPreview.destroy();
			myPreview = null;
		}
		if (target != null) {
			target.destroy();
			target = null;
		}
		started = false;
	}
	
	@Override
	public void transformationChanged(byte mask) {}
	
	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
		if (propertyName == Parameters.BOOK_KEY) {
			// Only a changed key triggers a new lookup.
			if (!bookKey.equals(value)) {
				bookKey = (String) value;
				findElement();
			}
		} else if (propertyName == Parameters.PAGE_KEY) {
			if (!pageKey.equals(value)) {
				pageKey = (String) value;
				findElement();
			}
		}
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		if (propertyName == Parameters.BOOK_KEY) {
			return bookKey;
		} else if (propertyName == Parameters.PAGE_KEY) {
			return pageKey;
		}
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

	//Linkable methods:
	@Override
	public void addLink(Linkable other) throws IllegalArgumentException {
		links.addIfAccepted(this, other);
		// Only the first linked shape is adopted; later shapes stay as links but are not used for
		// placement.
		if (myShape == null && other instanceof BlockingCurseShape) myShape = (BlockingCurseShape) other;
	}

	@Override
	public boolean acceptLink(Linkable source) throws IllegalArgumentException {
		links.failIfRecursive(source);
		return true;
	}

	@Override
	public void breakLink(Linkable other) {
		links.breakLink(other);
		// Losing the current shape falls back to the first remaining shape in link order, or null.
		if (other == myShape) findShape();
	}
	
	private void findElement() {
		tex = GFX.tex("alphaCircle64");
		// State is cleared first, so a failed lookup leaves the circle texture and a null element,
		// which render draws as a plain square.
		myElement = null;
		myBook = BookCollection.getBook(bookKey);
		myPage = null;
		if (myBook != null) {
			Page p = myBook.getPage(pageKey);
			if (p != null) {
				myPage = p;
				myElement = BestiaryPageRenderer.getElement(p);
				if (myElement != null) {
					String symbolTextureName = "sym"+myElement.symbol;
					Tex symbol = GFX.tex(symbolTextureName);
					if (symbol != null) tex = symbol;
				}
			}
		}
		if (myElement == null) System.err.println("Warning: book "+bookKey+" page "+pageKey+" resulted in a null element(b="+myBook+", p="+myPage+")");
	}
	
	private void findShape() {
		myShape = null;
		for (Linkable l : links) {
			if (l instanceof BlockingCurseShape) {
				myShape = (BlockingCurseShape) l;
				break;
			}
		}
	}
	
	@Override
	public Linkable[] getLinks() {
		return links.getLinks();
	}

	@Override
	public void setLinks(Linkable[] links) {
		this.links.setLinks(links);
		findShape();
	}

	@Override
	public Object push(Linkable source, Object message) {
		return false;
	}

	@Override
	public void sendInitialMessage() {
		// Turns every linked object on at level start.
		for (Linkable l: links) l.push(this, DefaultMessage.TriggerOn);
	}

	@Override
	public void step() {
		if (myShape != null) {
			visible = myShape.isVisible();
			// The reference lies 20 units from the player along the player's z axis; the shape
			// writes the surface point into pos and the normal into z.
			myShape.getSurfacePoint(Player.me.pos.clone().add(Player.me.z, 20), pos, z);
			// Moves 4 units off the wall toward the side the diagram faces: along the normal for
			// external shapes, against it for internal ones.
			pos.add(z, myShape.isInternal()?-4:4);
		}
		if (started) {
			// Signed distance of the player along that facing side; positive when the player is on
			// the diagram's side.
			double dz = Player.me.pos.clone().sub(pos).dot(z);
			if (myShape != null && myShape.isInternal()) dz *= -1;
			if (broken) {
				if (myPreview != null) {
					myPreview.despawn();
					myPreview = null;
				}
				if (canRespawn) {
				// First the 150-step cooldown runs out; then each step with the player more than
				// its radius in front counts further down, playing the sound on the first such
				// step, and after 31 steps links are re-enabled and the target is rebuilt;
				// stepping back resets the count and stops the sound.
				if (brokenTimer > 0) brokenTimer--;
				else if (dz > Player.me.radius) {
					if (brokenTimer == 0) Audio.play("glassInvert", pos, 0.67, null, 0.98+Math.random()*0.04);
					brokenTimer--;
					if (brokenTimer < -30) {
						for (Linkable l : links) l.push(this, DefaultMessage.TriggerOn);
						mkTarget();
						broken = false;
					}
				} else if (brokenTimer < 0) {
					brokenTimer = 0;
					Audio.stop("glassInvert");
				}
				}
			} else if (!(dz < 200) && correspondence <= 0) {
				if (myPreview != null) {
					myPreview.despawn();
					myPreview = null;
				}
			} else {
				boolean hasPage = GlobalKeys.hasKey(pageKey);
				// Shows the blob counter only while the page is owned but not yet filled.
				if (hasPage && !GlobalKeys.hasKey(pageKey+FILL_PAGE_KEY_SUFFIX)) Overlay.me.showBlobs = 1;
				if (myPreview == null && hasPage) myPreview = new PagePreview(myBook, myPage, myElement);
				if (myPreview != null) {
					// The glow bump from the last added blob fades by 0.1 per step.
					if (myPreview.lastGlowAdder > 0) myPreview.lastGlowAdder = Math.max(myPreview.lastGlowAdder - 0.1f, 0);
					if (alarm[3] > 0) {
						// During the 45-step reward countdown, alarm[3] = 15 gives f = 2/3, a
						// 1-in-6 chance of a click with glow 0, otherwise glow 1 - 15/30 = 0.5.
						float f = 1.0f - alarm[3]/(float) FILL_TIME;
						if (Math.random() < f/4f) {
							Audio.play("click1", null, 0.33f, null, 1+Math.random()*0.5);
							Audio.position("charge0", null, 0.33);
							myPreview.glow = 0;
						} else {
							Audio.position("charge0", null, 0.67);
							myPreview.glow = 1.0f - alarm[3]/(float) FILL_TIME_BASE;
						}
					}
				}
			}
		}
		super.step();
		if (target != null) {
			// Keeps the target on the diagram and cancels any velocity it picked up from hits.
			setTargetPos(target.pos);
			target.speed.set(0,0,0);
		}
	}
	
	/**
	 * Overridable hook for where the target sits; here exactly at pos.
	 */
	protected void setTargetPos(V3D targetPos) {
		targetPos.set(pos);
	}
	
	@Override
	public void render() {
		final int maxDist = 1600;
		// Squared distance skips the square root for diagrams out of range; alpha then falls
		// linearly, so 800 units gives 0.5.
		double dist = Camera.me.pos.sqDistance(pos);
		if (dist < maxDist*maxDist) {
			dist = Math.sqrt(dist);
			float alpha = 1-(float) dist/maxDist;
			GL2 gl = GFX.gl;
			gl.glPushMatrix();
			V3D p = iPos();
			gl.glTranslated(p.p[0], p.p[1], p.p[2]);
			// Turns the flat quad to face along the surface normal.
			GFX.transformInto(z);
			// Culling is off so the quad shows from both sides.
			gl.glDisable(GL.GL_CULL_FACE);
			gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_EMISSION, GFX.mix4f(color, GFX.BLACK, 0.25f), 0);
			gl.glColor4fv(GFX.alpha(color, alpha), 0);
			gl.glScalef(xScale, yScale, 1);
			if (myElement == null) GFX.unitSquare.render();
			else {
				float sr = 0.25f;
				gl.glEnable(GL2.GL_ALPHA_TEST);
				// The alpha test discards fully transparent symbol pixels; the function is set
				// back to GEQUAL 1 before the test is disabled.
				gl.glAlphaFunc(GL.GL_GREATER, 0);
				GFX.drawRectangle(-sr, -sr, sr, sr, tex, 0);
				gl.glAlphaFunc(GL.GL_GEQUAL, 1);
				gl.glDisable(GL2.GL_ALPHA_TEST);
				// The outline is drawn from the element's electron count per shell.
				int[] config = myElement.getElectronConfigurationByShell();
				BestiaryPageRenderer.drawOutline(gl, config, 0.42f, 0.6f, 64f*alpha, BlendMode.NORMAL, GFX.alphaMult(color, alpha), GFX.tex("beamAlpha"), 0.025f, GFX.tex("circleOutlineAlpha"), 0.08f);
			}
			gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_EMISSION, GFX.emitColor, 0);
			gl.glEnable(GL.GL_CULL_FACE);
			gl.glPopMatrix();
		}
	}
	
	//Alarms: 0 -> Show dialogue, 1 -> Add blob, repeat if more left, 2 -> Play charge up sound, 3 -> Reward
	private static final int FILL_TIME_BASE = 30;
	/**
	 * 45 steps in all; step's glow uses the shorter base, so it reaches 1 as the alarm reaches 0.
	 */
	private static final int FILL_TIME = FILL_TIME_BASE+15;
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// The source is the Dialogue created by alarm 0, the only place this listener is added.
		Dialogue d = (Dialogue) e.getSource();
		if (correspondence == ASKING) {
			// Option 0 is "Activate"; it proceeds only if the unused blobs cover the element's
			// number, such as 3 blobs for number 3.
			if (d.getHighlightedOption() == 0) {
				int availableBlobCount = Blob.getUnusedBlobCount();
				if (availableBlobCount >= myElement.number) {
					correspondence = FILLING;
					d.destroy();
					alarm[1] = 30;
				} else {
					Audio.play("error", null, 0.8, null, 0.98+Math.random()*0.04);
					d.setText("You do not have enough #FFFF00blobs##...");
					d.setOptions(null, null, new String[] {"Oh"});
					// Reuses the open dialogue with one option; acknowledging it falls into the
					// final else branch.
					correspondence = INSUFFICIENT;
				}
			} else {
				d.destroy();
				Player.me.controls = true;
				correspondence = 0;
			}
		} else {
			// Any action outside ASKING, including the INSUFFICIENT acknowledgement, closes the
			// dialogue and gives control back.
			d.destroy();
			Player.me.controls = true;
			correspondence = 0;
		}
	}
	
	@Override
	public void alarmTriggered(int index) {
		if (index == 0) {
			int nBlobs = myElement.number;
			Dialogue myDialogue = new Dialogue(new V3D(0.5, 0.5, 0), Dialogue.SYSTEM_BGCOLOR, Dialogue.SYSTEM_FONT_COLOR, "Activate this diagram? This will consume #FFFF00"+nBlobs+" "+(nBlobs == 1?"blob":"blobs")+"##.", null, null, "Activate", "Do nothing");
			myDialogue.addActionListener(this);
		} else if (index == 1) {
			// One blob per trigger: with number 3, fills happen 30, 35 and 40 steps after
			// acceptance, alarm 2 fires 15 steps later and the reward 45 after that.
			GlobalKeys.incrementCounter("Used YBlobs", 1);
			Audio.play("flame0", null, 0.5, null, 0.98+Math.random()*0.04);
			myPreview.fill++;
			myPreview.lastGlowAdder = 1;
			if (myPreview.fill == myElement.number) alarm[2] = 15;
			else alarm[1] = 5;
		} else if (index == 2) {
			Audio.play("charge0", pos, 0.67, null, 0.65+Math.random()*0.04);
			alarm[3] = FILL_TIME;
		} else if (index == 3) {
			// Reward: clears the preview, stores the filled key so later hits shatter directly,
			// returns control and shatters.
			myPreview.glow = 0;
			myPreview.fill = 0;
			GlobalKeys.addKey(pageKey+FILL_PAGE_KEY_SUFFIX);
			Player.me.controls = true;
			correspondence = 0;
			shatter();
		}
	}
	
	@Override
	public AttackTarget.Hit hit(SphereEntity source, float damage, V3D impulse, double multiplicator) {
		// Before filling, every hit is shielded; owning the page also freezes the player and
		// schedules the dialogue in 30 steps.
		if (!GlobalKeys.hasKey(pageKey+FILL_PAGE_KEY_SUFFIX)) {
			if (GlobalKeys.hasKey(pageKey)) {
				Player.me.controls = false;
				Player.me.resetControls();
				correspondence = ASKING;
				alarm[0] = 30;
			}
			return AttackTarget.Hit.SHIELDED;
		} else {
			shatter();
			return AttackTarget.Hit.TRUE;
		}
	}
	
	private void shatter() {
		// Repeat calls while broken do nothing.
		if (broken) return;
		// TriggerOff disables linked shapes such as the blocking cylinder.
		for (Linkable l : links) l.push(this, DefaultMessage.TriggerOff);
		if (myShape != null) {
			Audio.play("glass1", pos, 1, null, 0.9+Math.random()*0.2);
			float[][] rotation = null;
			if (myShape instanceof FreeRotateable) {
				V3D x = ((FreeRotateable) myShape).getXVector(), y = ((FreeRotateable) myShape).getYVector(), z = ((FreeRotateable) myShape).getZVector();
				// Each row holds one component of the x, y and z vectors, so the shape's axes
				// become the matrix columns.
				rotation = new float[][] {{(float) x.x(), (float) y.x(), (float) z.x()}, {(float) x.y(), (float) y.y(), (float) z.y()}, {(float) x.z(), (float) y.z(), (float) z.z()}};
			} else if (myShape instanceof FixedRotateable) {
				float x = (float) ((FixedRotateable) myShape).getAxisX(), y = (float) ((FixedRotateable) myShape).getAxisY(), z = (float) ((FixedRotateable) myShape).getAxisZ(), a = (float) ((FixedRotateable) myShape).getRotation();
				// Fixed-rotation shapes give an axis and angle instead; any other shape gets a
				// null rotation.
				rotation = Calc.makeEulerMatrix(new float[] {x, y, z}, a);
			}
			// The effect disintegrates a fresh model copy placed at the shape's position and
			// scales.
			DisintegratingHPRF d = new DisintegratingHPRF(myShape.getPosition().clone(), myShape.getModelCopy(), myShape.isDoubleSided(), myShape.isInternal(), rotation, myShape.getXScale(), myShape.getYScale(), myShape.getZScale(), 4);
			d.setDepth(getDepth()-1);
			d.color = GFX.alpha(GFX.RED, 0.5f);
			d.bm = BlendMode.MULTIPLY_RGB;
			d.tex = GFX.tex("grayNoise");
			d.imageSpeed = 0.75f;
		}
		if (target != null) {
			target.destroy();
			target = null;
		}
		// Starts the cooldown that step counts down before respawn checks begin.
		brokenTimer = 150;
		broken = true;
	}
	
	@Override
	public float getLife(SphereEntity source) {
		return 0;
	}

	@Override
	public float getMaxLife(SphereEntity source) {
		return 0;
	}
	
	@Override
	public void keyAdded(String key) {
		updateHardness();
	}

	@Override
	public void keysReset() {
		updateHardness();
	}
	
	private void updateHardness() {
		// Hardness is 0 once the page is filled and 3 before that.
		if (target != null) target.hardness = GlobalKeys.hasKey(pageKey+FILL_PAGE_KEY_SUFFIX)?0:3;
	}

	@Override
	public boolean getAddEventsForReset() {
		return false;
	}
	
}
