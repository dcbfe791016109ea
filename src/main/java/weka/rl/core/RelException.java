package weka.rl.core;

/**
 * Exception thrown when relational data or a relational computation goes wrong.
 */
public class RelException extends Exception {

  /**
   * Constructor.
   * @param message the description of the problem
   */
  public RelException(String message) {
    super(message);
  }
}
