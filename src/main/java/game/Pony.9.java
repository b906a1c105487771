package game;

import graphics.Armature;
import graphics.Bone;
import graphics.LightUser;
import graphics.Material;
import graphics.Model;
import mechanics.AbstractWorld;
import mechanics.PonyData;
import mechanics.TearDeformer;
import mechanics.ThreePassCollisionListener;
import util.V3D;

/**
 * Reusing a model or armature rests on its isInUse flag: destroyAppearance clears it and
 * loadModels sets it or takes a soft copy, so each pony poses its own instances.
 */
public abstract class Pony extends SphereEntity implements LightUser, ThreePassCollisionListener {
	public double stdRadius = 24.016;
	public boolean bloodDecalEnabled = false;
	
	protected final boolean renderOutlines;
	
	protected V3D sVX, sVY, sVZ;
	
	protected PonyData appearance;
	protected final AbstractWorld world;
	
	public Armature armature;
	public Armature wingArmature;
	
	protected boolean armatureChanged;
	private Armature tailArmature, hairArmature;
	
	protected Model model;
	protected Model wingModel;
	protected Model pupilModel;
	protected TearDeformer tears;
	protected Model tailModel;
	protected Model hairModel;
	protected Model accessoryModel;
	protected Model hornModel;
	
	protected Model modelE;
	protected Model wingModelE;
	protected Model tailModelE;
	protected Model hairModelE;
	protected Model accessoryModelE;
	protected Model hornModelE;
	private int eyeMaterialSlot;
	
	protected Bone hip, crossBack, back, neck, master;
	protected Bone shoulderL, shoulderR;
	protected Bone footL, footR, handL, handR;
	protected Bone head, headExt;
	protected Bone wingL, wingR;
	protected Bone wingNull;
	
	private Bone hairMaster, frontHair0, frontHair1;
	public TailLink[] tail, bHair, fHair;
	private float lastHairZ, hairDir, hairDirSp;
	
	private int dashLight = -1;
	
	/**
	 * Must only run after loadModels, since model and armature are dereferenced without null
	 * checks. Hair and tail link arrays are destroyed and nulled so initHairTail can rebuild them.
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
	
	@Override
	public void revive() {
		super.revive();
		loadModels();
		initHairTail();
	}
	
	public PonyData getAppearance() {
		return appearance;
	}
	
	public void setAppearance(PonyData newAppearance) {
		// An identical PonyData returns early; otherwise the current models would be released and
		// reloaded for nothing.
		if(appearance == newAppearance)
			return;
		// Release before loading so loadModels can pick up the instances freed here.
		destroyAppearance();
		this.appearance = newAppearance;
		loadModels();
		initHairTail();
	}
	
	/**
	 * Needs head and headExt from loadModels, so it always runs after it.
	 */
	protected void initHairTail() {
		if(hairArmature != null) {
			hairMaster = hairArmature.getBone("HairMaster");
			hairMaster.postMatrixMode = 1;
			// World position is divided by scale to get armature units, then offset 0.08 along the
			// head's third axis, e.g. pos.p[0] = 32 with scale 16 gives 2 plus the head offset.
			hairMaster.setPositionData(0, (float) (pos.p[0] / scale + (headExt.currentPosition[0] + head.units[0][2] * 0.08)), (float) (pos.p[1] / scale + (headExt.currentPosition[1] + head.units[1][2] * 0.08)), (float) (pos.p[2] / scale + (headExt.currentPosition[2] + head.units[2][2] * 0.08)));
			frontHair1 = hairArmature.getBone("FrontHair1");
			frontHair0 = hairArmature.getBone("FrontHair0");
			hairArmature.computeFrame(0, 1, false);
			lastHairZ = headExt.currentPosition[2];
			hairDir = hairDirSp = 0;
			// One slot more than the configured length; a length of 1 holds only the self link and
			// means no back hair, so the array is set to null.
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
			// Unlike hair, the tail array is kept even when its length is 1.
			tail = new TailLink[appearance.getTailLength() + 1];
			new TailLink(pos.clone(), 0, tail, getDepth() - 1, 6.0, 6.0, 1.1, tailArmature, "Tail", this, false, false).prev = this;
			for(TailLink t : tail) {
				if(this instanceof Player)
					world.addCollisionListener(t);
				t.distTolerance = 0.0;
				t.collisionHardness = 1.0;
			}
		}
	}
	
	/**
	 * sVX, sVY and sVZ must be set before this is called, since the IK master matrix is built from
	 * them.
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
		// These settings go onto the instance from Armature.get, before the isInUse check below.
		armature.getBone("Hip").usePostOffset = false;
		armatureChanged = true;
		
		wingArmature = Armature.get(appearance.wingArmature);
		hairArmature = Armature.get(appearance.hairArmature);
		tailArmature = Armature.get(appearance.tailArmature);
		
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
		
		Material[] mats = model.getFaceMaterials();
		// Stays -1 when no face material is named "eye"; the warning fires only if a pupil model
		// exists.
		eyeMaterialSlot = -1;
		for(int i = 0; i < mats.length; i++) {
			if(mats[i].name.equals("eye")) {
				eyeMaterialSlot = i;
				break;
			}
		}
		
		if(eyeMaterialSlot == -1 && pupilModel != null)
			System.err.println("Warning: " + model + " should have an eye socket, but material \"eye\" was not found...");
		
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
			// The hair outline copy is made whether or not renderOutlines is set.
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
				// The horn outline is pushed outward by 0.05 along its normals.
				hornModelE.extendAlongNormals(0.05f);
			}
		}
		
		master = armature.getBone("IK.Master");
		master.postMatrixMode = 1;
		// Its columns are sVY, minus sVX and sVZ.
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
		
		if(wingArmature != null) {
			wingL = wingArmature.getBone("Bone0.L");
			// Each wing root's offset is set to its frame-0 position.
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

	private void genBloodTexCoords(Model model, boolean compareForSkin) {
		float[] refT = model.getTexCoords();
		float[] newT = new float[refT.length];
		float[] normals = model.getNormals();
		// The vertex count comes from the normals, so the texture coordinate array must hold at
		// least two floats per normal.
		int num = normals.length / 3;
		for(int i = 0; i < num; i++) {
			// Written as negated less-than tests, so a NaN coordinate also counts as inside the
			// corner.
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
	
	@Override
	public void unassignLight(int index) {
		// Only clears the slot when the released index is the one held for the dash light.
		if(index == dashLight)
			dashLight = -1;
	}
	
	@Override
	public void getLightVector(float[] lightVector, int offset, int lightIndex) {
		// Every light index gets the pony's own position.
		iPos().toFloat(lightVector, offset);
	}
}
