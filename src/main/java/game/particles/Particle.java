package game.particles;

/**
 * Marks short-lived visual entities. The world editor destroys every particle when it resets the
 * scene, and cutscenes do not push them.
 */
public interface Particle {
}
