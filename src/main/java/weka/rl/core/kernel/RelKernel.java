package weka.rl.core.kernel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;

import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Option;
import weka.core.OptionHandler;
import weka.core.Summarizable;
import weka.core.Utils;
import weka.rl.core.ComputableFromInstances;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.RelSchema;
import weka.rl.core.RelUtils;
import weka.rl.core.Relation;
import weka.rl.core.kernel.cache.RelKernelCache;
import weka.rl.core.kernel.elem.ElemKernel;

public abstract class RelKernel
  implements Serializable, OptionHandler, Summarizable, ComputableFromInstances {
	
  /** The relational schema for the relational dataset. */
  protected RelSchema relSchema = null;
  
  protected RelKernelCache relKernelCache = null;

  /** Size of the kernel cache */
  protected int cacheSize = ElemKernel.CACHE_SIZE_DEFAULT;
	
  /** Matrix from file */
  protected EMatrix gramM = null;
	
  /** Name of the matrix file */
  protected String matrixFile = "";
	
  /** Use automatically created matrix file */
  protected boolean automaticFromFile = false;
	
  /**
   * Sets the relational schema and passes it to the kernel cache.
   *
   * @param relSchema the relational schema
   * @exception throws RelException if attributes in the main table are set incorrectly
   */
  public void setRelSchema(RelSchema relSchema)
    throws RelException {
    this.relSchema = relSchema;
    // relKernelCache is only created in setOptions, so setOptions must run before this call or the
    // cache is null here.
    relKernelCache.setRelSchema(relSchema);
  }	
	
  /**
   * Get the relational schema.
   *
   * @return this.relSchema
   */
  public RelSchema getRelSchema(){
    return this.relSchema;
  }
	
  /**
	* Whether the kernel is linear. Should returns "true" if and only if
	* this kernel is linear and its corresponding feature space is finite. 
	*
	* @return boolean true if kernel has a finite feature space
	*/
  public boolean isLinear() {
    /* Most of relational kernels are either convolution (global) kernels or kernels defined
     * on a particular pattern or substructure. The former kernels usually map the relational data
     * to the feature space of unbounded dimension. */
    return false;
  }

  /**
   * Computes the result of a kernel function for two instances. The first
   * instance is treated as not being one of the instances of the second
   * instance's table.
   *
   * @param inst1 the first instance
   * @param inst2 the second instance
   * @return the result of the kernel function
   * @exception throws RelException if attributes in the main table are set incorrectly
   */
  public double compute(Instance inst1, Instance inst2) 
    throws RelException {		
    Relation rel1 = (Relation)inst1.dataset();
    Relation rel2 = (Relation)inst2.dataset();
  	
    // The precomputed matrix is used only when the second instance belongs to the root table and
    // the key is not numeric. In every other case the kernel value is computed.
    if(gramM != null && relSchema.getRootRel().relationName().equals(rel2.relationName())) {
      int keyIndex = rel2.getKeyIndex();
      try {
        if(!rel2.attribute(keyIndex).isNumeric()) {
          // inst1 is read at rel2's key index, so both instances are expected to share the root
          // table's layout.
          return gramM.getElement(inst1.stringValue(keyIndex),inst2.stringValue(keyIndex));	
        }
      } catch (RelException e) {}
    }
    // otherwise compute the kernel value
    int id2 = rel2.indexOf(inst2);
    // An id1 of -1 tells relKernel that inst1 is not one of rel2's instances, even when it is.
    return relKernel(-1, id2, inst1, rel2);
  }
  
  /**
   * Computes the kernel function for two instances, using the index of
   * the first instance in its own table.
   *
   * @param inst1 the first instance
   * @param inst2 the second instance
   * @return the result of relKernel(id1, id2, inst1, secondRel)
   * @exception throws RelException if attributes in the main table are set incorrectly
   */
  public double relKernelSameRel(Instance inst1, Instance inst2) 
    throws RelException {		
    Relation firstRel = (Relation) inst1.dataset();
    Relation secondRel = (Relation) inst2.dataset();
		
    if(gramM != null && relSchema.getRootRel().relationName().equals(secondRel.relationName())) {
      int keyIndex = secondRel.getKeyIndex();
      try {
        if(!secondRel.attribute(keyIndex).isNumeric()) {
          return gramM.getElement(inst1.stringValue(keyIndex),inst2.stringValue(keyIndex));	
        }
      } catch (RelException e) {}
    }
    // otherwise compute the kernel value
    int id1 = firstRel.indexOf(inst1);
    int id2 = secondRel.indexOf(inst2);
    return relKernel(id1, id2, inst1, secondRel);
  }
	
  /**
   * relKernel kernel function for two instances
   *
   * @param id1 the index of instance 1. If -1, indicates that inst1 was NOT one of the instances in rel.
   * @param id2 the index of instance 2.
   * @param inst1 the first instance
   * @param rel the second table
   * @return the result of the kernel function
   * @exception throws RelException if attributes in the main table are set incorrectly
   */
  public abstract double relKernel(int id1, int id2, Instance inst1, Relation rel)
    throws RelException;
	
	
  /**
   * Clean the kernel cache.
   *
   * @exception throws RelException if the cache cannot be cleaned
   */
  public void clean() throws RelException {
    relKernelCache.clean();
  }
	
  /**
   * Method used to pass command line options to the classifier.
   *
   * @param options the list of command line options as an array of strings
   * @exception an Exception if an option is not supported
   */
  public void setOptions(String[] options)
    throws Exception {
    String cacheString = Utils.getOption('A', options);
    // The cache is rebuilt on every call. Without -A it keeps the current cacheSize.
    if (cacheString.length() != 0) {
      cacheSize = Integer.parseInt(cacheString);
      this.relKernelCache = new RelKernelCache(cacheSize);
    } else {
      this.relKernelCache = new RelKernelCache(cacheSize);
    }
		
    matrixFile = Utils.getOption('M', options);
    automaticFromFile = Utils.getFlag('P', options);
		
    if (matrixFile.length() != 0) {
      // -M and -P both choose the matrix source, so they are mutually exclusive.
      if (automaticFromFile) throw new Exception("Both -P and -M options given!");		
      BufferedReader bfr = new BufferedReader(new FileReader(matrixFile));
      try {
        this.gramM = new EMatrix(bfr);
      } finally {
        bfr.close();
      }
    } else if (automaticFromFile) {
      // automaticFromFile is already true here, so the summary ends in "-P". That flag is removed
      // below.
      String s = toSummaryString();
      // Builds the Gram matrix file name from the summary. For example, "pkg.Foo -A 250007 -P"
      // becomes "matrix/Foo -A 250007 -P", the later steps turn that into "matrix/Foo-A250007",
      // and the suffix gives "matrix/Foo-A250007.gram.matrix".
      s = s.replaceAll("[^\\s]+\\.([^\\s\\.]+\\s.*)$","matrix/$1");
      // Strips the package prefix from class names that appear inside nested kernel options,
      // keeping only the last name segment. The suffix comes after, so a last nested class keeps
      // its name.
      s = s.replaceAll("weka\\.[^\\-]+\\.([^\\.\\-,]+)","$1");
      s = s.replaceAll("\"","");
      s = s.replaceAll("\\s","");
      // Dropping -P makes the name equal to the one main writes with -o, where the kernel carries
      // no -P flag.
      s = s.replaceAll("\\-P","");
      File file = new File(s + ".gram.matrix");
      if (file.exists()) {
        BufferedReader bfr = new BufferedReader(new FileReader(file.getPath()));
        try {
          this.gramM = new EMatrix(bfr);
        } finally {
          bfr.close();
        }
      } else {
        throw new Exception ("File not found:" + file.getPath());
      }
    }
		
    Utils.checkForRemainingOptions(options);
  }

  /**
     * Gets the current settings of the kernel.
     *
     * @return an array of strings suitable for passing to setOptions
     */

  public String[] getOptions() {
    // The array always has five slots. Unused options are left as empty strings, which
    // toSummaryString skips.
    String[] options = new String[5];
    int current = 0;
		
    options[current++] = "-A"; options[current++] = "" + this.cacheSize;
    if (this.matrixFile.length() != 0) {
      options[current++] = "-M"; options[current++] = this.matrixFile;
    } else {
      options[current++] = ""; options[current++] = "";
    }			
    if (this.automaticFromFile) {
      options[current++] = "-P";
    } else {
      options[current++] = "";
    }
    return options;
  }
	
  /**
   * Returns an enumeration describing the available options
   *
   * @return an enumeration of all the available options
   **/
  public Enumeration listOptions () {
    FastVector fv = new FastVector();
    fv.addElement(new Option("\tThe size of the kernel cache. (default 250007, use 0 for full cache)",
                             "A", 1, "-A <int>"));
    fv.addElement(new Option("\tRead the distance matrix from a file",
                             "M", 1, "-M \"file_with_distance_matrix\""));
    fv.addElement(new Option("\tAutomatically reads the corresponding file with gram matrix from the matrix/ directory.",
                             "P", 0, "-P"));
    return fv.elements();
  }
	
  /**
   * Returns a string describing the kernel
   *
   * @return A description of the kernel suitable for
   * displaying in the explorer/experimenter gui
   */
  public String toSummaryString() {
    StringBuffer text = new StringBuffer();
    text.append(this.getClass().getName());
    String [] ss = getOptions ();
    for (int i = 0; i < ss.length; i ++) {
      // Null and blank entries are skipped, so padding from getOptions never reaches the summary
      // or the derived file name.
      if (ss[i] != null && ss[i].trim().length() != 0) {
        text.append(" ");
        text.append(ss[i]);
      }
    }
    return text.toString();
  }
  
  /**
   * Returns a string describing this object.
   *
   * @return a description of the object as a String.
   */
  public String toString() {
    String s = "";
    s += "--\nInternal cache:\n";
    s += relKernelCache + "--\n";
    
    return s;
  }
	
  /**
	* Builds the description of the general command line options.
	*
	* @return the list of options used on command line usage
	*/
  protected static String makeOptionString() {
    StringBuffer optionsText = new StringBuffer();
    optionsText.append("\n\nGeneral options:\n\n");
    optionsText.append("-T <name of input file>\n");
    optionsText.append("\tSets input MTARFF file. (required)\n");
    optionsText.append("-K \"rel_kernel_class options\"\n");
    optionsText.append("\tKernel method + options\n");
    optionsText.append("-O <name of output file>\n");
    optionsText.append("\tSets output file.\n");
    optionsText.append("-N <number>\n");
    optionsText.append("\tSets the number of first instances to compute kernels.\n");
    optionsText.append("\t(Default all instances from the main table)\n");
    optionsText.append("-U\n");
    optionsText.append("\tCompute only the upper triangle of the Gram matrix\n");
		optionsText.append("\t(together with diagonal). (default - compute all matrix)\n");
    optionsText.append("-v\n");
    optionsText.append("\tVerbose mode.\n");
    optionsText.append("-h\n");
    optionsText.append("\tPrints help message.\n");
		
    return optionsText.toString();
  }
	
  /**
	* Method used for testing the kernel. Errors are printed to standard error.
	*
	* @param args the command line arguments
	*/
	
  public static void main(String[] args) {
		
    try {
      Reader r = null;
      java.io.FileWriter fileWriter = null;
      
      RelKernel relKernel = null;
      RelSchema relSchema = null;
      Relation rootRel = null;
      
      int num = 0;
      int currNum = 0;
			
      long t = 0;
			
      String kernelOptionsString = Utils.getOption('K',args);
      String numString = Utils.getOption('N',args);
      String inputFileString = Utils.getOption('I',args);			
      String outputFileString = Utils.getOption('O',args);
      String trainFileString = Utils.getOption('T',args);
			
      boolean output = Utils.getFlag('o',args);
      boolean upper = Utils.getFlag('U',args);
      boolean verbose = Utils.getFlag('v',args);
      boolean help = Utils.getFlag('h',args);
			
      String kString = "";
			
      // All recognised options are consumed above, so any leftover argument aborts the run here.
      Utils.checkForRemainingOptions(args);
			
      /* No kernel given */
      if(kernelOptionsString.length()==0) {
        System.err.println(makeOptionString());
        throw new Exception("No relation kernel given.");
      }
			
      // The -K value holds a class name followed by its options. These are split into the "name"
      // and "options" entries.
      HashMap hm = RelUtils.nameOptions(kernelOptionsString); 
			
      relKernel = (RelKernel)RelUtils.forName(RelKernel.class, (String)hm.get("name"),
                                              (String [])hm.get("options"));
			
      // Help is handled only after the kernel has been built, so -K must be given even when only
      // help is requested.
      if (help) {
        String dstOptions = "";
        if (relKernel != null) {
          Enumeration e = relKernel.listOptions();
          dstOptions += "\nOptions specific to " + relKernel.getClass().getName() + ":\n\n";
          while (e.hasMoreElements()) {
            Option o = (Option) e.nextElement();
            dstOptions += o.synopsis() + "\n";
            dstOptions += o.description() + "\n";
          }
        }
        System.err.println(makeOptionString() + dstOptions);
        throw new Exception("Help requested.");
      }
			
      if(trainFileString.length() > 0){	
				
        /* Training file given */
        r = new BufferedReader(new FileReader(trainFileString));
        try {
          relSchema = new RelSchema(r);
        } finally {
          r.close();
        }
        rootRel = relSchema.getRootRel();
        relKernel.setRelSchema(relSchema);
				
        if (verbose) System.out.print(relKernel.toString());
				
        if (outputFileString.length() > 0) {
          fileWriter = new FileWriter(outputFileString);
        }
				
        /* Number of instances to be used */
        if(numString.length() > 0) {
          num = Integer.parseInt(numString);
        }
				
        // A missing, zero or negative -N means all root instances. A larger value is clipped to
        // the table size.
        if (num > 0) {
          currNum = Math.min(num,rootRel.numInstances());
        } else {
          currNum = rootRel.numInstances();
        }
				
        EMatrix m = new EMatrix(currNum,currNum);
        for(int i = 0; i < currNum; i++) {
          // In upper mode only pairs with j >= i are computed, each mirrored into both cells
          // through relKernelSameRel. Full mode computes every cell through compute, so the two
          // modes call relKernel with different id1 values.
          if (upper) {
            for(int j = i; j < currNum; j++) {
              long trainTimeStart = System.currentTimeMillis();
							
              double relKernelVal = relKernel.relKernelSameRel(rootRel.instance(i), 
                                                rootRel.instance(j));
              t += System.currentTimeMillis() - trainTimeStart;
              m.setElement(i,j,relKernelVal);
              m.setElement(j,i,relKernelVal);
            }
          } else {
            for(int j = 0; j < currNum; j++) {
              long trainTimeStart = System.currentTimeMillis();
							
              double relKernelVal = relKernel.compute(rootRel.instance(i), 
                                                            rootRel.instance(j));
              t += System.currentTimeMillis() - trainTimeStart;
              m.setElement(i,j,relKernelVal);
            }
          }
        }

        FastVector names = new FastVector(currNum);
        for(int i = 0; i < currNum; i++) {
					
          int keyIndex = rootRel.getKeyIndex();
          // With no key attribute no names are added, and the matrix gets empty name lists.
          if (keyIndex != -1) { 
            // Keyword Key not used in any of relational datasets
            Instance currInst = rootRel.instance(i);
            if(rootRel.attribute(keyIndex).isNumeric()) {
              // A numeric key is written as a double, so a key 3 becomes "3.0".
              names.addElement(""+currInst.value(keyIndex));
            } else {
              names.addElement(""+currInst.stringValue(keyIndex));
            }
          }
        }
				
        m.setColumnNames(names);
        m.setRowNames(names);
				
        /* Print statistics and the matrix */
        if (verbose) {
          System.out.print("\nResulting Gram matrix is symetric: " + m.isSymmetric());
          System.out.print("\nResulting Gram matrix is positive-semidefinite: " + m.isPositiveSemiDefinite());
					
          double av[] = new double[m.numRows()];
          double aVec[][] = new double[m.numRows()][m.numRows()];
          m.eigenvalueDecomposition(aVec,av);
          System.out.println("\nEigenvalues:\n");
          // Print eigenvalues
          Arrays.sort(av);
          for (int i = av.length - 1; i >= 0; i--) {
            System.out.println(av[i]);
          }
          System.out.println("\nAverage time of computing relational kernels: "+Utils.doubleToString(t/((double)currNum*currNum)/1000.0,2)+" seconds\n");
        }
				
        /* Print the matrix */
        if ((verbose || (fileWriter == null)) && !(output)) {
          System.out.print(m.toString());
        }
				
        if (fileWriter != null) {
          m.write(fileWriter);
          fileWriter.close();
        }
				
        if (output) {
          String s = relKernel.toSummaryString();
          // This is the same name derivation as -P in setOptions, without removing -P, because the
          // kernel's options here are not expected to include it.
          s = s.replaceAll("[^\\s]+\\.([^\\s\\.]+\\s.*)$","matrix/$1");
          s = s.replaceAll("weka\\.[^\\-]+\\.([^\\.\\-,]+)","$1");
          s = s.replaceAll("\"","");
          s = s.replaceAll("\\s","");
          // fileWriter is reused here. Any -O file has already been written and closed above.
          fileWriter = new FileWriter(s + ".gram.matrix");
          m.write(fileWriter); fileWriter.close();
        }
      } else if(inputFileString.length() > 0) {
        /* Input matrix file */
        r = new BufferedReader(new FileReader(inputFileString));
        EMatrix m;
        try {
          m = new EMatrix(r);
        } finally {
          r.close();
        }
        System.out.print("The input Gram matrix is symetric: " + m.isSymmetric());
        System.out.print("\nThe input Gram matrix is positive-semidefinite: " + m.isPositiveSemiDefinite() + "\n");			
      }	else {
        System.err.println(makeOptionString());
        throw new Exception("No training file given.");
      }
    } catch (Exception e) {
      e.printStackTrace();
      System.err.println(e.getMessage());
    }
  }
}
