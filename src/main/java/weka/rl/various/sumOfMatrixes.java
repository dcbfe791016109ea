/*
 * Builds one combined matrix per distance name by reading that name's matrix from each of the
 * eleven depth directories, scaling it and adding it into a running sum. The -W and -I flags
 * choose the scaling; with neither, each term is divided by the depth count, so the result is the
 * mean. Results are written to the working directory only after every input has been read.
 */
package weka.rl.various;

import java.io.FileReader;
import java.io.FileWriter;

import weka.core.Utils;
import weka.rl.core.EMatrix;

public class sumOfMatrixes {
  
  public static final double GAMMA = 0.5;

  public String toString() {
    return "";
  }
  
  public static void main(String[] args) {
    
    try {
      
      boolean weight = Utils.getFlag('W', args);
      boolean inverse = Utils.getFlag('I', args);
      
      if (weight && inverse) {
        throw new Exception("Both weighting and inverse set.");
      }
      
      // Unrecognised options left in args raise an exception here.
      Utils.checkForRemainingOptions(args);
      
      int NUM_DIRS = 11;
      String[] dists = { "SL", "AL", "CL", "SMD", "Hausdorff", "RIBL", "Tanimoto", "SymmetricDiff",
          "Linkings", "Surjections", "FairSurjections", "Matchings"};
      
      EMatrix [] sums = new EMatrix[dists.length];
      for (int i = 0; i < dists.length; i++) {
        for (int j = 1; j <= NUM_DIRS; j++) {
          String file = "depth" + j + "/matrix/" + dists[i] + ".dist.matrix";
          System.err.println(file);
          EMatrix matrix = new EMatrix(new FileReader(file));
          if (weight) {
            // Shallow depths dominate: j=1 scales by 0.5, j=11 by 0.5^11.
            matrix = matrix.multiplyByScalar(Math.pow(GAMMA, j));
          } else if (inverse) {
            // Reversed weighting: j=11 scales by 0.5, j=1 by 0.5^11.
            matrix = matrix.multiplyByScalar(Math.pow(GAMMA, NUM_DIRS+1 - j));

          } else {
            matrix = matrix.divide(NUM_DIRS);
          }
          // The first scaled matrix seeds the sum.
          if (sums[i] == null) {
            sums[i] = matrix;
          } else {
            sums[i] = sums[i].add(matrix);
          }
        }
      }
      
      for (int i = 0; i < dists.length; i++) {
        FileWriter fileWriter = new FileWriter(dists[i] + ".dist.matrix");
        sums[i].write(fileWriter);
        fileWriter.close();
      }
    
    } catch (Exception e) {
      // Any failure, such as a missing input file, ends the run.
      e.printStackTrace();
      System.err.println(e.getMessage());
    }
  }
}
