/*
 * Measures distance as 1 minus the entry of a symmetric synonyms matrix looked up by the two whole
 * strings, without splitting them into symbols. The string-array overload always throws, so only
 * the string form works, and setOptions must load the matrix before any call.
 */
package weka.rl.core.distance.list;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Enumeration;

import weka.core.FastVector;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.Relation;

/**
 * Computes the distance (1-similarity) of two list of values from the synonyms
 * matrix.
 */
public class ListDistSynonyms extends ListDist
{
	/**
	 * Stays null until setOptions reads the file.
	 */
	EMatrix	synonyms;
	protected String fileSynonymsMatrix = "";

	@Override
	public double listDistance(Relation rel, String[] s1, String[] s2)
			throws RelException
	{
		// Callers must go through the whole-string overload below.
		throw new RelException("This method is empty in ListDistSynonyms");
	}

	@Override
	public double listDistance(Relation rel, String list1, String list2)
			throws RelException
	{
		// An entry of 0.8 gives a distance of 0.2.
		return 1 - synonyms.getElement(list1, list2);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setOptions(String[] options)
			throws Exception
	{
		fileSynonymsMatrix = Utils.getOption('S', options);

		if (fileSynonymsMatrix.length() == 0)
			throw new Exception("Matrix with synonyms not specified.");
		
		// read synonyms matrix
		BufferedReader r = new BufferedReader(new FileReader(fileSynonymsMatrix));
		try { synonyms = new EMatrix(r); } finally { r.close(); }
		// Symmetry makes the result the same whichever list is passed first.
		if (!synonyms.isSymmetric())
			throw new Exception("Matrix with synonyms is not symmetric.");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String[] getOptions()
	{
		// -S is always emitted, with an empty path if none was set.
		String[] newOptions = new String[2];

		newOptions[0] = "-S";
		newOptions[1] = fileSynonymsMatrix;

		return newOptions;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Enumeration listOptions()
	{
		FastVector fv = new FastVector(1);

		fv.addElement(new Option("\tFile with synonyms matrix.", "S", 1,
				"-S '<file_name>'"));

		return fv.elements();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		StringBuffer text = new StringBuffer(super.toString());

		if (fileSynonymsMatrix.length() != 0)
			text.append("Synonyms matrix: \"" + fileSynonymsMatrix + "\"\n");

		return text.toString();
	}

}
