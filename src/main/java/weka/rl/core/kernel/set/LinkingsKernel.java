package weka.rl.core.kernel.set;

import weka.core.Attribute;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.RelUtils;
import weka.rl.core.Relation;
import weka.rl.core.kernel.IndefiniteKernel;

/**
 * <!-- globalinfo-start --> A multi-instance kernel for nominal-valued
 * attribute based on linkings kernel
 * <p>
 * <p>
 * <!-- globalinfo-end -->
 */
public class LinkingsKernel extends SetKernel implements IndefiniteKernel {

    /** seed used when randomly shuffling the bipartite graph adgacency lists (used internally by the perfect matching algorithm) */
    protected static int seed = 1;

    /** multiplier to be used for converting kernel values into distances */
    static protected int multiplier = 1000;

    /**
     * Empty constructor
     */
    public LinkingsKernel() {
    }

    /**
     * <pre>  load native lib directive  </pre>
     * This is needed by the native methods declaration in this class.
     */
    static {
	// The native library is loaded when the class is initialised. A load failure makes the class
	// unusable.
	System.load(System.getProperty("weka.rl.matching.lib", "/net/warehouse/soft/weka/rel_weka/blossom_iv/MATCH/interfacelib.so"));
    }

    /**
     * native method for calling blossom perfect matching algorithm wrapped into a library
     */
    public native long interfacePerfectMatchNativeCall(int numNodes, int numEdges, int[] edgesNodes, int[] edgesLength, long seed, int[] numFinalEdges, int[] finalEdges, int[] finalEdgesLength);

    /**
     * Computes the value of the kernel function from a pre-computed matrix
     * of pairwise (instance-based) kernel values.
     *
     * @param matrix Value of the kernel matrix
     * @return the result of the kernel function
     * @throws RelException if something goes wrong
     */
    public double compute(EMatrix matrix) throws RelException {

	//dimension of kernel matrix (number of rows x number of columns);

	int set1Size = matrix.numRows();
	int set2Size = matrix.numColumns();
	double kernel = 0;

	// dimension of the graph
	int numNodes;
	int numEdges;

	// fixed borders for the number of nodes (incremental increase of nodes numbering as needed by the blossom perfect matching algorithm)
	int aLowLimit = 0;
	// Consecutive node ranges a, a1, b, b1. With set sizes 2 and 3: a is 0–1, a1 is 2–3, b is 4–6,
	// b1 is 7–9, giving 10 nodes.
	int aUpLimit = set1Size - 1;
	int a1LowLimit = aUpLimit + 1;
	int a1UpLimit = (a1LowLimit + set1Size) - 1;
	int bLowLimit = a1UpLimit + 1;
	int bUpLimit = (bLowLimit + set2Size) - 1;
	int b1LowLimit = bUpLimit + 1;
	int b1UpLimit = (b1LowLimit + set2Size) - 1;

	numNodes = 2 * (set1Size + set2Size);
	// Two edges per (i, j) pair, one a–a1 edge per row and one b–b1 edge per column. Sizes 2 and 3
	// give 12 + 2 + 3 = 17.
	numEdges = (2 * set1Size * set2Size + set1Size + set2Size);


	// each element of an edge has a length
	int[] edgesLength = new int[numEdges];

	// edge has an origin and a destination; (2*number of edges) entries are involved
	int[] edgesNodes = new int[2 * numEdges];

	// array used by the blossom perfect matching maximal bipartite weighted matchings
	int[] numFinalEdges = new int[1];
	// Starts at numEdges, matching the size of the finalEdges arrays.
	numFinalEdges[0] = numEdges;

	int[] finalEdgesLength = new int[numEdges];
	int[] finalEdges = new int[2 * numEdges];

	long sumOfWeights = -1;
	int k = 0;

	// indexes on the edges and edgesLength vectors
	int l = 0;


	// k indexes edgesNodes with two entries per edge, and l indexes edgesLength with one, so k
	// stays 2 * l.
	for (int i = 0; i < set1Size; i++) {
	    for (int j = 0; j < set2Size; j++) {

		// First layer of graph: edges between a and b nodes
		edgesNodes[k++] = aLowLimit + i;
		edgesNodes[k++] = bLowLimit + j;

		// Edge length is the scaled dissimilarity 1 - k(i, j)

		edgesLength[l++] = (int) (multiplier * (1 - matrix.getElement(i, j)));

		// Second layer of graph representing clique of selected edges
		edgesNodes[k++] = a1LowLimit + i;
		edgesNodes[k++] = b1LowLimit + j;
		// The length of an edge between a1 and b1 is always 0
		edgesLength[l++] = 0;

	    }
	}

	// create a1-a edges // number of set1Size edges
	for (int i = 0; i < set1Size; i++) {

	    edgesNodes[k++] = aLowLimit + i;
	    edgesNodes[k++] = a1LowLimit + i;
	    // Length is the smallest dissimilarity in row i. Row (0.2, 0.7) gives min(0.8, 0.3) = 0.3,
	    // so 300.
	    double d[] = RelUtils.add(RelUtils.minus(matrix.getRow(i)), 1.0);
	    edgesLength[l++] = (int) (multiplier * (RelUtils.min(d)));
	}


	// create b-b1 edges  // number of set2Size edges
	for (int i = 0; i < set2Size; i++) {

	    edgesNodes[k++] = bLowLimit + i;
	    edgesNodes[k++] = b1LowLimit + i;
	    double d[] = RelUtils.add(RelUtils.minus(matrix.getColumn(i)), 1.0);

	    edgesLength[l++] = (int) (multiplier * (RelUtils.min(d)));
	}


	// The shared static seed is passed on every call, so the shuffle is repeated identically for
	// each graph.
	sumOfWeights = interfacePerfectMatchNativeCall(numNodes, numEdges, edgesNodes, edgesLength, seed, numFinalEdges, finalEdges, finalEdgesLength);

	// return to a double value
	kernel = sumOfWeights / (double) (multiplier);

	switch (normType) {
	case 2:
	    // With normType 2 the weight is averaged over the edge count returned in numFinalEdges[0].
	    kernel /= numFinalEdges[0];
	    break;

	default:
	    break;

	}

	return kernel;

    }


    /**
     * Computes the set kernel value for the two specified sets.
     *
     * @param val1     first set value for attribute with attrTo1
     * @param val2     second set value for attribute with attrTo2
     * @param attrTo1  attribute for which val1 is relevant
     * @param attrTo2  attribute for which val2 is relevant
     * @param rel1     the first relations corresponding to the attribute and the
     *                 value
     * @param rel2     the second relations corresponding to the attribute and the
     *                 value
     * @param norm     ignored; the set kernel is always computed without
     *                 normalisation
     * @param sameRel  whether the kernel is applied to the same
     *                 relation?
     * @return the kernel evaluation value
     */
    @Override
    public double computeSetKernel(double val1, double val2,
				   Attribute attrTo1,
				   Attribute attrTo2,
				   Relation rel1,
				   Relation rel2,
				   boolean norm,
				   boolean sameRel) throws RelException {

	// norm is always passed as false, so the superclass never normalises this kernel.
	return super.computeSetKernel(val1, val2, attrTo1, attrTo2, rel1, rel2, false, sameRel);
    }
}
