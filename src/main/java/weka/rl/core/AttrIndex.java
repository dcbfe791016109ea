package weka.rl.core;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import weka.core.Attribute;
import weka.core.FastVector;

/**
 * Creates indices for attribute values. This class is used in order to avoid
 * iteration through all instances, when looking for specified values of
 * attributes.
 * 
 */
public class AttrIndex implements Serializable {

	/**
	 * Maps from an attribute to a hashtable, which maps a value of the
	 * attribute to an int[] array storing indexes of instances having that
	 * value.
	 */
	protected Hashtable indices = new Hashtable();

	/**
	 * Creates an empty AttrIndex object.
	 */
	public AttrIndex() {
	}

	/**
	 * Creates an AttrIndex object for a given relation. Indices for all
	 * its foreign keys, primary key (if exists) and class attribute (if exist)
	 * are created.
	 * 
	 * @param rel
	 *            the relation
	 */
	public AttrIndex(Relation rel) {
		makeIndices(rel);
	}

	/**
	 * Updates indices of attributes for the relation provided. This method
	 * removes all the indexes and creates new indices.
	 * 
	 * @param rel
	 */
	public void updateIndices(Relation rel) {
		makeIndices(rel);
	}

	/**
	 * Creates indices for all attributes of the relation rel, which are
	 * specified as foreign keys, primary key (if exists) and class attribute (if
	 * exist).
	 * 
	 * @param rel
	 *            the relation
	 */
	public void makeIndices(Relation rel) {
		// Old tables are dropped first, so an attribute that is no longer a key or class attribute
		// keeps no stale index.
		clearIndices();
		Attribute a;
		Enumeration fkEnum = rel.foreignKeys();
		while (fkEnum.hasMoreElements()) {
			a = (Attribute) fkEnum.nextElement();
			// An attribute can be both a foreign key and the key or class attribute; the later put
			// then replaces the table with an identical one built from the same instances.
			indices.put(a, makeIndicesForAttr(rel, a));
		}
		if (rel.isKeyDefined()) {
			a = rel.attribute(rel.getKeyIndex());
			indices.put(a, makeIndicesForAttr(rel, a));
		}
		if (rel.classIndex() >= 0) {
			a = rel.classAttribute();
			indices.put(a, makeIndicesForAttr(rel, a));
		}
	}

	/**
	 * Removes indices.
	 */
	public void clearIndices() {
		indices.clear();
	}

	/**
	 * Creates indices of all instances of the relation rel having specified
	 * attribute attr.
	 * 
	 * @return a hashtable mapping a double value d to an array of integers, an
	 *         i-th component of which store indices of instances having value d
	 *         for attribute attr.
	 */
	protected Hashtable makeIndicesForAttr(Relation rel, Attribute attr) {
		// Sized to the number of distinct values so the table does not need to grow while it is
		// filled.
		Hashtable ht = new Hashtable(rel.numDistinctValues(attr));
		for (int i = 0; i < rel.numInstances(); i++) {
			// Values are wrapped as Double keys. Double.equals compares bit patterns, so all
			// missing values (NaN in Weka) share one key.
			Double d = new Double(rel.instance(i).value(attr));
			if (ht.containsKey(d)) {
				((FastVector) ht.get(d)).addElement(new Integer(i));
			} else {
				FastVector fv = new FastVector(1);
				fv.addElement(new Integer(i));
				ht.put(d, fv);
			}
		}
		// Optimizing memory requirements.
		Enumeration e = ht.keys();
		// Replacing the value of a key that is already present leaves the key set unchanged, so
		// enumerating the keys while doing it is fine.
		while (e.hasMoreElements()) {
			Double d = (Double) e.nextElement();
			FastVector fv = (FastVector) ht.get(d);
			int fvSize = fv.size();
			int[] iTab = new int[fvSize];
			for (int i = 0; i < fvSize; i++) {
				// Indexes stay in ascending order because instances were scanned in order.
				// Example: values 2, 5, 2 give {2.0: [0, 2], 5.0: [1]}.
				iTab[i] = ((Integer) fv.elementAt(i)).intValue();
			}
			ht.put(d, iTab);
		}
		return ht;
	}

	/**
	 * Gives indexes of instances of relation, which have value d for attribute
	 * attr.
	 * 
	 * @param d
	 *            value
	 * @param attr
	 *            attribute
	 * @return The set of indexes of instances having value d for attribute attr.
	 */
	public int[] getIndices(Attribute attr, double d) {
		// The attribute must have been indexed (a foreign key, the primary key or the class), or
		// the outer lookup yields null. A value with no instances gives a new empty array. A found
		// array is the stored one, so callers must not modify it.
		int[] indx = (int[]) ((Hashtable) indices.get(attr)).get(new Double(d));
		if (indx == null) {
			return new int[0];
		}
		return indx;
	}

	/**
	 * Get all indexes.
	 */
	public Hashtable getIndices(Attribute attr) {
		// Returns the stored table itself, or null for an attribute that was not indexed.
		return (Hashtable) indices.get(attr);
	}

	/**
	 * Returns maximal cardinality for some attributes. Returns maximal
	 * cardinality of indices for attribute attr.
	 * 
	 * @param attr
	 * @return maximal cardinality.
	 */
	public int getMaxCard(Attribute attr) {
		// Stays 0 when the relation has no instances.
		int maxCardinality = 0;
		Hashtable ht = (Hashtable) indices.get(attr);

		Enumeration e = ht.elements();
		while (e.hasMoreElements()) {
			int[] indexes = (int[]) e.nextElement();
			if (indexes.length > maxCardinality) {
				maxCardinality = indexes.length;
			}
		}

		return maxCardinality;
	}

}
