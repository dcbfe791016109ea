/*
 * Scores how well two token lists align, as a global alignment with a substitution score from
 * simMatrix and a fixed penalty for each gapped token. listSim fills the shared table editMtx for
 * the two lists and returns its bottom-right cell. traceBackEditTableSim then reads that same
 * table to rebuild one best alignment, so it must follow listSim on the same lists. simMatrix must
 * be loaded, through the Reader constructor or the -S option, before listSim is called.
 */
package weka.rl.core.distance.list;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.Reader;
import java.util.Enumeration;

import weka.core.FastVector;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.Relation;

public class ListSimEdit
  extends ListSim {

  /**
   * Has (s1.length+1) rows and (s2.length+1) columns; cell [i][j] is the best score for aligning
   * the first i tokens of s1 with the first j of s2. Each listSim call replaces it.
   */
  protected double[][] editMtx;
  protected EMatrix simMatrix; // full similarity matrix
  protected String fileSimMatrix = "";
  /**
   * Linear gap cost added once per gapped token, with no separate extension cost; with the default
   * -1, aligning three tokens against an empty list scores -3.
   */
  protected int gapOpenPenalty = -1;
  
  public ListSimEdit () {
      
  }
  
  public ListSimEdit (Reader r) throws Exception {
    simMatrix = new EMatrix(r);
  }
  
  public double listSim (Relation rel, String[] s1, String[] s2) throws RelException {
      editTableComputationSim(rel, s1, s2);
      return editMtx[s1.length][s2.length];
  }
  
  public boolean isSimMatrixDefined() {
      return simMatrix != null;
  }
  
  /**
   * Example with sim(A,A)=2 and gap -1 for s1={A}, s2={A}: the borders are 0, -1 and -1, so cell
   * [1][1] = max(0+2, -1-1, -1-1) = 2.
   */
  protected void editTableComputationSim(Relation rel, String[] s1, String[] s2) throws RelException {
    int s1Size = s1.length;
    int s2Size = s2.length;
    editMtx  = new double[s1Size+1][s2Size+1];
    editMtx[0][0] = 0;

    // Border cells pair a prefix with an empty prefix, so each costs one gap per token.
    for (int i=1; i<s1Size+1; i++) {
      editMtx[i][0] = i*gapOpenPenalty;
    }

    for (int j=1; j<s2Size+1; j++) {
      editMtx[0][j] = j*gapOpenPenalty;
    }

    for (int i=1; i<s1Size+1; i++) {

      for (int j=1; j<s2Size+1; j++) {

        double replace = simMatrix.getElement(s1[i-1], s2[j-1]);
        // Starting below every real score lets the first candidate always win; because the tests
        // use strict >, a tie keeps the earlier choice, with the diagonal first.
        double max = -Double.MAX_VALUE;

        if (editMtx[i-1][j-1] + replace > max)
          max = editMtx[i-1][j-1] + replace;

        if (editMtx[i-1][j] + gapOpenPenalty > max)
          max = editMtx[i-1][j] + gapOpenPenalty;

        if (editMtx[i][j-1] + gapOpenPenalty > max)
          max = editMtx[i][j-1] + gapOpenPenalty;

        editMtx[i][j] = max;
      } // end of for (j)
    } // end of for (i)
  }

  /**
   * Works back from the bottom-right cell, preferring diagonal, then up, then left, by recomputing
   * each candidate exactly as the fill did. Pairs are appended from the end of the lists, so both
   * vectors come out reversed, with "-" marking a gap.
   */
  protected void traceBackEditTableSim (String[] s1, String[] s2, FastVector editedList1, FastVector editedList2) throws RelException {
    if (editMtx == null)
      throw new RelException("Edit distance table"
			     +"has not been initialized"); 

    int list1Length = s1.length;
    int list2Length = s2.length;
    int i = list1Length;
    int j = list2Length;

    // Once both indices reach zero, the final else branch leaves the loop.
    while (i >= 0 && j >= 0) {

      if (i > 0 && j > 0) {

        double replace = simMatrix.getElement(s1[i-1], s2[j-1]);

        if (editMtx[i][j] == (editMtx[i-1][j-1] + replace)) {
          editedList1.addElement(s1[i-1]);
          editedList2.addElement(s2[j-1]);
          i--; j--;
        }
        else
          if (editMtx[i][j] == (editMtx[i-1][j] + gapOpenPenalty)) {
            editedList1.addElement(s1[i-1]);
            editedList2.addElement("-");
            i--;
          }
          else
            if (editMtx[i][j] == (editMtx[i][j-1] + gapOpenPenalty)) {
              editedList1.addElement("-");
              editedList2.addElement(s2[j-1]);
              j--;
            }

      }

      else if (i == 0 && j > 0) {
        editedList1.addElement("-");
        editedList2.addElement(s2[j-1]);
        j--;
      }

      else if (i > 0 && j == 0) {
        editedList1.addElement(s1[i-1]);
        editedList2.addElement("-");
        i--;
      }

      else break;

    }
  }

  public void setOptions (String[] options) throws Exception {

    // When -S is absent, the current matrix is kept; the reader is closed even if parsing fails.
    fileSimMatrix = Utils.getOption('S', options);
    if (fileSimMatrix.length() != 0) {
      BufferedReader r = new BufferedReader(new FileReader(fileSimMatrix));
      try { simMatrix = new EMatrix(r); } finally { r.close(); }
    }

    String gapString = Utils.getOption('G', options);
    if (gapString.length() != 0)
      gapOpenPenalty = Integer.parseInt(gapString);

    // Throws if any option was not consumed above.
    Utils.checkForRemainingOptions(options);
  }

  public String[] getOptions () {
    // Both flags are always emitted, even when the file name is the empty string.
    String[] newOptions = new String[4];

    newOptions[0] = "-S"; newOptions[1] = fileSimMatrix;
    newOptions[2] = "-G"; newOptions[3] = "" + gapOpenPenalty;

    return newOptions;
  }

  public Enumeration listOptions () {

    FastVector fv = new FastVector(3);

    fv.addElement(new Option(
			     "\tFile with similarity matrix.",
			     "S", 1, "-S '<file_name>'"));
    fv.addElement(new Option("\tGap-open penalty (default -1).",
			     "G", 1, "-G <num>"));

    return fv.elements();
  }

  public String toString () {

    StringBuffer text = new StringBuffer(super.toString());

    if (fileSimMatrix.length() != 0)
      text.append("Similarity matrix: \"" + fileSimMatrix + "\"\n");

    text.append("Gap-open penalty: " + gapOpenPenalty + "\n");

    return text.toString();
  }

  public static void main (String[] args) {

    try {

      boolean verbose = Utils.getFlag('v', args);

      String list1 = "RCLSDAQCPGVKKCCEGFCGKDCMDP";
      String list2 = "RCLSDAQCPGVKKCCEGFCGKDCMDP";

      String[] s1, s2;
      
      // With no comma in either list, each character becomes a token; otherwise tokens are split
      // at commas.
      if (list1.indexOf(",") == -1 && list2.indexOf(",") == -1) {
	    s1 = list1.split("");
	    s2 = list2.split("");
      }
      else {

	   s1 = list1.split(",");
	   s2 = list2.split(",");

      }
	        
      FastVector fv1 = new FastVector();
      FastVector fv2 = new FastVector();

      ListSimEdit listSimEdit = new ListSimEdit();
      listSimEdit.setOptions(args);
      System.err.println(listSimEdit);

      System.err.println("list1: " + list1);
      System.err.println("list2: " + list2 + "\n");

      System.err.println("Similarity: "
			 + listSimEdit.listSim(null, s1, s2));

      // The traceback appends to these vectors, so they are cleared first.
      fv1.removeAllElements();
      fv2.removeAllElements();
      listSimEdit.traceBackEditTableSim(s1, s2, fv1, fv2);

      System.err.print("s1: ");
      // Printed from the last element back, because the traceback added pairs in reverse order.
      for (int i=fv1.size()-1; i>=0; i--)
	System.err.print(fv1.elementAt(i));

      System.err.print("\ns2: ");
      for (int i=fv2.size()-1; i>=0; i--)
	System.err.print(fv2.elementAt(i));
      System.err.println();

      // With -v, the filled table and the similarity matrix are also printed.
      if (verbose) {
	System.err.print("\nThe edit matrix:\n");
	EMatrix editM = new EMatrix(listSimEdit.editMtx);
	System.err.println(editM.toString());

	System.err.print("The smilarity matrix:\n");
	System.err.println(listSimEdit.simMatrix.toString());
      }

    }
    catch (Exception e) { e.printStackTrace(); }

  }
}
