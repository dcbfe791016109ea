package weka.rl.classifiers.rules;

import weka.classifiers.rules.ZeroR;
import weka.core.Instances;
import weka.rl.classifiers.RelClassifier;
import weka.rl.classifiers.RelEvaluation;

/**
 * ZeroR that also implements RelClassifier, so main can run it through RelEvaluation;
 * toSummaryString gives the class name plus its options on one line.
 */
public class RelZeroR
	extends ZeroR
	implements RelClassifier 
{
    
    /**
     * ZeroR copies its data into new Instances, which a Relation refuses, so it is given a plain
     * copy of the rows
     *
     * @param instances the training data
     * @throws Exception if the classifier can't be built
     */
    public void buildClassifier(Instances instances) throws Exception {
	Instances data = new Instances(instances, instances.numInstances());
	for (int i = 0; i < instances.numInstances(); i++)
	    data.add(instances.instance(i));
	super.buildClassifier(data);
    }
    
    /**
     * Returns the class name followed by the current non-empty options
     *
     * @return a one-line summary of this classifier
     */
	public String toSummaryString() {
	
	StringBuffer text = new StringBuffer();
	
	text.append(this.getClass().getName());
        
        String[] options = this.getOptions();
	
	for(int i = 0; i < options.length; i++){
	    
	    // Null and blank option slots are skipped so that padding entries add no extra spaces.
	    if(options[i] == null || options[i].trim().length() == 0)
		continue;
	    
	    text.append(" ").append(options[i]);
	}
	
	return text.toString();
    }
    
    /**
     * main method for testing this class
     *
     * @param args the command-line options
     */
    public static void main(String[] args) {
	
	try {
            
            System.out.println( RelEvaluation.evaluateModel(new RelZeroR(), args) );
            
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
