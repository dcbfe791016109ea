/*
 * Tests RelEvaluation on the shared customer and purchase files. One test runs 4-fold
 * cross-validation with Recorder, a ZeroR that keeps each training set, so each fold can be
 * inspected. Another runs evaluateModel on separate training and test files and reads the captured
 * report. A third checks the help text and the errors for bad options. Recorder's list is static
 * and so shared by every instance, which is why the cross-validation test clears it first.
 */
package weka.rl.classifiers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.core.Instances;
import weka.rl.TestFiles;
import weka.rl.classifiers.lazy.RelIBk;
import weka.rl.classifiers.rules.RelZeroR;
import weka.rl.core.Relation;

public class RelEvaluationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Keeps the training sets it is built on. */
	public static class Recorder extends RelZeroR {
		/**
		 * Static, so the sets are collected whichever Recorder instance the evaluation builds;
		 * entries from earlier runs stay until cleared.
		 */
		static List<Instances> trained = new ArrayList<Instances>();

		public void buildClassifier(Instances instances) throws Exception {
			// Recorded before building, so a set is kept even if the build of ZeroR throws.
			trained.add(instances);
			super.buildClassifier(instances);
		}
	}

	@Test
	public void crossValidationKeepsTheRelationAndItsSchema() throws Exception {
		Relation rel = ClassifierTestData.read(ClassifierTestData.write(tmp, "d",
				ClassifierTestData.CUSTOMERS, ClassifierTestData.PURCHASES));
		// Without this clear, sets recorded by an earlier run in the same JVM would break the
		// count of 4 below.
		Recorder.trained.clear();
		RelEvaluation eval = new RelEvaluation(rel);
		// 4 folds over 8 customers give 4 builds, each on 6 customers, with 2 held out for
		// testing.
		eval.crossValidateModel(new Recorder(), rel, 4, new Random(1), false);

		assertEquals(4, Recorder.trained.size());
		for (Instances train : Recorder.trained) {
			// This cast holds only while the evaluation passes each fold as a Relation; a plain
			// Instances would throw ClassCastException.
			Relation fold = (Relation) train;
			assertEquals(6, fold.numInstances());
			// the fold is the root of a schema of its own that still holds all the purchases
			assertSame(fold, fold.getRelSchema().getRootRel());
			// The fold keeps all 12 purchases, not only the purchases of its 6 customers.
			assertEquals(12, fold.getRelSchema().relation("purchase").numInstances());
		}
		// every instance is tested once; ZeroR's 3 a and 3 b per fold always give a
		assertEquals(8, eval.numInstances(), 0);
		assertEquals(4, eval.correct(), 0);
		// the data itself is neither shuffled nor moved
		assertEquals(1, rel.instance(0).value(0), 0);
		// Cross-validation must not reroot the original schema, even though each fold got a schema
		// of its own.
		assertSame(rel, rel.getRelSchema().getRootRel());
	}

	@Test
	public void testSetIsEvaluatedOnTheModelOfAllTrainingData() throws Exception {
		final String train = ClassifierTestData.write(tmp, "train", ClassifierTestData.CUSTOMERS,
				ClassifierTestData.PURCHASES);
		// The test customers lie close to the training groups: 9 (age 23, buys 11) is near the a's
		// and 10 (age 57, buys 93) near the b's, so 1-NN gets both right.
		final String test = ClassifierTestData.write(tmp, "test", "9,23,a\n10,57,b\n", "1,9,11\n2,10,93\n");
		String out = TestFiles.captureOut(new TestFiles.Main() {
			public void run() throws Exception {
				// evaluateModel returns the report as a string, which is printed here so that
				// captureOut can collect it.
				System.out.print(RelEvaluation.evaluateModel(new RelIBk(),
						new String[] {"-t", train, "-T", test, "-K", "1"}));
			}
		});
		assertTrue(out, out.contains("=== Classifier model (full training set) ===\n\n"
				+ "Relational IBk using 1 nearest neighbour(s)"));
		assertTrue(out, out.contains("=== Error on test data ==="));
		assertTrue(out, out.matches("(?s).*Correctly Classified Instances +2 +100 +%.*"));
		assertTrue(out, out.contains(" 1 0 | a = a\n 0 1 | b = b"));
	}

	@Test
	public void optionsHelpAndErrors() throws Exception {
		// -h gives the help text as the result instead of throwing.
		String help = RelEvaluation.evaluateModel(new RelIBk(), new String[] {"-h"});
		assertTrue(help, help.contains("-x <number of folds>"));
		assertTrue(help, help.contains("-M \"<distance> [options]\""));
		try {
			// Options without -t must be rejected, with a message that starts with the exact text
			// checked below.
			RelEvaluation.evaluateModel(new RelIBk(), new String[] {"-K", "1"});
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().startsWith("No training file given."));
		}
		String train = ClassifierTestData.write(tmp, "d", ClassifierTestData.CUSTOMERS,
				ClassifierTestData.PURCHASES);
		try {
			// The message must name -Q, so that the user can see which option was refused.
			RelEvaluation.evaluateModel(new RelIBk(), new String[] {"-t", train, "-Q", "1"});
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("-Q"));
		}
	}
}
