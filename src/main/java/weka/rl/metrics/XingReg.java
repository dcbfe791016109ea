/*
 * Extends the Xing objective with a penalty of lam times the weight sum (method 1) or the trace
 * (method 2), and adds the matching constant lam to the gradient. The penalty is linear in the
 * weights, so its derivative does not depend on them. Method values other than 1 or 2 throw in
 * function, and in gradient through the parent. lam is set through the -lambda option and reported
 * back by getOptions.
 */
package weka.rl.metrics;

import java.util.Enumeration;

import weka.core.FastVector;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.core.EMatrix;

public class XingReg extends Xing {

  //////////////////////////////////////////////////////////////////////////////
  //
  // PROPERTY FUNCTIONS
  //
  //////////////////////////////////////////////////////////////////////////////

  /** regularization parameter lambda. 
   * Default = 0.1
   */
  protected double lam = 0.1;


  //////////////////////////////////////////////////////////////////////////////
  //
  // MAIN FUNCTIONS
  //
  //////////////////////////////////////////////////////////////////////////////
  protected double function(EMatrix weights) throws Exception {

    double f = super.function(weights);

    if (method==1)
      f += lam * weights.sum();
    else if (method==2)
      f += lam * weights.trace();
    else
      throw new Exception("Method not implemented.");

    return f;

  }

  public EMatrix gradient() throws Exception {

    // g is the parent's gradient matrix. Xing builds it from the similar and dissimilar pair sums
    // computed with d2, p0 and dD from the last function call.
    EMatrix g = super.gradient();
    int N = g.numRows();

    if (method==1) {
      // Diagonal weight matrix: one value per attribute
      for (int i = 0; i < N; i++) {
        // The derivative of lam * sum is lam for each weight, e.g. lam 0.1 adds 0.1 to every row.
        g.addElement(i,0, lam);
      }
    }
    else if (method==2) {

      // Only the diagonal gets the regularization term
      for (int i = 0 ; i < N ; i++) {
        for (int j = 0 ; j < N ; j++) {

          // The trace uses only diagonal entries, so with lam 0.1 and N = 2 only (0,0) and (1,1)
          // gain 0.1.
          if (i==j)
            g.addElement(i,j, lam);
        }
      }
    }

    gradient = g;

    return gradient;
  }

  //////////////////////////////////////////////////////////////////////////////
  //
  // METHODS SPECIFIC OR OVERWRITTEN OF CLASSIFIER
  //
  //////////////////////////////////////////////////////////////////////////////

  public Enumeration listOptions() {
    FastVector fv = new FastVector(1);
    Enumeration e = super.listOptions();

    while (e.hasMoreElements()) {
      Option o = (Option) e.nextElement();
      fv.addElement(o);
    }

    fv.addElement(new Option(
        "\tThe lambda parameter.",
        "lambda", 1, "-lambda <num>"));

    return fv.elements();
  }

  public void setOptions(String[] options) throws Exception {

    // Lambda
    String lambdaString = Utils.getOption("lambda", options);
    // An empty string means the option was absent, so lam keeps its current value (0.1 by
    // default).
    if (lambdaString.length() != 0) {
      lam = Double.parseDouble(lambdaString);
    }

    // Superclass options
    super.setOptions(options);
  }

  public String[] getOptions() {

    String[] options = super.getOptions();
    // Two extra slots hold the -lambda flag and its value, after the parent's options.
    String[] newOptions = new String[options.length + 2];

    int current = options.length;
    System.arraycopy(options, 0, newOptions, 0, options.length);

    // Lambda
    newOptions[current++] = "-lambda";
    newOptions[current++] = "" + lam;

    while (current < newOptions.length)
      newOptions[current++] = "";

    return newOptions;
  }
}
