package weka.rl.classifiers.lazy;

import java.util.Enumeration;
import java.util.HashMap;

import weka.classifiers.lazy.IBk;
import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.classifiers.RelClassifier;
import weka.rl.core.RelException;
import weka.rl.core.RelSchema;
import weka.rl.core.RelUtils;
import weka.rl.core.Relation;
import weka.rl.core.distance.AL;
import weka.rl.core.distance.RelDistance;

/**
 * Relational k nearest neighbours: ranks the training Relation's instances by a relational
 * distance and weighs the k nearest as IBk does.
 */
public class RelIBk extends IBk implements RelClassifier {

	/** The training relation (kept, not copied). */
	protected Relation rel;

	/** The relational distance. */
	protected RelDistance relDist;

	/**
	 * Construction with AL as the distance.
	 * @throws RelException
	 */
	public RelIBk() throws RelException {
		this(new AL());
	}

	/**
	 * Construction with the given relational distance.
	 * @param relD relational distance
	 * @throws RelException
	 */
	public RelIBk(RelDistance relD) throws RelException {
		relDist = relD;
	}

	/**
	 * Binds the distance to the relation's schema and keeps the relation.
	 * 
	 * @param instances
	 *            the training Relation
	 * @exception Exception
	 *                if the classifier has not been generated successfully
	 */
	public void buildClassifier(Instances instances) throws Exception {
		if (!(instances instanceof Relation))
			throw new Exception(
					"Argument to \"buildClassifier\" method is not of \"Relation\" type");

		// remove instances with missing class
		if (instances.classIndex() < 0)
			throw new Exception("No class attribute assigned to instances");
		m_NumClasses = instances.numClasses();
		m_ClassType = instances.classAttribute().type();
		rel = (Relation) instances;
		rel.deleteWithMissingClass();

		RelSchema relSchema = rel.getRelSchema();
		relDist.setRelSchema(relSchema);
		relSchema.setMissingDist(relDist);
		m_kNNValid = false;
	}

	/**
	 * Weighs the k nearest training instances (-I, -F) as IBk does.
	 */
	public double[] distributionForInstance(Instance instance) throws Exception {
		// the window keeps the newest instances, as IBk drops the oldest first
		if ((m_WindowSize > 0) && (rel.numInstances() > m_WindowSize)) {
			rel = new Relation(rel, rel.numInstances() - m_WindowSize, m_WindowSize);
			m_kNNValid = false;
		}
		if (!m_kNNValid && m_CrossValidate && (m_kNNUpper >= 1))
			crossValidate();
		Instances neighbours = new Instances(rel, m_kNN);
		double[] distances = nearest(instance, m_kNN, -1, neighbours);
		return makeDistribution(neighbours, distances);
	}

	/**
	 * Adds the k instances of rel nearest to inst, nearest first and with those as far as the k-th
	 * one, to neighbours, and returns their distances.
	 * 
	 * @param skip index of an instance of rel left out (-1: none)
	 */
	protected double[] nearest(Instance inst, int k, int skip, Instances neighbours)
			throws Exception {
		// makeDistribution, which gets these neighbours, reads the training set's size and divides
		// each distance by the root of the number of attributes used; a relational distance is one,
		// but under -F, which weighs by 1 - d, it is divided by the largest to rel when above 1
		m_Train = rel;
		m_NumAttributesUsed = 1;
		double[] all = new double[rel.numInstances()];
		for (int i = 0; i < all.length; i++) {
			all[i] = (i == skip) ? Double.POSITIVE_INFINITY : relDist.distance(inst, rel.instance(i));
			if ((m_DistanceWeighting == WEIGHT_SIMILARITY) && (i != skip))
				m_NumAttributesUsed = Math.max(m_NumAttributesUsed, all[i] * all[i]);
		}
		int[] order = Utils.stableSort(all);
		int n = Math.min(k, all.length - ((skip < 0) ? 0 : 1));
		while ((n > 0) && (n < all.length) && (all[order[n]] == all[order[n - 1]]))
			n++;
		double[] distances = new double[n];
		for (int i = 0; i < n; i++) {
			neighbours.add(rel.instance(order[i]));
			distances[i] = all[order[i]];
		}
		return distances;
	}

	/**
	 * Picks k between 1 and -K by hold-one-out on rel.
	 */
	protected void crossValidate() {
		try {
			double[] errors = new double[m_kNNUpper];
			double[] squares = new double[m_kNNUpper];
			for (int i = 0; i < rel.numInstances(); i++) {
				Instance inst = rel.instance(i);
				Instances neighbours = new Instances(rel, m_kNNUpper);
				double[] distances = nearest(inst, m_kNNUpper, i, neighbours);
				for (int k = m_kNNUpper; k >= 1; k--) {
					// makeDistribution changes the distances it is given
					double[] dist = makeDistribution(neighbours, distances.clone());
					if (m_ClassType == Attribute.NUMERIC) {
						double err = dist[0] - inst.classValue();
						errors[k - 1] += Math.abs(err);
						squares[k - 1] += err * err;
					} else if (Utils.maxIndex(dist) != (int) inst.classValue()) {
						errors[k - 1]++;
					}
					if (k > 1)
						neighbours = pruneToK(neighbours, distances, k - 1);
				}
			}
			// the smallest k wins a tie
			m_kNN = Utils.minIndex(((m_ClassType == Attribute.NUMERIC) && m_MeanSquared)
					? squares : errors) + 1;
			m_kNNValid = true;
		} catch (Exception e) {
			throw new RuntimeException("Couldn't optimize by cross-validation: " + e.getMessage(), e);
		}
	}

	/**
	 * Parses the IBk options -K -W -E -I -F -X, -D and -M "&lt;distance&gt; [options]"; an absent
	 * -M keeps the current distance.
	 * 
	 * @param options the list of options as an array of strings
	 * @exception Exception if an option is not supported
	 */
	public void setOptions(String[] options) throws Exception {
		String distance = Utils.getOption('M', options);
		distance = RelUtils.removeQuotes(distance);
		distance = Utils.unbackQuoteChars(distance);
		if (distance.length() != 0) {
			HashMap hm = RelUtils.nameOptions(distance);
			relDist = (RelDistance) RelUtils.forName(RelDistance.class,
					(String) hm.get("name"), (String[]) hm.get("options"));
		}
		setDebug(Utils.getFlag('D', options));
		super.setOptions(options);
	}

	/**
	 * Gets the current settings, padded with empty strings.
	 */
	public String[] getOptions() {
		String[] options = new String[10];
		int current = 0;
		options[current++] = "-K";
		options[current++] = "" + m_kNNUpper;
		options[current++] = "-W";
		options[current++] = "" + m_WindowSize;
		if (m_CrossValidate)
			options[current++] = "-X";
		if (m_MeanSquared)
			options[current++] = "-E";
		if (m_DistanceWeighting == WEIGHT_INVERSE)
			options[current++] = "-I";
		else if (m_DistanceWeighting == WEIGHT_SIMILARITY)
			options[current++] = "-F";
		if (getDebug())
			options[current++] = "-D";
		options[current++] = "-M";
		options[current++] = "\"" + Utils.backQuoteChars(relDist.toSummaryString()) + "\"";
		while (current < options.length)
			options[current++] = "";
		return options;
	}

	/**
	 * Returns an enumeration describing the available options.
	 */
	public Enumeration listOptions() {
		FastVector fv = new FastVector();
		Enumeration e = super.listOptions();
		while (e.hasMoreElements()) {
			Option o = (Option) e.nextElement();
			if (!o.name().equals("A"))
				fv.addElement(o);
		}
		fv.addElement(new Option("\tIf set, classifier is run in debug mode and\n"
				+ "\tmay output additional info to the console", "D", 0, "-D"));
		fv.addElement(new Option("\tThe relational distance followed by its options.\n"
				+ "\t(default: weka.rl.core.distance.AL)", "M", 1, "-M \"<distance> [options]\""));
		return fv.elements();
	}

	/**
	 * Returns the class name followed by the current non-empty options.
	 */
	public String toSummaryString() {
		StringBuffer text = new StringBuffer(getClass().getName());
		String[] options = getOptions();
		for (int i = 0; i < options.length; i++)
			if (options[i].trim().length() != 0)
				text.append(" ").append(options[i]);
		return text.toString();
	}

	/**
	 * Describes k and the distance.
	 */
	public String toString() {
		if ((rel != null) && !m_kNNValid && m_CrossValidate)
			crossValidate();
		return "Relational IBk using " + m_kNN + " nearest neighbour(s) for classification\n"
				+ "Distance: " + relDist.toSummaryString() + "\n";
	}

}
