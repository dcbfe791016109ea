/*
 * Runs a command-line evaluation of a semi-supervised metric learner. main builds the metric, a
 * RelKMeans clusterer and a relational distance from option strings; evaluateMetric then loads the
 * relational schema, learns the metric once per round with a fresh SideInfoManager, and reports
 * either per-round statistics or the metric's text with a clustering accuracy. indicatorFun scores
 * how often clustering agrees with class labels over instance pairs, and VRCClass gives a
 * between/within class distance ratio over pairs outside the side information. Timing and round
 * count sit in static fields shared by all calls.
 */
package weka.rl.metrics;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Random;

import weka.core.Instance;
import weka.core.Instances;
import weka.core.Utils;
import weka.rl.clusterers.AbstractRelClusterer;
import weka.rl.clusterers.Cluster;
import weka.rl.clusterers.RelClusterer;
import weka.rl.clusterers.RelKMeans;
import weka.rl.core.RelException;
import weka.rl.core.RelSchema;
import weka.rl.core.RelUtils;
import weka.rl.core.Relation;
import weka.rl.core.SideInfoManager;
import weka.rl.core.distance.RelDistance;

public class MetricEvaluationSI implements Serializable {

	/** The time used for the last training */
	protected static long trainTimeStart, trainTimeElapsed;

	/**
	 * The round count of the current call: -C, at least 1.
	 */
	protected static int numTrainings = 1;

	/**
	 * Needs -t; -S seeds RelUtils. Weka's Utils.getOption blanks each option it reads in options,
	 * so later readers of the array no longer see -t, -C or -S.
	 */
	public static String evaluateMetric(RelKMeans clusterer,
			AbstractMetricLearningSSL metric, RelDistance relDist,
			String[] options) throws Exception {
		clusterer.setDistance(relDist);
		Relation trainRel = null; // Dataset
		StringBuffer text = new StringBuffer();
		BufferedReader trainReader = null, constraintsReader = null; // Training
																		// set
																		// and
																		// constraints
																		// reader
		String mainFile = ""; // main data files

		String filenameTrain = Utils.getOption('t', options);
		if (filenameTrain.length() == 0) {
			throw new Exception("No training file and no test file given.");
		}

		int rounds = 0;
		String roundStr = Utils.getOption('C', options);
		if (roundStr.length() > 0)
			rounds = Integer.parseInt(roundStr);
		// No -C, -C 0 or a negative value all give one round.
		numTrainings = Math.max(1, rounds);
		// set seed reproducible random distribution
		String seedString = Utils.getOption('S', options);
		if (seedString.length() > 0)
			RelUtils.setSeed(Integer.parseInt(seedString));

		try // input
		{

			if (filenameTrain.length() != 0) {
				trainReader = new BufferedReader(new FileReader(filenameTrain));

				// creating RelSchema
				RelSchema relSchema = new RelSchema(trainReader);

				// The root file name is kept because every round re-reads it as the source for
				// SideInfoManager.
				mainFile = relSchema.getRootFileName();

				// Use training set
				trainRel = relSchema.getRootRel();

				relDist.setRelSchema(relSchema);
				relSchema.setDist(trainRel, relDist);
				relSchema.setMissingDist(relDist);

			}
			// number of clusters = number of classes, unless set explicitly
			if (!clusterer.isNumClustersChanged()
					&& trainRel.classIndex() > -1) {
				clusterer.setNumClusters(trainRel.numClasses());
			}
		} catch (Exception e) {
			// Any loading failure is rethrown with its message prefixed, without the original
			// exception attached.
			throw new Exception("Problem with file " + e.getMessage());
		}

		// Build clusterer
		LearningStats[] trainingStats = new LearningStats[numTrainings];

		String[] optionsDupl = null;

		optionsDupl = new String[options.length];
		trainTimeStart = System.currentTimeMillis();

		SideInfoManager sim = null;

		for (int i = 0; i < numTrainings; i++) {
			System.err
					.println("---------------------------------------------------------------------------------------");
			System.err.println("Round: " + (i + 1) + ", Seed: "
					+ RelUtils.getCommonSeed());
			// Each round gets a fresh copy of options, so whatever SideInfoManager does to its
			// array does not reach later rounds.
			System.arraycopy(options, 0, optionsDupl, 0, options.length);
			// Reopened every round so each SideInfoManager reads the file from the start.
			constraintsReader = new BufferedReader(new FileReader(mainFile));
			sim = new SideInfoManager(constraintsReader, trainRel, optionsDupl);
			metric.learn(clusterer, trainRel, sim);

			trainingStats[i] = metric.getStats();
			RelUtils.nextSeed();
		}
		
		// Uses the manager from the last round only.
		System.out.println("Number of pairs to sample: " + sim.getNumOfPairsToSample(trainRel));

		// Elapsed time covers all rounds, including side-information loading and console output.
		trainTimeElapsed = System.currentTimeMillis() - trainTimeStart;

		// With -C 5, the output is the statistics over the five LearningStats instead of the
		// metric text.
		if (numTrainings > 1) {
			text.append(LearningStats.stat2String(trainingStats));
		} else {

			text.append(metric.toString());

			// Accuracy is reported only with a class attribute, since indicatorFun throws without
			// one.
			if (trainRel.classIndex() > -1) {
				text.append("Clustering accuracy (indicator function):\t");
				text.append(indicatorFun(trainRel, clusterer) + " %\n");
				text.append("Total running time:\t\t\t\t");
				text.append(trainTimeElapsed / 1000.0 + " seconds\n");
			}

		}
		return text.toString();
	}

	/**
	 * Returns the percentage of pairs where being in one cluster matches having one class: two
	 * classes check every pair i < j exactly, more classes draw numTests random pairs. Example: 4
	 * instances give 6 pairs, and 5 agreeing give 83.3.
	 */
	public static double indicatorFun(Relation rel, RelClusterer clusterer)
			throws RelException {

		if (rel.classIndex() == -1)
			throw new RelException("Class attribute not defined!");

		int numInstances = rel.numInstances();

		Cluster[] clusters = clusterer.getClusterings();
		double sum = 0;

		// identifying
		Random r = new Random(RelUtils.getCommonSeed());

		// Fewer than two instances give 0 here, and the final division then yields NaN.
		double numTests = .5 * numInstances * (numInstances - 1); // number of
																	// pairs

		if (rel.numClasses() == 2) {
			for (int i = 0; i < numInstances; i++) {
				double pk1 = rel.instance(i).value(rel.getKeyIndex());
				for (int j = i + 1; j < numInstances; j++) {
					double pk2 = rel.instance(j).value(rel.getKeyIndex());

					boolean sameClass = rel.instance(i).classValue() == rel
							.instance(j).classValue();
					// sameCluster takes primary keys, so key values are passed rather than row
					// positions.
					if (((AbstractRelClusterer) clusterer).sameCluster(pk1, pk2) == sameClass)
						sum++;
				}
			}
		} else {
			// The Random is seeded with the common seed, so the same seed and clusters draw the
			// same pairs; a coin flip picks a cross-cluster or a same-cluster pair, about half
			// each whatever the cluster sizes.
			for (int j = 0; j < numTests; j++) {
				int k = r.nextInt(clusters.length);
				boolean sameClass;
				boolean sameCluster;
				if (!r.nextBoolean()) { // in other cluster

					sameCluster = false;
					while (clusters[k].getInstances().numInstances() == 0) {
						k = r.nextInt(clusters.length);
					}

					// temp_pos keeps the first cluster so the next loop draws a second, different,
					// non-empty one.
					int temp_pos = k;
					Instances clust_inst = clusters[temp_pos].getInstances();
					// k2 is defined

					while ((k == temp_pos)
							|| (clusters[k].getInstances().numInstances() == 0)) {
						k = r.nextInt(clusters.length);
					}

					Instances clust_inst2 = clusters[k].getInstances();

					if (clust_inst.classIndex() == -1
							|| clust_inst2.classIndex() == -1)
						throw new RelException("Class attribute not defined!");

					sameClass = clust_inst.instance(
							r.nextInt(clust_inst.numInstances())).classValue() == clust_inst2
							.instance(
									r.nextInt(clust_inst2.numInstances()))
							.classValue();

				} else { // same cluster
					sameCluster = true;

					while (clusters[k].getInstances().numInstances() == 0) {
						k = r.nextInt(clusters.length);
					}

					Instances clust_inst = clusters[k].getInstances();

					if (clust_inst.classIndex() == -1)
						throw new RelException("Class attribute not defined!");

					// The two draws are independent, so one instance can be compared with itself.
					sameClass = clust_inst.instance(
							r.nextInt(clust_inst.numInstances())).classValue() == clust_inst
							.instance(
									r.nextInt(clust_inst.numInstances()))
							.classValue();

				}

				if (sameClass == sameCluster)
					sum++;
			}
		}

		sum /= numTests;
		return sum * 100;
	}

	/**
	 * Sums distances over all ordered pairs (i, j), diagonal included, that the side information
	 * does not involve: same class into w, different class into b. Returns b / w, or b alone when
	 * w is 0; each unordered pair counts twice, which cancels in the ratio, e.g. b = 6, w = 2
	 * gives 3.
	 */
	public static double VRCClass(Relation rel, SideInfoManager side)
			throws RelException {

		int keyIndex = rel.getKeyIndex();
		int classIndex = rel.classIndex();

		RelSchema relSchema = rel.getRelSchema();
		RelDistance relDist = relSchema.getDist(rel);

		double w = 0.0, b = 0.0;

		if (classIndex == -1)
			throw new RelException("Class attribute is not defined!");

		for (int i = 0; i < rel.numInstances(); i++) {
			Instance ii = rel.instance(i);
			for (int j = 0; j < rel.numInstances(); j++) {
				Instance ij = rel.instance(j);

				double dist = relDist.distance(ii, ij);

				// isInvolvedInSideInfo receives row positions i and j, not primary keys.
				if (!side.isInvolvedInSideInfo(i, j)) {
					if (ii.value(classIndex) == ij.value(classIndex))
						w += dist;
					else
						b += dist;
				}
			}
		}
		if (w != 0)
			return b / w;

		return b;
	}

	/**
	 * Each component string is split by RelUtils.nameOptions into a name and options and
	 * instantiated by RelUtils.forName; any failure is printed to standard error, not rethrown.
	 */
	public static void main(String[] argv) {

		try {
			AbstractMetricLearningSSL metric = null;
			String metricMethod = Utils.getOption("metric", argv);
			metricMethod = Utils.unbackQuoteChars(metricMethod);
			metricMethod = RelUtils.removeQuotes(metricMethod);

			if (metricMethod.length() == 0)
				throw new Exception(
						"Metric learning method not specified (-metric options)");

			HashMap hm = RelUtils.nameOptions(metricMethod);
			metric = (AbstractMetricLearningSSL) RelUtils.forName(
					AbstractMetricLearningSSL.class, (String) hm.get("name"),
					(String[]) hm.get("options"));

			RelKMeans cl = null;
			String clMethod = Utils.getOption("clusterer", argv);
			clMethod = Utils.unbackQuoteChars(clMethod);
			clMethod = RelUtils.removeQuotes(clMethod);

			if (clMethod.length() == 0)
				throw new Exception(
						"Clusterer not specified (-clusterer options)");

			HashMap hm1 = RelUtils.nameOptions(clMethod);
			cl = (RelKMeans) RelUtils.forName(RelKMeans.class,
					(String) hm1.get("name"), (String[]) hm1.get("options"));

			RelDistance relDist = null;
			// Unlike -metric and -clusterer, -M is used without unquoting.
			String distMethod = Utils.getOption('M', argv);
			if (distMethod.length() == 0)
				throw new Exception(
						"Relational distance not specified (-M options)");

			HashMap hm2 = RelUtils.nameOptions(distMethod);
			relDist = (RelDistance) RelUtils.forName(RelDistance.class,
					(String) hm2.get("name"), (String[]) hm2.get("options"));

			// argv has -metric, -clusterer and -M blanked by Utils.getOption before evaluateMetric
			// reads it.
			System.out.println(evaluateMetric(cl, metric, relDist, argv));
		} catch (Exception e) {
			System.err.println(e.getMessage());
			e.printStackTrace();
		}
	}

}
