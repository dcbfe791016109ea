package weka.rl.core.distance;

/**
 * Marks a distance that is symmetric: d(a,b) = d(b,a).
 */
public interface Symmetrizable {
}
