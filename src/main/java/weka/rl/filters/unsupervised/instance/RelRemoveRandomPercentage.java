package weka.rl.filters.unsupervised.instance;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Option;
import weka.core.OptionHandler;
import weka.core.Utils;
import weka.rl.core.RelException;
import weka.rl.core.RelSchema;
import weka.rl.core.RelUtils;
import weka.rl.core.Relation;
import weka.rl.filters.RelFilter;

/**
 * Deletes a share of one relation's instances, either across the whole relation (-G) or within
 * each foreign-key group. -V deletes the complementary count.
 */
public class RelRemoveRandomPercentage extends RelFilter implements OptionHandler {

  /** The percentage of the output. */
  protected int percentage = 50;

  /** Whether the inverse of the selection is output */
  protected boolean inverse = false;

  /** If global the percentage selection is performed on the whole dataset */
  protected boolean global = false;

  /** The depth to perform selection from the root relation of a relation. */
  protected int depth = 1;

  /** Performs filtering on the given relation */
  protected String relName = null;

  /** The seed used for random number generation. */
  protected int seed = 1;

  /** Random number generator */
  protected Random random = new Random(seed);

  /**
   * Runs the filters on the dataset, the dataset will have to be set beforehand
   *
   * @exception RelException if there is a problem with filtering
   */
  public void filter() throws RelException {
   
    if (relName == null) //  all relations for the selection are specified by depth
      throw new RelException("The selection besed on the depth parameter not implemented yet");
    
    this.outputSchema = new RelSchema(this.inputSchema);

    Relation rel = this.outputSchema.relation(relName);

    int numInstances = rel.numInstances();

    //universal selection
    if (global) {
      // Integer division truncates: 7 instances at 50% delete 3, or 4 with -V.
      int cutOff = (numInstances * percentage) / 100;
      cutOff = (inverse) ? numInstances - cutOff : cutOff;
      
      // After j deletions the relation holds numInstances-j instances, so each drawn position is
      // within the current size.
      for (int j = 0; j < cutOff; j++)
	rel.delete(random.nextInt(numInstances-j));
      
      rel.updateIndices();
      
    } else { //selection per relation
      
      if (rel.numberOfParents() == 0) // it's a target relation
	throw new RelException("Relation \""+rel.relationName()+"\" does not have foreing keys");
    
      if (rel.numberOfParents() > 1)
	throw new RelException("Relation \""+rel.relationName()+"\" has more than one foreing keys");
      
      Attribute attr = (Attribute) rel.foreignKeys().nextElement();
      
      // Each value in ht is an int[] of relation positions for one foreign-key entry.
      Hashtable ht = rel.getIndices(attr);
      
      //gather indices to remove from the relation. They are stored in a 1-D array
      //      indxToDelete[]
      int numToDelete = 0;
      // This pass only sizes indxToDelete. The second loop must use the same cutOff formula so the
      // array fills exactly; for example, a group of 5 at 50% adds 2, or 3 with -V.
      for (Enumeration e = ht.elements();e.hasMoreElements();) {
	int[] indx = (int[]) e.nextElement();
	int cutOff = (indx.length * percentage) / 100;
	cutOff = (inverse) ? indx.length - cutOff : cutOff;
	numToDelete += cutOff;
      }
      
      int[] indxToDelete = new int[numToDelete];
      
      int iterator = 0;
      for (Enumeration e = ht.elements();e.hasMoreElements();) {
	int[] indx = (int[]) e.nextElement();
	int cutOff = (indx.length * percentage) / 100;
	cutOff = (inverse) ? indx.length - cutOff : cutOff;
	
	for (int j = 0; j < cutOff; j++) {
	  int randomNum;

	  do {
	    // Draws are taken from the group's own positions, so deletions stay inside that group.
	    randomNum = indx[random.nextInt(indx.length)];
	  } while (RelUtils.existsInArray(indxToDelete, iterator, randomNum));
	  
	  indxToDelete[iterator++] = randomNum;
	}
      }
      
      Arrays.sort(indxToDelete); //sort it in acending order
      
      // Deleting from the highest position down keeps the remaining lower positions valid.
      for (int j = indxToDelete.length-1; j >= 0; j--) { //delete in descending order
	rel.delete(indxToDelete[j]);
      }

      rel.updateIndices();
    } 
  }

  /**
   * Sets the percentage size of the malized sample
   *
   * @param percent the percentage size
   */
  public void setPercentage(int percent) {
   
    if ((percent < 0) || (percent > 100)) {
      throw new IllegalArgumentException("Percentage must be between 0 and 100.");
    }
    percentage = percent;
  }

  /**
   * Returns an array of strings suitable for passing to setOptions
   *
   * @return an array of strings suitable for passing to setOptions
   */
  public String[] getOptions() {
    
    // At most eight entries: -G, -P with its value, -V, -D or -R with its value, and -S with its
    // value. Unused slots are "".
    String[] options = new String[8];
    int current = 0;
    
    if (global)
      options[current++] = "-G";

    options[current++] = "-P";
    options[current++] = ""+percentage;

    if (inverse)
      options[current++] = "-V";

    if (relName == null) {
      options[current++] = "-D";
      options[current++] = ""+depth;
    } else {
      options[current++] = "-R";
      options[current++] = relName;
    }
    
    options[current++] = "-S";
    options[current++] = ""+seed;

    while (current < options.length)
      options[current++] = "";
    
    return options;
  }

  /**
   * Returns an enumeration describing the available options
   *
   * @return an enumeration of all the available options
   */
  public Enumeration listOptions() {
    FastVector newVector = new FastVector(4);
    
    newVector.addElement(new Option("\tSpecifies if the global selection should be done.\n", "G",
				    0,"-G"));
    newVector.addElement(new Option("\tSpecifies if inverse of selection is to output.\n", "V",
				    0,"-V"));
    newVector.addElement(new Option("\tSpecifies percentage of instances to select. (default 50)\n", 
				    "P", 1, "-P <percentage>"));
    newVector.addElement(new Option("\tThe depth. (default 1)\n", "D", 1, 
				  "-D depth"));
    newVector.addElement(new Option("\tPerform filtering on a given relation.\n", "R", 1, 
				    "-R relation_name"));
    newVector.addElement(new Option("\tSpecify the random number seed (default 1)", 
				    "S", 1, "-S <num>"));
    
    return newVector.elements();
  }

  /**
   * Parses a given list of options options. Valid options are:
   *
   * @param options the list of options as an array of strings
   * @exception Exception if an option is not supported
   */
  public void setOptions(String[] options)
    throws Exception {
    
    // The flags -G and -V reset to false when absent, unlike the valued options, which keep their
    // previous values.
    global = Utils.getFlag('G', options);

    String percent = Utils.getOption('P', options);
    
    if (percent.length() != 0) {
      setPercentage(Integer.parseInt(percent));
    }

    inverse = Utils.getFlag('V',options);

    String depth = Utils.getOption('D', options);

    if (depth.length() != 0) {
      this.depth = Integer.parseInt(depth);
    }

    String relName = Utils.getOption('R', options);
  
    if (relName.length() != 0) {
      this.relName = relName;
    }

    String seedString = Utils.getOption('S', options);
    
    if (seedString.length() != 0) {
      seed = Integer.parseInt(seedString);
    }

    // The generator is recreated on every call, so the same seed repeats the same deletions.
    random = new Random(seed);
  }


  /**
   * Returns a description of this filter as a String.
   * @return a description of this filter as a String.
   */
  public String toString() {
    return super.toString();
  }
}
