package weka.rl.clusterers;

import java.io.File;
import java.io.IOException;

import weka.rl.TestFiles;

/**
 * Writes the small data sets of the clustering, metric and MDS tests: a root table cust (key id,
 * numeric x, class c) and, if child rows are given, a child table buy (key bid, foreign key cid,
 * numeric amount); and runs a main capturing what it prints.
 */
public class ClusteringData {

  /** Two groups far apart: ids 1-4 (class a, x 0-3, small buys), ids 5-8 (class b, x 50-53, big buys). */
  public static final String ROOT = "1,0,a\n2,1,a\n3,2,a\n4,3,a\n5,50,b\n6,51,b\n7,52,b\n8,53,b\n";
  public static final String CHILD = "1,1,10\n2,2,12\n3,3,11\n4,4,9\n5,5,90\n6,6,95\n7,7,92\n8,8,99\n9,1,11\n";

  /**
   * @param comments lines put before the root table (e.g. %@similar blocks)
   * @return the path of the MTARFF schema
   */
  public static String write(File dir, String comments, String root, String child) throws IOException {
    File r = new File(dir, "cust.arff"), c = new File(dir, "buy.arff"), s = new File(dir, "s.mtarff");
    TestFiles.write(r, comments + "@relation cust\n@attribute id numeric\n@attribute x numeric\n@attribute c {a,b}\n@data\n" + root);
    String schema = "relation cust\n file " + r + "\n key id\n class c\n";
    if (child != null) {
      TestFiles.write(c, "@relation buy\n@attribute bid numeric\n@attribute cid numeric\n@attribute amount numeric\n@data\n" + child);
      schema += "\nrelation buy\n file " + c + "\n key bid\n foreign cid:cust:id\n distance \"weka.rl.core.distance.AL\"\n";
    }
    TestFiles.write(s, schema);
    return s.getPath();
  }

  /** Runs a main and returns what it printed on System.out. */
  public interface Main { void run(String[] args) throws Exception; }

  public static String run(Main main, String... args) throws Exception {
    return TestFiles.captureOut(() -> main.run(args));
  }
}
