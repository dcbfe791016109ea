package weka.rl.core.kernel;

/**
 * Exception thrown when a kernel can not be computed.
 */
public class KernelException extends Exception {

  /**
   * Constructor.
   * @param message the description of the problem
   */
  public KernelException(String message) {
    super(message);
  }
}
