package weka.rl.core;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.StreamTokenizer;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Stack;

import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Utils;
import weka.rl.core.distance.RelDistance;

/**
 * Class represents relational database schema. The constructor requires
 * an input stream reader connected to a file with data and metadata in MTARFF
 * notation. The file obligatory contains information about relation name,
 * attributes and their values (data rows). For relations which form lists of
 * values, the LIST attribute should be specified.
 *
 */
public class RelSchema implements Serializable {

	// -------------------------------------------------- //
	// -------------------- keywords -------------------- //
	// -------------------------------------------------- //
	/** The MTARFF file variable */
	public static final String MTARFF_FILE_NAME = "MTARFF";

	/** The MTARFF relation keyword */
	public static final String MTARFF_RELATION = "RELATION";

	/** The MTARFF relation data filename keyword */
	public static final String FILENAME = "FILE";

	/** The MTARFF relation key keyword */
	public static final String KEY = "KEY";

	/** The MTARFF relation foreign key keyword */
	public static final String FOREIGN_KEY = "FOREIGN";

	/** The root class name */
	public static final String CLASS_NAME = "CLASS";

	/** The main relation name in relational MI */
	public static final String MAIN_NAME = "MAIN";

	/** The relation depth name */
	public static final String DEPTH_NAME = "DEPTH";

	/** The name of the distance function for relation */
	public static final String DISTANCE_NAME = "DISTANCE";

	/** The name of the attribute weights parameter */
	public static final String WEIGHTS_NAME = "WEIGHTS";

	/** The LIST function keyword introducing lists of objects */
	public static final String LIST_NAME = "LIST";

	/** The char list name */
	public static final String LIST_TYPE_CHAR = "CHAR";

	/** The number list name */
	public static final String LIST_TYPE_NUMBER = "NUMBER";

	/** The string list name */
	public static final String LIST_TYPE_STRING = "STRING";

	/**
	 * The maximum depth of search through a relational schema
	 * (-1 - for unlimited depth)
	 */
	public static final int MAX_DEPTH = -1;

	// -------------------------------------------------- //
	// ------------ internall variable names ------------ //
	// -------------------------------------------------- //
	/** The max depth of search (default: unlimited) */
	protected int maxDepth = MAX_DEPTH;

	/** Current depth of search (completion) through relational structure */
	protected int currentDepth = 1;

	/** List of all relations defined in an MTARFF file */
	protected FastVector relations = new FastVector();

	/**
	 * Tracking pointers found during creating a complete structure of
	 * a relation.
	 */
	protected Stack track = new Stack();

	/** Distance function defined for each relation */
	protected HashMap distances = new HashMap();

	/** Data file for each relation */
	protected HashMap files = new HashMap();

	/** File name of the first relation defined in the schema */
	private String rootfileName = null;

	// ---------------------------- //
	// ---------- methods --------- //
	// ---------------------------- //
	/**
	 * Initialize the class given a Reader of a file containing relational
	 * schema data. This reader is linked to the file, from which reading
	 * is done.
	 *
	 * @param reader the reader
	 * @exception Exception if the relational data cannot be read
	 */
	public RelSchema(Reader reader) throws Exception {
		StreamTokenizer tokenizer = new StreamTokenizer(reader);
		this.initTokenizer(tokenizer);
		this.readFile(tokenizer);
		// Must run before checkWeights, because the expected weight count includes the child
		// links, and those are created only here while resolving foreign keys.
		this.completeStructure();
		this.completeListsStructure();
		this.checkKeys();
		this.checkWeights();
		this.checkRootMainRel();
	}

	/**
	 * Copy constructor
	 *
	 * @param relSchema inherited relations schema
	 */
	public RelSchema(RelSchema relSchema) {

		this.relations.removeAllElements();

		Enumeration e = relSchema.relations();
		while(e.hasMoreElements()) {
			Relation relation = (Relation)e.nextElement();

			Relation relTmp = new Relation(relation);
			relTmp.setRelSchema(this);
			this.relations.addElement(relTmp);

			RelDistance relDist = relSchema.getDist(relation);

			if(relDist != null) {
				try {
					// A new distance instance is built from the class name and options and bound
					// to this schema; if that fails, the error is printed and the source object is
					// stored instead.
					relDist = (RelDistance)
						RelUtils.forName(RelDistance.class,
										 relDist.getClass().getName(),
										 relDist.getOptions());
					relDist.setRelSchema(this);
				} catch (Exception ex) {
					ex.printStackTrace();
					System.err.println(ex.getMessage());
				}
			}
			this.distances.put(relation.relationName(), relDist);
		}
		// Runs only after every relation is copied, so links can be pointed at the copies by name,
		// including copies later in the list.
		for(int i = 0; i < this.relations.size(); i++) {
			Relation relation = (Relation)this.relations.elementAt(i);
			for(int j = 0; j < this.relations.size(); j++) {
				Relation rel = (Relation)this.relations.elementAt(j);
				String relName = rel.relationName();
				relation.replaceRelLinks(rel, relName);
			}
			relation.updateIndices();
		}
		this.maxDepth = relSchema.maxDepth;
		this.currentDepth = relSchema.currentDepth;
		this.track = relSchema.track;
		this.files.putAll(relSchema.files);
		this.rootfileName = relSchema.rootfileName;
	}


	/**
	 * Initializes the StreamTokenizer used for reading a file stream
	 */
	protected void initTokenizer(StreamTokenizer tokenizer) {

		// Clears the default number parsing, so numbers arrive as TT_WORD tokens with their text
		// in sval.
		tokenizer.resetSyntax();
		tokenizer.whitespaceChars(0, ' ');
		// Every printable character counts as part of a word, so numbers, dots and path separators
		// stay inside one token; the ordinaryChar calls below must come after this to split out
		// ':', ',', '{' and '}'.
		tokenizer.wordChars('!', '\u00FF');
		// A '%' starts a comment that runs to the end of the line.
		tokenizer.commentChar('%');
		// Quoted values may contain spaces and colons; the get*Token helpers turn them into
		// TT_WORD so the keyword and value checks accept them.
		tokenizer.quoteChar('"');
		tokenizer.quoteChar('\'');
		tokenizer.ordinaryChar(':');
		tokenizer.ordinaryChar(',');
		tokenizer.ordinaryChar('{');
		tokenizer.ordinaryChar('}');
		// End of line is a token because every parameter must end its own line; getLastToken
		// relies on seeing it.
		tokenizer.eolIsSignificant(true);
	}

	/**
	 * File reading method
	 *
	 * @param tokenizer the tokenizer for a file to be read
	 * @exception IOException if relational data stocked in a file be
	 * read incorrectly
	 */
	protected void readFile(StreamTokenizer tokenizer)
		throws IOException, MTARFFException, Exception {
		RelDefinition	relDef = null;

		while(true) {
			// read the relation definition
			this.getFirstToken(tokenizer);
			if (tokenizer.ttype == StreamTokenizer.TT_EOF)
				this.errms(tokenizer, "premature end of file");

			if (MTARFF_RELATION.equalsIgnoreCase(tokenizer.sval)) {
				this.getNextToken(tokenizer);
				relDef = new RelDefinition(tokenizer.sval);
				// A RELATION header must be followed by end of line; end of file is not allowed
				// here because parameters must follow.
				this.getLastToken(tokenizer, false);
			} else {
				this.errms(tokenizer, "keyword \""+MTARFF_RELATION+"\" expected");
			}

			// read parameters for currently defined relation
			while(true) {
				this.getFirstToken(tokenizer);
				if (tokenizer.ttype == StreamTokenizer.TT_EOF)
					this.errms(tokenizer, "premature end of file");

				if (FILENAME.equalsIgnoreCase(tokenizer.sval)) { // file name
					if (relDef.isFileDefined()) {
						this.errms(tokenizer, "the file name is already defined");
					}
					this.getNextToken(tokenizer);
					relDef.setFile(tokenizer.sval);
					// Holds the first FILE value found in the schema.
					if(this.rootfileName == null)
							this.rootfileName = tokenizer.sval;
					this.getLastToken(tokenizer, true);
				} else if (KEY.equalsIgnoreCase(tokenizer.sval)) { // primary key name
					if (relDef.isKeyDefined()) {
						this.errms(tokenizer, "the primary key attribtue is already defined");
					}
					this.getNextToken(tokenizer);
					relDef.setKey(tokenizer.sval);
					this.getLastToken(tokenizer, true);
				} else if (FOREIGN_KEY.equalsIgnoreCase(tokenizer.sval)) {
					this.getNextToken(tokenizer);
					String fromAttrName = tokenizer.sval;
					this.getNextToken(tokenizer);
					if (tokenizer.ttype != ':')
						this.errms(tokenizer, "the \":\" character expected");
					this.getNextToken(tokenizer);
					String toRelName = tokenizer.sval;
					this.getNextToken(tokenizer);
					if (tokenizer.ttype != ':')
						this.errms(tokenizer, "the \":\" character expected");
					this.getNextToken(tokenizer);
					String toAttrName = tokenizer.sval;
					relDef.addForeignKey(fromAttrName, toRelName, toAttrName);
					this.getLastToken(tokenizer, true);
				} else if (CLASS_NAME.equalsIgnoreCase(tokenizer.sval)) {
					if (relDef.isClassDefined()) {
						this.errms(tokenizer, "the class attribute is already defined");
					}
					this.getNextToken(tokenizer);
					relDef.setClassName(tokenizer.sval);
					this.getLastToken(tokenizer, true);
				} else if (MAIN_NAME.equalsIgnoreCase(tokenizer.sval)) {
					if (relDef.isMain()) {
						this.errms(tokenizer, "relation already defined as a main relation");
					}
					relDef.setMain(true);
					this.getLastToken(tokenizer, true);
				} else if (DISTANCE_NAME.equalsIgnoreCase(tokenizer.sval)) {
					if (relDef.isDistanceNameDefined()) {
						this.errms(tokenizer, "the full class name of the distance method is already defined");
					}
					this.getNextToken(tokenizer);
					relDef.setDistanceName(tokenizer.sval);
					this.getLastToken(tokenizer, true);
				} else if (WEIGHTS_NAME.equalsIgnoreCase(tokenizer.sval)) {
					// Plain nextToken is used so the '{' token reaches readTableOfDoubles.
					tokenizer.nextToken();
					relDef.setWeights(this.readTableOfDoubles(tokenizer));
					this.getLastToken(tokenizer, true);
				} else if (DEPTH_NAME.equalsIgnoreCase(tokenizer.sval)) {
					if (relDef.isDepthDefined()) {
						this.errms(tokenizer, "the depth parameter was already defined");
					}
					tokenizer.nextToken();
					relDef.setDepth(tokenizer.sval);
					this.getLastToken(tokenizer, true);
				} else if (LIST_NAME.equalsIgnoreCase(tokenizer.sval)) {
					// LIST: attr: [CHAR || NUMBER || STRING || obj_attr:relation: rel_attr]
					tokenizer.nextToken(); // attribute name
					String attrName = tokenizer.sval;
					tokenizer.nextToken(); // :
					if(tokenizer.ttype != ':')
						this.errms(tokenizer, "the \":\" character expected");
					this.getNextToken(tokenizer); // [CHAR || NUMBER || obj_attr:relation: rel_attr]

					int listType;

					if(LIST_TYPE_CHAR.equalsIgnoreCase(tokenizer.sval)) {
						// Codes are not in keyword order: CHAR is 1, STRING 2, NUMBER 3, and 4 is
						// a link to another relation; writeMTARFFFile switches on the same codes.
						listType = Relation.LIST_OF_CHARS;
					} else if (LIST_TYPE_NUMBER.equalsIgnoreCase(tokenizer.sval)) {
						listType = Relation.LIST_OF_NUMBERS;
					} else if (LIST_TYPE_STRING.equalsIgnoreCase(tokenizer.sval)) {
						listType = Relation.LIST_OF_STRINGS;
					} else {
						listType = Relation.LIST_OF_FOREIGN_KEYS;
						// For a link the stored name joins three parts with colons, e.g. "items",
						// "Item", "id" gives "items:Item:id".
						attrName = attrName.concat(":"+tokenizer.sval);
						tokenizer.nextToken(); // :
						if (tokenizer.ttype != ':')
							this.errms(tokenizer, "the \":\" character expected");
						this.getNextToken(tokenizer); // rel_attr_name
						attrName = attrName.concat(":"+tokenizer.sval);
					}
					relDef.addListAttr(attrName, listType);
					this.getLastToken(tokenizer, true);
				} else {
					// Lists only keywords not yet set for this relation; FOREIGN is always listed
					// because it may repeat.
					StringBuffer sb = new StringBuffer();
					sb.append("keywords \"");
					if(!relDef.isFileDefined()) sb.append(FILENAME);
					if(!relDef.isKeyDefined()) sb.append("\" or \""+KEY);
					if(!relDef.isClassDefined()) sb.append("\" or \"" +CLASS_NAME);
					if(!relDef.isMain()) sb.append("\" or \""+MAIN_NAME);
					if(!relDef.isDistanceNameDefined()) sb.append("\" or \""+DISTANCE_NAME);
					if(!relDef.isWeights()) sb.append("\" or \""+WEIGHTS_NAME);
					if(!relDef.isDepthDefined()) sb.append("\" or \""+DEPTH_NAME);
					sb.append("\" or \""+FOREIGN_KEY);
					sb.append("\" expected");
					this.errms(tokenizer, sb.toString());
				}
				// Peek at the next non-blank token and push it back, so the outer loop's
				// getFirstToken reads the same RELATION keyword again; only a new RELATION or end
				// of file ends this relation's parameters.
				this.getFirstToken(tokenizer);
				tokenizer.pushBack();
				if((MTARFF_RELATION.equalsIgnoreCase(tokenizer.sval))
				   || (tokenizer.ttype == StreamTokenizer.TT_EOF)) break;
			}

			// Every relation needs a FILE line; its path is opened relative to the working
			// directory.
			if (!relDef.isFileDefined()) {
				throw new MTARFFException("No file name specified for \""+
										  relDef.getRelationName()+
										  "\" relation");
			}

			// read data file
			Relation rel;
			try (BufferedReader bf = new BufferedReader(new FileReader(relDef.getFileName()))) {
				rel = new Relation(bf);
			}
			rel.setRelSchema(this);

			// The name after RELATION must equal the relation name inside the data file.
			if(!relDef.getRelationName().equals(rel.relationName())) {
				throw new MTARFFException("The relation names don't match: - " +
										  "\"" + relDef.getRelationName() + "\" != " +
										  "\"" + rel.relationName()+"\"");
			}

			relDef.setClass(rel);
			relDef.setMain(rel);
			relDef.setDepth(rel);
			relDef.setPrimaryKey(rel);
			relDef.setParentRelations(rel);
			relDef.setWeights(rel);
			relDef.setLists(rel);

			// check if relation already defined
			Enumeration e = this.relations.elements();
			while(e.hasMoreElements()) {
				Relation relation = (Relation)e.nextElement();
				if(relation.relationName().equals(rel.relationName())) {
					throw new MTARFFException("The relation \""+relDef.getRelationName()
											  +"\" was already defined");
				}
			}
			// add relation to vector
			this.relations.addElement(rel);

			// put distance for relation
			this.distances.put(rel.relationName(), relDef.getDistance());

			//put file name for relation
			this.files.put(rel.relationName(), relDef.getFileName());

			// The inner loop ends only on RELATION or end of file, so reading stops only at end of
			// file.
			if((tokenizer.ttype == StreamTokenizer.TT_EOF) ||
			   (!MTARFF_RELATION.equalsIgnoreCase(tokenizer.sval))) break;
		}
	}

   /**
     * Complete the relational structure with corresponding relations
     *
     * @exception MTARFFException if there is no such relation defined in
     * MTARFF schema or there is no such primary key attribute defined in
     * the relation or if the foreign key and primary key types do not match
     */
	protected void completeStructure()
		throws MTARFFException, RelException {

		boolean found = false;

		Enumeration e1 = this.relations.elements();
		while(e1.hasMoreElements()) {
			Relation fromRel = (Relation)e1.nextElement();

			Enumeration parents = fromRel.parents();
			while(parents.hasMoreElements()) {
				Pointer pointer = (Pointer)parents.nextElement();

				String toRelName = pointer.getToRelName();

				Enumeration e2 = this.relations.elements();
				while(e2.hasMoreElements()) {
					Relation toRel = (Relation)e2.nextElement();

					if(!toRel.relationName().equals(toRelName)) continue;
					else found = true;

					if(toRel.attribute(pointer.getToAttrName()) == null) {
						throw new MTARFFException("There is no attribute "+
												  "with a specified name"+
												  " (attribute:\""+
												  pointer.getToAttrName()+
												  "\", relation: \""+
												  toRel.relationName()+
												  "\")");
					}
					if (toRel.getKeyIndex() == -1)
						throw new MTARFFException("There is no primary key "+
												  "defined in \""+
												  toRel.relationName()+
												  "\" relation");

					String toAttrName =
						toRel.attribute(toRel.getKeyIndex()).name();

					// A foreign key may point only at the target's primary key, and both
					// attributes must have the same Weka type.
					if(!pointer.getToAttrName().equals(toAttrName)) {
						throw new MTARFFException("The \""+
												  pointer.getToAttrName()+
												  "\" attribute is not a "+
												  "primary key in \""+
												  toRel.relationName()+
												  "\" relation");
					}
					if(fromRel.attribute(pointer.getFromAttrName()).type() !=
					   toRel.attribute(pointer.getToAttrName()).type()) {
						throw new MTARFFException("The \""+
												  pointer.getFromAttrName()+
												  "\" attribute (\""+
												  fromRel.relationName()+
												  "\" relation) and the \""+
												  pointer.getToAttrName()+
												  "\" attribute (\""+
												  toRel.relationName()+
												  "\" relation)"+
												  " have different types");
					}
					// set representation of relation
					pointer.setToRel(toRel);
					pointer.setFromRel(fromRel);

					// create child relation
					Pointer pt = new Pointer(toRel.relationName(),
											 fromRel.relationName(),
											 pointer.getToAttrName(),
											 pointer.getFromAttrName());
					// The reverse pointer is added to the target as a child, so every foreign key
					// can be followed from both ends.
					pt.setFromRel(toRel);
					pt.setToRel(fromRel);
					toRel.addChild(pt);
					// Relation names are unique (readFile rejects duplicates), so the first match
					// is the only one.
					break;
				}
				if(!found) {
					throw new MTARFFException("Relation \""+
											  toRelName+
											  "\" does not exists");
				}
				// Reset for the next pointer; found is not reset anywhere else.
				found = false;
			}
			// update indices in relations
			fromRel.updateIndices();
		}
		// update related relations schema
 		Enumeration e = this.relations();
		// Distances are given this schema only after every link is resolved.
		while(e.hasMoreElements()) {
			Relation rel = (Relation)e.nextElement();
			if(this.isDistDefined(rel)) {
				this.getDist(rel).setRelSchema(this);
			}
		}
	}

   /**
     * Complete the relational structure with corresponding relations
     * (links through lists)
     *
     * @exception MTARFFException if there is no such relation defined in
     * MTARFF schema or there is no such attribute defined in the relation
     */
	protected void completeListsStructure()
		throws MTARFFException, RelException {

		boolean found = false;

		Enumeration e1 = this.relations.elements();
		while(e1.hasMoreElements()) {
			Relation fromRel = (Relation)e1.nextElement();

			Enumeration lists = fromRel.listsOfForeignKeys();
			while(lists.hasMoreElements()) {
				Pointer pointer = (Pointer)lists.nextElement();

				String toRelName = pointer.getToRelName();

				Enumeration e2 = this.relations.elements();
				while(e2.hasMoreElements()) {
					Relation toRel = (Relation)e2.nextElement();
					if(!toRel.relationName().equals(toRelName)) continue;
					else found = true;

					// List links need only an existing target attribute; unlike foreign keys, it
					// need not be the primary key, types are not compared, and no child pointer is
					// added.
					if(toRel.attribute(pointer.getToAttrName()) == null) {
						throw new MTARFFException("There is no attribute "+
												  "with the specified name"+
												  " (attribute: \""+
												  pointer.getToAttrName()+
												  "\", relation: \""+
												  toRel.relationName()+
												  "\")");
					}
					// set representation of relation
					pointer.setToRel(toRel);
					pointer.setFromRel(fromRel);
					break;
				}
				if(!found) {
					throw new MTARFFException("Relation \""+
											  toRelName+
											  "\" does not exists");
				}
				found = false;
			}
		}
	}

	/**
	 * Check if the number of defined weights in parameters is correct and
	 * if the key and class attributes don't have non-zero weights
	 *
     * @exception MTARFFException if the number of weights is wrong or if
	 * the key or the class attribute has non-zero weights
	 */
	public void checkWeights() throws MTARFFException {

		Enumeration e = this.relations.elements();
		while(e.hasMoreElements()) {
			Relation relation = (Relation)e.nextElement();
			if(relation.isWeights()) {
				double weights[] = relation.getWeights();

				int numAttrs = relation.numAttributes();
				int totalNumAttrs = numAttrs+
					relation.numberOfChildren()+
					relation.numberOfParents();

				// Expected count is plain attributes plus one weight per child link plus one per
				// parent link, e.g. 5 attributes, 2 children and 1 parent need 8 weights.
				if(weights.length != totalNumAttrs) {
					throw new MTARFFException("Wrong number of weights for \""+
											  relation.relationName()+
											  "\" relation: received "+
											  weights.length +
											  " expected "+totalNumAttrs);
				}
				// Only the first numAttrs weights belong to attributes, in attribute index order;
				// key and class weights must be zero within Utils.eq tolerance, and the link
				// weights after them are not checked here.
				for(int i = 0; i<numAttrs; i++) {
					Attribute attr = relation.attribute(i);
					if(relation.isKey(attr)) {
						if(!Utils.eq(weights[i], 0.0)) {
							throw new MTARFFException("Primary key \""+
													  attr.name()+
													  "\" in \""+
													  relation.relationName()+
													  "\" relation has a "+
													  "non zero weight");
						}
					}
					if(relation.classIndex() == attr.index()) {
						if(!Utils.eq(weights[i], 0.0)) {
							throw new MTARFFException("Class attribute \""+
													  attr.name()+
													  "\" in \""+
													  relation.relationName()+
													  "\" relation has a "+
													  "non zero weight");
						}
					}
				} // for
			} // if
		} // while
   }

	/**
	 * Check if exactly one root relation (relation with class) and one main
	 * relation is defined
	 *
     * @exception MTARFFException if a number of root or main relations is
	 * equal to zero or is greater than 1
	 */
	public void checkRootMainRel() throws MTARFFException {
		boolean foundMain = false;
		boolean foundRoot = false;

		// Both lookups return the first matching relation; the loop below rejects a second one of
		// either kind.
		Relation rootRel = this.getClassRel();
		Relation mainRel = this.getMainRel();

		Enumeration e = this.relations.elements();
		while(e.hasMoreElements()) {
			Relation rel = (Relation)e.nextElement();
			if(rel.isMain()) {
				if(foundMain)
					throw new MTARFFException("Main relation defined multiple times");
				foundMain = true;
			}
			if(rel.classIndex() >= 0) {
				if(foundRoot)
					throw new MTARFFException("Root relation (with a class attribute) defined multiple times");
				foundRoot = true;
			}
		}
		// If both exist they must be the same relation; one defined without the other is accepted.
		if(rootRel != null && mainRel != null) {
			if(!rootRel.relationName().equals(mainRel.relationName()))
				throw new MTARFFException("Root and main relations are different");
		} else if (rootRel == null && mainRel == null) {
			throw new MTARFFException("Neither root nor main relations defined");
		}
	}

	/**
	 * Check if for each relation with a primary key attribute defined, all
	 * values in this attribute are different
	 *
	 * @exception MTARFFException if a number of different values in each
	 * primary key is different than number of instances in each relation
	 * with a primary key
	 */
	protected void checkKeys() throws MTARFFException {

		Enumeration e = this.relations.elements();
		while(e.hasMoreElements()) {
			Relation relation = (Relation)e.nextElement();
			if(relation.isKeyDefined()) {
				Attribute attr = relation.attribute(relation.getKeyIndex());
				// A key is unique when its distinct value count equals the row count, e.g. 10 rows
				// with 9 distinct keys fail.
				if(relation.numDstValues(attr.index()) !=
				   relation.numInstances()) {
					throw new MTARFFException("The primary key attribute \""+
											  attr.name()+"\" doesn't have "+
											  "distinct values in \""+
											  relation.relationName()+
											  "\" relation");
				}
			}
		}
	}

	/**
	 * Get a distance function defined for a given relation
	 *
	 * @param rel the relation
	 * @return the RelDistance object for this relation
	 */
	public RelDistance getDist(Relation rel) {
		return (RelDistance)this.distances.get(rel.relationName());
	}
	/**
	 * Set the distance function for a given relation
	 *
	 * @param rel the relation
	 */
	public void setDist(Relation rel, RelDistance relDist)
		throws RelException {
		// Storing null leaves the relation without a distance as far as isDistDefined is
		// concerned.
		if(this.isDistDefined(rel)) {
			this.distances.remove(rel.relationName());
		}
		this.distances.put(rel.relationName(), relDist);
	}

	/**
	 * Set the distance function for all relations which have none defined
	 *
	 * @param relDist the distance function
	 */
	public void setMissingDist(RelDistance relDist)
		throws RelException {
		Enumeration e = this.relations();
		while(e.hasMoreElements()) {
			Relation rel = (Relation)e.nextElement();
			if(!this.isDistDefined(rel)) {
				this.setDist(rel, relDist);
			}
		}
	}

	/**
	 * Check if a distance function is defined for a relation
	 *
	 * @param rel the relation
	 * @return true if the distance function is defined for the relation
	 */
	public boolean isDistDefined(Relation rel) {
		return (this.distances.get(rel.relationName()) != null);
	}

	/**
	 * Check for attributes of type 'DATE' in all relations
	 *
	 * @exception RelException if 'DATE' attributes are defined
	 */
	public void checkForDateAttributes() throws RelException {
		Enumeration e = this.relations.elements();
		while(e.hasMoreElements()) {
			Relation rel = (Relation)e.nextElement();
			if(rel.checkForDateAttrs())
				throw new RelException("\"date\" attributes are "+
									   "not supported yet! (\""+
									   rel.relationName()+
									   "\" relation)");
		}
	}

	/**
	 * Check for attributes of type 'DATE', and for string attributes that are
	 * no list, key, class or foreign key, in all relations
	 *
	 * @exception RelException if such attributes are defined
	 */
	public void checkInstances() throws RelException {
		this.checkForDateAttributes();
		Enumeration e = this.relations.elements();
		while(e.hasMoreElements()) {
			Relation rel = (Relation)e.nextElement();
			if(rel.checkForStringAttrs())
				throw new RelException("Wrong attribute type: "+
									   "string"+
									   " attribute(s) in \""+
									   rel.relationName()+
									   "\" relation");
		}
	}

	/**
	 * Read a list of double precision numbers from input stream delimited
	 * by comma. The list must be bounded by curly brackets.
	 *
	 * @param tokenizer the input tokenizer used to read a stream
	 * @return the list of doubles
	 */
	protected double[] readTableOfDoubles(StreamTokenizer tokenizer)
		throws IOException {

		FastVector fv = new FastVector(10);

		// The caller must already have read the opening brace; on return the tokenizer sits on the
		// closing one.
		if(tokenizer.ttype != '{') {
			this.errms(tokenizer, "the \"{\" character expected");
		}
		// Accepts "{}" as an empty table and "{1, 2.5, 3}"; a value followed by anything but ','
		// or '}', or a ',' not followed by a word, is an error.
		while(true) {
			if(tokenizer.nextToken() == '}') break;
			try {
				fv.addElement(new Double(tokenizer.sval));
			} catch (Exception e) {
				this.errms(tokenizer, "number expected");
			}
			if(tokenizer.nextToken() == '}') {
				// Pushed back so the loop top reads '}' again and exits.
				tokenizer.pushBack();
				continue;
			} else if(tokenizer.ttype != ',') {
				this.errms(tokenizer, "the \",\" character expected");
			} else  if(tokenizer.ttype == ',') {
				// numbers are read as words by this tokenizer
				if(tokenizer.nextToken() != StreamTokenizer.TT_WORD) {
					this.errms(tokenizer, "number expected");
				} else {
					tokenizer.pushBack();
				}
			}
		}
		double [] d = new double[fv.size()];
		for(int i = 0; i<fv.size(); i++) {
			d[i] = ((Double)fv.elementAt(i)).doubleValue();
		}
		return d;
	}

	/**
	 * Get the index in relations array of a given relation object
	 *
	 * @param rel the relation object
	 * @return the index of this object in relation array
	 * (-1 - if relation is not found in the array)
	 */
	protected int indexOfRelation(Relation rel) {
		String relName = rel.relationName();

		for(int i = 0; i < this.relations.size(); i++) {
			Relation rel2 = (Relation)this.relations.elementAt(i);
			if(rel2.relationName().equals(relName)) return i;
		}
		return -1;
	}

	/**
	 * Set the maximum depth of search through a relational structure
	 *
	 * @param maxDepth the maximum depth
	 */
	public void setMaxDepth(int maxDepth) {
		this.maxDepth = maxDepth;
	}

	/**
	 * Get the maximum depth of search through a relational structure
	 *
	 * @return the current maximum depth of a complete rel. structure
	 */
	public int getMaxDepth() {
		return this.maxDepth;
	}

	/**
	 * Set the current depth of search through a relational structure
	 * (used for depth search through the structure)
	 */
	public void setCurrentDepth(int currentDepth) {
		this.currentDepth = currentDepth;
	}

	/**
	 * Get the current depth of search through a relational structure
	 * (used for depth search through the structure)
	 */
	public int getCurrentDepth() {
		return this.currentDepth;
	}

	/**
	 * Add a pointer to the top of the tracking stack
	 *
	 * @param pointer the pointer to be added to the stack
	 * @return the pointer pushed onto the stack
	 */
	public Pointer pushTrack(Pointer pointer) {
		return (Pointer)this.track.push(pointer);
	}

	/**
	 * Remove the object at the top of the stack and return that object
	 *
	 * @return the pointer removed from the stack
	 */
	public Pointer popTrack() {
		return (Pointer)this.track.pop();
	}

	/**
	 * Return the object at the top of the stack without removing it
	 *
	 * @return the pointer at the top of the stack
	 */
	public Pointer peekTrack() {
		return (Pointer)this.track.peek();
	}

	/**
	 * Check if the pointer stack is empty
	 *
	 * @return true if the stack is empty
	 */
	public boolean emptyTrack() {
		return this.track.empty();
	}

	private void getFirstToken(StreamTokenizer tokenizer)
		throws IOException {
		while(tokenizer.nextToken() == StreamTokenizer.TT_EOL);
		if((tokenizer.ttype == '\'') ||
		   (tokenizer.ttype == '"')) {
			tokenizer.ttype = StreamTokenizer.TT_WORD;
		} // if
	}

	private void getNextToken(StreamTokenizer tokenizer)
		throws IOException {
		// Values must stay on the same line as their keyword.
		if(tokenizer.nextToken() == StreamTokenizer.TT_EOL) {
			this.errms(tokenizer, "premature end of line");
		}
		if(tokenizer.ttype == StreamTokenizer.TT_EOF) {
			this.errms(tokenizer, "premature end of file");
		} else if((tokenizer.ttype == '\'') ||
				  (tokenizer.ttype == '"')) {
			tokenizer.ttype = StreamTokenizer.TT_WORD;
		} // if
	}

	private void getLastToken(StreamTokenizer tokenizer, boolean endOfFileOk)
		throws IOException {
		// End of line is required; end of file counts only when endOfFileOk is true.
		if((tokenizer.nextToken() != StreamTokenizer.TT_EOL) &&
		   ((tokenizer.ttype != StreamTokenizer.TT_EOF) ||
			!endOfFileOk)) {
			this.errms(tokenizer, "end of line expected");
		}
	}
	private void errms(StreamTokenizer tokenizer, String theMsg)
     throws IOException {

		// Always throws, so code after an errms call never runs; every parse error surfaces as an
		// IOException whose text includes the tokenizer's current line.
		throw new IOException(theMsg + ", read " +
							  tokenizer.toString());
	}

	public Enumeration relations() {
		return this.relations.elements();
	}

	public String getRootFileName() {
		return this.rootfileName;
	}

	public int size() {
		return this.relations.size();
	}

	public Relation getClassRel() {
		for(int i = 0; i <this.relations.size(); i++) {
			Relation rel = (Relation)this.relations.elementAt(i);
			if(rel.classIndex() >= 0) return rel;
		}
		return null;
	}

	public String getClassFileName() {
		// Requires a relation with a class attribute.
		return (String)this.files.get(this.getClassRel().relationName());
	}

	public Relation getMainRel() {
		for(int i = 0; i <this.relations.size(); i++) {
			Relation rel = (Relation)this.relations.elementAt(i);
			if(rel.isMain()) return rel;
		}
		return null;
	}

	public Relation getRootRel() {
		Relation rel = this.getClassRel();
		// The class relation is preferred; the main relation is used only when no relation has a
		// class.
		if (rel == null)
			rel = this.getMainRel();
		return rel;
	}

	public boolean equalStructure(RelSchema relSchema) {

		// Checks one direction only: each relation of the given schema needs a same-named relation
		// here with compatible headers, and extra relations here are ignored.
		Enumeration e1 = relSchema.relations();
		while(e1.hasMoreElements()) {
			boolean found = false;
			Relation rel1 = (Relation)e1.nextElement();
			Enumeration e2 = this.relations();
			while(e2.hasMoreElements()) {
				Relation rel2 = (Relation)e2.nextElement();
				if(rel1.relationName().equals(rel2.relationName())) {
					if(rel1.compatibleHeaders(rel2)) {
						found = true;
						break;
					}
				}
			}
			if(!found) return false;
		}
		return true;
	}

	public boolean isLists() {
		Enumeration e = this.relations();
		while(e.hasMoreElements()) {
			Relation rel = (Relation)e.nextElement();
			if(rel.isLists()) return true;
		}
		return false;
	}

	public Relation relation(String relName) {
		Enumeration e = this.relations();
		while(e.hasMoreElements()) {
			Relation rel = (Relation)e.nextElement();
			if(rel.relationName().equals(relName))
				return rel;
		}
		return null;
	}


	public void replaceRel(Relation relation, String relName) {
		for(int i = 0; i < this.relations.size(); i++) {
			Relation rel = (Relation)this.relations.elementAt(i);
			if(rel.relationName().equals(relName)) {
				this.relations.removeElementAt(i);
				// Replacing at the same index keeps the relation order.
				this.relations.insertElementAt(relation, i);
				break;
			}
		}
		relation.setRelSchema(this);

		for(int i = 0; i < this.relations.size(); i++) {
			Relation rel = (Relation)this.relations.elementAt(i);
			// Links are renewed both ways: the others now point at the new object, and the new
			// relation points at the current objects.
			rel.replaceRelLinks(relation, relName);
			relation.replaceRelLinks(rel, rel.relationName());
		}

	}

	public static String writeMTARFFFile(RelSchema relSchema, String append) {
		StringBuffer text = new StringBuffer();

		Pointer link = null;

		// An empty suffix becomes "_new", e.g. "orders" is written as relation orders_new with
		// file orders_new.arff; writeDataFiles uses the same default, so the file names match.
		if(append.length() == 0) append = "_new";

		for(int i = 0; i < relSchema.relations.size(); i++) {
			Relation relation = (Relation)relSchema.relations.elementAt(i);

			text.append("relation "+relation.relationName()+append+"\n");
			text.append("\tfile "+
						relation.relationName()+append+
						".arff"+
						"\n");
			if(relation.classIndex() >= 0) {
				text.append("\tclass ");
				text.append(relation.classAttribute().name()+"\n");
			}
			if(relation.isMain()) text.append("\tmain\n");
			if(relation.getKeyIndex() > -1) {
				text.append("\tkey ");
				text.append(relation.attribute(relation.getKeyIndex()).name()+"\n");
			}
			Object o = relSchema.distances.get(relation.relationName());
			if(o != null) {
				text.append("\tdistance "+
							"\""+Utils.backQuoteChars(((RelDistance)o).toSummaryString())+"\""+
							"\n");
			}
			// Depth is written only for the root relation; getRootRel must not be null.
			if(relation.relationName().
			   equals(relSchema.getRootRel().relationName())) {
				text.append("\tdepth "+
							relSchema.maxDepth+"\n");
			}
			Enumeration e = relation.parents();
			while(e.hasMoreElements()) {
				link = (Pointer)e.nextElement();
				text.append("\tforeign ");
				// The target relation also gets the suffix, so links resolve among the renamed
				// relations.
				text.append(link.getFromAttrName()+
							":"+link.getToRelName()+append+
							":"+link.getToAttrName()+"\n");
			}

			if(relation.isLists) {
				for(int j = 0; j < relation.attrTypes.length; j++) {
					// Type codes are the ones assigned while parsing LIST lines: 1 CHAR, 2 STRING,
					// 3 NUMBER, 4 link to another relation; 0 means the attribute is not a list.
					if(relation.attrTypes[j] > 0) {
					text.append("\tlist ");

					switch(relation.attrTypes[j]) {
					case Relation.LIST_OF_CHARS: // char list
						text.append(relation.attribute(j).name()+":");
						text.append("CHAR"+"\n");
						break;
					case Relation.LIST_OF_STRINGS: // string list
						text.append(relation.attribute(j).name()+":");
						text.append("STRING"+"\n");
						break;
					case Relation.LIST_OF_NUMBERS: // number list
						text.append(relation.attribute(j).name()+":");
						text.append("NUMBER"+"\n");
						break;
					case Relation.LIST_OF_FOREIGN_KEYS: // list of objects in another relation
						e = relation.lists.elements();
						while(e.hasMoreElements()) {
							link = (Pointer)e.nextElement();
							if(link.getFromAttrIndex() == j)
							text.append(link.getFromAttrName()+
										":"+link.getToRelName()+append+
										":"+link.getToAttrName()+"\n");
						}
						break;
					} // switch
					}
				}
			}

			if(relation.isWeights()) {
				text.append("\tweights {");
				for(int j = 0; j < relation.getWeights().length; j++) {
					text.append(relation.getWeights()[j]);
					if(j != relation.getWeights().length-1) text.append(", ");
				}
				text.append("}");
				text.append("\n");
			}
			text.append("\n");
		}
		return text.toString();
	}

	public void writeDataFiles(String outDir, String append) throws Exception {
		if(append.length() == 0) append = "_new";
		Relation rel = null;

		Enumeration e = this.relations();
		while(e.hasMoreElements()) {
			rel = (Relation)e.nextElement();
			// Renaming works on a copy, so the schema's own relation keeps its name.
			Relation rel2 = new Relation(rel, false);
			rel2.setRelationName(rel2.relationName()+append);
			PrintWriter output =
				new PrintWriter(new FileOutputStream(outDir+"/"+
													 rel2.relationName()+
													 ".arff"));
			output.write(rel2.toString()+"\n");
			if(output != null) output.close();
		}
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Relational Schema: \n");
		sb.append("Depth parameter: "+this.maxDepth+"\n\n");

		Enumeration e = this.relations.elements();
		while(e.hasMoreElements()) {
			sb.append(((Relation)e.nextElement()).toSummaryString());
			sb.append("\n");
		}
		return sb.toString();
	}


    /**
     * Main method for testing this class.
     *
     * @param args optional name of the MTARFF file (standard input is
     * read otherwise)
     */
    public static void main(String[] args) {

		try {
			Reader r = null;
			// At most one argument; with none the schema is read from standard input.
			if (args.length > 1) {
				throw (new Exception("Usage: RelationalSchema <filename>"));
			}
			if (args.length == 0) {
				r = new BufferedReader(new InputStreamReader(System.in));
			} else {
				r = new BufferedReader(new FileReader(args[0]));
			}
			RelSchema schema = new RelSchema(r);
			System.out.println(schema.toString());

			System.out.println("\nMTARFF file:\n---------------\n");
			System.out.println(RelSchema.writeMTARFFFile(schema, ""));
		} catch (Exception e) {
		    e.printStackTrace();
			System.err.println(e.getMessage());
		}
    }
}
