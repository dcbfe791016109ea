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

  private String write(String name, String text) throws Exception {
    return TestFiles.write(new File(tmp.getRoot(), name), text).getAbsolutePath();
  }

  /** Roots 1 and 3 have one child each, root 2 none. */
  @Test
  public void mainWritesFlatArff() throws Exception {
    String r = write("r.arff", "@relation r\n@attribute id numeric\n@attribute x numeric\n"
        + "@attribute c {p,q}\n@data\n1,5,p\n2,6,q\n3,7,p\n");
    String s = write("s.arff", "@relation s\n@attribute sid numeric\n@attribute rid numeric\n"
        + "@attribute y numeric\n@data\n1,1,8\n2,3,9\n");
    String schema = write("m.mtarff", "relation r\n\tfile " + r + "\n\tkey id\n\tclass c\n"
        + "relation s\n\tfile " + s + "\n\tkey sid\n\tforeign rid:r:id\n");
    String out = new File(tmp.getRoot(), "out.arff").getPath();

    FeaturesExtractor.main(new String[] {"-M", "weka.rl.core.fextractors.AllPathsExtractor",
        "-I", schema, "-O", out, "-D", "2"});
    Instances paths = new Instances(new FileReader(out));
    assertEquals("r_depth2", paths.relationName());
    assertEquals(4, paths.numAttributes());
    assertEquals("y", paths.attribute(3).name());
    assertEquals("1,5,p,8", paths.instance(0).toString());
    assertEquals("3,7,p,9", paths.instance(paths.numInstances() - 1).toString());

    // the root without a child keeps its own values
    FeaturesExtractor.main(new String[] {"-M", "weka.rl.core.fextractors.FlatTreeExtractor",
        "-I", schema, "-O", out});
    String text = new java.util.Scanner(new File(out)).useDelimiter("\\Z").next();
    assertTrue(text, text.endsWith("@data\n1,5,p,8\n2,6,q\n3,7,p,9"));
  }
}
