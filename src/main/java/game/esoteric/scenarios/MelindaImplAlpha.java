/*
 * Larger variant of the Melinda arena. The constructor widens arenaRadius to 640 before any prop
 * or spawn call uses it, so the floor cylinder gets radius 656. Its spawn hook places Melinda
 * relative to the pos argument instead of the stored center, and it does not set canUseSword.
 */
package game.esoteric.scenarios;

import game.Entity;
import game.Melinda;
import game.Player;
import game.environment.VolCylinder;
import game.environment.World;
import game.esoteric.ScenarioSpawner;

import java.util.ArrayList;

import mechanics.PonyData;

import util.V3D;

public class MelindaImplAlpha extends MelindaImpl {

	public MelindaImplAlpha(ScenarioSpawner scenarioSpawner) {
		super(scenarioSpawner);
		arenaRadius = 640;
	}
	
	@Override
	public void createPropsImpl(ArrayList<Entity> propObjects, V3D pos) {
		VolCylinder cylinder = new VolCylinder(pos.clone().add(0, 0, -224), new V3D(0, 0, 1).normalize(), arenaRadius + 16, 224);
		propObjects.add(cylinder);
	}

	@Override
	public void spawnImpl(ArrayList<Entity> scenarioObjects, V3D pos) {
		Melinda melinda = new Melinda(World.me.getGroundV3D(pos.x() - 160, pos.y(), pos.z() + 256, Player.me.stdRadius), PonyData.MELINDA, pos.clone(), arenaRadius, this);
		scenarioObjects.add(melinda);
	}
}
