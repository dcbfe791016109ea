package weka.rl.filters.unsupervised.instance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.core.OptionHandler;
import weka.core.Utils;
import weka.rl.TestFiles;
import weka.rl.core.RelException;
import weka.rl.core.RelSchema;
import weka.rl.core.Relation;
import weka.rl.filters.RelFilter;

/** The rules RelRemoveRandomPercentage and RelRemoveCluster rest on. */
public class RelInstanceFiltersTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Owners 1..3 and items given as "owner:x" pairs, in file order. */
  private RelSchema schema(String items) throws Exception {
    File owner = TestFiles.write(new File(tmp.getRoot(), "owner.arff"), "@relation owner\n"
		       + "@attribute id numeric\n@attribute cls {a,b}\n@data\n1,a\n2,b\n3,a\n");
    StringBuilder sb = new StringBuilder("@relation item\n@attribute iid numeric\n"
	  + "@attribute oid numeric\n@attribute x numeric\n@data\n");
    String[] it = items.split(" ");
    for (int i = 0; i < it.length; i++)
      sb.append((i + 1) + "," + it[i].replace(':', ',') + "\n");
    File item = TestFiles.write(new File(tmp.getRoot(), "item.arff"), sb.toString());
    return new RelSchema(new StringReader("relation owner\n\tfile " + owner.getAbsolutePath()
					  + "\n\tkey id\n\tclass cls\n\nrelation item\n\tfile "
					  + item.getAbsolutePath()
					  + "\n\tkey iid\n\tforeign oid:owner:id\n"));
  }

  /** Filters the schema with the given options and returns the filtered relation's x values. */
  private static String run(RelFilter f, RelSchema s, String options) throws Exception {
    ((OptionHandler) f).setOptions(Utils.splitOptions(options));
    return xs(RelFilter.useFilter(s, f).relation(Utils.getOption('R', Utils.splitOptions(options))));
  }

  /** The x values of a relation, in row order, joined by spaces. */
  private static String xs(Relation rel) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < rel.numInstances(); i++)
      sb.append(i == 0 ? "" : " ").append((int) rel.instance(i).value(2));
    return sb.toString();
  }

  /** The number of rows per owner 1..3, e.g. "2 1 0". */
  private static String perOwner(String filtered) {
    int[] n = new int[4];
    for (String x : filtered.split(" "))
      if (x.length() > 0) n[Integer.parseInt(x) / 10]++;
    return n[1] + " " + n[2] + " " + n[3];
  }

  /**
   * -G deletes pct% of the whole relation, rounded down (7 rows at 50%: 3), whatever the groups;
   * -V deletes the rest (4). The input schema is left as it was.
   */
  @Test
  public void globalSelectionCountsTheWholeRelationAndVInverts() throws Exception {
    RelSchema s = schema("1:10 1:11 1:12 1:13 1:14 1:15 2:20");
    assertEquals(4, run(new RelRemoveRandomPercentage(), s, "-R item -G -P 50").split(" ").length);
    assertEquals(3, run(new RelRemoveRandomPercentage(), s, "-R item -G -P 50 -V").split(" ").length);
    assertEquals(7, s.relation("item").numInstances());
  }

  /** Per group -V deletes all but pct% of each group: groups 3, 2, 1 at 50% keep 1, 1 and 0. */
  @Test
  public void perGroupInverseKeepsPercentOfEachGroup() throws Exception {
    RelSchema s = schema("1:10 2:20 1:11 3:30 1:12 2:21");
    assertEquals("1 1 0", perOwner(run(new RelRemoveRandomPercentage(), s, "-R item -P 50 -V -S 3")));
  }

  /**
   * -N 2: owner 1's {0,1,2} and {10,11,12} lose their medoids 1 and 11, owner 3's {20,21} and
   * {30,31} their first members 20 and 30 (ties go to the earlier row); owner 2's two rows stay.
   * The rows of the groups are interleaved, so each medoid must be mapped to its own relation row.
   */
  @Test
  public void removeClusterDeletesEachLargerGroupsMedoids() throws Exception {
    RelSchema s = schema("1:0 2:50 1:10 3:20 1:1 3:30 1:11 2:51 1:2 3:21 1:12 3:31");
    for (int seed = 1; seed <= 3; seed++)
      assertEquals("0 50 10 51 2 21 12 31",
		   run(new RelRemoveCluster(), s, "-R item -N 2 -S " + seed));
  }

  /**
   * -N 2 on owner 1's equal rows 15, 15, 15, 16 deletes two distinct rows of them; owners 2 and 3,
   * interleaved with them, keep their two rows each.
   */
  @Test
  public void removeClusterDeletesDistinctRowsAmongEqualOnes() throws Exception {
    RelSchema s = schema("1:15 2:20 1:15 3:30 1:15 2:21 1:16 3:31");
    for (int seed = 1; seed <= 3; seed++)
      assertEquals("2 2 2", perOwner(run(new RelRemoveCluster(), s, "-R item -N 2 -S " + seed)));
  }

  /** The options getOptions returns, given back to setOptions, name the same relation and rows. */
  @Test
  public void getOptionsGiveTheSameFilteringBack() throws Exception {
    RelSchema s = schema("1:10 1:11 1:12 2:20 2:21 3:30");
    for (RelFilter f : new RelFilter[] {new RelRemoveRandomPercentage(), new RelRemoveCluster()}) {
      String filtered = run(f, s, "-R item -S 2");
      RelFilter copy = f.getClass().newInstance();
      ((OptionHandler) copy).setOptions(((OptionHandler) f).getOptions());
      assertEquals(filtered, xs(RelFilter.useFilter(s, copy).relation("item")));
    }
  }

  /** Without -R, or per group on a relation without a foreign key, both filters refuse. */
  @Test
  public void filtersNeedARelationWithOneForeignKey() throws Exception {
    RelSchema s = schema("1:10 1:11");
    String[] options = {"-P 50", "-R owner"};
    for (String o : options)
      for (RelFilter f : new RelFilter[] {new RelRemoveRandomPercentage(), new RelRemoveCluster()}) {
	((OptionHandler) f).setOptions(Utils.splitOptions(o));
	try {
	  RelFilter.useFilter(s, f);
	  fail(o + " " + f);
	} catch (RelException expected) {
	}
      }
  }
}
