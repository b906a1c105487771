/*
 * Simulates, animates and draws a skeletal pony entity. Each game step first looks up the water
 * under it. It then runs physics, input handling, orientation smoothing, the animation state
 * machine, automatic turning, wing trails, the shadow and the counters, in that order. endStep
 * then poses the armature and moves the hair, tail and ragdoll chains against body spheres. The
 * integer state field drives both behaviour and the animation frame range, and setState is where a
 * transition resets frames, facing vectors and bone post-matrix modes. loadModels takes model and
 * armature instances and destroyAppearance releases them, so setAppearance and revive pair the two
 * and then rebuild the chains with initHairTail.
 */
package game;

import audio.Audio;
import com.jogamp.opengl.GL2;
import game.environment.Water;
import game.environment.World;
import game.particles.Smoke;
import game.particles.Spark;
import game.particles.SpeedSplash;
import graphics.Armature;
import graphics.BlendMode;
import graphics.Bone;
import graphics.GFX;
import graphics.LightUser;
import graphics.Material;
import graphics.MatrixStack;
import graphics.Model;
import graphics.Mtllib;
import java.awt.Color;
import java.util.ArrayList;

import main.Main;
import main.Scene;
import mechanics.AbstractWater;
import mechanics.AbstractWorld;
import mechanics.AttackState;
import mechanics.CollisionNotifyable;
import mechanics.PonyData;
import mechanics.RegisteredTerrain;
import mechanics.Sonancy;
import mechanics.TearDeformer;
import mechanics.ThreePassCollisionListener;
import util.Calc;
import util.OwgEnum;
import util.V3D;

/**
 * Pony superclass.
 *
 * Reusing a model or armature rests on its isInUse flag: destroyAppearance clears it and
 * loadModels sets it or takes a soft copy, so each pony poses its own instances.
 */
public abstract class Pony extends SphereEntity implements LightUser, ThreePassCollisionListener {
	/**
	 * Read by the static initializer, which runs once when the class loads; when true, every
	 * PonyData's hair, tail, wing, body and accessory models are requested up front, and the
	 * returned models are not stored anywhere.
	 */
	public static boolean PRELOAD_MODELS = false;

	/**
	 * Values for the armored field. renderModels draws the finger, toe, foot and hand pieces for
	 * any value above 0. Only ARMOR_FULL adds the shoulder pieces and the chest.
	 */
	public static final int ARMOR_NONE = 0;
	public static final int ARMOR_HOOVES = 1;
	public static final int ARMOR_FULL = 2;

	/**
	 * State ids held in the state field. Most of the code compares state with the bare numbers
	 * rather than these names, so a renumbering has to find both forms.
	 */
	public static final int IDLE = 0;
	public static final int TURN180 = 1;
	public static final int TURN105 = 2;
	public static final int TURN45 = 3;
	public static final int TROT = 4;
	public static final int RUN = 5;
	public static final int SKID = 6;
	public static final int SKIDSTAND = 7;
	public static final int JUMP = 8;
	public static final int FLY = 10;
	public static final int ROLL = 11;
	public static final int SWIM = 12;
	public static final int FASTTURN = 13;
	public static final int FASTTURN105 = 14;
	public static final int EXTERNAL = 15;
	public static final int FLINCH = 16;
	public static final int TURNTROT12_5 = 17;
	public static final int TURNTROT25 = 18;
	public static final int TURNTROT45 = 19;
	public static final int TURNTROT75 = 20;
	public static final int DEAD = 21;
	/**
	 * Attack states occupy GROUND_ATTACK_MIN up to, but not including, GROUND_ATTACK_MIN +
	 * GROUND_ATTACK_NUM (22 to 37), the range isAttacking and canDodge test.
	 */
	public static final int GROUND_ATTACK_MIN = 22;
	public static final int GROUND_ATTACK_NUM = 16;

	/**
	 * The START_FRAME constants are running sums of the first one to four values returned when the
	 * BVH files are joined into one armature. Every attack, turn, flinch and mood frame number
	 * used below is an offset from one of them.
	 */
	public static final int[] sections = Armature.joinBVH("pony.bvh", "ponyMove.bvh", "ponyAttack.bvh", "ponyExt.bvh", "melindaAttacks.bvh", "ponyMoods.bvh");
	public static final int START_FRAME_ATTACK = sections[0];
	public static final int START_FRAME_EXT = sections[0] + sections[1];
	public static final int START_FRAME_MELINDA = sections[0] + sections[1] + sections[2];
	public static final int START_FRAME_MOODS = sections[0] + sections[1] + sections[2] + sections[3];

	/**
	 * The ordinal is added to START_FRAME_MOODS to choose the face pose in moodUpdate and in the
	 * blink code, so reordering or inserting a value changes the pose every later mood gets.
	 */
	public enum Mood {
		HAPPY, NEUTRAL, AGGRAVATED, AGGRESSIVE, HURT, SMUG, TIRED, COOL, BUMMED, CONFUSED, PLEASED, SURPRISED, WORRIED, DRUGGED
	}

	/**
	 * These models are shared by all ponies instead of being loaded per instance; the static block
	 * marks each as in use, the same flag loadModels checks before handing a model to one pony.
	 */
	protected static Model upperTeethFillyModel;
	protected static Model lowerTeethFillyModel;
	protected static Model upperTeethModel;
	protected static Model lowerTeethModel;
	protected static Model blushModel;
	protected static Model eyeSphereModel;
	protected static Model armorFootModel;
	protected static Model armorToeModel;
	protected static Model armorHandModel;
	protected static Model armorFingerModel;
	protected static Model armorShoulderModel;
	protected static Model armorChestModel;

	static {
		// move the master bone's vertical offset onto its direct children
		Armature armature = Armature.get("pony.bvh");
		Bone master = armature.getBone("IK.Master");
		for (int i = 0; i < armature.frames; i++) {
			// Removes the bone's rest offset from every frame's master position, leaving only the
			// per-frame motion in the data.
			master.setPositionData(i, master.getX(i) - master.offsetFromParent[0], master.getY(i) - master.offsetFromParent[1], master.getZ(i) - master.offsetFromParent[2]);
			float dy = master.getY(i);
			// Any vertical motion left on the master is zeroed there and added to the Y of each
			// direct child for that frame. For example, a frame with master Y 0.3 ends with master
			// Y 0 and each child raised by 0.3, so the motion is carried one level down.
			if (dy != 0) {
				master.setPositionData(i, master.getX(i), 0, master.getZ(i));
				for (int j = 0; j < armature.bones.length; j++) {
					Bone b = armature.bones[j];
					if (b.getParent() == master) {
						b.setPositionData(i, b.getX(i), b.getY(i) + dy, b.getZ(i));
					}
				}
			}
		}
		// Each shared model is flagged isInUse right after loading so that no pony's per-instance
		// loading treats it as free.
		upperTeethModel = Model.get("upperTeeth.obj", null, null);
		upperTeethModel.isInUse = true;
		lowerTeethModel = Model.get("lowerTeeth.obj", null, null);
		lowerTeethModel.isInUse = true;
		upperTeethFillyModel = Model.get("upperTeethFilly.obj", null, null);
		upperTeethFillyModel.isInUse = true;
		lowerTeethFillyModel = Model.get("lowerTeethFilly.obj", null, null);
		lowerTeethFillyModel.isInUse = true;
		armorFootModel = Model.get("armorFoot.obj", null, null);
		armorFootModel.isInUse = true;
		armorToeModel = Model.get("armorToe.obj", null, null);
		armorToeModel.isInUse = true;
		armorHandModel = Model.get("armorHand.obj", null, null);
		armorHandModel.isInUse = true;
		armorFingerModel = Model.get("armorFinger.obj", null, null);
		armorFingerModel.isInUse = true;
		armorShoulderModel = Model.get("armorShoulder.obj", null, null);
		armorShoulderModel.isInUse = true;
		armorChestModel = Model.get("armorChest.obj", null, null);
		armorChestModel.isInUse = true;
		blushModel = Model.get("ponyBlush.obj", null, null);
		blushModel.isInUse = true;
		eyeSphereModel = Model.get("eyeSphere.obj", null, null);
		eyeSphereModel.isInUse = true;
		// Preloading only requests the models; nothing here keeps the results.
		if (PRELOAD_MODELS) {
			for (PonyData d : OwgEnum.values(PonyData.class)) {
				Armature hair = Armature.get(d.hairArmature);
				Model.get(d.hairModel, hair, null);
				Armature tail = Armature.get(d.tailArmature);
				Model.get(d.tailModel, tail, null);
				Armature wing = Armature.get(d.wingArmature);
				Model.get(d.wingModel, wing, null);
				Model.get(d.model, armature, null);
				Model.get(d.accessoryModel, armature, null);
			}
		}
		// Registers the eight attacks whose ids (the second argument) match TRIPLET_1 to LAUNCH
		// below. stepStates and stepHandling read their frame ranges, frame speed, impact bone,
		// blast radius, damage, follow-up states and the canJump and canDodge flags through
		// AttackState.get(state).
		new AttackState("Triplet1", 22, 1.5f, 0f, 10f, 10f, 15f, 18f, "Finger.L", 16.0, 1f, 0, 23, 23, true, true);
		new AttackState("Triplet2", 23, 1.25f, 19f, 27f, 27f, 32f, 35f, "Finger.R", 32.0, 1f, 0, 24, 24, true, true);
		new AttackState("Triplet3", 24, 1f, 36f, 52f, 63f, 63f, 64f, "HeadExt", 32.0, 2f, 0, 0, 0, true, true);
		new AttackState("TurnKick", 25, 1f, 65f, 87f, 96f, 96f, 96f, "Toe.R", 32.0, 6f, 0, 0, 0, false, false);
		new AttackState("FollowUp1", 26, 1.5f, 98f, 109f, 109f, 117f, 121f, "Finger.R", 20.0, 1.25f, 0, 27, 27, false, true);
		new AttackState("FollowUp2", 27, 1.25f, 129f, 137f, 137f, 146f, 149f, "Finger.L", 26.0, 1.25f, 0, 28, 28, false, true);
		new AttackState("FollowUp3", 28, 1f, 150f, 160f, 168f, 168f, 169f, "Finger.L", 34.0, 2f, 0, 0, 0, false, true);
		new AttackState("Launch", 29, 1f, 170f, -1f, 185f, 185f, 185f, null, 48.0, 3f, 8, 8, 8, false, false);
	}

	/**
	 * Named forms of the attack ids; stepHandling and stepStates mostly use the literals 22 to 29
	 * instead.
	 */
	public static final int TRIPLET_1 = 22, TRIPLET_2 = 23, TRIPLET_3 = 24, TURNKICK = 25, FOLLOWUP_1 = 26, FOLLOWUP_2 = 27, FOLLOWUP_3 = 28, LAUNCH = 29;

	// CONSTANTS
	protected static final double SP_TROT_ENABLE = 2.0;
	protected static final double SP_TROT_DISABLE = 1.0;
	/**
	 * The literals in land and stepStates follow the run pair: a trot turns into a run above
	 * relative speed 10, and a run drops back to a trot below 9.5. The 0.5 gap keeps a pony near
	 * the threshold from switching every step.
	 */
	protected static final double SP_RUN_ENABLE = 10.0;
	protected static final double SP_RUN_DISABLE = 9.5;
	protected static final double SP_SKID_ENABLE = 14.0;
	protected static final double SP_TURN_DISABLE = 3.0;
	/**
	 * A full flap gauge. Each flap subtracts flapGaugeDecrement, and stepCountersUpdate refills it
	 * only while the pony is not flapping. Jumping out of water into flight needs it full.
	 */
	public static float FLAP_GAUGE_MAX = 8.0f;
	/**
	 * dashTimer counts up from 0 after a dash, and dashes start only when it equals this value.
	 * The literals 8, 9, 15, 20 and 28 in stepStates are the DASH_* phase bounds below: drag from
	 * 8 to 28, the speed boost at 9, damage and the rainbow trail from 9 to 20, and wing reset at
	 * 15.
	 */
	public static float DASH_GAUGE_MAX = 60.0f;
	protected static final float DASH_FLAP_END = 15f;
	protected static final float DASH_DAMAGE_BEGIN = 9f;
	protected static final float DASH_DAMAGE_END = 20f;
	protected static final float DASH_TURBULENCE_BEGIN = 8f;
	protected static final float DASH_TURBULENCE_END = 28f;
	/**
	 * setState gives a roll rollTime 30 and dodge sets it to 15, the same values as these two
	 * constants.
	 */
	protected static final float ROLL_TIME_MAX = 30.0f;
	protected static final float DODGE_TIME_MAX = 15.0f;
	/**
	 * canDodge asks for the gauge to equal exactly 16. stepCountersUpdate adds 1 per step while no
	 * roll is running, so an empty gauge is full again after 16 steps.
	 */
	public static final float DODGE_GAUGE_MAX = 16.0f;
	/**
	 * Multiplies armature-space bone positions into world units throughout: a bone's world point
	 * is pos + currentPosition * scale.
	 */
	public static final float stdScale = 16;
	public static final double STANDARD_RADIUS = 24.016;

	/**
	 * Ground collision radius. stepPhysics eases radius toward a speed-dependent multiple of this
	 * in the air and subtracts from it while rolling or dead. loadModels resets it, and
	 * modelWingUpdate overrides it for fillies and one appearance.
	 */
	public double stdRadius = STANDARD_RADIUS;

	/**
	 * blinkTimer counts down by one per step. Below BLINK_START_VALUE the eyes start closing, and
	 * getBlinkFactor maps the timer onto the closed and opening phases.
	 */
	public static final float BLINK_START_VALUE = 5.f;
	public static final float BLINK_TIMER_CLOSED = 3.f;

	/**
	 * Listeners told of each collision that gets past the topology check in collide, before the
	 * pony's own response changes speed and pos. A list, so order of registration is the order of
	 * notification.
	 */
	protected ArrayList<CollisionNotifyable> collisionNotifyables = new ArrayList<>();

	/**
	 * renderModels turns this into a blood texture level of round((bloody - 0.15) * 8.235294),
	 * clamped to 0..6. For example 0.5 gives 2.88, which rounds to 3. Any value up to 0.15 gives
	 * 0, and values above about 0.88 give 6.
	 */
	public float bloody = 0;
	public boolean bloodDecalEnabled = false;
	/**
	 * One of ARMOR_NONE, ARMOR_HOOVES or ARMOR_FULL; renderModels tests it with > 0 and == 2.
	 */
	public int armored = ARMOR_NONE;
	/**
	 * Written into the Blush material's alpha on every renderModels call.
	 */
	public float blush = 0;
	/**
	 * When above 0, modelWingUpdate advances the tear deformer with it and renderModels draws the
	 * tear model.
	 */
	public float crying = 0;

	// MODEL DATA
	protected final boolean renderOutlines;
	/**
	 * z as it was at the end of the previous step; stepCoordinateSystem compares the two to react
	 * when collide has set a new ground normal.
	 */
	protected V3D lastZ;

	/**
	 * normalLog clamped to 0..0.33 at the start of stepPhysics. collide adds the approach speed of
	 * each contact to normalLog and stepCountersUpdate zeroes it, so this measures how firmly the
	 * pony touched ground last step. It scales ground acceleration and attack lunges.
	 */
	protected double limitedNormalLog;
	/**
	 * Previous step's wingtip trail segments; stepCondenseLines joins each new segment onto them,
	 * and null starts a fresh trail.
	 */
	protected LineTrail lastLineTrailR, lastLineTrailL;
	/**
	 * Previous rainbow segment for rainbowLine to join onto; stepStates clears it outside the dash
	 * damage window so the next dash starts a new line.
	 */
	LineTrail lastRainbowTrail;

	/**
	 * The pony's movement frame: forward, side and up. vY is rebuilt as vZ × vX after every change
	 * and the others are re-derived from it to stay orthogonal.
	 */
	public V3D vX, vY, vZ;
	/**
	 * vX as of the end of the last step; stepAutoTURN measures how far vX has turned since then.
	 */
	protected V3D autoTurnDetectVX;
	/**
	 * Smoothed frame from the previous step, saved in beginStep; render interpolates between it
	 * and sVX/sVY/sVZ by gameState.interp().
	 */
	protected V3D lastSVX, lastSVY, lastSVZ;
	/**
	 * Smoothed copies of vX, vY and vZ, moved a quarter of the way toward them each step. The
	 * master bone and the render matrix are built from these, so the model turns more gently than
	 * the physics frame.
	 */
	protected V3D sVX, sVY, sVZ;
	protected V3D lookAt;
	protected PonyData appearance;
	/**
	 * Weight passed to armature.computeFrame for the base animation frame. State changes drop it,
	 * for example to 0 or 0.5, and modelWingUpdate raises it by 1/12 per step, so a fade from 0
	 * finishes after 12 steps.
	 */
	public float interp;

	/**
	 * Weight for the wing animation frame; it recovers by 1/6 per step while jumping and by 1/12
	 * otherwise.
	 */
	public float wingInterp;

	/**
	 * Running mean of the two wingtip trail lengths, (avg * 4 + new) / 5; it decays by a factor of
	 * 4/5 per step while the wings are folded.
	 */
	double avgTrail;
	/**
	 * Signed weight of the side-skid overlay; the sign picks the mirrored side and it is zeroed in
	 * every state except the skid.
	 */
	protected float sideSkidFader = 0;
	/**
	 * Scratch vectors shared by many methods in the same step. A value written into one of them
	 * only lasts until the next method that writes the same one.
	 */
	protected V3D c5, c1, c2, c3, c4;
	/**
	 * Ring buffer of the last 16 per-step turn amounts. stepCountersUpdate writes one entry at
	 * dirPointer each step, and accumulateDirChange sums spans of it to twist the hip and
	 * cross-back bones.
	 */
	protected double[]	dirChangeQueue;
	protected int		dirPointer = 0;

	/**
	 * 0 is folded and 1 is spread. It halves its distance to 1 each step while flying or in the
	 * first 15 dash steps (0, 0.5, 0.75, 0.875...) and otherwise falls by 0.1 per step.
	 */
	protected float wingExtend;
	/**
	 * Steps left in a roll or dodge; -128 marks that the rising phase has begun.
	 */
	protected float rollTime;
	/**
	 * Scales the dodge launch speed; the roll-to-dodge chain sets it to 0 for one call when there
	 * is no steering input, then restores it.
	 */
	protected float dodgeSpeedMultiplier = 1f;
	/**
	 * True for a roll started by dodge(); false for a tumble entered through setState(11)
	 * directly.
	 */
	protected boolean dodgeRoll;
	protected float dodgeGauge;
	/**
	 * Axis and per-step angle that stepStates multiplies into the master bone's post matrix while
	 * rolling.
	 */
	protected float[] rollAxis;
	protected float rollAmount;

	protected final AbstractWorld world;
	/**
	 * Water surface height under the pony, or -Double.MAX_VALUE when there is none; splash and the
	 * swim code check for that value before using it.
	 */
	protected double waterZ;
	protected AbstractWater water;

	/**
	 * Desired movement direction in world space; zero means no input. Its length scales the trot
	 * push along the facing direction.
	 */
	protected V3D targetVector;
	/**
	 * When true, stepHandling skips the ground acceleration branch, but turning in place can still
	 * start.
	 */
	protected boolean turningOnly = false;

	/**
	 * Held input flags; stop and resetControls clear both.
	 */
	protected boolean requestFlapping, requestJump;

	/**
	 * Air steering offsets that stepCoordinateSystem applies to vX and vZ while airborne and
	 * decays by about 7% per step; stepHandling zeroes them whenever gnd is non-zero.
	 */
	protected float pitch, roll, yaw, forwardValue;

	/**
	 * gnd before the per-step decay; gnd == 1 together with lastGnd == 0 marks a landing.
	 */
	public float lastGnd;
	/**
	 * Surface sound type set by collide and spawnSmoke; clop appends its soundIndex to the sample
	 * name and spawnSmoke falls back to its defaultColor.
	 */
	protected Sonancy sonancy;

	// COMBAT DATA
	protected boolean attackHold, dodgeHold;
	/**
	 * Queued taps. resetAttackControls zeroes a positive count but leaves -1 unchanged, and the
	 * code here sets -1 whenever a press has been spent on a hold action.
	 */
	protected int attackNum, dodgeNum;

	// ANIMATION / INTERFACE
	public Armature armature, wingArmature;						// the animation data containers
	/**
	 * Set whenever loadModels runs.
	 */
	protected boolean armatureChanged;
	/**
	 * Per-instance armatures, which may be soft copies made by loadModels when the shared one is
	 * already in use.
	 */
	private Armature tailArmature, hairArmature;
	protected Model model, wingModel, pupilModel;
	protected TearDeformer tears;
	protected Model tailModel, hairModel, accessoryModel, hornModel;
	/**
	 * Outline shells: copies of the models with materials switched off, re-extended 0.05 along the
	 * normals of their base model on every render and drawn only where the stencil is 0.
	 */
	protected Model modelE, wingModelE, tailModelE, hairModelE, accessoryModelE, hornModelE;
	/**
	 * Bone handles cached by loadModels; they belong to the current armature, so loadModels must
	 * run again whenever the armature is replaced.
	 */
	protected Bone hip, crossBack, back, neck, master, shoulderL, shoulderR, footL, footR, handL, handR, head, headExt, wingL, wingR, wingNull;
	private Bone hairMaster, frontHair0, frontHair1;
	/**
	 * Simulated chains. Link 0 is pinned each step to a point on a body bone, and the other links
	 * follow by string physics and collide with the body spheres.
	 */
	public TailLink[] tail, bHair, fHair;
	/**
	 * Five two-link chains for the thighs, shoulders and neck, built by setState when entering
	 * state 21 and destroyed on any other state.
	 */
	protected TailLink[][] ragdoll;
	/**
	 * World position of the head at the previous step; front hair links are dragged along by the
	 * head's motion since then.
	 */
	protected V3D lastHeadPos = null;

	/**
	 * A damped spring that swings the front hair bones. hairDir is the angle, hairDirSp its speed,
	 * and lastHairZ feeds vertical head motion into it.
	 */
	private float lastHairZ, hairDir, hairDirSp;

	/**
	 * Steps since the pony last left an attack state; stepHandling uses it to choose between
	 * starting a triplet and a follow-up.
	 */
	protected float lastAttackEndTimer;
	protected int lastAttack;
	/**
	 * Dash timeline position; see DASH_GAUGE_MAX.
	 */
	protected float dashTimer;
	protected boolean dashOffensive;
	/**
	 * When non-null, attacks and dashes steer toward its position.
	 */
	protected SphereEntity target;
	/**
	 * Whether steering may start a new motion. Turn and attack animations clear it and set it
	 * again shortly before they end, so input can interrupt their tail.
	 */
	protected boolean idle;
	/**
	 * Current state id; change it through setState so the transition work runs.
	 */
	protected int state;
	/**
	 * Current frame in the joined armature, and the frame at the end of the previous step for
	 * framePassed. airRunFrame runs a separate 90..120 leg cycle while flying fast, and
	 * airRunIntensity weights it.
	 */
	public float frame, lastFrame, airRunFrame, airRunIntensity;
	/**
	 * Wing animation frame; while flapping it loops from 32 back to 3.
	 */
	public float wingFrame;
	protected boolean flapping;
	/**
	 * Refill rate of the flap gauge. It grows by 0.4/60 per step of recovery and is reset to 1 by
	 * each flap.
	 */
	protected float flapAccelerator;
	public float flapGauge;
	/**
	 * Amount each flap takes from flapGauge; flying out of a dash also needs at least this much.
	 */
	protected float flapGaugeDecrement = 1f;
	public float blinkTimer;
	/**
	 * Steps spent dead; reset on entering or leaving state 21.
	 */
	public int deadTimer;
	/**
	 * Countdown that picks the tail pose in hairTailUpdate: 3 lifts it, 2 sways it at random and 1
	 * lowers it. Below 0 it is reloaded with 120 to 360 steps.
	 */
	public short tailTimer;
	public Mood currentMood = Mood.NEUTRAL;
	/**
	 * Blend weight of nextMood's face pose over currentMood's. moodUpdate raises it and commits
	 * nextMood when it reaches 1.
	 */
	public float nextMoodMultiplier;
	public Mood nextMood = null;
	/**
	 * Eye angles in degrees, computed by lookAt and applied to the pupils in renderModels.
	 */
	protected float eyeAngleXL, eyeAngleXR, eyeAngleZL, eyeAngleZR, headRotZ;
	/**
	 * Plays the animation mirrored left to right; turn states set it from the side the target lies
	 * on.
	 */
	public boolean mirror;
	/**
	 * 1 while a turn animation plays, then fading by 1/30 per step.
	 */
	protected float wasTurning;
	/**
	 * Angle in radians between targetVector and the facing; 0 with no input.
	 */
	protected double dirDiff;
	/**
	 * Index of the light requested for a dash, or -1 when none is held; unassignLight also resets
	 * it.
	 */
	private int dashLight = -1;
	/**
	 * Skid sound and smoke strength; eased toward a speed-based target while skidding and divided
	 * down in other states.
	 */
	protected float skidVol;
	/**
	 * Switches hairTailUpdate to the raised, swaying tail forces.
	 */
	public boolean tailRaised = false;

	/**
	 * Each unit rotates the jaw down and the nose up by 0.2 rad and shifts them 0.03 along their
	 * up axes, applied in moodUpdate after the face pose.
	 */
	public double mouthOpen;
	/**
	 * Index of the "eye" material among the body model's face materials, or -1; renderModels uses
	 * it to mark the eye area in the stencil.
	 */
	private int eyeMaterialSlot;

	// CONSTRUCTION
	public Pony(V3D pos, PonyData appearance) {
		super(pos, 65792);
		world = gameState.getWorld();
		// Minion appearances get no outlines: their outline shells are not built, except for hair,
		// and the stencil outline pass and renderReflection are skipped.
		renderOutlines = appearance != PonyData.MINION && appearance != PonyData.MINION_PEGASUS;
		this.appearance = appearance;
		scale = stdScale;
		radius = stdRadius;
		limitedNormalLog = 0.0;
		// All facing copies start equal to the entity's frame, so the first render has nothing to
		// interpolate.
		vX = x.clone();
		vY = y.clone();
		vZ = z.clone();
		sVX = vX.clone();
		sVY = vY.clone();
		sVZ = vZ.clone();
		autoTurnDetectVX = vX.clone();
		lastSVX = sVX.clone();
		lastSVY = sVY.clone();
		lastSVZ = sVZ.clone();
		lastZ = z.clone();
		lastLineTrailL = null;
		lastLineTrailR = null;
		lastRainbowTrail = null;
		idle = true;
		wasTurning = 0;
		dashTimer = DASH_GAUGE_MAX;
		dodgeGauge = DODGE_GAUGE_MAX;
		wingExtend = 0.f;
		wingFrame = 1.0f;
		wingInterp = 1.f;
		flapGauge = FLAP_GAUGE_MAX;
		flapAccelerator = 1f;
		flapping = false;
		requestFlapping = false;
		pitch = 0.f;
		roll = 0.f;
		yaw = 0.f;
		forwardValue = 0.f;
		state = IDLE;
		interp = 1.0f;
		eyeAngleXL = eyeAngleXR = eyeAngleZL = eyeAngleZR = 0.f;
		headRotZ = 0.f;
		rollTime = 0.f;
		rollAxis = null;
		rollAmount = 0.f;
		dodgeRoll = false;
		blinkTimer = 60.f;
		tailTimer = -1;
		deadTimer = 0;

		targetVector = new V3D();
		lookAt = new V3D();
		c5 = new V3D();
		c1 = new V3D();
		c2 = new V3D();
		c3 = new V3D();
		c4 = new V3D();

		// Must come before the computeFrame call below and before initHairTail, which both need
		// the armature and bones that loadModels assigns.
		loadModels();
		// Starts grounded. stepCountersUpdate lowers gnd by 0.1 each step, and collide sets it
		// back to 1 on a supporting contact.
		gnd = 1.0f;
		frame = 0.f;
		lastFrame = frame;
		airRunFrame = 90.f;
		// Computes one pose now so bone positions exist before initHairTail places the chains on
		// them.
		armature.computeFrame((int)frame, 1.0f, false);
		dirChangeQueue = new double[16];
		for (int i = 0; i < dirChangeQueue.length; i++)
			dirChangeQueue[i] = 0.0;

		// Last, because it reads the head and hip bone positions computed just above.
		initHairTail();
	}

	/**
	 * Saves the smoothed frame before step changes it, so render can interpolate from the last
	 * step to this one.
	 */
	@Override
	public void beginStep() {
		super.beginStep();
		lastSVX.set(sVX);
		lastSVY.set(sVY);
		lastSVZ.set(sVZ);
	}

	/**
	 * Runs the per-step pipeline. Water comes first because physics, handling and coordinates read
	 * waterZ. stepPhysics computes dirDiff and radius before stepHandling uses them. Handling
	 * changes state before the coordinate and state updates. stepCountersUpdate runs last because
	 * it stores lastFrame and lastGnd for the next step.
	 */
	@Override
	public void step() {
		super.step();
		water = world.getWater(pos.x(), pos.y(), pos.z());
		waterZ = -Double.MAX_VALUE;
		if (water != null) {
			waterZ = water.getHeight(pos.x(), pos.y());
		} else if (state == SWIM) {
			waterZ = pos.z() + stdRadius;
			drowning();
			waterZ = -Double.MAX_VALUE;
		}
		stepPhysics();
		stepHandling();
		stepCoordinateSystem();
		stepStates();
		stepAutoTURN();
		stepCondenseLines();
		stepShadow();
		stepCountersUpdate();
	}

	/**
	 * Hook for subclasses, called from step while the state is still swimming but no water is
	 * found under the pony.
	 */
	protected abstract void drowning();

	/**
	 * Poses the armature. modelWingUpdate computes the body and wing frames, moodUpdate overlays
	 * the face, and hairTailUpdate pins the chains to the new pose. The blink is applied after the
	 * mood pose because it scales the posed eye bones. The chains then move by string physics and
	 * are pushed out of the body spheres.
	 */
	@Override
	public void endStep() {
		modelWingUpdate(true);
		moodUpdate();
		hairTailUpdate(true);
		// While blinking, each eye bone is flattened by the blink factor and lowered by a share of
		// its mood-pose Z scale. The lashes are lowered by 0.346 divided by that scale, so they
		// stay on the eyelid of a taller or shorter eye.
		if (blinkTimer < BLINK_START_VALUE) {
			Bone eyeL = armature.getBone("Eye_DUMPSCALE_XZY.L");
			Bone eyeR = armature.getBone("Eye_DUMPSCALE_XZY.R");
			eyeL.moveLocal(2, (float)(-(1 - getBlinkFactor()) * eyeL.getZScale(START_FRAME_MOODS + currentMood.ordinal()) * 0.1));
			eyeL.scaleZ(getBlinkFactor());
			eyeR.moveLocal(2, (float)(-(1 - getBlinkFactor()) * eyeR.getZScale(START_FRAME_MOODS + currentMood.ordinal()) * 0.1));
			eyeR.scaleZ(getBlinkFactor());
			Bone lashesL = armature.getBone("Lashes.L");
			Bone lashesR = armature.getBone("Lashes.R");
			lashesL.moveLocal(2, -(1 - getBlinkFactor()) * 0.346f / eyeL.getZScale(START_FRAME_MOODS + currentMood.ordinal()));
			lashesL.scaleZ(getBlinkFactor());
			lashesR.moveLocal(2, -(1 - getBlinkFactor()) * 0.346f / eyeR.getZScale(START_FRAME_MOODS + currentMood.ordinal()));
			lashesR.scaleZ(getBlinkFactor());
		}

		if (tail != null) {
			for (TailLink t : tail)
				t.stringPhysics();
		}
		if (bHair != null) {
			for (TailLink t : bHair)
				t.stringPhysics();
		}
		if (fHair != null) {
			for (TailLink t : fHair) {
				t.stringPhysics();
			}
		}
		if (ragdoll != null) {
			if (ragdoll != null) {
				for (TailLink[] rr : ragdoll)
					for (TailLink r : rr) {
						r.stringPhysics();
					}
			}
		}
		// The collision passes run after every chain's string physics, so links pulled inside the
		// body this step are pushed back out before drawing.
		stepTailCollisions();
		stepBHairCollisions();
		stepFHairCollisions();

		super.endStep();
	}

	/**
	 * Queues a shadow only while visible. Its centre is pos plus scale/8 times the summed
	 * positions of both toes, both hands and the cross-back, and its size is 1.33 × scale.
	 */
	private void stepShadow() {
		if (visible) {
			world.shadows().addShadow(this,
					new V3D(
							scale / 8 * (armature.getBone("Toe.L").currentPosition[0]
									+ armature.getBone("Toe.R").currentPosition[0]
									+ armature.getBone("Hand.L").currentPosition[0]
									+ armature.getBone("Hand.R").currentPosition[0]
									+ crossBack.currentPosition[0]),
							scale / 8 * (armature.getBone("Toe.L").currentPosition[1]
									+ armature.getBone("Toe.R").currentPosition[1]
									+ armature.getBone("Hand.L").currentPosition[1]
									+ armature.getBone("Hand.R").currentPosition[1]
									+ crossBack.currentPosition[1]),
							scale / 8 * (armature.getBone("Toe.L").currentPosition[2]
									+ armature.getBone("Toe.R").currentPosition[2]
									+ armature.getBone("Hand.L").currentPosition[2]
									+ armature.getBone("Hand.R").currentPosition[2]
									+ crossBack.currentPosition[2])),
							scale * 1.33);
		}
	}

	/**
	 * Turns the held inputs into state changes and forces, in priority order: dodge and dash
	 * input, then attack input, then jumping, then steering toward targetVector, then air roll.
	 * The dead state ignores all input.
	 */
	protected void stepHandling(){
		if (state == 21) {
			return;
		}
		
		//dodge/dash
		if (dodgeHold){
			// A dash needs a jump, a run or the end of the sideways trot start (frame 782 on), a
			// full dash timer and a dodge gauge above 8. Otherwise the dodge hold becomes the
			// launch attack 29 when an attack can start and the target is ahead, or a flying dash
			// when the flap gauge allows.
			if ((state == 8 || state == 5 || (state == 4 && frame >= 782))
				&& dashTimer == DASH_GAUGE_MAX && dodgeGauge>8){
				dash(true);
				dodgeHold = false;
				dodgeNum = -1;
			} else
			if (canInitiateAttack() && (targetVector.isZero() || targetVector.dot(vX)>0.5)){
				setState(29);
				dodgeHold = false;
				dodgeNum = -1;
			} else if (state == 10 && flapGauge >= flapGaugeDecrement && dashTimer == DASH_GAUGE_MAX){
				setState(8);
				dash(true);
				dodgeHold = false;
				dodgeNum = -1;
			}		
		} else if (dodgeNum > 0 && canDodge()){
			dodge(false);
			resetAttackControls();
		}
		
		// A held attack starts the turn kick 25. A tap starts Triplet1 22 when chaining within 10
		// steps of the turn kick or the last two follow-ups, or from idle after more than 10
		// steps; every other tap starts FollowUp1 26. For example, idle with lastAttack 24 ended 4
		// steps ago gives 26.
		if(canInitiateAttack()){
			if (attackHold){
				setState(25);
				attackHold = false;
				attackNum = -1;
			} else
			if (attackNum>0){
				double dx = targetVector.dot(vX);
				if (dx>0.5||targetVector.isZero()){
					if (((lastAttack==25||lastAttack==28||lastAttack==27) && lastAttackEndTimer<10)
							||
						(state==0 && lastAttackEndTimer>10)
					){
						setState(22);
					} else
						setState(26);
					attackNum--;
				}
				
			}
		} else if (!isAttacking()){
			// When no attack is possible and none is running, leftover presses are cleared, except
			// during skid frames 345 to 405, where the skid's rise check reads attackHold.
			if (state != 6 || frame < 345 || frame > 405)
				resetAttackControls();
		}
		
		// Null for non-attack states, in which case jumping is always allowed by the attack rule.
		AttackState current = AttackState.get(state);
		// Jumping out of water needs a full flap gauge and goes straight into flight.
		if (state == 12 && requestJump && flapGauge>=FLAP_GAUGE_MAX){
			splash(0.5f);
			setState(10);
			speed.add(z,7);
			gnd = 0;
		} else 
		if (!isInAir() && requestJump && state != 11 && (current==null||current.canJump)){
			setState(8);
			clop(2);
			speed.add(z,7);
			pos.add(z,7);
			gnd = 0;
		}
		
		double relSp = getRelativeSpeed();
		
		// gnd reaches 0 once no supporting contact has come for about ten steps; the pony then
		// falls into the jump state, unless it is rolling, swimming, in the external state or
		// flinching.
		if (gnd == 0 && !isInAir() && state != 11 && state != 12 && state != 15 && state != 16){
			setState(8);
		}
		
		// Steering only acts while idle and with input, and never in the external or flinch
		// states.
		if (idle && !targetVector.isZero() && state != 15 && state != 16){
			if (state == 12){
				// Swim thrust falls with speed: 0.8 at rest and 0.4 at relative speed 8.
				speed.add(targetVector, 0.8 / (1+relSp/8));
			} else if (state == 8){
				speed.add(targetVector, 0.3);
			} else if (state == 10){
				// Flying steering turns the airspeed toward the target. It adds a forward boost
				// from the current forward airspeed, then rescales the airspeed back to its old
				// magnitude, so steering does not speed the pony up. Steering backward while
				// moving forward brakes, and forwardValue collects the pitch cue used by the
				// limbs.
				relSp = speed.distance(world.wind(pos));
				double fDot = targetVector.dot(vX);
				double sDot = speed.clone().sub(world.wind(pos)).dot(vX);
				speed.add(targetVector, relSp/48.0); //Put into given direction
				speed.add(vX, Math.pow(sDot/12.0,2));
				speed.sub(world.wind(pos)).multiply(relSp/speed.len()).add(world.wind(pos)); //Restore the previous speed relative to the wind
				if (fDot<0 && sDot>0){
					speed.add(vX, fDot*Math.pow(sDot/16.0,2)); //Reduce forward speed
					forwardValue += 8*fDot/(1+Math.abs(forwardValue)/4.0f);
				}
				
				forwardValue += fDot;
				// Damping grows with airspeed: at relative speed 16 the value is divided by 1.55
				// each step.
				forwardValue /= (1 + (0.05 + relSp/32.0));//Damp forward value
			} else 
			if (!turningOnly && 
				 (
					relSp > 3
					|| Math.abs(dirDiff) < Calc.toRad(100.0) && state != 4
					|| Math.abs(dirDiff) < Calc.toRad(30.0) && state == 4
					|| isTurning(false) && idle
					&& new V3D(-crossBack.units[0][1],-crossBack.units[1][1],-crossBack.units[2][1]).angle(targetVector) < 0.1745329201221466
					|| isTurnTrotting()
				)
			){
				// The push depends on how level the ground is: the squared cosine between z and
				// gravity, at least 0.12, squared again and ×4 outside trot, run and turn-trot,
				// plus a contact-strength term. On flat ground while trotting with
				// limitedNormalLog 0.33 this gives (1 + 0.141) × 0.6 ≈ 0.68.
				double acc = Math.max(0.12, Math.pow(-z.dot(gravity.clone().normalize()),2));
				if ((state != 5 && state != 4 && !isTurnTrotting())){
					acc = acc*acc*4;
				}
				acc += 0.66*Math.pow(Calc.limit(limitedNormalLog*1.4, 0.0, 1.0), 2);
				acc *= 0.6;
				// Starting from a standstill, a small angle (10° plus 25° per unit of relative
				// speed) or speed above 3 starts a plain trot. A larger angle picks one of four
				// turn-trot states by angle band, mirrored toward the target's side.
				if (!(state == 5 || state == 4 || isTurnTrotting())) {
					resetDirQueue();
					if (Math.abs(dirDiff) < Calc.toRad(10.0 + relSp*25.0) || relSp > 3) {
						setState(4);
						frame = 0;
					
					} else {
						mirror = Math.signum(targetVector.dot(c0.set(-crossBack.units[0][0],-crossBack.units[1][0],-crossBack.units[2][0]))) > 0;
						if (Math.abs(dirDiff) < Calc.toRad(22.0)) {
							setState(17);
						} else	if (Math.abs(dirDiff) < Calc.toRad(40.0)) {
							setState(18);
						} else	if (Math.abs(dirDiff) < Calc.toRad(68.0)) {
							setState(19);
						} else {
							setState(20);
						}
						
					}
					clop(1);
				}
				// A turn-trot pushes along the facing turned by a fixed angle toward the target
				// side; the push is weighted by (1 + dot with the target) / 2, so it is strongest
				// when that direction already points at the target.
				if (isTurnTrotting()){
					double tta;
					if (state == 17)
						tta = 0.21816615480929613;
					else if (state == 18)
						tta = 0.4363323152065277;
					else if (state == 19)
						tta = 0.7853981852531433;
					else
						tta = 1.3089969158172607;
					V3D tv = vX.clone().multiply(Math.cos(tta)).add(vY,-Math.sin(tta)*(mirror?1:-1));
					speed.add(tv, acc*(1+tv.dot(targetVector))/2);
				} else {
					// At low speed the push is along the facing, and it shifts to the target
					// direction as relative speed approaches 2; at relative speed 1 each part gets
					// half.
					V3D tv = targetVector;
					speed.add(vX, acc*Math.max(0,1-relSp/2.0)*tv.len());
					speed.add(tv, acc*Math.min(1,relSp/2.0));
				}
				
			} 
			else if (!isTurning(false)){
				mirror = Math.signum(vX.clone().sub(targetVector).dot(vY))>0;
				idle = false;
				if (Math.abs(dirDiff) < Calc.toRad(60.0)){
					setState(3);
				} else
				if (Math.abs(dirDiff) > Calc.toRad(150.0)){
					setState(13);
				} else {
					setState(14);
				}
			}
		}
		
		// In the air, gravity's sideways component rolls the pony; flight limits that to ±0.1 per
		// step and damps roll by 1/16, while other air states add it unlimited.
		if (gnd == 0){
			if (state == 10){
				roll += Calc.limit(gravity.dot(y),-0.1,0.1)*0.05 - roll/16.0f;
			} else {
				roll += gravity.dot(y)*0.1;
			}
		} else {			
			pitch = 0;
			roll = 0;
			yaw = 0;
		}
	}

	/**
	 * Speed relative to the medium: absolute in water, against the wind in the air, and against
	 * the supporting surface's speed on the ground.
	 */
	private double getRelativeSpeed(){
		if (isInWater()){
			return speed.len();
		} else if (isInAir()){
			return speed.distance(world.wind(pos));
		} else {
			return speed.distance(restSpeed);
		}
	}

	/**
	 * Water behaviour is keyed to the swim state alone, not to the waterZ lookup.
	 */
	private boolean isInWater(){
		if (state == 12)
			return true;
		return false;
	}

	/**
	 * A dodge needs an exactly full gauge and either an attack state flagged canDodge, or
	 * standing, trotting, turning or running below 14 with gnd exactly 1, the value collide sets
	 * on a supporting contact.
	 */
	protected boolean canDodge(){
		if (dodgeGauge == 16.0F && 
				((state>=22 && state<38 && AttackState.get(state)!=null && AttackState.get(state).canDodge) ||
				((state==0||state==4||isTurning(true)||state==5&&getRelativeSpeed()<14) && gnd==1
				))
			)
			return true;
		return false;
	}

	/**
	 * Pins the root of each chain to its bone and, when step is true, adds per-step forces to the
	 * next links. endStep passes true.
	 */
	private void hairTailUpdate(boolean step){
		double sp = getRelativeSpeed();
		
		//RAGDOLL
		if (ragdoll != null){
			V3D p = new V3D();
			V3D offset = new V3D();
			V3D[] dims = {vX, vY, vZ};
			byte[][] clamps = {
					{-1, 1,-1},
					{-1,-1,-1},
					{ 1, 1,-1},
					{ 1,-1,-1},
					{ 1, 0, 0}
			};
			float[][] compare = {
					{0.707f, 0.1f, 0},
					{0.707f, 0.1f, 0},
					{0.2f, 0.707f, 0},
					{0.2f, 0.707f, 0},
					{0.707f, 0, 0}
			};
			for (int i=0; i<ragdoll.length; i++){
				Bone b = ragdoll[i][0].tailBone;
				p.set(pos.p[0]+b.currentPosition[0]*scale,pos.p[1]+b.currentPosition[1]*scale, pos.p[2]+b.currentPosition[2]*scale);
				ragdoll[i][0].updatePosition(p.x(),p.y(),p.z());
				if (step){
					offset.set(ragdoll[i][1].pos).sub(p);
					p.set(ragdoll[i][1].pos);
					for (int j=2; j>=0; j--){
						double d3 = offset.dot(dims[j]);
						double l = offset.len();
						if ((d3 * clamps[i][j]) < compare[i][j]*l)
							p.add(dims[j], compare[i][j]*l * clamps[i][j] - d3);
					}
					ragdoll[i][1].pos.set(p);
				}
				for (TailLink t: ragdoll[i])
					t.updateBone(1);
				// Recomputes the bone below the chain's last simulated link so it follows the new
				// link positions.
				ragdoll[i][ragdoll[i].length - 2].tailBone.getChild(0).compute(0,1,mirror,true);
			}
		}
		
		//HAIR
		if (hairMaster != null){
			hairMaster.setPositionData(0, headExt.currentPosition[0], headExt.currentPosition[1], headExt.currentPosition[2]);
			hairMaster.copyPostMatrix(headExt.units);
			// Front-hair spring: the speed is clamped to ±1.6, pulled back by hairDir/32, damped
			// by 0.95, and kicked by vertical head motion × 8. FrontHair1 is set to the angle plus
			// 5.
			if (frontHair0!=null){
				frontHair0.setRotationData(0, hairDir/4.0f, 0, 0);
				if (hairDirSp>1.6f)
					hairDirSp = 1.6f;
				else if (hairDirSp<-1.6f)
					hairDirSp = -1.6f;
				hairDirSp -= hairDir/32.0f;
				hairDirSp *=0.95;
				hairDir += hairDirSp;
				hairDirSp += (headExt.currentPosition[2]-lastHairZ)*8.0f;
				lastHairZ = headExt.currentPosition[2];
				frontHair1.setRotationData(0, hairDir+5.0f, 0, 0);
			}
			if (hairArmature!=null){
				hairArmature.computeFrame(0, 1, false);
			}
			if (bHair != null){
				// The back-hair root sits 0.08 along the head's up axis. When stepping, links 1
				// and 2 are pushed along the head's Y and Z axes, with a strength that grows with
				// relative speed up to 12.
				double a=0,b=0.08,s=Math.min(sp/12.0,1);
				bHair[0].updatePosition(pos.p[0]+(headExt.currentPosition[0]+headExt.units[0][2]*0.08)*scale
						,pos.p[1]+(headExt.currentPosition[1]+headExt.units[1][2]*0.08)*scale
						,pos.p[2]+(headExt.currentPosition[2]+headExt.units[2][2]*0.08)*scale);
				if (step){
					a = 0.5 * s;
					b = -1.4 * s;
					bHair[1].speed.add(
							headExt.units[0][1] * a  + headExt.units[0][2] * b,
							headExt.units[1][1] * a  + headExt.units[1][2] * b,
							headExt.units[2][1] * a  + headExt.units[2][2] * b);
					a = 0.1 * s;
					b = -0.5 * s;
					bHair[2].speed.add(
							headExt.units[0][1] * a + headExt.units[0][2] * b,
							headExt.units[1][1] * a + headExt.units[1][2] * b,
							headExt.units[2][1] * a + headExt.units[2][2] * b);
				}
			}
			// Front hair: the root keeps its bone's undeformed offset from the head. c4 is a
			// reference point half a unit along the head's -Y axis, led by 0.75 × speed, and moves
			// back 0.05 × scale per link.
			if (fHair != null){
				V3D headPos = pos.clone().add(new V3D(headExt.currentPosition,0), scale);
				
				float oz = fHair[0].tailBone.undeformedPosition[2];
				float oy = fHair[0].tailBone.undeformedPosition[1];
				fHair[0].updatePosition(pos.p[0]+(headExt.currentPosition[0]+headExt.units[0][2]*oz-headExt.units[0][1]*oy)*scale
						,pos.p[1]+(headExt.currentPosition[1]+headExt.units[1][2]*oz-headExt.units[1][1]*oy)*scale
						,pos.p[2]+(headExt.currentPosition[2]+headExt.units[2][2]*oz-headExt.units[2][1]*oy)*scale);
				c4.set(pos.p[0]+(headExt.currentPosition[0]+headExt.units[0][1]*-0.5)*scale
						,pos.p[1]+(headExt.currentPosition[1]+headExt.units[1][1]*-0.5)*scale
						,pos.p[2]+(headExt.currentPosition[2]+headExt.units[2][1]*-0.5)*scale).add(speed,0.75);
				c0.set(headExt.units[0][1],headExt.units[1][1],headExt.units[2][1]).normalize();
				c1.set(headExt.units[0][0],headExt.units[1][0],headExt.units[2][0]).normalize();
				c2.set(headExt.units[0][2],headExt.units[1][2],headExt.units[2][2]).normalize();
				double targetSideOffset = 0;
				// Up to six links. Links 1 to 4 are spread sideways by at least an offset that
				// grows by 0.5 × speed per link; links 1 to 3 are kept from passing the reference
				// point along c0; the rest may not rise more than 8 above it. Each link is also
				// dragged by the head's motion, link 1 by 6/7 of it and link 6 by 1/7.
				for (int i=1; i<Math.min(7, fHair.length); i++){
					TailLink t = fHair[i];

					// Calculate side offset
					V3D offset = t.pos.clone().sub(c4);
					double sideOffset = offset.dot(c1);
					if (i > 0 && i < 5 && Math.abs(sideOffset) < targetSideOffset){
						t.pos.add(c1, Math.signum(sideOffset) * (targetSideOffset - Math.abs(sideOffset)));
						t.speed.add(c1, Math.signum(sideOffset) * sp * 0.25);
					}
					
					// Make the front segments behind your head
					double frontOffset = offset.dot(c0);
					if (i < 4){
						t.pos.add(c0, Math.min(0,-frontOffset));
						t.speed.add(c0, Math.min(0, - c0.dot(t.speed.clone().sub(speed))));
					} else{ // Limit how far the remaining segments rise above the head
						double upOffset = offset.dot(c2);
						if (upOffset > -frontOffset + 8){
							t.pos.add(c2, -(upOffset+frontOffset-8));
						}
					}
					
					// Set offset to the next segment
					c4.add(c0,-scale*0.05);
					targetSideOffset += sp*0.5;
					
					if (lastHeadPos!=null)
						fHair[i].pos.add(headPos.clone().sub(lastHeadPos).multiply(1 - i/7.0));
				}
				lastHeadPos = headPos;
			}
		}

		
		// TAIL
		if (tail != null){
			double a = 0.3, b = 0.17;
			tail[0].updatePosition(pos.p[0]+(hip.currentPosition[0]+hip.units[0][1]*a+hip.units[0][2]*b)*scale
					,pos.p[1]+(hip.currentPosition[1]+hip.units[1][1]*a+hip.units[1][2]*b)*scale, 
					pos.p[2]+(hip.currentPosition[2]+hip.units[2][1]*a+hip.units[2][2]*b)*scale);


			if (step){
				if (isDead()){
					a = 0.3;
					b = 0.5;
					tail[1].speed.add(
							hip.units[0][1] * a + hip.units[0][2] * b,
							hip.units[1][1] * a + hip.units[1][2] * b,
							hip.units[2][1] * a + hip.units[2][2] * b);
					a = 0.3;
					b = 0.2;
					tail[2].speed.add(
							hip.units[0][1] * a + hip.units[0][2] * b,
							hip.units[1][1] * a + hip.units[1][2] * b,
							hip.units[2][1] * a + hip.units[2][2] * b);
				} else if (tailRaised) {
					// With freq 300, s flips sign every 150 steps, and f is -1 for 10 steps out of
					// every 150, giving a slow side sway with short flicks.
					long freq = 300;
					byte s = (byte) (gameState.getCurrentStep() % freq > freq/2 ? 1 : -1);
					byte f = (byte) ((gameState.getCurrentStep() + 5) % (freq/2) >= 10 ? 1 : -1);
					
					b = 4;
					tail[1].speed.add(
							hip.units[0][2] * b,
							hip.units[1][2] * b,
							hip.units[2][2] * b);
					a = f * -0.5;
					b = -0.8;
					double c = s * -0.2;
					tail[2].speed.add(
							hip.units[0][0] * c + hip.units[0][1] * a + hip.units[0][2] * b,
							hip.units[1][0] * c + hip.units[1][1] * a + hip.units[1][2] * b,
							hip.units[2][0] * c + hip.units[2][1] * a + hip.units[2][2] * b);
					a = f * 0.2;
					b = -0.8;
					c = s * -0.6;
					tail[3].speed.add(
							hip.units[0][0] * c + hip.units[0][1] * a + hip.units[0][2] * b,
							hip.units[1][0] * c + hip.units[1][1] * a + hip.units[1][2] * b,
							hip.units[2][0] * c + hip.units[2][1] * a + hip.units[2][2] * b);
					
				} else {
					// tailTimer 2 adds a random side push of up to ±2; 3 pushes up by 2.5, 1 down
					// by 0.8, and any other value up by 0.8.
					float s = (tailTimer == 2) ? (Calc.random()-0.5f)*4 : 0;
					a = 0.3;
					b = (tailTimer == 3) ? 2.5 : (tailTimer == 1) ? -0.8 : 0.8;
					tail[1].speed.add(
							hip.units[0][0] * s + hip.units[0][1] * a + hip.units[0][2] * b,
							hip.units[1][0] * s + hip.units[1][1] * a + hip.units[1][2] * b,
							hip.units[2][0] * s + hip.units[2][1] * a + hip.units[2][2] * b);
					a = 0.6;
					b = 0.2;
					tail[2].speed.add(
							hip.units[0][1] * a + hip.units[0][2] * b,
							hip.units[1][1] * a + hip.units[1][2] * b,
							hip.units[2][1] * a + hip.units[2][2] * b);
				}
			}
		}
	}

    /**
     * Pushes back-hair links out of spheres at the head, two points on the back and the hip; radii
     * are given for scale 16, so at the standard scale the head sphere has radius 12. Link 1,
     * nearest the root, skips the fourth sphere.
     */
    private void stepBHairCollisions() {
        if (bHair != null) {
            c1.set(      pos.p[0] + (headExt.currentPosition[0] + headExt.units[0][1] * -.82 + headExt.units[0][2] * -.15) * scale,
                    pos.p[1] + (headExt.currentPosition[1] + headExt.units[1][1] * -.82 + headExt.units[1][2] * -.15) * scale,
                    pos.p[2] + (headExt.currentPosition[2] + headExt.units[2][1] * -.82 + headExt.units[2][2] * -.15) * scale);
            c2.set(      pos.p[0] + (crossBack.currentPosition[0] + crossBack.units[0][1] * -.48 + crossBack.units[0][2] * -.3) * scale,
                    pos.p[1] + (crossBack.currentPosition[1] + crossBack.units[1][1] * -.48 + crossBack.units[1][2] * -.3) * scale,
                    pos.p[2] + (crossBack.currentPosition[2] + crossBack.units[2][1] * -.48 + crossBack.units[2][2] * -.3) * scale);
            c3.set(pos.p[0] + (hip.currentPosition[0] + hip.units[0][2] * -0.3) * scale,
                    pos.p[1] + (hip.currentPosition[1] + hip.units[1][2] * -0.3) * scale,
                    pos.p[2] + (hip.currentPosition[2] + hip.units[2][2] * -0.3) * scale);

            c4.set(pos.p[0] + (crossBack.currentPosition[0] + crossBack.units[0][1] * -.7 + crossBack.units[0][2] * (.18)) * scale,
                    pos.p[1] + (crossBack.currentPosition[1] + crossBack.units[1][1] * -.7 + crossBack.units[1][2] * (.18)) * scale,
                    pos.p[2] + (crossBack.currentPosition[2] + crossBack.units[2][1] * -.7 + crossBack.units[2][2] * (.18)) * scale);


            final double r1 = (12.f * scale / 16.f);
            final double r2 = (6.f * scale / 16.f);
            final double r3 = (7.f * scale / 16.f);
            final double r4 = (5.f * scale / 16.f);
            for (int i = 1; i < bHair.length; i++) {
                bHair[i].collisionBall(this, c1, r1, speed, null, 0.50D, 0, true, (byte) 0, (byte) -1);
                bHair[i].collisionBall(this, c2, r2, speed, null, 0.50D, 0, true, (byte) 0, (byte) -1);
                bHair[i].collisionBall(this, c3, r3, speed, null, 0.50D, 0, true, (byte) 0, (byte) -1);
                if (i > 1) {
                    bHair[i].collisionBall(this, c4, r4, speed, null, 0.50D, 0, true, (byte) 0, (byte) -1);
                }
            }
        }
    }

    /**
     * Pushes front-hair links out of three spheres on the head and one on the back; the first
     * three radii follow scale directly.
     */
    private void stepFHairCollisions() {
        if (fHair != null) {
            c1.set(      pos.p[0] + (headExt.currentPosition[0] + headExt.units[0][1] * -.42 + headExt.units[0][2] * -.24) * scale,
                    pos.p[1] + (headExt.currentPosition[1] + headExt.units[1][1] * -.42 + headExt.units[1][2] * -.24) * scale,
                    pos.p[2] + (headExt.currentPosition[2] + headExt.units[2][1] * -.42 + headExt.units[2][2] * -.24) * scale);
            c2.set(      pos.p[0] + (headExt.currentPosition[0] + headExt.units[0][1] * -.86 + headExt.units[0][2] * (.4)) * scale,
                    pos.p[1] + (headExt.currentPosition[1] + headExt.units[1][1] * -.86 + headExt.units[1][2] * (.4)) * scale,
                    pos.p[2] + (headExt.currentPosition[2] + headExt.units[2][1] * -.86 + headExt.units[2][2] * (.4)) * scale);
            c3.set(      pos.p[0] + (headExt.currentPosition[0] + headExt.units[0][1] * -.9 + headExt.units[0][2] * -.59) * scale,
                    pos.p[1] + (headExt.currentPosition[1] + headExt.units[1][1] * -.9 + headExt.units[1][2] * -.59) * scale,
                    pos.p[2] + (headExt.currentPosition[2] + headExt.units[2][1] * -.9 + headExt.units[2][2] * -.59) * scale);
            c4.set(pos.p[0] + (crossBack.currentPosition[0] + crossBack.units[0][1] * -.48 + crossBack.units[0][2] * -.3) * scale,
                    pos.p[1] + (crossBack.currentPosition[1] + crossBack.units[1][1] * -.48 + crossBack.units[1][2] * -.3) * scale,
                    pos.p[2] + (crossBack.currentPosition[2] + crossBack.units[2][1] * -.48 + crossBack.units[2][2] * -.3) * scale);

            final double r1 = (.4 * scale);
            final double r2 = (.1 * scale);
            final double r3 = (.12 * scale);
            final double r4 = (6.f * scale / 16.f);
            for (int i = 1; i < fHair.length; i++) {
                fHair[i].collisionBall(this, c1, r1, speed, null, 0.50D, 0, true, (byte) 0, (byte) -1);
                fHair[i].collisionBall(this, c2, r2, speed, null, 0.50D, 0, true, (byte) 0, (byte) -1);
                fHair[i].collisionBall(this, c3, r3, speed, null, 0.50D, 0, true, (byte) 0, (byte) -1);
                fHair[i].collisionBall(this, c4, r4, speed, null, 0.50D, 0, true, (byte) 0, (byte) -1);
            }
        }
    }

    /**
     * Pushes tail links out of spheres at the rump, both feet, the back and the head. Link 1 skips
     * the back sphere, which would otherwise overlap its root.
     */
    private void stepTailCollisions() {
        if (tail != null) {
            c1.set(pos.p[0] + (hip.currentPosition[0] + hip.units[0][2] * -0.75) * scale,
                    pos.p[1] + (hip.currentPosition[1] + hip.units[1][2] * -0.75) * scale,
                    pos.p[2] + (hip.currentPosition[2] + hip.units[2][2] * -0.75) * scale);
            c2.set(pos.p[0] + footL.currentPosition[0] * scale,
                    pos.p[1] + footL.currentPosition[1] * scale,
                    pos.p[2] + footL.currentPosition[2] * scale);
            c3.set(pos.p[0] + footR.currentPosition[0] * scale,
                    pos.p[1] + footR.currentPosition[1] * scale,
                    pos.p[2] + footR.currentPosition[2] * scale);
            c4.set(pos.p[0] + (crossBack.currentPosition[0] + crossBack.units[0][1] * (0.1) + crossBack.units[0][2] * -0.3) * scale,
                    pos.p[1] + (crossBack.currentPosition[1] + crossBack.units[1][1] * (0.1) + crossBack.units[1][2] * -0.3) * scale,
                    pos.p[2] + (crossBack.currentPosition[2] + crossBack.units[2][1] * (0.1) + crossBack.units[2][2] * -0.3) * scale);
            c5.set(      pos.p[0] + (headExt.currentPosition[0] + headExt.units[0][1] * -.42 + headExt.units[0][2] * -.15) * scale,
                    pos.p[1] + (headExt.currentPosition[1] + headExt.units[1][1] * -.42 + headExt.units[1][2] * -.15) * scale,
                    pos.p[2] + (headExt.currentPosition[2] + headExt.units[2][1] * -.42 + headExt.units[2][2] * -.15) * scale);
            final double r1 = (8.f * scale / 16.f);
            final double r2 = (3.f * scale / 16.f);
            final double r3 = (3.f * scale / 16.f);
            final double r4 = (10.f * scale / 16.f);
            final double r5 = (12.f * scale / 16.f);

            for (int i = 1; i < tail.length; i++) {
                tail[i].collisionBall(this, c1, r1, speed, null, 0.50D, 0, true, (byte) 0, (byte) -1);
                tail[i].collisionBall(this, c2, r2, speed, null, 0.50D, 0, true, (byte) 0, (byte) -1);
                tail[i].collisionBall(this, c3, r3, speed, null, 0.50D, 0, true, (byte) 0, (byte) -1);

                if (i > 1) {
                    tail[i].collisionBall(this, c4, r4, speed, null, 0.50D, 0, true, (byte) 0, (byte) -1);
                }
                tail[i].collisionBall(this, c5, r5, speed, null, 0.50D, 0, true, (byte) 0, (byte) -1);
            }
        }
    }

    /**
     * Prepares values that stepHandling uses in the same step: clamped contact strength, dirDiff,
     * collision radius and the speed cap. It then applies drag toward a medium-dependent rest
     * speed and handles sinking into water.
     */
    private void stepPhysics() {
        limitedNormalLog = Calc.limit(normalLog, 0D, 0.33D);
        computeDirDiff();

        double relSp = getRelativeSpeed();
        // Read by getDistTolerance; faster ponies accept more gap before a contact is treated as
        // lost.
        distTolerance = (relSp) / 6D;
        if (isInAir()) {
            // In the air the radius eases 1/8 per step toward (1 + relSp/64) × stdRadius; for
            // example relative speed 32 aims at 1.5 × 24.016 ≈ 36.
            radius = (radius * 7 + (1 + relSp / 64.0D) * stdRadius) / 8.0D;
        } else {
            radius = stdRadius;
        }
        if (state == 11)
        {
            radius -= 8;
        }
        if (state == 21)
        {
            radius -= 18;
        }
        // Caps speed at twice the radius. The whole speed vector is scaled: with radius 24 and
        // relative speed 60, speed is multiplied by 0.8.
        if (relSp > radius * 2.0D)//limit the speed
        {
            speed.multiply(radius * 2.0D / relSp);
        }
        V3D rest;
        double airForce;
        // Drag targets: swimming pulls quadratically toward zero; flight drags strongly across the
        // wing plane (along vZ) and weakly overall; everything else pulls toward the midpoint of
        // the wind and the ground's speed.
        if (state == 12)
        {
            rest = V3D.ZERO;
            airForce = speed.sqLen() * Main.airResistance * 8D;

        } else if (state == 10)
        {
            rest = world.wind(pos);
            airForce = (Math.pow(speed.clone().sub(world.wind(pos)).dot(vZ), 2D) * Main.airResistance * 8.0D) + (speed.sqDistance(world.wind(pos)) *
                    Main.airResistance / 32.0D);
        } else {
            rest = c0.set(world.wind(pos)).add(restSpeed).multiply(0.5D);
            airForce = (speed.sqDistance(world.wind(pos)) + speed.sqDistance(restSpeed)) / 2D * Main.airResistance;
        }
        speed.accelerateTowards(rest, airForce);

        // More than 10 below the surface and sinking: a living pony starts swimming. A dead one
        // splashes if falling faster than 4, with strength vz/8 limited to 0.2..1, and otherwise
        // floats by averaging its speed and the neck ragdoll link's speed toward rest.
        if (pos.p[2] < (waterZ - 10D) && speed.p[2] < 0D) {
            if (state != 21) {
                triggerSwimming();
            } else {
                if (speed.p[2] < -4) {
                    float strength = (float) Calc.limit((-speed.p[2] / 8.0D), 0.2D, 1D);
                    splash(strength);
                    speed.p[2] = -2;
                } else {
                    speed.makeAverage(rest, 0.33f);
                    ragdoll[4][1].speed.makeAverage(rest, 0.1f);
                }
            }
        }
    }

    /**
     * Overridable hook; the base version only switches to the swim state, which also splashes.
     */
    protected void triggerSwimming() {
        this.setState(12);
    }

    /**
     * With no input dirDiff is 0. During a turn animation the visible facing is the back bone's
     * forward axis (its negative Y) flattened against z, because vX does not follow the animation
     * until the turn ends.
     */
    private void computeDirDiff() {
        if (targetVector.isZero()) {
            dirDiff = 0D;
        } else {
            V3D fw;
            if (isTurning(true)) {
                fw = new V3D(-back.units[0][1], -back.units[1][1], -back.units[2][1]);
                fw.add(z, -fw.dot(z)).normalize();
            } else {
                fw = vX;
            }
            dirDiff = targetVector.angle(fw);
        }
    }

    /**
     * Plays the splash sound with volume 0.2 + 0.8 × strength and pitch 0.9 + 0.2 × strength (0.6
     * and 1.0 at strength 0.5). It spawns a splash sprite at the surface with a random mirrored
     * scale, halves vertical speed, pulls the pony a third of the way to the surface and ripples
     * the water.
     */
    protected void splash(float strength) {
        String s = "splash";
        Audio.play(s, pos, (0.2 + (0.8 * strength)), speed, (0.9 + (0.2 * strength)));
        SpeedSplash splash = new SpeedSplash(new V3D(pos.x(), pos.y(), waterZ + 10D));
        splash.duration = 60;
        splash.slowness = 8;
        splash.maxAlpha = 1f * strength;
        splash.targetScale = (1f + strength) * (float) Math.signum(Math.random()-0.5);
        splash.yScaleMultiplier = 1.5f;
        splash.yScale = splash.xScale;
        splash.speed.p[2] += 4D;
        speed.p[2] /= 2D;
        if (waterZ <= -Double.MAX_VALUE) {
            new Throwable("Invalid waterZ for splashing: " + waterZ).printStackTrace();
        } else {
            pos.p[2] = (pos.p[2] * 2D + waterZ) / 3D;
        }

        AbstractWater water = world.getWater(pos.x(), pos.y(), pos.z());
        if (water != null) {
            water.splash(pos.x(), pos.y(), 0, .5f * strength, (int) (60 * strength));
        }
    }

    /**
     * Advances the dash timeline and wing flapping, then runs the frame logic of the current
     * state: swim, attacks, flinch, roll, air, idle, skid, trot, run and the turns. Most branches
     * move frame forward, use framePassed for sound cues and call setState when their range ends.
     */
    protected void stepStates() {
        double relSp = getRelativeSpeed();
        // Skid volume decays unless skidding or standing, where it is recomputed.
        if (state != 6 && state != 0) skidVol /= 1.25F;
        // Dash timeline: the timer gains 1 per step, or 2 while jumping below 9, so the wind-up is
        // shorter from a jump. From a ground dash, the boost fires at step 9, damage and homing
        // last until 20, and the gauge recharges at 60.
        if (dashTimer < DASH_GAUGE_MAX) {
            float prev = dashTimer;
            if (state == 8 && dashTimer < 9) {
                dashTimer += 2;
            } else {
                dashTimer += 1;
            }
            // From 8 to 28 the speed relative to rest loses 3% per step.
            if (dashTimer >= 8 && dashTimer < 28) {
                speed.sub(getRestSpeed()).multiply(0.97).add(getRestSpeed());
            }
            if (prev < 15 && dashTimer >= 15) {
                wingInterp = 1;
                wingFrame = 1;
            }
            if (prev < 9 && dashTimer >= 9) {
                dashBoost();
            }
            if (dashTimer > 9 && dashTimer < 20) {
                // Trail hue runs from 1 down to 0 across steps 9 to 20.
                rainbowLine(1 - (dashTimer - 9) / 11);
                AttackState ats = AttackState.get(29);
                // Uses the launch attack's blast radius and damage; any hit bounces the pony back
                // with a backward dodge.
                int hit = impact("HeadExt", ats.blastRadius, ats.damage);
                if (hit > 0) dodge(true);
                // Homing turns the velocity halfway toward the target, restores the old speed
                // magnitude, and in the air adds 1.5 straight toward it.
                if (target != null) {
                    relSp = getRelativeSpeed();
                    c5.set(target.pos).sub(pos).normalize();
                    speed.accelerateTowards(c5, relSp * 0.5);
                    c4.set(speed).sub(getRestSpeed()).normalize();
                    speed.set(getRestSpeed()).add(c4, relSp);
                    if (isInAir()) speed.add(c5, 1.5);
                    relSp = getRelativeSpeed();
                }
            } else {
                lastRainbowTrail = null;
            }
            setDashLight();
            if (dashTimer >= DASH_GAUGE_MAX) dashGaugeRecharged();
        } else {
            if (dashLight != -1) {
                GFX.freeLight(dashLight, this);
                dashLight = -1;
            }
            lastRainbowTrail = null;
        }
        // Wings fold once past the flap phase of a dash, unless flying.
        if (state != 10 && dashTimer >= 15) {
            if (wingExtend > 0) wingExtend -= 0.1F;
            else wingExtend = 0;
        }
        // Pins blinkTimer every step so the blink code keeps the eyes in their closed phase.
        if (state == 21) blinkTimer = 3;
        // Swimming loops frames 681 to 710, advancing 0.5 + relSp/12 per step and capping interp
        // at the matching value, so faster strokes fade in harder.
        if (state == 12) {
            float f = (float) (0.5 + relSp / 12);
            frame += f;
            if (frame >= 710) frame -= 29;
            f = 0.5F + 0.5F * f;
            if (f > 1) f = 1;
            if (interp > f) interp = f;
            if (gnd == 1) land();
        }
        // Attacks advance by their own frame speed and, with a target, turn vX 5% toward it on the
        // ground plane each step.
        if (isAttacking()) {
            AttackState current = AttackState.get(state);
            frame += current.frameSpeed;
            if (target != null) {
                c5.set(target.pos).sub(pos).add(z, -z.dot(c5)).normalize();
                vX.accelerateTowards(c5, .05);
                vY.setCross(vZ, vX);
            }
            // Early lunge for the first two triplet hits: the push is (2 − current forward speed)
            // × contact × 0.6. For example, forward speed 0.5 with limitedNormalLog 0.33 adds
            // about 0.3.
            if (frame < current.startFrame + 10 && state < 24) {
                speed.add(vX, (2 - c5.set(speed).sub(restSpeed).dot(vX)) * limitedNormalLog * 3 / 5);
            }
            if (state == 22) {
                if (framePassed(START_FRAME_ATTACK + 11) || framePassed(START_FRAME_ATTACK + 14)) {
                    clop(0);
                }
                if (framePassed(START_FRAME_ATTACK + 17)) {
                    clop(1);
                }
                if (framePassed(START_FRAME_ATTACK + 6)) {
                    whoosh(1);
                }
            }
            if (state == 23) {
                if (framePassed(START_FRAME_ATTACK + 19)) {
                    clop(0);
                }
                if (framePassed(START_FRAME_ATTACK + 25)) {
                    clop(1);
                }
                if (framePassed(START_FRAME_ATTACK + 33)) {
                    clop(1);
                }
                if (framePassed(START_FRAME_ATTACK + 24)) {
                    whoosh(1);
                }
            }
            if (state == 24) {
                // Triplet3 gets one strong push in the frame window 12 to 13 after its start, and
                // forces a blink from frame 10 to 20.
                if (frame >= current.startFrame + 12 && frame < current.startFrame + 13) {
                    speed.add(vX, (4 - c5.set(speed).sub(restSpeed).dot(vX)) * limitedNormalLog * 3);
                }
                if (frame >= current.startFrame + 10 && frame < current.startFrame + 20) {
                    blinkTimer = 4;
                }
                if (framePassed(START_FRAME_ATTACK + 44)) {
                    clop(1);
                }
                if (framePassed(START_FRAME_ATTACK + 58)) {
                    clop(2);
                }
                if (framePassed(START_FRAME_ATTACK + 61)) {
                    clop(0);
                }
                if (framePassed(START_FRAME_ATTACK + 50)) {
                    whoosh(2);
                }
            }
            if (state == 25) {
                if (frame >= current.startFrame + 9 && frame < current.startFrame + 30) {
                    speed.add(vX, (3 - c5.set(speed).sub(restSpeed).dot(vX)) * limitedNormalLog * 3 / 5);
                }
                if (framePassed(START_FRAME_ATTACK + 67)) {
                    clop(1);
                }
                if (framePassed(START_FRAME_ATTACK + 75) || framePassed(START_FRAME_ATTACK + 90)) {
                    clop(0);
                }
                if (framePassed(START_FRAME_ATTACK + 95)) {
                    clop(2);
                }
                if (framePassed(START_FRAME_ATTACK + 85)) {
                    whoosh(2);
                }
            }
            if (state == 26) {
                if (frame > START_FRAME_ATTACK + 106 && frame < START_FRAME_ATTACK + 110) {
                    speed.add(vX, (2 - c5.set(speed).sub(restSpeed).dot(vX)) * limitedNormalLog * 3 / 4);
                }
                if (framePassed(START_FRAME_ATTACK + 115) || framePassed(START_FRAME_ATTACK + 117)) {
                    clop(1);
                }
                if (framePassed(START_FRAME_ATTACK + 110)) {
                    clop(0);
                }
                if (framePassed(START_FRAME_ATTACK + 105)) {
                    whoosh(0);
                }
            }
            if (state == 27) {
                if (frame < START_FRAME_ATTACK + 136) {
                    speed.add(vX, (2 - c5.set(speed).sub(restSpeed).dot(vX)) * limitedNormalLog * 3 / 3);
                }
                if (framePassed(START_FRAME_ATTACK + 129) || framePassed(START_FRAME_ATTACK + 144) || framePassed(START_FRAME_ATTACK + 146)) {
                    clop(1);
                }
                if (framePassed(START_FRAME_ATTACK + 135)) {
                    clop(0);
                }
                if (framePassed(START_FRAME_ATTACK + 134)) {
                    whoosh(0);
                }
            }
            if (state == 28) {
                if (frame < START_FRAME_ATTACK + 136) {
                    speed.add(vX, (2 - c5.set(speed).sub(restSpeed).dot(vX)) * limitedNormalLog * 3 / 5);
                }
                if (framePassed(START_FRAME_ATTACK + 161)) {
                    clop(2);
                }
                if (framePassed(START_FRAME_ATTACK + 158)) {
                    whoosh(1);
                }
                if (framePassed(START_FRAME_ATTACK + 160)) {
                    whoosh(2);
                }
            }
            // Launch attack: the dash timer is refilled over the wind-up, the pony pushes forward
            // after frame 180, and at frame 178 it dashes.
            if (state == 29) {
                if (frame < START_FRAME_ATTACK + 178) {
                    // refill the dash gauge over the wind-up of the attack
                    float d = (frame-current.startFrame)/(START_FRAME_ATTACK + 178-current.startFrame);
                    // Blends toward full by the wind-up fraction; for example d = 0.5 with
                    // dashTimer 20 gives 40.
                    dashTimer = dashTimer*(1-d)+DASH_GAUGE_MAX*d;
                }
                if (frame > START_FRAME_ATTACK + 180) {
                    speed.add(vX, (8 - c5.set(speed).sub(restSpeed).dot(vX)) * limitedNormalLog * 3 / 2);
                }
                if (framePassed(START_FRAME_ATTACK + 178)) {
                    dash(true);
                }
            }
            // On the impact frame, an attack with no follow-up states clears queued input so it
            // does not carry into the next action, then strikes with its impact bone if it has
            // one.
            if (framePassed((int)current.impactFrame)) {
                if (current.targetState_hold == 0 && current.targetState_tap == 0 && current.targetState_nop == 0) {
                    resetAttackControls();
                }
                if (current.impactBone != null) impact(current.impactBone, current.blastRadius, current.damage);
            }
            // From idleFrame on, steering may interrupt the attack.
            if (frame >= current.idleFrame) idle = true;
            // At the end the no-input state follows. At the switch frame a queued tap takes
            // priority over a hold; a target of 0 means the chain ended, so the tap count is not
            // spent.
            if (frame >= current.endFrame) {
                setState(current.targetState_nop);
            } else if (framePassed((int)current.switchFrame)) {
                if (attackNum > 0) {
                    setState(current.targetState_tap);
                    if (state != 0) attackNum--;
                } else if (attackHold) {
                    setState(current.targetState_hold);
                    if (state != 0) {
                        attackHold = false;
                        attackNum = -1;
                    }
                } else if (current.targetState_nop == 0 && (current.targetState_tap != 0 || current.targetState_nop != 0)) {
                    resetAttackControls();
                }
            }
            // An attack that hands over to the jump state hops: up 2 along z, one position step,
            // airborne, with the pose fade restarted.
            if(state == 8){
                clop(2);
                speed.add(z,2);
                pos.add(speed);
                gnd=0;
                interp = 0;
            }
        } else if (state == 16) {
            frame += 1;
            if (frame >= START_FRAME_EXT + 68) {
                frame = 0;
                setState(0);
            }
        } else if (state == 11) {
            // A dodge just bleeds 8% of speed relative to rest per step. A tumble rolls about an
            // axis perpendicular to the ground plane and its motion.
            if (dodgeRoll) {
                speed.sub(getRestSpeed()).multiply(0.92).add(getRestSpeed());
            } else {
                rollAxis = c5.setCross(vZ, c4.set(speed).sub(getRestSpeed())).normalize().toFloat();
                if (gnd == 0) {
                    rollAmount = 0.5F + (float) relSp / 100;
                    skidVol /= 1.2;
                } else {
                    // Rolling on ground turns by distance over radius each step, like a rolling
                    // ball, with skid sound and smoke; the first ground contact after air plays a
                    // clop and the skid sample.
                    rollAmount = (float) (relSp / radius);
                    if (lastGnd == 0) {
                        clop(2);
                        Audio.play("skid", pos, 1, speed, 1);
                    }
                    skidVol = (float) ((skidVol * 3 + Calc.limit(0.25 + speed.sqDistance(restSpeed) / 1024, 0, 1)) / 4);
                    Smoke smoke = spawnSmoke();
                    smoke.duration = 10;
                    smoke.maxAlpha = .15F + smoke.color[2] / 4F;
                    smoke.speed.add(speed, 0.25).add(back.units[0][1], back.units[1][1], back.units[2][1]);
                }
            }
            // Applies this step's roll to the master bone. modelWingUpdate skips rebuilding the
            // master matrix while frame is 310, so the rotation accumulates across the roll.
            float[][] urf = Calc.makeEulerMatrix(rollAxis, rollAmount);
            Calc.matrixMultiply3OptLast(urf, master.postMatrix);
            // up axis of the master bone after this frame's roll
            float[] futureZ = {master.units[0][2], master.units[1][2], master.units[2][2]};
            // futureZ is the master's up axis after this step's roll, used to judge whether the
            // pony is upright enough to rise.
            futureZ = Calc.rotationMatrixPostMultiply(urf, futureZ);
            // Holds the roll frame at 310 until the rising phase starts at rollTime −128.
            if (rollTime != -128) frame = 310;
            idle = false;
            boolean riseCondition;
            if (dodgeRoll) {
                riseCondition = rollTime <= 0;
            } else {
                // A dodge rises when its time runs out. A tumble rises when slow, grounded and
                // nearly done, or out of time, and only if upright enough: in the air the up axis
                // must face z, and on ground the threshold is −1.2 + relSp/4 (−0.7 at speed 2).
                riseCondition = (relSp < 8 && gnd > 0 && rollTime < 7 || rollTime <= 0) && z.dot(c1.set(futureZ[0], futureZ[1], futureZ[2])) > (gnd == 0 ? 0 : -1.2 + relSp / 4);
            }
            if (rollTime == -128 || riseCondition) {
                // A grounded player chains the tumble into a dodge, lengthened by how upside-down
                // it is; fully inverted, rollTime 15 becomes 27.
                if (!dodgeRoll && gnd > 0.5 && (this instanceof Player)) {
                    float restore = dodgeSpeedMultiplier;
                    if (targetVector.isZero()) dodgeSpeedMultiplier = 0;
                    dodge(false);
                    rollTime *= 1 + (1 - z.dot(c1.set(futureZ[0], futureZ[1], futureZ[2]))) / 2.5;
                    speed.add(z);
                    dodgeSpeedMultiplier = restore;
                } else if (gnd < 0.5) {
                    V3D fw = new V3D(-master.units[0][1], -master.units[1][1], -master.units[2][1]);
                    if (fw.dot(speed) <= 0 || dodgeRoll) {
                        rollTime = -128;
                        frame += 1;
                        if (frame >= 312 || !dodgeRoll) {
                            vZ.set(master.units[0][2], master.units[1][2], master.units[2][2]);
                            vY.set(master.units[0][0], master.units[1][0], master.units[2][0]);
                            vX.set(fw);
                            setState(8);
                            interp = 1;
                            sVX.set(vX);
                            sVY.set(vY);
                            autoTurnDetectVX.set(vX);
                            lastSVX.set(vX);
                            lastSVY.set(vY);
                            lastSVZ.set(vZ);
                        }
                    }
                } else {
                    rollTime = -128;
                    interp = 1;
                    frame += 1;
                    if (frame >= 314) {
                        setState(0);
                        sVX.set(vX);
                        sVY.set(vY);
                        autoTurnDetectVX.set(vX);
                        lastSVX.set(vX);
                        lastSVY.set(vY);
                        lastSVZ.set(vZ);
                    }
                }
            }
        }
        // Wings spread while flying or during the first 15 dash steps.
        if (state == 10 || dashTimer < 15) {
            wingExtend = (wingExtend * 1 + 1) / 2F;
            if (flapping) {
                float pp = wingFrame;
                // Flap speed multiplier 0.8 + gauge/8; during a dash the gauge term is fixed at 10
                // when jumping or 5 otherwise. A full gauge of 8 gives 1.8.
                double mult = 0.8 + (dashTimer < 15 ? (state == 8 ? 10 : 5) : flapGauge) / 8F;
                wingFrame += (mult * (1.5 + 0.25 * Math.sin(((wingFrame - 3) * 2 * Math.PI) / 29)));
                // Flapping stops at frame 20 of a stroke when no longer requested or not flying,
                // and the wings fade back to rest.
                if (pp < 20 && wingFrame >= 20 && (!requestFlapping || state != 10)) {
                    flapping = false;
                    wingFrame = 1;
                    wingInterp = 0.5F;
                }
                // Lift comes only in frames 7 to 16, as a half sine along up plus the steering
                // direction.
                if (wingFrame >= 7 && wingFrame <= 16) {
                    V3D accTarget = vZ.clone().add(targetVector, 1).normalize();
                    speed.add(accTarget, mult * 1.1 * Math.sin(((wingFrame - 7) * Math.PI) / 9));
                }
                // Stroke loop 3..32; pp is reset so a wrap that lands past 5 still plays the flap
                // sound.
                if (wingFrame >= 32) {
                    wingFrame -= 29;
                    pp = 0;
                }

                if (pp < 5 && wingFrame >= 5) {
                    flap(0.95 + 0.025 * flapGauge);
                }
            } else if (requestFlapping) {
                flapping = true;
                wingFrame = 26;
                wingInterp = 0.5F;
            }
        } else {
            flapping = false;
        }

        // Jump pose from vertical speed: 469 − vz × 6 within 438..528, so vz 5 gives 439 and vz −5
        // gives 499.
        if (isInAir()) {
            if (state == 8) {
                frame = (float) Calc.limit(469 - speed.z() * 6, 438, 528);
            } else if (state == 10) {
                // Flight pose from forward airspeed, 625 + 2 × forward within 620..680. The limbs
                // trail by a matrix built from roll and forwardValue, and the wings tilt with
                // pitch, roll, yaw and vertical airspeed.
                frame = (float) Calc.limit(625 + c5.set(speed).sub(world.wind(pos)).dot(vX) * 2, 620, 680);
                double dx = 4;
                double dy = roll * 8;
                double dz = -forwardValue / 2;
                footL.postMatrixMode = 1;
                Calc.makeXYZMatrixOpt((float) Calc.dir(0, 0, Calc.dist(dx, dy), dz), -(float) Calc.dir(0, 0, dx, dy), 0, false, footL.postMatrix);
                footR.postMatrixMode = 1;
                footR.copyPostMatrix(footL.postMatrix);
                handL.postMatrixMode = 1;
                handL.copyPostMatrix(footL.postMatrix);
                handR.postMatrixMode = 1;
                handR.copyPostMatrix(footL.postMatrix);
                if (wingArmature != null) {
                    wingR.postMatrixMode = 1;
                    Calc.makeXYZMatrixOpt(-pitch * 12 + roll * 3 + yaw * 3 + forwardValue / 10,
                            flapping ? 0 : (float) Calc.limit(-speed.clone().sub(world.wind(pos)).dot(vZ) * 0.06, -1, 1),
                            0, false, wingR.postMatrix);
                    wingL.postMatrixMode = 1;
                    Calc.makeXYZMatrixOpt(-pitch * 12 - roll * 3 - yaw * 3 + forwardValue / 10,
                            flapping ? 0 : (float) Calc.limit(speed.clone().sub(world.wind(pos)).dot(vZ) * 0.06, -1, 1),
                            0, false, wingL.postMatrix);
                }
                hip.postMatrixMode = 1;
                crossBack.postMatrixMode = 1;
                // Hip and cross-back twist by the turning of 7 to 12 and of 1 to 6 steps ago, so
                // the body bends through a turn with the rear lagging.
                double d = accumulateDirChange(12, 6);
                float cz = (float) Math.cos(d);
                float sz = (float) -Math.sin(d);
                hip.postMatrixMode = 1;
                hip.postMatrix = new float[][]{{cz, -sz, 0}, {sz, cz, 0}, {0, 0, 1}};
                d = -accumulateDirChange(6, 0);
                cz = (float) Math.cos(d);
                sz = (float) -Math.sin(d);
                crossBack.postMatrixMode = 1;
                crossBack.postMatrix = new float[][]{{cz, -sz, 0}, {sz, cz, 0}, {0, 0, 1}};
            }
            if (gnd == 1) {
                land();
            } else if (requestFlapping) {
                setState(10);
            }
        } else if (state == 0) {
            frame = 0;
            float v = skidVol;
            skidVol = (float) ((skidVol * 3 + Calc.limit(speed.distance(restSpeed) / 20, 0, 1)) / 4);
            if (v < 0.17 && skidVol >= 0.17) {
                Audio.play("skid", pos, 1, speed, 1);
            }
            if (skidVol >= 0.17) {
                Smoke smoke = spawnSmoke();
                smoke.duration = 15;
                smoke.maxAlpha = (skidVol - 0.25F) / 2;
                smoke.speed.add(speed, 0.25).add(back.units[0][1], back.units[1][1], back.units[2][1]);
            }
        } else if (state == 7) {
            // Stand-up from a skid: frames 375 to 405, steerable from 393, with four hoof clops.
            frame += 1.6;
            if (frame >= 393) idle = true;
            if (frame >= 405) {
                setState(0);
                frame = 0;
                resetDirQueue();
            }
            if (framePassed(380) || framePassed(384) || framePassed(388) || framePassed(390)) {
                clop(1);
            }
        } else if (state == 6) {
            // Skid: the first phase loops frames 345..375 and may rise from 345 on; past 405 a
            // second segment plays 406..436 and wraps back to 345.
            boolean canRise = false;
            if (frame <= 405) {
                frame += 2;
                if (frame >= 345) canRise = true;
                if (frame >= 375) frame -= 30;
                if (framePassed(339)) {
                    clop(2);
                    skidVol = 0;
                    Audio.play("skid", pos, 1, speed, 1);
                }

                if (frame >= 339) {
                    skidVol = (float) ((skidVol * 3 + Calc.limit(0.5 + speed.sqDistance(restSpeed) / 256, 0, 1)) / 4);
                    Smoke smoke = spawnSmoke();
                    smoke.duration = 15;
                    smoke.maxAlpha = .2F;
                    smoke.speed.add(speed, 0.25).add(back.units[0][1], back.units[1][1], back.units[2][1]);
                }
            } else {
                frame += 2;
                if (frame >= 436) frame = 345 + frame - 436;
                if (framePassed(409) || framePassed(413) || framePassed(416) || framePassed(419)) {
                    clop(1);
                }
                if (framePassed(434)) {
                    clop(2);
                    skidVol = 0;
                    Audio.play("skid", pos, 1, speed, 1);
                }
            }
            // The side-skid overlay fades in over 20 frames after 325 or 416, toward the
            // steering's side component; large jumps blend more slowly.
            if (frame >= 325 && (frame < 406 || frame >= 416)) {
                float fade = Math.min(1, (frame - (frame < 406 ? 325 : 416)) / 20);
                float f = (float) (fade * Calc.limit(targetVector.dot(vY) * 2, -1, 1));
                if (Math.abs(f - sideSkidFader) > 1) {
                    sideSkidFader = (sideSkidFader * 5 + f / 2) / 6;
                } else {
                    sideSkidFader = (sideSkidFader * 3 + f) / 4;
                }
            }
            // While able to rise, the pony brakes 20% per step and leaves the skid in one of three
            // ways: a trot when roughly facing the target at moderate speed, or with attack held;
            // a sideways trot start when slow and the side skid matches the steering side; or the
            // stand-up when nearly stopped.
            if (canRise) {
                speed.sub(restSpeed).multiply(0.8).add(restSpeed);
                relSp = getRelativeSpeed();
                if ((Math.abs(dirDiff) < Calc.toRad(60) && relSp > 2 && relSp < 9.5) ||
                        ((attackHold && ((Math.abs(dirDiff) < Calc.toRad(60)) || Math.abs(dirDiff) > Calc.toRad(160))) && relSp < 5.75)) {
                    idle = true;
                    setState(4);
                    interp = 0.5F;
                    frame = 290;
                } else if (Math.abs(dirDiff) < Calc.toRad(160) && relSp < 2 && Math.abs(sideSkidFader) > 0.75 && Math.signum(sideSkidFader) == Math.signum(vY.dot(targetVector))) {
                    // turn sideways towards the skid direction
                    byte sign = (byte) (int) Math.signum(vY.dot(targetVector));
                    // Turns the frame a quarter turn toward the steering side and snaps the
                    // smoothed copies so the visual follows at once.
                    c0.set(vX);
                    vX.set(vY).multiply(sign);
                    vY.set(c0).multiply(-sign);
                    sVX.set(vX);
                    sVY.set(vY);
                    sVZ.set(vZ);
                    autoTurnDetectVX.set(vX);
                    lastSVX.set(sVX);
                    lastSVY.set(sVY);
                    lastSVZ.set(sVZ);
                    speed.set(vX).multiply(1).add(restSpeed);
                    mirror = sign > 0;
                    idle = false;
                    setState(4);
                    frame = 776;
                    interp = 1;
                    resetDirQueue();
                } else if (relSp < 1 && frame < 375) {
                    setState(7);
                    frame = 375;
                    interp = 0.5F;
                    idle = false;
                }
            }
        } else if (state == 4 || state == 5) {
            // Trot frame bands each play and then fall into the main cycle 30..59: the sideways
            // start 776..788, the skid recovery 290..305, and two bands from 90 and 200. For
            // example, passing 305 leaves frame at 45.
            if (state == 4) {
                if (frame >= 776) {
                    frame += 0.3 + relSp / 6;
                    if (frame >= 784) idle = true;
                    if (frame >= 788) {
                        frame -= 758;
                        clop(1);
                    }
                    if (framePassed(786) || framePassed(781)) {
                        clop(1);
                    }
                    speed.add(vX, (3 + vX.dot(targetVector)) / 3);
                } else if (frame >= 290) {
                    frame += 0.4 + relSp / 4;
                    if (frame >= 305) {
                        frame -= 260;
                        clop(1);
                    }
                    if (framePassed(300) || framePassed(302)) {
                        clop(1);
                    }
                } else if (frame >= 200) {
                    frame += 0.35 + relSp / 5;
                    if (frame >= 225) {
                        frame -= 195;
                        clop(2);
                    }
                    if (framePassed(209) || framePassed(212) || framePassed(214) || framePassed(216)) {
                        clop(1);
                    }
                } else if (frame >= 90) {
                    frame += 0.35 + relSp / 5;
                    if (frame >= 138) frame -= 108;
                    if (framePassed(134) || framePassed(137)) {
                        clop(2);
                    }
                } else {
                    frame += relSp / 2.7;
                    // Below 30 the frame creeps toward 30 by 1/90 of the gap per step.
                    if (frame < 30) frame += (30 - frame) / 90;
                    if (frame >= 59) {
                        frame -= 28;
                        clop(2);
                    }
                    // Above speed 10 the trot becomes a run; before frame 45 the cycle jumps 14
                    // frames and mirrors to keep the legs in phase.
                    if (relSp > 10) {
                        if (frame < 45) {
                            frame += 14;
                            mirror = !mirror;
                        }
                        interp = 1;
                        setState(5);
                    }
                    if (framePassed(15) || framePassed(30) || framePassed(44)) {
                        clop(2);
                    }
                }
            } else {
                // The run loops 90..120, advancing 1 + relSp/12 per step; frames between 72 and 90
                // jump ahead 28.
                frame += 1 + relSp / 12;
                if (frame > 72 && frame < 90) frame += 28;
                if (frame >= 120) frame -= 30;
                // Slowing below 9.5 maps the run frame onto a trot band: 90..103 onto 119..129
                // (96.5 becomes 124), and 104..117 onto 207 and above.
                if (relSp < 9.5 && frame >= 90) {
                    if (frame <= 103) {
                        frame = 119 + (frame - 90) * 10 / 13;
                    } else if (frame < 118) {
                        frame = 207 + Math.max(0, (frame - 104) * 9 / 14);
                    }
                    setState(4);
                } else if (frame > 90 && Math.abs(dirDiff) > Calc.toRad(120) && relSp > 14 && z.dot(gravity) < -0.25) {
                    setState(6);
                    if (frame < 105) {
                        frame = 315 + frame - 90;
                    } else {
                        frame = 406 + frame - 105;
                    }
                }
                if (framePassed(64) || framePassed(107)) {
                    clop(2);
                }
                if (framePassed(77) || framePassed(82) || framePassed(85) || framePassed(88) || framePassed(111)
                        || framePassed(114) || framePassed(117)) {
                    clop(1);
                }
            }
            if (state == 5 || state == 4) {
                hip.postMatrixMode = 1;
                crossBack.postMatrixMode = 1;
                double d = accumulateDirChange(12, 6);
                float cz = (float) Math.cos(d);
                float sz = (float) -Math.sin(d);
                hip.postMatrixMode = 1;
                hip.postMatrix = new float[][]{{cz, -sz, 0}, {sz, cz, 0}, {0, 0, 1}};
                d = -accumulateDirChange(6, 0);
                cz = (float) Math.cos(d);
                sz = (float) -Math.sin(d);
                crossBack.postMatrixMode = 1;
                crossBack.postMatrix = new float[][]{{cz, -sz, 0}, {sz, cz, 0}, {0, 0, 1}};
                // A trot or run with no input that has slowed below 1 drops to idle.
                if (relSp < 1 && targetVector.isZero()) {
                    setState(0);
                }
            }
            // Above speed 3 the facing is pulled toward the ground frame's x and rebuilt
            // orthonormal on z.
            if (relSp > 3) {
                vZ.set(z);
                vX.add(x, (1 + x.dot(targetVector)) / 2);
                vY.setCross(vZ, vX).normalize();
                vX.setCross(vY, vZ).normalize();
            }
        }
        // Turn animations play fixed ranges set by setState, become steerable a few frames before
        // the end, return to idle at the end and clop on listed frames.
        if (state == 1) {
            frame += 1.5;
            if (frame > 162) {
                idle = true;
            }
            if (frame >= 170) {
                setState(0);
            }
            if (framePassed(144) || framePassed(146) || framePassed(148) || framePassed(150) || framePassed(152)
                    || framePassed(154) || framePassed(156) || framePassed(158) || framePassed(160) || framePassed(162)
                    || framePassed(164) || framePassed(166)) {
                clop(1);
            }
        } else if (state == 13) {
            frame += 1.25;
            if (frame > START_FRAME_ATTACK + 199) {
                idle = true;
            }
            if (frame >= START_FRAME_ATTACK + 201) {
                setState(0);
            }
            if (framePassed(START_FRAME_ATTACK + 189) || framePassed(START_FRAME_ATTACK + 198)) {
                clop(2);
            }
        } else if (state == 13) {
            frame += 1.25;
            if (frame > START_FRAME_ATTACK + 199) {
                idle = true;
            }
            if (frame >= START_FRAME_ATTACK + 201) {
                setState(0);
            }
            if (framePassed(START_FRAME_ATTACK + 189) || framePassed(START_FRAME_ATTACK + 198)) {
                clop(2);
            }
        } else if (isTurnTrotting()) {
            int aStart, aLen;
            if (state == 17) {
                aStart = START_FRAME_ATTACK + 216;
                aLen = 5;
            } else if (state == 18) {
                aStart = START_FRAME_ATTACK + 222;
                aLen = 8;
            } else if (state == 19) {
                aStart = START_FRAME_ATTACK + 231;
                aLen = 10;
            } else {
                aStart = START_FRAME_ATTACK + 242;
                aLen = 12;
            }
            frame += 1.25;
            if (frame >= aStart + aLen) {
                float targetFrame = 30 + frame - aStart;
                setState(4);
                frame = targetFrame;
            }
            if (framePassed(aStart + 4)) {
                clop(2);
            }
        } else if (state == 14) {
            frame += 1.25;
            if (frame > START_FRAME_ATTACK + 213) {
                idle = true;
            }
            if (frame >= START_FRAME_ATTACK + 215) {
                setState(0);
            }
            if (framePassed(START_FRAME_ATTACK + 207) || framePassed(START_FRAME_ATTACK + 212)) {
                clop(2);
            }
        } else if (state == 2) {
            frame += 1.4;
            if (frame > 184) {
                idle = true;
            }
            if (frame >= 190) {
                setState(0);
            }
            if (framePassed(174) || framePassed(176) || framePassed(178) || framePassed(180) ||
                framePassed(182) || framePassed(184) || framePassed(186) || framePassed(188)) {
                clop(1);
            }
        } else if (state == 3) {
            frame += 1.5;
            if (frame > 199) {
                idle = true;
            }
            if (frame >= 204) {
                setState(0);
            }
            if (framePassed(195) || framePassed(197) || framePassed(199) || framePassed(201)) {
                clop(1);
            }
        }
    }

	/**
	 * Same choice as getRelativeSpeed: zero in water, the surface's speed when grounded, otherwise
	 * the wind.
	 */
	public V3D getRestSpeed() {
		if (isInWater()) {
			return V3D.ZERO;
		} else {
			if (!isInAir() && gnd != 0) {
				return restSpeed;
			} else {
				return world.wind(pos);
			}
		}
	}

	/**
	 * Overridable; plays the recharge cue and clamps the timer to full.
	 */
	protected void dashGaugeRecharged() {
		Audio.play("dashGaugeRecharged", this.pos, 0.25, speed, 1.0);
		dashTimer = DASH_GAUGE_MAX;
	}

	/**
	 * Releases the previous accessory and its outline copy, then builds an outline copy of the new
	 * one when outlines are on; null removes it.
	 */
	public void setAccessory(Model m) {
		if (accessoryModel != null) {
			accessoryModel.isInUse = false;
			if (accessoryModelE != null) {
				accessoryModelE.isInUse = false;
			}
		}
		accessoryModel = m;
		if (renderOutlines) {
			if (m == null) {
				accessoryModelE = null;
			} else {
				accessoryModelE = accessoryModel.softCopy(armature, null);
				accessoryModelE.useMaterials = false;
			}
		}
	}

	/**
	 * Brightness is 0 before step 9 and falls from 1 to 0 over steps 9 to 20; at 14.5 it is 0.5.
	 */
	private void setDashLight() {
		float s;
		if (dashTimer < 9)
			s = 0;
		else
			s = Calc.limit(1 - (dashTimer - 9) / 11, 0, 1);
		float[] c = { s, s, s, 1 };
		GFX.setLightColor(dashLight, this, c);
		GFX.setLightAttenuation(dashLight, this, 0.3f, 1.5e-3f, 2.1e-5f);
	}

	/**
	 * Clears counts and holds but keeps −1 markers; see attackNum.
	 */
	protected void resetAttackControls() {
		if (attackNum != -1) {
			attackNum = 0;
		}
		if (dodgeNum != -1) {
			dodgeNum = 0;
		}
		attackHold = false;
		dodgeHold = false;
	}

	/**
	 * End-of-step bookkeeping: timers, gauges and the values the next step compares against.
	 */
	protected void stepCountersUpdate() {
		// Counters
		if (state == 21)
			deadTimer++;
		lastAttackEndTimer++;
		if (rollTime > 0) {
			rollTime--;
		}
		if (isTurning(true)) {
			wasTurning = 1;
		} else {
			if (wasTurning > 0) {
				wasTurning -= 1 / 30f;
			} else {
				wasTurning = 0;
			}
		}
		// normalLog was read at the start of this step, so it is cleared for collide to rebuild.
		this.normalLog = 0;
		// Records this step's turn as half the sideways change of the smoothed forward vector.
		dirChangeQueue[dirPointer] = c5.set(sVX).sub(lastSVX).dot(vY) * 0.5;
		dirPointer++;
		if (dirPointer >= dirChangeQueue.length) {
			dirPointer -= dirChangeQueue.length;
		}
		tailTimer--;
		if (tailTimer < 0) {
			tailTimer += 120 + (float) (Math.random() * 240);
		}
		blinkTimer--;
		if (blinkTimer < 0) {
			blinkTimer += 75 + (float) (Math.random() * 75);
		}
		lastFrame = frame;
		lastGnd = gnd;
		// gnd fades 0.1 per step, so without a new supporting contact the pony counts as airborne
		// after about ten steps.
		if (gnd > 0) {
			gnd -= 0.1;
		} else {
			gnd = 0;
		}
		lastZ.set(z);
		autoTurnDetectVX.set(vX);
		if (dodgeGauge < 16) {
			if (rollTime <= 0) {
				dodgeGauge += 1;
			}
		} else {
			dodgeGauge = 16;
		}
		// The flap gauge refills only while not flapping, by flapAccelerator/12 per step, and the
		// accelerator grows by 0.4/60; the first step after a flap adds about 0.084.
		if (flapGauge < FLAP_GAUGE_MAX && !flapping) {
			flapAccelerator += 0.4f / 60;
			flapGauge += flapAccelerator * 1 / 12;
			if (flapGauge > FLAP_GAUGE_MAX) {
				flapGauge = FLAP_GAUGE_MAX;
			}
		}

	}

	/**
	 * Computes the body pose from frame and interp, then layers overlays for the jump, swim,
	 * side-skid, flying-run and run-lean states. It also drives the tears, fades interp and
	 * wingInterp, and poses the wing armature. Filly proportions are reapplied each step because
	 * loadModels resets the bones to 1.
	 */
	protected void modelWingUpdate(boolean step) {
		final double relSp = getRelativeSpeed();

		if (tears != null && crying > 0) {
			tears.update(gameState.getSixtystage() / 30f, crying);
			if (gameState.getSixtystage() == 0) {
				tears.spawnTear(this);
			}
		}
		// The master bone takes the smoothed frame, except on roll frame 310, where stepStates
		// accumulates the roll into it.
		if (frame != 310) {
			master.postMatrix = new float[][] {
					{ (float) sVY.x(), (float) -sVX.x(), (float) sVZ.x() },
					{ (float) sVY.y(), (float) -sVX.y(), (float) sVZ.y() },
					{ (float) sVY.z(), (float) -sVX.z(), (float) sVZ.z() } };
		}
		if (step) {
			if (state == 8) {
				interp = (interp + 1) / 2f;
			} else {
				if (interp < 1) {
					interp += 1 / 12f;
				} else {
					interp = 1;
				}
			}
			// Flight holds the body pose at weight 0.85.
			if (state == 10) {
				if (interp > 0.8)
					interp = 0.85f;
			}
			if (wingInterp < 1) {
				wingInterp += 1f / (state == 8 ? 6 : 12);
			} else {
				wingInterp = 1;
			}

			// Filly proportions: radius 24.016 × 0.8 × 0.95 ≈ 18.25 and scale 12.8, with bone
			// rescales, ear offsets, and a hip shift that scales with interp.
			if (appearance.isFilly) {
				final float m = 0.8f;
				// SKEL
				stdRadius = 24.016 * m * .95f;
				scale = 8 * 2 * m;
				armature.getBone("Neck").scale = 0.8f;
				armature.getBone("Head").scale = 1.544f;
				armature.getBone("ForeArm.L").scale = 0.9f;
				armature.getBone("ForeArm.R").scale = 0.9f;
				armature.getBone("Foot.L").scale = 0.8f;
				armature.getBone("Foot.R").scale = 0.8f;
				armature.getBone("Toe.L").scale = 1.25f;
				armature.getBone("Toe.R").scale = 1.25f;
				Bone earL = armature.getBone("Ear.L");
				Bone earR = armature.getBone("Ear.R");
				earL.scale = 1.354f;
				earR.scale = 1.354f;
				final float earShift = -0.1f;
				earL.usePostOffset = true;
				earL.postOffset = new float[] { earL.units[0][2] * earShift,
						earL.units[1][2] * earShift, earL.units[2][2] * earShift };
				earR.usePostOffset = true;
				earR.postOffset = new float[] { earR.units[0][2] * earShift,
						earR.units[1][2] * earShift, earR.units[2][2] * earShift };
				final float hipShift = -0.21f * interp;
				hip.usePostOffset = true;
				hip.postOffset = new float[] { crossBack.units[0][1] * hipShift,
						crossBack.units[1][1] * hipShift, crossBack.units[2][1] * hipShift };
			} else if (appearance == PonyData.KISMET) {
				stdRadius = 26.4176;
				scale = 8 * 2.2f;
				armature.getBone("Neck").scale = 1.1f;
				armature.getBone("Head").scale = 20f / 23;
			}

		}
		// Base pose first; each overlay below blends another frame over it with its own weight.
		armature.computeFrame((int) frame, interp, mirror);
		if (state == 8) {
			// Jump tuck frame from vertical speed: vz 5 gives 539 and vz −5 gives 589; the weight
			// grows with forward airspeed up to 12.
			final int tFrame = (int) Calc.limit(559.
					- speed.z() * (speed.z() > 0 ? 4 : 6), 530, 619);
			final float f =
					(float) (interp * interp *
					Math.pow(Calc.limit(c5.set(speed).sub(world.wind(pos)).dot(vX) / 12,
							0, 1), 0.5));
			armature.computeFrame(tFrame, f, mirror);
		}
		if (state == 12) {
			final int tFrame = (int) (712 + frame - 681);
			final float f =
					(float) (interp * interp *
					Math.pow(Calc.limit(speed.dot(vX) / 8 - 0.2, 0, 1), 0.5));
			armature.computeFrame(tFrame, f, mirror);
		}
		if (state == 6) {
			// Side-skid
			final int tFrame = 746 + Calc.cyclic((int) (frame - 345), 30);
			// Side-skid frames 746 onward follow the skid loop's phase, weighted by
			// |sideSkidFader| and mirrored by its sign.
			armature.computeFrame(
					tFrame,
					interp * interp * Math.abs(sideSkidFader),
					sideSkidFader > 0);
		} else
			sideSkidFader = 0;
		// The flying-run weight rises by 1/32 per step while flapping or not flying, and falls
		// four times slower otherwise.
		if (step)
			if ((state == 10 && flapping || state != 10) && airRunIntensity < 1) {
				airRunIntensity += 1f / 32;
			} else {
				if (airRunIntensity > 0) {
					airRunIntensity -= 1f / (32 * 4);
				}
			}
		// Flying run: forward airspeed above 7, times the weight, over 32 gives the blend; at
		// airspeed 23 and full weight that is 0.5, and airRunFrame advances 16/19 ≈ 0.84.
		if (state == 10 && frame >= 640) {
			double fsp = c5.set(speed).sub(world.wind(pos)).dot(vX);
			fsp -= 7;
			fsp *= airRunIntensity;
			final float f =
					(float) Calc.limit(fsp / 32, 0, 1);
			armature.computeFrame((int) airRunFrame, f, mirror);
			if (step) {
				airRunFrame += Math.min(fsp / 19,
						1.5);
				if (airRunFrame >= 120) {
					airRunFrame -= 30;
				}
			}
		}
		// Fast running leans into recent turns, using frames 227 or 258 chosen by turn direction
		// and mirroring.
		if (state == 5 && frame >= 90 && frame <= 120 && relSp > 10) {
			double d = -accumulateDirChange(12, 0);
			final float f = (float) (interp * Math.min(1,
					5 * Math.abs(d) * Math.min(1, (relSp - 10) / 3)));
			int tFrame;
			if ((mirror ^ d > 0)) {
				tFrame = 258;
			} else {
				tFrame = 227;
			}
			armature.computeFrame((int) (tFrame + frame - 90), f, mirror);
		}
		// Wings scale 0.5 + 0.3 × extension (0.2 for fillies). Below full extension the folded
		// pose at frame 0 is computed first, and the animated pose is blended over it by
		// wingInterp × wingExtend. The wing roots follow half of the shoulder bones' motion.
		if (wingArmature != null) {
			wingR.scale = 0.5f + (appearance.isFilly ? 0.2f : 0.3f) * wingExtend;
			wingL.scale = 0.5f + (appearance.isFilly ? 0.2f : 0.3f) * wingExtend;
			wingNull.copyPostMatrix(back.units);
			if (wingExtend < .99) {
				wingNull.setRotationData(0, 0, 0, 0);
				wingNull.setPositionData(0, neck.currentPosition[0],
						neck.currentPosition[1], neck.currentPosition[2]);
				wingR.setPositionData(0, wingR.offsetFromParent[0] + (shoulderR.getX((int) frame) -
						shoulderR.offsetFromParent[0]) / 2f, wingR.offsetFromParent[1] +
						(shoulderR.getY((int) frame) - shoulderR.offsetFromParent[1]) / 2f,
						wingR.offsetFromParent[2] +
								(shoulderR.getZ((int) frame) - shoulderR.offsetFromParent[2])
								/ 2f);
				wingL.setPositionData(0, wingL.offsetFromParent[0] + (shoulderL.getX((int) frame) -
						shoulderL.offsetFromParent[0]) / 2f, wingL.offsetFromParent[1] +
						(shoulderL.getY((int) frame) - shoulderL.offsetFromParent[1]) / 2f,
						wingL.offsetFromParent[2] +
								(shoulderL.getZ((int) frame) - shoulderL.offsetFromParent[2])
								/ 2f);
				wingArmature.computeFrame(0, 1, mirror);
			}
			wingNull.copyPostMatrix(master.postMatrix);
			wingNull.setRotationData((int) wingFrame, 0, 0, 0);
			wingNull.setPositionData((int) wingFrame, neck.currentPosition[0],
					neck.currentPosition[1], neck.currentPosition[2]);
			wingR.setPositionData((int) wingFrame, wingR.offsetFromParent[0] + (shoulderR.getX((int) frame) -
					shoulderR.offsetFromParent[0]) / 2f, wingR.offsetFromParent[1] +
					(shoulderR.getY((int) frame) - shoulderR.offsetFromParent[1]) / 2f,
					wingR.offsetFromParent[2] +
							(shoulderR.getZ((int) frame) - shoulderR.offsetFromParent[2])
							/ 2f);
			wingL.setPositionData((int) wingFrame, wingL.offsetFromParent[0] + (shoulderL.getX((int) frame) -
					shoulderL.offsetFromParent[0]) / 2f, wingL.offsetFromParent[1] +
					(shoulderL.getY((int) frame) - shoulderL.offsetFromParent[1]) / 2f,
					wingL.offsetFromParent[2] +
							(shoulderL.getZ((int) frame) - shoulderL.offsetFromParent[2])
							/ 2f);
			wingArmature.computeFrame((int) wingFrame, wingInterp
					* wingExtend, mirror);
			if (wingExtend > 0.01 && wingExtend < 0.99) {
				// Extension bones of each wing segment follow a partially extended wing
				for (int i = 0; i < 6; i++) {
					// Extension bones ease in as 1 − (1 − e)²; e = 0.5 gives 0.75.
					final float f = 1 - (float) Math.pow(1 - wingExtend, 2);
					wingArmature.getBone("Wing" + i + "E.R").compute(
							(int) wingFrame, f, mirror,
							false);
					wingArmature.getBone("Wing" + i + "E.L").compute(
							(int) wingFrame, f, mirror,
							false);
				}
			}
		}

	}

	/**
	 * A hard change switches at once. A soft one first commits the pending mood if its fade is
	 * past halfway, then fades toward the new mood from 0.
	 */
	public void setMood(final Mood newMood, final boolean hard) {
		if (hard) {
			currentMood = newMood;
			nextMood = null;
		} else {
			if (nextMoodMultiplier > 0.5) {
				currentMood = nextMood;
			}
			nextMood = newMood;
		}
		nextMoodMultiplier = 0;
	}

	/**
	 * Fades the pending mood in over 3 steps for the aggressive moods, 8 for tired and 15
	 * otherwise, and commits it when done or already current. It then poses the face and opens the
	 * mouth by mouthOpen.
	 */
	protected void moodUpdate() {
		if (nextMood != null) {
			if (nextMood == Mood.AGGRESSIVE || nextMood == Mood.AGGRAVATED) {
				nextMoodMultiplier += 1f / 3;
			} else {
				if (nextMood == Mood.TIRED) {
					nextMoodMultiplier += 1f / 8;
				} else {
					nextMoodMultiplier += 1f / 15;
				}
			}
			if (nextMoodMultiplier >= 1 || nextMood == currentMood) {
				nextMoodMultiplier = 0;
				currentMood = nextMood;
				nextMood = null;
			}
		}
		headExt.compute(START_FRAME_MOODS + currentMood.ordinal(), 1, false, true);
		if (nextMood != null) {
			headExt.compute(START_FRAME_MOODS + nextMood.ordinal(),
					nextMoodMultiplier, false, true);
		}
		final Bone jaw = armature.getBone("Jaw");
		Calc.matrixMultiply3OptLast(
				Calc.makeEulerMatrix(
						new float[] { jaw.units[0][0], jaw.units[1][0], jaw.units[2][0] },
						0.2f * (float) mouthOpen),
				jaw.units);
		Calc.addOptFirst(jaw.currentPosition, new float[] {
				jaw.units[0][2], jaw.units[1][2], jaw.units[2][2] }, -0.03f * (float) mouthOpen);
		final Bone nose = armature.getBone("Nose");
		Calc.matrixMultiply3OptLast(
				Calc.makeEulerMatrix(
						new float[] { nose.units[0][0], nose.units[1][0], nose.units[2][0] },
						-0.2f * (float) mouthOpen),
				nose.units);
		Calc.addOptFirst(
				nose.currentPosition,
				new float[] { nose.units[0][2], nose.units[1][2], nose.units[2][2] },
				0.03f * (float) mouthOpen);
	}

	/**
	 * While idle, a rotation of vX by more than 30° since the last step is undone and played as a
	 * turn animation instead: TURN45 below 80°, TURN180 above 150°, otherwise TURN105.
	 */
	protected void stepAutoTURN() {
		if (state == 21 || state == 12 || state == 15 || state == 16) {
			// Do nothing (on death!)
		} else {
			if (idle) {
				final double diff = vX.angle(autoTurnDetectVX);
				if (diff > Calc.toRad(30)) {
					idle = false;
					mirror = Math.signum(vX.clone().sub(autoTurnDetectVX).dot(vY)) < 0;
					vX.set(autoTurnDetectVX);
					vY.setCross(vZ, vX);// Note, vZ didn't change
					if (diff < Calc.toRad(80)) {
						setState(3);
					} else {
						if (diff > Calc.toRad(150)) {
							setState(1);
						} else {
							setState(2);
						}
					}
				}
			}
		}
	}

	/** Updates the pony's coordinate system vectors and their smoothed copies. */
	protected void stepCoordinateSystem() {
		// In the air it aligns the movement frame with motion and applies the air steering
		// offsets; on a new ground normal it rebuilds the frame or starts a tumble; then it
		// smooths sVX, sVY and sVZ toward the new frame.
		double relSp = getRelativeSpeed();
		if (gnd == 0) {
			if (relSp > 0.02 && (state == 5 || state == 8 || state == 12)) {/* align the forward vector with the movement direction */
				if (state == 12) {
					if (waterZ <= -Double.MAX_VALUE) {
						new Throwable("Invalid waterZ for swimming: " + waterZ).printStackTrace();
					} else {
						// Swimming eases the pony toward 8 below the surface, a sixth of the way
						// per step, and damps vertical speed.
						pos.p[2] = (pos.p[2] * 5 + (waterZ - 8)) / 6;
					}
					speed.p[2] /= 1.5;
				}
				// Pulls the forward vector toward the motion by weight 0.5/relSp, so slow motion
				// can still turn it fully.
				vX.add(c5.set(speed).add(getRestSpeed(), -0.5), 0.5 / relSp).normalize();
				vY.setCross(vZ, vX);
				vZ.setCross(vX, vY);
				if (!gravity.isZero()) {
					// vZ leans against gravity more at low forward speed: the weight is 8/(1 +
					// (forward/2)²), which is 8 at rest and 1.6 at forward speed 4.
					vZ.add(gravity, -8 / (1 + Math.pow(c5.set(speed).sub(getRestSpeed()).dot(vX) / 2, 2)) / gravity.len()).normalize();
					vX.setCross(vY, vZ);
				}
			} else if (relSp > 0.02 && state == 10) {
				// Flight turns the forward vector only slightly (weight 0.01) toward the airspeed
				// flattened against vZ.
				vX.add(speed.clone().sub(world.wind(pos)).add(vZ, -vZ.dot(c5.set(speed).sub(world.wind(pos)))), 0.01).normalize();
				vY.setCross(vZ, vX);
				vZ.setCross(vX, vY);
			}
			if (state != 11) {/* if the pony is not rolling */
				vX.add(vY, -yaw).normalize();
				vY.setCross(vZ, vX);
				vX.add(vZ, pitch);
				/* gravity drags the force toward the ground */
				vX.add(gravity, 1 / (32 + getRelativeSpeed()));
				vX.normalize();
				vZ.setCross(vX, vY);
				/* roll */
				roll = (float) Calc.limit(roll, -0.5, 0.5);
				// Roll is limited to ±0.5 and tilts vZ sideways.
				vZ.add(vY, -roll).normalize();
				vY.setCross(vZ, vX);
			}
			/* each rotation value (such as yaw, pitch, and roll) is geometrically decayed */
			x.set(vX);
			y.set(vY);
			z.set(vZ);
			// Per-step decay factor of about 0.926 for pitch, yaw and roll.
			double tBrake = 0.9259259259259258;
			pitch *= tBrake;
			yaw *= tBrake;
			roll *= tBrake;
		}
		// A ground normal that flips past 90° while grounded and moving starts a tumble. Otherwise
		// the frame is rebuilt on the new normal, and autoTurnDetectVX is flattened onto it so
		// stepAutoTURN does not read the tilt as a turn.
		if (!lastZ.equals(z)) {
			if (lastZ.dot(z) < 0 && gnd > 0 && relSp > 1 && state != 21) {/* the ground normal flipped to the opposite direction */
				setState(11);
			} else {
				vZ.set(z);
				vX.setCross(vY, vZ);
				vY.setCross(vZ, vX).normalize();
				vX.setCross(vY, vZ);
				autoTurnDetectVX.add(vZ, -autoTurnDetectVX.dot(vZ)).normalize();
			}
		}
		// On the step of landing the smoothed frame snaps to the movement frame; otherwise it
		// moves a quarter of the way each step.
		if (gnd == 1 && lastGnd == 0) {
			sVX.set(vX);
			sVY.set(vY);
			sVZ.set(vZ);
		} else {
			sVX.makeAverage(vX, 0.25).normalize();
			sVY.makeAverage(vY, 0.25).normalize();
			sVZ.makeAverage(vZ, 0.25).normalize();
		}
		sVY.setCross(sVZ, sVX);
		sVX.setCross(sVY, sVZ);
	}

	/** @param forward forward of the pony
	 * @param up the upwards direction of the pony */
	public void setOrientation(V3D forward, V3D up, boolean unsmooth) {
		// A null up keeps the current vZ. unsmooth also overwrites the physics frame and every
		// smoothed and previous copy, so the next render shows the new facing with no blend.
		vX.set(forward);
		if (up != null) {
			vZ.set(up);
		}
		vY.setCross(vZ, vX);
		vZ.setCross(vX, vY);
		if (unsmooth) {
			x.set(vX);
			y.set(vY);
			z.set(vZ);
			sVX.set(vX);
			sVY.set(vY);
			sVZ.set(vZ);
			autoTurnDetectVX.set(vX);
			lastSVX.set(vX);
			lastSVY.set(vY);
			lastSVZ.set(vZ);
		}
	}

	/**
	 * Cancels input, finishes any dash, matches rest speed and returns to idle unless dead, with
	 * the pose cut at once (interp 0).
	 */
	public void stop() {
		requestFlapping = false;
		requestJump = false;
		resetControls();
		if (dashTimer < DASH_GAUGE_MAX) {
			dashGaugeRecharged();
		}
		wingInterp = 1;
		wingFrame = 1;
		speed.set(getRestSpeed());
		if (state != 21) {
			setState(0);
		}
		interp = 0;
	}

	/**
	 * Snaps the smoothed frame only; lastSVX and friends keep the previous values, so one
	 * interpolated render still follows.
	 */
	public void unsmoothVisual() {
		sVX.set(vX);
		sVY.set(vY);
		sVZ.set(vZ);
	}

	/**Set the turning vector */
	public void setTargetVector(double x, double y, double z) {
		// Only stored here; stepPhysics and stepHandling read it on the next step.
		targetVector.set(x, y, z);
	}

	/**Reset controls and stop turning */
	public void resetControls() {
		// Zero target means no steering input to every reader of targetVector.
		targetVector.set(0, 0, 0);
		requestFlapping = false;
		requestJump = false;
		resetAttackControls();
	}

	public Armature getArmature() {
		return armature;
	}

	/** @return current pony state ID */
	public int getState() {
		return state;
	}

	/**Set the 3D animation state of the pony to <code>newState</code>. */
	public void setState(int newState) {
		// Leaving the dead state destroys the ragdoll links. Entering it builds five two-link
		// chains from the thighs, shoulders and neck, with the neck's start two radii up. The
		// links get half gravity; the limbs get double link distance; the player's links are
		// permanent; the shoulders use mode 2. Each link takes the current speed, full friction
		// and a collision listener.
		if (ragdoll != null && newState != 21) {
			for (TailLink[] rr : ragdoll) {
				for (TailLink r : rr) {
					r.destroy();
				}
			}
			ragdoll = null;
		}
		if (newState == 21) {/* ragdoll the pony if the pony died */
			if (ragdoll == null) {
				ragdoll = new TailLink[5][2];
				String[] names = { "Thigh.L", "Thigh.R", "Shoulder.L", "Shoulder.R", "Neck" };
				for (int i = 0; i < ragdoll.length; i++) {
					Bone b = armature.getBone(names[i]);
					byte r;
					float up;
					if (i < 2) {
						r = 6;
						up = 0;
					} else {
						if (i == 4) {
							r = 18;
							up = 2;
						} else {
							r = 5;
							up = 0;
						}
					}
					TailLink.ZAligned t = new TailLink.ZAligned(pos.clone().add(new V3D(b.currentPosition, 0), scale).add(z, radius * up), 0, ragdoll[i], getDepth() - 1, r, r, 1.1, armature, names[i] + "#", this, i < 4, true);
					ragdoll[i][1].gravity = gravity.clone().multiply(0.5);
					if (i < 4) {
						ragdoll[i][1].maxDist *= 2;
					}
					if (this instanceof Player) {
						t.isPermanent = true;
					}
					if (i >= 2 && i < 4) {
						t.mode = 2;
					}
					t.prev = this;
				}
				for (TailLink[] rr : ragdoll) {
					for (TailLink r : rr) {
						r.speed.set(speed);
						r.frict = 1;
						world.addCollisionListener(r);
					}
				}
				deadTimer = 0;
			}
		} else {
			deadTimer = 0;
		}
		// setting the state variables
		if (state != newState) {
			// matching the smoothing motion for turning
			if (isTurning(true) || state == 25) {
				frame = 0;
				vX.set(-back.units[0][1], -back.units[1][1], -back.units[2][1]);
				vY.setCross(vZ, vX);
				vX.setCross(vY, vZ);
				sVX.set(vX);
				sVY.set(vY);
				autoTurnDetectVX.set(vX);
				lastSVX.set(vX);
				lastSVY.set(vY);
				lastSVZ.set(vZ);
				interp = 1;
				resetDirQueue();
			}
			if (state == 16) {
				idle = false;
			}
			// Leaving a trot for idle cuts the pose at once; leaving from frames above 100 fades
			// from half.
			if (state == 4) {
				if (newState == 0) {
					interp = 0;
				} else {
					if (frame > 100) {
						interp = 0.5f;
					}
				}
			}
			// Remembers the attack just left so stepHandling can time the next chain.
			if (isAttacking()) {
				lastAttack = state;
				lastAttackEndTimer = 0;
			}
			if (state == 11) {/* if the pony was rolling */
				vZ.set(z);/* maintain the same z axis */
				vY.setCross(vZ, vX);
				vX.setCross(vY, vZ).normalize();
				vY.setCross(vZ, vX);
				autoTurnDetectVX.set(vX);
				sVX.set(vX);
				sVY.set(vY);
				sVZ.set(vZ);
				lastSVX.set(sVX);
				lastSVY.set(sVY);
				lastSVZ.set(sVZ);
			}
			state = newState;
			// Attacks start at their first frame, unmirrored and not steerable.
			if (isAttacking()) {
				AttackState current = AttackState.get(state);
				frame = current.startFrame;
				idle = false;
				mirror = false;
			}
			// Only trot, run and flight keep the hip and cross-back twist matrices.
			if (state != 4 && state != 5 && state != 10) {
				hip.postMatrixMode = 0;
				crossBack.postMatrixMode = 0;
			}
			if (state == 21) {
				frame = 0;
				idle = true;
				mirror = false;
			}
			if (state == 0) {/* reset */
				idle = true;
				mirror = false;
			}
			if (state == 16) {
				interp = 0.9f;
				idle = false;
				frame = START_FRAME_EXT + 60;
			} else if (state == 12) {
				idle = true;
				mirror = false;
				frame = 681;
				interp = 0.5f;
				gnd = 0;
				float f = (float) Calc.limit(-speed.p[2] / 8, 0.2, 1);
				splash(f);
			} else if (state == 6) {
				idle = false;
			} else if (state == 8) {
				interp = 0;
				idle = true;
			} else if (state == 10) {
				resetDirQueue();
				interp = 0;
				flapping = true;
				wingFrame = 26;
				wingInterp = 1;
			} else if (state == 11) {
				if (dashTimer < 28) {
					dashTimer = 28;
				}
				idle = false;
				interp = 0.5f;
				rollTime = 30;
				dodgeRoll = false;
				master.postMatrix = new float[][] {
					{ (float) sVY.x(), (float) -sVX.x(), (float) sVZ.x() },
					{ (float) sVY.y(), (float) -sVX.y(), (float) sVZ.y() },
					{ (float) sVY.z(), (float) -sVX.z(), (float) sVZ.z() } };
				if (gnd > 0) {
					Audio.play("skid", pos, 1, speed, 1);
					skidVol = 0;
				}
			} else if (state == 3) {
				frame = 191;
			} else if (state == 2) {
				frame = 171;
			} else if (state == 1) {
				frame = 139;
			} else if (state == 13) {
				frame = START_FRAME_ATTACK + 187;
			} else if (state == 14) {
				frame = START_FRAME_ATTACK + 205;
			} else if (state == 17) {
				frame = START_FRAME_ATTACK + 216;
			} else if (state == 18) {
				frame = START_FRAME_ATTACK + 222;
			} else if (state == 19) {
				frame = START_FRAME_ATTACK + 231;
			} else if (state == 20) {
				frame = START_FRAME_ATTACK + 242;
			}
			// Limb post-matrices are only driven in flight, so every other state returns them to
			// plain animation.
			if (state != 10) {
				footL.postMatrixMode = 0;
				footR.postMatrixMode = 0;
				handL.postMatrixMode = 0;
				handR.postMatrixMode = 0;
				if (wingArmature != null) {
					wingL.postMatrixMode = 0;
					wingR.postMatrixMode = 0;
				}
			}
			// setting the interpolation value for turns
			if (isTurning(false)) {
				interp = 1;
				idle = false;
			} else if (isTurning(true)) {
				interp = 1;
			}
		}
	}

	/**
	 * Draws wingtip trail lines while the wings are spread. Each new segment starts 0.78 along the
	 * first extension bone's X axis and joins the previous step's segment. Its length grows with
	 * airflow through the wing plane: an airspeed component of 63.9 along a wing's Z gives
	 * min(64/128, 1) × 0.5 = 0.25 at full extension, or 64/160 when flapping. Segments drift with
	 * the wind.
	 */
	protected void stepCondenseLines() {
		if (wingExtend > 0.01 && wingArmature != null) {
			Bone endL, endR;
			V3D n1;
			endL = wingArmature.getBone("Wing0E.L");
			LineTrail iL = new LineTrail(pos.clone().add(scale * (endL.currentPosition[0] + endL.units[0][0] * 0.78), scale * (endL.currentPosition[1] + endL.units[1][0] * 0.78), scale * (endL.currentPosition[2] + endL.units[2][0] * 0.78)));
			endR = wingArmature.getBone("Wing0E.R");
			LineTrail iR = new LineTrail(pos.clone().add(scale * (endR.currentPosition[0] - endR.units[0][0] * 0.78), scale * (endR.currentPosition[1] - endR.units[1][0] * 0.78), scale * (endR.currentPosition[2] - endR.units[2][0] * 0.78)));
			// speed relative to the wind
			n1 = this.c5.set(speed);
			V3D diff = n1.sub(world.wind(pos));
			c1.set(endL.units[0][2], endL.units[1][2], endL.units[2][2]);
			// length
			iL.startMax = (float) Math.min(Math.abs(0.1 + c1.dot(diff)) / (flapping ? 160 : 128), 1) * 0.5f * wingExtend;
			iL.speed.set(world.wind(pos));
			iL.pos.sub(iL.speed);
			c1.set(endR.units[0][2], endR.units[1][2], endR.units[2][2]);
			iR.startMax = (float) Math.min(Math.abs(0.1 + c1.dot(diff)) / (flapping ? 160 : 128), 1) * 0.5f * wingExtend;
			iR.speed.set(world.wind(pos));
			iR.pos.sub(iR.speed);
			avgTrail = (avgTrail * 4 + (iL.startMax + iR.startMax)) / 5;
			iL.sZ.set(vZ);
			iR.sZ.set(vZ);
			if (lastLineTrailL == null) {
				iL.endPos.set(iL.pos).sub(n1);
				iL.endMax = 0;
				iL.endSpeed.set(world.wind(pos));
				iL.eZ.set(vZ);
			} else {
				iL.endPos.set(lastLineTrailL.pos);
				iL.endMax = lastLineTrailL.startMax;
				iL.endSpeed.set(lastLineTrailL.speed);
				iL.eZ.set(lastLineTrailL.sZ);
			}
			if (lastLineTrailR == null) {
				iR.endPos.set(iR.pos).sub(n1);
				iR.endMax = 0;
				iR.endSpeed.set(world.wind(pos));
				iR.eZ.set(vZ);
			} else {
				iR.endPos.set(lastLineTrailR.pos);
				iR.endMax = lastLineTrailR.startMax;
				iR.endSpeed.set(lastLineTrailR.speed);
				iR.eZ.set(lastLineTrailR.sZ);
			}
			iL.makeY(true);
			iR.makeY(true);
			lastLineTrailL = iL;
			lastLineTrailR = iR;
		} else {
			lastLineTrailL = lastLineTrailR = null;
			avgTrail = (avgTrail * 4 / 5);
		}
	}

	/**
	 * The neck and head both get the same matrix, built from half of zRadians followed by the
	 * pitch and tilt, so the turn is spread over the two bones; autoMirror flips the z and x signs
	 * when the animation is mirrored.
	 */
	public void rotateHead(float xRadians, float yRadians, float zRadians, boolean autoMirror) {
		if (state == 21) {
			return;
		}
		neck.postMatrixMode = 1;
		neck.postMatrix = Calc.makeZMatrix(zRadians / 2 * ((autoMirror && mirror) ? -1 : 1));
		if (yRadians != 0) {
			Calc.matrixMultiply3OptFirst(neck.postMatrix, Calc.makeEulerMatrix(new float[] { 1, 0, 0 }, yRadians));
		}
		if (xRadians != 0) {
			Calc.matrixMultiply3OptFirst(neck.postMatrix, Calc.makeEulerMatrix(new float[] { 0, 1, 0 }, xRadians * ((autoMirror && mirror) ? 1 : -1)));
		}
		head.postMatrixMode = 1;
		head.copyPostMatrix(neck.postMatrix);
	}

	/**
	 * Computes the horizontal angle to the target in the head's plane (signed by side) and the
	 * vertical angle offset by 90°, both in degrees, and maps them through cubic fits to eye
	 * rotations. Looking straight ahead gives 36.7 and −36.7 for the two Z angles and 90 for X.
	 */
	protected void lookAt(V3D target) {
		if (state == 21) {
			return;
		}
		V3D headUp = new V3D();
		V3D diffVector = new V3D();
		V3D flat = new V3D();
		headUp.set(head.units[0][2], head.units[1][2], head.units[2][2]).normalize();
		diffVector.set(target).add(-head.currentPosition[0] * scale - pos.p[0], -head.currentPosition[1] * scale - pos.p[1], -head.currentPosition[2] * scale - pos.p[2]);
		double d2 = headUp.dot(diffVector);
		flat.set(target).add(headUp, -d2).add(-head.currentPosition[0] * scale - pos.p[0], -head.currentPosition[1] * scale - pos.p[1], -head.currentPosition[2] * scale - pos.p[2]);
		double diff = new V3D(-head.units[0][1], -head.units[1][1], -head.units[2][1]).angle(flat) * Math.signum(new V3D(-head.units[0][0], -head.units[1][0], -head.units[2][0]).dot(flat));
		double diff2 = new V3D(-head.units[0][2], -head.units[1][2], -head.units[2][2]).angle(diffVector);// 2 for up and down
		diff = Calc.toDeg(diff);
		diff2 = Calc.toDeg(diff2) - 90;
		eyeAngleZL = (float) (36.7 + 0.2755 * diff + 0.000478 * Math.pow(diff, 2) - 0.000001856 * Math.pow(diff, 3));
		eyeAngleZR = -(float) (36.7 + 0.2755 * -diff + 0.000478 * Math.pow(-diff, 2) - 0.000001856 * Math.pow(-diff, 3));
		eyeAngleXL = (float) (90 - 0.1852 * diff2 - 0.00001828 * Math.pow(diff2, 3));
		eyeAngleXR = eyeAngleXL;
		if (appearance.derp) {
			eyeAngleXL += 20;
			eyeAngleXR -= 5;
		}
	}

	/**
	 * Sums the entries recorded i steps back for i from max down to min + 1; (12, 6) adds the six
	 * entries from 12 to 7 steps ago.
	 */
	protected double accumulateDirChange(int max, int min) {
		double result = 0;
		for (int i = max; i > min; i--) {
			result += dirChangeQueue[Calc.cyclic(dirPointer - i, dirChangeQueue.length)];
		}
		return result;
	}

	/** @return whether an attack can be started in the current state */
	protected boolean canInitiateAttack() {
		// Allowed from idle, from a trot before the sideways-start frames, during a turn-trot, or
		// from a run below speed 14 with a queued tap and the dash past its damage window.
		if (state == 4 && frame < 776 || isTurnTrotting() || state == 0 || (state == 5 && getRelativeSpeed() < 14 && attackNum > 0 && dashTimer > 20)) {
			return true;
		}
		return false;
	}

	/**
	 * Turns in place; includeTrotTurns adds the four turn-trot states.
	 */
	protected boolean isTurning(boolean includeTrotTurns) {
		if (((includeTrotTurns && isTurnTrotting()) || (state == 1 || state == 2 || state == 3 || state == 13 || state == 14))) {
			return true;
		}
		return false;
	}

	protected boolean isTurnTrotting() {
		return (state == 17 || state == 18 || state == 19 || state == 20) ? true : false;
	}

	public boolean isDead() {
		if (state == 21) {
			return true;
		}
		return false;
	}

	/*States
	 * 8, 10 in the air
	 * 11 dodging
	 * 12 climbing
	 * 22 to 37 attacks
	 * */
	protected boolean isAttacking()
	{
		// The range 22 to 37 from GROUND_ATTACK_MIN and GROUND_ATTACK_NUM.
		if(state < 22 || state >= 38)return false;
		return true;
	}

	/**
	 * Only the jump and flight states count as airborne, whatever gnd holds.
	 */
	protected boolean isInAir()
	{
		if(state == 8 || state == 10)
			return true;
		return false;
	}

	/**
	 * Clears the turn history so the hip and back twist start straight after a snap or a new
	 * state.
	 */
	protected void resetDirQueue()
	{
		for(int i = 0; i < dirChangeQueue.length; ++i)
		{
			dirChangeQueue[i] = 0;
		}
	}

	//true if the animation crossed the given frame during the last step
	protected boolean framePassed(int frame)
	{
		// True only when the frame moved from below the cue to at or above it this step. A frame
		// set directly onto a cue does not fire it, nor do cues skipped when a loop wraps frame
		// backward.
		if(lastFrame < frame && this.frame >= frame)return true;
		return false;
	}

	/**
	 * Only the first collision pass allows a gap, and not during an active roll. It is scaled by
	 * z·normal, so surfaces along the pony's up axis get the full tolerance and walls get none.
	 */
	@Override
	protected double getDistTolerance(V3D normal, byte topologyLevel, byte passIndex)
	{
		if(passIndex == 0 && (state != 11 || rollTime <= 0))
		{
			return this.distTolerance*z.dot(normal);
		}
		return 0;
	}

	/**
	 * The duplicate check only runs with assertions enabled.
	 */
	public void addCollisionNotifyable(CollisionNotifyable object)
	{
		assert !collisionNotifyables.contains(object);
		collisionNotifyables.add(object);
	}

	public boolean removeCollisionNotifyable(CollisionNotifyable object)
	{
		return collisionNotifyables.remove(object);
	}

	/**
	 * Collision response. The pony notifies the listeners, cancels approach speed, moves out to
	 * touching distance, then applies friction; on a supporting surface it also adopts the surface
	 * normal as z, takes the surface's speed as restSpeed, picks the sound type and sets gnd to 1.
	 */
	@Override
	public void collide(Entity geometry, V3D referencePoint, V3D referenceSpeed,
		V3D normal, double spin, double referenceRadius, double friction, int soundParam, byte topologyLevel, byte passIndex)
	{
		//while climbing, treat steep surfaces as vertical walls
		if(state == 12 && normal.z() < .85 && normal.z() > 0)
		{
			// The wall's contact distance blends the real one with the radius by the normal's
			// slope; at normal z 0.5 each weighs half.
			double d = referencePoint.distance(pos);
			d = d*(1-normal.z()) + radius*normal.z();
			normal = normal.clone().z(0).normalize();
			referencePoint = pos.clone().add(normal, -d);
		}
		// Surface speed, kept before referenceSpeed is reused for the relative speed below.
		V3D rest = referenceSpeed.clone();
		// Contacts from a deeper topology level than the current pass are ignored.
		if(passIndex >= 0 && topologyLevel > passIndex)return;
		for(CollisionNotifyable c : collisionNotifyables)
		{
			c.notifyCollision(geometry, this, referencePoint, referenceSpeed, normal, referenceRadius, friction, topologyLevel, passIndex);
		}
		referenceSpeed = speed.clone().sub(referenceSpeed);
		// d is the approach speed into the surface and is added to normalLog.
		double d = -normal.dot(referenceSpeed);
		double ng = normal.dot(gravity.clone().normalize());
		if(d > 0)normalLog += d;
		// Approach is cancelled. On floor-like surfaces (normal against gravity) a separating
		// speed is cancelled too, which holds the pony to the ground over bumps.
		if(d > 0 || ng < -.1)
			speed.add(normal, d);
		// A grounded pony hitting a surface that faces against its own up axis loses half its
		// speed relative to that surface.
		if(gnd > 0 && passIndex != -1 && z.dot(normal) < -.75) speed.makeAverage(rest, .5);
		pos.set(referencePoint).add(normal, referenceRadius + radius);
		// A contact that is neither floor-like nor along vZ only gets half friction and does not
		// change the support.
		if(!(ng < -.1) && !(normal.dot(vZ) > .5))
		{
			//not a supporting surface
			speed.accelerateTowards(rest, Math.min(d, 1)*friction*frict/2);
		}
		else
		{
			double sp = referenceSpeed.len();
			// Pass −1 applies friction without changing support or gnd.
			if(passIndex != -1)
			{
				if(sp > 0 || !z.equals(normal))
				if(gnd < 1 || normal.z() > z.z())//only set new z if it's support change or overriding some normal (i.e. a moving ramp)
				{
					if((geometry instanceof RegisteredTerrain.NoisyTerrain))
						sonancy = ((RegisteredTerrain.NoisyTerrain)geometry).getNoise(normal, soundParam);
					else sonancy = Sonancy.Default;
					restSpeed.set(rest);
					//set z now
					z = normal;
					// At near-zero relative speed, x and y are rebuilt around the new z while
					// keeping x, or y if x is parallel to z; otherwise x follows the relative
					// motion.
					if(sp < .02)
					{
						if(x.isMultipleOf(z))
						{
							x.setCross(y, z);
							y.setCross(z, x).normalize();
							x.setCross(y, z);
						}
						else
						{
							y.setCross(z, x);
							x.setCross(y, z).normalize();
							y.setCross(z, x);
						}
					}
					else
					{
						x = referenceSpeed.clone().multiply(1/sp);
						y.setCross(z, x);
					}
					// The facing turns by the surface's spin only while not already firmly
					// grounded.
					if(spin != 0 && gnd != 1)
					{
						//rotate the facing by the surface's spin
						double h = Math.cos(spin);
						double v = -Math.sin(spin);
						c5.set(vX);
						vX.multiply(h).add(vY, v);
						vY.multiply(h).add(c5, -v);
					}
				}
				gnd = 1;
			}
			// Friction on floors is stronger without input: on flat ground facing gravity the
			// factor is 1 + 1.5 = 2.5, so an idle pony stops sooner.
			speed.accelerateTowards(rest, Math.min(d, 1)*friction*frict*
				(1 + Math.pow(Math.max(0, -ng), 2)*(targetVector.isZero()?1.5:0)));
		}
	}

	/**
	 * Starts the dash timeline at 0, forces a quick wing stroke and requests a light if none is
	 * held.
	 */
	protected void dash(boolean offensive)
	{
		dashOffensive = offensive;
		dashTimer = 0;
		flapping = true;
		wingFrame = 26;
		wingInterp = .15f;
		if(dashLight == -1)
		{
			dashLight = GFX.requestLight(this, 1, 1);
			setDashLight();
		}
	}

	/**
	 * At dash step 9: turns 25% toward the target (flattened on ground), adds 16 along the facing
	 * and plays the whoosh, higher for fillies.
	 */
	protected void dashBoost()
	{
		if(target != null)
		{
			//make pony face the target!
			c5.set(target.pos).sub(pos);
			if(!isInAir())c5.add(z, -z.dot(c5));
			c5.normalize();
			vX.accelerateTowards(c5, .25);
			vY.setCross(vZ, vX).normalize();
			vZ.setCross(vX, vY);
		}
		speed.add(vX, 16);
		Audio.play("whoosh3", pos, 1, speed, appearance.isFilly?1.6:1);
	}

	/**
	 * Chooses the landing state by speed relative to the surface: above 10 run from frame 90,
	 * above 2 trot from frame 44, otherwise idle. Does nothing while dead.
	 */
	protected void land()
	{
		if(state == 21)return;
		double relSp = speed.distance(restSpeed);
		if(isInAir())interp = .5f;
		if(relSp > 10)
		{
			setState(5);
			frame = 90;
		}
		else if(relSp > 2)
		{
			setState(4);
			frame = 44;
		}
		else
		{
			setState(0);
			frame = 0;
		}
		clop(2);
	}

	/**
	 * Volume 0.26 × strength − 0.1; spends one flap from the gauge, not below 0, and resets the
	 * refill accelerator.
	 */
	protected void flap(double strength)
	{
		Audio.play("flap", pos, 0.26f * strength - 0.1, speed, strength + Math.random()/8 + (appearance.isFilly?.7:0));
		flapGauge -= flapGaugeDecrement;
		if(flapGauge < 0)
			flapGauge = 0;
		flapAccelerator = 1;
	}

	/**
	 * Picks one of three whoosh samples; pitch is doubled for fillies.
	 */
	protected void whoosh(int type)
	{
		String s;
		if(type == 0)
			s = "whoosh0";
		else if(type == 1)
			s = "whoosh1";
		else
			s = "whoosh2";
		Audio.play(s, pos, 0.3+0.1*Math.random(), speed, (appearance.isFilly?1.8:0.9)+0.2*Math.random());
	}

	/**
	 * Only on ground (gnd at least 0.89) or while jumping. Level 0 is a minor clop without smoke,
	 * 1 a clop with faint smoke, 2 a double clop with thicker smoke; the sample name gets the
	 * surface's sound index.
	 */
	protected void clop(int level)
	{
		if(gnd < 0.89 && state != 8)return;
		String s = "minorClop";
		double mul = .95;
		if(level > 0)
		{
			Smoke smoke = spawnSmoke();
			smoke.speed.add(speed, .25).add(back.units[0][1], back.units[1][1], back.units[2][1]);
			smoke.duration *= 1 + smoke.color[2];
			if(level == 1)
			{
				s = "clop";
				mul = .85;
				smoke.maxAlpha = (float) .05f + smoke.color[2]/8;
			}
			else
			{
				s = "doubleClop";
				mul = 1;
				smoke.maxAlpha = (float) .25f + smoke.color[2]/4;
			}
			smoke.color[3] = smoke.maxAlpha;
		}
		Audio.play(s + sonancy.soundIndex, pos, .25 * mul + .1*Math.random(), speed, (appearance.isFilly?2:1.2)/mul + .1*Math.random());
	}

	/**
	 * In the main scene, on the map's own terrain and near it, dust colour comes from the terrain
	 * texture height, tinted by the map colour value. Its blue channel picks snow, rock or dirt
	 * sounds; snow adds two sparks and dark dust is lightened. Elsewhere the surface type's
	 * default colour is used.
	 */
	protected Smoke spawnSmoke()
	{
		Smoke smoke = new Smoke(pos.clone().add(vZ, -radius*.75));
		if(gameState == Scene.me)
		{
			World w = (World) world;
			Double height = w.getMapHeight(pos.x(), pos.y(), pos.z(), pos.x(), pos.y());
			//only on the map's terrain itself: take the dust color from the terrain texture
			if(height != null && height == (w.getGround(pos)) && pos.z() < height + radius*2)
			{
				float texZValue = w.getMapTexZValue(pos.x(), pos.y());
				float color = w.getMapColorValue(pos.x(), pos.y());
				// texZValue × 3 splits into a palette index and a blend fraction: 0.5 gives index
				// 1 blended halfway toward index 2; values at 1 or above use index 2 blended fully
				// into 3.
				int ci = (int) (texZValue*3);
				float blend = (texZValue*3) - ci;
				if(ci >= 3)
				{
					ci = 2;
					blend = 1;
				}
				smoke.color = new float[] {
					((World.terrainColorBytes[ci*3+0]&0xFF)*(1-blend)+(World.terrainColorBytes[(ci+1)*3+0]&0xFF)*blend)/255,
					((World.terrainColorBytes[ci*3+1]&0xFF)*(1-blend)+(World.terrainColorBytes[(ci+1)*3+1]&0xFF)*blend)/255,
					((World.terrainColorBytes[ci*3+2]&0xFF)*(1-blend)+(World.terrainColorBytes[(ci+1)*3+2]&0xFF)*blend)/255,
					1};
				smoke.color[0] *= color;
				smoke.color[1] *= color;
				smoke.color[2] *= color;
				if(smoke.color[2] > .54)sonancy = Sonancy.Snow;
				else if(smoke.color[2] > .28)sonancy = Sonancy.Rock;
				else sonancy = Sonancy.Dirt;
				if(smoke.color[2] > .54)
					for(int j = 0; j < 2; ++j)
					{
						Spark sj = new Spark(pos.clone().add((Math.random() - .5)*16, (Math.random()-.5)*16, 0).add(vZ, -radius*.9));
						sj.speed.set(speed).multiply(.4).add((Math.random()-.5)*6, (Math.random()-.5)*6, 8 * Math.random());
						sj.gravity = new V3D(0, 0, -.1);
						sj.duration = 60;
					}
				else if(smoke.color[2] <= .34)
				{
					smoke.color[0] = (smoke.color[0] + .5f)/2;
					smoke.color[1] = (smoke.color[1] + .5f)/2;
					smoke.color[2] = (smoke.color[2] + .34f)/2;
				}
				return smoke;
			}
		}
		smoke.color = sonancy.defaultColor.clone();
		return smoke;
	}

	/**
	 * A dodge that also sets the launch speed.
	 */
	protected void dodge(boolean forceBackwards)
	{
		dodge(true, forceBackwards);
	}

	/**
	 * Starts a dodge roll of 15 steps. Upright on flat ground the horizontal speed is 18 toward
	 * the steering direction, or 18 backward along the facing with no input; forceBackwards gives
	 * 9 backward. It adds 3 or 3.5 up and spins one full turn over 17 steps.
	 */
	protected void dodge(boolean adjustSpeed, boolean forceBackwards)
	{
		if(state == 21)return;
		V3D rest = getRestSpeed();
		setState(11);
		rollTime = 15;
		dodgeRoll = true;
		if(adjustSpeed)
		{
			double h;//horizontal speed
			double v;//vertical speed
			if(forceBackwards)
			{
				h = 9;
				v = 3;
			}
			else
			{
				h = -18 * Calc.signedPow(gravity.clone().normalize().dot(vZ), 1.6);
				v = 3.5;
			}
			if(!targetVector.isZero() && !forceBackwards)
			{
				speed.set(targetVector).multiply(h*dodgeSpeedMultiplier).add(rest);
			}
			else
			{
				speed.set(vX).normalize().multiply(-h*dodgeSpeedMultiplier).add(rest);
			}
			speed.add(z, v);
			pos.add(z, 2*v);
		}
		rollAxis = c5.setCross(vZ, c4.set(speed).sub(getRestSpeed())).normalize().toFloat();
		rollAmount = (float) (Math.PI*2/(rollTime+2));
		Audio.play("whoosh0", pos, .85, speed, (appearance.isFilly?1.4:.6)+Math.random()*.1);
		if(gnd > 0)clop(2);
		gnd = 0;
	}

	/**
	 * Returns the number of hits; the base version hits nothing, and stepStates dodges back when
	 * the value is positive.
	 */
	protected int impact(String boneName, double radius, float damage)
	{
		return 0;
	}

	/**
	 * Emits eight sparks in a ring and one rainbow trail segment behind the master bone. With a
	 * hair colour texture the colour is the HSB hue; otherwise minions use light grey with
	 * subtractive blending and others twice their outline colour. The segment joins
	 * lastRainbowTrail, or starts thin when there is none.
	 */
	protected void rainbowLine(float hue)
	{
		boolean minion = appearance == PonyData.MINION || appearance == PonyData.MINION_PEGASUS;
		float[] myColor;
		if(appearance.hairColorTexture != null)
		{
			myColor = Color.getHSBColor(hue, 1, 1).getRGBComponents(null);
		}
		else
		{
			if(minion)myColor = GFX.LTGRAY;
			else myColor = Calc.multiply(appearance.outline, 2);
		}
		for(int i = 0; i < 8; ++i)
		{
			Spark s = new Spark(pos.clone().add(vX, scale*1.8).add(vZ, scale*.66));
			double dir = Math.random()*2*Math.PI;
			double h = 6 * Math.cos(dir);
			double v = 8 * Math.sin(dir);
			s.speed.set(speed).multiply(.8).add(vY, h).add(vZ, v);
			if(minion)s.bm = BlendMode.SUBTRACT_RGB;
			s.color = myColor;
		}
		Bone rainbowSrc = master;
		LineTrail rbt = new LineTrail
			(pos.clone().add
			(
				scale*(rainbowSrc.currentPosition[0] - rainbowSrc.units[0][1]*.5 + rainbowSrc.units[0][2]*.3),
				scale*(rainbowSrc.currentPosition[1] - rainbowSrc.units[1][1]*.5 + rainbowSrc.units[1][2]*.3),
				scale*(rainbowSrc.currentPosition[2] - rainbowSrc.units[2][1]*.5 + rainbowSrc.units[2][2]*.3)
			));
		c1.set
			(
				rainbowSrc.units[0][2],
				rainbowSrc.units[1][2],
				rainbowSrc.units[2][2]
			);
		rbt.startMax = hue;
		if(appearance.hairColorTexture != null)
			rbt.tex = GFX.tex(appearance.hairColorTexture);
		else
			rbt.color = myColor;
		if(minion)rbt.bm = BlendMode.SUBTRACT_RGB;
		rbt.sR = 0;
		rbt.growSlowness = 15;
		rbt.targetSR = 64;
		rbt.targetER = 64;
		rbt.sZ.set(vY);
		//join the new segment onto the previous one, if any
		if(lastRainbowTrail == null)
		{
			rbt.eR = 2;
			rbt.endPos.set(rbt.pos).sub(speed);
			rbt.endMax = 0;
			rbt.eZ.set(vY);
			rbt.makeY(true);
		}
		else
		{
			rbt.eR = lastRainbowTrail.sR;
			rbt.endPos.set(lastRainbowTrail.pos);
			rbt.endMax = lastRainbowTrail.startMax;
			rbt.eZ.set(lastRainbowTrail.sZ);
			rbt.eY.set(lastRainbowTrail.sY);
			rbt.makeY(false);
		}
		lastRainbowTrail = rbt;		
	}

	// -----------------------------------------------------------------------------------------------------------------
	// Rendering

	@Override
	public void render() {
		// Preparing to render
		V3D iPos = iPos();

		// Dynamics
		if (tail != null)
			for (TailLink t : tail)
				t.updateBone(.5f);
		// The simulated links write their positions into the hair and tail bones before the models
		// are skinned.
		if (bHair != null)
			for (TailLink t : bHair)
				t.updateBone(.5f);
		if (fHair != null)
			for (TailLink t : fHair)
				t.updateBone(.5f);

		// Cache them Armature transformations!!
		model.updateToArmature();
		// Outline shells are rebuilt from the freshly skinned models each frame, 0.05 out along
		// the normals.
		if (modelE != null)
			modelE.extendAlongNormalsFrom(model, 0.05f);

		if (wingModel != null)
			wingModel.updateToArmature();
		if (wingModelE != null)
			wingModelE.extendAlongNormalsFrom(wingModel, 0.05f);

		if (tailModel != null)
			tailModel.updateToArmature();
		if (tailModelE != null)
			tailModelE.extendAlongNormalsFrom(tailModel, 0.05f);

		if (hairModel != null)
			hairModel.updateToArmature();
		if (hairModelE != null)
			hairModelE.extendAlongNormalsFrom(hairModel, 0.05f);

		if (accessoryModel != null)
			accessoryModel.updateToArmature();
		if (accessoryModelE != null)
			accessoryModelE.extendAlongNormalsFrom(accessoryModel, 0.05f);

		GL2 gl = GFX.gl;

		// The modulation mask...
		if (renderOutlines) {
			// Outlines work by stencil: the models write 1 where drawn, and the shells are drawn
			// only where the stencil is still 0, leaving a rim around the silhouette.
			gl.glPushAttrib(GL2.GL_ALL_ATTRIB_BITS);
			gl.glClearStencil(0); // Clear stencil buffer
			gl.glClear(GL2.GL_STENCIL_BUFFER_BIT);
			gl.glEnable(GL2.GL_STENCIL_TEST); // Enable Stencil Test
			gl.glStencilFunc(GL2.GL_ALWAYS, 1, 0xFFFF); // Write 1 wherever
														// the pony is drawn
			gl.glStencilOp(GL2.GL_KEEP, GL2.GL_KEEP, GL2.GL_REPLACE);
		}

		// Set up default orientation

		gl.glPushMatrix();

		// Interpolates between the last two smoothed frames so drawing between steps moves
		// smoothly.
		V3D ssVX = lastSVX.clone().makeAverage(sVX, gameState.interp());
		V3D ssVY = lastSVY.clone().makeAverage(sVY, gameState.interp());
		V3D ssVZ = lastSVZ.clone().makeAverage(sVZ, gameState.interp());
		// Column-major matrix whose columns are vY, −vX and vZ scaled by scale, with the
		// interpolated position as translation.
		float[] m = new float[] { //
				(float) ssVY.x() * scale, (float) ssVY.y() * scale, (float) ssVY.z() * scale, 0f, //
				-(float) ssVX.x() * scale, -(float) ssVX.y() * scale, -(float) ssVX.z() * scale, 0f, //
				(float) ssVZ.x() * scale, (float) ssVZ.y() * scale, (float) ssVZ.z() * scale, 0f, //
				(float) iPos.x(), (float) iPos.y(), (float) iPos.z(), 1f //
		};
		gl.glMultMatrixf(m, 0);

		// modelWingUpdate puts these same unscaled axes into the master bone, so multiplying by
		// their inverse cancels that rotation and leaves the interpolated one in effect.
		m = new float[] { //
				(float) (sVY.x()), (float) (sVY.y()), (float) (sVY.z()), 0f, //
				-(float) (sVX.x()), -(float) (sVX.y()), -(float) (sVX.z()), 0f, //
				(float) (sVZ.x()), (float) (sVZ.y()), (float) (sVZ.z()), 0f, //
				0f, 0f, 0f, 1f //
		};
		MatrixStack.invert4x4f(m);
		gl.glMultMatrixf(m, 0);

		float ca;
		boolean onlyBlack;
		// In the main scene the outline fades out within 16 units of the camera's near limit. When
		// closer, only the shells are drawn, inside out and without depth writes.
		if (gameState == Scene.me) {
			double cd = pos.distance(Camera.me.fromPos());
			ca = (float) (Calc.limit((cd - radius - Camera.zNear) / 16f, 0, 1));
			onlyBlack = cd <= radius + Camera.zNear + 16.0;
		} else {
			ca = 1;
			onlyBlack = false;
		}

		// Render the base models

		if (onlyBlack) {
			gl.glDepthMask(false); // Too close to the camera: only the
									// outline shell is drawn, inside out
			GFX.swapCullFace();
		} else {
			renderModels(); // Render the avatar normally
		}

		// Render the outline on the basis of the stencil mask

		if (renderOutlines) {
			gl.glColor4f(appearance.outline[0] * GFX.ambientColor[0], appearance.outline[1] * GFX.ambientColor[1],
					appearance.outline[2] * GFX.ambientColor[2], appearance.outline[3] * ca);
			gl.glDisable(GL2.GL_COLOR_MATERIAL);
			gl.glDisable(GL2.GL_LIGHTING);
			gl.glStencilFunc(GL2.GL_EQUAL, 0, 0xFFFF); // Draw where stencil
														// buffer is zero.
			gl.glStencilOp(GL2.GL_KEEP, GL2.GL_KEEP, GL2.GL_KEEP);
			renderModelsE();
			gl.glPopAttrib();
		}
		if (onlyBlack) {
			GFX.swapCullFace(); // Return back to previous side rendering-state
			gl.glDepthMask(true);
		}

		// Write the eyeballs to the depth buffer

		if (pupilModel != null && !onlyBlack) {
			float eyeBallScale;
			if (appearance.isFilly)
				eyeBallScale = 1.10f;
			else
				eyeBallScale = 1.15f;
			gl.glPushMatrix();
			head.transformTo(new float[] { 0, -0.78f, 2.555f }, null);
			gl.glScalef(eyeBallScale, eyeBallScale, eyeBallScale);
			gl.glColor3f(1f, 1f, 1f);
			gl.glColorMask(false, false, false, false);
			GFX.swapCullFace();
			eyeSphereModel.render(); // Depth only
			GFX.swapCullFace();
			gl.glColorMask(true, true, true, true);
			gl.glPopMatrix();
		}

		gl.glPopMatrix(); // Pop active matrix

	}

	/**
	 * Blink shape: from 5 down to 4 the eye closes (4.5 gives 0.5), from 4 to 3 it stays shut, and
	 * from 3 to 0 it reopens (1.5 gives 0.5); above 5 it is open.
	 */
	private float getBlinkFactor() {
		if (blinkTimer <= 3)
			return 1.0f - blinkTimer / 3.0f;
		else if (blinkTimer <= 5)
			return Math.max(0, blinkTimer - 4.0f);
		else
			return 1.0f;
	}

	/**
	 * Draws the outline shells mirrored about the water height in black. Alpha grows with height
	 * above the water, reaching its 0.5 cap 24 units above the radius; nothing is drawn at or
	 * below the surface.
	 */
	public void renderReflection() {
		if (!renderOutlines)
			return;
		GL2 gl = GFX.gl;
		float wz = (float) world.getWaterHeight(pos.x(), pos.y(), pos.z());
		float a = (float) Calc.limit((pos.z() - radius - wz) / 48f, 0, 0.5f);
		if (a > 0) {
			gl.glPushMatrix();
			gl.glTranslated(pos.x(), pos.y(), 2 * wz - pos.z());
			gl.glScalef(scale, scale, -scale);
			gl.glDisable(GL2.GL_LIGHTING);
			gl.glColor4f(0, 0, 0, a);
			renderModelsE();
			gl.glEnable(GL2.GL_LIGHTING);
			gl.glPopMatrix();
		}
	}

	protected void renderModels() {
		GL2 gl = GFX.gl;

		// With the decal on and censorship off, texture units 1 to 3 are set up to mix the blood
		// texture at the level derived from bloody over the base texture; the block after the
		// models turns them off again.
		if (bloodDecalEnabled && !Main.gfxSettings.censorship) {
			gl.glActiveTexture(GL2.GL_TEXTURE0);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_REPLACE);
			gl.glActiveTexture(GL2.GL_TEXTURE1);
			GFX.tex("blood").enable(Math.round(Calc.limit((bloody - 0.15f) * 8.235294f, 0, 6))); // Add
																									// blood
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_COMBINE);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_COMBINE_ALPHA, GL2.GL_REPLACE);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_SRC0_ALPHA, GL2.GL_PREVIOUS);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_OPERAND0_ALPHA, GL2.GL_SRC_ALPHA);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_COMBINE_RGB, GL2.GL_INTERPOLATE);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_SRC0_RGB, GL2.GL_TEXTURE1);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_OPERAND0_RGB, GL2.GL_SRC_COLOR);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_SRC1_RGB, GL2.GL_PREVIOUS);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_OPERAND1_RGB, GL2.GL_SRC_COLOR);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_SRC2_RGB, GL2.GL_TEXTURE1);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_OPERAND2_RGB, GL2.GL_SRC_ALPHA);
			gl.glActiveTexture(GL2.GL_TEXTURE2);
			GFX.tex("hindquarters").enable(0);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_MODULATE);
			gl.glActiveTexture(GL2.GL_TEXTURE3);
			GFX.tex("blood").enable(0);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_COMBINE);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_COMBINE_RGB, GL2.GL_MODULATE);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_SRC0_RGB, GL2.GL_PREVIOUS);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_OPERAND0_RGB, GL2.GL_SRC_COLOR);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_SRC1_RGB, GL2.GL_PRIMARY_COLOR);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_COMBINE_ALPHA, GL2.GL_REPLACE);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_SRC0_ALPHA, GL2.GL_PREVIOUS);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_OPERAND0_ALPHA, GL2.GL_SRC_ALPHA);
			gl.glActiveTexture(GL2.GL_TEXTURE0);
		}

		model.render();

		// Redraws the eye material with colour writes off, only to set stencil 2 where the pupils
		// may later appear.
		if (eyeMaterialSlot != -1) {
			// Mark the eye area with stencil value 2.
			gl.glColorMask(false, false, false, false);
			gl.glStencilFunc(GL2.GL_ALWAYS, 2, 0xFFFF);
			model.renderMaterial(eyeMaterialSlot);
			gl.glStencilFunc(GL2.GL_ALWAYS, 1, 0xFFFF);
			gl.glColorMask(true, true, true, true);
		}

		if (wingModel != null)
			wingModel.render();

		if (hairModel != null)
			hairModel.render();

		if (tailModel != null)
			tailModel.render();

		if (bloodDecalEnabled) {
			gl.glActiveTexture(GL2.GL_TEXTURE3);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_MODULATE);
			gl.glDisable(GL2.GL_TEXTURE_2D); // Disable blood texture
			gl.glActiveTexture(GL2.GL_TEXTURE2);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_MODULATE);
			gl.glDisable(GL2.GL_TEXTURE_2D);
			gl.glActiveTexture(GL2.GL_TEXTURE1);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_MODULATE);
			gl.glDisable(GL2.GL_TEXTURE_2D);
			gl.glActiveTexture(GL2.GL_TEXTURE0); // Return to normal texture
													// modes
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_MODULATE);
			gl.glDisable(GL2.GL_TEXTURE_2D);
		}

		// Two passes: left with positive x scale, then right mirrored by negative x scale with
		// culling swapped. Two appearances skip the finger piece, and with full armor the chest is
		// drawn once, in the left pass. The second swap puts culling back.
		if (armored > 0) {

			String[] bs = { "Finger.", "Toe.", "Foot.", "Hand.", "Shoulder.", "Neck" };
			Model[] ms = { armorFingerModel, armorToeModel, armorFootModel, armorHandModel, armorShoulderModel,
					armorChestModel };

			char dir = 'L';
			float as = appearance == PonyData.KISMET ? 0.95f : 1.0f; // Slightly
																		// smaller
																		// armor
																		// for
																		// Kismet
			float[] zero = new float[3];

			for (int s = 1; s >= -1; s -= 2) {
				for (int i = (appearance.model.equals("sulphur.obj") || appearance.model.equals("m.obj") ? 1 : 0); i < (armored == 2
						? bs.length - (s == 1 ? 0 : 1)
						: 4); i++) { // These two models skip the finger
										// piece; full armor adds the
										// shoulders and, once, the chest.
					gl.glPushMatrix();
					armature.getBone(bs[i] + (bs[i].endsWith(".") ? dir : "")).transformTo(zero,
							null);
					gl.glScalef(s * as, as, as);
					ms[i].render();
					gl.glPopMatrix();
				}
				GFX.swapCullFace();
				dir = 'R';
			}

		}

		// Teeth, for happy ponies

		if (appearance.teethModelScale > 0) {

			gl.glPushMatrix();
			armature.getBone("UpperTeeth").transformTo(new float[] { 0, -1.33794f, 2.19760f }, null);
			gl.glScalef(1, appearance.teethModelScale, 1);
			if (appearance.isFilly)
				upperTeethFillyModel.render();
			else
				upperTeethModel.render();
			gl.glPopMatrix();

			gl.glPushMatrix();
			armature.getBone("LowerTeeth").transformTo(new float[] { 0, -1.35322f, 2.18982f }, null);
			gl.glScalef(appearance.teethModelScale, 1, 1);
			if (appearance.isFilly)
				lowerTeethFillyModel.render();
			else
				lowerTeethModel.render();
			gl.glPopMatrix();

		}

		// Rendering the eye interior

		if (pupilModel != null) {

			Bone eyeL = armature.getBone("Eye_DUMPSCALE_XZY.L");
			Bone eyeR = armature.getBone("Eye_DUMPSCALE_XZY.R");
			// The eyes' current Z scale, averaged across both eye bones, enlarges the eyeball.
			// With both factors at 1 the scale is 0.8 + 0.2 × 4 × 0.25 = 1.0.
			float blinkFactor = (float) (Calc.dist(eyeL.units[0][2], eyeL.units[1][2], eyeL.units[2][2])
					+ Calc.dist(eyeR.units[0][2], eyeR.units[1][2], eyeR.units[2][2])) / 2.0f;
			float eyeBallScale = 0.80f + 0.20f * (blinkFactor + 3.0f * getBlinkFactor()) * 0.25f;
			float eyeScale = 1.112f * eyeBallScale;

			gl.glPushMatrix();
			head.transformTo(new float[] { 0, -0.84f, 2.555f }, null); // Eye
																		// center
																		// in
																		// head
																		// space
			gl.glPushMatrix();
			// The eyeball writes stencil 2 without depth, and the pupils are then drawn only where
			// the stencil is 2, which clips them to the eye outline; the right pupil is mirrored
			// with culling swapped.
			gl.glStencilFunc(GL2.GL_ALWAYS, 2, 0xFFFF); // Write 2 where the
														// eyeball is drawn
			float s = 0.975f;
			gl.glScalef(eyeBallScale * s, eyeBallScale * s, eyeBallScale * s);
			Mtllib.getMaterial("sulphur.mtl", "eye").enable(0);
			gl.glDepthMask(false); // No blocking of further rendered geometry
			eyeSphereModel.render();
			gl.glDepthMask(true);
			Mtllib.getMaterial("sulphur.mtl", "eye").disable();
			gl.glPopMatrix();
			float zs = renderOutlines ? 0.00182f : 0.00175f; // Pupil z scale
																// depends on
																// outline mode
			if (renderOutlines)
				gl.glDisable(GL2.GL_DEPTH_TEST); // No depth testing for the
													// pupils
			gl.glStencilFunc(GL2.GL_EQUAL, 2, 0xFFFF); // Only render on eye
														// silhouettes (2)
			gl.glPushMatrix();
			gl.glRotatef(eyeAngleZL * 0.90f, 0, 0, -1);
			gl.glRotatef(eyeAngleXL, 1, 0, 0);
			gl.glScalef(0.216f * eyeScale, 0.28800002f * eyeScale, 132 * zs * eyeScale);
			pupilModel.render();
			gl.glPopMatrix();
			gl.glPushMatrix();
			gl.glRotatef(eyeAngleZR * 0.90f, 0, 0, -1);
			gl.glRotatef(eyeAngleXR, 1, 0, 0);
			gl.glScalef(-0.216f * eyeScale, 0.28800002f * eyeScale, 132 * zs * eyeScale);
			GFX.swapCullFace();
			pupilModel.render();
			GFX.swapCullFace();
			gl.glPopMatrix();
			gl.glPopMatrix();
			if (renderOutlines)
				gl.glEnable(GL2.GL_DEPTH_TEST); // Enable depth testing
			// Tears reflect the sky through the water reflection map.
			if (tears != null && crying > 0) {
				gl.glColor4f(1f, 1f, 1f, 1f);
				Water.enableReflectionMap(gameState.getCameraMatrix(), world.getCurrentSkyTexture());
				tears.tearModel.render();
				Water.disableReflectionMap();
			}
			gl.glStencilFunc(GL2.GL_ALWAYS, 1, 0xFFFF);

		}

		if (hornModel != null) {
			gl.glPushMatrix();
			head.transformTo(new float[] { 0, -1.156f, 3.131f }, null); // Render
																		// horn
																		// at
																		// an
																		// offset
			hornModel.render();
			gl.glPopMatrix();
		}

		if (accessoryModel != null)
			accessoryModel.render(); // Render the accessory model if one is
										// worn.

		Mtllib.getMaterial(blushModel.getMaterial(), "Blush").setAlpha(blush);

		// Blush ignores the stencil and writes no depth; it is drawn twice, once mirrored, and the
		// stencil test is restored after it.
		if (renderOutlines)
			gl.glDisable(GL2.GL_STENCIL_TEST);
		gl.glDepthMask(false); // No depth writes for blush
		gl.glColor3f(1, 1, 1);
		gl.glPushMatrix();
		head.transformTo(new float[] { 0, -0f, 0 }, null);
		blushModel.render();
		gl.glScalef(-1, 1, 1);
		GFX.swapCullFace();
		blushModel.render();
		GFX.swapCullFace();
		gl.glDepthMask(true);
		gl.glPopMatrix();
		if (renderOutlines)
			gl.glEnable(GL2.GL_STENCIL_TEST);
	}

	/**
	 * Draws every outline shell; the eye outline is a scaled unit sphere that shrinks with the
	 * blink factor.
	 */
	protected void renderModelsE() {
		GL2 gl = GFX.gl;
		modelE.render();

		if (wingModelE != null)
			wingModelE.render();

		if (hairModelE != null)
			hairModelE.render();

		if (tailModelE != null)
			tailModelE.render();

		if (pupilModel != null) {
			float eyeBallScale = 0.80f + 0.20f * getBlinkFactor();
			gl.glPushMatrix();
			head.transformTo(new float[] { 0, -0.84f, 2.555f }, null);
			gl.glScalef(0.49469486f * eyeBallScale, 0.49469486f * eyeBallScale, 0.49469486f * eyeBallScale);
			GFX.unitSphere2.render(); // Eye outline
			gl.glPopMatrix();
		}

		if (hornModelE != null) {
			gl.glPushMatrix();
			head.transformTo(new float[] { 0, -1.156f, 3.131f }, null);
			hornModelE.render();
			gl.glPopMatrix();
		}

		if (accessoryModelE != null)
			accessoryModelE.render();

	}

	/**
	 * Teleports. Every chain link is shifted by the same amount so none stretches, and lastPos is
	 * set so no motion is interpolated across the jump.
	 */
	public void setLocation(V3D newLocation) {
		V3D shift = c0.set(newLocation).sub(pos);
		if (tail != null)
			for (TailLink t : tail)
				t.pos.add(shift);
		if (bHair != null)
			for (TailLink t : bHair)
				t.pos.add(shift);
		if (fHair != null)
			for (TailLink t : fHair)
				t.pos.add(shift);
		if (ragdoll != null)
			for (TailLink[] rr : ragdoll)
				for (TailLink r : rr)
					r.pos.add(shift);
		pos.set(newLocation);
		lastPos.set(pos); // Teleport
	}

	/**
	 * Frees the dash light before releasing the entity and the appearance.
	 */
	@Override
	public void destroy() {
		if (dashLight != -1)
			GFX.freeLight(dashLight, this); // Release our light if any
		super.destroy();
		destroyAppearance();
	}

	/**
	 * Clears isInUse on the per-instance models and armatures so loadModels may hand them to
	 * another pony, and destroys the hair and tail chains.
	 */
	protected void destroyAppearance() {
		model.isInUse = false;
		if(wingModel != null)
			wingModel.isInUse = false;
		if(tears != null)
			tears.tearModel.isInUse = false;
		if(pupilModel != null)
			pupilModel.isInUse = false;
		if(hairModel != null)
			hairModel.isInUse = false;
		if(tailModel != null)
			tailModel.isInUse = false;
		if(hornModel != null)
			hornModel.isInUse = false;
		if(accessoryModel != null)
			accessoryModel.isInUse = false;
		if(bHair != null) {
			for(TailLink t : bHair)
				t.destroy();
			bHair = null;
		}
		if(fHair != null) {
			for(TailLink t : fHair)
				t.destroy();
			fHair = null;
		}
		if(tail != null) {
			for(TailLink t : tail)
				t.destroy();
			tail = null;
		}
		armature.isInUse = false;
		if(wingArmature != null)
			wingArmature.isInUse = false;
		if(hairArmature != null)
			hairArmature.isInUse = false;
		if(tailArmature != null)
			tailArmature.isInUse = false;
	}

	/**
	 * Reloads models and chains that destroy released.
	 */
	@Override
	public void revive() {
		super.revive();
		loadModels();
		initHairTail();
	}

	public PonyData getAppearance() {
		return appearance;
	}

	/**
	 * Releases the old instances before loading the new appearance, then rebuilds the chains on
	 * the new bones.
	 */
	public void setAppearance(PonyData newAppearance) {
		if(appearance == newAppearance)
			return;
		destroyAppearance();
		this.appearance = newAppearance;
		loadModels();
		initHairTail();
	}

	/**
	 * Builds the hair and tail chains from the current appearance. Each array is one longer than
	 * the appearance's chain length; a length of 1 disables that chain. Only the player's links
	 * are registered for world collisions.
	 */
	protected void initHairTail() {
		if(hairArmature != null) {
			hairMaster = hairArmature.getBone("HairMaster");
			hairMaster.postMatrixMode = 1;
			// Places the hair root at the head-extension bone plus 0.08 along the head's up axis,
			// in armature units.
			hairMaster.setPositionData(0, (float) (pos.p[0] / scale + (headExt.currentPosition[0] + head.units[0][2] * 0.08)), (float) (pos.p[1] / scale + (headExt.currentPosition[1] + head.units[1][2] * 0.08)), (float) (pos.p[2] / scale + (headExt.currentPosition[2] + head.units[2][2] * 0.08)));
			frontHair1 = hairArmature.getBone("FrontHair1");
			frontHair0 = hairArmature.getBone("FrontHair0");
			hairArmature.computeFrame(0, 1, false);
			lastHairZ = headExt.currentPosition[2];
			hairDir = hairDirSp = 0;
			bHair = new TailLink[appearance.getBHairLength() + 1];
			if(bHair.length != 1) { /* 1 -> link with self only, thus disabling */
				TailLink link = new TailLink(pos.clone(), 0, bHair, getDepth() - 1, 1.5 * 3, 1.5 * 3, 1.1, hairArmature, "Hair", this, false, false);
				link.prev = this;
				for(TailLink t : bHair)
					if(this instanceof Player)
						world.addCollisionListener(t);
			}
			else
				bHair = null;
			fHair = new TailLink[appearance.getFHairLength() + 1];
			if(fHair.length != 1) { /* 1 -> link with self only, thus disabling */
				TailLink link = new TailLink(pos.clone(), 0, fHair, getDepth() - 1, 1.5 * 4, 1.5 * 4, 1.1, hairArmature, "FHair", this, true, false);
				link.prev = this;
				for(TailLink t : fHair)
					if(this instanceof Player)
						world.addCollisionListener(t);
			}
			else
				fHair = null;
		}
		if(tailArmature != null) {
			tailArmature.computeFrame(0, 1, false);
			tail = new TailLink[appearance.getTailLength() + 1];
			new TailLink(pos.clone(), 0, tail, getDepth() - 1, 6.0, 6.0, 1.1, tailArmature, "Tail", this, false, false).prev = this;
			for(TailLink t : tail) {
				if(this instanceof Player)
					world.addCollisionListener(t);
				// Tail links get no gap tolerance and full collision hardness.
				t.distTolerance = 0.0;
				t.collisionHardness = 1.0;
			}
		}
	}

	/**
	 * Resets the shared bone scales and offsets that modelWingUpdate changes for fillies. It takes
	 * the armatures, soft-copying any already in use; fetches each model and takes an unused
	 * instance bound to this pony's armature; builds the outline shells; and caches the bones and
	 * wing roots.
	 */
	protected void loadModels() {
		armature = Armature.get("pony.bvh");
		stdRadius = 24.016;
		scale = 16;
		armature.getBone("Neck").scale = 1.0f;
		armature.getBone("Head").scale = 1.0f;
		armature.getBone("ForeArm.L").scale = 1.0f;
		armature.getBone("ForeArm.R").scale = 1.0f;
		armature.getBone("Foot.L").scale = 1.0f;
		armature.getBone("Foot.R").scale = 1.0f;
		armature.getBone("Toe.L").scale = 1.0f;
		armature.getBone("Toe.R").scale = 1.0f;
		Bone earL = armature.getBone("Ear.L"), earR = armature.getBone("Ear.R");
		earL.scale = 1.0f;
		earR.scale = 1.0f;
		earL.usePostOffset = false;
		earR.usePostOffset = false;
		armature.getBone("Hip").usePostOffset = false;
		armatureChanged = true;
		
		wingArmature = Armature.get(appearance.wingArmature);
		hairArmature = Armature.get(appearance.hairArmature);
		tailArmature = Armature.get(appearance.tailArmature);
		
		// A soft copy is taken when another pony already holds the armature, so each poses its
		// own.
		if(armature.isInUse)
			armature = armature.softCopy();
		armature.isInUse = true;
		if(wingArmature != null) {
			if(wingArmature.isInUse)
				wingArmature = wingArmature.softCopy();
			wingArmature.isInUse = true;
		}
		if(tailArmature != null) {
			if(tailArmature.isInUse)
				tailArmature = tailArmature.softCopy();
			tailArmature.isInUse = true;
		}
		if(hairArmature != null) {
			if(hairArmature.isInUse)
				hairArmature = hairArmature.softCopy();
			hairArmature.isInUse = true;
		}
		
		model = Model.get(appearance.model, armature, appearance.modelMTL);
		modelE = null;
		
		wingModel = Model.get(appearance.wingModel, wingArmature, appearance.modelMTL);
		wingModelE = null;
		
		tears = new TearDeformer(appearance.tearModel, armature);
		
		pupilModel = Model.get(appearance.pupilModel, null, appearance.modelMTL);
		
		tailModel = Model.get(appearance.tailModel, tailArmature, appearance.modelMTL);
		tailModelE = null;
		hairModel = Model.get(appearance.hairModel, hairArmature, appearance.modelMTL);
		hairModelE = null;
		accessoryModel = Model.get(appearance.accessoryModel, armature, appearance.accessoryMTL);
		accessoryModelE = null;
		hornModel = Model.get(appearance.hornModel, null, appearance.modelMTL);
		hornModelE = null;
		
		// The eye material slot is searched on the model as fetched, before getUnusedInstance
		// replaces it.
		Material[] mats = model.getFaceMaterials();
		eyeMaterialSlot = -1;
		for(int i = 0; i < mats.length; i++) {
			if(mats[i].name.equals("eye")) {
				eyeMaterialSlot = i;
				break;
			}
		}
		
		if(eyeMaterialSlot == -1 && pupilModel != null)
			System.err.println("Warning: " + model + " should have an eye socket, but material \"eye\" was not found...");
		
		// From here each model is replaced by an instance not used by another pony and bound to
		// this pony's armature.
		model = Model.getUnusedInstance(model, armature, appearance.modelMTL, true);
		if(renderOutlines) {
			modelE = model.softCopy(armature, appearance.modelMTL);
			modelE.useMaterials = false;
		}
		
		if(wingModel != null) {
			wingModel = Model.getUnusedInstance(wingModel, wingArmature, appearance.modelMTL, true);
			if(renderOutlines) {
				wingModelE = wingModel.softCopy(wingArmature, appearance.modelMTL);
				wingModelE.useMaterials = false;
			}
		}
		
		if(pupilModel != null)
			pupilModel = Model.getUnusedInstance(pupilModel, null, appearance.modelMTL, true);
		if(tailModel != null) {
			tailModel = Model.getUnusedInstance(tailModel, tailArmature, appearance.modelMTL, true);
			if(renderOutlines) {
				tailModelE = tailModel.softCopy(tailArmature, appearance.modelMTL);
				tailModelE.useMaterials = false;
			}
		}
		if(hairModel != null) {
			hairModel = Model.getUnusedInstance(hairModel, hairArmature, appearance.modelMTL, true);
			// Hair gets an outline copy even when outlines are off; it is only drawn by
			// renderModelsE.
			hairModelE = hairModel.softCopy(hairArmature, appearance.modelMTL);
			hairModelE.useMaterials = false;
		}
		if(accessoryModel != null) {
			accessoryModel = Model.getUnusedInstance(accessoryModel, armature, appearance.accessoryMTL, true);
			if(renderOutlines) {
				accessoryModelE = accessoryModel.softCopy(armature, appearance.accessoryMTL);
				accessoryModelE.useMaterials = false;
			}
		}
		if(hornModel != null) {
			hornModel = Model.getUnusedInstance(hornModel, null, appearance.modelMTL, true);
			if(renderOutlines) {
				hornModelE = hornModel.softCopy(null, appearance.modelMTL);
				hornModelE.useMaterials = false;
				// The horn is not reskinned in render, so its shell is extended once here.
				hornModelE.extendAlongNormals(0.05f);
			}
		}
		
		// The master bone starts with the smoothed frame, as in modelWingUpdate.
		master = armature.getBone("IK.Master");
		master.postMatrixMode = 1;
		master.postMatrix = new float[][] {{(float) sVY.x(), (float) -sVX.x(), (float) sVZ.x()}, {(float) sVY.y(), (float) -sVX.y(), (float) sVZ.y()}, {(float) sVY.z(), (float) -sVX.z(), (float) sVZ.z()}};
		
		hip = armature.getBone("Hip");
		crossBack = armature.getBone("CrossBack");
		back = armature.getBone("Back");
		neck = armature.getBone("Neck");
		footL = armature.getBone("Foot.L");
		footR = armature.getBone("Foot.R");
		handL = armature.getBone("Hand.L");
		handR = armature.getBone("Hand.R");
		shoulderL = armature.getBone("Shoulder.L");
		shoulderR = armature.getBone("Shoulder.R");
		head = armature.getBone("Head");
		headExt = armature.getBone("HeadExt");
		
		// The wing roots' offsets are set to their frame-0 positions so modelWingUpdate can add
		// half of the shoulders' motion on top.
		if(wingArmature != null) {
			wingL = wingArmature.getBone("Bone0.L");
			wingL.offsetFromParent[0] = wingL.getX(0);
			wingL.offsetFromParent[1] = wingL.getY(0);
			wingL.offsetFromParent[2] = wingL.getZ(0);
			wingR = wingArmature.getBone("Bone0.R");
			wingR.offsetFromParent[0] = wingR.getX(0);
			wingR.offsetFromParent[1] = wingR.getY(0);
			wingR.offsetFromParent[2] = wingR.getZ(0);
			wingNull = wingArmature.getBone("WingNull");
			wingNull.postMatrixMode = 1;
			wingNull.mirrorPosition = false;
			wingArmature.computeFrame(0, 1.0f, false);
		}
	}

	/**
	 * Generates the blood texture coordinates for the body, wing, hair and tail models and turns
	 * the decal on for renderModels.
	 */
	protected void enableBloodDecal() {
		genBloodTexCoords(model, true);
		if(wingModel != null)
			genBloodTexCoords(wingModel, true);
		if(hairModel != null)
			genBloodTexCoords(hairModel, true);
		if(tailModel != null)
			genBloodTexCoords(tailModel, true);
		bloodDecalEnabled = true;
	}

	/**
	 * Builds a second set of texture coordinates from vertex normals: u = (1 + nz + nx)/3 and v =
	 * (1 + ny)/2. A normal of (0, 0, 1) gives 0.667 and 0.5. With compareForSkin, vertices whose
	 * UVs lie in the bottom-right corner are mapped to one fixed texel.
	 */
	private void genBloodTexCoords(Model model, boolean compareForSkin) {
		float[] refT = model.getTexCoords();
		float[] newT = new float[refT.length];
		float[] normals = model.getNormals();
		int num = normals.length / 3;
		for(int i = 0; i < num; i++) {
			if(compareForSkin && !(refT[i * 2 + 0] < 0.90625f) && !(refT[i * 2 + 1] < 0.9716797f)) {
				// vertices in the bottom-right corner of the texture map to a fixed texel
				newT[i * 2 + 0] = 0.9716797f;
				newT[i * 2 + 1] = 0.9716797f;
			}
			else {
				// derive the coordinates from the vertex normal
				newT[i * 2 + 0] = (1 + normals[i * 3 + 2] + normals[i * 3 + 0]) / 3f;
				newT[i * 2 + 1] = (1 + normals[i * 3 + 1]) / 2f;
			}
		}
		model.setTexCoords2(newT, 2);
	}

	/**
	 * Called when the graphics system takes the light back; forgetting the index stops
	 * setDashLight and destroy from using it.
	 */
	@Override
	public void unassignLight(int index) {
		if(index == dashLight)
			dashLight = -1;
	}

	/**
	 * The light sits at the interpolated position.
	 */
	@Override
	public void getLightVector(float[] lightVector, int offset, int lightIndex) {
		iPos().toFloat(lightVector, offset);
	}
}
