/*
 * Tests RelProximityClass, which feeds a wrapped classifier with blocks of columns, one block per
 * relational distance, and its attribute-selection variant RelProximityClassAS. The mains are run
 * by cross-validation, or with the test file the same as the training file. A direct build uses
 * Recorder, an IBk that keeps its training set and its last query, to check that each training
 * customer predicted later gives the same row it was trained on. The remaining tests cover option
 * parsing and the options of a new instance.
 */
package weka.rl.classifiers.meta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.classifiers.lazy.IBk;
import weka.core.Instance;
import weka.core.Instances;
import weka.rl.TestFiles;
import weka.rl.classifiers.ClassifierTestData;
import weka.rl.core.Relation;

public class RelProximityClassTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String data;

	@Before
	public void writeData() throws Exception {
		data = ClassifierTestData.write(tmp, "d", ClassifierTestData.CUSTOMERS,
				ClassifierTestData.PURCHASES);
	}

	@Test
	public void mainWithTwoDistances() throws Exception {
		String out = TestFiles.captureOut(new TestFiles.Main() {
			public void run() throws Exception {
				// -W passes the wrapped classifier with its own options in one string; each
				// repeated -M adds one distance, in the given order.
				RelProximityClass.main(new String[] {"-t", data, "-x", "4", "-W",
						"weka.classifiers.lazy.IBk -K 1", "-M", "weka.rl.core.distance.AL", "-M",
						"weka.rl.core.distance.SL"});
			}
		});
		// The distances must be listed in the order the -M options gave them.
		assertTrue(out, out.contains("Relational distances: \nweka.rl.core.distance.AL\n"
				+ "weka.rl.core.distance.SL\n"));
		ClassifierTestData.assertAllRight(out);
	}

	@Test
	public void mainWithAttributeSelection() throws Exception {
		// the selected columns run over both distances' blocks
		String out = TestFiles.captureOut(new TestFiles.Main() {
			public void run() throws Exception {
				// -evaluator and -search must come together, as
				// attributeSelectionNeedsBothEvaluatorAndSearch checks.
				RelProximityClassAS.main(new String[] {"-t", data, "-x", "4", "-W",
						"weka.classifiers.lazy.IBk -K 1", "-M", "weka.rl.core.distance.AL", "-M",
						"weka.rl.core.distance.SL", "-evaluator",
						"weka.attributeSelection.CfsSubsetEval", "-search",
						"weka.attributeSelection.BestFirst"});
			}
		});
		// This only checks that the selector is reported; the selected columns are not checked.
		assertTrue(out, out.contains("Attribute selector: "));
		ClassifierTestData.assertAllRight(out);
	}

	@Test
	public void rankedSelectionClassifiesTheTrainingSetRight() throws Exception {
		// Ranker interleaves the SL and AL columns; the prediction row must follow its order
		String out = TestFiles.captureOut(() -> RelProximityClassAS.main(new String[] {"-t", data,
				"-T", data, "-W", "weka.classifiers.lazy.IBk -K 1", "-M", "weka.rl.core.distance.AL",
				"-M", "weka.rl.core.distance.SL", "-evaluator",
				"weka.attributeSelection.InfoGainAttributeEval", "-search",
				"weka.attributeSelection.Ranker -N 8"}));
		// -T names the training file, so the test set is the training set and 1-NN must find every
		// customer at distance zero.
		ClassifierTestData.assertAllRight(out);
	}

	/** Keeps the data it is built on and the last instance it classifies. */
	public static class Recorder extends IBk {
		/**
		 * Package-private, so the test can read the training data after the build.
		 */
		Instances train;
		/**
		 * Only the last query is kept, so the loop below checks right after each call.
		 */
		Instance last;

		public void buildClassifier(Instances instances) throws Exception {
			// Kept by reference, so later changes to the training data would show here.
			train = instances;
			super.buildClassifier(instances);
		}

		public double[] distributionForInstance(Instance instance) throws Exception {
			last = instance;
			return super.distributionForInstance(instance);
		}
	}

	@Test
	public void predictionComputesEachBlockWithItsOwnDistance() throws Exception {
		// AL and SL differ on nested sets: customers 1, 4, 5 and 7 have two purchases
		Relation rel = ClassifierTestData.read(data);
		// No -W is given, so the inner classifier is set afterwards with setClassifier before
		// building.
		RelProximityClass pc = new RelProximityClass();
		pc.setOptions(new String[] {"-M", "weka.rl.core.distance.AL", "-M",
				"weka.rl.core.distance.SL"});
		Recorder recorder = new Recorder();
		pc.setClassifier(recorder);
		pc.buildClassifier(rel);
		for (int k = 0; k < rel.numInstances(); k++) {
			// Row k of the training data must stay customer k, and every block of a query must use
			// its own distance; otherwise AL and SL values would be swapped or mixed for the
			// customers with two purchases.
			pc.distributionForInstance(rel.instance(k));
			assertArrayEquals(recorder.train.instance(k).toDoubleArray(),
					recorder.last.toDoubleArray(), 1e-12);
		}
	}

	@Test
	public void attributeSelectionNeedsBothEvaluatorAndSearch() throws Exception {
		try {
			// Only -evaluator is given; setOptions must throw the exact message checked below.
			new RelProximityClassAS().setOptions(new String[] {"-M", "weka.rl.core.distance.AL",
					"-evaluator", "weka.attributeSelection.CfsSubsetEval"});
			fail();
		} catch (Exception e) {
			assertEquals("Both options must be specified at the same time", e.getMessage());
		}
	}

	@Test
	public void newAttributeSelectionClassifierGivesItsOptions() throws Exception {
		// option editors read the options of a new instance before setting any
		String[] options = new RelProximityClassAS().getOptions();
		// Neither part was set, so a new instance must leave out both options rather than print an
		// empty or null value.
		assertFalse(Arrays.asList(options).contains("-search"));
		assertFalse(Arrays.asList(options).contains("-evaluator"));
	}
}
