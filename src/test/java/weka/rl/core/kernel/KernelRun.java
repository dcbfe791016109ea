package weka.rl.core.kernel;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import weka.rl.TestFiles;
import weka.rl.core.EMatrix;

/**
 * Test support: writes small schemas into a folder and runs RelKernel's main on them.
 */
public final class KernelRun {

  /** A single relation: x normalized to 0, 0.5, 1 and a nominal c. */
  public static final String[] SINGLE = {
    "relation r\n\tfile r.arff\n\tkey id\n\tmain\n",
    "r.arff", "@relation r\n@attribute id {p,q,s}\n@attribute x numeric\n@attribute c {u,v}\n"
      + "@data\np,0,u\nq,1,u\ns,2,v\n" };

  /** Root r with children e whose v is normalized to a = {1, 0.5}, b = {0.25, 0.75}, c = {0}. */
  public static final String[] SETS = {
    "relation r\n\tfile r.arff\n\tkey id\n\tmain\n\nrelation e\n\tfile e.arff\n\tkey eid\n"
      + "\tforeign rid:r:id\n",
    "r.arff", "@relation r\n@attribute id {a,b,c}\n@data\na\nb\nc\n",
    "e.arff", "@relation e\n@attribute eid numeric\n@attribute rid {a,b,c}\n@attribute v numeric\n"
      + "@data\n1,a,4\n2,a,2\n3,b,1\n4,b,3\n5,c,0\n" };

  private KernelRun() {
  }

  /**
   * Writes the schema (first entry) and the named files (name, content pairs) into dir; each
   * "file X" line of the schema gets X's absolute path.
   *
   * @return the absolute path of the schema
   */
  public static String schema(File dir, String... files) throws IOException {
    String mtarff = files[0];
    for (int i = 1; i < files.length; i += 2) {
      File f = new File(dir, files[i]);
      TestFiles.write(f, files[i + 1]);
      mtarff = mtarff.replace("file " + files[i] + "\n", "file " + f.getAbsolutePath() + "\n");
    }
    File f = new File(dir, "schema.mtarff");
    TestFiles.write(f, mtarff);
    return f.getAbsolutePath();
  }

  /** Runs RelKernel's main and returns what it printed. */
  public static String main(String... args) throws Exception {
    return TestFiles.captureOut(() -> RelKernel.main(args));
  }

  /** Runs RelKernel's main and reads the Gram matrix it printed. */
  public static EMatrix gram(String... args) throws Exception {
    return new EMatrix(new StringReader(main(args)));
  }
}
