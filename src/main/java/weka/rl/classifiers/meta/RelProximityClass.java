/*
 * Turns a relational training set into a flat proximity table and trains the wrapped classifier on
 * it. buildClassifier picks representatives (all instances, or a seeded sample of the given
 * percentage), then writes for each instance its distance to every representative under every
 * configured distance, followed by the class. distributionForInstance repeats that transform for
 * one instance and asks the trained classifier. The distances, metric learner, percentage and seed
 * come from setOptions, so it runs before buildClassifier; buildClassifier must run before
 * prediction, since rel and relRep are only filled there.
 */
package weka.rl.classifiers.meta;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Random;
import java.util.Vector;

import weka.classifiers.Classifier;
import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.classifiers.RelEvaluation;
import weka.rl.classifiers.SingleRelClassifierEnhancer;
import weka.rl.core.RelException;
import weka.rl.core.RelSchema;
import weka.rl.core.RelUtils;
import weka.rl.core.Relation;
import weka.rl.core.distance.RelDistance;
import weka.rl.metrics.AbstractMetricLearning;

public class RelProximityClass extends SingleRelClassifierEnhancer {

    /**
     * RelDistance objects parsed from the -M options, in option order; position i decides which
     * block of columns distance i fills.
     */
    protected ArrayList distances = new ArrayList();
    /**
     * Training relation from the last build; prediction reads its class attribute to rebuild the
     * header.
     */
    Relation rel;
    /**
     * Representatives: each row of the proximity table has one column per representative per
     * distance, so their count times distances.size() sets the table width.
     */
    Relation relRep;
    /**
     * Share of training instances kept as representatives, in (0,100]; setOptions rejects anything
     * outside that range.
     */
    protected int percentage = 100;
    protected int seed = 1;
    /**
     * Optional metric learner from -metric; when set, buildClassifier allows only one distance.
     */
    protected AbstractMetricLearning metric;
      
    public void buildClassifier (Instances instances) throws Exception {
        // Only a Relation carries the schema the distances need, so plain Instances are refused
        // before any field is touched.
        if (!(instances instanceof Relation)) {
            throw new Exception ("Argument to \"buildClassifier\" method is not of \"Relation\" type");
        }
        
        rel = (Relation)instances;
        
        // At 100 the representatives are a copy of the whole relation, so there are n columns per
        // distance for n training rows.
        if (percentage == 100) {
            // use all data as representers
            relRep = new Relation(rel, 0, rel.numInstances(), true);
        } else {
            // sample relations
            Random random = new Random(seed);
            // Integer division rounds down: 57 instances at 30 percent give 1710 / 100 = 17
            // representatives, and the fixed seed draws the same sample on each build.
            int newSize = rel.numInstances() * percentage / 100;
            relRep = rel.sample(false, newSize, random);            
        }
        
        // Every distance is pointed at the representatives' schema before any column is named or
        // any distance is computed.
        for (int i = 0; i < distances.size(); i++) {
            ((RelDistance)distances.get(i)).setRelSchema(relRep.getRelSchema());
        }
        
        // one attribute per distance and representative instance
        FastVector attributes = new FastVector(relRep.numInstances() * distances.size() + 1);
        
        for (int i = 0; i < distances.size(); i++) {
            String distName = distances.get(i).getClass().getName();
            // Keeps only the simple class name, so a.b.Foo becomes Foo and its columns read Foo_0,
            // Foo_1, and so on.
            distName = distName.replaceAll(".*\\.([^\\.]+)$", "$1");
            
            for (int j = 0; j < relRep.numInstances(); j++) {
                attributes.addElement(new Attribute(distName + "_" + (j)));                
            }
        }
               
        // add class name
        if (rel.classAttribute().isNumeric()) {
            attributes.addElement(new Attribute(rel.classAttribute().name()));
        } else {
            // Nominal values are copied in their original order, so a class value index from the
            // relation means the same label in the proximity table.
            FastVector values = new FastVector(rel.classAttribute().numValues());
            for (java.util.Enumeration e = rel.classAttribute().enumerateValues(); e.hasMoreElements();) {
                values.addElement(e.nextElement());
            }
            attributes.addElement(new Attribute(rel.classAttribute().name(), values));
        }
        
        Instances data = new Instances(rel.relationName() + "_proximity", attributes, rel.numInstances());
        // The class sits in the last column, after all distance columns.
        data.setClassIndex(data.numAttributes()-1);
        
        // A metric learner works with a single distance, taken from distances.get(0) below, so
        // with a metric exactly one -M entry is expected.
        if (metric != null && distances.size() > 1) {
           throw new Exception ("Metric is set and there is more than one distances.");
        }
        
        if (metric != null) {
            RelDistance relD = (RelDistance)distances.get(0);
            
            // set schema
            RelSchema relSchema = relRep.getRelSchema();
            relD.setRelSchema(relSchema);
            // The same distance is also registered as the schema's missing-value distance before
            // learning starts.
            relSchema.setMissingDist(relD);
            
            // Learning runs on the representatives only and before any distance is computed, so
            // every row is measured after learning.
            metric.learn(relRep);
            
            for (int k = 0; k < rel.numInstances(); k++) {
                // A single distance, so n representative columns plus the class slot.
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
            // Without a metric, row k gets one block of n columns per distance: with n = 10
            // representatives, the distance of instance k to representative 3 under distance 1
            // lands in column 1 * 10 + 3 = 13.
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
                        inst.setValue(i * relRep.numInstances() + j, dist);
                    }               
                }          

                inst.setDataset(data);
                // The class is copied from the source row; setDataset comes first so the value is
                // placed against the table's class attribute.
                inst.setClassValue (rel.instance(k).classValue());
                data.add(inst);
            }
        }    
                       
        // build the classifier
        classifier.buildClassifier(data);
   }                

   /**
    * Needs buildClassifier to have run, since rel and relRep come from it. The header is rebuilt
    * with the same column count and class attribute as in training, so the values line up with the
    * model's columns.
    */
   public double[] distributionForInstance(Instance instance) 
        throws Exception {
        
        // one attribute per distance and representative instance
        FastVector attributes = new FastVector(relRep.numInstances() * distances.size()+ 1);
        
        for (int i = 0; i < distances.size(); i++) {
            String distName = distances.get(i).getClass().getName();
            distName = distName.replaceAll("weka\\.rl\\.core\\.distance\\.", "");
            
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
        
        Instances data = new Instances(rel.relationName() + "_proximity", attributes, 1);
        data.setClassIndex(data.numAttributes()-1);
        
        // n * d distance values plus the class slot, the same layout as the training rows.
        Instance inst = new Instance(relRep.numInstances() * distances.size() + 1);
        
        for (int i = 0; i < distances.size(); i++) {
            // install distance i on the schema's relations, as buildClassifier does
            java.util.Enumeration e = relRep.getRelSchema().relations();
            // With a metric set, the schema keeps what buildClassifier and the learner left on it,
            // and only the single distance is used.
            while (metric == null && e.hasMoreElements()) {
                relRep.getRelSchema().setDist((Relation)e.nextElement(), (RelDistance)distances.get(i));
            }
            
            for (int j = 0; j < relRep.numInstances(); j++) {
                double dist = ((RelDistance)distances.get(i)).distance(instance, relRep.instance(j));
                inst.setValue(i * relRep.numInstances() + j, dist);
            }        
        }         
        
        inst.setDataset(data);
        inst.setClassValue (instance.classValue());
        data.add(inst);
        
        return classifier.distributionForInstance(inst);
   }        

    /**
     * Parses options after the superclass; the distance list is rebuilt from scratch, while
     * metric, percentage and seed keep their earlier values when their options are absent.
     */
    public void setOptions(String[] options)
      throws Exception {

        super.setOptions(options);

        // get distance
        String distanceName = "";
        distances.clear ();
        // Utils.getOption removes each -M pair it returns, so repeated calls walk through every -M
        // in turn and stop at the empty string; each value is unquoted, split into class name and
        // options, and instantiated as a RelDistance.
        do {
            distanceName = Utils.getOption('M', options);
            if (distanceName.length() != 0) {
                distanceName = RelUtils.removeQuotes(distanceName);
                distanceName = Utils.unbackQuoteChars(distanceName);
                        
                HashMap hm = RelUtils.nameOptions(distanceName);                
                RelDistance relD = (RelDistance)RelUtils.forName(RelDistance.class, 
                        (String)hm.get("name"),
                        (String[])hm.get("options"));                                
                distances.add(relD);
            }
        } while (distanceName.length() != 0);
                
        String metricMethod = Utils.getOption("metric", options);
        metricMethod = Utils.unbackQuoteChars(metricMethod);
        metricMethod = RelUtils.removeQuotes(metricMethod);
        
        if (metricMethod.length() != 0) {            
            HashMap hm = RelUtils.nameOptions(metricMethod);
            metric = (AbstractMetricLearning)RelUtils.forName(AbstractMetricLearning.class, (String)hm.get("name"),
                    (String[])hm.get("options"));                        
        }
                
        // A percentage such as 0 or 150 throws; a non-numeric value throws NumberFormatException
        // from parseInt.
        String percent = Utils.getOption('P', options);
        if (percent.length() != 0) {
            percentage = Integer.parseInt(percent);
            if (percentage <= 0 || percentage > 100) 
                throw new Exception ("The precentage parameter is not in (0,100]");
        }
                
        String seedString = Utils.getOption('S', options);
        if (seedString.length() != 0) {
            seed = Integer.parseInt(seedString);
        }
    }

    /**
     * Emits the superclass options, then -metric if set, one -M per distance in list order, then
     * -P and -S; each spec is back-quoted and wrapped in quotes so setOptions can read it back.
     */
    public String[] getOptions() {

        String[] superOptions = super.getOptions();
        distances.trimToSize();
        Object[] rd = distances.toArray();
        // Two slots per distance plus six for the fixed pairs; slots left over are filled with
        // empty strings below.
        String[] options = new String[superOptions.length + 2*rd.length + 6];
        
        int current = superOptions.length;
        System.arraycopy(superOptions,0,options,0,superOptions.length);

        if (metric != null) {
            options[current++] = "-metric";
            options[current++] = "\"" + Utils.backQuoteChars(metric.toSummaryString()) + "\"";            
        }

        for (int i = 0; i < rd.length; i++) {
            options[current++] = "-M";
            options[current++] = "\"" + Utils.backQuoteChars(((RelDistance)(rd[i])).toSummaryString()) + "\"";
        }
        
        options[current++] = "-P";
        options[current++] = "" + percentage;
        
        options[current++] = "-S";
        options[current++] = "" + seed;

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
                "\tSpecify the full relational distance.\t" +
                        "This parameter may be supplied more than\n\tonce.",
                "M", 1, "-M \"classname\""));
        
        newVector.addElement(new Option(                        
                "\tSpecifies percentage of instances in the original realtion to select. (default 100" +
                " - do not select instances)\n",                                
                "P", 1, "-P <percentage>"));
        
        newVector.addElement(new Option(                        
                "\tSpecifies the seed parameter. (default 1)\n",                                
                "S", 1, "-S <seed>"));
        
        newVector.addElement(new Option(                        
                "\tLearning method. (default weka.rl.metrics.Xing)\n",                                
                "-metric", 1, "-metric \"class name\""));
        
        return newVector.elements();
    }

    /**
     * Stores the classifier that is trained on the proximity table, used as given.
     */
    public void setClassifier(Classifier newClassifier) throws RelException {      
        classifier = newClassifier;    
    }

    /**
     * Appends the distance summaries one per line, the metric class if any, then percentage and
     * seed to the superclass text.
     */
    public String toString () {
        String s = super.toString();
        s+="Relational distances: \n";
        Object[] rd = distances.toArray();
        for (int i = 0; i < rd.length; i++) {
            s+= ((RelDistance)(rd[i])).toSummaryString();

            if (i != rd.length-1) {
                    s+= "\n";
            }
        }
        if (metric != null) {
            s+="Metric learning method: \"" + metric.getClass().getName() + "\"\n";
        }

        s+="\nPercentage of instances to select: " + percentage + "\n";
        s+="Seed: " + seed + "\n";
        
        return s;
    }

    /**
     * Runs the relational evaluation with the command-line arguments and prints its result; any
     * failure is printed as a stack trace.
     */
    public static void main(String[] argv) {
            try {
                System.out.println(RelEvaluation.evaluateModel(new RelProximityClass(), argv));
            } catch (Exception e) {
                e.printStackTrace();
            }
    }
}
