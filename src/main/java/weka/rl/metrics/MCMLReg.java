package weka.rl.metrics;

import java.util.Enumeration;

import weka.core.FastVector;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.core.EMatrix;

/**
 * MCML with a regularization term: the sum of the weights (diagonal) or
 * the trace of the weight matrix (full).
 */
public class MCMLReg extends MCML{
    
    /**
     * lambda (weight of the regularization term)
     */
    protected double lam = 0.1;
    
    /**
     * The objective becomes negative log-probability plus lam times the weight sum (method 1) or
     * the trace (method 2). Larger lam pushes the weights smaller.
     */
    protected double function(EMatrix weights) throws Exception {
        double f = super.function(weights);         // negative log-probabilities
        if (method == 1)
            f += lam * weights.sum();
        else if (method == 2)
            f += lam * weights.trace();
        return f;
    }
    
    public EMatrix gradient() throws Exception {
        EMatrix g = super.gradient();
        int N = g.numRows();
        // The derivative of lam * sum(w) is lam for every entry.
        if (method == 1) {
            for (int i = 0; i < N; i++)
                g.addElement(i,0,lam);
        } else if (method == 2) {
            // The derivative of lam * trace(W) is lam on the diagonal only, so off-diagonal
            // entries are left unchanged.
            for (int i = 0; i < N; i++)
                for (int j = 0; j < N; j++)
                    if (i == j)
                        g.addElement(i,j,lam);
        }
        gradient = g;
        return gradient;
    }
    
    /**
     * Returns an enumeration describing the available options.
     *
     * @return an enumeration of all the available options.
     */
    public Enumeration listOptions() {
        
        // The 3 is only an initial capacity; the list grows to hold every superclass option plus
        // -lambda.
        FastVector fv = new FastVector(3);
        Enumeration e = super.listOptions();
        while (e.hasMoreElements()) {
            Option o = (Option)e.nextElement();
            fv.addElement(o);
        }
        fv.addElement(new Option("\tThe lambda parameter.",
        "lambda", 1, "-lambda <num>"));
        return fv.elements();
    }

    /**
     * Parses a given list of options. <p/>
     *
     * Valid options are those of the superclass and: <p/>
     *
     * <pre> -lambda &lt;num&gt;
     *  The lambda parameter.</pre>
     *
     * @param options the list of options as an array of strings
     * @throws Exception if an option is not supported
     */
    public void setOptions(String[] options) throws Exception {
        
        // Utils.getOption removes -lambda and its value from options. That must happen before
        // super.setOptions sees the array. An empty result keeps the current lam (0.1 by default).
        String lambdaString = Utils.getOption("lambda", options);
        if (lambdaString.length() != 0)
            lam = Double.parseDouble(lambdaString);
        super.setOptions(options);
    }
    
    /**
     * Gets the current settings of the scheme.
     *
     * @return an array of strings suitable for passing to setOptions
     */
    public String[] getOptions() {
        String[] options = super.getOptions();
        // Exactly two slots are added, for -lambda and its value, so the padding loop below never
        // runs.
        String[] newOptions = new String[options.length + 2];
        int current = options.length;
        System.arraycopy(options, 0, newOptions, 0, options.length);
        newOptions[current++] = "-lambda";
        newOptions[current++] = "" + lam;
        while (current < newOptions.length)
            newOptions[current++] = "";
        return newOptions;
    }
}
