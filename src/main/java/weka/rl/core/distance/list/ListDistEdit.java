/*
 * Computes a weighted edit distance between two lists of symbols: replacing one symbol by another
 * costs the entry of a distance matrix looked up by the two symbol strings, and every inserted or
 * deleted symbol costs gapOpenPenalty. The distance matrix is either read directly or derived from
 * a similarity matrix by computeDistMatrix, according to similarityMethod. listDistance fills
 * editMtx through editTableComputationDist and, when normalize is set, walks it back with
 * traceBackEditTableDist to count the alignment steps. A matrix must be supplied through a matrix
 * constructor or setOptions before listDistance, because every table cell reads distMatrix.
 */
package weka.rl.core.distance.list;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.Reader;
import java.util.Enumeration;

import weka.core.FastVector;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.Relation;

/**
 * This is like ListDistEditSimple, but it considers the cost of replacing an
 * action with another.<br>
 * <br>
 * A note on normalization.<br>
 * A similarity matrix is converted to a distance matrix. With
 * SIMILARITY_NORMALIZE the similarity is normalized with the minimal and the
 * maximal similarity found in the similarity matrix, and scaled to interval
 * [-1, 1]
 * 
 * (max-current)/(max-min); new_max = 1; new_min = -1 dist = (dist - 0.5)*2
 * 
 * Or, the normalization could be done by the number of elementary operations.
 */
public class ListDistEdit extends ListDistEditSimple
{
	/**
	 * Set only when costs come from a similarity matrix; it is kept for isSimMatrixDefined and for
	 * printing.
	 */
	protected EMatrix	simMatrix;
	/**
	 * Replacement costs read by both the table computation and the traceback, indexed by symbol
	 * strings.
	 */
	protected EMatrix	distMatrix;
	/**
	 * An empty path means no file was given, and getOptions and toString then leave it out.
	 */
	protected String	fileSimMatrix			= "";
	protected String	fileDistMatrix			= "";
	/**
	 * Added once per inserted or deleted symbol, so a run of k gaps costs k times this value.
	 */
	protected int		gapOpenPenalty			= 1;
	public static final int SIMILARITY_NORMALIZE = 1;
	public static final int SIMILARITY_INVERSE = 2;
	public static final int SIMILARITY_INVERSE_POSITIVE = 3;
	
	/**
	 * Read by computeDistMatrix, so it must be set before a similarity matrix is converted.
	 */
	protected int similarityMethod = SIMILARITY_NORMALIZE;
	/**
	 * true if normalization by the number of elementary operations should be done
	 */
	protected boolean normalize = true;
	
	public ListDistEdit()
	{
	}

	/**
	 * Field initializers run before this body, so a similarity matrix given here is always
	 * converted with SIMILARITY_NORMALIZE, and normalize stays true.
	 */
	public ListDistEdit(Reader r, boolean isDistMatrix)
			throws Exception
	{
		if (isDistMatrix)
			distMatrix = new EMatrix(r);
		else
		{
			simMatrix = new EMatrix(r);
			computeDistMatrix();
		}
	}

	public ListDistEdit(EMatrix eMatrix, boolean isDistMatrix)
			throws Exception
	{
		if (isDistMatrix)
			distMatrix = eMatrix;
		else
		{
			simMatrix = eMatrix;
			computeDistMatrix();
		}
	}

	@Override
	public double listDistance(Relation rel, String[] s1, String[] s2)
			throws RelException
	{
		// Two empty lists count as identical; if only one is empty the result is 1 without reading
		// the matrix, whether or not normalize is set.
		if (s1.length == 0 && s2.length == 0)
			return 0.;
		if (s1.length == 0 || s2.length == 0)
			return 1;

		editTableComputationDist(rel, s1, s2);

		if (normalize)
		{
			FastVector fv1 = new FastVector(), fv2 = new FastVector();
			traceBackEditTableDist(s1, s2, fv1, fv2);
			// Each alignment step adds one entry to fv1, so fv1.size() is the alignment length, at
			// least the longer list's length and never zero here. Dividing the total cost by it
			// gives the mean cost per step, and (x + 1) / 2 maps [-1, 1] onto [0, 1]; for example
			// a cost of -3 over 4 steps gives -0.75, then 0.125.
			return ((editMtx[s1.length][s2.length] / fv1.size()) + 1)/ 2;
		}
		else
			return editMtx[s1.length][s2.length];
	}

	public boolean isSimMatrixDefined()
	{
		return simMatrix != null;
	}

	public boolean isDistMatrixDefined()
	{
		return distMatrix != null;
	}

	protected void computeDistMatrix()
			throws Exception
	{
		// When a distance matrix was loaded directly there is nothing to convert.
		if (simMatrix == null)
			return;

		// Starting at the opposite extremes lets the first element read replace both bounds.
		double maxSimMatrix = -Double.MAX_VALUE, minSimMatrix = Double.MAX_VALUE;

		try
		{
			// distMatrix starts from a clone and each element is overwritten below, while min and
			// max are read from simMatrix.
			distMatrix = (EMatrix) simMatrix.clone();
		}
		catch (CloneNotSupportedException ex)
		{
		}

		for (int i = 0; i < simMatrix.numRows(); i++)
			for (int j = 0; j < simMatrix.numColumns(); j++)
			{
				if (maxSimMatrix < simMatrix.getElement(i, j))
					maxSimMatrix = simMatrix.getElement(i, j);
				if (minSimMatrix > simMatrix.getElement(i, j))
					minSimMatrix = simMatrix.getElement(i, j);
			}

		switch (similarityMethod)
		{
			case SIMILARITY_NORMALIZE:
				for (int i = 0; i < distMatrix.numRows(); i++)
					for (int j = 0; j < distMatrix.numColumns(); j++)
					{
						double dist = distMatrix.getElement(i, j);
						// Example with min -2 and max 4: similarity 4 gives 0 then -1, similarity
						// 1 gives 0.5 then 0, similarity -2 gives 1 then 1, so the most similar
						// pairs get the lowest, negative cost.
						dist = (-dist + maxSimMatrix)
								/ (-minSimMatrix + maxSimMatrix);
						// normalize to [-1, 1]
						dist = (dist - 0.5) * 2;
						distMatrix.setElement(i, j, dist);
					}
				break;
			case SIMILARITY_INVERSE:
				for (int i = 0; i < distMatrix.numRows(); i++)
					for (int j = 0; j < distMatrix.numColumns(); j++)
					{
						double dist = distMatrix.getElement(i, j);
						// Plain negation without rescaling: a similarity of 3 becomes a cost of
						// -3.
						distMatrix.setElement(i, j, -dist);
					}
				
				break;
			case SIMILARITY_INVERSE_POSITIVE:
				for (int i = 0; i < distMatrix.numRows(); i++)
					for (int j = 0; j < distMatrix.numColumns(); j++)
					{
						double dist = distMatrix.getElement(i, j);
						// Shifting by the maximum makes every cost zero or more: with max 4,
						// similarity 1 costs 3 and similarity 4 costs 0.
						distMatrix.setElement(i, j, -dist + maxSimMatrix);
					}

				break;
			// Any other method value leaves distMatrix holding the cloned similarity values.
			default:
				break;
		}
	}

	/**
	 * Computes the edit distance table with a distance matrix. When computing,
	 * one must take care about the distance of matching symbol with itself.
	 * 
	 * @param rel
	 *            A bag of lists of values
	 * @param s1
	 *            The symbols of the first sequence
	 * @param s2
	 *            The symbols of the second sequence
	 * @throws RelException
	 */
	@Override
	protected void editTableComputationDist(Relation rel, String[] s1, String[] s2)
			throws RelException
	{
		// create and initialize edit matrix
		int s1Size = s1.length;
		int s2Size = s2.length;
		editMtx = new double[s1Size + 1][s2Size + 1];
		editMtx[0][0] = 0;
		// Column 0 and row 0 hold the cost of aligning a prefix against nothing, that is i or j
		// gaps.
		for (int i = 1; i < s1Size + 1; i++)
			editMtx[i][0] = editMtx[i - 1][0] + gapOpenPenalty;
		for (int j = 1; j < s2Size + 1; j++)
			editMtx[0][j] = editMtx[0][j - 1] + gapOpenPenalty;

		// computing min distances
		for (int i = 1; i < s1Size + 1; i++)
			for (int j = 1; j < s2Size + 1; j++)
			{
				// Each cell takes the cheapest of replacing (diagonal), inserting s2[j-1] (left)
				// or deleting s1[i-1] (up); with negative replacement costs the values can fall
				// below zero along the diagonal.
				double replace = distMatrix.getElement(s1[i - 1], s2[j - 1]);

				// Utils.sm is used so that precision is taken into account
				double min = Double.MAX_VALUE;

				// Candidates are tried diagonal first, and a later one replaces min only when it
				// is smaller beyond the tolerance, so ties keep the replacement.
				if (Utils.sm(editMtx[i - 1][j - 1] + replace, min))
					min = editMtx[i - 1][j - 1] + replace;
				if (Utils.sm(editMtx[i][j - 1] + gapOpenPenalty, min))
					min = editMtx[i][j - 1] + gapOpenPenalty;
				if (Utils.sm(editMtx[i - 1][j] + gapOpenPenalty, min))
					min = editMtx[i - 1][j] + gapOpenPenalty;
				editMtx[i][j] = min;
			}
	}

	/**
	 * Backtraces the edit table with a distance matrix
	 * 
	 * @param s1
	 *            The first list of values
	 * @param s2
	 *            The second list of values
	 * @param editedList1
	 *            The FastVector that will contain the edited elements of s1
	 * @param editedList2
	 *            The FastVector that will contain the edited elements of s2
	 * @throws RelException
	 *             if the edit table has not been computed
	 */
	@Override
	protected void traceBackEditTableDist(String[] s1, String[] s2,
			FastVector editedList1, FastVector editedList2)
			throws RelException
	{
		if (editMtx == null)
			throw new RelException("Edit distance tablehas not been initialized");

		int list1Length = s1.length;
		int list2Length = s2.length;

		int i = list1Length;
		int j = list2Length;
		// Walks from the bottom-right cell to (0,0), adding one pair per step to both vectors, so
		// both grow by the same count and hold the alignment in reverse order, with "-" marking a
		// gap.
		while (i >= 0 && j >= 0)
		{
			// On the border only gaps remain: row 0 consumes the rest of s2, column 0 the rest of
			// s1, and reaching (0,0) ends the loop.
			if (i <= 0 || j <= 0)
			{
				if (i == 0 && j > 0)
				{
					editedList1.addElement("-");
					editedList2.addElement(s2[j - 1]);
					j--;
				}
				else
				{
					if (i > 0 && j == 0)
					{
						editedList1.addElement(s1[i - 1]);
						editedList2.addElement("-");
						i--;
					}
					else
						break;
				}
			}
			else
			{
				double replace = distMatrix.getElement(s1[i - 1], s2[j - 1]);
				// The same tolerance as the forward pass decides which neighbour produced this
				// cell; the diagonal is checked first, then the left cell, then the upper one, so
				// among equal-cost alignments replacements are preferred.
				if (Utils.eq(editMtx[i][j], editMtx[i - 1][j - 1] + replace))
				{
					editedList1.addElement(s1[i - 1]);
					editedList2.addElement(s2[j - 1]);

					i--;
					j--;
				}
				else if (Utils.eq(editMtx[i][j], editMtx[i][j - 1]
						+ gapOpenPenalty))
				{
					editedList1.addElement("-");
					editedList2.addElement(s2[j - 1]);

					j--;
				}
				else if (Utils.eq(editMtx[i][j], editMtx[i - 1][j]
						+ gapOpenPenalty))
				{
					editedList1.addElement(s1[i - 1]);
					editedList2.addElement("-");

					i--;
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setOptions(String[] options)
			throws Exception
	{
		// Utils.getOption returns an empty string for each option that is absent.
		String gapString = Utils.getOption('G', options);
		String methodString = Utils.getOption('M', options);
		fileSimMatrix = Utils.getOption('S', options);
		fileDistMatrix = Utils.getOption('D', options);
		// -N is a flag, so leaving it out turns normalization off even though the field starts as
		// true.
		normalize = Utils.getFlag('N', options);

		// Exactly one matrix source is accepted; none or both is rejected.
		if (fileSimMatrix.length() == 0 && fileDistMatrix.length() == 0)
			throw new Exception("Similarity or distance matrix not specified.");

		if (fileSimMatrix.length() != 0 && fileDistMatrix.length() != 0)
			throw new Exception("Similarity and distance matrix specified at the same time.");

		// Parsed before the similarity matrix is read, because the computeDistMatrix call at the
		// end depends on it.
		if (methodString.length() != 0)
			similarityMethod = Integer.parseInt(methodString);

		BufferedReader r;
		if (fileDistMatrix.length() != 0)
		{
			r = new BufferedReader(new FileReader(fileDistMatrix));
			try { distMatrix = new EMatrix(r); } finally { r.close(); }
		}

		// Only editTableComputationDist reads the penalty, so its place relative to matrix loading
		// does not matter.
		if (gapString.length() != 0)
			gapOpenPenalty = Integer.parseInt(gapString);

		if (fileSimMatrix.length() != 0)
		{
			r = new BufferedReader(new FileReader(fileSimMatrix));
			try { simMatrix = new EMatrix(r); } finally { r.close(); }
			computeDistMatrix();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String[] getOptions()
	{
		// Nine fixed slots; unused ones hold empty strings, and slot 8 stays null when normalize
		// is off, which toSummaryString skips.
		String[] newOptions = new String[9];

		newOptions[0] = fileSimMatrix.length() != 0 ? "-S" : "";
		newOptions[1] = fileSimMatrix;
		newOptions[2] = fileDistMatrix.length() != 0 ? "-D" : "";
		newOptions[3] = fileDistMatrix;
		newOptions[4] = "-M";
		newOptions[5] = "" + similarityMethod;
		newOptions[6] = "-G";
		newOptions[7] = "" + gapOpenPenalty;
		if (normalize)
			newOptions[8] = "-N";

		return newOptions;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Enumeration listOptions()
	{
		FastVector fv = new FastVector(3);

		fv.addElement(new Option("\tFile with similarity matrix.", "S", 1,
				"-S '<file_name>'"));
		fv.addElement(new Option("\tFile with distance matrix.", "D", 1,
				"-D '<file_name>'"));
		fv.addElement(new Option("\tGap-open penalty (default -1).", "G", 1,
				"-G <num>"));
		fv.addElement(new Option("\tMethod for obtaining the distance matrix from similarity matrix (default: SIMILARITY_NORMALIZE).", "M", 1,
				"-M <num>"));
		fv.addElement(new Option("\tNormalization by the number of elementary operations.", "N", 0,
		"-N"));

		return fv.elements();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		// Adds the settings after the name line produced by the parent.
		StringBuffer text = new StringBuffer(super.toString());

		if (fileSimMatrix.length() != 0)
			text.append("Similarity matrix: \"" + fileSimMatrix + "\"\n");
		if (fileDistMatrix.length() != 0)
			text.append("Distance matrix: \"" + fileDistMatrix + "\"\n");
		text.append("Method: " + similarityMethod + "\n");
		text.append("Gap-open penalty: " + gapOpenPenalty + "\n");
		text.append("Normalization by the number of elementary operations: "
				+ normalize + "\n");

		return text.toString();
	}

	/**
	 * Demonstration on two fixed strings split per character; args must contain -S or -D,
	 * otherwise setOptions throws and the stack trace is printed, and -v also prints the edit,
	 * distance and similarity matrices.
	 */
	public static void main(String[] args)
	{
		try
		{
			boolean verbose = Utils.getFlag('v', args);
			String list1 = "STAKPPPGVC?PRLCSSD";
			String list2 = "STAKPGGVCPRLCSSD";

			String[] s1, s2;
			if ((list1.indexOf(",") != -1) || (list2.indexOf(",") != -1))
			{
				s1 = list1.split(",");
				s2 = list2.split(",");
			}
			else
			{
				s1 = list1.split("");
				s2 = list2.split("");
			}

			FastVector fv1 = new FastVector();
			FastVector fv2 = new FastVector();

			ListDistEdit listDistEdit = new ListDistEdit();

			listDistEdit.setOptions(args);
			System.err.println(listDistEdit);
			System.err.println("\nlist1: " + list1);
			System.err.println("list2: " + list2 + "\n");
			System.err.println("Distance: "
					+ listDistEdit.listDistance(null, s1, s2));

			// Reuses the editMtx left by the listDistance call above; printing the vectors
			// backwards restores left-to-right order.
			listDistEdit.traceBackEditTableDist(s1, s2, fv1, fv2);
			System.err.print("s1: ");
			for (int i = fv1.size() - 1; i >= 0; i--)
				System.err.print(fv1.elementAt(i));
			System.err.print("\ns2: ");
			for (int i = fv2.size() - 1; i >= 0; i--)
				System.err.print(fv2.elementAt(i));
			System.err.println();

			if (verbose)
			{
				System.err.print("\nThe edit matrix:\n");
				EMatrix editM = new EMatrix(listDistEdit.editMtx);
				System.err.println(editM.toString());
				System.err.print("The distance matrix:\n");
				System.err.println(listDistEdit.distMatrix.toString());

				if (listDistEdit.isSimMatrixDefined())
				{
					System.err.print("The similarity matrix:\n");
					System.err.println(listDistEdit.simMatrix.toString());
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
