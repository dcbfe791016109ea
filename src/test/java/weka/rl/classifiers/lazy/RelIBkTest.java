package weka.rl.classifiers.lazy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.core.Instance;
import weka.core.Utils;
import weka.rl.classifiers.ClassifierTestData;
import weka.rl.core.Relation;

/**
 * RelIBk on points of a line (one table), where the distance without normalisation is |x - y|.
 */
public class RelIBkTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Relation points(String rows) throws Exception {
		String arff = ClassifierTestData.write(tmp, "points.arff", "@relation points\n"
				+ "@attribute id numeric\n@attribute x numeric\n@attribute c {a,b}\n@data\n" + rows)
				.getAbsolutePath();
		return ClassifierTestData.read(ClassifierTestData.write(tmp, "points.mtarff",
				"relation points\n\tfile " + arff + "\n\tkey id\n\tclass c\n").getAbsolutePath());
	}

	private static double[] distribution(Relation rel, String options, double x) throws Exception {
		RelIBk ibk = new RelIBk();
		ibk.setOptions(Utils.splitOptions(options + " -M \"weka.rl.core.distance.AL -N\""));
		ibk.buildClassifier(rel);
		Instance query = (Instance) rel.instance(0).copy();
		query.setValue(1, x);
		return ibk.distributionForInstance(query);
	}

	@Test
	public void weighting() throws Exception {
		// from x = 2: a at 0.1, b at 0.5 and 0.7; each class starts at 1/3 (1 / training size)
		Relation rel = points("1,1.9,a\n2,2.5,b\n3,2.7,b\n");
		assertArrayEquals(new double[] {4 / 5.0, 1 / 5.0}, distribution(rel, "-K 1", 2), 1e-9);
		assertArrayEquals(new double[] {4 / 11.0, 7 / 11.0}, distribution(rel, "-K 3", 2), 1e-9);
		// -F weighs by 1 - distance: a 0.9, b 0.5 + 0.3
		assertArrayEquals(new double[] {37 / 71.0, 34 / 71.0}, distribution(rel, "-K 3 -F", 2), 1e-9);
		// -I weighs by 1 / (distance + 0.001)
		double a = 1 / 3.0 + 1 / 0.101, b = 1 / 3.0 + 1 / 0.501 + 1 / 0.701;
		assertArrayEquals(new double[] {a / (a + b), b / (a + b)}, distribution(rel, "-K 3 -I", 2),
				1e-9);
	}

	@Test
	public void holdOneOutChoosesK() throws Exception {
		// a noisy b at 1.4 among the a's and a noisy a at 11.4 among the b's: hold-one-out errs
		// 6, 4, 2, 5, 5 times for k = 1..5, so k = 3
		Relation rel = points("1,0,a\n2,1,a\n3,2,a\n4,1.4,b\n5,10,b\n6,11,b\n7,12,b\n8,11.4,a\n");
		RelIBk ibk = new RelIBk();
		ibk.setOptions(Utils.splitOptions("-K 5 -X -M \"weka.rl.core.distance.AL -N\""));
		ibk.buildClassifier(rel);
		assertTrue(ibk.toString(), ibk.toString().startsWith("Relational IBk using 3 nearest"));
		// from x = 1.3: b at 0.1, a at 0.3 and 0.7; each class starts at 1/8
		Instance query = (Instance) rel.instance(0).copy();
		query.setValue(1, 1.3);
		assertArrayEquals(new double[] {17 / 26.0, 9 / 26.0}, ibk.distributionForInstance(query),
				1e-9);
	}
}
