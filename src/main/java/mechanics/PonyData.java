package mechanics;

import graphics.Armature;
import graphics.GFX;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import owg.shallowserializer.ShallowSerializer;

import util.Calc;
import util.OwgEnum;

/**
 * A character definition: model, material and armature file names plus outline, cursor and
 * nickname data. The constants below are built in, and the static block adds more from .ponydata
 * files. Fields stay public and mutable so that loaded files can fill them.
 */
public class PonyData extends OwgEnum<PonyData>{
	/**
	 * Built with the long constructor, which fixes the tears model to "ponyTears.obj", the cursor
	 * to "hoofCursor" and the hair colors texture to none.
	 */
	public static final PonyData ALEXUS = new PonyData(
			"Alex", // full name
			"alexus.obj", // character model
			"alexus.mtl", // character material
			"alexusHair.obj", // hair model
			"alexusHair.mtl", // hair material
			"alexusHair.bvh", // hair armature
			"alexusTail.obj", // tail model
			"alexusHair.mtl", // tail material
			"alexusTail.bvh", // tail armature
			"ponyEye.obj", // pupil model
			"ponyEye.mtl", // pupil material
			null, // wing model
			null, // wing material
			null, // wing armature
			"melindaHorn.obj", // horn model
			"alexus.mtl", // horn material
			null, // accessory model
			null, // accessory material
			Calc.toFloat(0x383E4B), // normalized outline color
			1f, // teeth model scale
			false // is filly
			);
	public static final PonyData KISMET = new PonyData(
			"Kismet", // full name
			"kismet.obj", // character model
			"kismet.mtl", // character material
			"kismetHair.obj", // hair model
			"kismetHair.mtl", // hair material
			"kismetHair.bvh", // hair armature
			"kismetTail.obj", // tail model
			"kismetHair.mtl", // tail material
			"kismetTail.bvh", // tail armature
			"ponyEye.obj", // pupil model
			"kismetEye.mtl", // pupil material
			null, // wing model
			null, // wing material
			null, // wing armature
			"melindaHorn.obj", // horn model
			"kismet.mtl", // horn material
			null, // accessory model
			null, // accessory material
			Calc.toFloat(0xE1E1DE), // normalized outline color
			1f, // teeth model scale
			false // is filly
			);
	public static final PonyData MINION = new PonyData(
			"Minion", // full name
			"minion.obj", // character model
			"minion.mtl", // character material
			null, // hair model
			null, // hair material
			null, // hair armature
			null, // tail model
			null, // tail material
			null, // tail armature
			null, // pupil model
			null, // pupil material
			null, // wing model
			null, // wing material
			null, // wing armature
			null, // horn model
			null, // horn material
			null, // accessory model
			null, // accessory material
			new float[]{.3333333f,.3333333f,.3333333f,1}, // normalized outline color
			0, // teeth model scale
			false // is filly
			);
	public static final PonyData DAFT_MINION = new PonyData(
			"Daft Minion", // full name
			"daftMinion.obj", // character model
			null, // character material
			null, // hair model
			null, // hair material
			null, // hair armature
			null, // tail model
			null, // tail material
			null, // tail armature
			null, // pupil model
			null, // pupil material
			null, // wing model
			null, // wing material
			null, // wing armature
			null, // horn model
			null, // horn material
			null, // accessory model
			null, // accessory material
			new float[]{.3333333f,.3333333f,.3333333f,1}, // normalized outline color
			0, // teeth model scale
			false // is filly
			);
	public static final PonyData MINION_PEGASUS = new PonyData(
			"Black Pegasus", // full name
			"minion.obj", // character model
			"minion.mtl", // character material
			null, // hair model
			null, // hair material
			null, // hair armature
			null, // tail model
			null, // tail material
			null, // tail armature
			null, // pupil model
			null, // pupil material
			"ponyWings.obj", // wing model
			"minionWings.mtl", // wing material
			"ponyWings.bvh", // wing armature
			null, // horn model
			null, // horn material
			null, // accessory model
			null, // accessory material
			new float[]{.3333333f,.3333333f,.3333333f,1}, // normalized outline color
			0, // teeth model scale
			false // is filly
			);
	/**
	 * Built with the short constructor, so the argument comments follow its order (tears model,
	 * hair colors, cursor, cursor color, nicknames) rather than the one used by ALEXUS.
	 */
	public static final PonyData SULPHUR = new PonyData(
			"Sulphur Nimbus", // full name
			"sulphur.obj", // character model
			"sulphur.mtl", // character material
			null, // hair model
			null, // hair armature
			"ponyTail.obj", // tail model
			"ponyTail.bvh", // tail armature
			"ponyEye.obj", // pupil model
			"ponyWings.obj", // wing model
			"ponyWings.bvh", // wing armature
			null, // horn model
			null, // accessory model
			null, // accessory material
			"ponyTears.obj", // tears model
			Calc.toFloat(0x7E7E62), // normalized outline color
			"sulphurColors", // hair colors texture
			"clawCursor", // cursor texture
			Calc.toFloat(0x404040), // cursor color
			0, // teeth model scale
			false, // is filly
			"Sulphur", // informal name
			"Beakface", // nick
			"Sulphie", // nick
			"Nimbus", // proper name
			"Bird Breath" // nick
			);
	public static final PonyData YOUNG_SULPHUR = new PonyData(
			"Young Sulphur", // full name
			"sulphurYoung.obj", // character model
			"sulphur.mtl", // character material
			null, // hair model
			null, // hair armature
			"fillyPonyTail.obj", // tail model
			"ponyTail.bvh", // tail armature
			"ponyEye.obj", // pupil model
			"ponyWings.obj", // wing model
			"ponyWings.bvh", // wing armature
			null, // horn model
			null, // accessory model
			null, // accessory material
			"ponyTears.obj", // tears model
			Calc.toFloat(0x7E7E62), // normalized outline color
			"sulphurColors", // hair colors texture
			"clawCursor", // cursor texture
			Calc.toFloat(0x404040), // cursor color
			0, // teeth model scale
			true, // is filly
			"Sulphur", // informal name
			"Fledgling", // nick
			"Sulphie" // nick
			);
	public static final PonyData OXFORD = new PonyData(
			"Oxford Nimbus", // full name
			"oxford.obj", // character model
			"oxford.mtl", // character material
			"oxfordHair.obj", // hair model
			"alexusHair.bvh", // hair armature
			"ponyTail.obj", // tail model
			"ponyTail.bvh", // tail armature
			"ponyEye.obj", // pupil model
			"ponyWings.obj", // wing model
			"ponyWings.bvh", // wing armature
			null, // horn model
			"oxfordAccessories.obj", // accessory model
			null, // accessory material
			"ponyTears.obj", // tears model
			Calc.toFloat(0x7C7A73), // normalized outline color
			"sulphurColors", // hair colors texture
			"hoofCursor", // cursor texture
			null, // cursor color
			1f, // teeth model scale
			false, // is filly
			"Oxford"); // informal name
	public static final PonyData MELINDA = new PonyData(
			"Melinda", // full name
			"melindog.obj", // character model
			"melinda.mtl", // character material
			"melindogHair.obj", // hair model
			"melinda.mtl", // hair material
			"melindogHair.bvh", // hair armature
			"melindaTail.obj", // tail model
			null, // tail material
			"melindaTail.bvh", // tail armature
			"ponyEye.obj", // pupil model
			"melinda.mtl", // pupil material
			null, // wing model
			null, // wing material
			null, // wing armature
			"melindaHorn.obj", // horn model
			null, // horn material
			"melindaBag.obj", // accessory model
			null, // accessory material
			GFX.BLACK, // normalized outline color
			0, // teeth model scale
			false // is filly
			);
	@ShallowSerializer.Comment("Full name.")
	public String name;
	@ShallowSerializer.Comment("Nicknames for this character. The order should resemble the following:\n"
			+" 1. Informal name. May be the same as the full name.\n"
			+" 2. Sarcastic, funny or mean-spirited nickname.\n"
			+" 3. Affectionate or chummy nickname.\n"
			+" ...Miscellaneous other nicknames, such as shorthands.\n"
			+" All elements are optional.")
	public String[] nicknames;
	public String model, hairModel, tailModel, pupilModel, tearModel, wingModel, hornModel, accessoryModel;
	public String modelMTL, accessoryMTL;
	public String hairArmature, tailArmature, wingArmature;
	@ShallowSerializer.Comment("Normalized RGBA color used for character outline.")
	public float[] outline;
	@ShallowSerializer.Comment("Optional gradient texture representing the character.")
	public String hairColorTexture;
	@ShallowSerializer.Comment("Cursor texture name.")
	public String cursorSprite;
	@ShallowSerializer.Comment("Cursor texture RGBA color.")
	public float[] cursorColor;
	public float teethModelScale;
	@ShallowSerializer.Comment("Whether to apply the young character modifiers to the armature(smaller, stubbier body).")
	public boolean isFilly;
	@ShallowSerializer.Comment("Whether to use derp eyes.")
	public boolean derp = false;
	/**
	 * Default RGBA magic color; like derp, no constructor sets it.
	 */
	public float[] magicColor = {1f,.25f,.125f,1f};
	/** Loads .ponydata files from the character data directory into OwgEnums. */
	static {
		File dir = new File("res/characterData");
		if (dir.exists() && dir.isDirectory())
			readDir(dir,".ponydata",PonyData.class,true);
	}
	private PonyData(){}
	/**
	 * Delegates to the short constructor, adding the tears model "ponyTears.obj", the "hoofCursor"
	 * cursor, no hair colors texture and a cursor color derived from the outline.
	 */
	private PonyData(String name,String model,String modelMTL,String hairmodel,String hairMTL,String hairArmature,
			String tailmodel,String tailMTL,String tailArmature,String pmodel,String pMTL,String wmodel,String wMTL,String warmature,String hmodel,String hMTL,String acmodel,String acMTL,float[] outlineColor,float teethModelScale,boolean filly,String... nicknames){
		this(name,model,modelMTL,hairmodel,hairArmature,tailmodel,tailArmature,pmodel,wmodel,warmature,hmodel,acmodel,acMTL,
				"ponyTears.obj",outlineColor,null,"hoofCursor",null, teethModelScale, filly, nicknames);
	}
	private PonyData(String name,String model,String modelMTL,String hairModel,String hairArmature,String tailModel,String tailArmature,
			String pupilModel,String wingModel,String wingArmature,String hornModel,String accModel,String accMTL,
			String tearModel,float[] outlineColor,String hairColors,String cursor,float[] cursorColor,float teethModelScale,boolean filly,String... nicknames){
		
		this.name = name;
		this.nicknames = nicknames;
		this.model = model;
		this.tearModel = tearModel;
		this.hairModel = hairModel;
		this.tailModel = tailModel;
		this.pupilModel = pupilModel;
		this.wingModel = wingModel;
		this.hornModel = hornModel;
		this.accessoryModel = accModel;
		this.modelMTL = modelMTL;
		this.accessoryMTL = accMTL;
		this.hairArmature = hairArmature;
		this.tailArmature = tailArmature;
		this.wingArmature = wingArmature;
		this.outline = outlineColor;
		this.hairColorTexture = hairColors;
		this.cursorSprite = cursor;
		// With no cursor color given, the outline color passed through Calc.multiply with factor 2
		// is used instead, so the outline must be set in that case.
		this.cursorColor = cursorColor==null?Calc.multiply(outlineColor,2):cursorColor;
		this.teethModelScale = teethModelScale;
		this.isFilly = filly;
	}
	/**
	 * Counts consecutively numbered bones Tail0, Tail1, ... and stops at the first gap. Bones
	 * Tail0 to Tail4 give 5, but with Tail2 missing the count is 2. Returns 0 when there is no
	 * tail armature.
	 */
	public int getTailLength(){
		if (tailArmature==null)
			return 0;
		int n=0;
		while (Armature.get(tailArmature).getBone("Tail"+n)!=null) n++;
		return n;
	}
	/**
	 * Same counting as getTailLength, for bones Hair0, Hair1, ...; returns 0 when there is no hair
	 * armature.
	 */
	public int getBHairLength(){
		if (hairArmature==null)
			return 0;
		int n=0;
		while (Armature.get(hairArmature).getBone("Hair"+n)!=null) n++;
		return n;
	}
	/**
	 * Same counting for bones FHair0, FHair1, ..., which are kept apart from the Hair chain in the
	 * same armature.
	 */
	public int getFHairLength(){
		if (hairArmature==null)
			return 0;
		int n=0;
		while (Armature.get(hairArmature).getBone("FHair"+n)!=null) n++;
		return n;
	}
	/**
	 * Lazily built cache of getAllNames. It is derived state, so it is marked transient.
	 */
	private transient List<String> allNames;
	/**
	 * Returns the full name first, then the nicknames in their order. Null nicknames are logged
	 * and skipped, and the nicknames array itself must not be null. The list is built once and
	 * cannot be modified, so later changes to name or nicknames don't show in it.
	 */
	public List<String> getAllNames(){
		if (allNames==null){
			// Only checked when assertions are enabled; otherwise a null name goes into the list.
			assert name!=null:"ERROR: Name is null for "+this;
			ArrayList<String> tmp = new ArrayList<String>();
			tmp.add(name);
			for (int i=0;i<nicknames.length;i++){
				if (nicknames[i]==null){
					System.err.println("WARNING: Null name at "+i+" for "+this);
					continue;
				}
				tmp.add(nicknames[i]);
			}
			allNames = Collections.unmodifiableList(tmp);
		}
		return allNames;
	}
}
