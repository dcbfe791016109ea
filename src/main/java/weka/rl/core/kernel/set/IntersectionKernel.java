package weka.rl.core.kernel.set;

import java.util.ArrayList;
import java.util.Enumeration;

import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.Relation;
import weka.rl.core.kernel.IndefiniteKernel;

/**
 * <!-- globalinfo-start -->
 * A set kernel for nominal-valued attribute based on the intersection of two weak a-kernels.
 * <p><p/>
 * <!-- globalinfo-end -->
 */
public class IntersectionKernel extends SetKernel
    implements IndefiniteKernel {

    /** Default value */
    public static final double DEFAULT_ERROR = 0.01;

    /** The error parameter */
    protected double error = DEFAULT_ERROR;

    /**
     * Computes the kernel value from a pre-computed matrix of pairwise
     * (instance-based) kernel values as the number of matched pairs relative
     * to the total number of rows and columns.
     *
     * @param m matrix of kernel values
     * @return the result of the kernel function
     * @throws RelException if something goes wrong
     */

    public double compute(EMatrix m) throws RelException {

	// A 2 x 3 matrix with 2 kept pairs gives 2 / 5 = 0.4. At most min(rows, cols) pairs are kept,
	// so a square matrix yields at most 0.5.
	return (double) IntersectionKernel.matrixMin(m, error).size() /
	    (m.numColumns() + m.numRows());
    }

    public static ArrayList matrixMin(EMatrix m, double error) {
	//dimension of kernel matrix

	int numCols = m.numColumns();
	int numRows = m.numRows();
	double[] e = new double[3];
	double[] d = new double[3];

	//ArrayList that sorts matrix elements.

	ArrayList ar = new ArrayList();
	int arSize = 0;

	// Each matrix element above the threshold is stored as <row, col, value>,
	// kept in ascending order of value.

	for(int i = 0; i < numRows; i++) {

	    loop:
	    for(int j = 0; j < numCols; j++) {

		double kxy = m.getElement(i, j);
		// Only values strictly above 1 - error^2 / 2 count. The default error of 0.01 gives
		// 0.99995.
		if (kxy > (1.0 - ((error * error)/ 2 )) ) {

		    d = new double[3];
    	    	    d[0] = i;
    	    	    d[1] = j;
    	    	    d[2] = kxy;
    	    	    arSize = ar.size();
    	    	    // Insertion sort on value: the new triple goes before the first entry it is
    	    	    // smaller than by more than Utils.SMALL, so equal values go after existing
    	    	    // ones.
    	    	    if (arSize == 0) {
    	    	    	ar.add(d);

		    } else {
    	    	    	for(int k = 0; k < arSize; k++) {
    	    	    	    e = (double[]) ar.get(k);

    	    	    	    if(Utils.sm(kxy, e[2])) {
    	    	    	    	ar.add(k, d);

                        	    // Skips to the next column so an inserted triple is not appended a
                        	    // second time.
                        	    continue loop;

		    	    }

    	    	    	    // Reached only when no larger entry was found, so the triple is
    	    	    	    // appended at the end.
    	    	    	    if(k == arSize-1) {
       	    	    	        ar.add(d);
    	    	    	    }
    	    	    	}
    	    	    }
		}
	    }
	}

	ar.trimToSize();

	// Keep only one element per row and per column
	for(int i = 0; i < ar.size(); i++) {
	    d = (double[]) ar.get(i);

	    for(int j = i+1; j < ar.size(); j++) {
		e = (double[]) ar.get(j);
		if(((int) d[0] == (int) e[0]) || ((int) d[1] == (int) e[1])){
		    ar.remove(j);
		    // Steps back because remove shifts the following entries left.
		    j--;
		}
	    }
	}
	ar.trimToSize();

	return ar;
    }

    @Override
    public double computeSetKernel(double val1, double val2, Attribute attrTo1,
				   Attribute attrTo2, Relation rel1, Relation rel2, boolean norm, boolean sameRel) throws RelException {

	return super.computeSetKernel(val1, val2, attrTo1, attrTo2, rel1, rel2, false, sameRel);
    }

    /**
     * Parses a given list of options. <p/>
     *
     * <!-- options-start --> Valid options are:
     * <p/>
     *
     * <pre>
     * -e
     *  The error value.
     * </pre>
     *
     * <!-- options-end -->
     *
     * @param options  the list of options as an array of strings
     * @exception Exception if an option is not supported
     */
    public void setOptions(String[] options) throws Exception {

	String errorString = Utils.getOption('e', options);

	if (errorString.length() != 0) {
	    // No range check is applied. An error of 0 makes the threshold 1, keeping only values
	    // above 1.
	    error = Double.parseDouble(errorString);
	}

	super.setOptions(options);
    }

    /**
     * Gets the current settings of the kernel.
     *
     * @return an array of strings suitable for passing to setOptions
     */
    public String[] getOptions() {

	String[] options = super.getOptions();
	String[] optionsNew = new String[options.length + 2];
	System.arraycopy(options, 0, optionsNew, 0, options.length);

	optionsNew[options.length] = "-e";
	optionsNew[options.length + 1] = "" + this.error;

	return optionsNew;
    }

    /**
     * Returns an enumeration describing the available options. <p/>
     *
     * <!-- options-start --> Valid options are:
     * <p/>
     *
     * <pre>
     * -e
     *  The error value.
     * </pre>
     *
     * <!-- options-end -->
     *
     * @return an enumeration of all the available options.
     */
    public Enumeration listOptions() {

	FastVector fv = new FastVector();
	Enumeration e = super.listOptions();

	while (e.hasMoreElements()) {
	    Option o = (Option) e.nextElement();
	    fv.addElement(o);
	}

	fv.addElement(new Option(
		"\tThe error value.\n",
		"e",
		1,
		"-e <num>"));

	return fv.elements();
    }

    /**
     * Gets a string containing the current settings of the kernel.
     *
     * @return a string containing the current settings of the kernel
     */
    public String toString() {

	return super.toString() + "\nError value: " + error + "\n";
    }
}
