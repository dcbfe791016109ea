package weka.rl.core;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SideInfoManagerTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Must-links 1-2 and 1-3 close over 1, 2, 3; the cannot-link 1-4 stands alone. */
  @Test
  public void mainReadsConstraintLines() throws Exception {
    File r = tmp.newFile("r.arff"), m = tmp.newFile("m.mtarff"), c = tmp.newFile("c.arff");
    write(r, "@relation r\n@attribute id numeric\n@attribute c {x,y}\n@data\n1,x\n2,x\n3,x\n4,y\n");
    write(m, "relation r\n\tfile " + r + "\n\tkey id\n\tclass c\n");
    write(c, "% constraints\n%@similar\n%1,2\n%1,3\n\n%@dissimilar\n%1,4\n");

    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    try {
      SideInfoManager.main(new String[] {m.getPath(), c.getPath()});
    } finally {
      System.setOut(old);
    }
    String text = out.toString();
    assertTrue(text, text.contains("\t1.0\t2.0\t3.0\t\n1.0\tT\tT\tT\t\n2.0\tT\tT\tT\t\n3.0\tT\tT\tT\t\n\n3 pairwise"));
    assertTrue(text.contains("\t1.0\t4.0\t\n1.0\tF\tT\t\n4.0\tT\tF\t\n\n1 pairwise"));
    assertTrue(text.contains("Involved must-link pairs   : 3"));
    assertTrue(text.contains("Involved cannot-link pairs : 2"));
  }

  private static void write(File f, String text) throws Exception {
    FileWriter w = new FileWriter(f);
    w.write(text);
    w.close();
  }
}
