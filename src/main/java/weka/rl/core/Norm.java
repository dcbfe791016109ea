package weka.rl.core;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;

import weka.core.Instance;
import weka.core.Utils;

/**
 * Class for managing ranges of relation's numeric attributes and for
 * range-based normalization of values.
 * 
 */
public class Norm implements Serializable {

	/*** Index of the minimum value in a range */
	static final int R_MIN = 0;

	/*** Index of the maximum value in a range */
	static final int R_MAX = 1;

	/*** Range width for normalisation */
	static final int R_WIDTH = 2;

	/*** Attribute normalization option */
	public static final boolean NORMALIZATION_DEFAULT = true;

	/*** instance normalization flag */
	protected boolean ifNorm = true;

	/*
	 * Maps a relation name to its ranges array. Indices of entries in the
	 * ranges array correspond to the attribute indices. The different measures
	 * are represented by the different extreme array indices 0, 1, 2;
	 */
	protected HashMap ranges = new HashMap();

	/**
	 * Creates an object without any ranges.
	 */
	public Norm() {
	}

	/**
	 * Constructor given a relational schema.
	 * 
	 * @param relSchema
	 */
	public Norm(RelSchema relSchema) {
		setRelSchema(relSchema);
	}

	/**
	 * Remembers information for all relations needed for normalization purpose.
	 * 
	 * @param relSchema
	 *            the relational schema
	 */
	public void setRelSchema(RelSchema relSchema) {
		// Clearing first drops the ranges of relations that are no longer in the schema.
		this.ranges.clear();
		Relation rel;
		Enumeration e = relSchema.relations.elements();
		while (e.hasMoreElements()) {
			rel = (Relation) e.nextElement();
			makeRanges(rel);
		}
	}

	/**
	 * Creates a range from a bag of instances, i.e. min and max extreme values
	 * for every attribute. All the relation's instances are used.
	 * 
	 * @param rel
	 */
	protected void makeRanges(Relation rel) {

		int numInst = rel.numInstances();

		// make a list of all entries
		int[] allInstList = new int[numInst];
		for (int i = 0; i < numInst; i++)
			allInstList[i] = i;

		// Ranges are keyed by relation name, so two relations with the same name share one entry
		// and the last one wins.
		this.ranges.put(rel.relationName(), initializeRanges(rel, allInstList));
	}

	/**
	 * Initializes the ranges array & calculates the range for all attributes.
	 * 
	 * @param rel
	 *            is a relation
	 * @param instList
	 *            is an array of instances of the relation
	 * @return the extreme values (min, max, width) for all attributes
	 */
	public double[][] initializeRanges(Relation rel, int[] instList) {

		int numAtt = rel.numAttributes();
		double[][] ranges = new double[numAtt][3];

		// The empty test is on the relation, not on instList, so instList must be non-empty
		// whenever the relation has instances.
		if (rel.numInstances() <= 0) {
			initializeRangesEmpty(numAtt, ranges);
			return ranges;
		} else {
			updateRangesFirst(rel.instance(instList[0]), numAtt, ranges);
			for (int i = 1; i < instList.length; i++)
				updateRanges(rel.instance(instList[i]), numAtt, ranges);
		}
		return ranges;
	}

	/**
	 * Initializes the ranges array & calculates the range for all attributes.
	 * 
	 * @param rel
	 * @return the extreme value for all attributes
	 */
	public double[][] initializeRanges(Relation rel) {

		int numAtt = rel.numAttributes();
		double[][] ranges = new double[numAtt][3];

		if (rel.numInstances() <= 0) {
			initializeRangesEmpty(numAtt, ranges);
			return ranges;
		}

		updateRangesFirst(rel.instance(0), numAtt, ranges);
		for (int i = 1; i < rel.numInstances(); i++)
			updateRanges(rel.instance(i), numAtt, ranges);

		return ranges;
	}

	/**
	 * Sets the ranges if the instance set is empty.
	 * 
	 * @param numAtts
	 *            number of positions to initialize
	 * @param ranges
	 *            to be initialized
	 */
	public void initializeRangesEmpty(int numAtts, double[][] ranges) {
		for (int j = 0; j < numAtts; j++) {
			// Here R_MIN is larger than R_MAX, which marks a range built from no instances.
			ranges[j][R_MIN] = Double.MAX_VALUE;
			ranges[j][R_MAX] = Double.MIN_VALUE;
			ranges[j][R_WIDTH] = Double.MIN_VALUE;
		}
	}

	/**
	 * Initializes the ranges array using the first instance. Assumes that the
	 * ranges array has been created.
	 */
	public void updateRangesFirst(Instance instance, int numAtts,
			double[][] ranges) {

		for (int j = 0; j < numAtts; j++) {
			if (!instance.isMissing(j)) {
				ranges[j][R_MIN] = instance.value(j);
				ranges[j][R_MAX] = instance.value(j);
				ranges[j][R_WIDTH] = 0;
			} else {
				// A missing first value leaves an empty range (min above max), so the first
				// present value sets both ends.
				ranges[j][R_MIN] = Double.MAX_VALUE;
				ranges[j][R_MAX] = -Double.MAX_VALUE;
				ranges[j][R_WIDTH] = 0;
			}
		}
	}

	/**
	 * Updates the ranges given a new instance
	 * 
	 * @param instance
	 *            is one instance point
	 */
	private void updateRanges(Instance instance, int numAtts,
			double[][] ranges) {
		for (int j = 0; j < numAtts; j++) {
			double value = instance.value(j);

			// Missing values never change a range. Both ends are tested, so the first value
			// after an empty range sets both. Example: min 2, max 5, value 9 gives max 9 and
			// width 7.
			if (!instance.isMissing(j)) {
				if (value < ranges[j][R_MIN]) {
					ranges[j][R_MIN] = value;
					ranges[j][R_WIDTH] = ranges[j][R_MAX] - ranges[j][R_MIN];
				}
				if (instance.value(j) > ranges[j][R_MAX]) {
					ranges[j][R_MAX] = value;
					ranges[j][R_WIDTH] = ranges[j][R_MAX] - ranges[j][R_MIN];
				}
			}
		}
	}

	/**
	 * Normalizes all values of the matrix using its minimal and maximal value.
	 * The matrix is changed in place.
	 * 
	 * @param vals
	 *            values to normalize
	 * @return normalized values
	 */

	public double[][] norm(double[][] vals) {

		// -Double.MAX_VALUE is the lowest finite double; Double.MIN_VALUE is the smallest positive
		// one and would not work as a start for max.
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;

		for (int i = 0; i < vals.length; i++) {
			for (int j = 0; j < vals[0].length; j++) {
				if (vals[i][j] < min) {
					min = vals[i][j];
				}
				if (vals[i][j] > max) {
					max = vals[i][j];
				}
			}
		}

		for (int i = 0; i < vals.length; i++) {
			for (int j = 0; j < vals[0].length; j++) {
				// Maps the matrix onto [0, 1]. Example: min 2, max 6, value 3 gives 0.25. Equal entries
				// give 0, as a zero-width range does in norm(rel, x, i).
				vals[i][j] = max == min ? 0 : Math.abs(((vals[i][j] - min) / (max - min)));
			}
		}

		return vals;
	}

	/**
	 * Normalizes values of a relation's attributes using the range of the
	 * relation
	 * 
	 * @param rel
	 *            relation
	 * @param x
	 *            instance's attribute value
	 * @param i
	 *            attribute index
	 * @return normalized values
	 */
	public double norm(Relation rel, double x, int i) {

		// The relation must have been registered by setRelSchema. The ranges are not used when
		// normalization is off.
		double[][] relRanges = (double[][]) this.ranges.get(rel.relationName());

		if (!ifNorm)
			return x;

		// A missing minimum or a zero-width range (one distinct value) gives 0 and avoids dividing
		// by zero. Example: min 2, width 8, x 6 gives 0.5. Results are not clamped, so values
		// outside the stored range map outside [0, 1].
		if (Double.isNaN(relRanges[i][R_MIN])
				|| Utils.eq(relRanges[i][R_MAX], relRanges[i][R_MIN]))
			return 0;
		else
			return (x - relRanges[i][R_MIN]) / relRanges[i][R_WIDTH];
	}

	/**
	 * Changes ifNorm value
	 * 
	 * @param ifNorm
	 *            whether attributes should be normalized (with ranges defined
	 *            for the relation)
	 */
	public void setNorm(boolean ifNorm) {
		this.ifNorm = ifNorm;
	}

	/**
	 * @return value of the ifNorm attribute
	 */
	public boolean getNorm() {
		return this.ifNorm;
	}

}
