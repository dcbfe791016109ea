package weka.rl.core;

import java.io.IOException;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.Summarizable;
import weka.core.Utils;

/**
 * Class for holding an ordered relation of Instance objects. It extends
 * weka.core.Instances class to hold additional features and extended header
 * information.
 * <p>
 * <p>
 * <p>
 * Purpose of extending the weka.core.Instances class was to mantain the
 * correctness and synchronization of header information. Although weka.core
 * already contains Instances.equalHeaders, there's no sound way to reset header
 * or its local fields (like classIndex) without loosing reference on Instances
 * object holding a data (or creating it from a scratch).
 */

public class Relation extends Instances implements Summarizable {

    /**
     * A relation is said to be a list of chars, numbers or strings if one of
     * the most of its attributes is a list of chars, numbers or strings. An
     * double equivalent for reprezenting an info that relation is a lists of
     * chars, numbers or strings is 1 for list of chars, 3 for numbers and 2 for
     * strings.
     */
    public static final int LIST_OF_CHARS = 1;
    /**
     * These codes are stored per attribute in attrTypes, where 0 means "not a list", and are
     * compared directly by isListAttr and checkListAttr. Renumbering them changes the meaning of
     * every stored type.
     */
    public static final int LIST_OF_NUMBERS = 3;
    public static final int LIST_OF_STRINGS = 2;
    public static final int LIST_OF_FOREIGN_KEYS = 4;

    /**
     * Separator for list...
     */
    public static final String LIST_SEPARATOR = ",";

    /**
     * Internal Array of references to parent or up relation Note: parent is a
     * relation directly referencet by this relation (through its foreing key)
     * or a key attribute (the case of *-* relationships). Parent or upper is
     * not a transitive relation
     */
    protected FastVector parents = new FastVector();

    /**
     * Internal Array of references to children of main (byt not an upper) or
     * bottom relation. This array behave is role opposite to a upper relation
     * array
     */
    protected FastVector children = new FastVector();

    /**
     * Index of the primary key attribute, -1 when no key is defined
     */
    protected int keyIndex = -1;

    /**
     * A pointer to header relSchema - table metadata reprezentation
     */
    protected RelSchema relSchema = null;

    /**
     * Is main representing a main table in mtarff file? Standalone relations
     * and temporary tables are not main!
     */
    protected boolean main = false;

    /**
     * Real number weights for relation.
     */
    protected double[] weights = null;

    /**
     * Index of attribute
     */
    protected AttrIndex attrIndex = new AttrIndex();

    /**
     * This may denote that some attribute declared as String contains a list
     * of objects (1)chars;(2)strings;(3)numbers;(4)foreign key
     * <p>
     * 0 means not a list
     */
    protected int[] attrTypes = null;

    /**
     * Contains pointers a list attributes of PK and FK
     */
    protected FastVector lists = new FastVector();

    /**
     * True when relation have a list (lists of numbers or/and chars or /and
     * PKs and FKs) attributes
     */
    protected boolean isLists = false;

    /**
     * True when relation have a lists of chars attributes (Ptr to main
     * relation only!)
     */
    protected boolean isListsOfChars = false;

    /**
     * The array starts as all zeros, so no attribute is a list until addListAttr or
     * addListOfForeignKeys marks it.
     */
    public Relation(Reader reader) throws IOException {
		super(reader);
		attrTypes = new int[numAttributes()];
	}

    /**
     * Create empty relation copying the header information of dataset
     * @param dataset
     * @param capacity
     */
    public Relation(Relation dataset, int capacity) {
		// Copies only the header; instances are copied by the callers. Parents, children and lists
		// are rebuilt from new Pointer objects, so adding or removing links on the copy leaves the
		// source's vectors unchanged.
		super(dataset, capacity);
		this.keyIndex = dataset.keyIndex;
		// Copy pointers.. new pointers created with pointers to
		// its header part. Pointers after copy will set all its
		// relation pointers to new headers
		this.parents.removeAllElements();
		for (int i = 0; i < dataset.parents.size(); i++) {
			Pointer newPt = new Pointer((Pointer) dataset.parents.elementAt(i));
			this.parents.addElement(newPt);
		}
		this.children.removeAllElements();
		for (int i = 0; i < dataset.children.size(); i++) {
			Pointer newPt = new Pointer(
					(Pointer) dataset.children.elementAt(i));
			this.children.addElement(newPt);
		}
		this.lists.removeAllElements();
		for (int i = 0; i < dataset.lists.size(); i++) {
			Pointer newPt = new Pointer((Pointer) dataset.lists.elementAt(i));
			this.lists.addElement(newPt);

		}
		this.attrTypes = new int[dataset.attrTypes.length];
		System.arraycopy(dataset.attrTypes, 0, this.attrTypes, 0,
				this.attrTypes.length);

		// When setting suppose a correct link TO the header (fields can vary)
		if (dataset.weights != null) {
			this.weights = new double[dataset.weights.length];
			System.arraycopy(dataset.weights, 0, this.weights, 0,
					dataset.weights.length);
		}
		this.main = dataset.main;
		this.isLists = dataset.isLists;
		this.isListsOfChars = dataset.isListsOfChars;
		// The schema reference is shared with the source. Use the withNewRelSchema constructors
		// when the copy needs a schema of its own.
		this.relSchema = dataset.relSchema;
	}

    public Relation(Relation dataset, int capacity, boolean withNewRelSchema) {
		this(dataset, capacity);

		if (withNewRelSchema) {
			// The copied schema is then pointed at this relation in place of the one with the same
			// name.
			this.relSchema = new RelSchema(dataset.getRelSchema());
			this.relSchema.replaceRel(this, relationName());
		}
	}

    /**
     * Capacity equals the source size, and all source instances are copied.
     */
    public Relation(Relation dataset) {
		this(dataset, dataset.numInstances());
		dataset.copyInstances(0, this, dataset.numInstances());
	}

    public Relation(Relation dataset, boolean withNewRelSchema) {
		this(dataset, dataset.numInstances(), withNewRelSchema);
		dataset.copyInstances(0, this, dataset.numInstances());
	}

	public Relation(Relation source, int first, int toCopy) {
		this(source, toCopy);
		// The header is copied before the range is checked. first + toCopy may equal
		// numInstances(): with 10 instances, first 8 and toCopy 2 passes, but toCopy 3 throws.
		if ((first < 0) || ((first + toCopy) > source.numInstances())) {
			throw new IllegalArgumentException(
					"Parameters first and/or toCopy out of range");
		}
		source.copyInstances(first, this, toCopy);
	}

	public Relation(Relation source, int first, int toCopy,
			boolean withNewRelSchema) {
		this(source, toCopy, withNewRelSchema);
		if ((first < 0) || ((first + toCopy) > source.numInstances())) {
			throw new IllegalArgumentException(
					"Parameters first and/or toCopy out of range");
		}
		source.copyInstances(first, this, toCopy);
	}

	public Relation(String name, FastVector attInfo, int capacity) {
		super(name, attInfo, capacity);
		 this.attrTypes = new int[numAttributes()];
	}

	/**
	 * Every destination must be a Relation, or the cast fails with ClassCastException. The
	 * destination's attribute indices are rebuilt once, after all instances are added.
	 */
	protected void copyInstances(int from, Instances dest, int num) {
		// Here constraint is handled. If not managed then in general crash due 
		// to implicit casts in code
		Relation rel = (Relation) dest; 
		for (int i = 0; i < num; i++) {
			rel.add(instance(from + i));
		}
		rel.attrIndex.makeIndices(rel);
	}

	protected void setMain(boolean main) {
		this.main = main;
	}

	protected boolean isMain() {
		return this.main;
	}

	public void setKeyIndex(int keyIndex) {
		this.keyIndex = keyIndex;
	}

	public int getKeyIndex() {
		return keyIndex;
	}

	public boolean isKeyDefined() {
		// -1 is the "no primary key" sentinel used throughout this class.
		return keyIndex == -1 ? false : true;
	}

    public void addParent(Pointer pointer) {
        parents.addElement(pointer);
    }

    public Enumeration parents() {
		return parents.elements();
	}

	public boolean hasParents() {
		return parents.size() > 0 ? true : false;
	}

	public int numberOfParents() {
		return parents.size();
	}

	/**
	 * Any failure, including a position out of range, is reported as RelException. childrenAt and
	 * childLinkAt throw the unchecked vector exception instead.
	 */
	public Relation parentAt(int position) throws RelException {
		try {
			return ((Pointer) parents.elementAt(position)).getToRel();
		}
		catch (Exception e) {
			throw new RelException("No parent relation at a given position.");
		}
	}

	public void addChild(Pointer pointer) {
		children.addElement(pointer);
	}

	public Enumeration children() {
		return children.elements();
	}

	public Relation childrenAt(int position) {
		return ((Pointer) children.elementAt(position)).getToRel();
	}

	public Pointer childLinkAt(int position) {
    	return (Pointer) children.elementAt(position);
	}

	public boolean hasChildren() {
		return children.size() > 0 ? true : false;
	}

	public int numberOfChildren() {
		return children.size();
	}

	/**
     * Function that returns concataneted a bottom links (children)
     * and upper links (parents)
     * @return FastVector od Pointer objects
     */
    public FastVector links() {
        // Children come first, then parents. The weights array and relVariance index links in this
        // same order after the plain attributes.
        FastVector fv = new FastVector(parents.size() + children.size());
        for (Enumeration e = children(); e.hasMoreElements(); ) {
            Pointer pt = (Pointer) e.nextElement();
            fv.addElement(pt);
        }
        for (Enumeration e = parents(); e.hasMoreElements(); ) {
            Pointer pt = (Pointer) e.nextElement();
            fv.addElement(pt);
        }

        return fv;
    }

    /**
     * Links are matched by relation name on both ends. Because links() holds the same Pointer
     * objects, this changes this relation's own links.
     */
    public void replaceRelLinks(Relation rel, String relName) {
    	FastVector links = links();
    	for (int i = 0; i < links.size(); i++) {
    		Pointer pt = (Pointer) links.elementAt(i);
    		if (relName.equals(pt.getFromRel().relationName())) {
    			pt.setFromRel(rel);
    		}
    		if (relName.equals(pt.getToRel().relationName())) {
    			pt.setToRel(rel);
    		}    		
    	}
    }
    
	public void setRelSchema(RelSchema relSchema) {
		this.relSchema = relSchema;
	}

	public RelSchema getRelSchema() {
		return relSchema;
	}

	/**
	 * Function returns an instance from a linked relation with specified key.
	 * Input parameter is an double value of primary key.
	 * 
	 * @param pk primary key
	 * @return concrete instance object.
	 */
	public Instance getInstance(double pk) {
		for (int i = 0; i < numInstances(); i++) {
			// This is a linear scan that returns the first match within Weka's Utils.eq tolerance,
			// or null when none matches. It assumes a key is defined.
			if (Utils.eq(instance(i).value(keyIndex), pk)) {
				return instance(i);
			}
		}
		return null;
	}

	/**
	 * Throws exception unless attr contains list of numbers, strings of chars
	 * 
	 * @param attr
	 * @throws MTARFFException
	 */
	protected void checkListAttr(Attribute attr) throws MTARFFException {
		if (attr == null) {
			throw new MTARFFException(
					"Attribute declared as list does not exists in relation "
							+ "\"" + relationName() + "\"");
		}
		// Type 0 matches no case in the switch below, so such an attribute only has to pass the
		// string check.
		int type = attrTypes[attr.index()];
		if (m_ClassIndex == attr.index() || isKey(attr) || isForeignKey(attr)) {
			throw new MTARFFException(
					"List attribute is declared as class,key or foreing key (attribute:"
							+ "\"" + attr.name() + "\"" + ",relation:" + "\""
							+ relationName() + "\")");
		}
		if (!attr.isString()) {
			throw new MTARFFException(
					"List attribute must be declared as a string (attribute:"
							+ "\"" + attr.name() + "\"" + ",relation:" + "\""
							+ relationName() + "\")");
		}
		for (int i = 0; i < numInstances(); i++) {
			String val = instance(i).stringValue(attr);
			switch (type) {
			case LIST_OF_CHARS: {
				// Chars allow letters and digits with no separator. Strings and foreign keys also
				// allow '_' and ','. Numbers allow digits only, so no sign, decimal point or
				// comma. An empty value passes every pattern.
				if (!val.matches("[a-zA-Z0-9]*")) {
					throw new MTARFFException(
							"Wrong format of list attribute. (attribute: " + "\""
									+ attr.name() + "\", relation: " + "\""
									+ relationName() + "\")");
				}
				break;
			}
			case LIST_OF_STRINGS: {
				if (!val.matches("[a-zA-Z0-9_,]*")) {
					throw new MTARFFException(
							"Wrong format of list attribute. (attribute: " + "\""
									+ attr.name() + "\", relation: " + "\""
									+ relationName() + "\")");
				}
				break;
			}
			case LIST_OF_NUMBERS: {
				if (!val.matches("[0-9]*")) {
					throw new MTARFFException(
							"Wrong format of list attribute. (attribute: " + "\""
									+ attr.name() + "\", relation: " + "\""
									+ relationName() + "\")");
				}
				break;
			}
			case LIST_OF_FOREIGN_KEYS: {
				if (!val.matches("[a-zA-Z0-9_,]*")) {
					throw new MTARFFException(
							"Wrong format of list attribute. (attribute: " + "\""
									+ attr.name() + "\", relation: " + "\""
									+ relationName() + "\")");
				}
				break;
			}
			}
		}
	}

	/**
	 * attribute(attrName) gives null for an unknown name, which checkListAttr reports as
	 * MTARFFException. The type is set first, so checkListAttr checks the values against it.
	 */
	protected void addListAttr(String attrName, int type) throws MTARFFException {
		Attribute attr = attribute(attrName);
		if (attr != null) this.attrTypes[attr.index()] = type;
		checkListAttr(attr);
		isLists = true;
		if (type == LIST_OF_CHARS) {
			isListsOfChars = true;
		}
	}
	
	public boolean isListAttr(int index) {
		int type = attrTypes[index];
		return type == LIST_OF_CHARS || type == LIST_OF_NUMBERS 
					|| type == LIST_OF_STRINGS || type == LIST_OF_FOREIGN_KEYS;
	}
	
	/**
	 * Returns true only when the stored type equals the requested one and that type is one of the
	 * four list codes.
	 */
	public boolean isListAttr(int index, int type) {
		int trueType = attrTypes[index];
		if (trueType != type) {
			return false;
		}		
		return type == LIST_OF_CHARS || type == LIST_OF_NUMBERS 
		|| type == LIST_OF_STRINGS || type == LIST_OF_FOREIGN_KEYS;
	}
	
	public int numListAttr() {
		int k = 0;
		for (int i = 0; i < numAttributes(); i++) {
			if (isListAttr(i)) {
				k++;
			}
		}
		return k;
	}
	
	/**
	 * The pointer is also kept in lists for listsOfForeignKeys. isListsOfChars is left unchanged.
	 */
	protected void addListOfForeignKeys(Pointer pt) throws MTARFFException {
		Attribute attr = attribute(pt.getFromAttrName());		
		checkListAttr(attr);
		this.attrTypes[attribute(pt.getFromAttrName()).index()] = LIST_OF_FOREIGN_KEYS;
		lists.addElement(pt);
		isLists = true;
	}
	
	public Enumeration listsOfForeignKeys() {
		return lists.elements();
	}
	
	public boolean isListsOfChars() {
		return isListsOfChars;
	}

	public boolean isLists() {
		return isLists;
	}
	
	/**
	 * Returns the internal vector, so changes made by the caller affect this relation.
	 */
	public FastVector lists() {
		return lists;
	}


	public boolean isWeights() {
		return weights != null;
	}

	/**
	 * Function sets a reference to weights array.
	 * @param weights
	 */
	public void setWeights(double[] weights) {
		// Only the reference is stored. The layout read by toSummaryString is one weight per
		// attribute, then one per child, then one per parent. With 3 attributes, 2 children and 1
		// parent, that is 6 weights: indices 3 and 4 are the children and 5 is the parent.
		this.weights = weights;
	}

	/**
	 * Function returns a reference to weights.
	 * @return double[] of weights or null if weights was not previously set.
	 */
	public double[] getWeights() {
		return weights;
	}

	/**
	 * Method allowing to sampling with or without replacement. Produces a
	 * random subsample from a relation.
	 * @param replace    sampling with repetitions (true),
	 * 					 sampling without repetitions (false).
	 * @param size 		 number of instances to sample.
	 * @param random 	 instance of Random.
	 * @return Relation  randomized subsample.
	 * @throws RelException
	 */

	public Relation sample(boolean replace, int size, Random random) throws RelException {
		// The sample gets its own schema and a capacity of size.
		Relation newRel = new Relation(this, size, true);
		int[] drawn = new int[size];
		int numDrawn = 0;
		int relSize = numInstances();
		//get a random Intance
		for (int i = 0; i < size; i++) {
			int randomNum;
			if (replace) {
				// With replacement, the same instance can be drawn more than once. Without it,
				// draws already kept in drawn[0..numDrawn) are rejected and redrawn, so size must
				// not exceed numInstances() or the loop never ends. An empty relation makes
				// nextInt throw.
				randomNum = random.nextInt(relSize);
			}
			else {
				//sampling without replacement
				do {
					randomNum = random.nextInt(relSize);
				} while (RelUtils.existsInArray(drawn, numDrawn, randomNum));
			}
			drawn[numDrawn++] = randomNum;
			newRel.add(instance(randomNum));
		}
		// Instances were added directly rather than through copyInstances, so the indices are
		// rebuilt here.
		newRel.updateIndices();
		return newRel;
	}

	/**
	 * Helper static method for finding an instance with pointed val under attrIndex
	 * @param inst Instances
	 * @param attrIndex
	 * @param val
	 * @return index of instances
	 */
	public static int indexOfInstance(Instances inst, int attrIndex, double val) {
		int numInst = inst.numInstances();
		for (int i = 0; i < numInst; i++) {
			if (Utils.eq(inst.instance(i).value(attrIndex), val)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Find index of the first instance in which both attribute values occur
	 * @param attrIndex1
	 * @param val1
	 * @param attrIndex2
	 * @param val2
	 * @return index of the instance or -1                 
	 */
	public int coocurence(int attrIndex1, double val1, int attrIndex2, double val2) {
		int numInst = numInstances();
		for (int i = 0; i < numInst; i++) {
			if (Utils.eq(instance(i).value(attrIndex1), val1) &&
					Utils.eq(instance(i).value(attrIndex2), val2)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Computes in no. of distinct values of attribute
	 * 
	 * @param attIndex
	 *            : attribute index (attribute of any type is OK)
	 * @return no. of distinct values of attIndex ; -1 is returned
	 *         if a missing value for attIndex is found
	 */
	public final int numDstValues(int attIndex) {

		// Utils.sort places missing values last, so all distinct values before the first missing
		// one are counted and then -1 is returned. Attributes that are not numeric, nominal or
		// string, and empty relations, give 0.
		double[] attVals = attributeToDoubleArray(attIndex);
		int[] sorted = Utils.sort(attVals);
		double prev = 0;
		int counter = 0;

		Attribute attr = attribute(attIndex);
		if (attr.isNumeric()) {

			for (int i = 0; i < sorted.length; i++) {
				Instance current = instance(sorted[i]);
				if (current.isMissing(attIndex)) {
					return -1;
				}

				// Numeric values are merged within the Utils.gr tolerance: 1.0, 1.0000001 and 2.0
				// count as 2 distinct values.
				if (i == 0 || Utils.gr(current.value(attIndex), prev)) {
					prev = current.value(attIndex);
					counter++;
				}
			}
		} else if (attr.isNominal() || attr.isString()) {

			for (int i = 0; i < sorted.length; i++) {
				Instance current = instance(sorted[i]);
				if (current.isMissing(attIndex)) {
					return -1;
				}
				// Nominal and string values are integer indices, so exact comparison is enough
				// here.
				if (i == 0 || current.value(attIndex) > prev) {
					prev = current.value(attIndex);
					counter++;
				}
			}
		}
		return counter;
	}

	/**
	 * Function for state of terminality. Without better description 
	 * returns true when relation contains content of unused String values.
	 * @return state of terminality
	 */
	public boolean checkForStringAttrs() {  		
		// An attribute counts only if it is a string that is not a list, key, class or foreign
		// key.
		int numAttrs = numAttributes();
		for (int i = 0; i < numAttrs; i++) {
			Attribute attr = attribute(i);
			if (attr.isString() && !isListAttr(i) && 
					!isKey(attr) && i != classIndex() && !isForeignKey(attr)) {
				return true;
			}
		}
		return false;
	}

	public boolean checkForDateAttrs() { 
		int numAttrs = numAttributes();
		for (int i = 0; i < numAttrs; i++) {
			if (attribute(i).type() == Attribute.DATE) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Function returs an enumeration of FKs attributes (as attributes)
	 * @return enumeration of foreign keys attributes
	 */
	public Enumeration foreignKeys() {
		FastVector fv = new FastVector(parents.size());
		for (int i = 0; i < parents.size(); i ++) {
			Pointer pt = (Pointer) parents.elementAt(i);
			fv.addElement(pt.getFromRel().attribute(
					pt.getFromAttrIndex()));
		}
		return fv.elements();		
	}
	
	/**
	 * Function verifies if specified Attribute is equal to attribute declared
	 * as a primary key.
	 * @param attr attribute to verify 
	 * @return true only when Attribute is a key
	 */
	public boolean isKey(Attribute attr) {	
		if (keyIndex == -1) {
			return false;
		}
		// Matching is by name only, so an attribute from another relation with the key's name also
		// counts as the key.
		return attr.name().equals(attribute(keyIndex).name());
	}

	public boolean isForeignKey(Attribute attr) {
		for (int i = 0; i < parents.size(); i ++) {
			Pointer pt  = (Pointer) parents.elementAt(i);
			// Matching is by index only, so the attribute's own relation is not checked.
			if (pt.getFromAttrIndex() == attr.index()) {
				return true;
			}
		}
		return false;		
	}

	/**
	 * Compares class index, attribute count, attribute class, name and type, key index, and the
	 * number of parents and children. Nominal values and link targets are not compared.
	 */
	public boolean compatibleHeaders(Relation rel) {
		if (m_ClassIndex != rel.m_ClassIndex)
			return false;
		if (m_Attributes.size() != rel.m_Attributes.size())
			return false;
		for (int i = 0; i < m_Attributes.size(); i++) {
			Attribute attr1 = attribute(i);
			Attribute attr2 = rel.attribute(i);
			
			// Judge by format type (nominal, numeric, etc.)
			if (!attr1.getClass().equals(attr2.getClass()))
				return false;
			
			// Check for same name.
			if (!attr1.name().equals(attr2.name()))
				return false;
			
			// Check for same attribute type.
			if (attr1.type() != attr2.type())
				return false;			
		}
		if (keyIndex != rel.keyIndex)			
			return false;
		if (parents.size() != rel.parents.size()) {
			return false;
		}
		if (children.size() != rel.children.size()) {
			return false;
		}
		return true;
	}

	public Enumeration enumerateAttrsWithoutKeys() {
		int numAttrs = numAttributes();
		FastVector fv = new FastVector(numAttrs);
		for (int i = 0; i < numAttrs; i ++) {
			Attribute attr = attribute(i);
			if (!isKey(attr) && !isForeignKey(attr)) {
				fv.addElement(attr);
			}
		}
		return fv.elements();
	}
	
	/**
	 * Function verifies whether the instance was already in dataset. The 
	 * matching is only based on attribute values so it ignores complex data
	 * structure!
	 * @param inst <code>Instance</code>
	 * @return index of the matching instance or -1 when not found
	 */
	public int indexOf(Instance inst) {
		// The instance's dataset must be a Relation, or the cast fails.
		Relation rel = (Relation) inst.dataset();
		if (!rel.compatibleHeaders(this)) {
			return -1;
		}
		for (int i = 0; i < numInstances(); i++) {
			Instance instance = instance(i);
			boolean found = true;
			for (int j = 0; j < instance.numAttributes(); j++) {
				if (!(classIndex() == j)) {
					// Missing values are NaN, which never equals itself, so two missing values are
					// treated as a match by the inner check. The class attribute is skipped
					// entirely.
					if (!(instance.value(j) == inst.value(j))) {
						// If values are not equal - check if both are missing
						if (!(Double.isNaN(instance.value(j)) &&
								Double.isNaN(inst.value(j)))) {
							found = false;
							break;
						}
					}					
				}
			}
			if (found) {
				return i;
			}		
		}
		return -1;
	}

	/**
	 * A string list attribute that is not class, key or foreign key satisfies both conditions and
	 * adds 2 to the count.
	 */
	public int numAttrsUsed() {
		int numAttrsUsed = 0;
		for (int i = 0; i < numAttributes(); i++) {
			Attribute attr = attribute(i);
			// Count main attributes only
			if ((attr.isNominal() || attr.isNumeric() 
					|| attr.isString()) && i != classIndex() && 
					!isKey(attr) && !isForeignKey(attr)) {
				numAttrsUsed++;
			}			
			if (attr.isString() && isListAttr(i)) {
				numAttrsUsed++;
			}
		}
		return numAttrsUsed;
	}

	/**
	 * i1's dataset must be a Relation. Class, key and foreign key attributes are ignored. Numeric
	 * values compare within tolerance, and all others compare by their string value.
	 */
	public static boolean equalInstances(Instance i1, Instance i2) {
		if (!i1.equalHeaders(i2)) {
			return false;
		}
		Relation rel = (Relation) i1.dataset();
		for (int i = 0; i < i1.numAttributes(); i++) {
			Attribute attr = i1.attribute(i);
			if (i == rel.classIndex() || rel.isKey(attr) 
					|| rel.isForeignKey(attr)) {
				continue;
			}
			switch (attr.type()) {
			case Attribute.NUMERIC:
				if (!Utils.eq(i1.value(i), i2.value(i))) {
					return false;
				}
				break;
			default:
				if (!(i1.stringValue(i).equals(i2.stringValue(i)))) {
					return false;
				}
			}				
		}
		return true;
	}
	    
	 /**
     * Creates the training set for one fold of a cross-validation on
     * the dataset (redifinition to support Relation) 
     * @param numFolds the number of folds in the cross-validation.
     * Must be greater than 1.
     * @param numFold 0 for the first fold, 1 for the second, ...
     * @return the training set
     */
    public Instances trainCV(int numFolds, int numFold) {
    	if (numFolds < 2) {
    		throw new IllegalArgumentException("Number of folds must be at least 2!");
    	    }
    	if (numFolds > numInstances()) {
    		throw new IllegalArgumentException("Can't have more folds than instances!");
    	    }
    	// With 10 instances and 3 folds, the base size is 3 and the remainder is 1. Fold 0 holds 4
    	// instances starting at 0, fold 1 holds 3 starting at 4, and fold 2 holds 3 starting at 7.
    	int numInstForFold = numInstances() / numFolds;
    	int offset;
    	if (numFold < numInstances() % numFolds) {
    		numInstForFold++;
    		offset = numFold;
    	} else {
    		offset = numInstances() % numFolds;
    	}
	    // The training set gets its own schema. It receives the instances before the fold and then
	    // those after it, keeping their order.
	    Relation train = new Relation(this, numInstances() - numInstForFold, true);
	    int first = numFold * (numInstances() / numFolds) + offset;
	    copyInstances(0, train, first);
	    copyInstances(first + numInstForFold, train,
			    numInstances() - first - numInstForFold);
	    
	    return train;
	}

    /**
     * Creates the training set for one fold of a cross-validation on
     * the dataset (redifinition to support Relation)
     * @param numFolds the number of folds in the cross-validation.
     * Must be greater than 1.
     * @param numFold 0 for the first fold, 1 for the second, ...
     * @param random the random number generator
     * @return the training set
     */
    @Override
	public Instances trainCV(int numFolds, int numFold, Random random) {
    	// Only the training copy is shuffled, after the split, so fold membership does not depend
    	// on random.
    	Relation train = (Relation) trainCV(numFolds, numFold);
	    train.randomize(random);
	    return train;
	}

    /**
     * Creates the tes set for one fold of a cross-validation on
     * the dataset (redifinition to support Relation)
     * @param numFolds the number of folds in the cross-validation.
     * Must be greater than 1.
     * @param numFold 0 for the first fold, 1 for the second, ...
     * @return the test set
     */
    @Override
	public Instances testCV(int numFolds, int numFold) {
		if (numFolds < 2) {
			throw new IllegalArgumentException("Number of folds must be at least 2!");
	    }
		if (numFolds > numInstances()) {
			throw new IllegalArgumentException("Can't have more folds than instances!");
	    }
	    int numInstForFold = numInstances() / numFolds;
	    int offset;
	    if (numFold < numInstances() % numFolds) {
	      numInstForFold++;
	      offset = numFold;
	    } else {
	      offset = numInstances() % numFolds;
	    }
	    // Uses the same size and offset arithmetic as trainCV, so the test fold and training set
	    // never overlap and together cover all instances.
	    Relation test = new Relation(this, numInstForFold, true);
	    int first = numFold * (numInstances() / numFolds) + offset;
	    copyInstances(first, test, numInstForFold);
	    return test;
	}
	    
    public void updateIndices() {
	  attrIndex.updateIndices(this);
	}

	public int[] getIndices(Attribute attr, double d) {
	  return attrIndex.getIndices(attr, d);
	}
	
	public Hashtable getIndices(Attribute attr) {
	  return attrIndex.getIndices(attr);	
	}
	
	public int getMaxCard(Attribute attr) {
	  return attrIndex.getMaxCard(attr);
	}

	public double relVariance(int attrIndex) throws Exception {
		double dist = 0;
		if (attrIndex == classIndex() || attrIndex == keyIndex) {
			throw new Exception("Attribute is either class or PK.");
		}
		int numInst = numInstances();
		// This holds every ordered pair, including i == j, so memory grows quadratically: 1000
		// instances need 1,000,000 doubles.
		double []d = new double[numInst * numInst];
		for (int i = 0; i < numInst; i++) {
		  for (int j = 0; j < numInst; j++) {
			// An index past the plain attributes selects a child link: with 5 attributes, index 6
			// means child 1. Pairs are then compared by their primary key values.
			if (attrIndex >= numAttributes()) { // reference to a lower table
		      double pk1 = instance(i).value(keyIndex);
		      double pk2 = instance(j).value(keyIndex);
			  Relation lowerRel = childrenAt(attrIndex - numAttributes());
			  Pointer p = childLinkAt(attrIndex - numAttributes());
		      dist = relSchema.getDist(this)
		                      .distanceSet(lowerRel, lowerRel.attribute(p.getToAttrName()),
								      pk1, 
								      pk2
								   );
		    } else {
		      dist = relSchema.getDist(this).difference(this, attrIndex, instance(i), instance(j));
		    }
		    d[i * numInst + j] = dist;
		  }
		}
		return Utils.variance(d);
	  }

	/**
     * Produces a string summary of the instances.
     * Data format is copy'n paste freindly
     * @return summary string
     */
	public String toSummaryString() {				
		StringBuffer text = new StringBuffer();
		Pointer link = null;						
		// Table name
		text.append("Table name: ");  
		text.append(relationName());
		text.append("\n---------------\n");
		// Lists of parents
		text.append("Parents: " + "\n");
		Enumeration e = parents.elements();
		while (e.hasMoreElements()) {
			link = (Pointer) e.nextElement();
			text.append(link.toString());
		}	
		// Lists of children
		text.append("Children: " + "\n");
		e = children.elements();
		while (e.hasMoreElements()) {
			link = (Pointer) e.nextElement();
			text.append(link.toString());
		}
		// Class attributes
		if (classIndex() > -1) {
			text.append("Class attribute: ");
			text.append(classAttribute().name());
			text.append("\n");
		}
		// Lists attributs
		// Extract all advanced types  and print it separately
		text.append("Lists: " + "\n");
		if (isLists) {
			for (int i = 0; i < attrTypes.length; i++) {
				if (attrTypes[i] > 0) {
					switch (attrTypes[i]) {
					case LIST_OF_CHARS:
						text.append("- " + attribute(i).name() + "(" + i + ") -> ");
						text.append("CHAR" + "\n");
						break;
					case LIST_OF_STRINGS:
						text.append("- " + attribute(i).name() + "(" + i + ") -> ");
						text.append("STRING" + "\n");
						break;
					case LIST_OF_NUMBERS:
						text.append("- " + attribute(i).name() + "(" + i + ") -> ");
						text.append("NUMBER" + "\n");
						break;
					case LIST_OF_FOREIGN_KEYS:
						e = lists.elements();
						while (e.hasMoreElements()) {
							link = (Pointer) e.nextElement();
							if (link.getFromAttrIndex() == i)
							text.append(link.toString());
						}
						break;
					}
				}
			}	
		}				
		// Attributes weights - if present
	    if (isWeights()) {
		  int numAttrs = numAttributes();
		  int numRels = numberOfChildren();
		  text.append("Attributes weights: \n{\n");
		  // attributes
	      if (numAttrs > 0) {
	    	  text.append("Attributes:\n");
	      }		  				  
	      for (int i = 0; i < numAttrs; i++) {
	        text.append("  ");
	        text.append(attribute(i).name());
	        text.append(" = ");
	        text.append(weights[i]);
	        text.append("\n");
		}
	    // relations	
		if (numRels > 0) {
			text.append("Relations:\n");
		}
		int i = 0;
		Enumeration childLinks = children();
		while (childLinks.hasMoreElements()) {
			Pointer pt = (Pointer) childLinks.nextElement();
			text.append("  ");
		    text.append(pt.getToRel().relationName());
		    text.append(":");
		    text.append(pt.getToRel().attribute(pt.getToAttrIndex()).name());		      
		    if (pt.getToAttrIndex() > -1) {
		      text.append("(" + pt.getToAttrIndex() + ")");
		    }
		    text.append(" = ");
		    // The counter i carries on from the children into the parents, matching the
		    // children-then-parents weight layout.
		    text.append(weights[numAttrs + i++]);
		    text.append("\n");
		}
		Enumeration parentLinks = parents();
		while (parentLinks.hasMoreElements()) {
		  Pointer pt = (Pointer) parentLinks.nextElement();
		  text.append("  ");
		  text.append(pt.getToRel().relationName());
		  text.append(":");
		  text.append(pt.getToRel().attribute(pt.getToAttrIndex()).name());
		  if (pt.getToAttrIndex() > -1) {
		    text.append("(" + pt.getToAttrIndex() + ")");
		  }
		  text.append(" = ");
		  text.append(weights[numAttrs + i++]);
		  text.append("\n");
		}
		text.append("}");
		text.append("\n");
	  }
	  return text.toString();
	}

}
