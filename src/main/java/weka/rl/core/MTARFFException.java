package weka.rl.core;

/**
 * Exception thrown when an MTARFF schema can not be read or is inconsistent.
 */
public class MTARFFException extends RelException {

  /**
   * Constructor.
   * @param message the description of the problem
   */
  public MTARFFException(String message) {
    super(message);
  }
}
