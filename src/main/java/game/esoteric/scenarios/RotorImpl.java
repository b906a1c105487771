/*
 * Builds the Rotor arena. createProps places three spiral towers evenly around the center. spawn
 * raises a curse cylinder and puts the Rotor on top of the tower farthest from the player.
 * bossIsInProgress is set on spawn and cleared on despawn or defeat, so instanceDestroyed ends the
 * scenario at most once per fight. createProps must precede spawn, which reads towers and
 * arenaCenter.
 */
package game.esoteric.scenarios;

import game.BlockingCurseCylinder;
import game.Entity;
import game.Player;
import game.Rotor;
import game.environment.VolSpiralTower;
import game.esoteric.ScenarioSpawner;

import java.util.ArrayList;

import mechanics.DestructionListener;

import util.Calc;
import util.V3D;

public class RotorImpl implements ScenarioSpawner.ScenarioImpl, DestructionListener {

	private final ScenarioSpawner spawner;
	static final int ARENA_RADIUS = 3600;
	static final int TOWER_RADIUS = 1600;
	
	V3D arenaCenter;
	VolSpiralTower[] towers;
	BlockingCurseCylinder curseCylinder;
	
	public RotorImpl(ScenarioSpawner scenarioSpawner) {
		this.spawner = scenarioSpawner;
	}

	private boolean bossIsInProgress = false;

	@Override
	public void createProps(ArrayList<Entity> propObjects, V3D pos) {
		// Tower bases start from a point 1600 below the center, and each base is lowered a further
		// 96.
		V3D bottom = pos.clone().add(0, 0, -TOWER_RADIUS);
		arenaCenter = pos.clone();
		
		towers = new VolSpiralTower[3];
		
		for (int i = 0; i < 3; i++) {
			// The towers lie 1600 from the center at 0°, 120° and 240°, with dy negated. For i=1
			// the angle 2π/3 gives dx = -800 and dy ≈ -1386.
			double angle = 2*Math.PI * i / (double) 3;
			double dx = TOWER_RADIUS * Math.cos(angle);
			double dy = -TOWER_RADIUS * Math.sin(angle);
			towers[i] = new VolSpiralTower(bottom.clone().add(dx, dy, -96), 384, 608, 96, 5000, 5);
			propObjects.add(towers[i]);
		}
	}

	@Override
	public void spawn(ArrayList<Entity> scenarioObjects, V3D pos) {
		
		curseCylinder = new BlockingCurseCylinder(arenaCenter.clone().add(0, 0, -256), ARENA_RADIUS, 5120, false, true);
		scenarioObjects.add(curseCylinder);
		
		// Spawn rotor on the farthest tower
		int start = 0;
		double maxDist = 0;
		for (int i = 0; i < towers.length; i++) {
			double dist = Calc.dist(Player.me.pos.x(), Player.me.pos.y(), towers[i].pos.x(), towers[i].pos.y());
			// Using >= lets a later tower win ties. Because maxDist starts at 0, tower 0 is chosen
			// at least when all distances are zero.
			if (dist >= maxDist) {
				maxDist = dist;
				start = i;
			}
		}
		// The Rotor starts 40 above the chosen tower's height plus stairVerticalRadius. It also
		// receives the gap between TOWER_RADIUS and the first tower's outerRadius.
		Rotor rotor = new Rotor(towers[start].pos.clone().add(0, 0, towers[start].height + towers[start].stairVerticalRadius + 40), towers, arenaCenter, TOWER_RADIUS - towers[0].outerRadius, ARENA_RADIUS);
		rotor.addDestructionListener(this);
		bossIsInProgress = true;
		scenarioObjects.add(rotor);
	}

	@Override
	public void destroyingProps() { }

	@Override
	public void despawning() {
		bossIsInProgress = false;
		curseCylinder = null;
	}

	@Override
	public void positionChanged(ArrayList<Entity> propObjects, V3D pos, V3D offset) {
		arenaCenter.add(offset);
	}
	

	@Override
	public void instanceDestroyed(Entity e) {
		// The flag ensures that only a destruction during an active fight removes the curse
		// cylinder and ends the scenario.
		if (bossIsInProgress) {
			assert (e instanceof Rotor);
			
			System.out.println("Rotor defeated");
			bossIsInProgress = false;
			curseCylinder.despawn();
			curseCylinder = null;
			spawner.scenarioEnded();
		}
	}

	@Override
	public void instanceRevived(Entity e) {
		new Throwable("Error: Rotor(" + e +") should not be revived...").printStackTrace();
	}

	@Override
	public ScenarioSpawner getSpawner() {
		return spawner;
	}

}
