package weka.rl.core.distance;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.core.Instance;
import weka.rl.TestFiles;
import weka.rl.core.EMatrix;
import weka.rl.core.RelSchema;
import weka.rl.core.RelUtils;
import weka.rl.core.Relation;

/**
 * The tiny schema: root r (key id, x = 0 for both, class c) with children s (y).
 * r1 has y = 0 and 4, r2 has y = 1; normalized to [0, 1] these are {0, 1} and {0.25},
 * so the child distances are 0.25 and 0.75.
 */
public class RelDistanceTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private String write(String name, String text) throws IOException {
    return TestFiles.write(new File(tmp.getRoot(), name), text).getAbsolutePath();
  }

  private String tiny() throws IOException {
    String r = write("r.arff", "@relation r\n@attribute id numeric\n@attribute x numeric\n"
        + "@attribute c {p,q}\n@data\n1,0,p\n2,0,q\n");
    String s = write("s.arff", "@relation s\n@attribute sid numeric\n@attribute rid numeric\n"
        + "@attribute y numeric\n@data\n1,1,0\n2,1,4\n3,2,1\n");
    return write("tiny.mtarff", "relation r\n\tfile " + r + "\n\tkey id\n\tclass c\n"
        + "relation s\n\tfile " + s + "\n\tkey sid\n\tforeign rid:r:id\n");
  }

  /** Builds the distance as RelDistance.main does and returns d(root i, root j). */
  private double dist(String schemaFile, String spec, int i, int j) throws Exception {
    RelSchema schema = new RelSchema(new FileReader(schemaFile));
    HashMap hm = RelUtils.nameOptions(spec);
    RelDistance d = (RelDistance)RelUtils.forName(RelDistance.class, (String)hm.get("name"),
        (String[])hm.get("options"));
    d.setRelSchema(schema);
    schema.setMissingDist(d);
    Relation root = schema.getRootRel();
    return schema.getDist(root).distance(root.instance(i), root.instance(j));
  }

  /** RelDistance main: the AL matrix between the roots, labelled by key. */
  @Test
  public void mainPrintsLabelledMatrix() throws Exception {
    String schema = tiny();
    String out = TestFiles.captureOut(
        () -> RelDistance.main(new String[] {"-T", schema, "-M", "weka.rl.core.distance.AL"}));
    EMatrix m = new EMatrix(new StringReader(out));
    assertEquals(Arrays.asList("1.0", "2.0"), java.util.Collections.list(m.getRowNames().elements()));
    // AL(r1, r1) is the mean of [[0, 1], [1, 0]]
    assertArrayEquals(new double[] {0.5, 0.5}, m.getRow(0), 1e-12);
    assertArrayEquals(new double[] {0.5, 0}, m.getRow(1), 1e-12);
  }

  /**
   * -o writes a distance without options to matrix/AL.dist.matrix in the working directory, and a
   * wrapper keeps the name of its nested distance.
   */
  @Test
  public void mainWritesOptionlessDistanceUnderMatrix() throws Exception {
    String schema = tiny();
    File out = new File("matrix/AL.dist.matrix");
    File wrapped = new File("matrix/MakeReflexive-DAL.dist.matrix");
    boolean madeDir = out.getParentFile().mkdir();
    try {
      RelDistance.main(new String[] {"-T", schema, "-M", "weka.rl.core.distance.AL", "-o"});
      assertEquals(0.5, new EMatrix(new FileReader(out)).getElement(0, 1), 1e-12);
      RelDistance.main(new String[] {"-T", schema, "-M",
          "weka.rl.core.distance.MakeReflexive -D weka.rl.core.distance.AL", "-o"});
      assertEquals(0, new EMatrix(new FileReader(wrapped)).getElement(0, 0), 1e-12);
    } finally {
      out.delete();
      wrapped.delete();
      if (madeDir)
        out.getParentFile().delete();
    }
  }

  /** Each set distance between r1 and r2, worked out from the child distances 0.25 and 0.75. */
  @Test
  public void setDistancesByHand() throws Exception {
    String t = tiny();
    String p = "weka.rl.core.distance.";
    assertEquals(0.25, dist(t, p + "SL", 0, 1), 1e-12);
    assertEquals(0.5, dist(t, p + "AL", 0, 1), 1e-12);
    assertEquals((0.25 + 0.75 + 0.25) / 3, dist(t, p + "SMD", 0, 1), 1e-12);
    // raw y: |0-1|/(0+1) = 1 and |4-1|/(4+1) = 0.6
    assertEquals((1 + 0.6 + 0.6) / 3, dist(t, p + "SMDNorm", 0, 1), 1e-12);
    // the smaller set (r2's) takes its closest element, divided by the larger size
    assertEquals(0.25 / 2, dist(t, p + "RIBL", 0, 1), 1e-12);
    assertEquals(0.25 / 2, dist(t, p + "MakeSymmetric -D " + p + "RIBL", 0, 1), 1e-12);
    // normalized: 0.25/0.25 = 1 and 0.75/1.25 = 0.6 < 0.7 is one common element
    assertEquals(1.0 / 2, dist(t, p + "Tanimoto -e 0.7", 0, 1), 1e-12);
    // 0.25 < 0.5 is one common element of 2 + 1
    assertEquals(1.0 / 3, dist(t, p + "SymmetricDiff -e 0.5", 0, 1), 1e-12);
    // AL(A,B) - (AL(A,A) + AL(B,B)) / 2 = 0.5 - (0.5 + 0) / 2
    assertEquals(0.25, dist(t, p + "MakeReflexive -D " + p + "AL", 0, 1), 1e-12);
    assertEquals(0, dist(t, p + "MakeReflexive -D " + p + "AL", 0, 0), 1e-12);
    // x's difference from the matrix (keys 1.0, 2.0): sqrt(0.3^2 + 0.5^2)
    String x = write("x.matrix", "2\t2\tlabels\n1.0\t2.0\n1.0\t0\t0.3\n2.0\t0.3\t0\n");
    assertEquals(Math.sqrt(0.34), dist(t, p + "AL -ATTR_MATRIX x:" + x, 0, 1), 1e-12);

    // SetAdaptive needs sets of one size: here one child each, y = 0, 1, 4, then two each
    String r = write("r2.arff", "@relation r\n@attribute id numeric\n@attribute c {p,q}\n@data\n1,p\n2,p\n3,q\n");
    String s = write("s2.arff", "@relation s\n@attribute sid numeric\n@attribute rid numeric\n"
        + "@attribute y numeric\n@data\n1,1,0\n2,2,1\n3,3,4\n");
    String single = write("single.mtarff", "relation r\n\tfile " + r + "\n\tkey id\n\tclass c\n"
        + "relation s\n\tfile " + s + "\n\tkey sid\n\tforeign rid:r:id\n");
    assertEquals(Math.sqrt(0.25), dist(single, p + "SetAdaptive", 0, 1), 1e-12);
    // two children each, {0, 4} and {1, 4}: one weight per pair, sqrt(1/4 + 4/4 + 3/4 + 0)
    String s4 = write("s4.arff", "@relation s\n@attribute sid numeric\n@attribute rid numeric\n"
        + "@attribute y numeric\n@data\n1,1,0\n2,1,4\n3,2,1\n4,2,4\n5,3,4\n6,3,4\n");
    String pairs = write("pairs.mtarff", "relation r\n\tfile " + r + "\n\tkey id\n\tclass c\n"
        + "relation s\n\tfile " + s4 + "\n\tkey sid\n\tforeign rid:r:id\n");
    assertEquals(Math.sqrt(2), dist(pairs, p + "SetAdaptive", 0, 1), 1e-12);
    try {
      dist(t, p + "SetAdaptive", 0, 1);
      fail();
    } catch (Exception e) {
      assertEquals("All the sets must be of equal cardinalities.", e.getMessage());
    }
  }

  /**
   * The range of a numeric attribute comes from the present values even when the first
   * instance misses it; -A reads distances of roots with a nominal key from a matrix, and
   * -ATTR_MATRIX reads an attribute's difference by the nominal keys' labels.
   */
  @Test
  public void normRangeAndDistanceMatrix() throws Exception {
    String n = write("n.arff", "@relation n\n@attribute k {a,b,c}\n@attribute v numeric\n"
        + "@attribute c {p,q}\n@data\na,?,p\nb,2,p\nc,6,q\n");
    String schema = write("n.mtarff", "relation n\n\tfile " + n + "\n\tkey k\n\tclass c\n");
    String a = write("a.matrix", "3\t3\tlabels\na\tb\tc\na\t0\t0.7\t0.2\nb\t0.7\t0\t0.4\nc\t0.2\t0.4\t0\n");
    assertEquals(1, dist(schema, "weka.rl.core.distance.AL", 1, 2), 1e-12);
    assertEquals(1, dist(schema, "weka.rl.core.distance.AL", 0, 1), 1e-12);
    assertEquals(0.7, dist(schema, "weka.rl.core.distance.AL -A " + a, 0, 1), 0);
    // -ATTR_MATRIX finds the nominal keys b and c by label, whatever the matrix's row order
    String k = write("k.matrix", "3\t3\tlabels\nc\tb\ta\nc\t0\t0.4\t0.2\nb\t0.4\t0\t0.7\na\t0.2\t0.7\t0\n");
    assertEquals(0.4, dist(schema, "weka.rl.core.distance.AL -ATTR_MATRIX v:" + k, 1, 2), 1e-12);
    assertEquals(0.4, dist(schema, "weka.rl.core.distance.SMDNorm -ATTR_MATRIX v:" + k, 1, 2), 1e-12);
    assertEquals(0.4, dist(schema, "weka.rl.core.distance.Tanimoto -ATTR_MATRIX v:" + k, 1, 2), 1e-12);
  }

  /** A link's weight is read at its own index, also after a link skipped as the way back. */
  @Test
  public void linkWeightFollowsTheLink() throws Exception {
    String r = write("r3.arff", "@relation r\n@attribute id numeric\n@attribute c {p,q}\n@data\n1,p\n2,q\n");
    String u = write("u.arff", "@relation u\n@attribute uid numeric\n@attribute z numeric\n@data\n1,0\n2,1\n");
    String s = write("s3.arff", "@relation s\n@attribute sid numeric\n@attribute rid numeric\n"
        + "@attribute uid numeric\n@data\n1,1,1\n2,2,2\n");
    // s's links: to r (the way back from r, weight 0), then to u (weight 1)
    String schema = write("w.mtarff", "relation r\n\tfile " + r + "\n\tkey id\n\tclass c\n"
        + "relation u\n\tfile " + u + "\n\tkey uid\n"
        + "relation s\n\tfile " + s + "\n\tkey sid\n\tforeign rid:r:id\n\tforeign uid:u:uid\n"
        + "\tweights {0, 0, 0, 0, 1}\n");
    assertEquals(1, dist(schema, "weka.rl.core.distance.AL", 0, 1), 1e-12);
  }

  /**
   * The schema copy (one per cross-validation fold) rebuilds the distance from getOptions:
   * -ATTR_MATRIX_SET and a list distance with a similarity matrix survive it.
   */
  @Test
  public void optionsSurviveTheSchemaCopy() throws Exception {
    RelSchema schema = new RelSchema(new FileReader(tiny()));
    String set = write("set.matrix", "1\t1\tlabels\na\na\t0\n");
    String tokens = write("tokens.matrix", "1\t1\tlabels\na\na\t1\n");
    AL al = new AL();
    al.setOptions(new String[] {"-ATTR_MATRIX", "y:" + set, "-ATTR_MATRIX_SET", "y:" + set,
        "-L", "weka.rl.core.distance.list.ListDistEdit -S " + tokens + " -N"});
    al.setRelSchema(schema);
    schema.setMissingDist(al);

    RelSchema copy = new RelSchema(schema);
    RelDistance copied = copy.getDist(copy.getRootRel());
    assertNotSame(al, copied);
    String options = copied.toSummaryString();
    assertTrue(options, options.contains("-ATTR_MATRIX_SET y:" + set));
    assertTrue(options, options.contains("ListDistEdit -S " + tokens + " -M 1 -G 1 -N"));

    try {
      new AL().setOptions(new String[] {"-ATTR_MATRIX_SET", "y:" + set, "-ATTR_MATRIX_SET", "y:" + set});
      fail();
    } catch (Exception e) {
      assertTrue(e.getMessage().startsWith("-ATTR_MATRIX_SET : Multiple declarations"));
    }
  }
}
