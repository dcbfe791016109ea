package weka.rl.core.fextractors;

import java.util.Enumeration;
import java.util.Stack;

import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Option;
import weka.core.Utils;
import weka.rl.core.Pointer;
import weka.rl.core.RelException;
import weka.rl.core.RelSchema;
import weka.rl.core.Relation;
import weka.rl.core.distance.RelDistance;

/**
 * Flattens the relational schema into one row per path, running from a root instance down through
 * linked instances as far as the schema's maximum depth.
 */
public class AllPathsExtractor
  extends FeaturesExtractor {

  protected Stack recursion = new Stack();
  protected int type = 1;
  
  public AllPathsExtractor () {
      
  }

  public AllPathsExtractor (RelSchema relSchema) throws RelException {
    super(relSchema);
  }

  public Relation extract () throws RelException {

    if (relSchema.isLists())
	    throw new RelException("Lists in the rel schema present!");

    Relation rootRel = relSchema.getRootRel();
    
    for (int i=0; i<rootRel.numInstances(); i++) {
      Instance inst = rootRel.instance(i);
      extract(new Instance(0), inst);
    }

    insts.trimToSize();
    Relation data = new Relation(rootRel.relationName()+"_depth"+relSchema.getMaxDepth(), attributes, insts.size());

    for (int i=0; i<insts.size(); i++) {
      Instance inst = (Instance) insts.elementAt(i);
      // A path that stops short has missing values in the columns it does not reach.
      inst = inst.mergeInstance(new Instance(attributes.size() - inst.numAttributes()));
      inst.setDataset(data);
      data.add(inst);
    }

    return data;
  }

  public void extract (Instance current, Instance inst) throws RelException {

    int maxDepth = relSchema.getMaxDepth();
    int currentDepth = relSchema.getCurrentDepth();
    Relation rel = (Relation)(inst.dataset());
    Pointer track = null;

    if (!relSchema.emptyTrack())
	    track = relSchema.peekTrack();

    double prevKeyVal = -1;

    // recursion holds the key values along the current path. Its top is the parent's key, or -1 at
    // the root.
    if (!recursion.empty())
	    prevKeyVal = (Double) recursion.peek();

    recursion.push(new Double(inst.value(rel.getKeyIndex())));

    // Row for the path ending at this instance. It is removed below only when a longer path was
    // added in its place, so insts keeps only rows for paths that stop here.
    Instance newInst = appendInstance(current, inst);
    insts.addElement(newInst);

    // Attribute headers for a depth are added once, by the first instance that reaches that depth.
    if (attrGenDepth < currentDepth) {
      appendAttrs(inst);
      attrGenDepth++;
    }

    // Goes deeper only when maxDepth is negative (no limit) or the next level fits; with maxDepth
    // 2, an instance at depth 2 stops here. Popping on every exit keeps recursion balanced.
    if (!(        (maxDepth >= 1 && (currentDepth+1) <= maxDepth)
		  || (maxDepth < 0) )) {
	    recursion.pop();
	    return;
    }

    relSchema.setCurrentDepth(currentDepth+1);
    
    // start generating branches
    for (int i=0; i<rel.links().size(); i++) {

      Pointer pt = (Pointer) rel.links().elementAt(i);
      Relation toRel = pt.getToRel();
      Attribute attrFrom = rel.attribute(pt.getFromAttrIndex());
      Attribute attrTo = toRel.attribute(pt.getToAttrIndex());
      int keyIndexTo = toRel.getKeyIndex();
		
      double val =
	      RelDistance.convertValue(attrFrom, attrTo, inst.value(attrFrom));
		
      // retrieve indices of the instances with the same key attr value
      int[] indx = toRel.getIndices(attrTo, val);

      // Type 2 follows every link, including the one leading back. Type 1 skips targets whose key
      // equals the parent's, so a path never steps straight back. Other values add no branches.
      switch(type) {
	    case 2: // full enumeration of all instances
	    {
			relSchema.pushTrack(pt);
			for (int j=0; j<indx.length; j++) {
				extract(newInst, toRel.instance(indx[j]));
			}
			relSchema.popTrack();
		
			break;
	    }
	    case 1: { // full enumeration, except the back-links
			if (!relSchema.emptyTrack() && track.equalPointerInverse(pt)) {
			   
				
				relSchema.pushTrack(pt);
		
				for (int j=0; j<indx.length; j++) {
			          if (!Utils.eq(prevKeyVal,
				              toRel.instance(indx[j]).value(keyIndexTo)))
			             extract(newInst, toRel.instance(indx[j]));
				}
		
				relSchema.popTrack();
			}
			else {
				relSchema.pushTrack(pt);

				for (int j=0; j<indx.length; j++) {
				    extract(newInst, toRel.instance(indx[j]));
				}
				relSchema.popTrack();
			}
			break;
	    }
	    default:
			break;
      }
    }

    if (insts.lastElement() != newInst)
      insts.removeElementAt(insts.indexOf(newInst));
    // Restores the depth so the caller's remaining siblings start at the right level.
    relSchema.setCurrentDepth(currentDepth);
    recursion.pop();
  }

   public void setOptions (String[] options) throws Exception {

        String typeString = Utils.getOption('T', options);

	if (typeString.length() > 0)
	  type = Integer.parseInt(typeString);
   } 

  /**
   * Gets the current settings of the extractor.
   *
   * @return an array of strings suitable for passing to setOptions
   */
  public String[] getOptions () {

    String[] s = new String[2];
    int current = 0;

    s[current++] = "-T"; s[current++] = ""+type;

    return s;
  }

  /**
   * Returns an enumeration describing the available options..
   *
   * @return an enumeration of all the available options.
   */
  public Enumeration listOptions() {

    FastVector fv = new FastVector(1);

    fv.addElement(new Option(
		"\tType of paths to extract.",
			     "T", 1, "-T <num>"));

    return fv.elements();
  }
}
