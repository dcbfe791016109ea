package weka.rl.metrics;

import java.util.Enumeration;

import weka.core.FastVector;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.core.EMatrix;

/**
 * NCA with regularization
 */
public class NCAReg extends NCA {

	/**
	 * Penalty weight, set by -lambda.
	 */
	protected double lam = 0.1;

	@Override
	protected double function(EMatrix w) throws Exception {
		double f = super.function(w);
		// The penalty is on the non-squared weights, the variables the optimizer moves.
		f += lam * w.fnorm(); // regularization
		return f;
	}

	@Override
	public EMatrix gradient() throws Exception {
		EMatrix g = super.gradient();
		// weigthsNonSquared holds the w from the last function() call, so function() must run
		// before gradient().
		gradient = g.add(weigthsNonSquared.multiplyByScalar(2 * lam)); // regularization
		return gradient;
	}

	/**
	 * Returns an enumeration describing the available options..
	 * 
	 * @return an enumeration of all the available options.
	 */
	@Override
	public Enumeration listOptions() {

		FastVector fv = new FastVector(1);
		Enumeration e = super.listOptions();

		while (e.hasMoreElements()) {
			Option o = (Option) e.nextElement();
			fv.addElement(o);
		}

		fv
				.addElement(new Option("\tThe lambda parameter.", "lambda", 1,
						"-lambda <num>"));

		return fv.elements();
	}

	/**
	 * Parses a given list of options.
	 * <p/>
	 * 
	 * Valid options are:
	 * <p/>
	 * 
	 * <pre>
	 * -lambda &lt;num&gt;
	 *  The lambda parameter.
	 * </pre>
	 * 
	 * plus the options of the superclass.
	 * 
	 * @param options
	 *            the list of options as an array of strings
	 * @throws Exception
	 *             if an option is not supported
	 */
	@Override
	public void setOptions(String[] options) throws Exception {
		// Read before super.setOptions, because getOption removes -lambda and the superclass then
		// never sees it.
		String lambdaString = Utils.getOption("lambda", options);
		if (lambdaString.length() != 0) {
			lam = (new Double(lambdaString)).doubleValue();
		}

		super.setOptions(options);

	}

	/**
	 * Gets the current settings of the classifier.
	 * 
	 * @return an array of strings suitable for passing to setOptions
	 */
	@Override
	public String[] getOptions() {

		String[] options = super.getOptions();
		int current;
		// Two extra slots for "-lambda" and its value.
		String[] newOptions = new String[options.length + 2];

		current = options.length;
		System.arraycopy(options, 0, newOptions, 0, options.length);

		newOptions[current++] = "-lambda";
		newOptions[current++] = "" + lam;

		while (current < newOptions.length) {
			newOptions[current++] = "";
		}

		return newOptions;
	}

}
