package mechanics;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The story and progress keys of the game: plain keys (e.g. books read, gates opened), named key
 * sets (e.g. the collected blobs in "YBlobs") and named counters. A snapshot of all of them,
 * GlobalKeysState, is taken at checkpoints and stored in saves.
 */
public class GlobalKeys {
	/**
	 * All keys, key sets and counters at one moment. Plain fields and a public no-arg
	 * constructor, so Kryo can store it in a SaveState; equal when the contents are equal.
	 */
	public static class GlobalKeysState {
		public HashSet<String> keys = new HashSet<>();
		public HashMap<String, HashSet<String>> keySets = new HashMap<>();
		public HashMap<String, Integer> counters = new HashMap<>();

		public GlobalKeysState() {
		}

		/**
		 * Deep copy of another state.
		 */
		public GlobalKeysState(GlobalKeysState other) {
			keys.addAll(other.keys);
			for (Map.Entry<String, HashSet<String>> e : other.keySets.entrySet())
				keySets.put(e.getKey(), new HashSet<>(e.getValue()));
			counters.putAll(other.counters);
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof GlobalKeysState))
				return false;
			GlobalKeysState o = (GlobalKeysState) obj;
			return keys.equals(o.keys) && keySets.equals(o.keySets) && counters.equals(o.counters);
		}

		@Override
		public int hashCode() {
			return keys.hashCode() * 31 * 31 + keySets.hashCode() * 31 + counters.hashCode();
		}

		@Override
		public String toString() {
			return "GlobalKeysState[keys=" + keys + ", keySets=" + keySets + ", counters=" + counters + "]";
		}
	}

	private static GlobalKeysState state = new GlobalKeysState();
	private static final CopyOnWriteArrayList<KeySetListener> listeners = new CopyOnWriteArrayList<>();

	/**
	 * Adds a plain key and tells the listeners.
	 * @return true if the key was not there before.
	 */
	public static boolean addKey(String key) {
		if (!state.keys.add(key))
			return false;
		for (KeySetListener l : listeners)
			l.keyAdded(key);
		return true;
	}

	/**
	 * Adds a key to a named key set. Key sets are separate from the plain keys, and the listeners
	 * are not told.
	 * @return true if the key was not in the set before.
	 */
	public static boolean addKey(String keySet, String key) {
		HashSet<String> set = state.keySets.get(keySet);
		if (set == null) {
			set = new HashSet<>();
			state.keySets.put(keySet, set);
		}
		return set.add(key);
	}

	public static boolean hasKey(String key) {
		return state.keys.contains(key);
	}

	public static boolean hasKey(String keySet, String key) {
		HashSet<String> set = state.keySets.get(keySet);
		return set != null && set.contains(key);
	}

	/**
	 * @return the plain keys, sorted.
	 */
	public static String[] getKeys() {
		String[] keys = state.keys.toArray(new String[state.keys.size()]);
		Arrays.sort(keys);
		return keys;
	}

	public static int getKeySetSize(String keySet) {
		HashSet<String> set = state.keySets.get(keySet);
		return set == null ? 0 : set.size();
	}

	/**
	 * @return the counter's value; 0 for a counter that was never incremented.
	 */
	public static int getCounterValue(String counter) {
		Integer value = state.counters.get(counter);
		return value == null ? 0 : value;
	}

	public static void incrementCounter(String counter, int amount) {
		state.counters.put(counter, getCounterValue(counter) + amount);
	}

	/**
	 * @return a copy of the current keys, key sets and counters.
	 */
	public static GlobalKeysState copyState() {
		return new GlobalKeysState(state);
	}

	/**
	 * Replaces everything with a copy of the given state (null: nothing) and tells the listeners
	 * through keysReset(). The given state is not changed by later additions.
	 */
	public static void reset(GlobalKeysState newState) {
		state = newState == null ? new GlobalKeysState() : new GlobalKeysState(newState);
		for (KeySetListener l : listeners)
			l.keysReset();
	}

	/**
	 * Announces every present plain key again to the listeners that ask for it through
	 * getAddEventsForReset().
	 */
	public static void reAddKeys() {
		String[] keys = getKeys();
		for (KeySetListener l : listeners) {
			if (l.getAddEventsForReset()) {
				for (String key : keys)
					l.keyAdded(key);
			}
		}
	}

	public static void addKeyListener(KeySetListener l) {
		listeners.addIfAbsent(l);
	}

	public static void removeKeyListener(KeySetListener l) {
		listeners.remove(l);
	}
}
