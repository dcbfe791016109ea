/*
 * Learns attribute weights for a relational distance from side information, computing the
 * objective and its gradient only over the instances indexed by the similarity matrix S, whose
 * indices sim maps to primary keys. function installs the candidate weights on the relation and
 * calls preCompute, which fills the squared distances d2, then Zi, then p. gradient reads d2 and
 * Zi as preCompute last left them and never recomputes them, so it needs a prior function call
 * with the same weights.
 */
package weka.rl.metrics;

import weka.core.Instance;
import weka.rl.core.EMatrix;
import weka.rl.core.Relation;
import weka.rl.core.distance.Symmetrizable;

/**
 * MCML with side-information incorporation, regularized by the sum (or trace)
 * of the weights.
 * 
 * Side-information is incorporated using the similarity matrix S.
 */
public class MCMLRegSI extends MCMLReg {

	/**
	 * Sizes the per-pair arrays to S.length, the number of side-information instances, rather than
	 * to the whole relation; p0 is left null and no method here reads it.
	 */
	@Override
	protected void init(Relation relation) throws Exception {

		super.init(relation);

		// initialize precompution storage memory and arrays

		// Initialize distance matrix
		boolean[][] S = sim.getSMatrix();

		d2 = new double[S.length][S.length];
		p = new double[S.length][S.length];
		p0 = null;
		Zi = new double[S.length];
	}

	// fills the squared distances, Zi and p for the side-information pairs
	@Override
	protected void preCompute() throws Exception {

		boolean[][] S = sim.getSMatrix();
		Instance ii = null;
		Instance ij = null;
		// A symmetric distance lets the loop fill only j >= i and mirror each value, about half
		// the distance calls; otherwise every ordered pair, diagonal included, is computed.
		if (relDist instanceof Symmetrizable) {
			double dist = 0;
			for (int i = 0; i < S.length; i++) {

				double pk1 = sim.getSLinkPKByIndex(i);
				ii = rel.getInstance(pk1);
				for (int j = i; j < S.length; j++) {
					ij = rel.getInstance(sim.getSLinkPKByIndex(j));
					dist = Math.pow(relDist.distance(ii, ij), 2); // instance
																	// distance
					d2[i][j] = dist;
					d2[j][i] = dist;
				}
			}
		} else {
			for (int i = 0; i < S.length; i++) {

				double pk1 = sim.getSLinkPKByIndex(i);
				ii = rel.getInstance(pk1);
				for (int j = 0; j < S.length; j++) {

					ij = rel.getInstance(sim.getSLinkPKByIndex(j));
					d2[i][j] = Math.pow(relDist.distance(ii, ij), 2); // instance
																		// distance
				}
			}
		}

		// precompute Zi
		for (int i = 0; i < S.length; i++) {
			// Z(i) reads d2, so this loop must follow the distance loops; a zero sum is replaced
			// by FUDGE because gradient divides by Zi[i].
			Zi[i] = Z(i);

			if (Zi[i] == 0)
				Zi[i] = FUDGE;

		}

		// p[i][j]
		for (int i = 0; i < S.length; i++) {
			for (int j = 0; j < S.length; j++) {
				p[i][j] = p(i, j);
			}
		}
	}

	// Return function value
	@Override
	protected double function(EMatrix w) throws Exception {

		boolean[][] S = sim.getSMatrix();
		setWeightsToRel(w);
		// Distances depend on the weights just set, so preCompute must run after setWeightsToRel
		// and before p is read.
		preCompute();

		double sum = 0;
		// Only pairs with j > i and S[i][j] true contribute, so each linked pair counts once
		// whatever S holds below the diagonal; a p of zero makes f infinite.
		for (int i = 0; i < S.length; i++) {
			for (int j = i + 1; j < S.length; j++) {
				if (i != j && S[i][j])
					sum += Math.log(p[i][j]);
			}
		}
		// Negated so the optimizer minimizes; a method other than 1 or 2 leaves f without any
		// penalty.
		double f = -sum; // minimizing

		// adding lambda correction
		if (method == 1) // diagonal
			f += lam * w.sum();
		else if (method == 2)
			f += lam * w.trace();

		return f;
	}

	// returns gradient vector
	@Override
	public EMatrix gradient() throws Exception {

		boolean[][] S = sim.getSMatrix();

		// N is the number of weight rows: method 1 builds an N x 1 column, method 2 a matrix of
		// the gradient's current shape.
		int N = gradient.numRows();

		EMatrix tempGradient = null;

		if (method == 1) // diagonal
		{
			tempGradient = new EMatrix(gradient.numRows(), 1);
			for (int attrIndex = 0; attrIndex < N; attrIndex++) {
				int attrIndexConv = getAttributeOffset(attrIndex);
				for (int i = 0; i < S.length; i++) // gradient_i
				{
					// dZi is computed once per i but added once for every linked partner j, so an
					// i with three links adds it three times.
					double dZi = derivativeOfZi(i, attrIndex) / Zi[i];
					for (int j = i + 1; j < S.length; j++) {
						if (i != j && S[i][j]) {
							double temp = Math.pow(relDist.difference(rel,
									attrIndexConv,
									rel.getInstance(sim.getSLinkPKByIndex(i)),
									rel.getInstance(sim.getSLinkPKByIndex(j))),
									2);
							tempGradient.addElement(attrIndex, 0, temp + dZi);
						}

					}
				}
			}
		} else if (method == 2) // matrix
		{
			tempGradient = new EMatrix(gradient.numRows(),
					gradient.numColumns());
			for (int attrIndex1 = 0; attrIndex1 < N; attrIndex1++) // gradient_k,
																	// k \in N
			{
				int attrIndexConv1 = getAttributeOffset(attrIndex1);
				// attrIndex2 starts at attrIndex1, so each unordered attribute pair is computed
				// once and written to both (a, b) and (b, a).
				for (int attrIndex2 = attrIndex1; attrIndex2 < N; attrIndex2++) // gradient_k,
																				// k
																				// \in
																				// N
				{
					int attrIndexConv2 = getAttributeOffset(attrIndex2);
					// Like method 1, over the linked pairs of S (p0 is not set here).
					for (int i = 0; i < S.length; i++) {
						Instance ii = rel.getInstance(sim.getSLinkPKByIndex(i));
						double dlogZi = derivativeOfZi(i, attrIndex1,
								attrIndex2)
								/ Zi[i];
						for (int j = i + 1; j < S.length; j++) {
							if (i != j && S[i][j]) {
								Instance ij = rel.getInstance(sim.getSLinkPKByIndex(j));
								double temp = relDist.difference(rel,
										attrIndexConv1, ii,
										ij)
										* relDist.difference(rel,
												attrIndexConv2,
												ii,
												ij);
								tempGradient.addElement(attrIndex1,
										attrIndex2, temp + dlogZi);
								// Skipped on the diagonal so that entry is not added twice.
								if (attrIndex2 != attrIndex1)
									tempGradient.addElement(attrIndex2,
											attrIndex1, temp + dlogZi);
							}
						}
					}
				}
			}
		}

		// adding penalization
		if (method == 1) // diagonal
		{
			// The derivative of lam times the weight sum is lam for every entry of the column.
			for (int i = 0; i < N; i++) {
				tempGradient.addElement(i, 0, lam);
			}
		} else if (method == 2) {
			// The derivative of lam times the trace touches only the diagonal, e.g. N = 2 adds lam
			// at (0,0) and (1,1).
			for (int i = 0; i < N; i++) {
				for (int j = 0; j < N; j++) {
					if (i == j) // diagonal
						tempGradient.addElement(i, j, lam);

				}
			}
		}

		// leave variables in order
		gradient = tempGradient;
		// When method is neither 1 nor 2, no branch runs and null is stored and returned.
		return gradient;
	}

	// Return p for particular i.
	protected double p(int i) throws Exception {

		// Sums the stored p[i][j] over the partners j that S links to i, using p from the last
		// preCompute.
		boolean[][] S = sim.getSMatrix();
		double sum = 0;
		for (int j = 0; j < S.length; j++) {
			if (S[i][j])
				sum += p[i][j];

		}

		return sum;
	}

	// Return Z_i
	@Override
	protected double Z(int i) throws Exception {

		boolean[][] S = sim.getSMatrix();
		double sum = 0;

		// Sums exp(-d2[i][k]) over every other S index, linked or not; e.g. d2[i] = {0, 1, 2} at i
		// = 0 gives e^-1 + e^-2, about 0.503.
		for (int k = 0; k < S.length; k++) {
			if (k != i)
				sum += Math.exp(-d2[i][k]);

		}

		return sum;
	}

	// return weights derivative of Zi !
	@Override
	protected double derivativeOfZi(int i, int attrIndex) throws Exception {

		boolean[][] S = sim.getSMatrix();
		double sum = 0;
		Instance ii = rel.getInstance(sim.getSLinkPKByIndex(i));
		for (int k = 0; k < S.length; k++) {
			if (k != i) {
				Instance ik = rel.getInstance(sim.getSLinkPKByIndex(k));
				sum += Math.exp(-d2[i][k])
						* derivativeOfSquaredDij(ii, ik, attrIndex);
			}
		}

		// Negated because the derivative of exp(-d) is -exp(-d) times the derivative of d.
		return -sum;
	}

	// weights derivative of Zi for a pair of attributes, over the instances of S
	@Override
	protected double derivativeOfZi(int i, int attrIndex1, int attrIndex2) throws Exception {

		boolean[][] S = sim.getSMatrix();
		double sum = 0;
		Instance ii = rel.getInstance(sim.getSLinkPKByIndex(i));
		// Same sum as the single-attribute form, with the squared-distance derivative taken for
		// the attribute pair.
		for (int k = 0; k < S.length; k++) {
			if (k != i) {
				Instance ik = rel.getInstance(sim.getSLinkPKByIndex(k));
				sum += Math.exp(-d2[i][k])
						* derivativeOfSquaredDij(ii, ik, attrIndex1, attrIndex2);
			}
		}

		return -sum;
	}

	/**
	 * The empty string means this metric adds no text where it is printed.
	 */
	@Override
	public String toString() {
		return "";
	}

}
