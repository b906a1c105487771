package graphics;

/**
 * <p>Description: Use this interface to allow things to use lights. Implement
 * LightUser in your classes so that the Light Susbsystem can manage your class's
 * lighting.</p>
 *
 */

public interface LightUser {

    /**
     * Called to tell a user that a light with the passed in index has been deactivated.
     *
     * @param index The index of the light being removed.
     */
    void unassignLight(int index);

    /**
     * Called to find out the vector this user follows for light with the passed in index. This funtion must place the
     * vector in the place directed by offset in the array arr.
     *
     * @param arr    The array to put the vector in.
     * @param offset The offset of the array to place the vector.
     * @param index  The index of the light to get the direction for.
     */
    void getLightVector(float[] arr, int offset, int index);
}
