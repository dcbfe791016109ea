package weka.rl.core;

import java.io.Serializable;

/**
 * Represent a connection between two relations.
 * 
 */
public class Pointer implements Serializable {

	/**
	 * Names are set at construction. The Relation objects and attribute indexes stay null and -1
	 * until setFromRel and setToRel resolve them.
	 */
	protected Relation fromRel = null;

	protected String fromRelName = null;

	protected String fromAttrName = null;

	protected int fromAttrIndex = -1;

	protected Relation toRel = null;

	protected String toRelName = null;

	protected int toAttrIndex = -1;

	protected String toAttrName = null;

	/**
	 * New object.
	 * 
	 * @param fromRelName
	 *            relation from
	 * @param toRelName
	 *            relation to
	 * @param fromAttrName
	 *            attribute in a relation "from"
	 * @param toAttrName
	 *            attribute in a relation "to"
	 */
	public Pointer(String fromRelName, String toRelName, String fromAttrName,
			String toAttrName) {
		this.fromRelName = fromRelName;
		this.toRelName = toRelName;
		this.fromAttrName = fromAttrName;
		this.toAttrName = toAttrName;
	}

	/**
	 * New object.
	 * 
	 * @param pointer
	 *            is a Pointer object
	 */
	public Pointer(Pointer pointer) {
		// The copy shares the same Relation objects.
		this.fromRel = pointer.fromRel;
		this.fromRelName = pointer.fromRelName;
		this.fromAttrName = pointer.fromAttrName;
		this.fromAttrIndex = pointer.fromAttrIndex;

		this.toRel = pointer.toRel;
		this.toRelName = pointer.toRelName;
		this.toAttrName = pointer.toAttrName;
		this.toAttrIndex = pointer.toAttrIndex;
	}

	/**
	 * Set a relation that is the source of the pointer
	 * 
	 * @param fromRel
	 *            relation
	 */
	public void setFromRel(Relation fromRel) {
		this.fromRel = fromRel;
		// The attribute name must exist in fromRel, or attribute(name) returns null and the index
		// lookup fails.
		this.fromAttrIndex = fromRel.attribute(fromAttrName).index();
	}

	/**
	 * Get a relation - pointer's source
	 * 
	 * @return fromRel relation
	 */
	public Relation getFromRel() {
		return this.fromRel;
	}

	public String getFromRelName() {
		return this.fromRelName;
	}

	/**
	 * Set a relation that is the destination of the pointer
	 * 
	 * @param toRel
	 *            relation
	 */
	public void setToRel(Relation toRel) {
		this.toRel = toRel;
		this.toAttrIndex = toRel.attribute(toAttrName).index();
	}

	/**
	 * Get a relation that is the destination of the pointer
	 * 
	 * @return toRel relation
	 */
	public Relation getToRel() {
		return this.toRel;
	}

	public String getToRelName() {
		return this.toRelName;
	}

	public String getFromAttrName() {
		return fromAttrName;
	}

	public int getFromAttrIndex() {
		return this.fromAttrIndex;
	}

	public String getToAttrName() {
		return this.toAttrName;
	}

	public int getToAttrIndex() {
		return this.toAttrIndex;
	}

	/**
	 * Invert the Pointer.
	 * 
	 * @param pointer
	 * @return the inverted pointer
	 */
	public static Pointer inverse(Pointer pointer) {
		// Both relations of the given pointer must already be set, because setToRel and setFromRel
		// resolve attribute indexes through them.
		Pointer pt = new Pointer(pointer.toRelName, pointer.fromRelName,
				pointer.toAttrName, pointer.fromAttrName);
		pt.setToRel(pointer.getFromRel());
		pt.setFromRel(pointer.getToRel());
		return pt;
	}

	/**
	 * Returns true if the parameter is equal to the actual Pointer object.
	 * 
	 * @param pointer
	 * 
	 * @return true if the pointers are equal.
	 */
	public boolean equalPointer(Pointer pointer) {
		// Compares resolved attribute indexes and relation names, not Relation objects. Both
		// pointers should have had their relations set, or every index is -1.
		if (this.fromAttrIndex != pointer.getFromAttrIndex()) {
			return false;
		}
		if (this.toAttrIndex != pointer.getToAttrIndex()) {
			return false;
		}
		if (!fromRelName.equals(pointer.getFromRelName())) {
			return false;
		}
		if (!toRelName.equals(pointer.getToRelName())) {
			return false;
		}
		return true;
	}

	/**
	 * Checks whether the object is an inverse of the current one.
	 * 
	 * @param pointer
	 * @return true if the pointer is an inverse of this one
	 */
	public boolean equalPointerInverse(Pointer pointer) {
		// Matches a pointer whose source and target are swapped, as built by inverse.
		if (this.toAttrIndex != pointer.getFromAttrIndex()) {
			return false;
		}
		if (this.fromAttrIndex != pointer.getToAttrIndex()) {
			return false;
		}
		if (!toRelName.equals(pointer.getFromRelName())) {
			return false;
		}
		if (!fromRelName.equals(pointer.getToRelName())) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the edge represented by the pointer as a string.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("- ");
		sb.append(fromRelName);
		sb.append(":");
		// Needs both relations set, since names are read from the Relation objects by index.
		sb.append(fromRel.attribute(fromAttrIndex).name());
		sb.append("(" + fromAttrIndex + ")");
		sb.append(" -> ");
		sb.append(toRelName);
		sb.append(":");
		sb.append(toRel.attribute(toAttrIndex).name());
		sb.append("(" + toAttrIndex + ")");
		sb.append("\n");
		return sb.toString();
	}
}
