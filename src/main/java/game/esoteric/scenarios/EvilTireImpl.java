/*
 * A minimal scenario with no props. spawn adds a single EvilTire at the spawn position.
 * Despawning, prop destruction and position changes need no work.
 */
package game.esoteric.scenarios;

import game.Entity;
import game.EvilTire;
import game.esoteric.ScenarioSpawner;

import java.util.ArrayList;

import util.V3D;

public class EvilTireImpl implements ScenarioSpawner.ScenarioImpl {

	private final ScenarioSpawner spawner;

	public EvilTireImpl(ScenarioSpawner scenarioSpawner) {
		this.spawner = scenarioSpawner;
	}

	@Override
	public void createProps(ArrayList<Entity> propObjects, V3D pos) {
	}

	@Override
	public void spawn(ArrayList<Entity> scenarioObjects, V3D pos) {
		// The tire gets pos.clone() rather than pos itself, and it goes into scenarioObjects so
		// the spawner can track it.
		EvilTire m = new EvilTire(pos.clone());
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
