package weka.rl.core.kernel;

import java.util.Enumeration;
import java.util.HashMap;

import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.Norm;
import weka.rl.core.Pointer;
import weka.rl.core.RelException;
import weka.rl.core.RelSchema;
import weka.rl.core.RelUtils;
import weka.rl.core.Relation;
import weka.rl.core.distance.RelDistance;
import weka.rl.core.kernel.elem.ElemKernel;
import weka.rl.core.kernel.elem.ElemNormPolyKernel;
import weka.rl.core.kernel.elem.ElemPolyKernel;
import weka.rl.core.kernel.elem.ElemRBFKernel;
import weka.rl.core.kernel.list.ListKernel;
import weka.rl.core.kernel.set.SetKernel;

/** 
 * Complex relational kernel. Possible two complex kernels are direct product and direct sum kernel.
 */

public class RConvKernel extends RelKernel {
  
  /** Enable the use of the RBF kernel by default. */
  public final static boolean USE_RBF_DEFAULT = false; 
  
  /** Term kernel */
  protected ElemKernel elemKernel = null;
  
  /** Set kernel */
  protected SetKernel setKernel = null;
  
  /** List kernel */
  protected ListKernel listKernel = null;
	  
  /** The exponent for the polynomial kernel. */
  protected double exponent = ElemPolyKernel.EXPONENT_DEFAULT;
  
  /** Use lower-order terms? */
  protected boolean lowerOrder = false;

  /** The Gamma for the RBF kernel. */
  protected double gamma = ElemRBFKernel.GAMMA_DEFAULT;
  
  /** True for feature-space normalization */
  protected boolean featureSpaceNormalization = false;

  /** Use RBF kernel instead of poly kernel. */
  protected boolean useRBF = false;

  /** Direct product kernel: 0, direct sum kernel: 1 */
  protected int typeComplexKernel = 0;
  
  /** Normalization of a vector of kernels */
  protected boolean normVector = true;
  
  /** Weights of attributes */
  protected HashMap attrsWeights = new HashMap();
    
  /**
   * Sets the relational schema
   *
   * @param relSchema a relational schema.
   * @throws RelException if something goes wrong
   */
  public void setRelSchema(RelSchema relSchema) throws RelException {
    
    // setOptions must run before this, because elemKernel and setKernel are only created there;
    // otherwise this throws a NullPointerException.
    super.setRelSchema(relSchema);	  	
    Norm n = new Norm();
    n.setRelSchema(relSchema);
    elemKernel.setNorm(n);
    elemKernel.setRelSchema(relSchema);
    setKernel.setRelSchema(relSchema);
    
    Enumeration rels = relSchema.relations();	
    while (rels.hasMoreElements()) {
      Relation rel = (Relation) rels.nextElement();
      
      int numAttrs = rel.numAttributes();
      int numAttrsList = rel.numListAttr();
      int numChildren = rel.numberOfChildren();
      int numParents = rel.numberOfParents();
      
      // Layout is slot 0 for the summed weight of plain attributes (not key, foreign key, class or
      // list), then one slot per list attribute, then one per child and one per parent. One list
      // attribute, two children and no parents gives length 4.
      double[] d = new double[1 + numAttrsList + numChildren + numParents];	    	
      int l = 1;
      
      if (rel.isWeights()) {
	double[] weights = rel.getWeights();
	
	for (int i = 0; i < numAttrs; i++) {
	  if (!rel.isKey(rel.attribute(i)) &&
	      !rel.isForeignKey(rel.attribute(i)) &&
	      (rel.classIndex() != rel.attribute(i).index()) &&
	      !rel.isListAttr(i)) {
	    // sum elements
	    d[0] += weights[i];
	  }    	
	}    
	
	for (int i = 0; i < numAttrs; i++) {
	  if (rel.isListAttr(i, Relation.LIST_OF_FOREIGN_KEYS)) {
	    // Sets
	    d[l++] = weights[i];
	  }
	}   
	
	// num children + num parents
	for (int i = 0; i < numChildren + numParents; i++) {
	  // Child and parent weights are stored after the numAttrs attribute weights, so the weights
	  // array needs at least numAttrs + numChildren + numParents entries.
	  d[l++] = weights[numAttrs + i];
	}
      }	else {
	// Without weights every slot is 1, so slot 0 is 1 rather than the number of plain attributes.
	for (int i = 0; i < d.length; i++) {
	  d[i] = 1;
	}
      }
      
      // Keyed by relation name because relKernel looks the weights up by the name of rel2.
      attrsWeights.put(rel.relationName(), d);
    }	 
  }
  
  /** 
   * Checks if only elementary kernel is used.
   * @return true if a linear kernel.  
   */
  public boolean isLinear() {
    return (relSchema.size() == 1) && (!useRBF) && (exponent == 1.0);
  }
  
  /**
   * Computes a result of relational kernel for two instances.
   * @param id1 the index of an instance in a relation
   * @param id2 the index of an instance in a relation
   * @param inst1 the first instance
   * @param rel2 the second relation
   * @return the result of relational kernel for instances.
   * @throws RelException if something goes wrong
   */
  public double relKernel(int id1, int id2, Instance inst1, Relation rel2) throws RelException {
		
    Instance inst2 = rel2.instance(id2);
    Relation rel1 = (Relation) inst1.dataset();
    
    // The Gram matrix shortcut applies only to the root relation with a non-numeric key. A
    // RelException falls through to the full computation.
    if (gramM != null && relSchema.getRootRel().relationName().equals(rel2.relationName())) {
      int keyIndex = rel2.getKeyIndex();	    
      try {	    	
	if (!rel2.attribute(keyIndex).isNumeric()) {
	  return gramM.getElement(inst1.stringValue(keyIndex), inst2.stringValue(keyIndex));
	}
      } catch (RelException e) {
      }	
    }      
    
    double relKernelVal = 1;
    int maxDepth = relSchema.getMaxDepth();
    int currentDepth = relSchema.getCurrentDepth();
    // Recursion is allowed when the depth is unlimited (negative maxDepth) or the next level stays
    // within maxDepth. With maxDepth 2, depth 1 recurses (2 <= 2) and depth 2 does not; maxDepth 0
    // never recurses.
    boolean doRecursion = (((maxDepth >= 1) && ((currentDepth + 1) <= maxDepth)) || (maxDepth < 0));
    double val = 0;
    int iterator = 0;
    
    // If id1 == -1, then the first instances is outside rel2
    boolean sameRel = (id1 != -1);
    
    double[] weights = (double[]) attrsWeights.get(rel2.relationName());	
    int l = 1;
    double kernelListOfChars = 0;
    
    
    // The combination starts from the identity: 1 for the direct product, 0 for the direct sum.
    if (typeComplexKernel == 0) {
      relKernelVal = 1;
    }	else {	    		
      relKernelVal = 0;
    }	
    
    Pointer track = null;
    if (!relSchema.emptyTrack()) {
      track = relSchema.peekTrack();	    	
    }
    
    // The cache is keyed by relation, depth and both ids. Checking it before any recursion avoids
    // recomputing shared subterms.
    if (relKernelCache.isCache(rel2, currentDepth, id1, id2)) {
	return relKernelCache.getCache(rel2, currentDepth);
    }
    
    if (rel2.isListsOfChars()) {
      for (int i = 0; i < inst2.numAttributes(); i++) {	
	if (rel2.isListAttr(i, Relation.LIST_OF_CHARS)) {	    	
	  kernelListOfChars = listKernel.computeFromSequencesOfChars(inst1.stringValue(i), inst2.stringValue(i));	    	
	}
      }
    }

    if (doRecursion) {
      
      // Nested relKernel calls must see the deeper level. The setCurrentDepth call after the loops
      // restores the original depth before the result is cached under it.
      relSchema.setCurrentDepth(currentDepth + 1);
	    
      // The lists of rel1 and rel2 are paired by position, so both relations must list their
      // pointers in the same order.
      for (int i = 0; i < rel2.lists().size(); i++) {
	  
	Pointer pt1 = (Pointer) rel1.lists().elementAt(i);		
	Relation toRel1 = pt1.getToRel();		
	Relation fromRel1 = pt1.getFromRel();		
	Attribute attrFrom1 = fromRel1.attribute(pt1.getFromAttrIndex());	
	Attribute attrTo1 = toRel1.attribute(pt1.getToAttrIndex());	    	
	
	Pointer pt2 = (Pointer) rel2.lists().elementAt(i);		
	Relation toRel2 = pt2.getToRel();		
	Relation fromRel2 = pt2.getFromRel();		
	Attribute attrFrom2 = fromRel2.attribute(pt2.getFromAttrIndex());		
	Attribute attrTo2 = toRel2.attribute(pt2.getToAttrIndex());	    	
	
	// A list value is a comma-separated string of keys. Each key is resolved to its index in the
	// target attribute, and an unknown key gives -1.
	String[] s1 = inst1.stringValue(attrFrom1).split(",");
	String[] s2 = inst2.stringValue(attrFrom2).split(",");		
	
	EMatrix kMatrix = new EMatrix(s1.length, s2.length);
	
	double kList = 0;
	
	for (int m = 0; m < s1.length; m++) {
	  for (int n = 0; n < s2.length; n++) {		    	
	    
	    double d1 = attrTo1.indexOfValue(s1[m]);
	    double d2 = attrTo2.indexOfValue(s2[n]);
	    // The pointer is pushed around each set kernel call so nested computations know the path
	    // taken, and popped right after to keep the track balanced.
	    relSchema.pushTrack(pt2);		    		    
	    kMatrix.setElement(m, n, setKernel.computeSetKernel(d1, d2, attrTo1, attrTo2, toRel1, toRel2, true, sameRel));
	    relSchema.popTrack();
	  }
	}
	
	// Norm 1 normalizes by the self-similarity matrices of both lists. Every other setting uses
	// the raw list kernel.
	switch(listKernel.getNorm()) {
		    		
	  default:				
	    // Each list uses the next weight slot, matching the per-list slots filled in setRelSchema.
	    kList = weights[l++] * listKernel.compute(kMatrix);				
	    break;
		    		
	  case 1:

	    EMatrix m1 = new EMatrix(s1.length, s1.length);
	    EMatrix m2 = new EMatrix(s2.length, s2.length);
		    			
	    // m1 is symmetric, so only the upper triangle is computed and mirrored. Three items need 6
	    // set kernel calls instead of 9.
	    for (int m = 0; m < s1.length; m++) {
	      for (int n = m; n < s1.length; n++) {
		double d1 = attrTo1.indexOfValue(s1[m]);
		double d2 = attrTo1.indexOfValue(s1[n]);
		relSchema.pushTrack(pt2);
		double k = setKernel.computeSetKernel(d1, d2, attrTo1, attrTo1, toRel1, toRel1, true, sameRel);			    			
		m1.setElement(m, n, k);
		m1.setElement(n, m, k);
		relSchema.popTrack();
	      }
	    }		    		
	    for (int m = 0; m < s2.length; m++) {
	      for (int n = m; n < s2.length; n++) {
		double d1 = attrTo2.indexOfValue(s2[m]);
		double d2 = attrTo2.indexOfValue(s2[n]);
		relSchema.pushTrack(pt2);
		double k = setKernel.computeSetKernel(d1, d2, attrTo2, attrTo2, toRel2, toRel2, true, sameRel);		    				
		m2.setElement(m, n, k);
		m2.setElement(n, m, k);
		relSchema.popTrack();
	      }
	    }
	    kList = weights[l++] * listKernel.computeNormalized(kMatrix, m1, m2);
	    break;
		    		
	}
	
	// Counts combined sub-kernels. The direct sum divides by this count when normVector is set.
	iterator++;			
			
	switch (typeComplexKernel) {
	  case 0: relKernelVal *= kList; break;
	  case 1: relKernelVal += kList; break;
	}			
	
      }
			
      FastVector links = rel2.links();	    
      for (int i = 0; i < links.size(); i++) {
	  
	Pointer pt1 = (Pointer) rel1.links().elementAt(i);		
	Relation toRel1 = pt1.getToRel();		
	Relation fromRel1 = pt1.getFromRel();		
	Attribute attrFrom1 = fromRel1.attribute(pt1.getFromAttrIndex());	
	Attribute attrTo1 = toRel1.attribute(pt1.getToAttrIndex());	    	
	
	Pointer pt2 = (Pointer) rel2.links().elementAt(i);		
	Relation toRel2 = pt2.getToRel();		
	Relation fromRel2 = pt2.getFromRel();		
	Attribute attrFrom2 = fromRel2.attribute(pt2.getFromAttrIndex());	
	Attribute attrTo2 = toRel2.attribute(pt2.getToAttrIndex());
	
	// skip the link leading straight back along the current track
	if ((!relSchema.emptyTrack()) && (track.equalPointerInverse(pt2))) {
	  l++;
	} else {			
	  
	  // Maps the foreign-key value of the source attribute into the value space of the target
	  // attribute before the set kernel compares it.
	  double d1 = RelDistance.convertValue(attrFrom1, attrTo1, inst1.value(attrFrom1));
	  double d2 = RelDistance.convertValue(attrFrom2, attrTo2, inst2.value(attrFrom2));			
	  relSchema.pushTrack(pt2);
	  double setK;

	  // A zero weight gives the neutral element (1 for the product, 0 for the sum), so that link
	  // does not change relKernelVal.
	  if (weights[l++] != 0) { 
	    setK = weights[l - 1] * setKernel.computeSetKernel(d1, d2, attrTo1, attrTo2, toRel1, toRel2, true, sameRel);		    		
	  }	else if (typeComplexKernel == 0) {
	    setK = 1;
	  } else {
	    setK = 0;
	  }
	  
	  // Counted even when the weight is zero, so such links still enlarge the divisor of the
	  // direct sum.
	  iterator++;
	  relSchema.popTrack();
	  
	  switch (typeComplexKernel) {
	    case 0: relKernelVal *= setK; break;
	    case 1: relKernelVal += setK; break;
	  }			
		    
	} 				
	
      }
      
      relSchema.setCurrentDepth(currentDepth);
    }
    
    switch (typeComplexKernel) {
      case 0: {
	try {
	  // Direct product is weights[0] times (element kernel plus character-list kernel) times the
	  // product of all sub-kernels.
	  val = weights[0] * (elemKernel.eval(id1, id2, inst1, rel2) + kernelListOfChars) * relKernelVal;
	} catch (KernelException e) {
	  // If the element kernel fails, only the sub-kernel product is used when there is one, and 1
	  // otherwise.
	  if (doRecursion && iterator != 0) {
	    val = relKernelVal;
	  } else {
	    val = 1;				
	  }
	}
	break;
      }
      case 1: {
	try {
	  val = weights[0] * (elemKernel.eval(id1, id2, inst1, rel2) + kernelListOfChars) + relKernelVal;
	  if (normVector) {
	    // Averages over the element term and the sub-kernels. An element term of 0.8 with
	    // sub-kernels summing to 1.2 gives (0.8 + 1.2) / 3 = 0.667.
	    val = val / (1 + iterator);
	  }
	} catch (KernelException e) {
	  if (doRecursion && iterator != 0 && normVector) {
	    // Without the element term, the average is taken over the sub-kernels only. If normVector
	    // is off, the fallback is 1.
	    val = relKernelVal / iterator;
	  } else {
	    val = 1;				
	  }
	}
	break;
      }
    }
	    
    relKernelCache.setCache(rel2, currentDepth, val);	    	    
    return val;		
  }
  
  /**
   * Computes a result of element kernel for two instances.
   * @param inst1 the first instance
   * @param inst2 the second instance
   * @return the result of element kernel for two instances.
   * @throws KernelException if something goes wrong
   */
  public double elemKernel(Instance inst1, Instance inst2) throws RelException, KernelException {
	    
    return elemKernel.eval(inst1, inst2);
  }  
  
  /**
   * Returns the number of evaluations of element kernel.
   * @return the number of evaluations of element kernel.
   */
  public int numEvals() {
    
    return elemKernel.numEvals();
  }  
  
  /**
   * Call the cleaning function of subkernels
   * @throws RelException if something goes wrong
   */
  public void clean() throws RelException {
    
    super.clean();
    elemKernel.clean();
  }  
  
  /**
   * Parses a given list of options. <p/>
   *
   <!-- options-start -->
   * Valid options are: <p/>
   * 
   * <pre> -E &lt;double&gt;
   *  The exponent for the polynomial kernel. (default 1)</pre>
   * 
   * <pre> -G &lt;double&gt;
   *  Gamma for the RBF kernel. (default 0.01)</pre>
   * 
   * <pre> -F
   *  Feature-space normalization (only for
   *  non-linear polynomial kernels).</pre>
   * 
   * <pre> -O
   *  Use lower-order terms (only for non-linear
   *  polynomial kernels).</pre>
   * 
   * <pre> -R
   *  Use RBF kernel. (default poly)</pre>
   * 
   * <pre> -A &lt;int&gt;
   *  The size of the kernel cache. (default 250007, use 0 for full cache)</pre>
   * 
   * <pre> -Q "&lt;set_kernel_class options&gt;"
   *  The full class name of the set kernel
   *  followed by set kernel options (if any)</pre>
   * 
   * <pre> -B "&lt;list_kernel_class options&gt;"
   *  The full class name of the list kernel
   *  followed by list kernel options (if any)</pre>
   * 
   * <pre> -K &lt;0|1&gt;
   *  Type of the complex kernel (0-direct product, 1-direct sum kernel)</pre>
   * 
   * <pre> -N
   *  Turn off normalization of the vector of kernels</pre>
   * 
   <!-- options-end -->
   *
   * @param options the list of options as an array of strings
   * @throws Exception if an option is not supported

   */
  public void setOptions(String[] options)
    throws Exception {
    
    // -K is optional and defaults to the direct product. A non-integer value throws
    // NumberFormatException.
    String typeKernelName = Utils.getOption('K', options);
    if (typeKernelName.length() != 0) {
      typeComplexKernel = Integer.parseInt(typeKernelName);
      if ((typeComplexKernel != 0) && (typeComplexKernel != 1)) {
	throw new Exception("Wrong type of the complex kernel (-K <0|1>)");
      }	  
    } else {
      typeComplexKernel = 0;
    }
    
    normVector = !Utils.getFlag('N', options);	
    
    String exponentsString = Utils.getOption('E', options);
    if (exponentsString.length() != 0) {
      exponent = (new Double(exponentsString)).doubleValue();
    }
    
    String gammaString = Utils.getOption('G', options);
    if (gammaString.length() != 0) {
      gamma = (new Double(gammaString)).doubleValue();
    }
    
    useRBF = Utils.getFlag('R', options);
    featureSpaceNormalization = Utils.getFlag('F', options);
    
    // RBF excludes feature-space normalization and lower-order terms, and so does exponent 1. The
    // checks below enforce these combinations.
    if (useRBF && featureSpaceNormalization) {
      throw new Exception("RBF machine doesn't require feature-space normalization.");
    }
    
    if ((exponent == 1) && featureSpaceNormalization) {
      throw new Exception("Can't use feature-space normalization with linear machine.");
    } 	
    
    lowerOrder = Utils.getFlag('O', options);
    
    if (useRBF && lowerOrder) {
      throw new Exception("Can't use lower-order terms with RBF machine.");
    }
    
    if ((exponent == 1) && lowerOrder) {
      throw new Exception("Can't use lower-order terms with linear machine.");
    } 
    
    // Chooses the poly kernel, the normalized poly kernel, or RBF. RBF wins whenever -R is given.
    if (!useRBF && !featureSpaceNormalization) {
      elemKernel = new ElemPolyKernel(exponent, cacheSize, lowerOrder);
    } else if (!useRBF && featureSpaceNormalization) {
      elemKernel = new ElemNormPolyKernel(exponent, cacheSize, lowerOrder);
    } else {
      elemKernel = new ElemRBFKernel(cacheSize, gamma);
    }
    
    String setKernelName = Utils.getOption('Q', options);
    setKernelName = RelUtils.removeQuotes(setKernelName);
    setKernelName = Utils.unbackQuoteChars(setKernelName);
    if (setKernelName.length() != 0) {
      HashMap hm = RelUtils.nameOptions(setKernelName);
      setKernel = (SetKernel) RelUtils.forName(SetKernel.class, (String) hm.get("name"), (String[]) hm.get("options"));
      // The set kernel receives this instance as a back-reference.
      setKernel.setRConvKernel(this);
    }	else {
      // With no -Q, CrossProdKernel is used; with no -B, GaertnersListKernel is used.
      setKernel = (SetKernel) RelUtils.forName(SetKernel.class, "weka.rl.core.kernel.set.CrossProdKernel", null);
      setKernel.setRConvKernel(this);
    }	
    
    String listKernelName = Utils.getOption('B', options);
    listKernelName = RelUtils.removeQuotes(listKernelName);
    listKernelName = Utils.unbackQuoteChars(listKernelName);
    if (listKernelName.length() != 0) {
      HashMap hm = RelUtils.nameOptions(listKernelName);
      listKernel = (ListKernel) RelUtils.forName(ListKernel.class, (String) hm.get("name"), (String[]) hm.get("options"));
    }	else {
      listKernel = (ListKernel) RelUtils.forName(ListKernel.class, "weka.rl.core.kernel.list.GaertnersListKernel", null);
    }	
    
    // Runs last, after this class has consumed its own options, so the superclass only sees what
    // remains.
    super.setOptions(options);
  }
  
  /**
   * Gets the current settings of the relational kernel.
   *
   * @return an array of strings suitable for passing to setOptions
   */
  public String[] getOptions() {
		
    String[] options = super.getOptions();
    int current = options.length;
    
    // There are 14 extra slots, the most this method can write: -E, -G, -Q, -B and -K with their
    // values (10) plus the four flags -F, -O, -R and -N.
    String[] newOptions = new String[options.length + 14];	
    System.arraycopy(options, 0, newOptions, 0, options.length);	
    
    newOptions[current++] = "-E";
    newOptions[current++] = "" + exponent;	
    
    newOptions[current++] = "-G";
    newOptions[current++] = "" + gamma;	
    
    if (featureSpaceNormalization) {
      newOptions[current++] = "-F";
    }	
    
    if (lowerOrder) {	    
      newOptions[current++] = "-O";
    }	
    
    if (useRBF) {
      newOptions[current++] = "-R";
    }
    
    if (setKernel != null)  {
      newOptions[current++] = "-Q";
      // Quoting and back-quoting keep the nested kernel options together as one token. setOptions
      // reverses both steps.
      newOptions[current++] = "\"" + Utils.backQuoteChars(setKernel.toSummaryString()) + "\"";
    }
    
    if (listKernel != null)  {
      newOptions[current++] = "-B";
      newOptions[current++] = "\"" + Utils.backQuoteChars(listKernel.toSummaryString()) + "\"";
    }
    
    newOptions[current++] = "-K";
    newOptions[current++] = "" + typeComplexKernel;
    
    if (!normVector)  {
      newOptions[current++] = "-N";
    }
    
    // Unused slots are filled with empty strings.
    while (current < newOptions.length) {
      newOptions[current++] = "";
    }		
    
    return newOptions;
  }
  
  /**
   * Returns an enumeration describing the available options.
   *
   * @return an enumeration of all the available options.
   */
  public Enumeration listOptions() {
    
    FastVector fv = new FastVector();
    
    Enumeration e = super.listOptions();
    while (e.hasMoreElements()) {
      Option o = (Option) e.nextElement();
      fv.addElement(o);
    }
    
    fv.addElement(new Option("\tThe exponent for the polynomial kernel. (default 1)", "E", 1, "-E <double>"));
    fv.addElement(new Option("\tGamma for the RBF kernel. (default 0.01)", "G", 1, "-G <double>"));
    fv.addElement(new Option("\tFeature-space normalization (only for\n\tnon-linear polynomial kernels).", "F", 0, "-F"));
    fv.addElement(new Option("\tUse lower-order terms (only for non-linear\n\tpolynomial kernels).", "O", 0, "-O"));
    fv.addElement(new Option("\tUse RBF kernel. (default poly)", "R", 0, "-R"));
    fv.addElement(new Option("\tThe size of the kernel cache. (default 250007, use 0 for full cache)", "A", 1, "-A <int>"));
    fv.addElement(new Option("\tThe full class name of the set kernel\n\tfollowed by set kernel options (if any)", "Q", 1, "-Q \"<set_kernel_class options>\""));
    fv.addElement(new Option("\tThe full class name of the list kernel\n\tfollowed by list kernel options (if any)", "B", 1, "-B \"<list_kernel_class options>\""));
    fv.addElement(new Option("\tType of the complex kernel (0-direct product, 1-direct sum kernel)", "K", 1, "-K <0|1>"));
    fv.addElement(new Option("\tTurn off normalization of the vector of kernels", "N", 0, "-N"));
    
    
    return fv.elements();
  }
  
  /**
   * prints the kernel in human readable form
   */
  public String toString() {	
    String s = "";
    s += "-----\n";
    s += "Rel kernel name: \"" + getClass().getName() + "\"\n";
    s += super.toString();	    	
    s += "-----\n";
    s += elemKernel;	
    s += "-----\n";
    s += setKernel;	
    s += "-----\n";
    s += listKernel;	
    return s;
  }	
}
