package io;

import main.GameState;

/**
 * Receives the input events that IOH collected during a step. Events are only delivered while
 * the listener's game state is the current one.
 */
public interface IOHListener {
	public void handle(IOHEvent e);

	/**
	 * @return the game state this listener belongs to.
	 */
	public GameState getAffilation();
}
