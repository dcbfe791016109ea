package weka.rl.core.fextractors;

import weka.core.Attribute;
import weka.core.Instance;
import weka.rl.core.Pointer;
import weka.rl.core.RelException;
import weka.rl.core.RelSchema;
import weka.rl.core.Relation;
import weka.rl.core.distance.RelDistance;

/**
 * Produces one row per root instance by merging the rows of every linked instance below it into a
 * single wide row.
 */
public class FlatTreeExtractor
  extends FeaturesExtractor {

    protected boolean attrsGen = false;

    public FlatTreeExtractor () {
      
    }

    public FlatTreeExtractor (RelSchema relSchema) throws RelException {
        super(relSchema);
    }

    public Relation extract () throws RelException {
        if (relSchema.isLists())
	        throw new RelException("Lists in the rel schema present!");

        Relation rootRel = relSchema.getRootRel();
        Instance newInst;

        for (int i=0; i<rootRel.numInstances(); i++) {
            // Only the first root instance generates attribute headers; later roots reuse them.
            attrsGen = (i > 0);
            newInst = extract(new Instance(0), rootRel.instance(i));
            insts.addElement(newInst);

        }

        insts.trimToSize();
        Relation data = new Relation(rootRel.relationName()+"_depth"+relSchema.getMaxDepth(), attributes, insts.size());

        for (int i=0; i<insts.size(); i++) {
            Instance inst = (Instance) insts.elementAt(i);

        inst.setDataset(data);
        data.add(inst);
        }

        return data;
    }

    public Instance extract (Instance current, Instance inst) throws RelException {

        int maxDepth = relSchema.getMaxDepth();

	    int currentDepth = relSchema.getCurrentDepth();
	    Relation rel = (Relation)(inst.dataset());

	    Pointer track = null;

	    if (!relSchema.emptyTrack())
	        track = relSchema.peekTrack();

	    Instance newInst = appendInstance(current, inst);

        if (!attrsGen) {
            appendAttrs(inst);
        }

	    if (!(        (maxDepth >= 1 && (currentDepth+1) <= maxDepth)
		            || (maxDepth < 0) ))
	        return newInst;

        relSchema.setCurrentDepth(currentDepth+1);
  	
        Instance mergedInst;

		// start generating branches
        for (int i=0; i<rel.links().size(); i++) {

          Pointer pt = (Pointer) rel.links().elementAt(i);
          Relation toRel = pt.getToRel();
          Attribute attrFrom = rel.attribute(pt.getFromAttrIndex());
          Attribute attrTo = toRel.attribute(pt.getToAttrIndex());

          // retrieve indices of the instances with the same key attr value (none for a missing
          // value, as in the stand-in for a link without rows below)
          int indx[] = inst.isMissing(attrFrom) ? new int[0]
            : toRel.getIndices(attrTo, RelDistance.convertValue(attrFrom, attrTo, inst.value(attrFrom)));

	      // The link leading back to the parent is skipped entirely.
	      if (relSchema.emptyTrack()
		      || !track.equalPointerInverse(pt)) {
			relSchema.pushTrack(pt);

			mergedInst = new Instance(0);
			// Each child's subtree row starts from newInst, and the merged result of all children
			// then replaces newInst; a link without child rows goes on with a stand-in of missing
			// values, so its columns (and, for the first root, their headers) are there.
			for (int j=0; j<indx.length; j++) {
    		  mergedInst = mergedInst.mergeInstance(extract(newInst, toRel.instance(indx[j])));
			}

			if (indx.length == 0) {
			  Instance none = new Instance(toRel.numAttributes());
			  none.setDataset(toRel);
			  mergedInst = extract(newInst, none);
			}
			newInst = mergedInst;
			relSchema.popTrack();
	      }
	    }

	    // Restores the depth for the caller's remaining siblings.
	    relSchema.setCurrentDepth(currentDepth);

	    return newInst;
    }
}
