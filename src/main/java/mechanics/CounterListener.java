/*
 * Receives counter increments and resets, and accepts destruction listeners so that a Counter can
 * follow its lifetime.
 */
package mechanics;

public interface CounterListener {

    void counterIncemented(int newValue);

    void counterReset(int resetValue);

    public void addDestructionListener(DestructionListener dl);

    public boolean removeDestructionListener(DestructionListener dl);

}
