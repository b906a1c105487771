/*
 * Named integer counter, starting at 0, that tracks its CounterListeners, dropping each one when
 * it is destroyed and adding it back when it is revived.
 */
package mechanics;

import game.Entity;

import java.util.ArrayList;

import util.Asserter;

public class Counter implements DestructionListener {

    final String name;
    int value;
    ArrayList<CounterListener> counterListeners = new ArrayList<CounterListener>();

    Counter(String name) {
        this.name = name;
        value = 0;
    }

    public void instanceDestroyed(Entity e) {
        Asserter.check(counterListeners.remove(e));
    }

    public void instanceRevived(Entity e) {
        counterListeners.add((CounterListener)e);
    }

}
