/*
 * Builds a schema where each row of s points to a root in r through rid, runs FeaturesExtractor's
 * main with AllPathsExtractor and with FlatTreeExtractor, and reads the written ARFF back as
 * Instances to check the relation name, the attributes and the rows. Each test calls schema()
 * first, because the main reads the schema and the data files it names by absolute path. Both
 * tests write to out.arff, and the second run in the first test overwrites the first run's output.
 */
package weka.rl.core.fextractors;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.core.Instances;
import weka.rl.TestFiles;

public class FeaturesExtractorTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Returns the absolute path so the schema's file lines resolve whatever the working directory.
   */
  private String write(String name, String text) throws Exception {
    return TestFiles.write(new File(tmp.getRoot(), name), text).getAbsolutePath();
  }

  /** Roots 2 and 3 have one child each, root 1 none. */
  private String schema() throws Exception {
    String r = write("r.arff", "@relation r\n@attribute id numeric\n@attribute x numeric\n"
        + "@attribute c {p,q}\n@data\n1,5,p\n2,6,q\n3,7,p\n");
    // Child 1 carries y = 8 for root 2 and child 2 carries y = 9 for root 3.
    String s = write("s.arff", "@relation s\n@attribute sid numeric\n@attribute rid numeric\n"
        + "@attribute y numeric\n@data\n1,2,8\n2,3,9\n");
    return write("m.mtarff", "relation r\n\tfile " + r + "\n\tkey id\n\tclass c\n"
        + "relation s\n\tfile " + s + "\n\tkey sid\n\tforeign rid:r:id\n");
  }

  @Test
  public void mainWritesFlatArff() throws Exception {
    String schema = schema();
    String out = new File(tmp.getRoot(), "out.arff").getPath();

    FeaturesExtractor.main(new String[] {"-M", "weka.rl.core.fextractors.AllPathsExtractor",
        "-I", schema, "-O", out, "-D", "2"});
    Instances paths = new Instances(new FileReader(out));
    // The name joins the root relation's name with the -D depth.
    assertEquals("r_depth2", paths.relationName());
    // r's id, x and c come first, then y; s's own key and foreign key add no column.
    assertEquals(4, paths.numAttributes());
    assertEquals("y", paths.attribute(3).name());
    // Root 1 has no child, so its y is missing; the last row pairs root 3 with y = 9.
    assertEquals("1,5,p,?", paths.instance(0).toString());
    assertEquals("3,7,p,9", paths.instance(paths.numInstances() - 1).toString());

    // the first root, without a child, has missing values in the child's columns
    FeaturesExtractor.main(new String[] {"-M", "weka.rl.core.fextractors.FlatTreeExtractor",
        "-I", schema, "-O", out});
    Instances flat = new Instances(new FileReader(out));
    assertEquals("1,5,p,?", flat.instance(0).toString());
    // Root 2's row takes the y = 8 of its one child.
    assertEquals("2,6,q,8", flat.instance(1).toString());
  }

  /** Without a depth limit a path stops where its only link leads back. */
  @Test
  public void allPathsWithoutDepthKeepsPathsThatStop() throws Exception {
    String schema = schema();
    String out = new File(tmp.getRoot(), "out.arff").getPath();
    FeaturesExtractor.main(new String[] {"-M", "weka.rl.core.fextractors.AllPathsExtractor",
        "-I", schema, "-O", out});
    Instances paths = new Instances(new FileReader(out));
    // Still three rows, and the second is root 2 followed by y = 8.
    assertEquals(3, paths.numInstances());
    assertEquals("2,6,q,8", paths.instance(1).toString());
  }
}
