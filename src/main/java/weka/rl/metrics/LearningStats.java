/*
 * Holds one round's clustering-quality and metric-learning figures as plain fields with getters
 * and setters, and turns them into text. stat2String takes an array of rounds, copies nine of the
 * fields into per-round arrays, and prints each field's mean and standard deviation across the
 * rounds to four decimals. stats2CSV writes six raw fields per round as comma-separated lines, and
 * toString prints a single round. No method here computes any figure: callers fill each instance
 * through its setters before the reporters read it, and a field that was never set reads as 0.0.
 */
package weka.rl.metrics;

import java.io.Serializable;
import java.io.Writer;

import weka.core.Utils;

/**
 * Implements Serializable; every field is a primitive double, so default Java serialization writes
 * the whole state.
 */
public class LearningStats implements Serializable{
  
    /**
     * Read by all three reporters: stat2String averages it, stats2CSV writes it as the last column
     * and toString prints it first.
     */
    protected double VRC;
    
    // the following are for different training stats
    protected double VRCClass;
    /**
     * sumOfMustLink and sumOfCannotLink appear in stats2CSV as columns four and five and in
     * toString, but stat2String does not average them.
     */
    protected double sumOfMustLink;
    protected double sumOfCannotLink;
    /**
     * Written only by stats2CSV, as the third column, and by toString; it takes no part in the
     * averaged report.
     */
    protected double sumSquaredError;
    /**
     * stat2String averages the before and after accuracies separately; stats2CSV exports only the
     * before value, in the second column.
     */
    protected double clusteringAccuracyBefore;
    protected double clusteringAccuracyAfter;
    /**
     * Changes only through setAccuracyImprovement and is not derived from the before and after
     * values, so a caller that sets only those two reads 0.0 here.
     */
    protected double accuracyImprovement;
    protected double sumMustLinkImprovement;
    protected double sumCannotLinkImprovement;
    protected double VRCImprovement;
    protected double VRCClassImprovement;
    /**
     * stats2CSV reads this field, as the first column; toString and stat2String leave it out.
     */
    protected double ratioConnectedMustLink;
    
    // getters and setters
    
    public double getVRC() {
        return VRC;
    }
    
    public void setVRC(double _VRC) {
        this.VRC = _VRC;
    }
    
    public double getVRCClass() {
        return VRCClass;
    }
    
    public void setVRCClass(double _VRCClass) {
        this.VRCClass = _VRCClass;
    }
    
    public double getSumOfCannotLink() {
        return sumOfCannotLink;
    }
    
    public void setSumOfCannotLink(double _sumOfCannotLink) {
        this.sumOfCannotLink = _sumOfCannotLink;
    }
    
    public double getSumOfMustLink() {
        return sumOfMustLink;
    }
    
    public void setSumOfMustLink(double _sumOfMustLink) {
        this.sumOfMustLink = _sumOfMustLink;
    }
    
    public double getSumSquaredError() {
        return sumSquaredError;
    }
    
    public void setSumSquaredError(double _sumSquaredError) {
        this.sumSquaredError = _sumSquaredError;
    }
    
    public double getClusteringAccuracyBefore() {
        return clusteringAccuracyBefore;
    }
    
    public void setClusteringAccuracyBefore(double _clusteringAccuracyBefore) {
        this.clusteringAccuracyBefore = _clusteringAccuracyBefore;
    }
        
    public double getClusteringAccuracyAfter() {
        return clusteringAccuracyAfter;
    }
    
    public void setClusteringAccuracyAfter(double _clusteringAccuracyAfter) {
        this.clusteringAccuracyAfter = _clusteringAccuracyAfter;
    }
    
    public double getAccuracyImprovement() {
        return accuracyImprovement;
    }
    
    public void setVRCImprovement(double _VRCImprovement) {
        this.VRCImprovement = _VRCImprovement;
    }
    
    public double getVRCImprovement() {
        return this.VRCImprovement;
    }
    
    public void setVRCClassImprovement(double _VRCClassImprovement) {
        this.VRCClassImprovement = _VRCClassImprovement;
    }
    
    public double getVRCClassImprovement() {
        return this.VRCClassImprovement;
    }    
    
    public void setAccuracyImprovement(double _accuracyImprovement) {
        this.accuracyImprovement = _accuracyImprovement;
    }
    
    public double getSumCannotLinkImprovement() {
        return sumCannotLinkImprovement;
    }
    
    public void setSumCannotLinkImprovement(double _sumCannotLinkImprovement) {
        this.sumCannotLinkImprovement = _sumCannotLinkImprovement;
    }
    
    public double getSumMustLinkImprovement() {
        return sumMustLinkImprovement;
    }
    
    public void setSumMustLinkImprovement(double _sumMustLinkImprovement) {
        this.sumMustLinkImprovement = _sumMustLinkImprovement;
    }
    
    public double getRatioConnectedMustLink() {
        return this.ratioConnectedMustLink;
    }
    
    public void setRatioConnectedMustLink(double _ratioConnectedMustLink) {
        this.ratioConnectedMustLink = _ratioConnectedMustLink;
    }
    
    /**
     * Builds a multi-line table of mean and standard deviation for nine fields across statsArray.
     * The header's round count is statsArray.length, so the array must be non-null, and every
     * element must be non-null or the copy loop throws NullPointerException.
     */
    public static String stat2String(LearningStats[] statsArray)
    {
        String out = "Training Stats (averaged over " + statsArray.length + " rounds):\n"+"==============\n";
        // One array per reported field, indexed by round, so entry i of each holds statsArray[i]'s
        // value and all nine share one length.
        double[] meansAccuracyBefore = new double[statsArray.length];
        double[] meansAccuracyAfter = new double[statsArray.length];
        double[] meansVRC = new double[statsArray.length];
        double[] meansVRCClass = new double[statsArray.length];
        double[] meansAccuracyImprovement = new double[statsArray.length];
        double[] meansSumMustLinkImprovement = new double[statsArray.length];
        double[] meansSumCannotLinkImprovement = new double[statsArray.length];
        double[] meansVRCImprovement = new double[statsArray.length];
        double[] meansVRCClassImprovement = new double[statsArray.length];
 
        for (int i = 0; i < statsArray.length; i++) {
            
            meansAccuracyBefore[i] = statsArray[i].getClusteringAccuracyBefore();
            meansAccuracyAfter[i] = statsArray[i].getClusteringAccuracyAfter();
            meansVRC[i] = statsArray[i].getVRC();
            meansVRCClass[i] = statsArray[i].getVRCClass();
            meansAccuracyImprovement[i] = statsArray[i].getAccuracyImprovement();
            meansSumMustLinkImprovement[i] = statsArray[i].getSumMustLinkImprovement();
            meansSumCannotLinkImprovement[i] = statsArray[i].getSumCannotLinkImprovement();
            meansVRCImprovement[i] = statsArray[i].getVRCImprovement();
            meansVRCClassImprovement[i] = statsArray[i].getVRCClassImprovement();

            
        }

        // Each mean is taken over rounds; for example, after-accuracies of 0.6 and 0.8 give 0.7.
        double meanAccuracyBefore = Utils.mean(meansAccuracyBefore);
        double meanAccuracyAfter = Utils.mean(meansAccuracyAfter);
        double meanVRC = Utils.mean(meansVRC);
        double meanVRCClass = Utils.mean(meansVRCClass);
        double meanAccuracyImprovement = Utils.mean(meansAccuracyImprovement);
        double meanSumMustLinkImprovement = Utils.mean(meansSumMustLinkImprovement);
        double meanSumCannotLinkImprovement = Utils.mean(meansSumCannotLinkImprovement);
        double meanVRCImprovement = Utils.mean(meansVRCImprovement);
        double meanVRCClassImprovement = Utils.mean(meansVRCClassImprovement);

        // Each standard deviation is the square root, taken with Math.pow and exponent 0.5, of
        // what Utils.variance returns for the same per-round array.
        double stdDevAccuracyBefore = Math.pow(Utils.variance(meansAccuracyBefore), 0.5);
        double stdDevAccuracyAfter = Math.pow(Utils.variance(meansAccuracyAfter), 0.5);
        double stdDevVRC = Math.pow(Utils.variance(meansVRC), 0.5);
        double stdDevVRCClass = Math.pow(Utils.variance(meansVRCClass), 0.5);
        double stdDevAccuracyImprovement = Math.pow(Utils.variance(meansAccuracyImprovement), 0.5);
        double stdDevSumMustLinkImprovement = Math.pow(Utils.variance(meansSumMustLinkImprovement), 0.5);
        double stdDevSumCannotLinkImprovement = Math.pow(Utils.variance(meansSumCannotLinkImprovement), 0.5);
        double stdDevVRCImprovement = Math.pow(Utils.variance(meansVRCImprovement), 0.5);
        double stdDevVRCClassImprovement = Math.pow(Utils.variance(meansVRCClassImprovement), 0.5);
        

        // Runs of tabs align labels of different lengths under one heading; a new or renamed label
        // may need a different tab count to keep its value under MEAN.
        out += "\t\t\t\t\t\t\t"+"MEAN (+/- STDDEV)\n";
        
        
        // Mean and deviation are each rounded to four digits after the decimal point, with the
        // deviation in brackets after the mean.
        out += "\t"+"Mean accuracy before:"+"\t\t\t\t"+Utils.doubleToString(meanAccuracyBefore, 4)+" (+/- "+ Utils.doubleToString(stdDevAccuracyBefore, 4) + ")\n";
        out += "\t"+"Mean accuracy after:"+"\t\t\t\t"+Utils.doubleToString(meanAccuracyAfter, 4)+" (+/- "+ Utils.doubleToString(stdDevAccuracyAfter, 4) + ")\n";
        out += "\t"+"Mean VRC:"+"\t\t\t\t\t"+Utils.doubleToString(meanVRC,4)+" (+/- "+Utils.doubleToString(stdDevVRC,4) + ")\n";
        out += "\t"+"Mean VRCClass:"+"\t\t\t\t\t"+Utils.doubleToString(meanVRCClass,4)+" (+/- "+Utils.doubleToString(stdDevVRCClass,4) + ")\n";
        out += "\t"+"Mean improvement in accuracy:"+"\t\t\t"+Utils.doubleToString(meanAccuracyImprovement,4)+" (+/- "+Utils.doubleToString(stdDevAccuracyImprovement,4) + ")\n";
        out += "\t"+"Mean improvement in SumMustLinkImprovement:"+"\t"+Utils.doubleToString(meanSumMustLinkImprovement,4)+" (+/- "+Utils.doubleToString(stdDevSumMustLinkImprovement,4) + ")\n";
        out += "\t"+"Mean improvement in SumCannotLinkImprovement:"+"\t"+Utils.doubleToString(meanSumCannotLinkImprovement,4)+" (+/- "+Utils.doubleToString(stdDevSumCannotLinkImprovement,4) + ")\n";
        out += "\t"+"Mean improvement in VRC:"+"\t\t\t"+Utils.doubleToString(meanVRCImprovement,4)+" (+/- "+Utils.doubleToString(stdDevVRCImprovement,4) + ")\n";
        out += "\t"+"Mean improvement in VRCClass:"+"\t\t\t"+Utils.doubleToString(meanVRCClassImprovement,4)+" (+/- "+Utils.doubleToString(stdDevVRCClassImprovement,4) + ")\n";
        // out is already a String, so toString returns the same text.
        return (out.toString());        
    }
    
    /**
     * Writes one comma-separated line per round in the fixed column order ratioConnectedMustLink,
     * clusteringAccuracyBefore, sumSquaredError, sumOfMustLink, sumOfCannotLink, VRC, with no
     * header row. Doubles use Java's default string form, so full precision is kept and NaN or
     * Infinity appear as text. Write failures propagate to the caller.
     */
    public static void stats2CSV(Writer w, LearningStats[] statsArray) throws Exception
    {
        for (int i = 0; i < statsArray.length; i++)
        {
            w.write(statsArray[i].getRatioConnectedMustLink() + "," + 
                    statsArray[i].getClusteringAccuracyBefore() + "," +
                    statsArray[i].getSumSquaredError()+ "," +
                    statsArray[i].getSumOfMustLink() + "," +
                    statsArray[i].getSumOfCannotLink() + "," + 
                    statsArray[i].getVRC() + "\n");                
        }
        // Flushes but does not close w; the caller keeps ownership of the writer and may append
        // more rows.
        w.flush();
    }
    
    /**
     * Prints twelve of the round's fields, one per line, under a dashed separator;
     * ratioConnectedMustLink is the only field it omits.
     */
    public String toString() {
        String out = "-----------------------------------------------\n";
        out += "VRC:\t\t\t"+VRC+"\n";
        out += "VRCClass:\t\t"+VRCClass+"\n";
        out += "sumOfMustLink:\t\t"+sumOfMustLink+"\n";
        out += "sumOfCannotLink:\t"+sumOfCannotLink+"\n";
        out += "sumSquaredError:\t"+sumSquaredError+"\n";
        out += "clusteringAccuracyBefore:"+clusteringAccuracyBefore+"\n";
        out += "clusteringAccuracyAfter:"+clusteringAccuracyAfter+"\n";
        out += "accuracyImprovement:\t"+accuracyImprovement+"\n";
        out += "sumMustLinkImprovement:\t"+sumMustLinkImprovement+"\n";
        out += "sumCannotLinkImprovement:"+sumCannotLinkImprovement+"\n";
        out += "VRCImprovement:\t\t"+VRCImprovement+"\n";
        out += "VRCClassImprovement:\t"+VRCClassImprovement+"\n";
        return out;
    }
}
