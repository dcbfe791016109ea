package weka.rl.classifiers;

import java.io.File;
import java.io.FileReader;

import static org.junit.Assert.assertTrue;

import org.junit.rules.TemporaryFolder;

import weka.rl.TestFiles;
import weka.rl.core.RelSchema;
import weka.rl.core.Relation;

/**
 * Small relational data for the classifier tests: customers (key id, age, class segment {a,b})
 * and their purchases (key pid, foreign key cid, amount), written as ARFF files with an MTARFF
 * schema naming them by absolute path.
 */
public class ClassifierTestData {

	/** Customers 1-4 are young and buy little (a), 5-8 are old and buy much (b). */
	public static final String CUSTOMERS = "1,25,a\n2,27,a\n3,24,a\n4,26,a\n5,55,b\n6,58,b\n7,52,b\n8,60,b\n";
	public static final String PURCHASES = "1,1,10\n2,1,12\n3,2,11\n4,3,13\n5,4,10\n6,4,8\n"
			+ "7,5,95\n8,5,90\n9,6,99\n10,7,92\n11,7,97\n12,8,94\n";

	/** Writes the schema prefix.mtarff over the given rows and returns its path. */
	public static String write(TemporaryFolder tmp, String prefix, String customers, String purchases)
			throws Exception {
		File c = write(tmp, prefix + "-customer.arff", "@relation customer\n@attribute id numeric\n"
				+ "@attribute age numeric\n@attribute segment {a,b}\n@data\n" + customers);
		File p = write(tmp, prefix + "-purchase.arff", "@relation purchase\n@attribute pid numeric\n"
				+ "@attribute cid numeric\n@attribute amount numeric\n@data\n" + purchases);
		return write(tmp, prefix + ".mtarff", "relation customer\n\tfile " + c.getAbsolutePath()
				+ "\n\tkey id\n\tclass segment\n\nrelation purchase\n\tfile " + p.getAbsolutePath()
				+ "\n\tkey pid\n\tforeign cid:customer:id\n").getAbsolutePath();
	}

	/** Writes text to a new file of the folder. */
	public static File write(TemporaryFolder tmp, String name, String text) throws Exception {
		return TestFiles.write(tmp.newFile(name), text);
	}

	/** The root relation of the schema in the file. */
	public static Relation read(String mtarff) throws Exception {
		return new RelSchema(new FileReader(mtarff)).getRootRel();
	}

	/** Asserts that an evaluation of the 8 customers classified every one right. */
	public static void assertAllRight(String out) {
		assertTrue(out, out.matches("(?s).*Correctly Classified Instances +8 +100 +%.*"));
		assertTrue(out, out.contains(" 4 0 | a = a\n 0 4 | b = b"));
	}
}
