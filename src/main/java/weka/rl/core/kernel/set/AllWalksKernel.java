package weka.rl.core.kernel.set;

import java.io.FileWriter;
import java.util.Enumeration;

import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.core.EMatrix;
import weka.rl.core.RelException;
import weka.rl.core.Relation;

/**
 * Class computing all walks kernel for bags of graphs
 * (all walks kernel). The kernel assumes the graph is
 * represented in ILP (mi/mi-Graph) style with the following
 * graph structure:
 * structure :- vertices(V) bond(V,V)
 * vertices = Relation("vertices")
 * bonds = Relation("bonds")
 * 
 * The kernel implemented here is a product graph kernel.
 * 
 * Right now the kernel works only for chemical compounds.
 * 
 */
public class AllWalksKernel 
  extends SetKernel {
  
  /** The constant defining names of the attributes */
  public static final String ATOM_1 = "atom1";
  /**
   * These are attribute names that are looked up in the "bond" relation of each schema.
   */
  public static final String ATOM_2 = "atom2";
  public static final String BOND_TYPE = "bondtype";
  
  /** The type of the kernel (1 - exponential, 2 - geometric) */
  protected int kernelType = 1;
  
  /** Whether to use 0-1 simple adjacency matrix */
  protected boolean simpleKernel = false;
  
  /** The gamma parameter */
  protected double gamma = 0.5;
  
  /**
   * Computes kernel for a group of two sets.
   *
   * @param val1 the value of the first bag id attribute
   * @param val2 the value of the second bag id attribute
   * @param attrTo1 the bag id attribute in the first relation
   * @param attrTo2 the bag id attribute in the second relation
   * @param rel1 the relation containing at least the first set
   * @param rel2 the relation containing at least the second set
   * @param norm whether to normalized
   * @param sameRel the kernel is computed between the sets in
   * the same relation
   *
   * @return kernel value for a group of two sets
   * @throws RelException if can't compute kernel
   */
  public double computeSetKernel(double val1, double val2,
                                 Attribute attrTo1, Attribute attrTo2,
                                 Relation rel1, Relation rel2,
                                 boolean norm, boolean sameRel) throws RelException {
  
    // These are the row indices of each bag's vertices in its relation.
    int [] indx1 = rel1.getIndices(attrTo1, val1);
    int [] indx2 = rel2.getIndices(attrTo2, val2);
    int n1  = indx1.length;
    int n2  = indx2.length;
    int keyIndx1 = rel1.getKeyIndex();
    int keyIndx2 = rel2.getKeyIndex();
    FastVector commonVertices = new FastVector();
    
    // A product graph vertex is a pair of equal instances, one from each graph, named
    // "key1<->key2". For 3 and 4 vertices with 2 equal pairs, the product graph is 2x2.
    if ((n1 > 0) && (n2 > 0)) {
      
      // first find all common vertices 
      // number of commonVertices will be the size of the product graph
      for (int i = 0; i < n1; i++) {
        Instance i1 = rel1.instance(indx1[i]); 
        for (int j = 0; j < n2; j++) {
          Instance i2 = rel2.instance(indx2[j]);
          if (Relation.equalInstances(i1, i2)) {
            commonVertices.addElement(i1.stringValue(keyIndx1)+"<->"+i2.stringValue(keyIndx2));
          }
        }
      }
      
      // With no equal vertex pair the kernel is 0.
      if (commonVertices.size() == 0) {
        return 0;
      }
      
      // create product EMatrix
      EMatrix em = new EMatrix(commonVertices.size(),
          commonVertices.size());
      // Rows and columns are named so that setElement can address cells by vertex pair name below.
      try {
        em.setColumnNames(commonVertices);
        em.setRowNames(commonVertices);
      } catch (Exception e) {
        throw new RelException(e.getLocalizedMessage());
      }
            
      // find vertex adjacency
      for (int i = 0; i < commonVertices.size(); i++) {
        String name1 = (String)commonVertices.elementAt(i);
        // The split uses the "<->" separator, so ids[0] is the key in the first graph and ids[1]
        // is the key in the second. Key values must not contain "<->".
        String [] ids1 = name1.split("<\\->");
        // Each unordered vertex pair is visited once, with i before j. Both the (name1, name2) and
        // the (name2, name1) cells are set and the diagonal is never set here.
        for (int j = i+1; j < commonVertices.size(); j++) {
          String name2 = (String)commonVertices.elementAt(j);
          String [] ids2 = name2.split("<\\->");
          
          // now find adjacency between vertices in the two graphs
          // get bond relations (they should be contained in the schemata 
          // of both relations)
          Relation relBond1 = rel1.getRelSchema().relation("bond");
          Relation relBond2 = rel2.getRelSchema().relation("bond");
          
          Attribute pkAtom1 = rel1.attribute(rel1.getKeyIndex());
          Attribute pkAtom2 = rel2.attribute(rel2.getKeyIndex());
          Attribute atom1_1 = relBond1.attribute(ATOM_1);
          Attribute atom1_2 = relBond1.attribute(ATOM_2);
          Attribute atom2_1 = relBond2.attribute(ATOM_1);
          Attribute atom2_2 = relBond2.attribute(ATOM_2);
          Attribute attrBondType1 = relBond1.attribute(BOND_TYPE);
          Attribute attrBondType2 = relBond2.attribute(BOND_TYPE);
          
          // get the index of the bond in compound 1
          int ind1 = relBond1.coocurence(atom1_1.index(), atom1_1.indexOfValue(ids1[0]),
                                         atom1_2.index(), atom1_2.indexOfValue(ids2[0]));
          // a bond may be listed either way round
          if (ind1 == -1)
            ind1 = relBond1.coocurence(atom1_1.index(), atom1_1.indexOfValue(ids2[0]),
                                       atom1_2.index(), atom1_2.indexOfValue(ids1[0]));
          // get the index of the bond in compound 2
          int ind2 = relBond2.coocurence(atom2_1.index(), atom2_1.indexOfValue(ids1[1]),
                                         atom2_2.index(), atom2_2.indexOfValue(ids2[1]));
          if (ind2 == -1)
            ind2 = relBond2.coocurence(atom2_1.index(), atom2_1.indexOfValue(ids2[1]),
                                       atom2_2.index(), atom2_2.indexOfValue(ids1[1]));
          // Two product vertices are adjacent only when both graphs have the corresponding bond.
          if ((ind1 != -1) && (ind2 != -1)) {
            
            if (simpleKernel) {
              // just check if the bonds are of the same type
              int type1 = (int)relBond1.instance(ind1).value(attrBondType1);
              int type2 = (int)relBond2.instance(ind2).value(attrBondType2);
              if (type1 == type2) {
                em.setElement(name1, name2, 1);
                em.setElement(name2, name1, 1);
              }
            }
            else {
              
              double kernelBond; 
              double kernelAtom1;
              double kernelAtom2;
              
              try {
                // now compare elements of the relation using kernel
                kernelBond = this.rConvKernel.elemKernel(relBond1.instance(ind1),
                                                         relBond2.instance(ind2));                
                // compare atoms in the relation
                Instance i1_1 = rel1.getInstance(pkAtom1.indexOfValue(ids1[0]));
                Instance i1_2 = rel1.getInstance(pkAtom1.indexOfValue(ids2[0]));
                kernelAtom1 = this.rConvKernel.elemKernel(i1_1, i1_2);
                Instance i2_1 = rel2.getInstance(pkAtom2.indexOfValue(ids1[1]));
                Instance i2_2 = rel2.getInstance(pkAtom2.indexOfValue(ids2[1]));
                kernelAtom2 = this.rConvKernel.elemKernel(i2_1, i2_2);
              } catch (Exception e) {
                throw new RelException(e.getMessage());
              }
              
              // The edge weight is the atom kernel in graph 1 times the bond kernel times the atom
              // kernel in graph 2.
              em.setElement(name1, name2, kernelAtom1*kernelBond*kernelAtom2);
              em.setElement(name2, name1, kernelAtom1*kernelBond*kernelAtom2);
            }
          }
        }
      }
     
      try {
        // Every call writes the product matrix to a new file in the working directory, named with
        // the current milliseconds. Any I/O failure ends the computation with a RelException.
        FileWriter w = new FileWriter("adj.matrix"+(System.currentTimeMillis()));
        try {
          em.write(w);
        } finally {
          w.close();
        }
      } catch (Exception e) {
        throw new RelException(e.getMessage());
      }
      
      // now compute the resulting kernel
      try {
        double sum;
        switch (kernelType) {
          case 1:
            EMatrix eye = EMatrix.eye(commonVertices.size());
            // The kernel is the sum of all entries of (I - gamma*A)^-1. This equals the sum over k
            // of gamma^k times the walk counts A^k whenever that series converges. With one common
            // vertex and no edge the result is 1.
            sum = eye.add(em.multiplyByScalar(-this.gamma)).getInverse().sum();
            break;
          default:
            throw new RelException("Kernel type not recognized.");
        }
        return sum;
      } catch (Exception e) {
        throw new RelException(e.getMessage());
      }
    } 
    else 
    {
      // at least one of the sets is empty
      if ((n1 == 0) && (n2 == 0)) {
        // Two empty bags give 1. Exactly one empty bag gives 0.
        return 1; 
      } 
      else {
        return 0;
      }
    }
  }

  /**
   * Computes the kernel between two sets defined by the
   * similarity matrix. It's a dummy method for all walks
   * kernel (never used).
   *
   * @param m the matrix defining similarity between
   * elements of two vector sets
   * @return kernel between two sets
   * @throws RelException if can't compute kernel
   */
  public double compute(EMatrix m)
      throws RelException {
      
    // This kernel is computed only through computeSetKernel.
    throw new RelException("This method can not be called from here!");    
  }
  
  /**
   * Sets the options of the kernel
   * 
   * @param options the options defining the kernel
   */
  public void setOptions(String[] options)
          throws Exception {
    
    String typeString = Utils.getOption('T', options);
    
    if (typeString.length() != 0) {
      // The type is validated even when -T is absent, so a stored invalid value is rejected again.
      kernelType = Integer.parseInt(typeString);
    }
    if (kernelType == 2) {
      throw new Exception("Kernel type not supported yet.");      
    }
    else if (kernelType != 1) {
      throw new Exception("Kernel type not recognized.");
    }
    
    String gammaString = Utils.getOption('G', options);
    
    if (gammaString.length() != 0) {
      gamma = Double.parseDouble(gammaString);      
    }
    
    // Gamma must lie strictly between 0 and 1; the bounds themselves are rejected.
    if ((gamma <= 0) || (gamma >= 1)) {
      throw new Exception("The gamma parameter not in (0,1).");
    }
    
    // is simple kernel
    simpleKernel = Utils.getFlag('S', options);
    
    // The own options are read first, so the superclass gets the remaining ones.
    super.setOptions(options);
  }
    
  /**
   * Gets the options of the kernel
   * 
   * @return the options of the kernel
   */
  public String[] getOptions() {
    
    String[] options = super.getOptions();
    // This adds five more slots. A blank string stands in for -S so that the length stays fixed,
    // and toSummaryString skips it.
    String[] optionsNew = new String[options.length+5];
    System.arraycopy(options, 0, optionsNew, 0, options.length);
    int current = options.length;
    
    optionsNew[current++] = "-T";
    optionsNew[current++] = ""+kernelType;
    optionsNew[current++] = "-G";
    optionsNew[current++] = ""+gamma;
    if (simpleKernel) {
      optionsNew[current++] = "-S";
    }
    else {
      optionsNew[current++] = "";
    }
    
    return optionsNew;
  }
  
  /**
   * Returns an enumeration describing the available options.
   *
   * @return an enumeration of all the available options.
   */
  public Enumeration listOptions() {
    
    FastVector fv = new FastVector(1);
    fv.addElement(
        new Option("\tType of the kernel (exponential or geometric) (default 1).",
            "T", 1, "-T <num>"));
    fv.addElement(
        new Option("\tThe gamma parameter (values only in (0,1)).",
            "G", 1, "-G <num>"));
    fv.addElement(
        new Option("\tUse simple 0-1 adjacency matrix.",
            "S", 0, "-S"));
    return fv.elements();
  }
  
  /** 
   * Returns the string summary of the kernel
   * 
   * @return the string summary
   */
  public String toSummaryString() {
    
    StringBuffer text = new StringBuffer();
    
    text.append(this.getClass().getName());
    String[] ss = this.getOptions();
    for (int i = 0; i < ss.length; i++) {
      if (ss[i] != null && ss[i].trim().length() != 0) {
        text.append(" ");
        text.append(ss[i]);
      }
    }
    
    return text.toString();
  }
      
  /** 
   * Returns the string summary of the kernel
   * 
   * @return string summary of the kernel
   */
  public String toString() {
    
    return super.toString()+"\nKernel type: "+
    kernelType+"\n"+
    "Gamma: "+gamma+"\n"+
    "Simple kernel: "+simpleKernel+"\n";
  }
}
