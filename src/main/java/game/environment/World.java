/*
 * Owns the loaded level as a single permanent entity. It reads a height-map image, pads it and
 * converts it to a short array shared by a grid of HeightMap tiles whose models are built on one
 * thread per tile, and it surrounds the grid with black floor planes. It keeps registries of
 * terrain, height maps, water and sphere collision listeners, and destruction callbacks remove
 * entries as their entities are destroyed. Each step blends fog, ambient light, sun colour and
 * reverb from the current mood toward a priority-chosen next mood. endStep tests every listener
 * against the height-map grid and then against registered terrain, scanning a list or querying an
 * octree once one is built. Ground queries are memoized per step in groundCache, which beginStep
 * clears.
 */
package game.environment;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.Camera;
import game.Entity;
import game.FixedRotateableHPRF;
import game.Overlay;
import game.Player;
import game.Shadows;
import game.SphereEntity;
import game.WorldEditor;

import graphics.BoxBlurFilter;
import graphics.GFX;
import graphics.LightUser;
import graphics.Tex;

import io.IOH;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;

import javax.imageio.ImageIO;

import main.GameStateManager;
import main.Main;
import main.Scene;

import mechanics.AbstractWater;
import mechanics.AbstractWorld;
import mechanics.CaveLinkable;
import mechanics.DestructionListener;
import mechanics.MapData;
import mechanics.MotionAxis;
import mechanics.Octree;
import mechanics.RegisteredTerrain;
import mechanics.ThreePassCollisionListener;
import mechanics.WindManager;
import mechanics.editor.Linkable;
import mechanics.editor.Placeable;

import util.Asserter;
import util.Calc;
import util.Pair;
import util.Triplet;
import util.V3D;

public class World extends Entity implements DestructionListener, LightUser, AbstractWorld{
	/**
	 * Assigned in the constructor, so it refers to the most recently constructed World;
	 * setAmbience and getWorldSize read it instead of this.
	 */
	public static World me;
	/**
	 * Preset moods. Constructor arguments are fog RGBA, fog density, ambient level, reverb time,
	 * reverb volume, sky box image file and icon name; note that AmbienceData takes its arguments
	 * in a different order.
	 */
	public static enum Ambience{
		DAY(new float[]{0.33f,0.65f,0.85f,1f},0.000035f,1f,1f,0.35f,"skyBoxDay.png","iconDay"),
		EVIL(new float[]{0.6f,0.219f,0.018f,1f},0.000035f,0.75f,0.9f,0.3f,"skyBoxEvil.png","iconEvil"),
		NIGHT(new float[]{0.01f,0.012f,0.022f,1f},0.00006f,0.035f,0.8f,0.45f,"skyBoxNight.png","iconNight"),
		DUSK(new float[]{0.59f,0.48f,0.49f,1f},0.000025f,0.75f,1f,0.4f,"skyBoxDusk.png","iconDusk"),
		CAVE(new float[]{0.015f,0.057f,0.124f,1f},0.00025f,0.01f,0.4f,0.85f,"skyBoxCave.png","iconCave");
		public static final Ambience DEFAULT = DUSK;
		private final AmbienceData data;
		final String skyBoxName;
		/**
		 * Holds -1 until getSkyTexture creates the cube map. Enum constants are shared, so each
		 * texture is created once per constant for the life of the process.
		 */
		private transient int skyTexture = -1;
		public final String skyBoxIcon;
		Ambience(float[] fogColor,float fogDensity,float ambience,float reverbTime,float reverbVolume,String skyBoxName,String skyBoxIcon){
			data = new AmbienceData(fogColor,fogDensity,ambience,this,reverbTime,reverbVolume);
			this.skyBoxIcon = skyBoxIcon;
			this.skyBoxName = skyBoxName;
		}
		/**
		 * Returns the preset's own array rather than a copy, so writing into it changes the
		 * preset.
		 */
		public float[] getFogColor(){
			return data.fogColor;
		}
		public float getFogDensity(){
			return data.fogDensity;
		}
		public float getAmbience(){
			return data.ambience;
		}
		public float getReverbTime(){
			return data.reverbTime;
		}
		public float getReverbVolume(){
			return data.reverbVolume;
		}
		/**
		 * Returns an independent copy with its own fog colour array, suitable for use as a moods
		 * key or for editing.
		 */
		public AmbienceData createAmbienceData(){
			return (AmbienceData)data.clone();
		}
		/**
		 * Slices a horizontal-cross sky box image into six square faces of side width/4. Row 1
		 * holds, from left to right, -X, +Z, +X and -Z, while +Y sits above and -Y below column 1.
		 * For a 1024-wide image, size is 256 and +X is read from pixel (512, 256). The buffer
		 * holds size*size*4 bytes, which relies on the raster delivering 4 bytes per pixel.
		 */
		public int getSkyTexture(){
			if(skyTexture==-1){
				GL2 gl = GFX.gl;
				try{
					int[] tmp = new int[1];
			    	gl.glGenTextures(1, tmp,0);
			    	skyTexture = tmp[0];
				    gl.glBindTexture(GL2.GL_TEXTURE_CUBE_MAP, skyTexture);
					gl.glTexParameteri(GL2.GL_TEXTURE_CUBE_MAP,GL2.GL_TEXTURE_MIN_FILTER,GL2.GL_LINEAR);
					gl.glTexParameteri(GL2.GL_TEXTURE_CUBE_MAP,GL2.GL_TEXTURE_MAG_FILTER,GL2.GL_LINEAR);
					gl.glTexParameterf(GL2.GL_TEXTURE_CUBE_MAP,GL2.GL_TEXTURE_WRAP_S,GL2.GL_CLAMP_TO_EDGE);
					gl.glTexParameterf(GL2.GL_TEXTURE_CUBE_MAP,GL2.GL_TEXTURE_WRAP_T,GL2.GL_CLAMP_TO_EDGE);
					gl.glTexParameterf(GL2.GL_TEXTURE_CUBE_MAP,GL2.GL_TEXTURE_WRAP_R,GL2.GL_CLAMP_TO_EDGE);
					// An IOException here is rethrown as a RuntimeException, and the finally block
					// still unbinds the cube map.
					BufferedImage bi = ImageIO.read(new File("res/adHocTextures/"+skyBoxName));
					// Other image types are converted first, because otherwise the raster would
					// not fill the 4-bytes-per-pixel buffer.
					if(bi.getType()!=BufferedImage.TYPE_4BYTE_ABGR){
						System.err.println("Warning: Skybox texture is not 4 byte ABGR: "+skyBoxName+" Found: "+GFX.getBufferedImageTypeString(bi.getType()));
						System.err.print("Repairing(may produce bad skybox)...");
						bi = GFX.make4ByteCopy(bi);
					}
					int internalFormat = GL2.GL_RGBA8;
					int format = GL2.GL_RGBA;
					WritableRaster r = bi.getRaster();
					int size = bi.getWidth()/4;
					byte[] data = new byte[size*size*4];
					ByteBuffer dataBuf = ByteBuffer.wrap(data);
					r.getDataElements(size*2,size*1,size,size,data);
					dataBuf.rewind();
					gl.glTexImage2D(GL2.GL_TEXTURE_CUBE_MAP_POSITIVE_X,0,internalFormat,size,size,0,format,GL2.GL_UNSIGNED_BYTE,dataBuf);
					r.getDataElements(size*0,size*1,size,size,data);
					dataBuf.rewind();
					gl.glTexImage2D(GL2.GL_TEXTURE_CUBE_MAP_NEGATIVE_X,0,internalFormat,size,size,0,format,GL2.GL_UNSIGNED_BYTE,dataBuf);
					r.getDataElements(size*1,size*0,size,size,data);
					dataBuf.rewind();
					gl.glTexImage2D(GL2.GL_TEXTURE_CUBE_MAP_POSITIVE_Y,0,internalFormat,size,size,0,format,GL2.GL_UNSIGNED_BYTE,dataBuf);
					r.getDataElements(size*1,size*2,size,size,data);
					dataBuf.rewind();
					gl.glTexImage2D(GL2.GL_TEXTURE_CUBE_MAP_NEGATIVE_Y,0,internalFormat,size,size,0,format,GL2.GL_UNSIGNED_BYTE,dataBuf);
					r.getDataElements(size*1,size*1,size,size,data);
					dataBuf.rewind();
					gl.glTexImage2D(GL2.GL_TEXTURE_CUBE_MAP_POSITIVE_Z,0,internalFormat,size,size,0,format,GL2.GL_UNSIGNED_BYTE,dataBuf);
					r.getDataElements(size*3,size*1,size,size,data);
					dataBuf.rewind();
					gl.glTexImage2D(GL2.GL_TEXTURE_CUBE_MAP_NEGATIVE_Z,0,internalFormat,size,size,0,format,GL2.GL_UNSIGNED_BYTE,dataBuf);
					// Each face reuses the same byte array; rewind resets the wrapping buffer's
					// position before each upload.
					bi.flush();
				}catch(IOException e){
					throw new RuntimeException("Failed to load skybox texture!",e);
				}finally{
					gl.glBindTexture(GL2.GL_TEXTURE_CUBE_MAP, 0);
				}
			}
			return skyTexture;
		}
	}
	/**
	 * Mutable mood record that is used as a key in moods. equals and hashCode depend on every
	 * field, so changing a field of an instance that is already a key stops moods.get from finding
	 * it.
	 */
	public static class AmbienceData{
		public float[] fogColor;
		public float fogDensity;
		public Ambience type;
		public float ambience;
		public float reverbTime;
		public float reverbVolume;
		public AmbienceData(float[] fogColor,float fogDensity,float ambience,Ambience type,float reverbTime,float reverbVolume){
			this.fogColor = fogColor;
			this.fogDensity = fogDensity;
			this.ambience = ambience;
			this.type = type;
			this.reverbTime = reverbTime;
			this.reverbVolume = reverbVolume;
		}
		public boolean equals(Object obj){
			if(!(obj instanceof AmbienceData)){
				return false;
			}
			AmbienceData amb = (AmbienceData)obj;
			if(Arrays.equals(fogColor, amb.fogColor)&&fogDensity==amb.fogDensity&&ambience==amb.ambience&&type==amb.type&&reverbTime==amb.reverbTime&&reverbVolume==amb.reverbVolume){
				return true;
			}
			return false;
		}
		public int hashCode(){
			// Built from the same fields that equals compares, so equal instances get equal
			// hashes; the float products are truncated to int.
			return (int)(type.ordinal()*16000+fogDensity*1000+ambience*2000+reverbTime*4000+reverbVolume*8000+Arrays.hashCode(fogColor));
		}
		public AmbienceData clone(){
			return new AmbienceData(fogColor.clone(),fogDensity,ambience,type,reverbTime,reverbVolume);
		}
		public String toString(){
			return type.toString()+" fc="+Arrays.toString(fogColor)+" fd="+fogDensity+" a="+ambience+" rt="+reverbTime+" rv="+reverbVolume;
		}
	}
	public MapData currentMap = new MapData();
	
	public Water worldWater;
	public WindManager windManager;
	private Shadows shadowManager;
	/**
	 * Maps each requested mood to its priorities, which addMood keeps sorted in descending order,
	 * so the same mood can be requested several times. An entry is dropped once its list empties.
	 * Insertion order matters because getMaxPriorityMood lets later entries win ties.
	 */
	private LinkedHashMap<AmbienceData,LinkedList<Float>> moods = new LinkedHashMap<AmbienceData,LinkedList<Float>>();
	private AmbienceData currentMood = Ambience.DEFAULT.createAmbienceData();
	/**
	 * Blend progress from 0 to 1 of the transition from currentMood to nextMood; it is only
	 * meaningful while nextMood is non-null.
	 */
	private float moodProg = 0;
	/**
	 * Null when no transition is running; most mood getters test this to choose between a plain
	 * value and a blended one.
	 */
	private AmbienceData nextMood = null;
	
	
	/**
	 * Tiles indexed [x][y] with tile [0][0] at the map's north-west corner. The array is null when
	 * the map has no image file, and test2, getMapTexGen, getNorthWest and isInDetailRange all
	 * check for that.
	 */
	private HeightMap[][] detailGridBase;
	private Entity swPlane,nwPlane,sePlane,nePlane;
	
	/**
	 * Memo of getGround results for the current step; beginStep, addTerrain and removeTerrain
	 * clear it.
	 */
	public HashMap<V3D,Double> groundCache;
	
	
	/**
	 * Each pair holds a source and the section bits that setSectionMask always ORs in until
	 * removeForcedSectionMask drops that source.
	 */
	private ArrayList<Pair<CaveLinkable, Long>> forcedSectionMasks = new ArrayList<Pair<CaveLinkable, Long>>();
	
	/**
	 * Four RGB triples (12 bytes) that genTerrainTexture uploads as a 4-texel 1D texture when 3D
	 * textures are disabled.
	 */
	public static final byte[] terrainColorBytes = new byte[]{
		(byte) 219,(byte) 207,123,
		60,94,32,
		110,(byte) 135,126,
		(byte) 232,(byte) 243,(byte) 252
	};
	public static Tex terrainTexture;
	public static Tex caveTexture;
	
	static{
		int i = -1;
		terrainColorBytes[++i] = (byte) 219;
		terrainColorBytes[++i] = (byte) 207;
		terrainColorBytes[++i] = 123;
		terrainColorBytes[++i] = 60;
		terrainColorBytes[++i] = 94;
		terrainColorBytes[++i] = 32;
		terrainColorBytes[++i] = 110;
		terrainColorBytes[++i] = (byte) 135;
		terrainColorBytes[++i] = 126;
		terrainColorBytes[++i] = (byte) 232;
		terrainColorBytes[++i] = (byte) 243;
		terrainColorBytes[++i] = (byte) 252;
	}
	/**
	 * Light index requested in the constructor; unassignLight sets it back to -1 when GFX takes
	 * the light away.
	 */
	public int sunLight = -1;
	/**
	 * Scratch vector that getGround reuses for every terrain query instead of allocating one per
	 * call.
	 */
	private V3D c0 = new V3D();
	private ArrayList<SphereEntity> collisionListeners = new ArrayList<SphereEntity>();
	private ArrayList<SphereEntity> threePassListeners = new ArrayList<SphereEntity>();
	/**
	 * Cached snapshot of collisionListeners; null marks it stale, and getCollisionListeners
	 * rebuilds it lazily.
	 */
	private SphereEntity[] collisionListenersArray = new SphereEntity[0];
	private SphereEntity[] threePassListenersArray = new SphereEntity[0];
	/**
	 * Every registered terrain; mapList holds the HeightMap subset and octree, once built, indexes
	 * the same entries.
	 */
	private ArrayList<RegisteredTerrain> terrainList; //terrain or maps
	private ArrayList<HeightMap> mapList;
	private ArrayList<AbstractWater> waterList;
	/**
	 * Null until buildOctree and again after destroyOctree; while null, collision and ground
	 * queries scan terrainList linearly.
	 */
	private Octree<RegisteredTerrain> octree;
	/**
	 * Needs a current GL context in GFX.gl, because it creates textures, a light and fog state.
	 * The first addMood registers a copy of the default preset, which equals currentMood, so
	 * changeMood starts no transition and nextMood stays null.
	 */
	public World(V3D pos){
		super(pos,2147418111);
		isPermanent = true;
		me = this;
		visible = false;
		addMood(Ambience.DEFAULT.createAmbienceData(),0);
		groundCache = new HashMap<V3D,Double>();
		this.genTerrainTexture();
		this.genCaveTexture();
		// Creates every sky box cube map now; because getSkyTexture caches, later mood switches
		// only return the stored id.
		for(Ambience a: Ambience.values()){
			a.getSkyTexture();
		}
		sunLight = GFX.requestLight(this,1,0);
		GFX.setLightAttenuation(sunLight, this,1,0,0);
		// In GL_EXP mode only the density set by setAmbience shapes the fog; start and end are
		// used by linear fog.
		GFX.gl.glFogi(GL2.GL_FOG_MODE,GL2.GL_EXP);
		GFX.gl.glHint(GL2.GL_FOG_HINT,GL2.GL_NICEST);
		GFX.gl.glFogf(GL2.GL_FOG_START,256);
		GFX.gl.glFogf(GL2.GL_FOG_END,Camera.zFar);
		GFX.gl.glEnable(GL2.GL_FOG);
		// Must follow addMood and the sunLight request, because it reads the moods and colours the
		// sun light.
		setAmbience();
		// The lists must exist before rebuildHeightMaps and setWaterZ create tiles and water.
		terrainList = new ArrayList<RegisteredTerrain>();
		mapList = new ArrayList<HeightMap>();
		waterList = new ArrayList<AbstractWater>();
		rebuildHeightMaps(currentMap,false);
		setWaterZ(currentMap.waterZ,false);
		windManager = new WindManager();
		shadowManager = new Shadows();
	}
	/**
	 * Pushes the current blend to GFX, audio and GL fog. During a transition the sun colour is 0.8
	 * times the blended ambience; for example, halfway from ambience 0.75 to 0.035 the level is
	 * 0.3925 and each sun channel is 0.314. With no transition the ambient level comes from
	 * currentMood and the sun colour from GFX.ambientMultiplier.
	 */
	private void setAmbience(){
		if(nextMood!=null){
			float ambienceLevel = getAmbienceLevel();
			GFX.setAmbientLighting(ambienceLevel);
			GFX.setLightColor(me.sunLight,me,new float[]{0.8f*ambienceLevel,0.8f*ambienceLevel,0.8f*ambienceLevel});
		}else{
			GFX.setAmbientLighting(currentMood.ambience);
			GFX.setLightColor(me.sunLight,me,new float[]{0.8f*GFX.ambientMultiplier,0.8f*GFX.ambientMultiplier,0.8f*GFX.ambientMultiplier});
		}
		Audio.instance.setReverb(getReverbTime(), getReverbVolume());
		GFX.gl.glFogf(GL2.GL_FOG_DENSITY, getFogDensity());
		GFX.gl.glFogfv(GL2.GL_FOG_COLOR,getFogColor(),0);
	}
	/**
	 * Builds the terrain texture on one of two paths. With 3D textures, four 256x256 RGB images
	 * fill one buffer of 256*256*4*3 = 786432 bytes in layer order, and the buffer is rewound
	 * before upload. Otherwise it uploads the 4-texel 1D table. h and d are 0 for the 1D case and
	 * are stored that way in the Tex.
	 */
	private void genTerrainTexture(){
		GL2 gl = GFX.gl;
		int[] in = new int[1];
		gl.glGenTextures(1, in,0);
		int texture3DTarget = Main.gfxSettings.use3DTextures ? GL2.GL_TEXTURE_3D : GL2.GL_TEXTURE_1D;
		gl.glBindTexture(texture3DTarget, in[0]);
		gl.glTexParameteri(texture3DTarget,GL2.GL_TEXTURE_MIN_FILTER,GL2.GL_LINEAR);
		gl.glTexParameteri(texture3DTarget,GL2.GL_TEXTURE_MAG_FILTER,GL2.GL_LINEAR);
		// S repeats across the 3D layers but clamps on the 1D strip; R, which selects the layer,
		// clamps so the first and last layers do not blend with each other.
		gl.glTexParameterf(texture3DTarget,GL2.GL_TEXTURE_WRAP_S,Main.gfxSettings.use3DTextures ? GL2.GL_REPEAT : GL2.GL_CLAMP_TO_EDGE);
		int w,h,d;
		if(Main.gfxSettings.use3DTextures){
			w = 256;
			h = 256;
			d = 4;
			gl.glTexParameterf(texture3DTarget,GL2.GL_TEXTURE_WRAP_T,GL2.GL_REPEAT);
			gl.glTexParameterf(texture3DTarget,GL2.GL_TEXTURE_WRAP_R,GL2.GL_CLAMP_TO_EDGE);
			ByteBuffer buf = ByteBuffer.allocate(w*h*d*3);
			GFX.imageToByteBufferRGB("res/adHocTextures/level0.png", buf);
			GFX.imageToByteBufferRGB("res/adHocTextures/level1.png", buf);
			GFX.imageToByteBufferRGB("res/adHocTextures/level2.png", buf);
			GFX.imageToByteBufferRGB("res/adHocTextures/level3.png", buf);
			buf.rewind();
			gl.glTexImage3D(GL2.GL_TEXTURE_3D,0,GL2.GL_RGB8,w,h,d,0,GL2.GL_RGB,GL2.GL_UNSIGNED_BYTE,buf);
		}else{
			w = 4;
			h = 0;
			d = 0;
			ByteBuffer buf = ByteBuffer.wrap(terrainColorBytes);
			gl.glTexImage1D(GL2.GL_TEXTURE_1D,0,GL2.GL_RGB8,w,0,GL2.GL_RGB,GL2.GL_UNSIGNED_BYTE,buf);
		}
		gl.glBindTexture(texture3DTarget,0);
		terrainTexture = new Tex("Terrain Texture",in,texture3DTarget,w,h,d);
	}
	/**
	 * Same scheme as genTerrainTexture with five layers: layer 0 is the same level0 image the
	 * terrain uses, followed by four cave images. The 1D fallback has 5 RGB texels (15 bytes), and
	 * its first triple equals the first triple of terrainColorBytes.
	 */
	private void genCaveTexture(){
		GL2 gl = GFX.gl;
		int[] in = new int[1];
		gl.glGenTextures(1, in,0);
		int texture3DTarget = Main.gfxSettings.use3DTextures ? GL2.GL_TEXTURE_3D : GL2.GL_TEXTURE_1D;
		gl.glBindTexture(texture3DTarget, in[0]);
		gl.glTexParameteri(texture3DTarget,GL2.GL_TEXTURE_MIN_FILTER,GL2.GL_LINEAR);
		gl.glTexParameteri(texture3DTarget,GL2.GL_TEXTURE_MAG_FILTER,GL2.GL_LINEAR);
		gl.glTexParameterf(texture3DTarget,GL2.GL_TEXTURE_WRAP_S,Main.gfxSettings.use3DTextures ? GL2.GL_REPEAT : GL2.GL_CLAMP_TO_EDGE);
		int w,h,d;
		if(Main.gfxSettings.use3DTextures){
			w = 256;
			h = 256;
			d = 5;
			gl.glTexParameterf(texture3DTarget,GL2.GL_TEXTURE_WRAP_T,GL2.GL_REPEAT);
			gl.glTexParameterf(texture3DTarget,GL2.GL_TEXTURE_WRAP_R,GL2.GL_CLAMP_TO_EDGE);
			ByteBuffer buf = ByteBuffer.allocate(w*h*d*3);
			GFX.imageToByteBufferRGB("res/adHocTextures/level0.png", buf);
			GFX.imageToByteBufferRGB("res/adHocTextures/cave0.png", buf);
			GFX.imageToByteBufferRGB("res/adHocTextures/cave1.png", buf);
			GFX.imageToByteBufferRGB("res/adHocTextures/cave2.png", buf);
			GFX.imageToByteBufferRGB("res/adHocTextures/cave3.png", buf);
			buf.rewind();
			gl.glTexImage3D(GL2.GL_TEXTURE_3D,0,GL2.GL_RGB8,w,h,d,0,GL2.GL_RGB,GL2.GL_UNSIGNED_BYTE,buf);
		}else{
			w = 5;
			h = 0;
			d = 0;
			byte[] bytes = new byte[15];
			int i = -1;
			bytes[++i] = (byte) 219;
			bytes[++i] = (byte) 207;
			bytes[++i] = 123;
			bytes[++i] = 65;
			bytes[++i] = 104;
			bytes[++i] = 114;
			bytes[++i] = 52;
			bytes[++i] = 91;
			bytes[++i] = 103;
			bytes[++i] = 56;
			bytes[++i] = 93;
			bytes[++i] = 109;
			bytes[++i] = 52;
			bytes[++i] = 76;
			bytes[++i] = 84;
			ByteBuffer buf = ByteBuffer.wrap(bytes);
			gl.glTexImage1D(GL2.GL_TEXTURE_1D,0,GL2.GL_RGB8,w,0,GL2.GL_RGB,GL2.GL_UNSIGNED_BYTE,buf);
		}
		gl.glBindTexture(texture3DTarget,0);
		caveTexture = new Tex("Cave Texture",in,texture3DTarget,w,h,d);
	}
	/**
	 * Tries replaceHeightMaps first, which updates the existing tiles in place and sets currentMap
	 * itself. Only when that refuses does it destroy the old tiles, read the image and spawn a new
	 * grid. A null file name leaves the grid null and gives a single VolZPlane floor. An
	 * unreadable file throws here, although replaceHeightMaps may already have nulled the name.
	 * The editor is told of the new data on both paths.
	 */
	public void rebuildHeightMaps(MapData data,boolean asLoadingMap){
		if(asLoadingMap){
			GameStateManager.loadingScreen(0.15,"Spawning Heightmaps",true);
		}
		if(!me.replaceHeightMaps(detailGridBase,data)){
			this.currentMap = data;
			
			if(detailGridBase!=null){
				for(int j = 0; j < detailGridBase.length; ++j){
					for(int i = 0; i < detailGridBase[j].length; ++i){
						detailGridBase[j][i].destroy();
					}
				}
			}
			detailGridBase = null;
			MapData d = currentMap;
			String fname = d.mapFileName;
			BufferedImage image = null;

			if(fname!=null){
				try{
					image = ImageIO.read(new File("res/maps/"+fname));
				}catch(IOException e){
					throw new RuntimeException("Missing or corrupt height map: "+fname);
				}
				detailGridBase = spawnHeightMaps(d,image,asLoadingMap);
			}else{
				System.out.println("Heightmap file is null!");
			}
			rebuildStaticFloor(d,image);
		}
		if(WorldEditor.me!=null&&WorldEditor.me.isEditingEnabled()){
			WorldEditor.me.mapDataChanged(data);
		}
	}
	
	/**
	 * Pads the image to fit the grid, converts it once to a short array that every tile shares,
	 * then creates each tile over its pixel window. Each tile spans pw+1 by ph+1 pixels, so
	 * neighbours share a border row or column: with a padded width of 1025 and 4 parts, pw is 256
	 * and tile 1 covers pixels 256 to 512, the first column of tile 2. Returns only after every
	 * model thread has been joined.
	 */
	public HeightMap[][] spawnHeightMaps(MapData d,BufferedImage image,boolean asLoadingMap){
		V3D position = d.northWest;
		int xParts = MapData.getGridSize(image.getWidth(), d.xScale);
		int yParts = MapData.getGridSize(image.getHeight(), d.yScale);
		float xScale = d.xScale, yScale = d.yScale, zScale = d.zScale;
		int hTexPeriod = d.hTexPeriod; 
		int vTexPeriod = d.vTexPeriod;
		long ref = System.currentTimeMillis();
		System.out.println("Spawning new height maps... ");
		
		final HeightMap[][] result = new HeightMap[xParts][yParts];
		Thread[][] threads = new Thread[xParts][yParts];
		image = imageFormat(image,xParts,yParts);
		final int w = image.getWidth();
		final int h = image.getHeight();
		final short[] threadImage;
		// Reads currentMap rather than d; rebuildHeightMaps assigns currentMap = data before
		// calling, so both name the same map there.
		if(currentMap.blurMap==MapData.Blur.BLUR_3X3){
			threadImage = asShortARGBBlur3(image);
		}else if(currentMap.blurMap==MapData.Blur.BLUR_5X5){
			threadImage = asShortARGBBlur5(image);
		}else{
			threadImage = asShortARGB(image,1);
		}
		final int pw = (w-1)/xParts;
		final int ph = (h-1)/yParts;
		for(int y = 0; y < yParts; ++y){
			for(int x = 0; x < xParts; ++x){
				final int tx = x, ty = y;
				
				result[tx][ty] = 
					new HeightMap(
						position
							.clone()
							.add(
								tx*pw*xScale,
								ty*ph*yScale,
								0
							),
						false,//make+add models at different times!
						threadImage,w,h,
						tx*pw,ty*ph,pw+1,ph+1,
						HeightMap.getUUID(d,tx,ty),xScale,yScale,zScale,
						hTexPeriod,vTexPeriod	
					);
				// Tiles start in section bit 1, the same bit findVisibleSectionsFromSurface starts
				// its mask with.
				result[tx][ty].setSectionMask(1);
				// models are generated in parallel, one thread per grid cell
				threads[x][y] = new Thread(){
					// Each thread only calls genModels on its own tile, but all of them read the
					// shared threadImage array.
					public void run(){
						result[tx][ty].genModels();
					}
				};
				threads[x][y].start();
			}
		}
		
		for(int y = 0; y < yParts; ++y){
			for(int x = 0; x < xParts; ++x){
				// Progress goes from 0.15 to just under 0.30 as joins complete in row order; for a
				// 4x4 grid each join adds about 0.0094.
				if(asLoadingMap)
					GameStateManager.loadingScreen(0.15+0.15*(y*xParts+x)/(xParts*yParts),"Spawning Heightmaps",false);
				try{
					// An interrupted join is logged and skipped, so that tile's model thread may
					// still be running when the grid is returned.
					threads[x][y].join();
				}catch(InterruptedException e){
					System.err.println("Error: Who cares");
				}
				System.gc();
			}
		}
		System.out.println("Height maps successfully spawned: "+currentMap.name+"("+(System.currentTimeMillis()-ref)+"ms)");
		return result;
	}
	/**
	 * Scales the height channel by 25 before two radius-2 alphaBlur passes that ping-pong between
	 * a and b, ending in a. A height byte of 255 becomes 6375, which stays below Short.MAX_VALUE
	 * (32767).
	 */
	protected static short[] asShortARGBBlur5(BufferedImage img4Byte){
		int w = img4Byte.getWidth();
		int h = img4Byte.getHeight();
		short[] a = asShortARGB(img4Byte,25);
		short[] b = new short[a.length];
		BoxBlurFilter.alphaBlur(a,b,w,h,2);
		BoxBlurFilter.alphaBlur(b,a,w,h,2);
		return a;
	}
	/**
	 * Radius-1 variant with a factor of 9, so the largest height value before blurring is 255*9 =
	 * 2295.
	 */
	protected static short[] asShortARGBBlur3(BufferedImage img4Byte){
		int w = img4Byte.getWidth();
		int h = img4Byte.getHeight();
		short[] a = asShortARGB(img4Byte,9);
		short[] b = new short[a.length];
		BoxBlurFilter.alphaBlur(a,b,w,h,1);
		BoxBlurFilter.alphaBlur(b,a,w,h,1);
		return a;
	}
	/**
	 * Expands each 4-byte pixel into 4 shorts. Byte 3 goes to slot 0 unscaled, byte 0 goes to slot
	 * 1 multiplied by heightMultiplier, and bytes 1 and 2 go to slots 2 and 3 multiplied by 257,
	 * so 255 becomes 65535, which is stored as -1 in the signed short.
	 */
	protected static short[] asShortARGB(BufferedImage img4Byte,int heightMultiplier){
		byte[] byteSubImage = new byte[img4Byte.getHeight()*img4Byte.getWidth()*4];
		img4Byte.getRaster().getDataElements(0,0,img4Byte.getWidth(),img4Byte.getHeight(),byteSubImage);
		short[] subImage = new short[byteSubImage.length];
		for(int i = 0; i < subImage.length; i+=4){
			subImage[i + 0] = (short) (byteSubImage[i + 3]&0xFF);
			subImage[i + 1] = (short) ((byteSubImage[i + 0]&0xFF)*heightMultiplier);
			subImage[i + 2] = (short) ((byteSubImage[i + 1]&0xFF)*257);
			subImage[i + 3] = (short) ((byteSubImage[i + 2]&0xFF)*257);
		}
		return subImage;
	}
	/**
	 * Makes width-1 divisible by xParts with each part a multiple of skip = 2^heightMapSkipPower,
	 * and does the same for height. Example: width 1000, 4 parts, skip 8 gives 999 % 4 != 0, so w
	 * = 4*250+1 = 1001; 250 % 8 != 0, so a = 32 and w = 4*256+1 = 1025. Images that are padded or
	 * not 4-byte ABGR are copied with black padding on the right and bottom.
	 */
	private static BufferedImage imageFormat(BufferedImage image,int xParts,int yParts){
		int skip = 1<<Main.gfxSettings.heightMapSkipPower;
		int w = image.getWidth();
		int h = image.getHeight();
		boolean redefine = image.getType()!=BufferedImage.TYPE_4BYTE_ABGR;

		if((w-1)%xParts==0&&((w-1)/xParts)%skip==0){
			System.out.println("Image width checks out OK: "+image.getWidth()+", xParts: "+xParts+", skip: "+skip);
		}else{
			w = xParts*((w-1)/xParts+1)+1;
			int smallWMO = (w-1)/xParts;
			if(smallWMO%skip!=0){
				int a = smallWMO/skip+1;
				w = xParts*(skip*a)+1;
			}
			redefine = true;
			System.out.println("Invalid image width for grid of heightmaps: "+image.getWidth()+" with xParts: "+xParts+", skip: "+skip+". Padding, new width is: "+w+"... ");
		}
		if((h-1)%yParts==0&&((h-1)/yParts)%skip==0){
			System.out.println("Image height checks out OK: "+image.getHeight()+", yParts: "+yParts+", skip: "+skip);
		}else{
			h = yParts*((h-1)/yParts+1)+1;
			int smallHMO = (h-1)/yParts;
			if(smallHMO%skip!=0){
				int a = smallHMO/skip+1;
				h = yParts*(skip*a)+1;
			}
			redefine = true;
			System.out.println("Invalid image height for grid of heightmaps: "+image.getHeight()+" with yParts: "+yParts+", skip: "+skip+". Padding, new height is: "+h+"... ");
		}
		
		if(redefine){
			
			image = GFX.makePadded4ByteCopy(image, w, h, 0, 0, Color.BLACK);
		}
		return image;
	}
	/**
	 * Reuses the existing tiles only when the grid dimensions and the padded image size match, and
	 * it checks all of these before changing anything. currentMap is replaced only after the
	 * checks pass. A read failure sets the caller's d.mapFileName to null, which also steers
	 * rebuildHeightMaps onto the no-image path.
	 */
	private boolean replaceHeightMaps(HeightMap[][] maps,MapData d){
		System.out.println("Attempting to change height map data... ");
		BufferedImage image = null;

		if(d.mapFileName!=null)
			try{
				image = ImageIO.read(new File("res/maps/"+d.mapFileName));
			}catch(IOException e){
				System.out.println("Missing or corrupt height map: "+d.mapFileName+", using null.");
				d.mapFileName = null;
			}

		if(d.mapFileName==null){
			System.out.println("New map file is null. Needs rebuild.");
			return false;
		}
		// A map without tiles can never be updated in place, even when the new image is valid.
		if(detailGridBase==null){
			System.out.println("Old map file is null. Needs rebuild.");
			return false;
		}
		int xParts = MapData.getGridSize(image.getWidth(), d.xScale);
		int yParts = MapData.getGridSize(image.getHeight(), d.yScale);
		if(xParts!=maps.length){
			System.out.println("Different grid width, needs rebuild.");
			return false;
		}
		
		image = imageFormat(image,xParts,yParts);
		final int w = image.getWidth();
		final int h = image.getHeight();
		final short[] threadImage;
		if(d.blurMap==MapData.Blur.BLUR_3X3){
			threadImage = asShortARGBBlur3(image);
		}else if(d.blurMap==MapData.Blur.BLUR_5X5){
			threadImage = asShortARGBBlur5(image);
		}else{
			threadImage = asShortARGB(image,1);
		}
		final int pw = (w-1)/xParts;
		final int ph = (h-1)/yParts;
		
		for(int y = 0; y < yParts; ++y){
			// Tests the same value for every row; it sits inside the loop but does not depend on
			// y.
			if(maps[0].length!=yParts){
				System.out.println("Different grid height, needs rebuild.");
				return false;
			}
			for(int x = 0; x < xParts; ++x){
				if(maps[x][y].fullWidth!=w||maps[x][y].fullHeight!=h){
					System.out.println("Different heightmap image size, needs rebuild.");
					return false;
				}
			}
		}
		currentMap = d;
		for(int y = 0; y < yParts; ++y){
			for(int x = 0; x < xParts; ++x){
				// Positions are recomputed from the new north-west corner using the same pw-pixel
				// spacing as spawnHeightMaps.
				maps[x][y].pos.set(d.northWest).add(pw*x*d.xScale,ph*y*d.yScale,0);
				maps[x][y].xScale = d.xScale;
				maps[x][y].yScale = d.yScale;
				maps[x][y].zScale = d.zScale;
				maps[x][y].hTexPeriod = d.hTexPeriod;
				maps[x][y].vTexPeriod = d.vTexPeriod;
				maps[x][y].replaceData(threadImage,w,h,HeightMap.getUUID(d,x,y));
			}
		}
		rebuildStaticFloor(d,image);
		System.out.println("Heightmap data successfully replaced: "+currentMap.name);
		return true;
	}
	/**
	 * Replaces the floor planes around the map. With an image, four planes of scale r =
	 * Camera.zFar/2 are placed at offsets of ±r from the map's corners and edges, using the
	 * image's pixel extents times the scales. Without an image there is one VolZPlane at the
	 * north-west corner, and the other three fields are set to null so setNorthWest skips them.
	 */
	private void rebuildStaticFloor(MapData d,BufferedImage image){
		if(swPlane!=null){
			swPlane.destroy();
		}
		if(sePlane!=null){
			sePlane.destroy();
		}
		if(nwPlane!=null){
			nwPlane.destroy();
		}
		if(nePlane!=null){
			nePlane.destroy();
		}
		float r = Camera.zFar/2;
		if(image!=null){
			swPlane = new FixedRotateableHPRF(
				d.northWest.clone().add(-r,r,0),
				GFX.unitSquareTesselated32.getName(),
				r,//scale
				null,//tex
				0,
				GFX.BLACK
			);
			sePlane = new FixedRotateableHPRF(
				d.northWest.clone().add(r,r+(image.getHeight()-1)*d.yScale,0),
				GFX.unitSquareTesselated32.getName(),
				r,//scale
				null,//tex
				0,
				GFX.BLACK
			);
			nePlane = new FixedRotateableHPRF(
				d.northWest.clone().add(r+(image.getWidth()-1)*d.xScale,(image.getHeight()-1)*d.yScale-r,0),
				GFX.unitSquareTesselated32.getName(),
				r,//scale
				null,//tex
				0,
				GFX.BLACK
			);
			nwPlane = new FixedRotateableHPRF(
				d.northWest.clone().add((image.getWidth()-1)*d.xScale-r,-r,0),
				GFX.unitSquareTesselated32.getName(),
				r,//scale
				null,//tex
				0,
				GFX.BLACK
			);
			swPlane.setDepth(2147418109);
			nwPlane.setDepth(2147418109);
			sePlane.setDepth(2147418109);
			nePlane.setDepth(2147418109);
		}else{
			swPlane = new VolZPlane(
					d.northWest.clone(),
					GFX.unitSquareTesselated32.getName(),
					0,
					r,r,
					(byte)1,
					GFX.BLACK,
					null,
					MotionAxis.NONE,
					false
					);
			swPlane.setDepth(2147418109);
			sePlane = nwPlane = nePlane = null;
		}
	}
	/**
	 * Clearing here means each distinct query position is computed at most once per step, and a
	 * new step never reuses last step's heights.
	 */
	public void beginStep(){
		groundCache.clear();
	}
	/**
	 * Advances a running mood transition by 1/60, so a transition finishes after 60 steps. Bloom
	 * follows the blended ambience: ambience 1 gives 0.2 and ambience 0.035 gives about 0.49. When
	 * the player's druggedness is positive, a pulse of f*(0.5±0.25) is added, with f clamped to
	 * druggedness/300 in [0,1].
	 */
	public void step(){
		super.step();
		if(nextMood!=null){
			moodProg += 1f/60;//transition takes 60 steps
			if(moodProg>=1){
				moodProg = 0f;
				currentMood = nextMood;
				nextMood = null;
			}
			setAmbience();//must be after mood reset!
		}
		Overlay.me.bloomAlpha = 0.5f*(1F-0.6f*getAmbienceLevel());
		if(Player.me.druggedness>0){
			float f = Calc.limit((float)Player.me.druggedness/300f,0,1);
			float s = 0.25f*Calc.fastSin(Scene.currentStep/30f);
			Overlay.me.bloomAlpha += f*(0.5f+s);
		}
	}
	/**
	 * Runs after the step's motion, using the cached listener snapshot so that registrations made
	 * during the loop do not alter it.
	 */
	public void endStep() {
		testCollisions(getCollisionListeners());
	}
	/**
	 * For each live listener, first tests the height-map grid at its position. Three-pass
	 * listeners moving faster than 24 units per step also get test calls every 24 units along
	 * their direction: a speed of 60 adds probes at 24 and 48. Registered terrain is tested next.
	 * Without an octree, pass 0 runs for every listener before passes 1 and 2 run for three-pass
	 * listeners. With an octree, each entity queries nearby terrain and runs its passes per
	 * terrain.
	 */
	public void testCollisions(SphereEntity[] collisionListeners){
		for(int k = 0; k < collisionListeners.length; ++k){
			final SphereEntity e = collisionListeners[k];
			if(e.isDestroyed()){
				continue;
			}
			test2(e,e.pos);
			if(e instanceof ThreePassCollisionListener){
				// fast entities are additionally tested at intermediate points along their motion
				final double THRES = 24;
				double sp = e.speed.sqLen();
				if(sp>THRES*THRES){
					V3D esp;
					V3D epos;
					sp = Math.sqrt(sp);
					// Unit direction taken from a clone of speed, so the entity's own velocity
					// vector is left unchanged.
					esp = e.speed.clone().multiply(1/sp);//can't set entity's position ofc
					epos = e.pos.clone();
					while(sp>THRES){
						epos.add(esp,THRES);
						sp -= THRES;
						test(e,epos);//passing entity with dummy location
					}
				}
			}
		}
		if(octree==null){
			for(RegisteredTerrain t: terrainList){
				if(WorldEditor.me!=null&&WorldEditor.me.isBeingRepositioned(t)){
					continue;
				}
				t.testCollisions(collisionListeners,(byte)0);
			}
			SphereEntity[] threePassListeners = getThreePassListeners();
			for(RegisteredTerrain t: terrainList){
				if(WorldEditor.me!=null&&WorldEditor.me.isBeingRepositioned(t)){
					continue;
				}
				t.testCollisions(threePassListeners,(byte)1);
			}
			for(RegisteredTerrain t: terrainList){
				if(WorldEditor.me!=null&&WorldEditor.me.isBeingRepositioned(t)){
					continue;
				}
				t.testCollisions(threePassListeners,(byte)2);
			}
		}else{
			for(SphereEntity e: collisionListeners){
				Iterator<RegisteredTerrain> it = octree.getIterator(
					e.pos,
					(e.radius+e.speed.sqLen())
				);
				while(it.hasNext()){
					RegisteredTerrain t = it.next();
					if(t.isDestroyed()){
						System.err.println("Warning: (collisions) World is polluted with unremoved destroyed terrain: "+t);
						// Destroyed terrain met here is removed through the iterator so later
						// queries do not see it again.
						it.remove();
						continue;
					}
					t.testCollisions(new SphereEntity[]{e},(byte)0);
					if(e instanceof ThreePassCollisionListener){
						t.testCollisions(new SphereEntity[]{e},(byte)1);
						t.testCollisions(new SphereEntity[]{e},(byte)2);
					}
				}
			}
		}
	}
	/**
	 * Collides against a locally smoothed patch of the height-map grid. It maps pos to a pixel
	 * index relative to tile [0][0], samples a 5x5 block of heights, smooths the inner 3x3 and
	 * emits two triangles per cell for the 3x3 cells around the entity. Pixels whose inside bit is
	 * 0 stay null as holes, and pixels outside the grid take tile [0][0]'s base z.
	 */
	private void test2(SphereEntity e,V3D pos){
		if(detailGridBase==null){
			return;
		}
		final int mapW = detailGridBase[0][0].subW-1;
		final int mapH = detailGridBase[0][0].subH-1;
		final double baseX = detailGridBase[0][0].pos.x();
		final double baseY = detailGridBase[0][0].pos.y();
		final float xScale = detailGridBase[0][0].xScale;
		final float yScale = detailGridBase[0][0].yScale;
		final int n = 2;
		final int xx = (int) ((pos.x()-baseX)/xScale);
		final int yy = (int) ((pos.y()-baseY)/yScale);
		Double[][] z = new Double[n*2+1][n*2+1];
		for(int x = -n; x <= n; ++x){
			for(int y = -n; y <= n; ++y){
				int cx = xx+x;
				int cy = yy+y;
				// Tiles share border pixels, so ownership steps every subW-1 pixels; floorDiv
				// keeps negative indices left of the grid negative instead of rounding them toward
				// tile 0.
				int dgx = Calc.floorDiv(cx,mapW); 
				int dgy = Calc.floorDiv(cy,mapH);
				if(dgx>=0&&dgy>=0&&dgx<detailGridBase.length&&dgy<detailGridBase[0].length){
					HeightMap refMap = detailGridBase[dgx][dgy];
					// Holds when the tiles were laid out with spacing pw as in spawnHeightMaps.
					assert refMap.subX==dgx*mapW&&refMap.subY==dgy*mapH:"Subimage of heightmap at "+dgx+", "+dgy+" is misaligned: "+refMap.subX+", "+refMap.subY+", should be: "+(dgx*mapW)+", "+(dgy*mapH);
					int mx = cx-refMap.subX;
					int my = cy-refMap.subY;
					if((refMap.inside[refMap.subW*my+mx]&1)==0){
						continue;
					}
					z[n+x][n+y] = refMap.getHeightOnImage(mx,my);
				}else{
					z[n+x][n+y] = detailGridBase[0][0].pos.z();
				}
			}
		}
		float xthreshold = xScale/2;
		float ythreshold = yScale/2;
		// smooth heights towards neighbours that are close enough
		for(int x = -1; x < 2; ++x){
			for(int y = -1; y < 2; ++y){
				Double refZ = z[n+x][n+y];
				if(refZ==null){
					continue;
				}
				Double eZ = z[n+x+1][n+y];
				Double nZ = z[n+x][n+y-1];
				Double wZ = z[n+x-1][n+y];
				Double sZ = z[n+x][n+y+1];
				double adjustment = 0;
				double diff;
				if(eZ!=null&&Math.abs(diff = eZ-refZ)<xthreshold){
					adjustment += diff;
				}
				if(wZ!=null&&Math.abs(diff = wZ-refZ)<xthreshold){
					adjustment += diff;
				}
				if(sZ!=null&&Math.abs(diff = sZ-refZ)<ythreshold){
					adjustment += diff;
				}
				if(nZ!=null&&Math.abs(diff = nZ-refZ)<ythreshold){
					adjustment += diff;
				}
				z[n+x][n+y] += adjustment/24.0;//weights
			}
		}
		for(int x = -1; x < 2; ++x){
			for(int y = -1; y < 2; ++y){
				int cx = xx+x;
				int cy = yy+y;
				// Three-pass listeners get passes 0, 1 and 2 on each cell; other listeners get
				// only pass 0.
				int max = e instanceof ThreePassCollisionListener ? 3 : 1;
				for(byte pass = 0; pass < max; ++pass){
					Double z00 = z[n+x  ][n+y  ];
					Double z10 = z[n+x+1][n+y  ];
					Double z01 = z[n+x  ][n+y+1];
					Double z11 = z[n+x+1][n+y+1];
					// A cell touching a hole, or a neighbour that was null, produces no triangles.
					if(z00==null||z10==null||z01==null||z11==null){
						continue;
					}
					// Alternates the diagonal in a checkerboard by cell parity. Java's % keeps the
					// sign, so -1 % 2 is -1 and negative odd indices still count as odd.
					if((cx%2==0)^(cy%2==0)){
						e.collisionTriangle(
							this,
							new V3D(baseX+cx*xScale    , baseY+ cy   *yScale,z00),V3D.ZERO,
							new V3D(baseX+cx*xScale    , baseY+(cy+1)*yScale,z01),V3D.ZERO,
							new V3D(baseX+(cx+1)*xScale, baseY+ cy   *yScale,z10),V3D.ZERO,
							null,true,0.6,0,true,pass
						);
						e.collisionTriangle(
							this,
							new V3D(baseX+cx*xScale    , baseY+(cy+1)*yScale,z01),V3D.ZERO,
							new V3D(baseX+(cx+1)*xScale, baseY+(cy+1)*yScale,z11),V3D.ZERO,
							new V3D(baseX+(cx+1)*xScale, baseY+ cy   *yScale,z10),V3D.ZERO,
							null,true,0.6,0,true,pass
						);
					}else{
						e.collisionTriangle(
							this,
							new V3D(baseX+cx*xScale    , baseY+ cy   *yScale,z00),V3D.ZERO,
							new V3D(baseX+(cx+1)*xScale, baseY+(cy+1)*yScale,z11),V3D.ZERO,
							new V3D(baseX+(cx+1)*xScale, baseY+ cy   *yScale,z10),V3D.ZERO,
							null,true,0.6,0,true,pass
						);
						e.collisionTriangle(
							this,
							new V3D(baseX+cx*xScale    , baseY+ cy   *yScale,z00),V3D.ZERO,
							new V3D(baseX+cx*xScale    , baseY+(cy+1)*yScale,z01),V3D.ZERO,
							new V3D(baseX+(cx+1)*xScale, baseY+(cy+1)*yScale,z11),V3D.ZERO,
							null,true,0.6,0,true,pass
						);
					}
				}
			}
		}
	}
	/**
	 * Probes the ground under a point on the entity's path with two overlapping triangles whose
	 * vertices lie on a circle of radius e.radius, 120 degrees apart (0.87 ≈ sin 60°); the second
	 * triangle is the first rotated. Heights come from getMapHeight capped at 512 above the top of
	 * the sphere, and a triangle is used only when all three vertices have a height.
	 */
	private void test(SphereEntity e,V3D epos){
		double m = 1;
		double x0 = epos.p[0];
		double y0 = epos.p[1];
		double z0 = epos.p[2]+e.radius+512;
		double x1 = epos.x()+e.radius*m,y1;
		double x2,y2;
		double x3,y3;
		Double z1,z2,z3;
		y1 = epos.y();
		z1 = getMapHeight(x1,y1,z0,x0,y0);
		x2 = epos.x()-1/2.0*e.radius*m;
		y2 = epos.y()-0.87*e.radius*m;
		z2 = getMapHeight(x2,y2,z0,x0,y0);
		x3 = epos.x()-1/2.0*e.radius*m;
		y3 = epos.y()+0.87*e.radius*m;
		z3 = getMapHeight(x3,y3,z0,x0,y0);

		if(z1!=null&&z2!=null&&z3!=null)
			{
			e.collisionTriangle(this,new V3D(x1,y1,z1),V3D.ZERO,new V3D(x2,y2,z2),V3D.ZERO,new V3D(x3,y3,z3),V3D.ZERO,null,true,0.6,0,true,(byte)0);//ground check
			if(e instanceof ThreePassCollisionListener){
				e.collisionTriangle(this,new V3D(x1,y1,z1),V3D.ZERO,new V3D(x2,y2,z2),V3D.ZERO,new V3D(x3,y3,z3),V3D.ZERO,null,true,0.6,0,true,(byte)1);//ground check
				e.collisionTriangle(this,new V3D(x1,y1,z1),V3D.ZERO,new V3D(x2,y2,z2),V3D.ZERO,new V3D(x3,y3,z3),V3D.ZERO,null,true,0.6,0,true,(byte)2);//ground check
			}
		}

		x1 = epos.x();
		y1 = epos.y()-e.radius;
		z1 = getMapHeight(x1,y1,z0,x0,y0);
		x2 = epos.x()-0.87*e.radius;
		y2 = epos.y()+1/2.0*e.radius;
		z2 = getMapHeight(x2,y2,z0,x0,y0);
		x3 = epos.x()+0.87*e.radius;
		y3 = epos.y()+1/2.0*e.radius;
		z3 = getMapHeight(x3,y3,z0,x0,y0);

		if(z1!=null&&z2!=null&&z3!=null)
			{
			e.collisionTriangle(this,new V3D(x1,y1,z1),V3D.ZERO,new V3D(x2,y2,z2),V3D.ZERO,new V3D(x3,y3,z3),V3D.ZERO,null,true,0.6,0,true,(byte)0);//ground check
			if(e instanceof ThreePassCollisionListener){
				e.collisionTriangle(this,new V3D(x1,y1,z1),V3D.ZERO,new V3D(x2,y2,z2),V3D.ZERO,new V3D(x3,y3,z3),V3D.ZERO,null,true,0.6,0,true,(byte)1);//ground check
				e.collisionTriangle(this,new V3D(x1,y1,z1),V3D.ZERO,new V3D(x2,y2,z2),V3D.ZERO,new V3D(x3,y3,z3),V3D.ZERO,null,true,0.6,0,true,(byte)2);//ground check
			}
		}
	}
	/**
	 * Returns the highest height-map surface below z at (x,y), or null if there is none. A map
	 * counts only when it contains (x,y) and the centre (cenX,cenY) is not in one of its holes. A
	 * sample that lies in a hole is still accepted if it is less than 256 below the height at the
	 * centre.
	 */
	public Double getMapHeight(double x, double y,double z, double cenX, double cenY){
		Double searchHeight = null;
		for(HeightMap m: mapList){
			if(m.isInBounds(x,y)&&m.isNotInHole(cenX,cenY)){
				double currHeight = m.getHeight(x,y);
				if(
						m.isNotInHole(x,y)||
						currHeight>m.getHeight(cenX,cenY)-256
					)
				{
					if((searchHeight==null||currHeight>searchHeight)&&currHeight<z){
						searchHeight = currHeight;
					}
				}
			}
		}
		return searchHeight;
	}
	/**
	 * Returns the first map in registration order whose bounds contain the point, even if the
	 * point lies in a hole.
	 */
	public HeightMap getMap(double x, double y){
		for(HeightMap m: mapList){
			if(m.isInBounds(x,y))
			{
				return m;
			}
		}
		return null;
	}
	/**
	 * Returns 0 when no map covers the point or every covering map has a hole there.
	 */
	public float getMapColorValue(double x,double y){
		for(HeightMap m: mapList){
			if(m.isInBounds(x,y)&&m.isNotInHole(x,y))
			{
				return m.getColorValue(x,y);
			}
		}
		return 0;
	}
	/**
	 * Texture coordinates for a world point. tx and ty are measured from the start of the texture
	 * period that contains (refX,refY): with gridX 0, xScale 8 and hTexPeriod 32, the period is
	 * 256, refX 600 gives base 512, and x 640 gives tx 0.5. tz comes from the map unless there is
	 * no map below or the point is more than 128 above it, in which case it is derived from z
	 * against the current maximum height.
	 */
	public float[] getMapTexGen(double x,double y,double z,float normalZ,double refX,double refY){
		if(detailGridBase==null){
			return new float[]{0,0,0};
		}
		double gridX = detailGridBase[0][0].getPosition().x();
		double gridY = detailGridBase[0][0].getPosition().y();
		double gridWidth = detailGridBase[0][0].xScale*detailGridBase[0][0].hTexPeriod;
		double gridHeight = detailGridBase[0][0].yScale*detailGridBase[0][0].vTexPeriod;
		double baseX = gridX+gridWidth*Math.floor((refX-gridX)/gridWidth);
		double baseY = gridY+gridHeight*Math.floor((refY-gridY)/gridHeight);
		float tx = (float) (x-baseX)/(detailGridBase[0][0].hTexPeriod*detailGridBase[0][0].xScale);
		float ty = (float) (y-baseY)/(detailGridBase[0][0].vTexPeriod*detailGridBase[0][0].yScale);
		float tz;
		Double mapZ = getMapHeight(x,y,z+512,x,y);
		if(mapZ==null||z>mapZ+128){
			tz = HeightMap.texGenZ((int)((long)Short.MAX_VALUE*(z-detailGridBase[0][0].pos.z())/(detailGridBase[0][0].zScale*getCurrentMaxHeightMapValue())),normalZ)/(float)Short.MAX_VALUE;
		}else{
			tz = getMapTexZValue(x,y);
		}
		
		if(Main.gfxSettings.use3DTextures){//3D texture
			return new float[]{tx,ty,tz};
		}else{//1D texture
			// The 1D texture is indexed only by its first coordinate, so tz goes into slot 0.
			return new float[]{tz,0,0};
		}
	}
	public float getMapTexZValue(double x,double y){
		for(HeightMap m: mapList){
			if(m.isInBounds(x,y)&&m.isNotInHole(x,y))
			{
				return m.getTexZValue(x,y);
			}
		}
		return 0;
	}
	/**
	 * Registers the listener for destruction callbacks unless it is already destroyed, and marks
	 * the cached arrays stale so the next getter rebuilds them.
	 */
	public void addCollisionListener(SphereEntity listener){
		assert !collisionListeners.contains(listener);
		assert listener!=null;
		if(!listener.isDestroyed()){
			listener.addDestructionListener(this);
		}
		collisionListeners.add(listener);
		collisionListenersArray = null;
		if(listener instanceof ThreePassCollisionListener){
			threePassListeners.add(listener);
			threePassListenersArray = null;
		}
	}
	/**
	 * The returned array is shared until the listener set changes, so callers must not write into
	 * it.
	 */
	public SphereEntity[] getCollisionListeners(){
		if(collisionListenersArray==null){
			collisionListenersArray = new SphereEntity[collisionListeners.size()];
			collisionListeners.toArray(collisionListenersArray);
		}
		return collisionListenersArray;
	}
	public SphereEntity[] getThreePassListeners(){
		if(threePassListenersArray==null){
			threePassListenersArray = new SphereEntity[threePassListeners.size()];
			threePassListeners.toArray(threePassListenersArray);
		}
		return threePassListenersArray;
	}
	/**
	 * Returns false when the entity was never registered. Otherwise it drops the entity from both
	 * lists and from destruction callbacks, and Asserter.check requires a three-pass listener to
	 * be present in its own list as well.
	 */
	public boolean removeCollisionListener(SphereEntity e){
		if(collisionListeners.remove(e)){
			collisionListenersArray = null;
			if(e instanceof ThreePassCollisionListener){
				Asserter.check(threePassListeners.remove(e));
				threePassListenersArray = null;
			}
			if(!e.isDestroyed()){
				e.removeDestructionListener(this);
			}
			return true;
		}else{
			return false;
		}
	}
	public V3D getGroundV3D(double x, double y, double z, double zAdd){
		return new V3D(x,y,getGround(x,y,z)+zAdd);
	}
	public V3D getGroundV3D(V3D position, double zAdd) {
		return new V3D(position.x(),position.y(),getGround(position.x(),position.y(),position.z())+zAdd);
	}
	public double getGround(V3D position){
		return getGround(position.x(),position.y(),position.z());
	}
	/**
	 * Returns the highest ground any registered terrain reports at the point, caching the result
	 * by query position. With no height-map grid the search starts at 0, so the result never falls
	 * below 0; with a grid it starts at -Double.MAX_VALUE. The octree is queried with extents 0, 0
	 * and Double.MAX_VALUE around the point.
	 */
	public double getGround(double x, double y, double z){
		V3D key = new V3D(x,y,z);
		Double height = groundCache.get(key);
		if(height!=null){
			return height;
		}
		//look for higher terrain
		Double d;
		RegisteredTerrain src = null;
		height = (detailGridBase==null)?0:-Double.MAX_VALUE;
		Iterator<RegisteredTerrain> iterator;
		if(octree!=null){
			iterator = octree.getIterator(
				key,
				0,0,Double.MAX_VALUE
			);
		}else{
			iterator = terrainList.iterator();
		}
		while(iterator.hasNext()){
			RegisteredTerrain t = iterator.next();
			if(t.isDestroyed()){
				System.err.println("Warning: (getGround) World is polluted with unremoved destroyed terrain: "+t.getClass().getName()+": "+t);
				new Throwable().printStackTrace();
				// Destroyed terrain is removed through the iterator and logged with a stack trace
				// rather than consulted.
				iterator.remove();
				continue;
			}
			if((d = t.getGround(c0.set(x,y,z)))!=null&&d>height){
				src = t;
				height = d;
			}
		}
		groundCache.put(key, height);
		return height;
	}
	
	@Override
	public double getWaterHeight(double x, double y, double z){
		double height = -Double.MAX_VALUE;
		for(AbstractWater w: waterList){
			double h = w.getHeight(x, y);
			if(h>height&&h-256<z){
				double g0 = getGround(x,y,z);
				double g1 = getGround(x,y,h);
				if(g0==g1){
					height = h;
				}
			}
		}
		return height;
	}
	@Override
	public AbstractWater getWater(double x, double y, double z){
		double height = -Double.MAX_VALUE;
		AbstractWater water = null;
		for(AbstractWater w: waterList){
			double h = w.getHeight(x, y);
			if(h>height&&h-256-64<z){
				double g0 = getGround(x,y,z);
				double g1 = getGround(x,y,h);
				if(g0==g1){
					height = h;
					water = w;
				}
			}
		}
		return water;
	}
	/**
	 * Adds a height map to mapList as well, clears the ground cache and inserts into the octree if
	 * one exists; terrain added before buildOctree is picked up when the octree is built from
	 * terrainList.
	 */
	public synchronized void addTerrain(RegisteredTerrain terrain){
		assert !terrainList.contains(terrain):"Error: "+terrain+" was added twice!";
		if(terrain instanceof HeightMap){
			mapList.add((HeightMap) terrain);
		}
		terrainList.add(terrain);
		groundCache.clear();
		if(octree!=null){
			octree.insert(terrain);
		}
		if(!terrain.isDestroyed()){
			terrain.addDestructionListener(this);
		}
	}
	public void addWater(AbstractWater water){
		waterList.add(water);
		if(!water.isDestroyed()){
			water.addDestructionListener(this);
		}
	}

	public void unassignLight(int index) {
		if(index==sunLight){
			sunLight = -1;
		}
	}
	/**
	 * Releases the sun light before the entity itself is destroyed.
	 */
	public void destroy(){
		GFX.freeLight(sunLight,this);
		super.destroy();
	}
	public boolean isInDetailRange(V3D position){
		return isInDetailRange(position.x(),position.y(),position.z());
	}
	/**
	 * Snaps the point to the centre of the nearest tile-sized cell aligned with tile [0][0], then
	 * checks that it lies within one tile size of the camera on both axes. Example: width 2048 and
	 * base centre 1024 give x = 3000 → 3072; with the camera at x 1000 the gap is 2072 > 2048, so
	 * the result is false. Everything counts as in range when there is no grid.
	 */
	public boolean isInDetailRange(double x,double y,double z){
		if(IOH.checkKey(17)&&IOH.checkKey(45)){
			return false;
		}
		if(detailGridBase==null||detailGridBase[0][0]==null){
			return true;
		}
		double width = detailGridBase[0][0].getMapWidth();
		double height = detailGridBase[0][0].getMapHeight();
		double baseX = detailGridBase[0][0].getPosition().x()+width/2;
		double baseY = detailGridBase[0][0].getPosition().y()+height/2;
		x = baseX+Math.round((x-baseX)/width)*width;
		y = baseY+Math.round((y-baseY)/height)*height;
		
		if(Math.abs(x-Camera.me.fromPos().x())>width||Math.abs(y-Camera.me.fromPos().y())>height){
			return false;
		}
		return true;
	}
	/**
	 * A null z destroys the world water and a non-null z creates it if needed. setMapData writes z
	 * into currentMap as well.
	 */
	public void setWaterZ(Double z, boolean setMapData){
		if(z==null&&worldWater!=null){
			worldWater.destroy();
			worldWater = null;
		}else if(z!=null&&worldWater==null){
			worldWater = new Water(
				new V3D(0,0,z),
				true,
				16,16
			);
		}
		if(setMapData){
			currentMap.waterZ = z;
			System.out.println("Water Z set!");
		}
		if(worldWater!=null){
			worldWater.pos.z(z);
		}
	}
	public Double getWaterZ(){
		if(worldWater==null){
			return null;
		}
		return worldWater.pos.z();
	}
	/**
	 * Applies the given periods to every tile; currentMap is changed only when setMapData is true.
	 */
	public void setTexPeriod(int oldH, int oldV, boolean setMapData){
		if(detailGridBase!=null){
			for(int j = 0; j < detailGridBase.length; ++j){
				for(int i = 0; i < detailGridBase[j].length; ++i){
					detailGridBase[j][i].hTexPeriod = oldH;
					detailGridBase[j][i].vTexPeriod = oldV;
				}
			}	
		}
		if(setMapData){
			currentMap.hTexPeriod = oldH;
			currentMap.vTexPeriod = oldV;
			System.out.println("Texture period set!");
		}
	}
	/**
	 * Shifts the tiles and floor planes by the offset from the current corner, taken from tile
	 * [0][0] when there is a grid and from currentMap.northWest otherwise. Without setMapData the
	 * tiles move but currentMap keeps its old corner.
	 */
	public void setNorthWest(V3D pos, boolean setMapData){
		V3D offset;
		if(detailGridBase!=null){
			offset = pos.clone().sub(detailGridBase[0][0].pos);
			for(int j = 0; j < detailGridBase.length; ++j){
				for(int i = 0; i < detailGridBase[j].length; ++i){
					detailGridBase[j][i].pos.add(offset);
				}
			}
		}else{
			offset = pos.clone().sub(currentMap.northWest);
		}
		if(swPlane!=null)
			swPlane.pos.add(offset);
		if(sePlane!=null)
			sePlane.pos.add(offset);
		if(nwPlane!=null)
			nwPlane.pos.add(offset);
		if(nePlane!=null)
			nePlane.pos.add(offset);
		if(setMapData){
			currentMap.northWest.set(pos);
			System.out.println("Northwest location set!");
		}
	}
	public V3D getNorthWest(){
		if(detailGridBase==null){
			return currentMap.northWest.clone();
		}else{
			return detailGridBase[0][0].pos.clone();
		}
	}
	public double getCurrentMaxHeightMapZ(){
		return currentMap.northWest.z()+currentMap.zScale*getCurrentMaxHeightMapValue();
	}
	/**
	 * Equals 255*(1+2k)^2 for blur ordinal k: 255, 2295 and 6375 for ordinals 0, 1 and 2.
	 */
	private double getCurrentMaxHeightMapValue(){
		return 255*Math.pow(1+2*currentMap.blurMap.ordinal(),2);//blurFactor2D
	}
	public int getCurrentSkyTexture(){
		return currentMood.type.getSkyTexture();
	}
	/**
	 * Returns 0 when no transition is running.
	 */
	public int getNextSkyTexture(){
		if(nextMood==null){
			return 0;
		}
		return nextMood.type.getSkyTexture();
	}
	public float getMoodProg(){
		return moodProg;
	}
	/**
	 * Returns currentMood's own array when idle; during a transition it returns the value of
	 * GFX.mix3f.
	 */
	public float[] getFogColor(){
		if(nextMood==null)return currentMood.fogColor;
		return GFX.mix3f(currentMood.fogColor,nextMood.fogColor,moodProg);
	}
	public float getReverbTime(){
		if(nextMood==null)return currentMood.reverbTime;
		return currentMood.reverbTime*(1-moodProg) + nextMood.reverbTime*moodProg;
	}
	public float getReverbVolume(){
		if(nextMood==null)return currentMood.reverbVolume;
		return currentMood.reverbVolume*(1-moodProg) + nextMood.reverbVolume*moodProg;
	}
	public float getAmbienceLevel(){
		if(nextMood==null)return currentMood.ambience;
		return currentMood.ambience*(1-moodProg) + nextMood.ambience*moodProg;
	}
	public float getFogDensity(){
		if(nextMood==null)return currentMood.fogDensity;
		return currentMood.fogDensity*(1-moodProg) + nextMood.fogDensity*moodProg;
	}
	
	/**
	 * Inserts the priority before the first smaller value, so the list stays descending and an
	 * equal value lands after existing ones; [5,3] plus 4 becomes [5,4,3]. It then moves toward
	 * whichever mood now has the highest priority.
	 */
	public void addMood(AmbienceData mood, float priority){
		LinkedList<Float> priorities = moods.get(mood);
		if(priorities!=null){
			//insert the priority into sorted list
			ListIterator<Float> it = priorities.listIterator();
			int atIndex = 0;
			boolean inserted = false;
			while(it.hasNext()){
				float cmp = it.next();
				if(cmp<priority){
					if(atIndex==0)
						priorities.addFirst(priority);
					else{
						it.previous();
						it.add(priority);
					}
					inserted = true;
					break;
				}else{
					atIndex++;
				}
			}
			//if it got to the end, then tack it on the end
			if(!inserted){
				priorities.addLast(priority);
			}
		}else{
			priorities = new LinkedList<Float>();
			priorities.add(priority);
			moods.put(mood, priorities);
		}
		changeMood(getMaxPriorityMood());
	}
	/**
	 * Removes the first equal priority, drops the mood once its list is empty, and retargets. If
	 * moods becomes empty the target is null, which clears nextMood and keeps currentMood as it
	 * is.
	 */
	public void removeMood(AmbienceData mood, float priority){
		final LinkedList<Float> priorities = moods.get(mood);
		assert priorities!=null:"No such mood to remove: "+mood+" in list "+moods;
		Iterator<Float> it = priorities.iterator();
		boolean ok = false;
		while(it.hasNext()){
			float f = it.next();
			if(f==priority){
				it.remove();
				ok = true;
				break;
			}
		}
		if(priorities.isEmpty()){
			moods.remove(mood);
		}
		assert ok:"Priority "+priority+" was never added for mood "+mood;
		changeMood(getMaxPriorityMood());
	}
	/**
	 * Compares the new target with the mood being moved toward. If the target is the mood being
	 * left, the transition reverses by swapping the moods and setting moodProg to 1-moodProg, so
	 * the visible blend does not jump: DUSK→NIGHT at 0.3 becomes NIGHT→DUSK at 0.7. This branch is
	 * reached only while a transition is running. Any other target replaces nextMood and keeps
	 * moodProg.
	 */
	private void changeMood(AmbienceData nextMood){
		final AmbienceData cMood = (this.nextMood!=null)?this.nextMood:currentMood;
		if(!cMood.equals(nextMood)){
			if(nextMood!=null&&nextMood.equals(currentMood)){
				currentMood = this.nextMood;
				this.nextMood = nextMood;
				moodProg = 1 - moodProg;
			}else{
				this.nextMood = nextMood;
			}
		}
	}
	/**
	 * The first element of each sorted list is that mood's maximum. Ties go to the later entry
	 * because of >=. A mood whose highest priority is negative is never chosen, and the result is
	 * null when no mood qualifies.
	 */
	private AmbienceData getMaxPriorityMood(){
		AmbienceData maxMood = null;
		float maxPriority = 0;
		for(Map.Entry<AmbienceData,LinkedList<Float>> e: moods.entrySet()){
			float p = e.getValue().getFirst();
			if(p>=maxPriority){
				maxMood = e.getKey();
				maxPriority = p;
			}
		}
		return maxMood;
	}
	/**
	 * Jumps straight to the target mood instead of waiting for step to finish the blend.
	 */
	public void applyMood(){
		if(nextMood!=null){
			currentMood = nextMood;
			nextMood = null;
			moodProg = 0;
			setAmbience();
		}
	}
	/**
	 * Reports the mood being moved toward, not the one currently shown.
	 */
	public AmbienceData getCurrentMood(){
		return (nextMood==null)?currentMood:nextMood;
	}
	/**
	 * The checks run in this order, so an entity that is both water and terrain is removed only as
	 * water. Any other source throws.
	 */
	public void instanceDestroyed(Entity e) {
		if(e instanceof AbstractWater){
			Asserter.check(removeWater((AbstractWater)e));
		}else if(e instanceof RegisteredTerrain){
			Asserter.check(removeTerrain((RegisteredTerrain)e));
			assert noDestroyed(terrainList);
		}else if(e instanceof SphereEntity){//Instance in Scene sets
			Asserter.check(removeCollisionListener((SphereEntity)e));
		}else{
			throw new RuntimeException("Unknown destruction source!");
		}
	}
	public boolean removeWater(AbstractWater e) {
		if(waterList.remove(e)){
			if(!e.isDestroyed()){
				e.removeDestructionListener(this);
			}
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Returns false when the terrain was not registered. An octree removal that fails and then
	 * succeeds on retry is logged as a shifted position; two failures throw IllegalStateException.
	 */
	public boolean removeTerrain(RegisteredTerrain e) {
		if(terrainList.remove(e)){
			groundCache.clear();
			assert e instanceof Entity;
			if(e instanceof HeightMap){
				Asserter.check(mapList.remove(e));
			}
			if(octree!=null){
				boolean b = octree.remove(e);
				if(!b){
					b = octree.remove(e);//try again...for bug tracking
					if(b){
						new Throwable(
							"Warning: "+e.getClass()+" - "+e
							+" shifted out of octree position! "
							+"MotionAxis = "+((e instanceof RegisteredTerrain.MovableTerrain)?((RegisteredTerrain.MovableTerrain) e).getMotionAxis() : "null")
						).printStackTrace();
					}
				}
				if(!b)throw new IllegalStateException("Trying to remove terrain that's not in the octree: "+e.getClass()+" - "+e);
			}
			if(!e.isDestroyed()){
				e.removeDestructionListener(this);
			}
			return true;
		}else{
			return false;
		}
		
	}
	/**
	 * Mirrors instanceDestroyed; the last branch casts any other Entity to SphereEntity.
	 */
	public void instanceRevived(Entity e) {
		if(e instanceof AbstractWater){
			addWater((AbstractWater)e);
		}else if(e instanceof RegisteredTerrain){
			addTerrain((RegisteredTerrain)e);
		}else if(e instanceof Entity){//Instance in Scene sets
			addCollisionListener((SphereEntity)e);
		}else{
			throw new RuntimeException("Unknown revival source!");
		}
	}
	public MapData getCurrentMapData(){
		return currentMap;
	}
	public int getMapGridWidth(){
		if(detailGridBase==null){
			return 0;
		}
		return detailGridBase.length;
	}
	public int getMapGridHeight(){
		if(detailGridBase==null){
			return 0;
		}
		return detailGridBase[0].length;
	}
	public HeightMap[][] getCurrentHeightMapGrid() {
		return detailGridBase;
	}
	public void setInitialCheckpoint(String checkpointName){
		currentMap.initialCheckpointName = checkpointName;
		System.out.println("Initial checkpoint set!");
	}
	/**
	 * Starts from bit 1 and ORs in every section reachable from each cave entrance among the
	 * editor's selectable objects, so WorldEditor.me must be non-null.
	 */
	public long findVisibleSectionsFromSurface(){
		long mask = 1;
		for(Triplet<Placeable, Constructor<?>, Object[]> p: WorldEditor.me.getSelectableObjects()){
			if(p.a instanceof CaveLinkable&&((CaveLinkable)p.a).isEntrance()){
				mask |= calculateAccessibleSectionMask((CaveLinkable)p.a,null);
			}
		}
		return mask;
	}
	/**
	 * Depth-first walk over cave links. A barrier contributes no bits and stops the walk through
	 * it, and visited prevents cycles. The start node is not added to visited, so a link can lead
	 * back into it once. Example: an entrance with mask 0b10 linked to a section with 0b100 yields
	 * 0b110.
	 */
	public static long calculateAccessibleSectionMask(CaveLinkable l,HashSet<CaveLinkable> visited){
		if(visited==null)visited = new HashSet<CaveLinkable>();
		long mask = 0;
		if(!l.isBarrier()){
			mask |= l.getSectionMask();
			for(Linkable c: l.getLinks()){
				if(c instanceof CaveLinkable&&!visited.contains(c)){
					visited.add((CaveLinkable) c);
					mask |= calculateAccessibleSectionMask((CaveLinkable)c,visited);
				}
			}
		}
		return mask;
	}
	/**
	 * Forced masks are always ORed in, so a caller cannot hide a section that a forced source
	 * still holds.
	 */
	public void setSectionMask(long mask){
		for(Pair<CaveLinkable,Long> p: forcedSectionMasks){
			mask |= p.b;
		}
		super.setSectionMask(mask);
		System.out.println("World: Visible section mask is now "+Long.toString(mask,2));
	}
	public void clearForcedSectionMasks(){
		forcedSectionMasks.clear();
	}
	/**
	 * With addNow false the bits take effect only at the next setSectionMask call.
	 */
	public void addForcedSectionMask(CaveLinkable source, long mask, boolean addNow){
		if(addNow){
			setSectionMask(getSectionMask()|mask);
		}
		forcedSectionMasks.add(new Pair<CaveLinkable,Long>(source,mask));
	}
	/**
	 * Removes every entry from this source, compared by identity; i-- keeps the loop from skipping
	 * the element that shifts into slot i. The current mask is not recomputed here.
	 */
	public void removeForcedSectionMask(CaveLinkable source){
		for(int i = 0; i < forcedSectionMasks.size(); ++i){
			Pair<CaveLinkable,Long> p = forcedSectionMasks.get(i);
			if(p.a == source){
				forcedSectionMasks.remove(i--);
			}
		}
	}
	public void destroyOctree(){
		octree = null;
	}
	/**
	 * Builds a 6-level octree over the current terrainList, centred on the map with half-extents
	 * from getWorldSize; later addTerrain and removeTerrain calls keep it updated.
	 */
	public void buildOctree(){
		int levels = 6;
		V3D r = getWorldSize();
		V3D c = getWorldCenter();
		System.out.print("Generating octree - levels: "+levels+" radius: "+r+". ");
		assert noDestroyed(terrainList);
		octree = new Octree<RegisteredTerrain>(terrainList,c,r,levels);
		System.out.println();
	}
	private boolean noDestroyed(ArrayList<RegisteredTerrain> list) {
		for(RegisteredTerrain t: list){
			if(t.isDestroyed()){
				return false;
			}
		}
		return true;
	}
	/**
	 * getWorldSize returns half-extents, so adding them to the north-west corner gives the map's
	 * centre; a 4x4 grid of tiles 2048 wide gives a half-width of 4096.
	 */
	public V3D getWorldCenter(){
		V3D r = getWorldSize();
		return getCurrentMapData().northWest.clone().add(r.x(),r.y(),0);
	}
	public V3D getWorldSize(){
		HeightMap[][] g = getCurrentHeightMapGrid();
		// Used when there is no height-map grid, and also gives buildOctree a default box.
		if(g==null)return new V3D(16384,16384,8192);
		V3D r = new V3D(
			World.me.getMapGridWidth()*g[0][0].getMapWidth()/2.0,
			World.me.getMapGridHeight()*g[0][0].getMapHeight()/2.0,
			8192
		);
		return r;
	}
	/**
	 * Writes the same fixed direction for every light index.
	 */
	public void getLightVector(float[] lightVector, int offset, int lightIndex) {
		lightVector[offset + 0] = 0.1F;
		lightVector[offset + 1] = -0.2F;
		lightVector[offset + 2] = 0.4F;
	}
	public V3D wind(V3D pos){
		return windManager.getWind(pos);
	}
	public Shadows shadows(){
		return shadowManager;
	}
}
