package main;

import game.Entity;

import mechanics.AbstractWorld;

/**
 * A room that init sets up once; after that, dispose and instate move it in and out of standby
 * while its state is kept.
 */
public interface GameState{
	
	public float interp();
	
	public float timeMod();
	
	/**
	 * Initialise the room.
	 */
	public void init();

	/**
	 * Call this in the event that the canvas becomes resized and the projection needs to be modified.
	 */
	public void canvasResized();
	
	/**
	 * Put me in standby mode. (temporary preservation)
	 */
	public void dispose();
	
	/**
	 * Put me back into the room.
	 */
	public void instate();
	
	/**
	 * Step all instances in the room and save previous positions
	 */
	public void step();
	
	/**
	 * @param partialTick interpolation
	 */
	public void render(float partialTick);
	
	public AbstractWorld getWorld();
	
	/**
	 * Add the instance of the given object to the active list.
	 * Make sure obj.alive = ALIVE
	 * @param obj
	 */
	public void instanceCreated(Entity obj);
	
	/**
	 * Remove the instance of the given object from the active list.
	 * Make sure obj.alive = DEAD
	 * @param obj
	 */
	public void instanceDestroyed(Entity obj);
	
	/**
	 * Call this before an entity is moved to a different depth layer.
	 * @param obj the entity that is being moved.
	 */
	public void preDepthChange(Entity obj);
	
	/**
	 * Call this after an entity is moved to a different depth layer.
	 * @param obj the entity that was moved.
	 */
	public void postDepthChange(Entity obj);
	
	public long getCurrentStep();
	
	/**
	 * Gets the blink state (0 or 1) of the room.
	 */
	public byte getBlink();
	
	/**
	 * Gets the fourstage state (0, 1, 2 or 3) of the room.
	 */
	public byte getFourstage();
	
	/**
	 * Gets the sixtystage state (0 -> 59) of the room.
	 */
	public byte getSixtystage();
	
	/**
	 * Gets the packed camera matrix.
	 * @return The 4x4 array packed into a 16 element buffer
	 */
	public float[] getCameraMatrix();
	
}
