package weka.rl.core;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;

import weka.core.Attribute;
import weka.core.FastVector;
import weka.rl.core.distance.RelDistance;

/**
 * Class for storing a relation definition.
 * 
 */
class RelDefinition implements Serializable {

	/** The relation name */
	protected String relName = null;

	/** The file containing data of the relation */
	protected String file = null;

	/** The primary key attribute name */
	protected String key = null;

	/** The class attribute name */
	protected String className = null;

	/** Boolean declaring whether the relation is a main one */
	protected boolean main = false;

	/** The foreign keys of the relation */
	protected FastVector foreignKeys = new FastVector();

	/**
	 * Describes the depth of the search in the graph of subrelations. It can be
	 * defined for the main relation.
	 **/

	protected String depth = null;

	/**
	 * Attribute weights, handed to the relation unchanged; null means none were given.
	 */
	protected double[] weights = null;

	/** The full name (with options) of the distance method */
	protected String distanceClassName = null;

	/** The current index of the iterator on parent iterations. */
	protected int currentIndex = -1;

	/** The current index of the list attr iterator on parent iterations. */
	protected int currentIndexLists = -1;

	/**
	 * The list attributes: their types, names and, for lists of foreign keys,
	 * the target relation and attribute.
	 */
	protected FastVector lists = new FastVector();

	/**
	 * Creates the Rel Definition.
	 */
	public RelDefinition(String relName) {
		this.relName = relName;
	}

	/**
	 * Gets the relation name
	 */
	protected String getRelationName() {
		return relName;
	}

	/**
	 * Sets the file, which contains instances of the relation
	 */
	protected void setFile(String file) {
		this.file = file;
	}

	/**
	 * Returns the name of file, which contains instances of the relation. If
	 * the file is not defined returns null.
	 */
	protected String getFileName() {
		return file;
	}

	/**
	 * Gets if the file name has been defined
	 */
	protected boolean isFileDefined() {
		return file != null;
	}

	/**
	 * Sets the primary key of the relation
	 */
	protected void setKey(String key) {
		this.key = key;
	}

	/**
	 * Gets the name of the primary key of the relation
	 */
	protected String getKeyName() {
		return key;
	}

	/**
	 * Checks if the primary key has been defined
	 */
	protected boolean isKeyDefined() {
		return key != null;
	}

	/**
	 * Sets the class attribute
	 */
	protected void setClassName(String className) {
		this.className = className;
	}

	/**
	 * Gets the class attribute
	 */
	protected String getClassName() {
		return className;
	}

	protected void setMain(boolean main) {
		this.main = main;
	}

	protected boolean isMain() {
		return main;
	}

	/**
	 * Checks if the name of the class attribute has been defined
	 */
	protected boolean isClassDefined() {
		return className != null;
	}

	/**
	 * Sets the name of the Class responsible for the distance method
	 */
	protected void setDistanceName(String distanceClassName) {
		this.distanceClassName = distanceClassName;
	}

	/**
	 * Returns the name of the Class responsible for the distance method
	 */
	protected String getDistanceName() {
		return distanceClassName;
	}

	/**
	 * Checks if the relation's distance method has been defined
	 */
	protected boolean isDistanceNameDefined() {
		return distanceClassName != null;
	}

	/**
	 * Sets the depth of search in the graph of subrelations
	 * 
	 * @param depth
	 */
	public void setDepth(String depth) {
		this.depth = depth;
	}

	/**
	 * Returns the depth of search in the graph of subrelations
	 */
	public int getDepth() {
		// Call only when isDepthDefined is true. A null or non-numeric depth throws
		// NumberFormatException.
		return Integer.parseInt(depth);
	}

	/**
	 * Returns true if depth of search in the graph of subrelations is defined
	 */
	public boolean isDepthDefined() {
		return this.depth != null;
	}

	protected boolean isWeights() {
		return weights != null;
	}

	protected void setWeights(double[] weights) {
		this.weights = weights;
	}

	protected double[] getWeights() {
		return weights;
	}

	/**
	 * Whether any list attribute exists.
	 */
	protected boolean isListAttr() {
		return lists.size() > 0;
	}

	/**
	 * Checks whether the attribute with the given name is a list attribute.
	 * 
	 * @param attrName
	 */
	protected boolean isListAttr(String attrName) {
		Object[] obj;
		Enumeration e = lists.elements();
		while (e.hasMoreElements()) {
			obj = (Object[]) e.nextElement();
			// obj[1] holds only the first part of a foreign-key list name, so lookups use that
			// part. With duplicate names, the first entry wins.
			if (((String) obj[1]).equals(attrName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds a list attribute of the given type. For a list of foreign keys
	 * (type 4) the name has the form attribute:relation:attribute.
	 * 
	 * @param attrName
	 * @param type
	 */
	protected void addListAttr(String attrName, int type) {
		// Layout: [0] type as Integer, [1] attribute name, [2] and [3] target relation and
		// attribute (only for type 4).
		Object[] obj = new Object[4];
		obj[0] = new Integer(type);

		if (type == Relation.LIST_OF_FOREIGN_KEYS) {
			// The name needs at least three colon-separated parts; extra parts are ignored.
			// Example: "a:R:b" gives attribute a, relation R, attribute b.
			String vals[] = attrName.split(":");
			obj[1] = vals[0];
			obj[2] = vals[1];
			obj[3] = vals[2];
		} else {
			obj[1] = attrName;
		}

		lists.addElement(obj);
	}

	/**
	 * Returns the type of the list attribute with the given name, -1 if there
	 * is no such list attribute.
	 * 
	 * @param attrName
	 */
	protected int getListType(String attrName) {
		Object[] obj;
		Enumeration e = lists.elements();
		while (e.hasMoreElements()) {
			obj = (Object[]) e.nextElement();
			if (((String) obj[1]).equals(attrName)) {
				return ((Integer) obj[0]).intValue();
			}
		}
		return -1;
	}

	/**
	 * Sets the foreign keys for the relation
	 */
	protected void addForeignKey(String attributeFrom, String relation,
			String attributeTo) {
		// Order matters: the getCurrent* accessors read positions 0, 1 and 2.
		FastVector map = new FastVector();
		map.addElement(attributeFrom);
		map.addElement(relation);
		map.addElement(attributeTo);
		foreignKeys.addElement(map);
	}

	/**
	 * Gets the number of foreign keys defined for the relation
	 */
	protected int numForeignKeys() {
		return foreignKeys.size();
	}

	/**
	 * Moves the iterator over attributes, which are defined as foreign keys,
	 * to the next one.
	 * 
	 * @return true if any further foreign key field exists.
	 */
	protected boolean hasMoreForeignKeys() {
		// Pre-increment: the index starts at -1, so the first call moves to entry 0. The index
		// also advances on the call that returns false.
		if (++currentIndex < foreignKeys.size()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns attribute as in the Rel Definition.
	 * 
	 * @return the name of attribute.
	 */
	protected String getCurrentAttributeFrom() {
		// Valid only after hasMoreForeignKeys has returned true.
		FastVector fk = (FastVector) foreignKeys.elementAt(currentIndex);
		return (String) fk.elementAt(0);
	}

	/**
	 * Returns the name of the parent relation.
	 */
	protected String getCurrentRelationTo() {
		FastVector fk = (FastVector) foreignKeys.elementAt(currentIndex);
		return (String) fk.elementAt(1);
	}

	/**
	 * Returns the name of the foreign key in a parent relation.
	 */
	protected String getCurrentAttributeTo() {
		FastVector fk = (FastVector) foreignKeys.elementAt(currentIndex);
		return (String) fk.elementAt(2);
	}

	/**
	 * Resets the foreign keys iterator.
	 */
	protected void resetIndex() {
		currentIndex = -1;
	}

	/**
	 * Sets the class of the relation.
	 */
	protected void setClass(Relation rel) throws MTARFFException {
		if (isClassDefined()) {
			// Checked first so the error names the attribute and relation instead of failing
			// inside setClass.
			if (rel.attribute(this.getClassName()) == null) { // no such
				// attribute in a
				// relation
				throw new MTARFFException(
						"There is no attribute with specified name (attribute: \""
								+ this.getClassName() + "\", relation: \""
								+ this.getRelationName() + "\")");
			}
			rel.setClass(rel.attribute(this.getClassName()));
		}
	}

	/**
	 * Sets whether the relation is the main one.
	 */
	protected void setMain(Relation rel) {
		rel.setMain(this.isMain());
	}

	/**
	 * Sets the maximal search depth in the schema of the relation.
	 * 
	 * @param rel
	 * @throws MTARFFException
	 */
	protected void setDepth(Relation rel) throws MTARFFException {
		if (this.isDepthDefined()) {
			// Depth is accepted only on a relation that has a class attribute or is marked main.
			if (this.isClassDefined() || this.isMain()) {
				rel.getRelSchema().setMaxDepth(this.getDepth());
			} else {
				throw new MTARFFException(
						"The depth parameter can be only defined for the root relation");
			}
		}
	}

	/**
	 * Sets the primary key of the relation.
	 * 
	 * @param rel
	 * @throws MTARFFException
	 */
	protected void setPrimaryKey(Relation rel) throws MTARFFException {
		Attribute attr;
		if (isKeyDefined()) {
			attr = rel.attribute(this.getKeyName());
			if (attr == null) { // there is no attribute with
				// this name
				throw new MTARFFException(
						"There is no attribute with specified name (attribute: \""
								+ this.getKeyName() + "\", relation: \""
								+ this.getRelationName() + "\")");
			}
			rel.setKeyIndex(attr.index());
		}
	}

	/**
	 * Sets the parents of the relation.
	 * 
	 * @param rel
	 * @throws MTARFFException
	 */
	protected void setParentRelations(Relation rel) throws MTARFFException {
		Pointer pt;
		// Continues the shared foreign-key iterator from where it stands, so calling this again
		// adds no parents unless the index is moved back.
		while (this.hasMoreForeignKeys()) {
			// check whether there is an attribute
			// with the specified name in the relation
			if (rel.attribute(this.getCurrentAttributeFrom()) == null) {
				throw new MTARFFException(
						"There is no attribute with specified name (attribute: \""
								+ this.getCurrentAttributeFrom()
								+ "\", relation: \"" + this.getRelationName()
								+ "\")");
			}
			// Only the source attribute is checked here; the target relation and attribute are
			// kept by name only.
			pt = new Pointer(this.getRelationName(),
					this.getCurrentRelationTo(),
					this.getCurrentAttributeFrom(), this.getCurrentAttributeTo());
			// add the parent pointer to the relation
			rel.addParent(pt);
		}
	}

	/**
	 * Sets lists (list attributes and list of foreign keys).
	 * 
	 * @param rel
	 * @throws MTARFFException
	 */
	protected void setLists(Relation rel) throws MTARFFException {
		Enumeration e;
		Pointer pt;
		int attrType;
		String attrName;

		Object[] obj;
		e = lists.elements();
		while (e.hasMoreElements()) {
			obj = (Object[]) e.nextElement();
			attrType = ((Integer) obj[0]).intValue();
			attrName = (String) obj[1];

			// A list of foreign keys gets a pointer and is also registered as a list attribute
			// below.
			if (attrType == Relation.LIST_OF_FOREIGN_KEYS) {
				// connection for the list of foreign keys
				pt = new Pointer(rel.relationName(), (String) obj[2], attrName,
						(String) obj[3]);
				rel.addListOfForeignKeys(pt);
			}

			rel.addListAttr(attrName, attrType);
		}
	}

	/**
	 * Creates the distance object from the distance name in the definition.
	 * 
	 * @return the distance object, or null if no distance name is defined
	 * @throws Exception
	 */
	protected RelDistance getDistance() throws Exception {
		if (this.isDistanceNameDefined()) {
			// The parsed map is read by the keys "name" and "options". Failures while creating the
			// class propagate to the caller.
			HashMap hm = RelUtils.nameOptions(this.getDistanceName());

			return (RelDistance) RelUtils.forName(RelDistance.class,
					(String) hm.get("name"), (String[]) hm.get("options"));
		}
		return null;
	}

	/**
	 * Sets weights in a given relation object - from the Rel Definition object.
	 * 
	 * @param rel
	 * @throws MTARFFException
	 */
	protected void setWeights(Relation rel) throws MTARFFException {
		if (isWeights()) {
			rel.setWeights(this.getWeights());
		}
	}

	/**
	 * Returns the Rel Definition object as string.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Name of relation: ");
		sb.append(relName);
		sb.append("\n");
		sb.append("Filename: ");
		sb.append(file);
		sb.append("\n");
		sb.append("Primary key: ");
		sb.append(key);
		sb.append("\n");
		sb.append("Class attribute: ");
		sb.append(className);
		sb.append("\n");
		// Shows the foreign-key iterator position, which depends on how far it has been advanced.
		sb.append("Current index: ");
		sb.append(currentIndex);
		sb.append("\n");
		sb.append("Foreign keys: ");
		FastVector fv;
		Enumeration e = foreignKeys.elements();
		while (e.hasMoreElements()) {
			fv = (FastVector) e.nextElement();
			sb.append("- ");
			sb.append((String) fv.elementAt(0));
			sb.append(":");
			sb.append((String) fv.elementAt(1));
			sb.append(":");
			sb.append((String) fv.elementAt(2));
			sb.append("\n");
		}
		if (isWeights()) {
			sb.append("Attributes weights: { ");
			for (int i = 0; i < weights.length; i++) {
				sb.append(weights[i]);
				if (i != weights.length - 1) {
					sb.append(", ");
				}
			}
			sb.append("}");
			sb.append("\n");
		}
		sb.append("The full class name of the distance method: ");
		sb.append(this.distanceClassName);
		sb.append("\n");
		return sb.toString();
	}
}
