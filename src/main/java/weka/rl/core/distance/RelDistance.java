package weka.rl.core.distance;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Option;
import weka.core.OptionHandler;
import weka.core.Summarizable;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.Norm;
import weka.rl.core.Pointer;
import weka.rl.core.RelException;
import weka.rl.core.RelSchema;
import weka.rl.core.RelUtils;
import weka.rl.core.Relation;
import weka.rl.core.distance.list.ListDist;
import weka.rl.core.distance.list.ListDistEdit;

/**
 * The class computes the distance (similarity) between two or more non-flat examples.
 *
 */

public abstract class RelDistance implements Serializable, OptionHandler, Summarizable { 

  /** The full relation from which the distances are computed */
  public Relation mainRel;

	
  /** AttrName->DistanceMatrix which declare the way categorical values in an attribute are compared*/
  protected HashMap attrsMatrixPK = new HashMap();
  
  /** AttrName->DistanceMatrix-filename which declare the way categorical values in an attribute are compared*/
  protected HashMap attrsMatrixPKFileNames = new HashMap();
  
  /** AttrName->DistanceMatrix which declare the way categorical values in a set of attributes are compared*/
  protected HashMap attrsMatrixPKSet = new HashMap();
  
  /** AttrName->DistanceMatrix-filename which declare the way categorical values in a set of attributes are compared*/
  protected HashMap attrsMatrixPKSetFileNames = new HashMap();
  
  /** The way the numeric attributes are normed */
  protected Norm norm = new Norm();

  /** The class for computing the distances between vector of nominal values */
  protected ListDist listDist = null;
  
  /** The distance matrix, containing mutual distances between all values */
  protected EMatrix distM = null;
  
  /** The filename of the distance matrix */
  protected String matrixFile = "";

  /**
   * Empty constructor
   */
  public RelDistance() throws RelException {
  }
 
	
  /**
   * Constructor
   */
  public RelDistance(RelSchema relSchema) throws RelException {
    init(relSchema);
  }  
  

  /**
   * Copy-constructor. The created distance does not `inherit' the reference to this distance.
   */
  public RelDistance(RelDistance relDist) throws RelException {  
  }


  /**
   * 2nd order constructor
   * @param relSchema - the relational schema (database)
   * @param normalizeNums - flag whether the numeric attributes should be normed.
   */
  public RelDistance(RelSchema relSchema, boolean normalizeNums) throws RelException {
    init(relSchema);
    this.norm.setNorm(normalizeNums); 
  }

	
  /**
   * This method sets the corresponding relational schema.
   * It must be the same data which instances are computed
   * as well as train data if the distance objects uses a model    
   */
  public void setRelSchema(RelSchema relSchema) throws RelException {
    init(relSchema);
  }


  /**
   * This method sets the member variables
   */
  protected void init(RelSchema relSchema) throws RelException {
    this.mainRel = relSchema.getRootRel();
    this.norm.setRelSchema(relSchema);
    relSchema.checkInstances();
  }


  /**
   * Converts the value of the instance from a given attribute to the corresponding
   * value of another attribute (used for values that are not numeric)
   * @param attrFrom - the current attribute
   * @param attrTo - the target attribute
   * @param val - the __index__ of the value in attrFrom
   * @return the __index__ of the corresponding attrTo value
   */
  public static double convertValue(Attribute attrFrom, Attribute attrTo, double val) throws RelException {
    // Mixing types is rejected, because only same-typed attributes can be matched by label or by
    // value.
    if (attrFrom.type() != attrTo.type()) {
      throw new RelException("Types of attributes do not match");    
    }
    
    if (attrFrom.isString() || attrFrom.isNominal()) {
      // The index is read as a label and looked up in attrTo, so both attributes must share label
      // text. A label absent from attrTo returns -1.
      String value = attrFrom.value((int)val);
      return attrTo.indexOfValue(value);
    } else {
	return val;
    }
  }
  
  /**
   * @param first the typical multi-relational object
   * @param second the other multi-relational object the distance to is to be computed
   * @return double the difference between the first and the second example
   */
  public double distance(Instance first, Instance second) throws RelException {
    // Both instances are read through their own datasets; rel1 supplies the pointers for the first
    // instance and rel2 those for the second, so the two relations must list their lists and links
    // in the same order.
    Relation rel1 = (Relation)first.dataset();
    Relation rel2 = (Relation)second.dataset();
    
    // distance to an instance if it is the same relation

    if (this.distM != null && this.mainRel.relationName().equals(rel2.relationName())) {
      int keyIndex = rel2.getKeyIndex();
      Attribute key2 = rel2.attribute(keyIndex);
      if(!key2.isNumeric()) {
    	String key1String = first.stringValue(keyIndex);
    	
        // distance directly in the table
    	String key2String = second.stringValue(keyIndex);
        return distM.getElement(key1String, key2String);
      }
    }
    
    double distance = 0;
    int k = 0;

    int numAttrs = rel2.numAttrsUsed();
    // One slot per used attribute, child and parent. Keys, foreign keys and the class take no
    // slot, and link results are appended after them through the same counter k.
    int totalAttrs = numAttrs + rel2.numberOfChildren() + rel2.numberOfParents();
    double[] d = new double[totalAttrs];
    ArrayList<Integer> attrLists;
    RelSchema relSchema = this.mainRel.getRelSchema();
    int maxDepth = relSchema.getMaxDepth();
    int currentDepth = relSchema.getCurrentDepth();
    Pointer track = null;
    attrLists = new ArrayList();

    // The pointer on top of the track is read once, before this call pushes anything, so it is the
    // pointer by which this relation was reached.
    if (!relSchema.emptyTrack())
    	track = relSchema.peekTrack();

    // compute combination of attribute distances
    for (int i = 0; i < second.numAttributes(); i++) {
      Attribute attr = rel2.attribute(i);
      
      // don't examine primary and foreign keys and the class
      if (rel2.isForeignKey(attr) || i == rel2.classIndex() || rel2.isKey(attr)) continue;
      
      // compute the distance for list attributes
      if (rel2.isListAttr(i, Relation.LIST_OF_CHARS)) {
		d[k++] = this.listDist.listDistance(rel2, first.stringValue(i), second.stringValue(i));
      } else if (rel2.isListAttr(i, Relation.LIST_OF_FOREIGN_KEYS)) {
		//There is no way to know the corresponding lists so wait
		//until the lists are examined
		attrLists.add(new Integer(k));
		k++;
      } else {
    	// compute the difference
		d[k++] = this.difference(rel2, i, first, second);
      }
    }
    
    // Recursion into related tables stops once the depth would pass maxDepth; a negative maxDepth
    // means no limit. The depth is raised for the nested calls and restored after the link loop.
    if ((maxDepth >= 1 && currentDepth + 1 <= maxDepth) || maxDepth < 0) {
      
      relSchema.setCurrentDepth(currentDepth + 1);
      
      // ---go through foreign keys (lists)---
      for (int i = 0; i < rel2.lists().size(); i++) {
		  Pointer pt1 = (Pointer)rel1.lists().elementAt(i);
		  Relation toRel1 = pt1.getToRel();
		  Relation fromRel1 = pt1.getFromRel();
		  Attribute attrFrom1 = fromRel1.attribute(pt1.getFromAttrIndex());
		  Attribute attrTo1 = toRel1.attribute(pt1.getToAttrIndex());
			
		  Pointer pt2 = (Pointer)rel2.lists().elementAt(i);
		  Relation toRel2 = pt2.getToRel();
		  Relation fromRel2 = pt2.getFromRel();
		  Attribute attrFrom2 = fromRel2.attribute(pt2.getFromAttrIndex());
		  Attribute attrTo2 = toRel2.attribute(pt2.getToAttrIndex());

		  String s1[], s2[];
		  // List values arrive as one comma separated string of values of the target attribute,
		  // e.g. "a,b,c" gives three elements.
		  s1 = first.stringValue(attrFrom1).split(",");
		  s2 = second.stringValue(attrFrom2).split(",");
				  
		  EMatrix eMatrix = new EMatrix(s1.length, s2.length);
		  Integer slot = attrLists.get(i);
					
		  for (int m = 0; m < s1.length; m++) {
		      for (int n = 0; n < s2.length; n++) {
				  // A label absent from the target attribute yields -1 from indexOfValue.
				  double d1 = attrTo1.indexOfValue(s1[m]);
				  double d2 = attrTo2.indexOfValue(s2[n]);
				  // The pointer stays pushed only while the nested distance runs, so that distance
				  // can see which pointer led to it.
				  relSchema.pushTrack(pt2);
				  RelDistance relDist = relSchema.getDist(toRel2);
				  double diff = relDist.distanceSet(toRel1, toRel2, attrTo1, attrTo2, d1, d2);
				  relSchema.popTrack();
				  eMatrix.setElement(m, n, diff);
			  }
		  }
				  
		  ListDistEdit listDistForeign;
		  try {
		  	listDistForeign = new ListDistEdit(eMatrix, true);	
		  } catch (Exception e) {
		  	throw new RelException(e.getMessage());
		  }
		  
		  // Rows and columns of eMatrix are named positionally so the edit distance can address
		  // its cells, e.g. three elements give "r0,r1,r2" and two give "c0,c1".
		  String list1 = "";
		  for(int m = 0; m < s1.length; m++)
			if (m!=s1.length-1)
		    	list1 += "r"+m+",";
			else
				list1 += "r"+m;
			
		  String list2 = "";
		  for(int m = 0; m < s2.length; m++)
			if (m!=s2.length-1)
		    	list2 += "c"+m+",";
			else
				list2 += "c"+m;
		    
		  listDistForeign.setSeparator(true);
		  double diff = listDistForeign.listDistance(rel2, list1, list2);
		  // Fills the slot reserved for the i-th list of foreign keys.
		  d[slot] = diff;
      }
      
	  // ---go through left foreign keys (links)---
      for (int i = 0; i < rel2.links().size(); i++) {
        Pointer pt1 = (Pointer)rel1.links().elementAt(i);
		Relation toRel1 = pt1.getToRel();
		Relation fromRel1 = pt1.getFromRel();
        Attribute attrFrom1 = fromRel1.attribute(pt1.getFromAttrIndex());
        Attribute attrTo1 = toRel1.attribute(pt1.getToAttrIndex());
        Pointer pt2 = (Pointer)rel2.links().elementAt(i);
		Relation toRel2 = pt2.getToRel();
		Relation fromRel2 = pt2.getFromRel();
		Attribute attrFrom2 = fromRel2.attribute(pt2.getFromAttrIndex());
		Attribute attrTo2 = toRel2.attribute(pt2.getToAttrIndex());

		double diff;
	    // A link that is the inverse of the pointer this relation was reached by leads straight
	    // back to the caller's relation, so it contributes 0 rather than recursing back.
	    if (!relSchema.emptyTrack() && track.equalPointerInverse(pt2)) {
	      diff = 0;
	    } else if (rel2.getWeights()!=null) {
	      // The weights array holds one entry per attribute followed by one per link, so link i
	      // reads index numAttributes()+i; a zero weight skips the recursive computation.
	      if (rel2.getWeights()[second.numAttributes()+i]!=0) {
				  // Nominal and string values are mapped by label from the link attribute to the
				  // referenced attribute; numeric values pass unchanged.
				  double d1 = convertValue(attrFrom1, attrTo1, first.value(attrFrom1));
				  double d2 = convertValue(attrFrom2, attrTo2, second.value(attrFrom2));
				  relSchema.pushTrack(pt2);
				  RelDistance relDist = relSchema.getDist(toRel2);
				  diff = relDist.distanceSet(toRel1, toRel2, attrTo1, attrTo2, d1, d2);
				  relSchema.popTrack();
			  } else {
				  diff = 0;
			  }
		  } else {		
				  double d1 = convertValue(attrFrom1, attrTo1, first.value(attrFrom1));
				  double d2 = convertValue(attrFrom2, attrTo2, second.value(attrFrom2));
				  relSchema.pushTrack(pt2);
				  RelDistance relDist = relSchema.getDist(toRel2);
				  diff = relDist.distanceSet(toRel1, toRel2, attrTo1, attrTo2, d1, d2);
				  relSchema.popTrack();
			  }
			  d[k++] = diff;
      }

	  relSchema.setCurrentDepth(currentDepth);
    }
    
    // combine all the distances
    return combineValues(d, rel2);
  }
 

  /** 
   * This method combines all distances into one value for the instances 
   */
  public abstract double combineValues(double[] values, Relation rel2) throws RelException;  
  
  
  
  /**
   * Computes the distance between two sets of examples (to and fromRel1 may be the same relation)
   * @param rel1 the relation used as both `from' and `to' relation
   * @param attrTo the attribute by which the distance is computed
   * @param val1 the index to the column with the attribute in the instance from the `from' relation
   * @param val2 the index to the column with the attribute in the instance from the `to' relation
   * @return double the distance between the two sets
   */
  public double distanceSet(Relation rel1, Attribute attrTo, double val1, double val2) throws Exception {
      return distanceSet(rel1, rel1, attrTo, attrTo, val1, val2);
  }
 
  
  /**
   * Computes the distance between two sets of examples (to and fromRel1 may be the same relation)
   * @param fromRel1 the `from' relation
   * @param toRel2 the `to' relation
   * @param attrFrom the attribute from the `from' relation by which the distance is computed
   * @param attrTo the attribute from the `to' relation by which the distance is computed
   * @param val1 the index to the column with the attribute in the instance from the `from' relation
   * @param val2 the index to the column with the attribute in the instance from the `to' relation
   * @return double the distance between the two sets
   */
  public abstract double distanceSet(Relation fromRel1, Relation toRel2, Attribute attrFrom, Attribute attrTo, double val1, double val2) throws RelException;
  
	
  /**
   * Computes the difference of the value at this coordinate for two instances
   *   Here, the difference for missing values is regarded being the worst case
   * @param rel2 the relation both instances share
   * @param index the coordinate (attribute index) for which the difference should be computed
   * @param first the first example
   * @param second the second example
   * @return double
   */
  public double difference(Relation rel2, int index, Instance first, Instance second) throws RelException {

    double val1 = first.value(index);
    double val2 = second.value(index);

    // check if one or both values are missing
    if (Instance.isMissingValue(val1) || Instance.isMissingValue(val2)) {
      // Two missing values count as equal (0); one missing value counts as the maximal difference
      // (1).
      if (Instance.isMissingValue(val1) && Instance.isMissingValue(val2)) return 0;
      return 1.0;
    }
	
    // This matrix is found by attribute name but indexed by the instances' primary keys, not by
    // the attribute's own values.
    if (this.attrsMatrixPK.containsKey(rel2.attribute(index).name())) {
      int keyIndex = rel2.getKeyIndex();
      EMatrix em = (EMatrix)this.attrsMatrixPK.get(rel2.attribute(index).name());
      switch (rel2.attribute(keyIndex).type()) {
	  case Attribute.NUMERIC:
	    // A numeric key becomes its double text, e.g. key 5 is looked up as "5.0", so the matrix
	    // labels must be written that way.
	    return em.getElement(""+first.value(keyIndex), ""+second.value(keyIndex));
	  default:
	    // A non-numeric key is looked up by its label.
	    return em.getElement(first.stringValue(keyIndex), second.stringValue(keyIndex));
      }
    } else if (this.attrsMatrixPKSet.containsKey(rel2.attribute(index).name())) {
      EMatrix em = (EMatrix)this.attrsMatrixPKSet.get(rel2.attribute(index).name());
      
      try {
      // it is the convenience method defined in this class
        return this.attrMatrixDifference(em, rel2.attribute(index).value((int)val1), rel2.attribute(index).value((int)val2));
      } catch (Exception e) {
        throw new RelException(e.getMessage());
      }
    }
    
    switch (rel2.attribute(index).type()) {
     case Attribute.NUMERIC:
      // Numeric values are normalized per attribute before subtracting, when normalization is
      // enabled.
      return Math.abs(this.norm.norm(rel2, val1, index) - norm.norm(rel2, val2, index));
     case Attribute.NOMINAL:
      if ((int)val1 == (int)val2) 
    	return 0.0;
      else 
    	return 1.0;
     // string attributes are skipped
     case Attribute.STRING:
      return 0.0; 
    }
    
    // should never be here
    return 0.0;
  }
	

  /**
   * A convenience method that calculates the distances between two sets (of categorical)
   * values which are elements of the same category, each.
   * @param exm the distance matrix between the elements belonging to this category
   * @param val1 the first set of examples
   * @param val2 the second set of examples
   * @return double the calculated distance
   */
  protected double attrMatrixDifference(EMatrix exm, String val1, String val2) throws Exception {
    
    // Row names may repeat, so one label can map to several rows. Matching ignores case, and the
    // row indices also select columns, so columns must follow the row order.
    FastVector fv = exm.getRowNames();

    int size = fv.size();
    ArrayList<Integer> v1 = new ArrayList(), v2 = new ArrayList();
    for (int i = 0; i < size; i++) {
      if (((String)fv.elementAt(i)).compareToIgnoreCase(val1) == 0) {
        v1.add(new Integer(i));
      }
      if (((String)fv.elementAt(i)).compareToIgnoreCase(val2) == 0) {
        v2.add(new Integer(i));
      }
    }

    int[] v1s = new int[v1.size()];
    int[] v2s = new int[v2.size()];
    // A label found on one side only gives 1; a label found on neither side gives 0.
    if (v1s.length == 0 && v2s.length != 0) return 1;
    if (v2s.length == 0 && v1s.length != 0) return 1;
    if (v1s.length == 0 && v2s.length == 0) return 0;

    else if ((val1.compareToIgnoreCase(val2) == 0)
             && (v1s.length == 1)
              && (v2s.length == 1)
                ) {
      return 0;
    }

    // For repeated labels, the sub-matrix of every pair of matching rows is reduced to one value
    // by AL.
    EMatrix grp = new EMatrix(v1s.length, v2s.length);
    for (int i = 0; i < v1s.length; i++)
      v1s[i] = (Integer)v1.get(i);
    for (int i = 0; i < v2s.length; i++)
      v2s[i] = (Integer)v2.get(i);

    for (int i = 0; i < v1s.length; i++)
      for (int j = 0; j < v2s.length; j++)
        grp.setElement(i, j, exm.getElement(v1s[i], v2s[j]));

    AL al = new AL();
    return al.compute(grp);
  }
  
  
  /**
   * Sets the distance matrix.
   * @param distM the distance matrix
   * @param matrixFile the name of the file with the matrix
   */
  public void setDistMatrix(EMatrix distM, String matrixFile) {
    this.distM = distM;
    this.matrixFile = matrixFile;
  }


  public void setOptions(String[] options) throws Exception {
    String listDistance = Utils.getOption('L', options);
    listDistance = Utils.unbackQuoteChars(listDistance);
	listDistance = RelUtils.removeQuotes(listDistance);
    // The -N flag turns normalization off, so it is enabled whenever the flag is absent.
    this.norm.setNorm(!Utils.getFlag('N', options));
    
    if (listDistance.length() != 0) {
      HashMap hm = RelUtils.nameOptions(listDistance);
      this.listDist = (ListDist)RelUtils.forName(ListDist.class,
                       (String)hm.get("name"),
                       (String[])hm.get("options"));
    }
    
    this.attrsMatrixPK = new HashMap();
    this.attrsMatrixPKFileNames = new HashMap();
    String matrixForAttr = "";
    // getOption removes each occurrence it returns, so the loop reads every repeated -ATTR_MATRIX
    // until none remain. Each value has the form "attribute:file".
    do {
	matrixForAttr = Utils.getOption("ATTR_MATRIX", options);
	if (matrixForAttr.length() != 0) {
	    matrixForAttr = RelUtils.removeQuotes(matrixForAttr);
	    matrixForAttr = Utils.unbackQuoteChars(matrixForAttr);
	    String[] opt = matrixForAttr.split(":");
	    EMatrix em = new EMatrix(new BufferedReader(new FileReader(opt[1])));
	    if (!em.isLabels()){
	      throw new Exception("Distance matrix in " + opt[1]
				  + " must have labels");
	    }
	    // An attribute may be given only one -ATTR_MATRIX.
	    if (this.attrsMatrixPK.containsKey(opt[0])) {
	      throw new Exception("-ATTR_MATRIX : Multiple declarations for the same attribute");
	    }
	    this.attrsMatrixPK.put(opt[0], em);
	    this.attrsMatrixPKFileNames.put(opt[0], opt[1]);
	}
    } while (matrixForAttr.length() != 0);
  
    this.attrsMatrixPKSet = new HashMap();
    this.attrsMatrixPKSetFileNames = new HashMap();
    String matrixForAttrSet = "";
    do {
	matrixForAttrSet = Utils.getOption("ATTR_MATRIX_SET", options);
	if (matrixForAttrSet.length() != 0) {
	    matrixForAttrSet = RelUtils.removeQuotes(matrixForAttrSet);
	    matrixForAttrSet = Utils.unbackQuoteChars(matrixForAttrSet);
	    String[] opt = matrixForAttrSet.split(":");
	    EMatrix em = new EMatrix(new BufferedReader(new FileReader(opt[1])));
	    if (!em.isLabels()){
	      throw new Exception("Distance matrix in " + opt[1]
				  + " must have labels");
	    }
	    if (this.attrsMatrixPKSet.containsKey(opt[0])) {
	      throw new Exception("-ATTR_MATRIX_SET : Multiple declarations for the same attribute");
	    }
	    this.attrsMatrixPKSet.put(opt[0], em);
	    this.attrsMatrixPKSetFileNames.put(opt[0], opt[1]);
	}
    } while (matrixForAttrSet.length() != 0);

    // A non-empty -A loads the matrix used as a shortcut in distance().
    this.matrixFile = Utils.getOption('A', options);
    if (this.matrixFile.length() != 0) {
      BufferedReader bfr = new BufferedReader(new FileReader(this.matrixFile));
      this.distM = new EMatrix(bfr);
    }

    // This runs last so every recognised option has already been removed from the array.
    Utils.checkForRemainingOptions(options);
  }


  public String[] getOptions() {

    // Five slots cover -N, -L with its value and -A with its value, plus two per -ATTR_MATRIX
    // and -ATTR_MATRIX_SET entry. Unused slots are padded with "" below.
    String[] options = new String[5 + 2*this.attrsMatrixPK.size() + 2*this.attrsMatrixPKSet.size()]; 
    int current = 0;

    // norm
    if(!this.norm.getNorm()) {
      options[current++] = "-N";
    }

    if (this.listDist != null) {
      options[current++] = "-L";
      options[current++] = "\"" + Utils.backQuoteChars(this.listDist.toSummaryString())
	+ "\"";
    }
    if (this.distM != null) {
      options[current++] = "-A";
      options[current++] = this.matrixFile;
    }
 
    Iterator it = this.attrsMatrixPKFileNames.keySet().iterator();
    while(it.hasNext()){
	String key = (String)it.next();
        options[current++] = "-ATTR_MATRIX";
	options[current++] = key + ":" + (String)this.attrsMatrixPKFileNames.get(key);
    }
    it = this.attrsMatrixPKSetFileNames.keySet().iterator();
    while(it.hasNext()){
	String key = (String)it.next();
        options[current++] = "-ATTR_MATRIX_SET";
	options[current++] = key + ":" + (String)this.attrsMatrixPKSetFileNames.get(key);
    }
    while (current < options.length) {
      options[current++] = "";
    }

    return options;
  }
  

  /**
   * @return an enumeration of all the available options.
   */
  public Enumeration listOptions(){

    FastVector fv = new FastVector(1);

    fv.addElement(new Option("\tDon't normalize numeric attributes.",
     		"N", 0, "-N"));

    fv.addElement(new Option("\tThe full class name of the list distance method\n"
			     + "\tfollowed by options (if any)",
		"L", 1, "-L \"<list_distance_class>\""));

    fv.addElement(new Option("\tRead the distance matrix from a file",
		"A", 0, "-A \"file_with_distance_matrix\""));

    return fv.elements();
  }

  /**
   * Returns the norm
   */
  public Norm getNorm(){
    return this.norm;
  }
  
  /**
   * Makes options text
   * @return the options as a string
   */
  protected static String makeOptionString(){

    StringBuffer optionsText = new StringBuffer();

    optionsText.append("\n\nGeneral options:\n\n");
    optionsText.append("-T <name of input file>\n");
    optionsText.append("\tSets input MTARFF file. (required)\n");
    optionsText.append("-M \"<distance_class>\"\n");
    optionsText.append("\tThe full class name of the main distance method\n");
    optionsText.append("\tfollowed by distance method options (if any). (required)\n");
    optionsText.append("-L \"<list_distance_class>\"\n");
    optionsText.append("\tThe full class name of the list distance method\n");
    optionsText.append("\tfollowed by options (if any).\n");
    optionsText.append("-O <name of output file>\n");
    optionsText.append("\tSets output file.\n");
    optionsText.append("-N <number>\n");
    optionsText.append("\tSets number of instances to compute mutual distances.\n");
    optionsText.append("\t(Default all instances from the main table)\n");
    optionsText.append("-D\n");
    optionsText.append("\tCompute only diagonal of the distance matrix\n");
    optionsText.append("\t(default - compute all matrix)\n");
    optionsText.append("-U\n");
    optionsText.append("\tompute only the upper triangle of the distance matrix (together with diagonal)\n");
    optionsText.append("\t(default - compute all matrix)\n");
    optionsText.append("-v\n");
    optionsText.append("\tVerbose mode.\n");
    optionsText.append("-h\n");
    optionsText.append("\tPrints help message.\n");
    
    return optionsText.toString();
  }

    
  /**
   * @return			a description of the distance
   */
  @Override
  public String toString() {
      
    StringBuffer text = new StringBuffer();
    text.append("\nRel Distance:" + "\n========================================\n");

    text.append("Distance name: " + "\"" + this.getClass().getName() + "\"\n");
    if(this.distM != null) {
      text.append("Distance matrix: " + "\"" + this.matrixFile + "\"\n");
    }
    text.append("Number of relations: " + this.mainRel.getRelSchema().size() + "\n");
    text.append("Main relation name: " + "\"" + this.mainRel.relationName() + "\"\n");
    text.append("Normalization of numeric attributes: " + this.norm.getNorm() + "\n");
    text.append("Is symmetric: " + (this instanceof Symmetrizable) +  "\n");
    text.append("Is reflexive: " + (this instanceof Reflexible) + "\n");

    // print the weight options if this is the main relation
    if (this.mainRel.isWeights()) {
      text.append("Weights of attributes for the main table:\n");
      int numAttrs = this.mainRel.numAttributes();
      int numRels = this.mainRel.numberOfChildren();	   
      // The weights array lists the attributes first and then one entry per child relation, in the
      // order of children().
      double[] weights = this.mainRel.getWeights();
      if (numAttrs > 0) text.append("Attributes:\n");
      for (int i=0; i<numAttrs; i++) {	
	text.append("  ");
           text.append(this.mainRel.attribute(i).name());
	text.append(" = ");
	   text.append(Utils.doubleToString(weights[i], 4));
	text.append("\n");
      }
      
      if (numRels > 0) text.append("Relations:\n");
      int i = 0;
      for (Enumeration e2 = this.mainRel.children(); e2.hasMoreElements(); i++) {
	Pointer pt = (Pointer)e2.nextElement();
        text.append("  ");
	   text.append(pt.getToRel().relationName());
	text.append(" = ");
	   text.append(weights[numAttrs+i]);
	text.append("\n");
      }
      text.append("}");
      text.append("\n");	
    }		
    text.append("====\n");

    return text.toString();
  }

  /**
   * Returns a short string describing the distance
   */
  public String toSummaryString() {
      StringBuffer text = new StringBuffer();
      text.append(this.getClass().getName());
      
      String[] options = this.getOptions();
      for (int i=0;i<options.length;i++) {
	  if(options[i] != null && options[i].trim().length() != 0) {
	      text.append(" ");
	      text.append(options[i]);
	  }
      }
      
      return text.toString();
  }
 
  /**
   * Testing method
   */
  public static void main(String args[]) {

    try {

      Reader r = null;
      FileWriter fileWriter = null;
      RelDistance relDist = null;
      RelSchema relSchema = null; // the database
      Relation rootRel = null;
      int num = 0, currNum = 0;
      long t = 0;

      String distString = Utils.getOption('M', args);
      String numString = Utils.getOption('N', args);
      
      String outputFileString = Utils.getOption('O', args);
      String trainFileString = Utils.getOption('T', args);
      
      boolean output = Utils.getFlag('o', args);
      boolean upper = Utils.getFlag('U', args);
      boolean diagonal = Utils.getFlag('D', args); //diagonal of the matrix ONLY!
      boolean verbose = Utils.getFlag('v', args);
      boolean help = Utils.getFlag('h', args);
      
      String dstString = ""; // used to print the name of distance to help

      Utils.checkForRemainingOptions(args);

      if (distString.length() <= 0) {
	    System.err.println(makeOptionString());
	    throw new Exception("No distance measure given.");
      }

      HashMap hm = RelUtils.nameOptions(distString);
      dstString = (String)hm.get("name");
      relDist = (RelDistance)RelUtils.forName(RelDistance.class, (String)hm.get("name"), (String[])hm.get("options"));
  
      if (help) {
	    String dstOptions = "";
	
	      if (relDist != null) { 
	      Enumeration e = relDist.listOptions();
	      dstOptions = dstOptions + "\nOptions specific to " + dstString + ":\n\n";
	      while (e.hasMoreElements()) {
		Option o = (Option)e.nextElement();
		   dstOptions = dstOptions + o.synopsis() + "\n";
		   dstOptions = dstOptions + o.description() + "\n";
	      }
	      }
	      System.err.println(makeOptionString() + dstOptions);
	      throw new Exception("Help requested.");
      }

      if (trainFileString.length() <= 0) {
	    System.err.println(makeOptionString());
	    throw new Exception("No training file given.");
      }
  
      // construct the objects
      r = new BufferedReader(new FileReader(trainFileString));
      // The schema is read from the file given by -T; the distance is bound to it before any
      // distance is computed.
      relSchema = new RelSchema(r);
      rootRel = relSchema.getRootRel();
      relDist.setRelSchema(relSchema);
      relSchema.setMissingDist(relDist);

      if (verbose) System.out.print(relDist);

      // open the output file
      if (outputFileString.length() > 0)
	    fileWriter = new FileWriter(outputFileString);

      //  	determine the number of instances
      if (numString.length() > 0)
    	num = Integer.parseInt(numString);

      if (num > 0)
    	currNum = Math.min(num, rootRel.numInstances());
      else
    	currNum = rootRel.numInstances();
		
      EMatrix m = new EMatrix(currNum, currNum);
      
      // compute distance beetween the first instances
      RelDistance dist = relSchema.getDist(rootRel);
      for(int i = 0; i < currNum; i++){
      if(upper) {
        // Only pairs with j >= i are computed and each is mirrored into both cells. The time is
        // doubled so the average below still spreads over currNum*currNum cells.
        for(int j = i; j < currNum; j++){
	      long trainTimeStart = System.currentTimeMillis();
          double d =  dist.distance(rootRel.instance(i), rootRel.instance(j));
	      t += 2*(System.currentTimeMillis() - trainTimeStart);
          m.setElement(i, j, d);
          m.setElement(j, i, d);
        }
      } else {
          // Diagonal mode computes only (i, i); the other cells keep their initial values.
          if(diagonal) {
			  long trainTimeStart = System.currentTimeMillis();
              double d = dist.distance(rootRel.instance(i), rootRel.instance(i));
			  t += (System.currentTimeMillis() - trainTimeStart);
              m.setElement(i, i, d);
          } else {
              for(int j = 0; j < currNum; j++){
          	long trainTimeStart = System.currentTimeMillis();
            double d = dist.distance(rootRel.instance(i), rootRel.instance(j));
		t += (System.currentTimeMillis() - trainTimeStart);
            m.setElement(i, j, d);
          }
        }
      }
     }
		
      // set the names of columns and rows		               
      FastVector names = new FastVector(currNum);
      for (int i = 0; i < currNum; i++) {
        int keyIndex = rootRel.getKeyIndex();
        // Names are added only when the root relation has a key, so the name list can stay empty.
        if(keyIndex >= 0) {
          Instance currInst = rootRel.instance(i);
          if(rootRel.attribute(keyIndex).isNumeric()) {
              names.addElement(""+currInst.value(keyIndex));
          } else {
              names.addElement(""+currInst.stringValue(keyIndex));
          }
	    }
       }
       m.setColumnNames(names);
       m.setRowNames(names);

      // t is in milliseconds, and the long division truncates before the value is scaled to
      // seconds, e.g. t = 2500 and currNum = 10 give 25, shown as 0.03.
      String tString = Utils.doubleToString(t/(currNum*currNum)/1000.0, 2);
      if (verbose && dist.listDist != null) {
        System.out.println("\nList Distance:");
	    System.out.println(dist.listDist);
      }
      if (verbose) {
        System.out.print("\nThe resulting distance matrix is symetric: " + m.isSymmetric());
        System.out.println("\nAverage time of computing mutual distances: " + tString + " seconds\n");
      }
      // The matrix goes to standard output in verbose mode, or when no output file is given,
      // unless -o is set.
      if((verbose || fileWriter == null) && !output) System.out.print(m.toString());

      if(fileWriter != null) {
        m.write(fileWriter);
        fileWriter.close();
      }

      if(output){
		String s = dist.toSummaryString();
		// The output path is built from the summary string. For "weka.a.B -N" the first
		// replacement gives "matrix/B -N", removing whitespace gives "matrix/B-N", and the suffix
		// gives "matrix/B-N.dist.matrix". Without any option, "weka.a.B" gives "matrix/B.dist.matrix".
		s = s.replaceAll("[^\\s]+\\.([^\\s\\.]+(\\s.*)?)$", "matrix/$1");
		// Package prefixes beginning with "weka." are stripped from any nested class names in the
		// options, before the suffix is added, so that a last nested class keeps its name.
		s = s.replaceAll("weka\\.[^\\-]+\\.([^\\.\\-,]+)", "$1");
		s = s.replaceAll("\"", "");
		s = s.replaceAll("\\s", "");
		fileWriter = new FileWriter(s + ".dist.matrix");
        m.write(fileWriter);
        fileWriter.close();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
	
}
