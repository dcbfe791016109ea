package weka.rl.metrics;

/**
 * The Newton variant of the gradient methods.
 */
public abstract class NewtonMethod extends GradientMethod {
}
