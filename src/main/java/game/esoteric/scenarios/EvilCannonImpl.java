/*
 * Sets up a crab boss arena with two cannons. createProps places the cannons on opposite sides of
 * the arena center and pairs them as neighbors. spawn adds a blocking curse cylinder and a crab
 * that is wired to both cannons, and this object listens for destruction events. The scenario ends
 * when the crab is dead and both cannons report inert: music stops, the cylinder despawns and the
 * spawner is told. despawning and positionChanged put the cannons back on their ring. createProps
 * must run before spawn, because spawn hands the cannons array to the crab.
 */
package game.esoteric.scenarios;

import audio.Audio;

import game.BlockingCurseCylinder;
import game.Crab;
import game.Entity;
import game.EvilCannon;
import game.Gnome;
import game.environment.World;
import game.esoteric.ScenarioSpawner;

import java.util.ArrayList;

import mechanics.DestructionListener;

import util.V3D;

public class EvilCannonImpl implements ScenarioSpawner.ScenarioImpl, DestructionListener {

	private final ScenarioSpawner spawner;
	static final int ARENA_RADIUS = 960;
	/**
	 * setNeighbor and the inert check index cannons 0 and 1 directly, so both rely on exactly two
	 * cannons.
	 */
	static final int NUM_CANNONS = 2;

	public EvilCannonImpl(ScenarioSpawner scenarioSpawner) {
		this.spawner = scenarioSpawner;
	}

	EvilCannon[] cannons = new EvilCannon[NUM_CANNONS];
	BlockingCurseCylinder curseCylinder;

	private boolean bossIsInProgress = false;
	private boolean crabIsDead;

	@Override
	public void createProps(ArrayList<Entity> propObjects, V3D pos) {
		for (int i = 0; i < NUM_CANNONS; i++) {
			// The angle is 2πi/N with sin negated. For i=0, cos=1 and the cannon sits at
			// pos+(-256,0). For i=1, cos=-1 and it sits at pos+(256,0). Either way its x axis
			// (cos,sin) points back toward the center.
			double cos = Math.cos(Math.PI*2*i/NUM_CANNONS);
			double sin = -Math.sin(Math.PI*2*i/NUM_CANNONS);
			EvilCannon cannon = new EvilCannon(pos.clone().add(-256.0*cos, -256.0*sin, 0.0), false, pos.clone(), ARENA_RADIUS, this);
			cannons[i] = cannon;
			cannon.x.set(cos, sin, 0.0);
			cannon.y.set(-sin, cos, 0.0);
			// Rotates the muzzle's offset from the cannon by the same angle with a 2D rotation
			// about the cannon position.
			double xo = cannon.muzzle.pos.x()-cannon.pos.x();
			double yo = cannon.muzzle.pos.y()-cannon.pos.y();
			cannon.muzzle.pos.p[0] = cannon.pos.x()+xo*cos-yo*sin;
			cannon.muzzle.pos.p[1] = cannon.pos.y()+xo*sin+yo*cos;
			propObjects.add(cannon);
		}
		// The two cannons point at each other as neighbors.
		cannons[0].setNeighbor(cannons[1]);
		cannons[1].setNeighbor(cannons[0]);
	}

	@Override
	public void spawn(ArrayList<Entity> scenarioObjects, V3D pos) {
		bossIsInProgress = true;
		crabIsDead = false;
		curseCylinder = new BlockingCurseCylinder(pos.clone(), ARENA_RADIUS, 768, false, true);
		scenarioObjects.add(curseCylinder);
		EvilCannon.playMusicOnAttach = true;
		// The crab starts on the ground, sampled from 128 units above the spawn point, and gets
		// the same arena radius and both cannons.
		Crab crab = new Crab(pos.clone().z(World.me.getGround(pos.x(), pos.y(), pos.z()+128.0)), pos, ARENA_RADIUS, cannons);
		scenarioObjects.add(crab);
		// Registers this object so the crab's death reaches instanceDestroyed and can complete the
		// win check.
		crab.addDestructionListener(this);
		for (EvilCannon cannon : cannons) {
			cannon.setCrab(crab);
		}
	}

	@Override
	public void destroyingProps() {
	}

	@Override
	public void despawning() {
		// Only a boss fight in progress needs the cannons reset.
		if (!bossIsInProgress)
			return;
		for (int i = 0; i < NUM_CANNONS; i++) {
			EvilCannon cannon = cannons[i];
			cannon.terminate();
			double cos = Math.cos(Math.PI*2*i/NUM_CANNONS);
			double sin = -Math.sin(Math.PI*2*i/NUM_CANNONS);
			// Same ring placement as createProps, around the stored arena center. Ground is
			// sampled from 480 (16*30) units above, then raised by the cannon radius. The muzzle
			// is set mXOff behind along the facing direction, and both speeds are zeroed.
			cannon.pos.set(cannon.arenaCenter).add(-256.0*cos, -256.0*sin, 0.0);
			cannon.pos.z(World.me.getGround(cannon.pos.x(), cannon.pos.y(), cannon.pos.z()+16*30)+cannon.radius);
			cannon.x.set(cos, sin, 0.0);
			cannon.y.set(-sin, cos, 0.0);
			cannon.z.set(V3D.Z);
			cannon.speed.set(0.0, 0.0, 0.0);
			cannon.muzzle.pos.set(cannon.pos).add(-cos*cannon.mXOff, -sin*cannon.mXOff, 0.0);
			cannon.muzzle.speed.set(0.0, 0.0, 0.0);
		}
		Audio.stopMusic(0);
		curseCylinder = null;
		bossIsInProgress = false;
	}

	@Override
	public void positionChanged(ArrayList<Entity> propObjects, V3D pos,
			V3D offset) {
		for (int i = 0; i < NUM_CANNONS; i++) {
			EvilCannon cannon = cannons[i];
			double cos = Math.cos(Math.PI*2*i/NUM_CANNONS);
			double sin = -Math.sin(Math.PI*2*i/NUM_CANNONS);
			// Unlike despawning, this moves the ring to the new pos and also updates arenaCenter.
			// Speeds are left untouched.
			cannon.pos.set(pos).add(-256.0*cos, -256.0*sin, 0.0);
			cannon.pos.z(World.me.getGround(cannon.pos.x(), cannon.pos.y(), cannon.pos.z()+16*30)+cannon.radius);
			cannon.arenaCenter.set(pos);
			cannon.x.set(cos, sin, 0.0);
			cannon.y.set(-sin, cos, 0.0);
			cannon.z.set(V3D.Z);
			cannon.muzzle.pos.set(cannon.pos).add(-cos*cannon.mXOff, -sin*cannon.mXOff, 0.0);
		}
	}

	@Override
	public void instanceDestroyed(Entity e) {
		// Gnome deaths are only logged. Any entity that is neither Gnome nor Crab throws.
		if (e instanceof Gnome) {
			System.out.print("Gnome destroyed("+e+"). ");
		} else if (e instanceof Crab) {
			System.out.println("Crab is dead!");
			crabIsDead = true;
		} else {
			throw new IllegalArgumentException("Unknown event source: "+e);
		}

		// Checked on every event. The bossIsInProgress guard makes the ending run once, because it
		// clears the flag.
		if (bossIsInProgress && cannons[0].isInert() && cannons[1].isInert() && crabIsDead) {
			System.out.println("All gnomes destroyed, crab is dead, cannons defeated");
			Audio.stopMusic(120);
			bossIsInProgress = false;
			curseCylinder.despawn();
			curseCylinder = null;
			spawner.scenarioEnded();
		}
	}

	@Override
	public void instanceRevived(Entity e) {
		System.err.println("Error("+this+"): Gnomes should not be revived...");
	}

	@Override
	public ScenarioSpawner getSpawner() {
		return spawner;
	}
}
