package game;

import graphics.Armature;
import graphics.Bone;
import graphics.LightUser;
import graphics.Model;
import java.util.ArrayList;

import mechanics.AbstractWater;
import mechanics.AbstractWorld;
import mechanics.AttackState;
import mechanics.CollisionNotifyable;
import mechanics.PonyData;
import mechanics.Sonancy;
import mechanics.TearDeformer;
import mechanics.ThreePassCollisionListener;
import util.OwgEnum;
import util.V3D;

public abstract class Pony extends SphereEntity implements LightUser, ThreePassCollisionListener {
	public static boolean PRELOAD_MODELS = false;

	public static final int ARMOR_NONE = 0;
	public static final int ARMOR_HOOVES = 1;
	public static final int ARMOR_FULL = 2;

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
	public static final int GROUND_ATTACK_MIN = 22;
	public static final int GROUND_ATTACK_NUM = 16;

	public static final int[] sections = Armature.joinBVH("pony.bvh", "ponyMove.bvh", "ponyAttack.bvh", "ponyExt.bvh", "melindaAttacks.bvh", "ponyMoods.bvh");
	/**
	 * Each offset is the running sum of the section lengths returned by joinBVH, so it depends on
	 * the order of the file names above. Inserting a file shifts every later START_FRAME value.
	 */
	public static final int START_FRAME_ATTACK = sections[0];
	public static final int START_FRAME_EXT = sections[0] + sections[1];
	public static final int START_FRAME_MELINDA = sections[0] + sections[1] + sections[2];
	public static final int START_FRAME_MOODS = sections[0] + sections[1] + sections[2] + sections[3];

	/**
	 * Frames are looked up as START_FRAME_MOODS + mood.ordinal(), so the order of these constants
	 * must match the frame order in ponyMoods.bvh. Reordering or inserting a constant changes
	 * which pose each mood uses.
	 */
	public enum Mood {
		HAPPY, NEUTRAL, AGGRAVATED, AGGRESSIVE, HURT, SMUG, TIRED, COOL, BUMMED, CONFUSED, PLEASED, SURPRISED, WORRIED, DRUGGED
	}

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
			// The rest offset is subtracted before dy is read. After that, the master keeps only
			// horizontal motion, and each frame's vertical motion is added to the master's direct
			// children. Deeper bones follow through their parents.
			master.setPositionData(i, master.getX(i) - master.offsetFromParent[0], master.getY(i) - master.offsetFromParent[1], master.getZ(i) - master.offsetFromParent[2]);
			float dy = master.getY(i);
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
		// These models are shared by every pony and loaded once with no armature. Each is marked
		// in use as soon as it is fetched.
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
		// The flag is read only here, once, during class initialization. Changing it afterwards
		// preloads nothing.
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
		// The second argument is the attack id, matching TRIPLET_1 to LAUNCH. The frame values
		// rise from attack to attack, so changing one attack's frames can overlap its neighbours.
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
	 * These values must equal the ids passed to AttackState in the static block above. They lie
	 * inside the ground attack range 22 to 37 given by GROUND_ATTACK_MIN and GROUND_ATTACK_NUM.
	 */
	public static final int TRIPLET_1 = 22, TRIPLET_2 = 23, TRIPLET_3 = 24, TURNKICK = 25, FOLLOWUP_1 = 26, FOLLOWUP_2 = 27, FOLLOWUP_3 = 28, LAUNCH = 29;

	// CONSTANTS
	protected static final double SP_TROT_ENABLE = 2.0;
	protected static final double SP_TROT_DISABLE = 1.0;
	protected static final double SP_RUN_ENABLE = 10.0;
	protected static final double SP_RUN_DISABLE = 9.5;
	protected static final double SP_SKID_ENABLE = 14.0;
	protected static final double SP_TURN_DISABLE = 3.0;
	public static float FLAP_GAUGE_MAX = 8.0f;
	public static float DASH_GAUGE_MAX = 60.0f;
	protected static final float DASH_FLAP_END = 15f;
	protected static final float DASH_DAMAGE_BEGIN = 9f;
	protected static final float DASH_DAMAGE_END = 20f;
	protected static final float DASH_TURBULENCE_BEGIN = 8f;
	protected static final float DASH_TURBULENCE_END = 28f;
	protected static final float ROLL_TIME_MAX = 30.0f;
	protected static final float DODGE_TIME_MAX = 15.0f;
	public static final float DODGE_GAUGE_MAX = 16.0f;
	public static final float stdScale = 16;
	public static final double STANDARD_RADIUS = 24.016;

	/**
	 * This is per instance, so a pony can differ from STANDARD_RADIUS. The constructor and the
	 * swim surface both read it.
	 */
	public double stdRadius = STANDARD_RADIUS;

	public static final float BLINK_START_VALUE = 5.f;
	public static final float BLINK_TIMER_CLOSED = 3.f;

	protected ArrayList<CollisionNotifyable> collisionNotifyables = new ArrayList<>();

	public float bloody = 0;
	public boolean bloodDecalEnabled = false;
	public int armored = ARMOR_NONE;
	public float blush = 0;
	public float crying = 0;

	// MODEL DATA
	protected final boolean renderOutlines;
	protected V3D lastZ;

	protected double limitedNormalLog;
	protected LineTrail lastLineTrailR, lastLineTrailL;
	LineTrail lastRainbowTrail;

	public V3D vX, vY, vZ;
	protected V3D autoTurnDetectVX;
	protected V3D lastSVX, lastSVY, lastSVZ;
	protected V3D sVX, sVY, sVZ;
	protected V3D lookAt;
	protected PonyData appearance;
	public float interp;

	public float wingInterp;

	double avgTrail;
	protected float sideSkidFader = 0;
	protected V3D c5, c1, c2, c3, c4;
	protected double[]	dirChangeQueue;
	protected int		dirPointer = 0;

	protected float wingExtend;
	protected float rollTime;
	protected float dodgeSpeedMultiplier = 1f;
	protected boolean dodgeRoll;
	protected float dodgeGauge;
	protected float[] rollAxis;
	protected float rollAmount;

	protected final AbstractWorld world;
	protected double waterZ;
	protected AbstractWater water;

	protected V3D targetVector;
	protected boolean turningOnly = false;

	protected boolean requestFlapping, requestJump;

	protected float pitch, roll, yaw, forwardValue;

	public float lastGnd;
	protected Sonancy sonancy;

	// COMBAT DATA
	protected boolean attackHold, dodgeHold;
	protected int attackNum, dodgeNum;

	// ANIMATION / INTERFACE
	public Armature armature, wingArmature;						// the animation data containers
	protected boolean armatureChanged;
	private Armature tailArmature, hairArmature;
	protected Model model, wingModel, pupilModel;
	protected TearDeformer tears;
	protected Model tailModel, hairModel, accessoryModel, hornModel;
	protected Model modelE, wingModelE, tailModelE, hairModelE, accessoryModelE, hornModelE;
	protected Bone hip, crossBack, back, neck, master, shoulderL, shoulderR, footL, footR, handL, handR, head, headExt, wingL, wingR, wingNull;
	private Bone hairMaster, frontHair0, frontHair1;
	public TailLink[] tail, bHair, fHair;
	protected TailLink[][] ragdoll;
	protected V3D lastHeadPos = null;

	private float lastHairZ, hairDir, hairDirSp;

	protected float lastAttackEndTimer;
	protected int lastAttack;
	protected float dashTimer;
	protected boolean dashOffensive;
	protected SphereEntity target;
	protected boolean idle;
	protected int state;
	public float frame, lastFrame, airRunFrame, airRunIntensity;
	public float wingFrame;
	protected boolean flapping;
	protected float flapAccelerator;
	public float flapGauge;
	protected float flapGaugeDecrement = 1f;
	public float blinkTimer;
	public int deadTimer;
	public short tailTimer;
	public Mood currentMood = Mood.NEUTRAL;
	public float nextMoodMultiplier;
	public Mood nextMood = null;
	protected float eyeAngleXL, eyeAngleXR, eyeAngleZL, eyeAngleZR, headRotZ;
	public boolean mirror;
	protected float wasTurning;
	protected double dirDiff;
	private int dashLight = -1;
	protected float skidVol;
	public boolean tailRaised = false;

	public double blah;
	private int eyeMaterialSlot;

	// CONSTRUCTION
	public Pony(V3D pos, PonyData appearance) {
		super(pos, 65792);
		world = gameState.getWorld();
		// Only the two minion appearances are drawn without outlines.
		renderOutlines = appearance != PonyData.MINION && appearance != PonyData.MINION_PEGASUS;
		this.appearance = appearance;
		scale = stdScale;
		radius = stdRadius;
		limitedNormalLog = 0.0;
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

		// armature is set nowhere earlier in this constructor, and computeFrame uses it next.
		// loadModels must therefore run before it.
		loadModels();
		gnd = 1.0f;
		frame = 0.f;
		lastFrame = frame;
		airRunFrame = 90.f;
		armature.computeFrame((int)frame, 1.0f, false);
		dirChangeQueue = new double[16];
		for (int i = 0; i < dirChangeQueue.length; i++)
			dirChangeQueue[i] = 0.0;

		// This runs after loadModels, since the hair and tail setup follows the loaded models.
		initHairTail();
	}

	@Override
	public void beginStep() {
		super.beginStep();
		// The smoothed axes are saved before step() changes them, so they hold the previous step's
		// values.
		lastSVX.set(sVX);
		lastSVY.set(sVY);
		lastSVZ.set(sVZ);
	}

	@Override
	public void step() {
		super.step();
		// -Double.MAX_VALUE means no water, because any real surface height compares above it.
		water = world.getWater(pos.x(), pos.y(), pos.z());
		waterZ = -Double.MAX_VALUE;
		if (water != null) {
			waterZ = water.getHeight(pos.x(), pos.y());
		} else if (state == SWIM) {
			waterZ = pos.z() + stdRadius;
			drowning();
			waterZ = -Double.MAX_VALUE;
		}
		// The order matters: physics and handling run before the axes are rebuilt, and states read
		// those axes. Counters are updated last.
		stepPhysics();
		stepHandling();
		stepCoordinateSystem();
		stepStates();
		stepAutoTURN();
		stepCondenseLines();
		stepShadow();
		stepCountersUpdate();
	}

	protected abstract void drowning();

	@Override
	public void endStep() {
		modelWingUpdate(true);
		moodUpdate();
		hairTailUpdate(true);
		// The eyes are squashed only while blinkTimer is below BLINK_START_VALUE (5). Eyes shift
		// by a tenth of the current mood frame's Z scale, while lashes shift inversely to that
		// scale.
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

		// All string links are simulated before any collision pass, so collisions act on this
		// step's positions.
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
		stepTailCollisions();
		stepBHairCollisions();
		stepFHairCollisions();

		// Called last so the base class ends the step after hair, tail and ragdoll have settled.
		super.endStep();
	}

	/**
	 * Each coordinate is scale / 8 times the sum of five bone positions. At stdScale 16 that is 2
	 * × the sum. The shadow size is scale × 1.33, about 21.3.
	 */
	private void stepShadow() {
		// Invisible ponies add no shadow for this step.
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
}
