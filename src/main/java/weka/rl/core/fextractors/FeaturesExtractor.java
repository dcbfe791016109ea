/*
 * Base class for turning a keyed relational schema into one flat table. Subclasses walk linked
 * relations from the root, building each row with appendInstance and the header with appendAttrs;
 * both fill the shared insts and attributes. The two use the same column filter, so row values and
 * header columns stay in the same order. At depth 1 every column is kept; deeper relations lose
 * their key, foreign-key and class columns unless debug is set. main picks a subclass by name,
 * reads a schema and writes the extracted table.
 */
package weka.rl.core.fextractors;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Enumeration;
import java.util.HashMap;

import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.OptionHandler;
import weka.core.Utils;
import weka.rl.core.RelException;
import weka.rl.core.RelSchema;
import weka.rl.core.RelUtils;
import weka.rl.core.Relation;

public abstract class FeaturesExtractor
  implements OptionHandler {

  protected RelSchema relSchema;
  protected FastVector attributes = new FastVector(0);
  protected FastVector insts = new FastVector(0);
  /**
   * Counts the depths whose columns are already in attributes. Subclasses compare it with the
   * current depth and advance it, so each depth's columns are added only once.
   */
  protected int attrGenDepth = 0;

  protected boolean debug = false;

  public FeaturesExtractor () {
    
  }

  public FeaturesExtractor (RelSchema relSchema)
    throws RelException {

    setRelSchema(relSchema);
  }

  /**
   * Returns current's values followed by inst's values, with the depth read from the schema of
   * inst's own relation.
   */
  protected Instance appendInstance (
		Instance current, Instance inst) {

	Relation rel = (Relation)(inst.dataset());
	int m = 0;
	Instance newInst = new Instance(0);

	switch (rel.getRelSchema().getCurrentDepth()) {
	  case 1: { // root attributes
	      newInst = current.mergeInstance(inst);	
	      break;
	  }

	  default: { // deeper attributes
		if (debug) {
			newInst = current.mergeInstance(inst);
			break;
		}
		else {
			// The first pass counts the kept columns to size the array, and the second pass copies
			// them. Example: a relation with key, foreign key, class and one other column keeps 1
			// value, so a 3-value current gives a 4-value row.
			int numAttrsUsed = 0;
			for (int i=0; i<inst.numAttributes(); i++) {
				Attribute attr = rel.attribute(i);
				if (   ( !rel.isForeignKey(attr) )
						&& (i != rel.classIndex() )
						&& ( !rel.isKey(attr))
					)
				{
					numAttrsUsed++;
				}
			}
			double[] newVals =
					new double[current.numAttributes()+numAttrsUsed];
			for (int i=0; i<current.numAttributes(); i++) {
		       newVals[m++] = current.value(i);
			}
			for (int i=0; i<inst.numAttributes(); i++) {
				Attribute attr = rel.attribute(i);
				if (   ( !rel.isForeignKey(attr) )
						&& (i != rel.classIndex())
						&& ( !rel.isKey(attr))
					)
				{
			     newVals[m++] = inst.value(i);
				}
			}
			newInst = new Instance(1.0, newVals);
			break;
		}
	      }
	}

	return newInst;
  }

  /**
   * Copies the attributes rather than sharing them with the source relation. The condition must
   * match the one in appendInstance, or header columns and row values stop lining up.
   */
  protected void appendAttrs (Instance inst) throws RelException {

    // add new appended attributes

    Relation rel = (Relation)inst.dataset();

    for (int i=0; i<inst.numAttributes(); i++) {
      Attribute attr = (Attribute)rel.attribute(i).copy();
        
    if (  (relSchema.getCurrentDepth() == 1)
          || (   ( debug )
		|| !(    (rel.isForeignKey(attr))
			|| (i == rel.classIndex())
			|| (rel.isKey(attr))
			   )))
      {
		attributes.addElement(attr);
    }
    }
  }

  public abstract Relation extract () throws RelException;

  public void setDebug (boolean flag) {

    debug = flag;
  }

  /**
   * Initializes generator of relational attributes.
   *
   * @param relSchema - relational schema
   */
  public void setRelSchema (RelSchema relSchema)
    throws RelException {

    this.relSchema = relSchema;

    // Each relation must declare a key column, since extractors read key values when following
    // links.
    Enumeration e = relSchema.relations();
    while (e.hasMoreElements()) {
      Relation rel = (Relation)e.nextElement();
      if (rel.getKeyIndex() == -1)
        throw new RelException("Key attribute has to be defined"
			       +" for each relation!");
    }
  }

  public void setOptions (String[] options) throws Exception {

  }

  /**
   * Gets the current settings of the extractor.
   *
   * @return an array of strings suitable for passing to setOptions
   */
  public String[] getOptions () {

    return new String[0];
  }

  /**
   * Returns an enumeration describing the available options..
   *
   * @return an enumeration of all the available options.
   */
  public Enumeration listOptions() {

    FastVector fv = new FastVector(0);

    return fv.elements();
  }

  public String toString () {

    StringBuffer text = new StringBuffer();

    return text.toString();
  }

  // options that fextractors on the command line should respond to:
  // -I input -O output -M method -D depth -d debug
  public static void main (String [] args) {

    try {

      String methodString, inputFileString,
	outputFileString, depthString;

      FeaturesExtractor fExtractor = null;
      Reader r = null;
      Writer w = null;

      methodString = Utils.getOption('M', args);
      inputFileString = Utils.getOption('I', args);
      outputFileString = Utils.getOption('O', args);
      depthString = Utils.getOption('D', args);
      boolean debug = Utils.getFlag('d', args);

      Utils.checkForRemainingOptions(args);

      if (methodString.length() > 0) {
	// The -M value is split into a class name and that class's own options, which are used to
	// create the extractor.
	HashMap hm = RelUtils.nameOptions(methodString);
	methodString = (String) hm.get("name");

	fExtractor = (FeaturesExtractor) RelUtils.forName(
          FeaturesExtractor.class, (String) hm.get("name"),
          (String[]) hm.get("options"));
      }
      else {
        throw new Exception("No method provided");
      }

      // An empty -I reads from standard input, and an empty -O writes to standard output.
      if (inputFileString.length() == 0)
        r = new BufferedReader(new InputStreamReader(System.in));
      else
        r = new BufferedReader(new FileReader(inputFileString));

      if (outputFileString.length() == 0)
        w = new BufferedWriter(new OutputStreamWriter(System.out));
      else
        w = new BufferedWriter(new FileWriter(outputFileString));

      RelSchema relSchema = new RelSchema(r);
      // -D replaces the schema's maximum depth.
      if (depthString.length() >0)
	relSchema.setMaxDepth(Integer.parseInt(depthString));

      // Debug is set before extraction, so the header and the rows use the same column filter.
      fExtractor.setDebug(debug);
      fExtractor.setRelSchema(relSchema);

      w.write(fExtractor.extract().toString()+"\n");
      r.close(); w.close();
    }
    catch (Exception e) {
       e.printStackTrace();
      System.err.println(e.getMessage());
    }
  }
}
