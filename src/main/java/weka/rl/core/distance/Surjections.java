package weka.rl.core.distance;

import java.util.Enumeration;

import weka.core.FastVector;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.RelUtils;

/**
 *  Class implementing the Surjection distance.  
 */
public class Surjections extends RelFromMatrixComputable 
                                      implements Reflexible, Symmetrizable {

    // load the Blossom IV library
    static {
      // The native matching routine is loaded when the class is initialised. A load failure
      // surfaces as an error on first use of the class.
      System.load(System.getProperty("weka.rl.matching.lib", "/home/user/blossom_iv/MATCH/interfacelib.so"));
    }

    // declaration of the native call to blossom
    public native long interfacePerfectMatchNativeCall(int numNodes, int numEdges, int[] edgesNodes, int[] edgesLength, 
                          long seed, int[] numFinalEdges, int[] finalEdges,
                          int[] finalEdgesLength);

  /** Default normalization type: average difference */
  public static final int NORMALIZATION_TYPE_DEFAULT = 1;
	 
  /** Normalization type */
  protected int normalizationType = NORMALIZATION_TYPE_DEFAULT;

  /**
   * Distances are scaled and truncated to int for the native matcher. 0.1234 becomes 123, so the
   * resolution is 1/1000.
   */
  protected int multiplier = 1000;

  /**
   * Fixed seed passed to the native call, so repeated runs get the same input.
   */
  protected long seed = 1;

  /**
	   * Constructor.
	   */
  public Surjections() throws RelException {}

  /**
   * Builds a complete bipartite graph with n nodes per side, where n is the larger set size, and
   * asks for a minimum perfect matching. Example: sets of 3 and 2 give 6 nodes and 9 edges, 3 of
   * which lead to one padding node.
   */
  public double compute(EMatrix distMatrix) throws RelException {
    int set1Size = distMatrix.numRows();
    int set2Size = distMatrix.numColumns();
    double dst = 0.0;


    // set of first side
    int n = ((set1Size < set2Size)?set2Size:set1Size);

    // number of nodes is equal to basic set
    int numNodes = 2 * n;

    // the number of edges in a complete bipartite graph
    int numEdges = n * n;

    // an int array which will contain the lengths of the edges of
    // the graph
    int[] edgesLength = new int[numEdges];

    // an int array which will contain the edges' two endpoints of the graph
    // edge i is defined by edgesNodes[2*i] and edgesNodes[2*i + 1];
    int[] edgesNodes = new int[2 * numEdges];

    // at output numFinalEdges[0] will contain the numnber of edges in the result
    int[] numFinalEdges = new int[1]; numFinalEdges[0] = numEdges;

    // at output it will contain the id's of matched edges
    int[] finalEdges = new int[2 * numEdges];

    // at output it will contain the length's of matched edges
    int[] finalEdgesLength = new int[numEdges];

    // at output this will contain the overall weight of the matching
    long sumOfWeights = -1;

    // Nodes 0..n-1 are the larger set and nodes n..2n-1 the smaller set plus padding nodes.
    if (set1Size > set2Size) {  
      int z = 0;
      int v = 0;
      for (int i = 0; i < set1Size; i++) {
        for (int j = 0; j < set2Size; j++) {
          edgesNodes[z++] = i; 
          edgesNodes[z++] = set1Size + j;
          edgesLength[v++] = (int)(multiplier * distMatrix.getElement(i,j));
        }
        // Edges to padding nodes cost the row's minimum, so an unpaired element pays its nearest
        // distance. This is what permits surjections.
        dst = RelUtils.min(distMatrix.getRow(i));
        for (int j = set2Size; j < set1Size; j++) {
          edgesNodes[z++] = i; 
          edgesNodes[z++] = set1Size + j;
          edgesLength[v++] = (int)(multiplier * dst);
        }
      }
    }
    else if (set1Size < set2Size) {
      int z = 0;
      int v = 0;
      // Transposed so that rows are always the larger set and the same layout applies.
      distMatrix = distMatrix.transpose();
      for (int i = 0; i < set2Size; i++) {
        for (int j = 0; j < set1Size; j++) {
          edgesNodes[z++] = i;
          edgesNodes[z++] = set2Size + j;
          edgesLength[v++] = (int)(multiplier*distMatrix.getElement(i,j));
        }
        dst = RelUtils.min(distMatrix.getRow(i));
        for (int j = set1Size; j < set2Size; j++) {
          edgesNodes[z++] = i; 
          edgesNodes[z++] = set2Size + j;
          edgesLength[v++] = (int)(multiplier * dst);
        }
      }    
    }
    else {
      int z = 0;
      int v = 0;
      for (int i = 0; i < set1Size; i++) {
        for (int j = 0; j < set2Size; j++) {
          edgesNodes[z++] = i;
          edgesNodes[z++] = set1Size + j;
          dst = distMatrix.getElement(i,j);
          edgesLength[v++] = (int)(multiplier*dst);
        }
      }
    }

    // Returns the scaled total weight of the matching and writes the matched edge count into
    // numFinalEdges[0].
    sumOfWeights = this.interfacePerfectMatchNativeCall(numNodes, numEdges, 
                                                        edgesNodes, edgesLength, 
                                                        seed, 
                                                        numFinalEdges, 
                                                        finalEdges, 
                                                        finalEdgesLength);

    // Undoes the scaling: 1500 becomes 1.5.
    dst = (double)sumOfWeights/multiplier;

    // Type 0 returns the total. Any other type averages it over the matched edges, so 1.5 over 3
    // edges gives 0.5.
    if (normalizationType == 0)
      return dst;
    else 
      return dst/numFinalEdges[0];
  }


  // _______________________________________________________________________
  // Setters / getters
  // _______________________________________________________________________

  /**
   *  Parses the options for this object. Valid options are: <p>
   *
   *  -n num <br>
   *  Set the normalization type.<p>
   *
   *  @param options the list of options as an array of strings
   *  @exception Exception if an option is not supported
   */
  public void setOptions(String[] options) throws Exception {
    String normalizeString;

    // Utils.getOption removes "-n" and its value before the superclass parses the rest.
    normalizeString = Utils.getOption('n', options);
    if (normalizeString.length() != 0) {
      normalizationType = Integer.parseInt(normalizeString);
    } 

    super.setOptions(options);
  }

  /**
   * Gets the current settings of the relational hypothesis
   *
   * @return an array of strings suitable for passing to setOptions
   */
  public String[] getOptions() {

    String [] options = super.getOptions();
    String [] optionsNew = new String [options.length+2];
    System.arraycopy(options, 0, optionsNew, 0, options.length);
    optionsNew[options.length] = "-n";
    // Appended so that the output can be passed back to setOptions.
    optionsNew[options.length+1] = ""+normalizationType;

    return optionsNew;
  }

  /**
   * Returns an enumeration describing the options for this constructor.
   *
   * @return an enumeration of all the available options
   */
  public Enumeration listOptions() {
    FastVector fv = new FastVector();
    Enumeration e = super.listOptions();

    while (e.hasMoreElements()) {       
	  Option o = (Option) e.nextElement();
	  fv.addElement(o);
	}

    fv.addElement(new Option("\tNormalization type.\n",
			     "n", 1, "-n <num>"));

    return fv.elements();
  }

  /**
   * Returns a string representation of the object.
   *
   * @return a string represetnation of the object.
   */
  public String toString() {
    return super.toString() + "Normalization type: " + normalizationType + "\n" + "==============\n";

  }
}
