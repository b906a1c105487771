/*
 * Sets up a circular arena for the Melinda fight. createProps builds a floor cylinder and records
 * the center, spawn raises a blocking curse cylinder around that center and places Melinda, and
 * melindaDefeated removes the cylinder and ends the scenario. createProps must run before spawn,
 * because spawn reads center. Subclasses change arenaRadius and override the two Impl hooks, while
 * the public entry points stay final.
 */
package game.esoteric.scenarios;

import game.BlockingCurseCylinder;
import game.Entity;
import game.Melinda;
import game.Player;
import game.environment.VolCylinder;
import game.environment.World;
import game.esoteric.ScenarioSpawner;

import java.util.ArrayList;

import mechanics.PonyData;

import util.V3D;

public class MelindaImpl implements ScenarioSpawner.ScenarioImpl {
	
	int arenaRadius = 384;
	private final ScenarioSpawner spawner;
	
	private V3D center;
	private BlockingCurseCylinder curseCylinder;
	
	public MelindaImpl(ScenarioSpawner scenarioSpawner) {
		spawner = scenarioSpawner;
	}
	
	@Override
	public final void createProps(ArrayList<Entity> propObjects, V3D pos) {
		createPropsImpl(propObjects, pos);
		// The hook runs before center is stored, so it must work from pos rather than center.
		center = pos.clone();
	}
	
	protected void createPropsImpl(ArrayList<Entity> propObjects, V3D pos) {
		// The cylinder is lowered 224 and given 224 as an argument, with a radius 16 wider than
		// the arena (400 for the default 384).
		VolCylinder cylinder = new VolCylinder(pos.clone().add(0, 0, -224), new V3D(0, 0, 1).normalize(), arenaRadius + 16, 224);
		propObjects.add(cylinder);
	}
	
	@Override
	public final void spawn(ArrayList<Entity> scenarioObjects, V3D pos) {
		curseCylinder = new BlockingCurseCylinder(center.clone(), arenaRadius, 512, false, true);
		scenarioObjects.add(curseCylinder);
		spawnImpl(scenarioObjects, pos);
	}

	protected void spawnImpl(ArrayList<Entity> scenarioObjects, V3D pos) {
		// Melinda starts 160 toward -x and 256 above the center, and getGroundV3D is given the
		// player's standard radius.
		Melinda melinda = new Melinda(World.me.getGroundV3D(center.x() - 160, center.y(), center.z() + 256, Player.me.stdRadius), PonyData.MELINDA, center.clone(), arenaRadius, this);
		melinda.canUseSword = true;
		scenarioObjects.add(melinda);
	}
	

	@Override
	public void destroyingProps() {
		
	}

	@Override
	public final void despawning() {
		curseCylinder = null;
	}

	@Override
	public final void positionChanged(ArrayList<Entity> propObjects, V3D pos, V3D offset) {
		// Shifting center keeps a later spawn aligned with props that were moved.
		center.add(offset);
	}
	
	public final void melindaDefeated() {
		if (spawner.isSpawned()) {
			System.out.println("Melinda defeated");
			curseCylinder.despawn();
			curseCylinder = null;
			spawner.scenarioEnded();
		}
	}

	@Override
	public final ScenarioSpawner getSpawner() {
		return spawner;
	}

}
