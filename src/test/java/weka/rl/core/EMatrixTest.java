/*
 * Checks EMatrix's text format and its label lookup. A labelled matrix is written with write,
 * compared with toString and parsed back through the Reader constructor. Then unlabelled lookup,
 * elementwise arithmetic on a labelled matrix and transposing a matrix with no rows are exercised.
 * Every matrix is built from literals or strings, so no files or shared state are involved.
 */
package weka.rl.core;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import weka.core.FastVector;

public class EMatrixTest {

  /** write and EMatrix(Reader) keep the labels and every bit of the values. */
  @Test
  public void textFormatRoundTripWithLabels() throws Exception {
    // The values stress the round trip: 0.1 + 0.2 is 0.30000000000000004 as a double, 1e-300 is
    // tiny, and NaN and 1/3 have no short decimal form. JUnit's delta-0 assertEquals counts NaN as
    // equal to NaN.
    EMatrix m = new EMatrix(new double[][] {{0.1 + 0.2, 1e-300, -7.25}, {Double.NaN, 1.0 / 3, 5}});
    FastVector rows = new FastVector();
    // Row label "5.0" looks like a number and "a b" holds a space, so labels must come back as
    // text and cannot be split on spaces.
    rows.addElement("5.0");
    rows.addElement("a b");
    FastVector cols = new FastVector();
    cols.addElement("x");
    cols.addElement("y");
    cols.addElement("1.0");
    m.setRowNames(rows);
    m.setColumnNames(cols);

    StringWriter w = new StringWriter();
    m.write(w);
    assertEquals(w.toString(), m.toString());
    // The header is rows, columns and "labels", then the column labels; each row starts with its
    // label, and values print at full precision.
    assertTrue(w.toString().startsWith("2\t3\tlabels\nx\ty\t1.0\n5.0\t0.30000000000000004\t"));

    EMatrix back = new EMatrix(new StringReader(w.toString()));
    assertTrue(back.isLabels());
    assertEquals(Arrays.asList("5.0", "a b"), Collections.list(back.getRowNames().elements()));
    assertEquals(Arrays.asList("x", "y", "1.0"), Collections.list(back.getColumnNames().elements()));
    for (int i = 0; i < 2; i++)
      for (int j = 0; j < 3; j++)
        assertEquals(m.getElement(i, j), back.getElement(i, j), 0);
    assertEquals(1.0 / 3, back.getElement("a b", "y"), 0);
  }

  /** Lookup by label: unlabelled matrices answer r<i> / c<j>, unknown labels throw. */
  @Test
  public void labels() throws Exception {
    // The values here are separated by spaces; r1 with c0 names row 1, column 0, whose value is 3.
    EMatrix m = new EMatrix(new StringReader("2 2 nolabels\n1 2\n3 4\n"));
    assertFalse(m.isLabels());
    assertEquals(3, m.getElement("r1", "c0"), 0);
    try {
      m.getElement("r1", "x");
      fail();
    } catch (RelException e) {
      assertTrue(e.getMessage().contains("\"x\""));
    }
    // elementwise results keep the labels (sumOfMatrixes writes them back)
    EMatrix l = new EMatrix(new StringReader("1\t1\tlabels\na\nb\t2.0\n"));
    EMatrix sum = l.add(l.multiplyByScalar(2));
    assertEquals(6, sum.getElement("b", "a"), 0);
    assertEquals(2, l.getElement(0, 0), 0);
    // a matrix with no rows keeps its columns
    assertEquals(3, new EMatrix(0, 3).transpose().numRows());
  }
}
