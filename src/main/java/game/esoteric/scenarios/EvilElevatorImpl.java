/*
 * A cave-network boss room. createProps builds the room mesh and a tilted water puddle, and spawn
 * adds a GameMaster boss whose destruction ends the scenario through the spawner. Inside tests and
 * section masks go to the room mesh and do nothing until createProps has built it. The room counts
 * as a cave entrance while fewer than two cave links are attached, acceptLink throws once two are
 * counted, and linksChanged recounts them from the full link state.
 */
package game.esoteric.scenarios;

import game.Entity;
import game.GameMaster;
import game.GuardianEntranceEffect;
import game.environment.VolObjMesh;
import game.environment.Water;
import game.esoteric.ScenarioSpawner;

import java.util.ArrayList;

import mechanics.CaveLinkable;
import mechanics.DestructionListener;
import mechanics.editor.Linkable;

import util.V3D;

public class EvilElevatorImpl implements ScenarioSpawner.CaveScenarioImpl, DestructionListener {

	private final ScenarioSpawner spawner;
	/**
	 * Scale shared by the room mesh and the boss.
	 */
	static final int SCALE = 48;

	public EvilElevatorImpl(ScenarioSpawner scenarioSpawner) {
		spawner = scenarioSpawner;
	}

	byte numCaveLinks = 0;
	VolObjMesh room;
	Water puddle;

	@Override
	public void createProps(ArrayList<Entity> propObjects, V3D pos) {
		room = new VolObjMesh(pos.clone(), "evilElevatorRoom.obj", "evilElevatorRoom.obj", SCALE, VolObjMesh.TEXGEN.CAVE);
		propObjects.add(room);
		// size = 7*48 = 336. The puddle origin is shifted by -336 on x and y, and the scale makes
		// the repeated tiles span 2*size = 672, giving a square centred on pos.
		double size = 7*SCALE;
		puddle = new Water(pos.clone().add(-size, -size, 16), false, 2, 2);
		// Both slopes are set to π/4.
		puddle.xSlope = Math.PI*0.25;
		puddle.ySlope = Math.PI*0.25;
		puddle.setScale((float)(size * 2.0 / (puddle.hRepeat*puddle.w)), (float)(size * 2.0 / (puddle.vRepeat*puddle.h)), 8);
		propObjects.add(puddle);
	}

	@Override
	public void spawn(ArrayList<Entity> scenarioObjects, V3D pos) {
		GameMaster boss = new GameMaster(pos.clone(), SCALE);
		boss.addDestructionListener(this);
		GuardianEntranceEffect e = new GuardianEntranceEffect(pos.clone(), boss.radius*1.5);
		e.duration = 100;
		scenarioObjects.add(boss);
	}

	@Override
	public void destroyingProps() {
		room.destroy();
	}

	@Override
	public void despawning() {
	}

	@Override
	public void positionChanged(ArrayList<Entity> propObjects, V3D pos, V3D offset) {
	}

	@Override
	public boolean isBarrier() {
		return false;
	}

	@Override
	public boolean isEntrance() {
		// Counts as an entrance while it has fewer than two cave links.
		if (numCaveLinks < 2)
			return true;
		else
			return false;
	}

	@Override
	public boolean isInside(V3D position, double slack) {
		if (room != null && room.isInside(position, slack))
				return true;
		return false;
	}

	@Override
	public void getMasksFor(V3D[] positions, long[] buffer, boolean[] vetoMasks, double slack) {
		if (room != null)
			room.getMasksFor(positions, buffer, vetoMasks, slack);
	}

	@Override
	public boolean acceptLink(Linkable source) throws IllegalArgumentException {
		// numCaveLinks changes only in linksChanged, so this limit uses the last recount.
		if (numCaveLinks >= 2)
			throw new IllegalArgumentException("Evil Elevator can only have 2 links in cave network");
		return true;
	}

	@Override
	public void setSectionMask(long mask) {
		// The puddle is masked together with the room. Both are created together in createProps,
		// so checking room covers puddle.
		if (room != null) {
			room.setSectionMask(mask);
			puddle.setSectionMask(mask);
		}
	}

	@Override
	public void linksChanged(Linkable.LinkState links) {
		numCaveLinks = 0;
		for (Linkable l : links) {
			if (l instanceof CaveLinkable)
				numCaveLinks++;
		}
	}

	@Override
	public void instanceDestroyed(Entity e) {
		// Acts only while the spawner reports the scenario as spawned, so a destruction after it
		// has ended is ignored.
		if (spawner.isSpawned()) {
			System.out.println("Evil Elevator defeated");
			spawner.scenarioEnded();
		}
	}

	@Override
	public void instanceRevived(Entity e) {
		// The boss is never expected to revive, so a revival throws.
		throw new RuntimeException("This should not happen.");
	}

	@Override
	public ScenarioSpawner getSpawner() {
		return spawner;
	}
}
