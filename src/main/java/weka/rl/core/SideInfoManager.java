package weka.rl.core;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Option;
import weka.core.OptionHandler;
import weka.core.Utils;

/**
 * A manager to collect and hold the side information to a {@link Relation}.
 * 
 * A side information is defined as: (1) a pair of examples which is known to be
 * similar (i.e. must be in the same cluster), (2) a pair of examples which is
 * known to be dissimilar (i.e. cannot be in the same cluster).
 * 
 * Side information is also referred in the Publications as <i>constraints</i>,
 * <i>background information</i> or <i>pairwise associations</i>.
 * 
 * Side information is provided at the level of fields of the root {@link Relation}
 * to which a {@link SideInfoManager} instance is linked. The fields are referenced 
 * using their value for their primary key. Side information should respect the model
 * of an <a href="http://mathworld.wolfram.com/Equivalence.html">Equivalence relation</a>:
 * <ul> <li> <strong>Reflexive:</strong> Any example is always similar to itself
 * <li> <strong>Symmetric:</strong> If a is similar to b then b is similar
 * to a
 * <li> <strong>Transitive:</strong> If a is similar to b and b is similar to
 * c then a is similar to c </ul>
 * <p>
 * An example:
 * 
 * <pre>
 *   ROOT REL
 *   --------
 *   
 *   id      att1    att2    att3
 *   4       0.2     N       true
 *   2       0.4     Y       false
 *   5       0.9     Y       false
 *   7       0.3     N       true
 *   
 *   We can define the following side information:
 *   
 *   [2,5] +
 *   [2,4] +
 *   [5,7] +
 *   
 *   A dissimilarity between two examples that are similar as per
 *   the transitive closure, e.g. [4,5] -, is conflicting.
 *   
 *   In the constraints file:
 *   
 *   %@similar
 *   %2,5
 *   %2,4
 *   %5,7
 * </pre>
 * 
 * @see weka.rl.core.SideInfoManager
 * @see weka.rl.core.RelSchema
 * @see weka.rl.core.Relation
 * @see weka.rl.core.RelUtils
 * @see weka.rl.core.MTARFFTokenizer
 * 
 */
public class SideInfoManager
	implements OptionHandler, Serializable {
	
	/* Constants */
	/**
	 * Not constrained value
	 */
	public static final int NOT_CONSTRAINED = -1;
	
	/**
	 * Positive association vs. negative ratio
	 */
	public static final double POSITIVE_ASSOC_RATIO = 0.4;
	
	/* Attributes */	
	/**
	 * Boolean symmetric matrix to hold similarity constraints as per transitive closure
	 */
	protected boolean[][] SMatrix = null;
	
	/**
	 * Boolean symmetric matrix to hold dissimilarity constraints
	 */
	protected boolean[][] DMatrix = null;
	
	/**
	 * An index ordered list of all primary keys of the root {@link Relation}
	 */
	protected ArrayList allPKs = new ArrayList();
	
	/**
	 * An index ordered list of all primary keys of the root {@link Relation}
	 * as strings, used for the string output.
	 */
	protected ArrayList allPKsStrings = new ArrayList();
	
	/**
	 * The unique set of similar constraints (ints as per the index in PKs vector)
	 */
	protected ArrayList SConsUniq = new ArrayList(); 
	
	/**
	 * The unique set of dissimilar constraints (ints as per the index in PKs vector)
	 */
	protected ArrayList DConsUniq = new ArrayList();
	
	/**
	 * Actual pairs of ints (ints as per the index in PKs vector)
	 * of similar examples as in the .mtarff file 
	 */
	protected int[][] SCons = new int[0][2];    
	
	/**
	 * Actual pairs ints (ints as per the index in PKs vector)
	 * of dissimilar examples in the .mtarff file
	 */
	protected int[][] DCons = new int[0][2];
	
	/**
	 * The index in the root {@link Relation} of the attribute holding the
	 * primary key.
	 */
	protected int keyIndex = -1;
	
	/** 
	 * The attribute for the primary key
	 */
	protected Attribute pkAttr;
	
	//options
	/**
	 * Auto-generating constraints randomly
	 */
	protected boolean randomGenerateConstraints = false;
	
	/** 
	 * Auto-generating constraints from some of the attributes
	 */
	protected boolean randomGenerateConstraintsFromAttr = false;
	
	/**
	 * Generate all possible constraints
	 */
	protected boolean generateAllConstraints = false;
	
	/**
	 * The percentage of a dataset to be involved in side information if 
	 * it is to be auto-generated.
	 */
	protected double percentageOfDataset;
	
	/** 
	 * The attributes involved in a constraint
	 */
	protected int[] attrs = null;
	
	/** 
	 * Generating only positive constraints
	 */
	protected boolean onlypos = false;
	
	/** number of connected components */
	protected int numConnectedComp;
	
	/** The debug flag */
	protected boolean debug = false;

	/** Custom string output */
	protected boolean verbose = false;

  /**
   * Constructor 
   * 
   * @param data the reader of the constraints file
   * @param rel the root-Relation to which this SWI is attache
   * @param options constraint options
   * @throws Exception if there is an exception
   */
	public SideInfoManager(Reader data, Relation rel, String[] options) throws Exception {
		if (!rel.isKeyDefined()) {
			throw new Exception("A primary key must exist for the given dataset");
		}
      
		keyIndex = rel.getKeyIndex();
      // the attribute for the primary key
		pkAttr = rel.attribute(keyIndex);
		// Starts with every instance counted as its own component.
		numConnectedComp = rel.numInstances();

      // get the options
		this.setOptions(options);
      
      // store all primary keys of the root relation
		for (int i=0; i<rel.numInstances(); i++) {
			// allPKs and allPKsStrings are parallel, so one index gives both the internal key
			// value and its printable form. They must be filled before any constraint is added,
			// because addPair resolves keys through allPKs.
			allPKs.add(Double.valueOf(rel.instance(i).value(keyIndex)));
			switch (pkAttr.type()) {
				case Attribute.NOMINAL:
				case Attribute.STRING:
					allPKsStrings.add(rel.instance(i).stringValue(keyIndex));
					break;
				default: allPKsStrings.add("" + rel.instance(i).value(keyIndex));
			}
		}
      
      // get constraints
      if (generateAllConstraints) {
         // Only one source is used, in this priority: all pairs, attribute-based, positive-only,
         // random, then the file. The reader is ignored unless none of the generators is selected.
         this.generateAllConstraints(rel);
      } else if (randomGenerateConstraintsFromAttr) {
         this.autoGenerateContraintsFromAttr(rel);
      } else if (onlypos) {
         this.autoGenerateContraintsOnlyPos(rel);
      } else if (randomGenerateConstraints) {
         this.autoGenerateContraints(rel);
      } else { // from file
         this.readFile(data);
      }
      
      // compute transitive closure for similarity constraints
      // and store them in the boolean matrices
      this.transitiveClosure();

      // check constraint integrity
      this.checkConstraintsIntegrity();

      if (debug) System.err.println(this.toString());
   }
   
  /**
   * Generate randomly ss-link constraints for the root {@link Relation}
   * as per parameter {@link #percentageOfDataset}, i.e. the percentage
   * of the total number of instances to be involved in pairwise associations.
   * <p>
   * <strong>NOTE:</strong> the method requires a class index to be set for the
   * {@link Relation}.
   * <p>
   * The instances that are going to be involved to side information constraints
   * are still randomly selected.
   *  
   * @param instances a reference {@link Relation}
   * @throws Exception if there is an exception
   */
   protected void autoGenerateContraints(Relation instances) throws Exception {
		int countPosPairs = 0;
		int countNegPairs = 0;
      // first check if class is set
		if (instances.classIndex() < 0) {
			throw new Exception("Class must be defined for auto-generating constraints!");
		}
      
		// Seeded from the common seed, which setOptions may already have changed through -S, so a
		// given seed reproduces the same constraints.
		Random r = new Random(RelUtils.getCommonSeed());
      
		int numInstances = instances.numInstances();
		// E.g. 100 instances at 10 percent give 10 pairs: 4 similar and 6 dissimilar.
		int numPairs = (int)(numInstances * percentageOfDataset / 100.0);
		int numPosPairs = (int)(numPairs * POSITIVE_ASSOC_RATIO);
		int numNegPairs = (int)(numPairs * (1.0 - POSITIVE_ASSOC_RATIO));
		// A kind of pair that no two rows form (all rows of one class, all classes different, fewer
		// than two rows) gets no quota, so the draws below end.
		int[] classAttr = {instances.classIndex()};
		if (!formsPair(instances, classAttr, true)) numPosPairs = 0;
		if (!formsPair(instances, classAttr, false)) numNegPairs = 0;

		if (debug) System.err.println("Num instances: " + numInstances + ", " +
              "percentage of the datatset: " + percentageOfDataset + ", number " +
              "of instances involved: " + numPairs + ", number of positive instances: " +
              numPosPairs + ", number of negative instances: "+numNegPairs+", RATIO: "+POSITIVE_ASSOC_RATIO);        
      
		// Draws repeat until both quotas are met. A draw whose kind is already full is discarded.
		// The same pair can be drawn and stored more than once.
		while (countPosPairs < numPosPairs || countNegPairs < numNegPairs) {
			int pick1 = r.nextInt(numInstances); 
			int pick2 = r.nextInt(numInstances);
			if (pick1 != pick2) {
				boolean similar = false;
				// Class values are compared as doubles, so for a nominal class this compares label
				// indices.
				if (instances.instance(pick1).value(instances.classIndex()) ==
					instances.instance(pick2).value(instances.classIndex())) {
					similar = true;
				}

				if (((similar) && (countPosPairs < numPosPairs)) 
						|| ((!similar) && (countNegPairs < numNegPairs))) {
					switch (pkAttr.type()) {
						case Attribute.NOMINAL:
						case Attribute.STRING:
							addPair(instances.instance(pick1).stringValue(keyIndex),
									instances.instance(pick2).stringValue(keyIndex), similar);
							break;
						default: addPair(""+instances.instance(pick1).value(keyIndex),
									""+instances.instance(pick2).value(keyIndex), similar); 
					}
					if (similar) {
						countPosPairs++;
					} else {
						countNegPairs++;
					}
				}
			}
		}
	}
	
	/**
	 * 
	 * @param rel
	 * 		A {@link Relation} instance
	 * @return
	 * 		The number of pairwise instances to sample from
	 * 		the given instances for generating side information.
	 */
	public int getNumOfPairsToSample(Relation rel) {
		// Same formula the generators use, e.g. 250 instances at 10 percent give 25.
		return (int)(rel.numInstances() * percentageOfDataset / 100.0);
	}
	
	
	
  /**
   * Generate randomly only positive ss-link constraints for the root {@link Relation}
   * as per parameter {@link #percentageOfDataset}, i.e. the percentage
   * of the total number of instances to be involved in pairwise associations.
   * <p>
   * <strong>NOTE:</strong> the method requires a class index to be set for the
   * {@link Relation}.
   * <p>
   * The instances that are going to be involved to side information constraints
   * are still randomly selected.
   *  
   * @param instances a reference {@link Relation}
   * @throws Exception if there is an exception
   */
   protected void autoGenerateContraintsOnlyPos(Relation instances) throws Exception {
		int countPos = 0;
      
      // first check if class is set
		if (instances.classIndex() < 0) {
			throw new Exception("Class must be defined for auto-generating constraints!");
		}
      
		Random r = new Random(RelUtils.getCommonSeed());
      
		int numInstances = instances.numInstances();
		// The number of similar pairs to add, e.g. 100 instances at 5 percent give 5 pairs.
		int numPosPairs = (int)(numInstances * percentageOfDataset / 100.0);
		// Without two rows of one class no similar pair exists, so none is asked for.
		if (!formsPair(instances, new int[] {instances.classIndex()}, true)) numPosPairs = 0;

		if (debug) System.err.println("Num instances: " + numInstances + ", " +
              "percentage of the datatset: " + percentageOfDataset + ", number " +
              "of connected components: " + numPosPairs);
      
		while (countPos < numPosPairs) {
			// Yields a row index from 0 to numInstances - 1.
			int pick1 = (int)(numInstances * r.nextDouble()); 
			int pick2 = (int)(numInstances * r.nextDouble());
			if (pick1 != pick2) {
				boolean similar = false;
				if (instances.instance(pick1).value(instances.classIndex()) ==
					instances.instance(pick2).value(instances.classIndex())) {
					similar = true;
				}

				if (similar && (countPos < numPosPairs)) {
					switch (pkAttr.type()) {
						case Attribute.NOMINAL:
						case Attribute.STRING:
							addPair(instances.instance(pick1).stringValue(keyIndex),
									instances.instance(pick2).stringValue(keyIndex), similar);
							break;
						default: addPair(""+instances.instance(pick1).value(keyIndex),
									""+instances.instance(pick2).value(keyIndex), similar);						
					}
					countPos++;
				}
			}
		}
	}
   
  /**
   * Whether two rows agree on all the given attributes (similar) or differ in one of them (not
   * similar), i.e. whether the random generators can draw such a pair at all.
   */
  private static boolean formsPair(Relation instances, int[] attrs, boolean similar) {
    for (int i = 0; i < instances.numInstances(); i++)
      for (int j = i + 1; j < instances.numInstances(); j++) {
        boolean same = true;
        for (int k = 0; k < attrs.length; k++)
          if (instances.instance(i).value(attrs[k]) != instances.instance(j).value(attrs[k])) same = false;
        if (same == similar) return true;
      }
    return false;
  }

  /**
   * Generate randomly ss-link constraints for the root {@link Relation}
   * as per parameter {@link #percentageOfDataset}, i.e. the percentage
   * of the total number of instances to be involved in pairwise associations,
   * using attributes for similarity.
   * <p>
   * The instances that are going to be involved to side information constraints
   * are still randomly selected.
   *  
   * @param instances a reference {@link Relation}
   * @throws Exception if there is an exception
   */
   protected void autoGenerateContraintsFromAttr(Relation instances) throws Exception {
		int countPos = 0, countNeg = 0;
      
		Random r = new Random(RelUtils.getCommonSeed());
      
		int numInstances = instances.numInstances();
		// No class index is needed here; similarity comes only from the attributes listed with -A.
		int numInstInvolved = (int)(numInstances * percentageOfDataset / 100.0);
		int partPos = (int)(numInstInvolved * POSITIVE_ASSOC_RATIO);
		int partNeg = (int)(numInstInvolved * (1.0 - POSITIVE_ASSOC_RATIO));
		// As in autoGenerateContraints, a kind of pair that no two rows form gets no quota.
		if (!formsPair(instances, attrs, true)) partPos = 0;
		if (!formsPair(instances, attrs, false)) partNeg = 0;

		if (debug) System.err.println("Num instances: " + numInstances + ", " +
             "percentage of the datatset: " + percentageOfDataset + ", number " +
             "of instances involved: " + numInstInvolved + ", number of positive instances: " +
             partPos + ", number of negative instances: "+partNeg+", RATIO: "+POSITIVE_ASSOC_RATIO);
      
		while (countPos < partPos || countNeg < partNeg) {
			int pick1 = (int)(numInstances * r.nextDouble()); 
			int pick2 = (int)(numInstances * r.nextDouble());
			if (pick1 != pick2) {
				boolean similar = true;
				// A pair counts as similar only when every listed attribute has equal values.
				for (int i = 0; i < attrs.length; i++) {

					if (instances.instance(pick1).value(attrs[i]) !=
						instances.instance(pick2).value(attrs[i])) {
						similar = false;
					}
				}

				if ((similar && (countPos < partPos)) || (!similar && (countNeg < partNeg))) {
					switch (pkAttr.type()) {
						case Attribute.NOMINAL:
						case Attribute.STRING:
							addPair(instances.instance(pick1).stringValue(keyIndex),
									instances.instance(pick2).stringValue(keyIndex), similar);
							break;
						default: addPair(""+instances.instance(pick1).value(keyIndex),
									""+instances.instance(pick2).value(keyIndex), similar);						
					}
					if (similar) countPos++;
					else countNeg++;
				}
			}
		}
	}
   
  /**
   * Generate ss-link constraints for all possible instance combinations
   * in the root {@link Relation}.
   * <p>
   * <strong>NOTE:</strong> the method requires a class index to be set for the
   * {@link Relation}.
   *  
   * @param instances a reference {@link Relation}
   * @throws Exception if there is an exception
   */
   protected void generateAllConstraints(Relation instances) throws Exception {
		// first check if class is set
		if (instances.classIndex() < 0) {
			throw new Exception("Class must be defined for auto-generating constraints!");
		}

		int numInst = instances.numInstances();
		// Each unordered pair is added once with the lower row first, so n instances give n(n-1)/2
		// pairs, e.g. 5 give 10.
		for (int i = 0; i < numInst; i++) {
			for (int j = i + 1; j < numInst; j++) {
				boolean similar = false;
				if (instances.instance(i).value(instances.classIndex()) ==
					instances.instance(j).value(instances.classIndex())) {
					similar = true;
				}
				switch (pkAttr.type()) {
					case Attribute.NOMINAL:
					case Attribute.STRING:
						addPair(instances.instance(i).stringValue(keyIndex),
								instances.instance(j).stringValue(keyIndex), similar);
						break;
					default: addPair(""+instances.instance(i).value(keyIndex),
									""+instances.instance(j).value(keyIndex), similar);						
					}
			}
		}
	}
	

   
   /**
    * Read the side information constraints from the 
    * mtarff dataset file.
    *  
    * @param reader the mtarff files reader
    * @throws IOException if there is an I/O exception
    * @throws MTARFFException if there is an mt-arff exception
    */
   protected void readFile(Reader reader) throws IOException, MTARFFException {
      BufferedReader bf = new BufferedReader(reader);
      String line;
      boolean headerFound = false;
      int lineNo = 1;
      boolean cont = true;
      
      while ((line = bf.readLine()) != null) {
         lineNo++;
         // search for pairwise associations definition
         if (Pattern.matches("^%@similar\\s*$", line) || 
               Pattern.matches("^%@dissimilar\\s*$", line)) {
            // Set once any header is seen, even if no constraint lines follow it. It is tested at
            // the end of the file, not used as the similarity flag.
            headerFound = true;
            
            // check for similarity 
            boolean sim;
            if (Pattern.matches("%@similar\\s*?", line)) {
               sim = true;
            } else {
               sim = false;
            }
            
            // process all constraints until a non-constraint line is met
            cont = true;
            // The mark sits just after the header line and moves past each constraint line read,
            // so the reset below returns to the line that ended the block.
            bf.mark(1000);
            while (cont && (line = bf.readLine()) != null) {
               lineNo++;
               // Two accepted forms: %"id a","id b" with quoted ids that may contain spaces, or
               // %ida,idb with word characters and hyphens. Neither form allows a comma inside an
               // id, because getToken splits on commas.
               String sep = ",";
               // 2 alternatives for being a constraint
               if (Pattern.matches("^%\"[\\w\\-_ ]+\",\"[\\w\\-_ ]+\"\\s*$", line) ||
                  Pattern.matches("^%[\\w\\-_]+,[\\w\\-_]+\\s*$", line)) {
                     
                  // remove the % comment symbol
                  line = line.substring(1);
                  
                  try {
                     // get the identifiers
                     String tk1 = getToken(line, sep, 1);
                     String tk2 = getToken(line, sep, 2);
                     // create association
                     addPair(tk1, tk2, sim);
                     bf.mark(1000);
                  } catch (Exception e) {
                     // Wraps any failure from addPair, such as an undeclared key, together with
                     // the line counter.
                     throw new MTARFFException("[FATAL] Parse error at line "+lineNo+"\n"+e.getMessage());
                  }
               } else { // not a constraint has been met, so break
                  cont = false;
                  // Rewinds to the mark, so the outer loop reads the line that ended this block
                  // again and can open a new section with it.
                  bf.reset();
               }
            }
         }
      }
      // A file without any %@similar or %@dissimilar header is rejected, even if it holds
      // constraint-like lines.
      if (!headerFound) {
         throw new MTARFFException("A .arff file with constraints must contain at least one " +
               "similar or dissimilar pairwise associations");
      }
   }
   
  /**
   * Get the token at position pos out of an input string
   * 
   * @param in the character sequence to be splited
   * @param delim the delimitter character
   * @param pos the position
   * @return the corresponding token (not surrounded with whistespaces or ")
   */ 
   protected String getToken(String in, String delim, int pos) {
      StringTokenizer strtok = new StringTokenizer(in,delim);
      int tokenPos = 1;
      while (strtok.hasMoreTokens()) {
         if (tokenPos == pos) {
            // Quotes are removed and the token is trimmed, e.g. "\"id 1\"" becomes "id 1".
            return strtok.nextToken().replaceAll("\"","").trim();
         }
         strtok.nextToken();
         tokenPos++;
      }
      return "";
   }
   
  /**
   * Add an pairwise association similar or dissimilar
   * 
   * @param id1 primary key to instance 1
   * @param id2 primary key to instance 2
   * @param isSimilar the similarity (or dissimilarity) of this 
   * pairwases association
   * 
   * @throws Exception if a primary key is not identified in the main relation 
   */ 
   protected void addPair(String id1, String id2, boolean isSimilar) throws Exception {
      int index1;   
      int index2;

      index1 = getIndexOfInstance(id1);
      index2 = getIndexOfInstance(id2);

      // An unknown key on either side rejects the whole pair; nothing is stored.
      if (index1 == -1 || index2 == -1) {
         throw new Exception("Identifier "+id1+" or "+id2+" are not declared as primary keys " +
               "in the given relation");
      }
      
      if (isSimilar) { // S-Cons	
         // update  S-Cons
         int[][] tempConstraints;
         // The array grows by one row on each call and the old rows are copied over. Pairs are
         // kept in call order without removing duplicates, and the stored values are row positions
         // in the relation.
         tempConstraints = new int[SCons.length + 1][2];
         
         for (int i = 0; i < SCons.length; i++) {
            tempConstraints[i][0] = SCons[i][0];
            tempConstraints[i][1] = SCons[i][1];
         }
            	
         tempConstraints[SCons.length][0] = index1;
         tempConstraints[SCons.length][1] = index2;
         SCons = tempConstraints;
      } else { // D-Cons
         int[][] tempConstraints;
         tempConstraints = new int[DCons.length + 1][2];
         
         for (int i = 0; i < DCons.length; i++) {
            tempConstraints[i][0] = DCons[i][0];
            tempConstraints[i][1] = DCons[i][1];
         }
            	
         tempConstraints[DCons.length][0] = index1;
         tempConstraints[DCons.length][1] = index2;
         DCons = tempConstraints;
      }
	}
   
  /**
   * Perform a transitive closure on the boolean similarity constraints and
   * build the boolean dissimilarity matrix
   */ 
   protected void transitiveClosure() {
      int i, j, k, m;
      int n, size;
      Integer node1, node2;
		
      // for S-Cons
      // create a list of unique indices
      // == transform PKs into index-based
      for (i = 0; i < SCons.length; i++) {
         node1 = SCons[i][0];
         if (!SConsUniq.contains(node1)) {
            SConsUniq.add(node1);
         }
         node2 = SCons[i][1];
         if (!SConsUniq.contains(node2)) {
            SConsUniq.add(node2);
         }
      }
					
      // SMatrix is indexed by position in SConsUniq, not by row of the relation. With the class
      // example (keys 4,2,5,7 in rows 0..3), the pairs [2,5],[2,4],[5,7] become rows
      // [1,2],[1,0],[2,3], and SConsUniq is [1,2,0,3] in first-seen order.
      size = SConsUniq.size();
      boolean[][] transBuffer = new boolean[size][size];
		
      // populate buffer
      for (i = 0; i < SCons.length; i++) {
         m = SConsUniq.indexOf(SCons[i][0]);
         n = SConsUniq.indexOf(SCons[i][1]);
			
         transBuffer[m][n] = true;
         transBuffer[n][m] = true;
      }
		
      // propagate the similarity links transitively over the buffer (Warshall: the intermediate
      // j is the outermost loop)
      j = 0;
      // For each link i-j, every partner k of j is linked to i in both directions, which keeps the
      // matrix symmetric. Because links are stored both ways, k = i also gets set, so every
      // involved instance ends up similar to itself.
      while (j < size) {
         i = 0;
         while (i < size) {
            if (transBuffer[i][j]) {
               k = 0;
               while (k < size) {
                  if (transBuffer[j][k]) {
                     transBuffer[i][k] = true;
                     transBuffer[k][i] = true;
                  }
                  k++;
               }
            }
            i++;
         }
         j++;
      }
		
      SMatrix = transBuffer;
		
      // for D-Cons
      for (i = 0; i < DCons.length; i++) {
         node1 = DCons[i][0];
         if (!DConsUniq.contains(node1)) {
            DConsUniq.add(node1);
         }
         node2 = DCons[i][1];
         if (!DConsUniq.contains(node2)) {
            DConsUniq.add(node2);
         }
      }
		
      // With no dissimilar pairs DMatrix stays null, while SMatrix is always set (possibly 0x0).
      // Callers must handle that difference.
      if (DConsUniq.size() > 0) {
         size = DConsUniq.size();
         transBuffer = new boolean[size][size];
			
         // populate buffer
         for (i = 0; i < DCons.length; i++) {
            m = DConsUniq.indexOf(DCons[i][0]);
            n = DConsUniq.indexOf(DCons[i][1]);
				
            transBuffer[m][n] = true;
            transBuffer[n][m] = true;
         }
			
         // Dissimilarity is not transitive, so the D matrix holds only the declared pairs, indexed
         // by position in DConsUniq.
         DMatrix = transBuffer;
      }
	}
   
  /**
   * Check both armed dissimilarity and similarity matrices for 
   * wrongly declared side information, i.e. contradiction.
   * <p>
   * The contradiction lies in side information test cases such as:
   * <ul> <li> 2=4, 5=6, 4=6: yet <tt>2!=5</tt> is declared </ul>
   * 
   * @throws RelException if a contradiction is found 
   */ 
   protected void checkConstraintsIntegrity() throws RelException {
      // Reads SMatrix and SConsUniq, so it must run after transitiveClosure.
      int i,m,n;
		
	   for (i = 0; i < DCons.length; i++) {
		   // Each dissimilar pair is mapped into SConsUniq positions. A conflict exists only if
		   // both instances take part in similarity links and the closure links them.
		   m = SConsUniq.indexOf(DCons[i][0]);
		   n = SConsUniq.indexOf(DCons[i][1]);
			
		   if ((m > -1) && (n > -1) && (SMatrix[m][n])) {
		   	// m and n are positions in SConsUniq, not primary keys.
		   	throw new RelException("Constraint self-violation: " + m + " and " + n + 
		   			" dissimilar constraints are conflicting.");
		   }
	   }
   }

  /**
   * get the index on SCons for the {@link Relation} primary key 
   * passed to this method.
   *
   * @param pk the primary key
   * @return the index of the primary key on SCons
   */ 
   public int getSLinkPKIndex(double pk) {
      int index;
		double value;
		
      for (int i = 0; i < SConsUniq.size(); i++) {
         // SConsUniq holds row positions; allPKs turns them into the internal key value to compare
         // with pk.
         index = ((Integer)SConsUniq.get(i)).intValue();
         value = ((Double)allPKs.get(index)).doubleValue();
         // Compared with Utils.eq, which allows a small tolerance rather than exact equality. For
         // nominal or string keys, pk must be the value index.
         if (Utils.eq(value, pk)) {
            return i;
         }
      }
		
      return -1;
   }
   
  /**
   * get the index on DCons for the {@link Relation} primary key 
   * passed to this method.
   *
   * @param pk the primary key
   * @return the index of the primary key on DCons
   */ 
   public int getDLinkPKIndex(double pk) {
      int index;
		double value;
		
      for (int i = 0; i < DConsUniq.size(); i++) {
         index = ((Integer)DConsUniq.get(i)).intValue();
         value = ((Double)allPKs.get(index)).doubleValue();
         if (Utils.eq(value, pk)) {
            return i;
         }
      }
		
      return -1;
   }
	
  /**
   * get the {@link Relation} primary key 
   * at position index of SConsUnique
   *
   * @param index the position in SConsUnique
   * @return
   * the primary key, or -1 if the index is out of range
   */    
   public double getSLinkPKByIndex(int index) {
      int globalIndex;
		
      if ((index < SConsUniq.size()) && (index > -1)) {
         globalIndex = ((Integer)SConsUniq.get(index)).intValue();
         return ((Double)allPKs.get(globalIndex)).doubleValue();
      } else return -1;
      
   }
   
  /**
   * get the {@link Relation} primary key 
   * at position index of DConsUnique
   *
   * @param index the position in DConsUnique
   * @return
   * the primary key, or -1 if the index is out of range
   */ 
   public double getDLinkPKByIndex(int index) {
      int globalIndex;
		
      if ((index < DConsUniq.size()) && (index > -1)) {
         globalIndex = ((Integer)DConsUniq.get(index)).intValue();
         return ((Double)allPKs.get(globalIndex)).doubleValue();
      } else return -1;      
   }
   
  /**
   * Is the side information specified for those two indices?
   * <p>
   * Indexes start from (0).
   * 
   * @param index1 first index
   * @param index2 second index
   * @return true if side information (constraint) has been defined, false otherwise 
   */ 
   public boolean isInvolvedInSideInfo(int index1, int index2) {
      // browse SM constraints
      for (int i = 0; i < SCons.length; i++) {
         // Only pairs stored in exactly this order count; the reversed pair and pairs implied by
         // the closure do not.
         if (SCons[i][0] == index1 && SCons[i][1] == index2)
            return true;
      }
      // browse DM constraints
      for (int i = 0; i < DCons.length; i++) {
         if (DCons[i][0] == index1 && DCons[i][1] == index2)
            return true;
      }
      
      return false;
   }

  /**
   * get the index on allPk of the  {@link Relation} primary key passed
   * to this method.
   * <p>
   * The method takes into account the type of the identifiers, i.e. 
   * numeric or string based.
   * <p>
   * If the provided identifier is not declared in the relation, <tt>-1</tt>
   * is returned.
   * 
   * @param pk the primary key of the {@link Relation} root
   * @return the index
   */ 
   public int getIndexOfInstance(String pk) {
      switch (pkAttr.type()) {
         case Attribute.NOMINAL:
         case Attribute.STRING:
            // The cast to double makes the lookup key a boxed Double, so it can equal the Doubles
            // stored in allPKs; a boxed int would never match. For nominal and string keys allPKs
            // holds value indices, so an unknown label gives indexOfValue -1 and the lookup
            // returns -1.
            return allPKs.indexOf((double)pkAttr.indexOfValue(pk));
         default: 
            // Numeric keys are parsed, so "4" and "4.0" both find a stored 4.0. Text that does not
            // parse throws NumberFormatException instead of returning -1.
            return allPKs.indexOf(Double.valueOf(pk));
      }
   }
   
  /**
   * Get the S matrix, i.e. the matrix with transitive closure    
   * @return the S(similar)-link matrix
   */
   public boolean[][] getSMatrix() {
      return SMatrix;
   }
   
  /**
   * Get the D matrix, i.e. the matrix of constraints 
   * @return the dissimilar matrix
   */
   public boolean[][] getDMatrix() {
      return DMatrix;
   }
   
  /** 
   * Get the index of the {@link Relation} key
   * 
   * @return the primary key index (ranges with [0-) for this 
   * {@link Relation}
   */ 
   public int getKeyIndex() {
   	return keyIndex;
   }
   
  /**
   * Get the size matrix size, i.e. the number of K's objects
   * involved in side-information
   * @return size of the S matrix
   */
   public int SSize() {
      if (SMatrix == null) {
         // Returns 0, not -1, once the closure has run without similar pairs, because SMatrix is
         // then 0x0.
         return -1;
      }
      return SMatrix.length;
   }
   
  /**
   * Get the size matrix size, i.e. the number of D-Constraints
   * @return size of the D matrix
   */
   public int DSize() {
      if (DMatrix == null) {
         return -1;
      }
      return DMatrix.length;
   }
   
  /**
   * Get the ratio of the number of associations 
   * @return the ratio (percentage)
   */
   public double getSConnectedComponentsRatio() {
      double total = 0;
      int i, j;
      
      // With no similar pairs length is 0 and the result is NaN.
      int length = SMatrix.length;
      
      for (i=0; i<length; i++) {
         for (j=0; j<length; j++) {
            if (SMatrix[i][j]) {
               total++;
            }
         }
      }
      
      // Diagonal cells count too, e.g. two separate pairs {a,b} and {c,d} give 8 of 16 cells,
      // 50.0; four fully linked instances give 100.0.
      total /= (double)length*length;
      return total*100.0;
   }
   
	/**
	 * Returns an enumeration describing the available options.
	 *
	 * @return an enumeration of all the available options.
	 */
	public Enumeration listOptions() {
		FastVector fv = new FastVector(2);

    fv.addElement(new Option("\tIndicates that constraints have to be generated randomly at " +
            "some percentage of the dataset.\n", "R", 1, "-R <num | \"all\">"));
    
    fv.addElement(new Option("\tDebug mode.\n", "D", 0, "-D"));
    
  	fv.addElement(new Option("\tVerbose mode.\n", "V", 0, "-V"));
  	
    fv.addElement(new Option("\tGenerate only positive constraints.\n", "onlypos", 0, "-onlypos"));
    
    fv.addElement(new Option("\tSeed.\n", "S", 1, "-S <num>"));

		return fv.elements();
	}

	/**
	 * Gets the current settings of this manager.
	 *
	 * @return an array of strings suitable for passing to setOptions()
	 */
	public String [] getOptions() {   
		// Nine slots cover the largest case: -R and -all are never both set, so at most -R x, -A
		// list, -D, -V, -S seed and -onlypos are written.
		String [] options = new String [9];
		int current = 0;
        
    if (randomGenerateConstraints) {
      options[current++] = "-R"; 
      options[current++] = "" + percentageOfDataset;
    }
    
    if (randomGenerateConstraintsFromAttr) {
      String attrsString = "";
      for (int i=0;i<attrs.length;i++) {
         attrsString += ""+attrs[i]+",";
      }
      // drop the trailing comma
      attrsString = attrsString.substring(0,attrsString.length()-1);
      options[current++] = "-A";
      options[current++] = attrsString;
    }
      
    if (generateAllConstraints) {
      options[current++] = "-R"; 
       options[current++] = "all";
    }

    
    if (debug) {
      options[current++] = "-D";
    }

    if (verbose) {
    	options[current++] = "-V";
    }
    
    options[current++] = "-S";
    options[current++] = "" + RelUtils.getCommonSeed();
    
    if (onlypos) {
      options[current++] = "-onlypos";
    }
                
		// Pads unused slots so no entry is left null.
		while (current < options.length) {
			options[current++] = "";
		}	
		return options;
	}

	/**
	 * Sets the options of this SWI manager
	 * <p>
	 * The option parameters that can be passed to this object:
	 * <ul> <li> <tt>-R</tt> the ratio of constraints the manger is asked to generate
	 * randomly, or <tt>all</tt>
	 * <li> <tt>-A</tt> comma separated indices of the attributes used for similarity
	 * <li> <tt>-S</tt> the seed for random number generation </ul>
	 * <p>
	 *
	 * @param options an array of strings containing all options for this attribute value generator.
	 * @exception Exception if an option is not supported
	 */
	public void setOptions(String [] options) throws Exception {
     // Percentage of the dataset, or all constraints?
		String percentageString = Utils.getOption('R', options);
		if (percentageString.length() != 0) {
        // Matched case-sensitively; any other value must parse as a number.
        if (percentageString.equals("all")) {
         generateAllConstraints = true;
        } else {
           // The attribute-based and positive-only generators read this value too. Without a
           // numeric -R it stays 0 and they add no pairs.
           percentageOfDataset = Double.parseDouble(percentageString);
           randomGenerateConstraints = true;
        }
		} else {
			randomGenerateConstraints = false;
		}
        
     // Generate constraints from attributes?
		String attrsString = Utils.getOption('A', options);
      if (attrsString.length() != 0) {
         String[] s = attrsString.split(",");
         attrs = new int[s.length];
         for (int i=0;i<s.length;i++) {
            // Indices are zero-based attribute positions in the relation. A non-integer entry
            // throws NumberFormatException.
            attrs[i] = Integer.parseInt(s[i]);
         }
         randomGenerateConstraintsFromAttr = true;
      }
        
      debug = Utils.getFlag('D', options);    
        
      verbose = Utils.getFlag('V', options);
      
      onlypos = Utils.getFlag("onlypos", options);
        
      String seedString = Utils.getOption('S', options);
      if (seedString.length() > 0) {
         // Changes the common seed that every generator seeds its Random from.
         RelUtils.setSeed(Integer.parseInt(seedString));
      }
	}
   
   /**
	 * Returns the string represantion of this object
	 *
	 * @return the produced string 
	 */
	@Override
	public String toString() {
		String out = "";
		int i,j;
		int count = 0;
        
    out = "S-constraints with Transitive Closure:\n--------------------------------------\n";
    out += "\t'T' = must be in the same cluster\n\n\t";
      int index;
      for (i = 0; i < SConsUniq.size(); i++) {
         index = ((Integer)SConsUniq.get(i)).intValue();
         out += (String)allPKsStrings.get(index) + "\t";
      }
      out += "\n";
      for (i = 0; i < SMatrix.length; i++) {
         index = ((Integer)SConsUniq.get(i)).intValue();
         out += (String)allPKsStrings.get(index) + "\t";
         for (j = 0; j < SMatrix.length; j++) {
            if (SMatrix[i][j]) {
               out += "T\t";
               // Only cells below the diagonal are counted, so each symmetric pair counts once and
               // self-links are skipped, e.g. four fully linked instances give 6.
               if (i>j) {
                  count++;
               }
            }
            else {
               out += "F\t";
            }
         }
         out += "\n";
      }
      out += "\n" + count + " pairwise associations\n";
      
      if (debug) {
         boolean symmetric = true;
         for (i=0; i<SMatrix.length; i++) {
            for (j=0; j<SMatrix[0].length; j++) {
               if (SMatrix[i][j] != SMatrix[j][i]) {
                  symmetric = false;
               }
            }
         }
         
         out += "Matrix symmetric: "+symmetric+"\n";
      }
      
      out += "\nD-Constraints:\n--------------------------------------\n";
      out += "\t'T' = cannot be in same cluster\n\n\t";
      count = 0;
      for (i = 0; i < DConsUniq.size(); i++) {
         index = ((Integer)DConsUniq.get(i)).intValue();
         out += (String)allPKsStrings.get(index) + "\t";
      } 
      out += "\n";
      if (DMatrix == null) {
         out += "There are no negative constraints!\n";
      } else {
         for (i = 0; i < DMatrix.length; i++) {
            index = ((Integer)DConsUniq.get(i)).intValue();
            out += (String)allPKsStrings.get(index) + "\t";
            for (j = 0; j < DMatrix.length; j++) {
               if (DMatrix[i][j]) {
                  out += "T\t";
                  if (i>j) {
                     count++;
                  }
               } else {
                  out += "F\t";
               }
            }
            out += "\n";
         }
         out += "\n" + count + " pairwise associations\n";
      
         if (debug) {
            boolean symmetric = true;
            for (i=0; i<DMatrix.length; i++) {
               for (j=0; j<DMatrix[0].length; j++) {
                  if (DMatrix[i][j] != DMatrix[j][i]) {
                     symmetric = false;
                  }
               }
            }
            
            out += "Matrix symmetric: "+symmetric+"\n";
         }
      }
      
      out += "\nInvolved must-link pairs   : " + SSize();
      out += "\nInvolved cannot-link pairs : " + DSize();
      out += "\nMust link component ratio   : " + getSConnectedComponentsRatio();
            
      if (verbose) {
      	double indexi,indexj;
      	out += "\n\n%@similar\n";
	      for (i = 0; i < SMatrix.length; i++) {
	         indexi = getSLinkPKByIndex(i);
	         for (j = i + 1; j < SMatrix.length; j++) {
	            indexj = getSLinkPKByIndex(j);
	            if (SMatrix[i][j]) {
	               // The int casts print nominal or string keys as their value indices and drop
	               // any fraction of a numeric key.
	               out += "%" + (int)indexi + "," + (int)indexj + "\n";
	            }
	         }
	      }
			}

		return out;
	}

	/**
	 * Main method for testing this class.
	 *
	 * @param args the options
	 */
	public static void main(String [] args) {
		try {
        Reader r_mtarff = null;
        Reader r_arff = null;
        if (args.length < 2) {
         throw new Exception("Usage: SideInfoManager <.mtarff filename> <.arff filename> options");
        } else {
           r_mtarff = new BufferedReader(new FileReader(args[0]));
           r_arff = new BufferedReader(new FileReader(args[1]));
        }
        // The first file builds the schema; the second is handed to the constructor as the
        // constraints reader, and all arguments are also parsed as options.
        RelSchema schema = new RelSchema(r_mtarff);
        SideInfoManager sim = new SideInfoManager(r_arff,schema.getRootRel(),args);
    
        System.out.println(sim.toString());
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

}
