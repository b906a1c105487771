/*
 * A minimal scenario with no props. spawn adds a single EvilTree at the spawn position.
 * Despawning, prop destruction and position changes need no work.
 */
package game.esoteric.scenarios;

import game.Entity;
import game.EvilTree;
import game.esoteric.ScenarioSpawner;

import java.util.ArrayList;

import util.V3D;

public class EvilTreeImpl implements ScenarioSpawner.ScenarioImpl {

	private final ScenarioSpawner spawner;

	public EvilTreeImpl(ScenarioSpawner scenarioSpawner) {
		this.spawner = scenarioSpawner;
	}

	@Override
	public void createProps(ArrayList<Entity> propObjects, V3D pos) {
	}

	@Override
	public void spawn(ArrayList<Entity> scenarioObjects, V3D pos) {
		// The tree gets pos.clone() rather than pos itself, and it goes into scenarioObjects so
		// the spawner can track it.
		EvilTree m = new EvilTree(pos.clone());
		scenarioObjects.add(m);
	}

	@Override
	public void destroyingProps() {
	}

	@Override
	public void despawning() {
	}

	@Override
	public void positionChanged(ArrayList<Entity> propObjects, V3D pos,	V3D offset) {
	}

	@Override
	public ScenarioSpawner getSpawner() {
		return spawner;
	}
}
