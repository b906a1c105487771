/*
 * Bootstraps the game scene and moves the player between checkpoints. The constructor creates the
 * world, editor, camera, player and other singletons, then loads the start map through the
 * name-based gotoCheckpoint. That method spawns the map, finds the named checkpoint among the
 * editor's selectable objects or builds a dummy one, and passes it to the Checkpoint overload. The
 * overload resets the player, restores or snapshots the global keys, adds the checkpoint's keys
 * and starts instances. The static currentCheckpoint and backupState are shared by these calls, so
 * createSaveState and reloadLastCheckpoint need a checkpoint to have been loaded first.
 */
package game;

import com.jogamp.opengl.GL2;

import game.environment.HeightMap;
import game.environment.SkyBox;
import game.environment.World;
import game.esoteric.Checkpoint;
import game.rendering.OpaqueGeometryBatcher;

import graphics.GFX;

import io.IOH;

import java.awt.event.KeyEvent;
import java.lang.reflect.Constructor;
import java.util.Date;

import main.Main;
import main.Scene;

import mechanics.GlobalKeys;
import mechanics.GlobalKeys.GlobalKeysState;
import mechanics.SaveState;
import mechanics.editor.Placeable;

import util.Triplet;
import util.V3D;

public class Root extends Entity {
	/**
	 * Event types: LOAD_ABSOLUTE and RELOAD_PREVIOUS count as resets (map respawn, damage cleared,
	 * orientation applied), while VISIT_NEW keeps the running state.
	 */
	public static int CHECKPOINT_LOAD_ABSOLUTE=0, CHECKPOINT_RELOAD_PREVIOUS=1, CHECKPOINT_VISIT_NEW=2;
	
	public static Root me;
	
	/**
	 * Evaluated once, when the class is first loaded.
	 */
	public static String START_MAP=WorldEditor.loadDefaultMap();
	public static String START_CHECKPOINT_NAME=null;
	/**
	 * Assigned only at the end of the Checkpoint overload of gotoCheckpoint.
	 */
	private static Checkpoint currentCheckpoint=null;
	/**
	 * Key state snapshot taken on every checkpoint entry except a reload; a reload restores it,
	 * and save states store it.
	 */
	private static GlobalKeysState backupState=null;
	
	/**
	 * The save's display name joins the map and checkpoint names, and it is stamped with the
	 * current time in milliseconds.
	 */
	public static SaveState createSaveState() {
		return new SaveState(World.me.getCurrentMapData().name+" - "+currentCheckpoint.getName(), new Date().getTime(), World.me.getCurrentMapData().name, currentCheckpoint.getName(), backupState);
	}
	
	public static void gotoCheckpoint(SaveState state) {
		gotoCheckpoint(state.mapName, state.checkpointName, CHECKPOINT_LOAD_ABSOLUTE, state.keySets);
	}
	
	public static void gotoCheckpoint(String mapName, String checkpointName, int eventType, GlobalKeysState oldKeySets) {
		System.out.print("Goto map: "+mapName);
		WorldEditor.spawnMap(mapName, eventType==CHECKPOINT_LOAD_ABSOLUTE||eventType==CHECKPOINT_RELOAD_PREVIOUS);
		
		Checkpoint cp=null;
		
		// A null name falls back to the map's initial checkpoint; if that is also null, a dummy is
		// built below.
		if(checkpointName==null)
			checkpointName=World.me.getCurrentMapData().initialCheckpointName;
		
		if(checkpointName!=null) {
			// Linear scan; the first checkpoint with a matching name wins.
			for(Triplet<Placeable,Constructor<?>,Object[]> entry:WorldEditor.me.getSelectableObjects())
				if(entry.a instanceof Checkpoint && ((Checkpoint)entry.a).getName().equals(checkpointName)) {
					cp=(Checkpoint)entry.a;
					break;
				}
			if(cp==null)
				System.out.print("The indicated checkpoint "+checkpointName+" does not exist, using dummy checkpoint... ");
		}
		
		if(cp==null) {
			// The dummy spawns at the player's position once a checkpoint exists. Before that, it
			// spawns at the centre of the height-map grid, raised by (1<<24)-1; for a 2×2 grid of
			// 256-wide maps, x is offset by 2*256/2=256. With no grid it spawns at the origin.
			V3D spawn=new V3D();
			
			if(currentCheckpoint==null) {
				HeightMap[][] grid=World.me.getCurrentHeightMapGrid();

				if(grid!=null)
					spawn.set(grid[0][0].pos).add(World.me.getMapGridWidth()*grid[0][0].getMapWidth()/2.0,World.me.getMapGridHeight()*grid[0][0].getMapHeight()/2.0,(1<<24)-1);
			} else
				spawn.set(Player.me.pos);
			
			cp=new Checkpoint(spawn);
			
			// Copies the player's current axes so that applyOrientation keeps the present facing.
			cp.getXVector().set(Player.me.vX);
			cp.getYVector().set(Player.me.vY);
			cp.getZVector().set(Player.me.vZ);
			
			cp.setParameterValue(Checkpoint.Parameters.KEYS, new String[] {"canFly"});

			cp.setName("Dummy");
			
			cp.destroy();
		}
		
		// Passes hasBeenReset=true because the map was already spawned above, so the overload does
		// not spawn it again.
		gotoCheckpoint(cp, eventType, oldKeySets, true);
	}
	
	public static void reloadLastCheckpoint() {
		if(WorldEditor.me.isEditingEnabled()) {
			System.err.println("Warning: Trying to reload last checkpoint while editing is enabled...");
			new Throwable().printStackTrace();
			return;
		}
		System.out.println("Reloading previous checkpoint...");
		// hasBeenReset=false makes the overload respawn the current map. oldKeySets is not needed
		// because a reload restores backupState.
		gotoCheckpoint(currentCheckpoint, CHECKPOINT_RELOAD_PREVIOUS, null, false);
	}
	
	public static void gotoCheckpoint(Checkpoint cp, int eventType, GlobalKeysState oldKeySets, boolean hasBeenReset) {
		System.out.print("Loading checkpoint: "+cp.getName()+"... ");
		boolean reset=eventType==CHECKPOINT_LOAD_ABSOLUTE||eventType==CHECKPOINT_RELOAD_PREVIOUS;
		
		if(reset) {
			Player.me.resetDamage();
			Player.me.controls=true;
		}
		
		if(reset&&!hasBeenReset)
			WorldEditor.spawnMap(World.me.getCurrentMapData().name, reset);
		
		// The snapshot is taken before this checkpoint's keys are added, so a later reload returns
		// the keys to how they were on arrival. LOAD_ABSOLUTE first resets to the given keys,
		// which is null when called from the constructor.
		if(eventType==CHECKPOINT_RELOAD_PREVIOUS) {
			assert(backupState!=null);
			GlobalKeys.reset(backupState);
		} else {
			if(eventType==CHECKPOINT_LOAD_ABSOLUTE)
				GlobalKeys.reset(oldKeySets);
			backupState=GlobalKeys.copyState();
		}
		
		if(reset)
			GlobalKeys.reAddKeys();
		
		for(String key:cp.getKeys())
			GlobalKeys.addKey(key);
		
		if(reset)
			cp.applyOrientation();
		
		// Instances are started whenever the map was freshly spawned, whether here or by the
		// caller.
		if(reset||hasBeenReset)
			WorldEditor.me.startInstances();
		
		currentCheckpoint=cp;
	}
	
	public static Checkpoint getCurrentCheckpoint() {
		return currentCheckpoint;
	}
	
	public static GlobalKeysState getPreviousKeysState() {
		return backupState;
	}
	
	/**
	 * `me` and the singletons must exist before gotoCheckpoint runs, because it reads World.me,
	 * WorldEditor.me and Player.me.
	 */
	public Root(V3D pos) {
		super(pos,0);
		
		isPermanent=true;
		
		me=this;
		
		new World(new V3D());
		new WorldEditor(new V3D());
		new SkyBox(new V3D());
		new EffectDepthUnmasker(new V3D());
		new Camera(new V3D(0, 0, 16));
		new Overlay();
		new OpaqueGeometryBatcher();
		new Player(new V3D(), Main.getPlayerAppearance());
		
		gotoCheckpoint(START_MAP, START_CHECKPOINT_NAME, CHECKPOINT_LOAD_ABSOLUTE, null);
	}
	
	public void step() {
		super.step();
		
		if(!WorldEditor.me.isEditingEnabled()) {
			// Debug shortcuts that work only outside edit mode: Ctrl+1 clears damage, Ctrl+2 hits
			// the player for 100, and Ctrl+3 reloads the last checkpoint.
			if(IOH.checkKey(KeyEvent.VK_CONTROL)&&IOH.checkKeyPressed(KeyEvent.VK_1))
				Player.me.resetDamage();
			else if(IOH.checkKey(KeyEvent.VK_CONTROL)&&IOH.checkKeyPressed(KeyEvent.VK_2))
				Player.me.hit(100, V3D.ZERO, 1);
			else if(IOH.checkKey(KeyEvent.VK_CONTROL)&&IOH.checkKeyPressed(KeyEvent.VK_3))
				reloadLastCheckpoint();
		}
	}
	
	public void endStep() {
		super.endStep();
		
		// Runs in endStep so the camera follows positions after all entities have stepped.
		Camera.me.updateToTargetPosition();
	}
	
	/**
	 * Sets up a 2D pixel projection with the origin at the top left and y pointing down. It also
	 * turns off depth writes, lighting and culling, and leaves that state set for the render calls
	 * that follow.
	 */
	public void render() {
		GL2 gl=GFX.gl;
		
		gl.glDisable(GL2.GL_LIGHTING);
		gl.glDisable(GL2.GL_CULL_FACE);
		
		gl.glDepthMask(false);
		
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glOrtho(0, Scene.width, Scene.height, 0, -1, 1);
		
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glLoadIdentity();
	}
}
