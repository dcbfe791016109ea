/*
 * Adds attribute selection between the proximity transform and training. buildClassifier builds
 * the same distance-to-representative table as the parent, drops rows with a missing class, lets
 * the configured evaluator and search choose columns, reduces the table to them and trains the
 * wrapped classifier. distributionForInstance computes only the distances the selection kept, in
 * the order selectedAttributes lists them, and passes that row to the classifier. setOptions must
 * supply both an evaluator and a search, and the selector keeps its choice from the last build for
 * prediction.
 */
package weka.rl.classifiers.meta;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Random;
import java.util.Vector;

import weka.attributeSelection.ASEvaluation;
import weka.attributeSelection.ASSearch;
import weka.attributeSelection.AttributeSelection;
import weka.classifiers.Classifier;
import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.Option;
import weka.core.OptionHandler;
import weka.core.Utils;
import weka.rl.classifiers.RelEvaluation;
import weka.rl.core.RelException;
import weka.rl.core.RelSchema;
import weka.rl.core.RelUtils;
import weka.rl.core.Relation;
import weka.rl.core.distance.RelDistance;

/**
 * This classifier transforms data into proximity one. Proximities 
 * are ordered the same way instances in a relaiton are. Then it creates 
 * model from it.
 */
public class RelProximityClassAS extends RelProximityClass {
  
    //attributes
    protected AttributeSelection attributeSelection = new AttributeSelection();
    /**
     * Evaluator from -evaluator; stays null until setOptions parses one.
     */
    protected ASEvaluation evaluator = null;
    /**
     * Search method from -search; stays null until setOptions parses one.
     */
    protected ASSearch search = null;
    
    /**
     * This method produces a classifier (model).
     * 
     * @param instances
     * @throws Exception 
     */
    public void buildClassifier (Instances instances) throws Exception {
        // Same guard as the parent: only a Relation has the schema the distances need.
        if (!(instances instanceof Relation)) {
            throw new Exception ("Argument to \"buildClassifier\" method is not of \"Relation\" type");
        }
        
        rel = (Relation)instances;
        
        if (percentage == 100) {
            // use all data as representers
            relRep = new Relation(rel, 0, rel.numInstances(), true);
        } else {
            // sample relations
            Random random = new Random(seed);
            // Same sizing as the parent: 40 rows at 25 percent give 10 representatives, with the
            // seed fixing which ones.
            int newSize = rel.numInstances() * percentage / 100;
            relRep = rel.sample(false, newSize, random);            
        }
        
        for (int i = 0; i < distances.size(); i++) {
            ((RelDistance)distances.get(i)).setRelSchema(relRep.getRelSchema());
        }
        
        // one attribute per distance and representative instance
        FastVector attributes = new FastVector(relRep.numInstances() * distances.size() + 1);
        
        for (int i = 0; i < distances.size(); i++) {
            String distName = distances.get(i).getClass().getName();
            // Column names use the simple class name of each distance, as in the parent.
            distName = distName.replaceAll(".*\\.([^\\.]+)$", "$1");
            
            for (int j = 0; j < relRep.numInstances(); j++) {
                attributes.addElement(new Attribute(distName + "_" + (j)));                
            }
        }
               
        // add class name
        if (rel.classAttribute().isNumeric()) {
            attributes.addElement(new Attribute(rel.classAttribute().name()));
        } else {
            FastVector values = new FastVector(rel.classAttribute().numValues());
            for (java.util.Enumeration e = rel.classAttribute().enumerateValues(); e.hasMoreElements();) {
                values.addElement(e.nextElement());
            }
            attributes.addElement(new Attribute(rel.classAttribute().name(), values));
        }
        
        Instances data = new Instances(rel.relationName() + "_proximity", attributes, rel.numInstances());
        data.setClassIndex(data.numAttributes()-1);
        
        // With a metric the table has a single block of columns, so only one distance is allowed.
        if (metric != null && distances.size() > 1) {
           throw new Exception ("Metric is set and there is more than one distances.");
        }
        
        if (metric != null) {
            RelDistance relD = (RelDistance)distances.get(0);
            
            // set schema
            RelSchema relSchema = relRep.getRelSchema();
            relD.setRelSchema(relSchema);
            relSchema.setMissingDist(relD);
            
            // Learning on the representatives precedes every distance computation.
            metric.learn(relRep);
            
            for (int k = 0; k < rel.numInstances(); k++) {
                Instance inst = new Instance(relRep.numInstances() + 1);

                for (int j = 0; j < relRep.numInstances(); j++) {
                    double dist = relD.distance(rel.instance(k), relRep.instance(j));
                    inst.setValue(j, dist);
                }

                inst.setDataset(data);
                inst.setClassValue (rel.instance(k).classValue());
                data.add(inst);
            }                        
        } else {
            for (int k = 0; k < rel.numInstances(); k++) {
                Instance inst = new Instance(relRep.numInstances() * distances.size() + 1);

                for (int i = 0; i < distances.size(); i++) {
                    RelDistance relD = (RelDistance)distances.get(i);

                    // set schema
                    RelSchema relSchema = relRep.getRelSchema();
                    relD.setRelSchema(relSchema);

                    // set distance
                    java.util.Enumeration e = relSchema.relations();
                    while (e.hasMoreElements()) {
                        Relation rel1 = (Relation)e.nextElement();
                        relSchema.setDist(rel1, relD);
                    }

                    for (int j = 0; j < relRep.numInstances(); j++) {
                        double dist = relD.distance(rel.instance(k), relRep.instance(j));
                        // Column i * n + j holds the distance to representative j under distance
                        // i; these are the indices the selector returns and prediction decodes.
                        inst.setValue(i * relRep.numInstances() + j, dist);
                    }               
                }          

                inst.setDataset(data);
                inst.setClassValue (rel.instance(k).classValue());
                data.add(inst);
            }
        }         
         
        // drop instances with missing class before attribute selection
        Instances newData = new Instances (data);
        // Working on a copy leaves data untouched; rows with a missing class are removed before
        // selection and are not used for training either.
        newData.deleteWithMissingClass();
         
        // Selection must precede reduction, since reduceDimensionality keeps the columns
        // SelectAttributes chose.
        attributeSelection.SelectAttributes(newData); 
        newData = attributeSelection.reduceDimensionality(newData);
                
        // The count of chosen columns goes to standard error on every build.
        System.err.println("Number of selected attributes: " + attributeSelection.numberAttributesSelected());
        
        // build the classifier
        classifier.buildClassifier(newData);
   }                

   /**
    * Needs a prior build, since the selection, rel and relRep all come from it.
    */
   public double[] distributionForInstance(Instance instance) 
        throws Exception {                
        
        // The array ends with the class index, which is why the loops below stop one short of its
        // length.
        int [] selectedAttrs = attributeSelection.selectedAttributes();
        
        // one attribute per selected column, in the order of the selection as reduceDimensionality
        // keeps them; column j holds distance selectedAttrs[j] / n to representative
        // selectedAttrs[j] % n (n representatives)
        FastVector attributes = new FastVector(selectedAttrs.length);
                
        for (int j = 0; j < selectedAttrs.length-1; j++) {
            // Integer division picks the distance: with n = 10 representatives, entry 13 belongs
            // to distance 1.
            String distName = distances.get(selectedAttrs[j] / relRep.numInstances()).getClass().getName();
            distName = distName.replaceAll("weka\\.rl\\.core\\.distance\\.", "");           
            attributes.addElement(new Attribute(distName + "_" + selectedAttrs[j]));                
        }
               
        // add class name
        if (rel.classAttribute().isNumeric()) {
            attributes.addElement(new Attribute(rel.classAttribute().name()));
        } else {
            FastVector values = new FastVector(rel.classAttribute().numValues());
            for (java.util.Enumeration e = rel.classAttribute().enumerateValues(); e.hasMoreElements();) {
                values.addElement(e.nextElement());
            }
            attributes.addElement(new Attribute(rel.classAttribute().name(), values));
        }
        
        Instances data = new Instances(rel.relationName() + "_proximity", attributes, 1);
        data.setClassIndex(data.numAttributes()-1);
        
        // One slot per selected column, the last one for the class.
        Instance inst = new Instance(selectedAttrs.length);
        
        for (int i = 0; i < distances.size(); i++) {
            // install distance i on the schema's relations, as buildClassifier does
            java.util.Enumeration e = relRep.getRelSchema().relations();
            // With a metric set, the schema keeps the state the build left, as in the parent.
            while (metric == null && e.hasMoreElements()) {
                relRep.getRelSchema().setDist((Relation)e.nextElement(), (RelDistance)distances.get(i));
            }
            
            for (int j = 0; j < selectedAttrs.length-1; j++) {
                // Only columns belonging to distance i are filled in this pass: entry 13 with n =
                // 10 is skipped for i = 0 and, for i = 1, measured against representative 13 % 10
                // = 3 and written at position j.
                if (selectedAttrs[j] / relRep.numInstances() != i) continue;
                double dist = ((RelDistance)distances.get(i)).distance(instance, relRep.instance(selectedAttrs[j] % relRep.numInstances()));
                inst.setValue(j, dist);
            }            
        }         
        
        inst.setDataset(data);
        // setDataset comes first so the class value lands in the header's class attribute.
        inst.setClassValue (instance.classValue());
        data.add(inst);                
        
        return classifier.distributionForInstance(inst);
   }   
   
    /**
     * Parses the parent's options first, then the evaluator and search specs; each is unquoted,
     * split into class name and options and created through the Weka forName factories.
     */
    public void setOptions(String[] options)
      throws Exception {

        super.setOptions(options);        
        
        String evaluatorString = Utils.getOption("evaluator", options);
        if (evaluatorString.length() != 0) {
            evaluatorString = RelUtils.removeQuotes(evaluatorString);
            evaluatorString = Utils.unbackQuoteChars(evaluatorString);

            HashMap hm = RelUtils.nameOptions(evaluatorString);
            evaluator = ASEvaluation.forName((String)hm.get("name"),
                (String[])hm.get("options"));
        }
        // The selector receives the evaluator field whether or not it was parsed in this call.
        attributeSelection.setEvaluator(evaluator);

        String searchString = Utils.getOption("search",options);
        if (searchString.length() != 0) {
            searchString = RelUtils.removeQuotes(searchString);
            searchString = Utils.unbackQuoteChars(searchString);

            HashMap hm = RelUtils.nameOptions(searchString);
            search = ASSearch.forName((String)hm.get("name"),
                (String[])hm.get("options"));
        }
        attributeSelection.setSearch(search);

        /* Both search and evaluator must be specified */
        if ((search == null) || (evaluator == null)) {
            // Either field still null after parsing makes this throw; a value left from an earlier
            // call counts as set.
            throw new Exception("Both options must be specified at the same time");
        }                
    }

    public String[] getOptions() {
        String[] superOptions = super.getOptions();        
        // Four slots for the -search and -evaluator pairs. Both spec methods need search and
        // evaluator to be set, so a pair is left out while its component is not.
        String[] options = new String[superOptions.length + 4];
        
        int current = superOptions.length;
        System.arraycopy(superOptions,0,options,0,superOptions.length);
        
        if (search != null) {
   	options[current++] = "-search"; 
        // Each spec is back-quoted and quoted so setOptions can read it back through removeQuotes
        // and unbackQuoteChars.
        options[current++] = "\"" + Utils.backQuoteChars(getSearchSpec()) + "\"";
        }
        if (evaluator != null) {
    	options[current++] = "-evaluator"; 
        options[current++] = "\"" + Utils.backQuoteChars(getEvaluatorSpec()) + "\"";
        }
        
        // Unused slots become empty strings.
        while (current < options.length) {
            options[current++] = "";
        }

        return options;
    }

    /**
    * Returns an enumeration describing the available options.
    *
    * @return an enumeration of all the available options.
    */
    public Enumeration listOptions() {

        Vector newVector = new Vector(3);

        Enumeration enu = super.listOptions();
        while (enu.hasMoreElements()) {
            newVector.addElement(enu.nextElement());
        }
        
        newVector.addElement(new Option(
             		"\tFull class name of attribute evaluator, followed\n"
             		+"\tby its options. \n"
             		+"\teg: \"weka.attributeSelection.CfsSubsetEval -L\"",
             		"evaluator", 1, "-evaluator <attribute evaluator specification>"));
        
        newVector.addElement(new Option(
             		"\tFull class name of search method, followed\n"
             		+"\tby its options. \n"
             		+"\teg: \"weka.attributeSelection.BestFirst -D 1\"",
             		"search", 1, "-search <search method specification>"));

        return newVector.elements();
    }
    
    /**
     * Class name of the evaluator, followed by its joined options when it is an OptionHandler;
     * evaluator must be non-null.
     */
    protected String getEvaluatorSpec() {
    	if (evaluator instanceof OptionHandler) {
    		return evaluator.getClass().getName()+" "
        	+Utils.joinOptions(((OptionHandler)evaluator).getOptions());
    	}
    	return evaluator.getClass().getName();
    }
    
    /**
     * Class name of the search, followed by its joined options when it is an OptionHandler; search
     * must be non-null.
     */
    protected String getSearchSpec() {
    	if (search instanceof OptionHandler) {
    		return search.getClass().getName()+" "
        	+Utils.joinOptions(((OptionHandler)search).getOptions());
    	}
    	return search.getClass().getName();
    }
    
    /**
     * Stores the classifier that is trained on the reduced table, used as given.
     */
    public void setClassifier(Classifier newClassifier) throws RelException {      
        classifier = newClassifier;    
    }

    /**
     * Adds the selector's results text after the parent's description.
     */
    public String toString () {
        String s = super.toString();        
        s+= "Attribute selector: " + attributeSelection.toResultsString() + "\n";        
        
        return s;
    }

    /**
     * Runs the relational evaluation on this classifier with the command-line arguments, printing
     * the result or the stack trace.
     */
    public static void main(String[] argv) {
            try {
                System.out.println(RelEvaluation.evaluateModel(new RelProximityClassAS(), argv));
            } catch (Exception e) {
                e.printStackTrace();
            }
    }
}
