/*
 * Checks how AL folds per-attribute differences into one distance, and
 * IntersectionBasedDist.matrixMin. Schema w weights its four attributes {0, 1, 4, 0}, so only a
 * and b count, with weights 1 and 4; v holds their differences 3 and 4.
 */
package weka.rl.core.distance;

import static org.junit.Assert.*;

import java.io.File;
import java.io.StringReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.rl.TestFiles;
import weka.rl.core.EMatrix;
import weka.rl.core.RelSchema;
import weka.rl.core.Relation;

public class DistCombinationTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Values (3, 4) of the used attributes a and b, weighted by the schema or learned weights. */
  @Test
  public void combineValuesWeights() throws Exception {
    File f = TestFiles.write(tmp.newFile("w.arff"), "@relation w\n@attribute id numeric\n"
        + "@attribute a numeric\n@attribute b numeric\n@attribute c {x,y}\n@data\n1,0,0,x\n2,1,1,y\n");
    RelSchema schema = new RelSchema(new StringReader("relation w\n\tfile " + f.getPath()
        + "\n\tkey id\n\tclass c\n\tweights {0, 1, 4, 0}\n"));
    Relation rel = schema.getRootRel();
    double[] v = {3, 4};

    AL al = new AL();
    al.setRelSchema(schema);
    // sqrt(1·9 + 4·16) is sqrt(73); with -G the sum is divided by the total weight 5.
    assertEquals(Math.sqrt(9 + 4 * 16), al.combineValues(v, rel), 1e-12);
    al.setOptions(new String[] {"-G"});
    assertEquals(Math.sqrt((9 + 4 * 16) / 5.0), al.combineValues(v, rel), 1e-12);

    al = new AL();
    // Learned weights 4 and 1 replace the schema's: sqrt(4·9 + 16) = sqrt(52).
    al.setWeights(rel, new EMatrix(new double[] {4, 1}));
    assertEquals(Math.sqrt(4 * 9 + 16), al.combineValues(v, rel), 1e-12);
    al.setMethod(2, false);
    al.setWeights(rel, new EMatrix(new double[][] {{1, 1}, {1, 1}}));
    // With the all-ones 2x2 matrix every product of the two values counts: 9 + 12 + 12 + 16 = 49 =
    // (3 + 4)^2, whose root is 7.
    assertEquals(7, al.combineValues(v, rel), 1e-12);

    rel.setWeights(null);
    // With no weights at all both values count equally: sqrt(9 + 16) = 5.
    assertEquals(5, new AL().combineValues(v, rel), 1e-12);
  }

  /** Matched pairs below the error, smallest first, one per row and column. */
  @Test
  public void matrixMin() {
    EMatrix m = new EMatrix(new double[][] {{0.1, 0.05}, {0.02, 0.3}});
    // Below 0.2, 0.02 at row 1, column 0 is taken first, then 0.05 at row 0, column 1; 0.1 at (0,
    // 0) is also below it but drops out because its row is already used. Each entry is {row,
    // column, value}.
    java.util.ArrayList ar = IntersectionBasedDist.matrixMin(m, 0.2);
    assertEquals(2, ar.size());
    assertArrayEquals(new double[] {1, 0, 0.02}, (double[])ar.get(0), 0);
    assertArrayEquals(new double[] {0, 1, 0.05}, (double[])ar.get(1), 0);
  }
}
