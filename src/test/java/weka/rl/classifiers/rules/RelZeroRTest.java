/*
 * Runs the RelZeroR main with 4-fold cross-validation on the shared customer data. It checks that
 * the model predicts class a and that the confusion matrix puts all 8 customers in column a. That
 * gives 4 right out of 8, which is 50%.
 */
package weka.rl.classifiers.rules;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.rl.TestFiles;
import weka.rl.classifiers.ClassifierTestData;

public class RelZeroRTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainTrainsOnARelation() throws Exception {
		final String data = ClassifierTestData.write(tmp, "d", ClassifierTestData.CUSTOMERS,
				ClassifierTestData.PURCHASES);
		String out = TestFiles.captureOut(new TestFiles.Main() {
			public void run() throws Exception {
				RelZeroR.main(new String[] {"-t", data, "-x", "4"});
			}
		});
		assertTrue(out, out.contains("ZeroR predicts class value: a"));
		// each training fold holds 3 a and 3 b, and the tie goes to a
		assertTrue(out, out.matches("(?s).*Correctly Classified Instances +4 +50 +%.*"));
		// Row a shows 4 predicted a; row b also shows 4 predicted a, since no fold ever predicts
		// b.
		assertTrue(out, out.contains(" 4 0 | a = a\n 4 0 | b = b"));
	}
}
