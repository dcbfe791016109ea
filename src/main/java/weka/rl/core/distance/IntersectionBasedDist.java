package weka.rl.core.distance;

import java.util.ArrayList;
import java.util.Enumeration;

import weka.core.FastVector;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;

/**
 * Base of the set distances that count the elements the two sets have in
 * common: two elements are common when their distance is below the error.
 */
public abstract class IntersectionBasedDist extends RelFromMatrixComputable {

  /** Default value of the error */
  public static final double DEFAULT_ERROR = 0.01;

  /** Elements closer than this are common to both sets */
  protected double error = DEFAULT_ERROR;

  /**
   * Constructor.
   */
  public IntersectionBasedDist() throws RelException {
  }

  /**
   * Matches the rows and columns whose distance is below the error, the
   * smallest distances first, each row and each column at most once.
   * @param m the distance matrix
   * @param error the bound on the distance of a matched pair
   * @return the matched pairs as double[] {row, column, distance}, smallest first
   */
  public static ArrayList matrixMin(EMatrix m, double error) {
    ArrayList candidates = new ArrayList();
    for (int i = 0; i < m.numRows(); i++)
      for (int j = 0; j < m.numColumns(); j++)
        if (m.getElement(i, j) < error)
          candidates.add(new double[] {i, j, m.getElement(i, j)});
    // stable sort by distance, so ties keep row-major order
    java.util.Collections.sort(candidates, new java.util.Comparator() {
      public int compare(Object a, Object b) {
        return Double.compare(((double[])a)[2], ((double[])b)[2]);
      }
    });

    boolean[] rowUsed = new boolean[m.numRows()];
    boolean[] colUsed = new boolean[m.numColumns()];
    ArrayList ar = new ArrayList();
    for (int k = 0; k < candidates.size(); k++) {
      double[] d = (double[])candidates.get(k);
      if (!rowUsed[(int)d[0]] && !colUsed[(int)d[1]]) {
        rowUsed[(int)d[0]] = true;
        colUsed[(int)d[1]] = true;
        ar.add(d);
      }
    }
    return ar;
  }

  /**
   * Parses the options: -e the error; the rest go to the superclass.
   */
  public void setOptions(String[] options) throws Exception {
    String errorString = Utils.getOption('e', options);
    if (errorString.length() != 0)
      error = Double.parseDouble(errorString);
    super.setOptions(options);
  }

  public String[] getOptions() {
    String[] options = super.getOptions();
    String[] optionsNew = new String[options.length + 2];
    System.arraycopy(options, 0, optionsNew, 0, options.length);
    optionsNew[options.length] = "-e";
    optionsNew[options.length + 1] = "" + error;
    return optionsNew;
  }

  public Enumeration listOptions() {
    FastVector fv = new FastVector();
    Enumeration e = super.listOptions();
    while (e.hasMoreElements())
      fv.addElement(e.nextElement());
    fv.addElement(new Option("\tThe error value.\n", "e", 1, "-e <num>"));
    return fv.elements();
  }
}
