/*
 * Calls each RelIBk main with a 4-fold cross-validation command line and reads what it prints. The
 * output is checked for a setting the main echoes and for a report that every customer was
 * classified right. The options tested are the sample percentage and seed, similarity weighting, a
 * file of candidate distances, the metric-learning method and side information. Each -h check only
 * looks for the option lines of the help text.
 */
package weka.rl.classifiers.lazy;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.rl.TestFiles;
import weka.rl.classifiers.ClassifierTestData;

/**
 * Each RelIBk main, by 4-fold cross-validation on customers whose classes lie far apart: every
 * fold is classified right.
 */
public class RelIBkMainsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String data;

	@Before
	public void writeData() throws Exception {
		// Runs before each test, so each test gets fresh files in its own temporary folder.
		data = ClassifierTestData.write(tmp, "d", ClassifierTestData.CUSTOMERS,
				ClassifierTestData.PURCHASES);
	}

	@Test
	public void randomized() throws Exception {
		// 67% of 6 training instances keeps 4, so both classes stay in the sample
		String out = TestFiles.captureOut(new TestFiles.Main() {
			public void run() throws Exception {
				// -P is the sample percentage and -S its seed, both echoed in the report; -M sets
				// the AL distance for one neighbour.
				RelIBkRandomized.main(new String[] {"-t", data, "-x", "4", "-P", "67", "-S", "3",
						"-K", "1", "-M", "weka.rl.core.distance.AL"});
			}
		});
		assertTrue(out, out.contains("Percentage: 67\nSeed: 3\n"));
		ClassifierTestData.assertAllRight(out);
	}

	@Test
	public void similarityWeightingOfDistancesAboveOne() throws Exception {
		// -K 8 weighs all 6 training customers, at AL distances far above 1, by 1 - distance
		String out = TestFiles.captureOut(() -> RelIBkRandomized.main(new String[] {"-t", data,
				"-x", "4", "-K", "8", "-F"}));
		// With 8 neighbours asked for and only 6 training customers, all 6 vote; the test requires
		// the result to stay fully right even when 1 - distance is negative.
		ClassifierTestData.assertAllRight(out);
	}

	@Test
	public void helpListsTheRelIBkOptions() throws Exception {
		// The three mains are passed as lambdas of TestFiles.Main, so one loop can capture each.
		TestFiles.Main[] mains = {() -> RelIBkRandomized.main(new String[] {"-h"}),
				() -> RelIBkML.main(new String[] {"-h"}), () -> RelIBkMLSideInfo.main(new String[] {"-h"})};
		for (TestFiles.Main main : mains) {
			String out = TestFiles.captureOut(main);
			// Each option must appear on a line of its own, with the newline before and after it.
			assertTrue(out, out.contains("\n-K <number of neighbors>\n")
					&& out.contains("\n-M \"<distance> [options]\"\n"));
		}
	}

	@Test
	public void internalCrossValidation() throws Exception {
		// The file starts with a comment line and a blank line, so reading it must skip both and
		// keep the two distance lines in order.
		final String distances = ClassifierTestData.write(tmp, "distances.txt",
				"# candidates\n\nweka.rl.core.distance.SL -N\nweka.rl.core.distance.AL\n").getAbsolutePath();
		String out = TestFiles.captureOut(new TestFiles.Main() {
			public void run() throws Exception {
				// -M names the candidate file instead of a distance; -C 3 sets the folds of the
				// internal cross-validation and -S its seed.
				RelIBkIntCV.main(new String[] {"-t", data, "-x", "4", "-M", distances, "-C", "3",
						"-S", "1"});
			}
		});
		// both classify every internal fold right, and the first line wins the tie
		assertTrue(out, out.contains("Distance: weka.rl.core.distance.SL -N\n"));
		ClassifierTestData.assertAllRight(out);
	}

	@Test
	public void metricLearningDefaultsToXing() throws Exception {
		String out = TestFiles.captureOut(new TestFiles.Main() {
			public void run() throws Exception {
				// No -metric is given, so the report must name Xing as the method used.
				RelIBkML.main(new String[] {"-t", data, "-x", "4"});
			}
		});
		assertTrue(out, out.contains("Metric learning method: \"weka.rl.metrics.Xing\""));
		ClassifierTestData.assertAllRight(out);
	}

	@Test
	public void metricLearningFromSideInformation() throws Exception {
		String out = TestFiles.captureOut(new TestFiles.Main() {
			public void run() throws Exception {
				RelIBkMLSideInfo.main(new String[] {"-t", data, "-x", "4", "-metric",
						"weka.rl.metrics.Xing", "-R", "all"});
			}
		});
		// The spelling "lable" is what the main prints, and the check must match it exactly.
		assertTrue(out, out.contains("Use all lable info: true"));
		ClassifierTestData.assertAllRight(out);
	}
}
