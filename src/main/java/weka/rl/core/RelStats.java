package weka.rl.core;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;

import weka.core.Attribute;
import weka.core.Instance;
import weka.core.Utils;
import weka.rl.core.distance.RelDistance;

/**
 * Class for printing simple statistics for the relational data.
 * 
 */
public class RelStats {

	RelSchema relSchema = null;

	/**
	 * Number of cardinalities, for which the number of elements is reported
	 */
	public static final int MAX_CARD = 1;

	/**
	 * Basic class constructor.
	 * @param relSchema relational schema
	 */
	public RelStats(RelSchema relSchema) {
		this.relSchema = relSchema;
	}

	/**
	 * Returns statistics of the root relation's links
	 * @throws RelException
	 */
	public String getStats() throws RelException {

		if (relSchema == null) {
			throw new RelException("Rel schema not initialized yet.");
		}

		String s = "";

		Relation rootRel = relSchema.getRootRel();

		for (int i = 0; i < rootRel.links().size(); i++) {
			// One count per root instance, rebuilt for each link of the root relation.
			double[] setCard = new double[rootRel.numInstances()];
			Pointer pt = (Pointer) rootRel.links().elementAt(i);
			Relation toRel = pt.getToRel();
			Attribute attrFrom = rootRel.attribute(pt.getFromAttrIndex());
			Attribute attrTo = toRel.attribute(pt.getToAttrIndex());

			for (int j = 0; j < rootRel.numInstances(); j++) {
				Instance inst = rootRel.instance(j);
				// Translates the value from attrFrom into attrTo's terms before it is looked up in
				// toRel.
				double val = RelDistance.convertValue(attrFrom, attrTo, inst.value(attrFrom));
				int[] indx = toRel.getIndices(attrTo, val);
				// A value with no matching instances counts as 0.
				setCard[j] = indx.length;
			}

			s += "Relation: " + toRel.relationName() + "\n-------------\n";
			s += "\tMean of first level set cardinality: "
					+ Utils.doubleToString(Utils.mean(setCard), 2) + "\n";
			s += "\tMedian of first level set cardinality: "
					+ (int) Utils.kthSmallestValue(setCard, (setCard.length + 1) / 2) + "\n";
			s += "\tMin / Max of first level set cardinality: " + (int) RelUtils.min(setCard)
					+ " / " + (int) RelUtils.max(setCard) + "\n";
			// With MAX_CARD = 1, only the number of instances with no matches is reported.
			for (int j = 0; j < MAX_CARD; j++) {
				s += "\tNo of elements with " + j + " card: "
						+ RelUtils.numOfElem(setCard, j) + "\n";
			}
			s += "\n";
		}
		return s;
	}

	/**
	 * Prints the statistics of a relational schema.
	 * 
	 * @param args
	 *            -I with the MTARFF file (standard input if not given), -v to
	 *            print the schema as well
	 */
	public static void main(String[] args) {

		try {
			String mtarffFile = Utils.getOption('I', args);
			boolean verbose = Utils.getFlag('v', args);

			Reader r = null;

			// getOption returns an empty string when -I is absent, so input is then read from
			// standard input.
			if (mtarffFile.length() > 0) {
				r = new BufferedReader(new FileReader(mtarffFile));
			} else {
				r = new BufferedReader(new InputStreamReader(System.in));
			}

			RelSchema relSchema;
			try {
				relSchema = new RelSchema(r);
			} finally {
				r.close();
			}
			RelStats relStats = new RelStats(relSchema);
			System.out.println(relStats.getStats());
			if (verbose) {
				System.out.println("--------------------------------------");
				System.out.println(relSchema);
			}
		} catch (Exception e) {
			// Every failure is printed and main returns normally, without setting an exit status.
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}
}
