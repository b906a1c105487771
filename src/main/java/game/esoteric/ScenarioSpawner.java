/*
 * Places one of a fixed set of scripted encounters in the level and drives its life cycle. The
 * chosen Scenario's implementation class is built by reflection and creates static props at the
 * spawner's position. An ON message makes it spawn its active objects, and an OFF message, reset
 * or destroy tears them down. The implementation calls scenarioEnded to push ON to non-cave links.
 * Cave queries are forwarded only when the implementation is a CaveScenarioImpl; otherwise they
 * answer false or do nothing.
 */
package game.esoteric;

import game.Entity;
import game.esoteric.scenarios.EvilCannonImpl;
import game.esoteric.scenarios.EvilElevatorImpl;
import game.esoteric.scenarios.EvilTireImpl;
import game.esoteric.scenarios.EvilTreeImpl;
import game.esoteric.scenarios.GunlegsImpl;
import game.esoteric.scenarios.MelindaImpl;
import game.esoteric.scenarios.MinionPegasusImpl;
import game.esoteric.scenarios.MitrailleuseImpl;
import game.esoteric.scenarios.RotorImpl;

import graphics.GFX;

import java.util.ArrayList;
import java.util.Arrays;

import mechanics.CaveLinkable;
import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.PN;
import util.V3D;

@Linkable.HelpText("Will trigger the scenario when receiving an ON event. If an OFF event is received after the scenario has started, then it will end abruptly.\nWill send an OFF event at game start, and an ON event when the scenario has completed.\nIn addition, some scenarios should be linked with Cave objects as part of the cave network.")
public class ScenarioSpawner extends Entity implements Placeable, CaveLinkable, Customizable, StartResettable {
	/**
	 * Contract for a scenario implementation: createProps runs once after construction, spawn and
	 * despawning pair up per ON/OFF cycle, positionChanged follows editor moves, and
	 * destroyingProps precedes dropping the instance.
	 */
	public static interface ScenarioImpl {

		/**
		 * Create props. pos is the top left corner of (typically) where
		 * players stand, and is persistent in memory (you can store a reference
		 * to it).
		 * 
		 * @param pos
		 */
		void createProps(ArrayList<Entity> targetContainer, V3D pos);

		/**
		 * Spawn props and any appropriate objects. pos is the top left corner
		 * of (typically) where players stand, and is persistent in memory (you
		 * can store a reference to it).
		 */
		void spawn(ArrayList<Entity> targetContainer, V3D pos);

		/**
		 * Called before props are removed from the world.
		 */
		void destroyingProps();

		/**
		 * Called before the spawned objects are destroyed.
		 */
		void despawning();

		/**
		 * Called when pos changes (when Editor moves it, for example).
		 * 
		 * newPos shares the same values as pos passed to createProps() and
		 * spawn(), so you can choose to modify them or not.
		 * 
		 * @param props
		 *            previously created via createProps()
		 * @param newPos
		 *            New position of the Spawner
		 * @param delta
		 *            Change in position
		 */
		void positionChanged(ArrayList<Entity> props, V3D newPos, V3D delta);

		ScenarioSpawner getSpawner();
	}
	/**
	 * For implementations of this type the spawner forwards its CaveLinkable queries, link
	 * acceptance, link changes and section masks, and keeps mutual links with CaveLinkable
	 * partners.
	 */
	public static interface CaveScenarioImpl extends ScenarioImpl {
		/**
		 * See CaveLinkable.isBarrier() - Note that this only applies if this is
		 * the currently incarnated Scenario.
		 */
		boolean isBarrier();

		/**
		 * See CaveLinkable.isEntrance() - Note that this only applies if this
		 * is the currently incarnated Scenario.
		 */
		boolean isEntrance();

		boolean isInside(V3D position, double slack);

		void getMasksFor(V3D[] positions, long[] buffer, boolean[] vetoMasks, double slack);

		boolean acceptLink(Linkable source) throws IllegalArgumentException;

		void linksChanged(LinkState links);

		void setSectionMask(long sectionMask);
	}
	enum Parameters {
		@PN("Scenario") SCENARIO
	};
	/**
	 * Each constant pairs an editor icon texture name with the implementation class that
	 * createProps instantiates.
	 */
	public enum Scenario {
		Melinda("iconMelinda", MelindaImpl.class),
		Rotor("iconRotor", RotorImpl.class),
		EvilElevator("iconGameMaster", EvilElevatorImpl.class),
		EvilCannon("iconCannon", EvilCannonImpl.class),
		EvilTire("iconTire", EvilTireImpl.class),
		Gunlegs("iconGunlegs", GunlegsImpl.class),
		Mitrailleuse("iconMitrailleuse", MitrailleuseImpl.class),
		EvilTree("iconTree", EvilTreeImpl.class),
		MinionPegasus("iconMinion", MinionPegasusImpl.class);
		final String icon;
		/**
		 * The class needs a constructor whose only parameter is the spawner's runtime class,
		 * because createProps looks it up with getDeclaredConstructor(getClass()).
		 */
		private Class<? extends ScenarioImpl> spawner;

		private Scenario(String icon, Class<? extends ScenarioImpl> spawner) {
			this.icon = icon;
			this.spawner = spawner;
		}
	}
	public Scenario scenario;
	/** Props created for the current Scenario */
	private ArrayList<Entity> propObjects;
	/**
	 * Non-null only while spawned is true; despawn destroys its entries and sets it back to null.
	 */
	private ArrayList<Entity> scenarioObjects;

	/**
	 * Null between destroyProps and the next createProps, which asserts that it is null.
	 */
	private ScenarioImpl currentSpawner;

	private boolean spawned = false;

	/**
	 * Set by scenarioEnded, and while set sendInitialMessage sends nothing; cleared by spawn and
	 * by despawn of a running scenario.
	 */
	private boolean defeated = false;

	/**
	 * Position at the last transformationChanged, from which the next prop shift is measured.
	 */
	private V3D prevPos;

	private boolean traversed;

	private LinkState links = new LinkState();

	/**
	 * prevPos is a copy, so later changes to pos yield a non-zero delta in transformationChanged.
	 */
	public ScenarioSpawner(V3D pos, Scenario scenario) {
		super(pos);
		this.scenario = scenario;
		this.tex = GFX.tex(scenario.icon);
		createProps();
		prevPos = pos.clone();
	}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) {
		assert propertyName.equals(Parameters.SCENARIO);
		// The old props, links and implementation are torn down before the new one is built, since
		// createProps asserts none remain.
		if (scenario != value) {
			// the scenario changed.. we need to create a new spawner
			destroyProps();
			scenario = (Scenario) value;
			this.tex = GFX.tex(scenario.icon);
			createProps();
		}
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		if (propertyName.equals(Parameters.SCENARIO))
			return scenario;
		return null;
	}

	@Override
	public Enum<?>[] getParameterNames() {
		return Parameters.values();
	}

	@Override
	public boolean isParameterEnabled(Enum<?> propertyName) {
		return true;
	}

	@Override
	public void addLink(Linkable other) throws IllegalArgumentException {
		// Cave partners get a mutual link; any other target gets a one-way link accepted through
		// LinkState.
		if (currentSpawner instanceof CaveScenarioImpl && other instanceof CaveLinkable) {
			if (!acceptLink(other))
				throw new IllegalArgumentException("Mutual link impossible: " + this + " and " + other);
			// A back link from the other side means this is the reciprocal half of a mutual link,
			// so it is stored without calling back, which ends the two addLink calls.
			boolean other_ToMe = Arrays.asList(other.getLinks()).contains(this);
			if (other_ToMe) {
				links.addLink(other);
			}
			else {
				links.addIfAccepted(this, other);
			}
			if (!other_ToMe) {
				try {
					other.addLink(this);
				}
				catch (IllegalArgumentException e) {
					links.breakLink(other);
					System.err.println("Unexpected Failure:");
					e.printStackTrace();
					throw new IllegalArgumentException("Unexpected Failure: ", e);
				}
			}
		}
		else {
			links.addIfAccepted(this, other);
		}
	}

	@Override
	public boolean acceptLink(Linkable source) throws IllegalArgumentException {
		// Non-cave sources, or a scenario without cave support, are accepted unless LinkState
		// reports recursion; otherwise the cave implementation decides.
		if (!(source instanceof CaveLinkable) || !(currentSpawner instanceof CaveScenarioImpl)) {
			links.failIfRecursive(source);
			return true;
		}
		return ((CaveScenarioImpl) currentSpawner).acceptLink(source);
	}

	@Override
	public void breakLink(Linkable other) {
		links.breakLink(other);
		// The partner's back link is removed only while it still exists, which ends the mutual
		// breakLink recursion.
		if (other instanceof CaveLinkable) {
			if (currentSpawner instanceof CaveScenarioImpl) {
				if (Arrays.asList(other.getLinks()).contains(this)) {
					other.breakLink(this);
				}
			}
		}
	}

	@Override
	public Linkable[] getLinks() {
		return links.getLinks();
	}

	@Override
	public void setLinks(Linkable[] links) {
		this.links.setLinks(links);
	}

	private void breakAllLinks() {
		for (Linkable other : links.getLinks()) {
			breakLink(other);
		}
	}

	@Override
	public Object push(Linkable source, Object message) {
		// Returns true if ON started the scenario, false if it was already running, despawn's
		// result for OFF, and null for other messages.
		if (message.equals(DefaultMessage.TriggerOn)) {
			if (!spawned) {
				spawn();
				return true;
			}
			return false;
		}
		else if (message.equals(DefaultMessage.TriggerOff)) {
			return despawn();
		}
		return null;
	}

	@Override
	public void sendInitialMessage() {
		if (!defeated) {
			for (Linkable l : links) {
				if (!(l instanceof CaveLinkable))
					l.push(this, DefaultMessage.TriggerOff);
			}
		}
	}

	@Override
	public boolean isEntrance() {
		return currentSpawner instanceof CaveScenarioImpl && ((CaveScenarioImpl) currentSpawner).isEntrance();
	}

	@Override
	public void setTraversed(boolean t) {
		// A scenario without cave support always reports traversed, whatever is passed in.
		this.traversed = t || !(currentSpawner instanceof CaveScenarioImpl);
	}

	@Override
	public boolean isTraversed() {
		return traversed;
	}

	@Override
	public boolean isInside(V3D position, double slack) {
		return currentSpawner instanceof CaveScenarioImpl && ((CaveScenarioImpl) currentSpawner).isInside(position, slack);
	}

	@Override
	public void setSectionMask(long mask) {
		super.setSectionMask(mask);
		if (currentSpawner instanceof CaveScenarioImpl) {
			((CaveScenarioImpl) currentSpawner).setSectionMask(mask);
		}
	}

	@Override
	public void transformationChanged(byte mask) {
		// Bit 0x20 is tested first, so when it is set the props are not shifted, even if bit 0 is
		// set as well.
		if ((mask & 0x20) != 0) {
			if (currentSpawner instanceof CaveScenarioImpl) {
				((CaveScenarioImpl) currentSpawner).linksChanged(links);
			}
		}
		else if ((mask & 1) != 0) {
			if (currentSpawner != null && propObjects != null) {
				// For example, a move from (10,0,0) to (14,2,0) gives delta (4,2,0), which is
				// added to each placeable prop.
				V3D delta = pos.clone().sub(prevPos);
				for (Entity d : propObjects) {
					if (d instanceof Placeable) {
						((Placeable) d).getPosition().add(delta);
						((Placeable) d).transformationChanged((byte) 1);
					}
				}
				currentSpawner.positionChanged(propObjects, pos, delta);
			}
		}
		// Runs for every mask, so the next delta starts from the current position.
		prevPos.set(pos);
	}

	@Override
	public void start() {
		visible = false;
		for (Entity e : propObjects)
			e.visible = true;
	}

	@Override
	public void reset() {
		// A running scenario is torn down first, so reset returns to the unspawned, props-only
		// state.
		despawn();
		visible = true;
		for (Entity e : propObjects)
			e.visible = false;
	}

	@Override
	public void destroy() {
		// despawn must come first because destroyProps asserts that the scenario is not spawned.
		despawn();
		destroyProps();
		super.destroy();
	}

	@Override
	public void revive() {
		super.revive();
		// destroy nulled the props and the implementation, so they are rebuilt from the stored
		// scenario.
		createProps();
	}

	private void createProps() {
		assert propObjects == null;
		assert currentSpawner == null;
		propObjects = new ArrayList<Entity>();
		System.out.print(this + " is spawning Scenario-specific props... ");
		try {
			Class<? extends ScenarioImpl> s = scenario.spawner;
			// If construction throws, the error is printed and currentSpawner stays null, so the
			// createProps call below throws a NullPointerException.
			this.currentSpawner = (ScenarioImpl) s.getDeclaredConstructor(getClass()).newInstance(this);
		}
		catch (Exception e) {
			System.err.println("Error in ScenarioSpawner implementation for: " + scenario + ": " + scenario.spawner);
			e.printStackTrace();
		}
		currentSpawner.createProps(propObjects, pos);
		for (Entity e : propObjects)
			e.visible = false;
		System.out.println("Ok.");
	}

	private void spawn() {
		assert scenarioObjects == null;
		spawned = true;
		defeated = false;
		scenarioObjects = new ArrayList<Entity>();
		System.out.print("Spawning Scenario-specific objects... ");
		currentSpawner.spawn(scenarioObjects, pos);
	}

	private boolean destroyProps() {
		assert !spawned;
		if (propObjects != null) {
			// Links are broken while currentSpawner is still set, because breakLink checks for a
			// CaveScenarioImpl to decide whether to remove the partner's back link.
			breakAllLinks();
			currentSpawner.destroyingProps();
			currentSpawner = null;
			for (Entity d : propObjects) {
				if (!d.isDestroyed())
					d.destroy();
			}
			propObjects = null;
			return true;
		}
		return false;
	}

	private boolean despawn() {
		// Returns false and does nothing when not spawned, so OFF messages, reset and destroy can
		// all call it.
		if (spawned) {
			currentSpawner.despawning();
			spawned = false;
			defeated = false;
			for (Entity d : scenarioObjects) {
				if (!d.isDestroyed())
					d.destroy();
			}
			scenarioObjects = null;
			return true;
		}
		return false;
	}

	/**
	 * To be invoked by private Scenario implementations when the player has
	 * defeated the Scenario.
	 */
	public void scenarioEnded() {
		// The spawned objects remain until an OFF message, reset or destroy despawns them.
		defeated = true;
		for (Linkable l : links) {
			if (!(l instanceof CaveLinkable)) {
				l.push(this, DefaultMessage.TriggerOn);
			}
		}
	}

	@Override
	public String toString() {
		return super.toString() + "(" + scenario + ")";
	}

	@Override
	public void render() {
		if (propObjects != null) {
			for (Entity e : propObjects)
				e.render();
		}
		// The icon is drawn 32 units further along z than the props, and the shift is undone so
		// later rendering is unaffected.
		GFX.gl.glTranslatef(0, 0, 32);
		super.render();
		GFX.gl.glTranslatef(0, 0, -32);
	}
	@Override
	public boolean isBarrier() {
		return currentSpawner instanceof CaveScenarioImpl && ((CaveScenarioImpl) currentSpawner).isBarrier();
	}

	@Override
	public void getMasksFor(V3D[] positions, long[] buffer, boolean[] vetoMasks, double slack) {
		if (currentSpawner instanceof CaveScenarioImpl) {
			((CaveScenarioImpl) currentSpawner).getMasksFor(positions, buffer, vetoMasks, slack);
		}
	}
	public boolean isSpawned() {
		return spawned;
	}
}
