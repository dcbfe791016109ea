package weka.rl.classifiers;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import weka.classifiers.Classifier;
import weka.core.Option;
import weka.core.OptionHandler;
import weka.core.Utils;
import weka.rl.classifiers.rules.RelZeroR;
import weka.rl.core.RelException;
import weka.rl.core.RelUtils;

/**
 * Meta relational classifier that uses a single RelClassifier base classifier.
 */
public abstract class SingleRelClassifierEnhancer extends Classifier implements RelClassifier {

  /** 
	 * The base classifier to be used. 
	 */
  protected Classifier classifier = new RelZeroR();

  /**
   *  String describing default classifier. 
   */
  protected String defaultClassifierString() {
    
    // Used by setOptions when -W is absent and in the option listing. Keep it in step with the
    // RelZeroR that the field starts with.
    return "weka.rl.classifiers.rules.RelZeroR";
  }

  /**
   * Lists the command-line options for this classifier.
   * 
   * @return an enumeration over all possible options
   */
  public Enumeration listOptions() {

    Vector newVector = new Vector(3);

    Enumeration enu = super.listOptions();
    while (enu.hasMoreElements()) {
      newVector.addElement(enu.nextElement());
    }

    newVector.addElement(new Option(
    "\tFull name of base relational classifier.\n"
    +"\t(default: "+ 
      defaultClassifierString()+")",
    "W", 1, "-W \"classname options\""));

    // An option with an empty name and synopsis serves only as a heading. The base classifier's
    // own options are listed under it.
    newVector.addElement(new Option("",
    "", 0, "\nOptions specific to classifier "
     + classifier.getClass().getName() + ":"));

    enu = ((OptionHandler) classifier).listOptions();
    while (enu.hasMoreElements()) {
      newVector.addElement(enu.nextElement());
    }
    
    return newVector.elements();
  }
  
  /**
   * Parses a given list of options. 
   *
   * @param options the list of options as an array of strings
   * @exception Exception if an option is not supported
   */
  public void setOptions(String[] options) throws Exception {
    // Retrieve rel classifier name
    String classifierName = Utils.getOption('W', options);
    // clean up options of backslashes before quotes		
    classifierName =  RelUtils.removeQuotes(classifierName);
    classifierName = Utils.unbackQuoteChars(classifierName);
    // An absent or empty -W does not keep the current base classifier. A fresh default instance
    // replaces it, and any options set on the old one are lost.
    if (classifierName.length() > 0) {
    	// The spec is split into a class name under "name" and its option array under "options".
    	HashMap hm =  RelUtils.nameOptions(classifierName);
      setClassifier(Classifier.forName(
				   (String) hm.get("name"),
				   (String[]) hm.get("options")));
    } else {
      setClassifier(Classifier.forName(defaultClassifierString(), new String[0]));
    }
    // Runs after Utils.getOption has consumed -W, so the superclass sees only the remaining
    // options.
    super.setOptions(options);
  }

  /**
   * Gets the current settings of the classifier.
   *
   * @return an array of strings suitable for passing to setOptions
   */
  public String [] getOptions() {
    
    String[] superOptions = super.getOptions();
    String[] classifierOptions = ((OptionHandler) classifier).getOptions();
    // Two extra slots: the -W flag, and one string holding the class name with all its options.
    String[] options = new String[superOptions.length + 2];

    System.arraycopy(superOptions, 0, options, 0, superOptions.length);
    int current = superOptions.length;
    options[current++] = "-W";
    // The value is the class name and a space, then the non-empty options joined by single spaces.
    // For options {"-K", "3"} it reads "<class> -K 3".
    options[current] = classifier.getClass().getName() + " ";
    for (int j = 0; j < classifierOptions.length; j++) {
      if (classifierOptions[j].length() != 0) {
	options[current] += classifierOptions[j];
	if (j != classifierOptions.length - 1) {
	  options[current] += " ";
	}
      }
    }
    // Quoted and backquoted so the whole spec travels as one option. setOptions strips the quotes
    // and undoes the escapes.
    options[current] = "\"" + Utils.backQuoteChars(options[current]) + "\"";
    return options;
  }

  /**
   * Set the base rel classifier. 
   *
   * @param newClassifier the Classifier to use.
   * @throws RelException if the new classifier is not a RelClassifier
   */
  public void setClassifier(Classifier newClassifier) throws RelException {

    // A Classifier that is not a RelClassifier is rejected, and the current base classifier stays
    // in place.
    if (newClassifier instanceof RelClassifier)
    	this.classifier = newClassifier;
    else
    	throw new RelException("The new classifer is not a RelClassifier");
  }

  /**
   * Get the base classifier used as the classifier
   *
   * @return the classifier used as the classifier
   */
  public Classifier getClassifier() {

    return classifier;
  }
  
  /**
   * Returns the classifier specification as a string.
   * @return the classifier specification as a string
   */
  protected String getClassifierSpec() {
    
    Classifier c = getClassifier();
    return c.getClass().getName() + " "
      + Utils.joinOptions(((OptionHandler)c).getOptions());
  }

  /**
   * Returns a short summary string for this classifier
   * @return a summary description of the classifier
   */
  public String toSummaryString() {
    StringBuffer text = new StringBuffer();

    text.append(this.getClass().getName());
    // get this classifier's options
    String [] options = this.getOptions();
    // Null and blank entries are skipped, because subclasses pad their option arrays with empty
    // strings.
    for (int i=0; i<options.length; i++) {
      if (options[i]!=null && options[i].trim().length()!=0) {
				text.append(" ");
				text.append(options[i]);			
			}
		}	
    return text.toString();
  }
  
  public String toString() {

    return "Meta relational classifiers that use a single base learner.\n"
      + getClassifier().getClass().getName() + "\n";
  }
}
