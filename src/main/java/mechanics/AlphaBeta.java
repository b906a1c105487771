package mechanics;

/**
 * Alpha-beta search over a fixed set of moves. In every state the current player picks one of
 * the moves; the player at maxIndex maximises the evaluation, the others minimise it. The search
 * looks a fixed number of plies ahead of the state it is given.
 */
public class AlphaBeta<T> {
	
	/**
	 * A position of the game. progress(move) gives the state after the current player made the
	 * move, with the next player to move.
	 */
	public static abstract class GameState<T> {
		/** Whether the game is over in this state; it is then evaluated without looking ahead. */
		public final boolean dead;
		/** The player whose evaluation the search maximises. */
		public final int maxIndex;
		/** The player who moves in this state. */
		public final int currentPlayerIndex;
		
		public GameState(boolean dead, int maxIndex, int currentPlayerIndex) {
			this.dead = dead;
			this.maxIndex = maxIndex;
			this.currentPlayerIndex = currentPlayerIndex;
		}
		
		public abstract GameState<T> progress(Move<T> move);
		
		/**
		 * @return The value of this state for the current player: higher is better for them.
		 */
		public abstract double evaluate();
	}
	
	public static class Move<T> {
		public final T myMove;
		/** The index of the move in the move set. */
		public final int index;
		
		public Move(T myMove, int index) {
			this.myMove = myMove;
			this.index = index;
		}
	}
	
	/** How many moves the search looks ahead: the root player's move and the reply. */
	private static final int DEPTH = 2;
	
	private final String name;
	private final Move<T>[] moves;
	private final int defaultMoveIndex;
	
	/**
	 * @param name Shown by toString.
	 * @param moveSet The moves every player can choose from.
	 * @param defaultMoveIndex The move returned when no move scores better than negative infinity,
	 *        or the root state is already over.
	 */
	@SuppressWarnings("unchecked")
	public AlphaBeta(String name, T[] moveSet, int defaultMoveIndex) {
		this.name = name;
		this.moves = new Move[moveSet.length];
		for (int i = 0; i < moveSet.length; i++)
			moves[i] = new Move<T>(moveSet[i], i);
		this.defaultMoveIndex = defaultMoveIndex;
	}
	
	/**
	 * @return The best move for the player who moves in the given state.
	 */
	public Move<T> compute(GameState<T> state) {
		if (state.dead)
			return moves[defaultMoveIndex];
		boolean maximize = state.currentPlayerIndex == state.maxIndex;
		double alpha = Double.NEGATIVE_INFINITY, beta = Double.POSITIVE_INFINITY;
		int best = defaultMoveIndex;
		double bestValue = maximize ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
		for (int i = 0; i < moves.length; i++) {
			double v = search(state.progress(moves[i]), DEPTH - 1, alpha, beta);
			if (maximize ? v > bestValue : v < bestValue) {
				bestValue = v;
				best = i;
			}
			if (maximize)
				alpha = Math.max(alpha, v);
			else
				beta = Math.min(beta, v);
		}
		return moves[best];
	}
	
	/**
	 * @return The value of the state for the maximising player, searching depth more plies.
	 */
	private double search(GameState<T> state, int depth, double alpha, double beta) {
		if (depth <= 0 || state.dead) {
			double v = state.evaluate();
			return state.currentPlayerIndex == state.maxIndex ? v : -v;
		}
		if (state.currentPlayerIndex == state.maxIndex) {
			double value = Double.NEGATIVE_INFINITY;
			for (Move<T> m : moves) {
				value = Math.max(value, search(state.progress(m), depth - 1, alpha, beta));
				alpha = Math.max(alpha, value);
				if (alpha >= beta)
					break;
			}
			return value;
		} else {
			double value = Double.POSITIVE_INFINITY;
			for (Move<T> m : moves) {
				value = Math.min(value, search(state.progress(m), depth - 1, alpha, beta));
				beta = Math.min(beta, value);
				if (alpha >= beta)
					break;
			}
			return value;
		}
	}
	
	@Override
	public String toString() {
		return name;
	}
}
