/*
 * Tests RelSchema parsing and its main summary, along with RelDefinition's parent linking and
 * Norm. Each test writes ARFF and .mtarff files into its own temporary folder through write, then
 * parses them with RelSchema(Reader) or prints them through RelSchema.main with the output
 * captured. The main test also writes the data files and parses the printed MTARFF text again, so
 * that rewrite must agree with the files writeDataFiles leaves in the folder. parseErrors feeds
 * malformed schemas and matches a fragment of each message.
 */
package weka.rl.core;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.rl.TestFiles;
import weka.rl.core.distance.MakeSymmetric;
import weka.rl.core.distance.RIBL;

public class RelSchemaTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Returns an absolute path so that schema text can name the file whatever the working directory.
   */
  private String write(String name, String text) throws IOException {
    return TestFiles.write(new File(tmp.getRoot(), name), text).getAbsolutePath();
  }

  /** RelSchema main: the summary, then a rewritten schema that reads back to the same schema. */
  @Test
  public void mainPrintsSummaryAndRewriteThatParsesAgain() throws Exception {
    String item = write("item.arff", "@relation item\n@attribute iid numeric\n@attribute word string\n"
        + "@attribute codes string\n@attribute cls {x,y}\n@data\n1,AB,'1,2',x\n2,BC,2,y\n");
    String part = write("part.arff", "@relation part\n@attribute pid numeric\n@attribute iid numeric\n"
        + "@attribute w numeric\n@data\n1,1,3\n2,2,4\n");
    String tag = write("tag.arff", "@relation tag\n@attribute tid numeric\n@attribute t numeric\n@data\n1,0\n2,1\n");
    // item is the root, with depth 3, a list of characters in word, a list of tag keys in codes
    // and five weights; part links back to item and names its own distance, MakeSymmetric wrapping
    // RIBL.
    String schema = write("s.mtarff", "relation item\n\tfile " + item + "\n\tkey iid\n\tclass cls\n\tdepth 3\n"
        + "\tlist word: CHAR\n\tlist codes:tag:tid\n\tweights {0, 1, 0.5, 0, 2}\n\n"
        + "relation part\n\tfile " + part + "\n\tkey pid\n\tforeign iid:item:iid\n"
        + "\tdistance \"weka.rl.core.distance.MakeSymmetric -D weka.rl.core.distance.RIBL\"\n\n"
        + "relation tag\n\tfile " + tag + "\n\tkey tid\n");

    String text = TestFiles.captureOut(() -> RelSchema.main(new String[] {schema}));
    assertTrue(text.contains("Table name: item"));
    // The foreign key is shown from item's key iid at index 0 to part's iid at index 1.
    assertTrue(text.contains("- item:iid(0) -> part:iid(1)"));
    assertTrue(text.contains("- word(1) -> CHAR"));

    // The text after "MTARFF file:" is itself a schema; skipping to its first "relation" line
    // drops the header before it.
    String rewritten = text.substring(text.indexOf("MTARFF file:"));
    rewritten = rewritten.substring(rewritten.indexOf("relation"));
    assertTrue(rewritten.contains("\tweights {0.0, 1.0, 0.5, 0.0, 2.0}\n"));
    // In the rewrite, weights print as doubles, the space after "word:" is dropped and referenced
    // relations carry the _new suffix.
    assertTrue(rewritten.contains("\tlist word:CHAR\n\tlist codes:tag_new:tid\n"));

    new RelSchema(new FileReader(schema)).writeDataFiles(tmp.getRoot().getPath(), "");
    rewritten = rewritten.replaceAll("file (\\w+\\.arff)", "file " + tmp.getRoot().getPath() + "/$1");
    RelSchema back = new RelSchema(new StringReader(rewritten));
    Relation root = back.getRootRel();
    assertEquals("item_new", root.relationName());
    assertEquals(3, back.getMaxDepth());
    // Weights, list kinds, the list's target, part's parent and the wrapped distance must all come
    // back from the rewritten text alone.
    assertArrayEquals(new double[] {0, 1, 0.5, 0, 2}, root.getWeights(), 0);
    assertTrue(root.isListAttr(1, Relation.LIST_OF_CHARS));
    assertTrue(root.isListAttr(2, Relation.LIST_OF_FOREIGN_KEYS));
    assertEquals("tag_new", ((Pointer)root.lists().elementAt(0)).getToRel().relationName());
    Relation partNew = back.relation("part_new");
    assertEquals("item_new", partNew.parentAt(0).relationName());
    MakeSymmetric dist = (MakeSymmetric)back.getDist(partNew);
    assertTrue(dist.getDistance() instanceof RIBL);
  }

  /** A class that is the first attribute still gets its line in the summary. */
  @Test
  public void summaryNamesClassAtIndexZero() throws Exception {
    String a = write("a.arff", "@relation a\n@attribute c {x,y}\n@attribute id numeric\n@data\nx,1\ny,2\n");
    String schema = write("a.mtarff", "relation a\n\tfile " + a + "\n\tkey id\n\tclass c\n");
    String text = TestFiles.captureOut(() -> RelSchema.main(new String[] {schema}));
    assertTrue(text, text.contains("Class attribute: c\n"));
  }

  /** Each of two lists of keys is printed once, in the summary and in the rewrite. */
  @Test
  public void twoListsOfKeysAreEachPrintedOnce() throws Exception {
    String r = write("r.arff", "@relation r\n@attribute id numeric\n@attribute a string\n@attribute b string\n"
        + "@attribute c {x,y}\n@data\n1,1,'1,2',x\n");
    String t = write("t.arff", "@relation t\n@attribute tid numeric\n@data\n1\n2\n");
    String schema = write("r.mtarff", "relation r\n\tfile " + r + "\n\tkey id\n\tclass c\n\tlist a:t:tid\n"
        + "\tlist b:t:tid\nrelation t\n\tfile " + t + "\n\tkey tid\n");
    String text = TestFiles.captureOut(() -> RelSchema.main(new String[] {schema}));
    // Each list line reads relation:attribute(index) -> target:key(index); a blank line follows
    // the second entry, which would not follow it if an entry were repeated.
    assertTrue(text, text.contains("Lists: \n- r:a(1) -> t:tid(0)\n- r:b(2) -> t:tid(0)\n\n"));
    assertTrue(text, text.contains("\tlist a:t_new:tid\n\tlist b:t_new:tid\n\n"));
  }

  /** After resetIndex the foreign keys are gone through again from the first one. */
  @Test
  public void resetIndexAddsEveryParentAgain() throws Exception {
    String arff = "@relation a\n@attribute x numeric\n@attribute y numeric\n@data\n1,2\n";
    // The first setParentRelations goes over both foreign keys for a throwaway relation; after
    // resetIndex the fresh relation must still get both parents, x first.
    RelDefinition def = new RelDefinition("a");
    def.addForeignKey("x", "b", "id");
    def.addForeignKey("y", "c", "id");
    def.setParentRelations(new Relation(new StringReader(arff)));
    def.resetIndex();
    Relation rel = new Relation(new StringReader(arff));
    def.setParentRelations(rel);
    assertEquals(2, rel.numberOfParents());
    assertEquals("x", ((Pointer) rel.parents().nextElement()).getFromAttrName());
  }

  /** Norm.norm maps a matrix onto [0, 1], and one whose entries are all equal onto 0. */
  @Test
  public void normMapsMatrixOntoZeroOne() {
    // For {2, 3, 6} the minimum is 2 and the range is 4, so 3 maps to 1/4 and 6 to 4/4. An
    // all-zero matrix has range 0 and is asserted to give 0 rather than a division result.
    assertArrayEquals(new double[] {0, 0.25, 1}, new Norm().norm(new double[][] {{2, 3, 6}})[0], 0);
    assertArrayEquals(new double[] {0, 0}, new Norm().norm(new double[][] {{0, 0}, {0, 0}})[1], 0);
  }

  /** Each malformed schema is rejected with its own message. */
  @Test
  public void parseErrors() throws Exception {
    String a = write("a.arff", "@relation a\n@attribute id numeric\n@attribute v numeric\n"
        + "@attribute c {x,y}\n@data\n1,1,x\n2,2,y\n");
    String dup = write("dup.arff", "@relation a\n@attribute id numeric\n@attribute v numeric\n"
        + "@attribute c {x,y}\n@data\n1,1,x\n1,2,y\n");
    String l = write("l.arff", "@relation l\n@attribute id string\n@attribute seq string\n"
        + "@attribute c {x,y}\n@data\np1,'SA-KP',x\n");
    String s = write("s.arff", "@relation s\n@attribute id numeric\n@attribute note string\n@data\n1,aa\n");
    String d = write("d.arff", "@relation s\n@attribute id numeric\n@attribute t date yyyy-MM-dd\n@data\n1,2020-01-01\n");
    // Each case is schema text and a fragment its exception message must hold. dup.arff repeats
    // key 1, l.arff has a string key and a sequence 'SA-KP', and s.arff and d.arff carry a string
    // and a date attribute on the main relation.
    String[][] cases = {
      {"relation a\n\tkey id\n", "No file name specified for \"a\""},
      {"relation a\n\tfile " + a + "\n\tcolour red\n", "expected"},
      {"relation a\n\tfile " + a + "\n\tclass c\n\tweights: {0, 1, 0}\n", "the \"{\" character expected"},
      {"relation b\n\tfile " + a + "\n", "The relation names don't match"},
      {"relation a\n\tfile " + a + "\n\tclass c\n\tweights {0, 1}\n", "Wrong number of weights for \"a\" relation: received 2 expected 3"},
      {"relation a\n\tfile " + a + "\n\tkey id\n\tclass c\n\tweights {1, 1, 0}\n", "Primary key \"id\""},
      {"relation a\n\tfile " + a + "\n\tclass c\n\tforeign v:zzz:id\n", "Relation \"zzz\" does not exists"},
      {"relation a\n\tfile " + dup + "\n\tkey id\n\tclass c\n", "doesn't have distinct values"},
      {"relation a\n\tfile " + a + "\n\tdepth 2\n", "only defined for the root relation"},
      {"relation a\n\tfile " + a + "\n", "Neither root nor main relations defined"},
      {"relation l\n\tfile " + l + "\n\tclass c\n\tlist seq: CHAR\n", "Wrong format of list attribute"},
      {"relation l\n\tfile " + l + "\n\tkey id\n\tclass c\n\tlist id: STRING\n", "declared as class,key"},
      {"relation l\n\tfile " + l + "\n\tkey id\n\tclass seq\n\tlist seq: STRING\n", "declared as class,key"},
      {"relation s\n\tfile " + s + "\n\tkey id\n\tmain\n\tdistance weka.rl.core.distance.AL\n", "string attribute(s)"},
      {"relation s\n\tfile " + d + "\n\tkey id\n\tmain\n\tdistance weka.rl.core.distance.AL\n", "\"date\" attributes"},
    };
    // Any exception type passes if its message holds the fragment; a schema that parses fails the
    // test and prints its text.
    for (String[] c : cases) {
      try {
        new RelSchema(new StringReader(c[0]));
        fail("accepted: " + c[0]);
      } catch (Exception e) {
        assertTrue(e.getMessage(), e.getMessage().contains(c[1]));
      }
    }
  }
}
