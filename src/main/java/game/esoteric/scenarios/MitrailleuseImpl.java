/*
 * Spawns three Mitrailleuse turrets on the gridded arena and ends the scenario once all three are
 * destroyed. spawnBoss resets the counter and places one turret at pos and two offset along y.
 * Each turret reports to instanceDestroyed, which counts destructions while the spawner is spawned
 * and calls defeated and scenarioEnded on the third.
 */
package game.esoteric.scenarios;

import game.Entity;
import game.GuardianEntranceEffect;
import game.Mitrailleuse;
import game.esoteric.ScenarioSpawner;

import java.util.ArrayList;

import mechanics.DestructionListener;
import mechanics.Grid;

import util.V3D;

public class MitrailleuseImpl extends GriddedCubicleBoss implements DestructionListener {
	
	private byte numEnemiesDefeated;
	
	public MitrailleuseImpl(ScenarioSpawner scenarioSpawner) {
		super(scenarioSpawner);
	}
	
	@Override
	int getNumColumnsInRow() {
		return 2;
	}
	
	@Override
	void spawnBoss(ArrayList<Entity> scenarioObjects, V3D pos, Grid grid) {
		// Resetting here lets a respawned encounter count from zero again.
		numEnemiesDefeated = 0;
		Mitrailleuse boss = new Mitrailleuse(pos.clone(), grid, (byte) 2);
		boss.addDestructionListener(this);
		scenarioObjects.add(boss);
		GuardianEntranceEffect e = new GuardianEntranceEffect(pos.clone(), boss.radius * 1.5);
		e.duration = 100;
		
		// The side turrets sit 2*getScale()*8/slots along +y and -y, where slots counts columns
		// plus corridors in a row. They are turned a quarter turn in opposite directions: -π/2 for
		// the +y turret and +π/2 for the -y turret.
		final int slots = getNumColumnsInRow() + getNumCorridorsInRow();
		boss = new Mitrailleuse(pos.clone().add(0, 2 * getScale() * 8/slots, 0), grid, (byte) -1);
		boss.addDestructionListener(this);
		boss.angle -= 0.5f * (float)Math.PI;
		scenarioObjects.add(boss);
		e = new GuardianEntranceEffect(pos.clone(), boss.radius * 1.5);
		e.duration = 100;
		
		boss = new Mitrailleuse(pos.clone().add(0, -2 * getScale() * 8/slots, 0), grid, (byte) 1);
		boss.addDestructionListener(this);
		boss.angle += 0.5f * (float)Math.PI;
		scenarioObjects.add(boss);
		e = new GuardianEntranceEffect(pos.clone(), boss.radius * 1.5);
		e.duration = 100;
	}
	
	@Override
	public void instanceDestroyed(Entity e) {
		if (spawner.isSpawned()) {
			numEnemiesDefeated++;
			// The count must reach exactly 3, one per turret spawned above.
			if (numEnemiesDefeated == 3) {
				defeated();
				System.out.println("Mitrailleuses defeated");
				spawner.scenarioEnded();
			}
		}
		
		
	}
	
	@Override
	public void instanceRevived(Entity e) {
		throw new RuntimeException("This should not happen");
	}
	
}
