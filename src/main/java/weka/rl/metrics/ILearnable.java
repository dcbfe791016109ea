package weka.rl.metrics;

/**
 * Marks a learner or a model that uses a learned metric.
 */
public interface ILearnable {
}
