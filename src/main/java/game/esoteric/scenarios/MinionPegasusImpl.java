/*
 * Runs a MinionPegasus encounter inside a large ring. createProps only records the center. spawn
 * builds a curse cylinder of radius 3000 around that center and places the minion, registering
 * this object as its destruction listener. positionChanged keeps the center in step with moved
 * props, and despawning drops the cylinder reference. createProps must precede spawn.
 */
package game.esoteric.scenarios;

import game.BlockingCurseCylinder;
import game.Entity;
import game.MinionPegasus;
import game.Player;
import game.environment.World;
import game.esoteric.ScenarioSpawner;

import java.util.ArrayList;

import mechanics.DestructionListener;

import util.V3D;

public class MinionPegasusImpl implements ScenarioSpawner.ScenarioImpl, DestructionListener {

	int arenaRadius = 3000;
	private final ScenarioSpawner spawner;
	private V3D center;
	private BlockingCurseCylinder curseCylinder;
	
	public MinionPegasusImpl(ScenarioSpawner scenarioSpawner) {
		spawner = scenarioSpawner;
	}
	
	@Override
	public final void createProps(ArrayList<Entity> propObjects, V3D pos) {
		center = pos.clone();
	}
	
	@Override
	public final void spawn(ArrayList<Entity> scenarioObjects, V3D pos) {
		// The cylinder is lowered by 512 and given a height argument of 1024, twice that drop, so
		// half of the span lies below the center.
		curseCylinder = new BlockingCurseCylinder(center.clone().add(0, 0, -512), arenaRadius, 1024, false, true);
		scenarioObjects.add(curseCylinder);
		
		// The minion starts 160 toward -x and 256 above the center, and the arena radius is passed
		// along with a copy of the center.
		MinionPegasus m = new MinionPegasus(World.me.getGroundV3D(center.x() - 160, center.y(), center.z() + 256, Player.me.stdRadius), center.clone(), arenaRadius);
		m.addDestructionListener(this);
		scenarioObjects.add(m);
	}
	

	@Override
	public void destroyingProps() { }

	@Override
	public final void despawning() {
		curseCylinder = null;
	}

	@Override
	public final void positionChanged(ArrayList<Entity> propObjects, V3D pos, V3D offset) {
		center.add(offset);
	}

	@Override
	public final ScenarioSpawner getSpawner() {
		return spawner;
	}

	@Override
	public void instanceDestroyed(Entity e) {  }

	@Override
	public void instanceRevived(Entity e) {
		System.err.println(this + ": This does not happen");
	}
	
}
