/*
 * Spawns a single Gunlegs boss on the grid supplied by GriddedCubicleBoss and ends the scenario
 * when it is destroyed. spawnBoss registers this object as the boss's destruction listener, so
 * instanceDestroyed is where defeat is recorded and the spawner is told the scenario is over.
 */
package game.esoteric.scenarios;

import game.Entity;
import game.GuardianEntranceEffect;
import game.Gunlegs;
import game.esoteric.ScenarioSpawner;

import java.util.ArrayList;

import mechanics.DestructionListener;
import mechanics.Grid;

import util.V3D;

public class GunlegsImpl extends GriddedCubicleBoss implements DestructionListener {
	
	public GunlegsImpl(ScenarioSpawner scenarioSpawner) {
		super(scenarioSpawner);
	}
	
	@Override
	void spawnBoss(ArrayList<Entity> scenarioObjects, V3D pos, Grid grid) {
		Gunlegs boss = new Gunlegs(pos.clone(), grid);
		boss.addDestructionListener(this);
		scenarioObjects.add(boss);
		GuardianEntranceEffect e = new GuardianEntranceEffect(pos.clone(), boss.radius * 1.5);
		e.duration = 100;
	}
	

	@Override
	public void instanceDestroyed(Entity e) {
		// Destructions reported while the spawner is not spawned are ignored, so defeated and
		// scenarioEnded run only during a live encounter.
		if (spawner.isSpawned()) {
			defeated();
			System.out.println("Gunlegs defeated");
			spawner.scenarioEnded();
		}
		
	}
	
	@Override
	public void instanceRevived(Entity e) {
		throw new RuntimeException("This should not happen");
	}
	
}
