package weka.rl.metrics;

import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.RelUtils;
import weka.rl.core.Relation;
import weka.rl.core.SideInfoManager;

/**
 * Class for learning a distance metric based upon stochastic nearest neighbor
 * assignments.
 */
public class NCA extends MCML {

	/**
	 * Upper bound on conjugate-gradient iterations in learn().
	 */
	protected static final int MAX_COUNT = 100;
	/**
	 * The optimizer works on these non-squared weights; the relation only ever receives their
	 * squared form.
	 */
	protected EMatrix weigthsNonSquared;

	/**
	 * Method that initiates the learning process of distance metric.
	 * 
	 * @param relation
	 *            relation.
	 * @throws Exception
	 */
	@Override
	protected void init(Relation relation) throws Exception {

		super.init(relation);

		weigthsNonSquared = (EMatrix) weights.clone();

	}

	public void setWeightsToRel(EMatrix w, boolean squared) throws Exception {

		// Squaring (element-wise for diagonal, w^T w for full) keeps the metric the relation uses
		// non-negative whatever sign w takes.
		if (squared) {
			weigthsNonSquared = (EMatrix) w.clone();

			// the relation gets the squared weights
			if (method == 1) // diagonal
				setWeightsToRel(w.pow2());
			else if (method == 2) // full
				setWeightsToRel((w.transpose()).multiply(w));

		} else
			setWeightsToRel(w);
	}

	/**
	 * Returns the value of objective function, multiplied by -1 (In NCA
	 * remember that we try to maximize (this equivalent to minimize the
	 * negative).
	 * 
	 * @param w
	 * @return -objective
	 * @throws Exception
	 */
	@Override
	protected double function(EMatrix w) throws Exception {

		setWeightsToRel(w, true);

		preCompute();

		double sum = 0;
		for (int i = 0; i < numInst; i++) {
			double pVal = p(i);
			// A zero p(i) is skipped, since log(0) would make the objective infinite.
			if (pVal != 0)
				sum += Math.log(pVal);
		}
		return -sum; // minimizing -objective is the same as maximizing
						// objective
	}

	/**
	 * This method returns the gradient of the distance metric.
	 * 
	 * @return The gradient of distance metric.
	 * @throws Exception
	 */
	@Override
	public EMatrix gradient() throws Exception {

		int numInst = rel.numInstances(); // number of instances
		int N = gradient.numRows(); // dimensionality of the gradient vector

		Instance ii = null, ik = null, ij = null; // ii and ij are instance i and
													// j

		EMatrix tempGradient = null;

		if (method == 1) { // diagonal
			tempGradient = new EMatrix(gradient.numRows(), 1);
			for (int attrIndex = 0; attrIndex < N; attrIndex++) { // gradient_k,
																	// k \in N
				int attrIndexConv = getAttributeOffset(attrIndex); // convert
																	// attributeIndex
																	// to use
																	// attributeOffset

				for (int i = 0; i < numInst; i++) {
					double pVal = p(i);

					ii = rel.instance(i);

					for (int j = 0; j < numInst; j++) {
						ij = rel.instance(j);
						double diff = Math.pow(relDist.difference(rel,
								attrIndexConv, ii, ij), 2);

						// The first term runs over all j; the second is subtracted only for
						// same-class pairs (p0 == 1) and is normalized by p(i).
						tempGradient.addElement(attrIndex, 0, diff * p[i][j]);
						if (p0[i][j] == 1 && pVal != 0)
							tempGradient.addElement(attrIndex, 0, -diff
									* p[i][j] / pVal);

					}
				}
			}
		} else if (method == 2) { // matrix
			tempGradient = new EMatrix(gradient.numRows(),
					gradient.numColumns());
			for (int attrIndex1 = 0; attrIndex1 < N; attrIndex1++) {
				int attrIndexConv1 = getAttributeOffset(attrIndex1);
				for (int attrIndex2 = 0; attrIndex2 < N; attrIndex2++) {
					int attrIndexConv2 = getAttributeOffset(attrIndex2);

					for (int i = 0; i < numInst; i++) {
						double pVal = p(i);

						ii = rel.instance(i);
						for (int j = 0; j < numInst; j++) {
							ij = rel.instance(j);

							double diff = relDist.difference(rel,
									attrIndexConv1, ii, ij)
									* relDist.difference(rel, attrIndexConv2,
											ii, ij);
							tempGradient.addElement(attrIndex1, attrIndex2,
									diff * p[i][j]);

							if (p0[i][j] == 1 && pVal != 0)

							{
								tempGradient.addElement(attrIndex1, attrIndex2,
										-diff * p[i][j]
												/ pVal);
							}
						}
					}
				}
			}
		} else {
			throw new Exception("Method not implemented.");
		}

		/*
		 * The weights are stored non-squared, so the chain rule factor
		 * -2 * w is applied here: element-wise to the diagonal, and as the
		 * product -2 * W * gradient to the full matrix, whose metric is W'W.
		 */
		if (method == 2)
			tempGradient = weigthsNonSquared.multiply(tempGradient).multiplyByScalar(-2);
		else
		for (int i = 0; i < tempGradient.numRows(); i++)
			for (int j = 0; j < tempGradient.numColumns(); j++) {
				tempGradient.setElement(i, j, -tempGradient.getElement(i, j)
						* weigthsNonSquared.getElement(i, j) * 2);

			}

		gradient = tempGradient;

		return gradient;
	}

	protected double p(int i) throws Exception {

		double sum = 0;
		for (int j = 0; j < numInst; j++) {

			// Probability mass that i gives to instances marked in p0.
			if (p0[i][j] == 1)
				sum += p[i][j];

		}
		return sum;
	}

	/**
	 * Learns the distance metric using given relation.
	 * 
	 * @param relation
	 *            training data
	 * @param _sim
	 *            side-information manager
	 * @throws Exception
	 */
	@Override
	public void learn(Relation relation, SideInfoManager _sim)
			throws Exception {

		sim = _sim;

		init(relation);

		if (debug) {
			System.err.println("\tInitial weights:\n");
			RelUtils.printMatrix(weights.transpose());
		}

		double obj_first = 0, obj_previous = 0;
		EMatrix Wprevious = null;

		FastVector steps = new FastVector();
		EMatrix direction = null; // the previous search direction

		EMatrix w = (EMatrix) weights.clone();
		// Kept only for the final improvement report.
		obj_first = function(w);
		this.error = Double.MAX_VALUE;

		numIter = 0;

		// Stops when the relative change in the objective drops to 1e-4 or below, or after
		// MAX_COUNT iterations.
		while (Utils.gr(this.error, TOLERANCE) && numIter < NCA.MAX_COUNT) {

			double obj_initial = this.function(w);
			// find step (descent direction)
			EMatrix step = this.step().multiplyByScalar(-1);
			// The raw step is stored for b; the combined step, the search direction, is carried on
			// in direction.
			steps.addElement(step);

			if (this.numIter > 0) {
				// use conjugate gradients
				EMatrix prevStep = (EMatrix) steps
						.elementAt(this.numIter - 1);
				// b = (s - s_prev) . s / (s_prev . s_prev).
				double b = step
						.transpose()
						.substract(prevStep.transpose())
						.multiply(step)
						.getElement(0,
								0)
						/ prevStep.transpose().multiply(prevStep)
								.getElement(0, 0);

				b = Math.max(0, b); // ensure step is always in direction
									// of
									// descent

				step = step.add(direction
						.multiplyByScalar(b));
			}
			direction = step;

			// use decaying learning rate lambda
			double lambda = 10;
			EMatrix Wtemp = w.add(step
					.multiplyByScalar(lambda));

			double obj = function(Wtemp); // NCA
			// Lambda is halved until the objective is finite; a NaN or infinite value at every
			// scale keeps this loop running.
			while (Double.isNaN(obj) || Double.isInfinite(obj)) {
				lambda = lambda / REDUCTION;
				Wtemp = w.add(step
						.multiplyByScalar(lambda));
				obj = function(Wtemp);
			}

			if (debug) {
				System.err.println("\t(NOT Squared) Weights:");
				RelUtils.printMatrix(w.transpose());
				System.err.println("\t(Squared) Weights:");
				RelUtils.printMatrix(weights.transpose());
				System.err
						.println("\tObjective initial: " + obj_initial);
				System.err.println("\tStep:");
				RelUtils.printMatrix(step.transpose());
				System.err.println("\t(NOT Squared) Wtemp:");
				RelUtils.printMatrix(Wtemp.transpose());
				System.err.println("\tObjective: " + obj);
			}

			// Setting obj_previous above obj forces at least one pass, so Wprevious is always
			// assigned.
			obj_previous = obj + 1.1;

			// Halves lambda while the objective keeps falling, e.g. 10 -> 5.0, 5 -> 4.0, 2.5 ->
			// 4.5 stops and keeps the point at lambda 5 with objective 4.0.
			while (obj < obj_previous) {

				obj_previous = obj;
				Wprevious = (EMatrix) Wtemp.clone();
				lambda = lambda / REDUCTION;
				// re-evaluate with new lambda
				Wtemp = w.add(step.multiplyByScalar(lambda));

				obj = function(Wtemp);
			}

			if (debug) {
				System.err.println("\tLambda: " + lambda);
				System.err.println("\tObjective after lambda search: "
						+ obj_previous);
				System.err.println("\t(NOT Squared) Wprevious:");
				RelUtils.printMatrix(Wprevious.transpose());
				System.err
						.println("\n-------------------");
			}
			// chosen step corresponds to obj_previous

			w = (EMatrix) Wprevious.clone();

			// Relative change of the objective; the value is not finite if obj_previous is zero.
			this.error = Math
					.abs((obj_previous - obj_initial) / obj_previous);

			this.numIter++;

		}

		if (debug)
			System.err.println("\tIterations: " + this.numIter + "\tError: "
					+ this.error);

		System.err.println(relDist.toSummaryString());

		System.err.println("(NOT Squared) Final weigths ("
				+ this.toSummaryString() + "):\n "
				+ RelUtils.matrixToString(w.transpose()));

		System.err.println("Error:"
				+ 100
				* Math.abs((obj_previous - obj_first)
						/ obj_first) + " " + this.numIter);
		System.err
				.println("\n--------------------------------------");

		// The last function() call evaluated a rejected candidate, so the relation is reset to the
		// chosen w.
		setWeightsToRel(w, true);

	}

}
