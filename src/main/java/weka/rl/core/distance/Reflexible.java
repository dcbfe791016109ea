package weka.rl.core.distance;

/**
 * Marks a distance that is reflexive: d(a,a) = 0.
 */
public interface Reflexible {
}
