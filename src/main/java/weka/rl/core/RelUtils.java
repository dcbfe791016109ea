package weka.rl.core;

import java.util.HashMap;

import weka.core.OptionHandler;
import weka.core.Utils;

public class RelUtils{

  // natural logarithm of 10
  public static double ln10=Math.log(10); 

  private static int commonSeed=1;

  public static int getCommonSeed(){
    return commonSeed;
  }

  public static int nextSeed(){
    // Pre-increment, so the first call after resetSeed returns 2.
    return ++commonSeed;
  }

  public static void resetSeed(){
    commonSeed = 1;
  }

  public static void setSeed(int value){
    commonSeed = value;
  }

  // splits a "className option1 option2 ..." string into its class name and options
  public static HashMap nameOptions(String s) throws Exception{

    String className="";
    String[] options=null;
    
    HashMap hm=new HashMap();

    // An empty string yields name "" with null options. A name with no space also yields null
    // options.
    if(s.length() != 0) {
      s=s.trim();  
      int breakLoc=s.indexOf(' ');
      className=s;

      if (breakLoc != -1) {
	className=s.substring(0, breakLoc);
	// The substring starts at the space itself, hence the trim.
	options=Utils.splitOptions(s.substring(breakLoc).trim());
      }     
      
    }

    hm.put("name",className);
    hm.put("options",options);

    return hm;

  }

  // trivial max function
  public static double[] max(double[] doubles,double template){

    double[] max = new double[doubles.length];

    for (int i = 0; i < doubles.length; i++) {
      max[i] = Math.max( doubles[i], template);
    }

    return max;
  }

  // sets all the elements to zero except the "n" ones that have
  // the maximum values in the input array
  public static double[] setZero(double[] doubles , int n){

    double[] result = new double[doubles.length];
    System.arraycopy(doubles, 0, result, 0, doubles.length);

    // indices sorted from small to big
    int[] index = Utils.sort(doubles);
    // Utils.sort gives indices in ascending order, so zeroing the first length-n of them keeps the
    // n largest values. If n >= length, nothing is zeroed. Among equal values, which ones survive
    // follows the sort order.
    for (int i = 0; i < result.length-n ; i++){
      result[ index[i] ] = 0;
    }

    return result;
  }
 
  //max elem of array
  public static double max(double[] doubles){

    // An empty array yields 0.0 here, and likewise in min.
    double maximum=0.0;
    for (int i=0; i < doubles.length; i++) 
      if ((i == 0) || (doubles[i] > maximum)) maximum = doubles[i];

    return maximum;

  }

  //min elem of array
  public static double min(double[] doubles){

    double minimum=0.0;
    for (int i=0; i < doubles.length; i++) 
      if ((i == 0) || (doubles[i] < minimum)) minimum = doubles[i];

    return minimum;

  }
  
  // negates array    
  public static double[] minus(double[] doubles){

    double[] d = new double[doubles.length];

    for (int i = 0; i < doubles.length; i++) {
      d[i] = -doubles[i];
    }

    return d;
  }

 // adds a value to the array elements
  public static double[] add(double[] doubles,double val){

    double[] d = new double[doubles.length];

    for (int i = 0; i < doubles.length; i++) {
      d[i] = doubles[i] + val;
    }

    return d;
  }

  // adds values of an array
  public static double sumOfArray(double[] d){

    double sum=0;

    for(int i=0;i<d.length;i++)
      sum+=d[i];

    return sum;

  }                            
  
  // trims a double array      
  public static double[] trimArray(double[] d,int size){

    double[] dTmp=new double[size];
    System.arraycopy(d,0,dTmp,0,size);
    
    return dTmp;

  }

  // checks if a number is inside an array
  public static boolean existsInArray(int[] ints,int limit,int val){
    
    // Only the first limit entries are searched, capped at the array length.
    if(limit>ints.length)
      limit=ints.length;

    for(int i=0;i<limit;i++)
      if(ints[i]==val)
	return true;

    return false;
  }

  // counts how many elements of an array have specified value
  public static int numOfElem(int[] ints,int val){

    int counter=0;

    for(int i=0;i<ints.length;i++)
      if(ints[i]==val)
	counter++;

    return counter;
  }

  // counts how many elements of an array have specified value
  public static int numOfElem(double[] doubles,double val){

    int counter=0;

    for(int i=0;i<doubles.length;i++){
      // Utils.eq compares within a small tolerance, not exactly.
      if(Utils.eq(doubles[i],val))
	counter++;
    }

    return counter;
  }

  public static void printMatrix(EMatrix em){
    for(int i = 0; i < em.numRows(); i++) {
      for(int j = 0; j < em.numColumns(); j++)
	System.err.print(em.getElement (i, j) + " ");
      System.err.println();
    }
  }

  public static String matrixToString(EMatrix em){
    String s="";
    for(int i = 0; i < em.numRows(); i++) {
      for(int j = 0; j < em.numColumns(); j++)
	s+=em.getElement (i, j) + " ";
      s+="\n";
    }
    return s;
  }

  // indents every line of the string by the given number of spaces
  public static String appendSpaces(String s,int numSpaces){

    String spaces="";
    for(int i=0;i<numSpaces;i++)
      spaces+=" ";

    String s1=spaces.concat(s);
    s1=s1.replaceAll("\n", "\n"+spaces);
    // Drops the indent added after a final newline, so "a\nb\n" with 2 spaces becomes "  a\n  b\n"
    // rather than ending in two spaces.
    return s1.replaceAll("\n"+spaces+"$", "\n");
    
  }

  public static String removeQuotes(String s){

    String s1=s.trim();

    // A bare "" of length 2 is left as it is, as is a lone quote character.
    if(s1.length()>2)
      if((s1.charAt(0)=='"')&&(s1.charAt(s1.length()-1)=='"'))
	s1=s1.substring(1, s1.length()-1);

    return s1;
  }

  public static Object forName(Class classType, String className, String[] options) throws Exception {
    return forName(classType, className, options, true);
  }

  public static Object forName(Class classType, String className, String[] options, boolean checkForRemainingOptions) throws Exception {
    Class c = null;
    try {
      c = Class.forName(className);
    } catch (Exception ex) {
      throw new Exception("Can't find class called: " + className);
    }
    if (!classType.isAssignableFrom(c)) {
      throw new Exception(classType.getName() + " is not assignable from " + className);
    }
    Object o = c.newInstance();
    if (o instanceof OptionHandler) {
      // An OptionHandler always gets an array, with one empty option in place of null.
      if (options == null) {
	options=new String[1];
	options[0]="";
      }
      ((OptionHandler) o).setOptions(options);
      if (checkForRemainingOptions) {
	// Throws if setOptions left any option it did not consume.
	Utils.checkForRemainingOptions(options);
      }
    }
     return o;
  }

}
