package weka.rl.filters;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Serializable;
import java.util.Enumeration;

import weka.core.Option;
import weka.core.OptionHandler;
import weka.core.Utils;
import weka.rl.core.RelException;
import weka.rl.core.RelSchema;

/**
 * Superclass for relational filters
 */
public abstract class RelFilter implements Serializable {
  /** The output schema from the filter */
  protected RelSchema outputSchema = null;

  /** The input schema from the filter */
  protected RelSchema inputSchema = null;

  /**
   * Sets the format of relational schema that subsequently calls to input
   * will be based on.
   *
   * @param relSchema an input format from which to accept data
   * @exception RelException if the input data couldn't be accepted for some reasons
   */
  public void setInput(RelSchema relSchema) throws RelException {
    inputSchema = relSchema;
  }

  /**
   * Returns the set input schema
   *
   * @return the set input schema
   */
  protected RelSchema getInput() {
    return inputSchema;
  }

  /**
   * Returns the output schema of the filter
   *
   * @return the output schema
   */
  public RelSchema getOutput() {
    return outputSchema;
  }

  /**
   * Runs the filter on a given input schema. Results are stored in the output
   * schema.
   *
   * @exception RelException if there is a problem with filtering
   */
  public abstract void filter() throws RelException;

  /**
   * Runs the filter schema and returns the filtered schema.
   *
   * @param relSchema an input schema
   * @param filter a relational filter
   * @return the filtered schema
   * @exception RelException if the filter cannot be applied to the given
   * inputs for some reason
   */
  public static RelSchema useFilter(RelSchema relSchema, RelFilter filter)
    throws RelException {
    // The filter keeps its own output schema; callers get a new RelSchema constructed from it.
    filter.setInput(relSchema);
    filter.filter();
    return new RelSchema(filter.outputSchema);
  }

  /**
   * Method for evaluating a filter. Filter specific options are passed on the
   * command line.
   *
   * @param relFilter a relational filter
   * @param options the commandline options
   * @exception Exception if there is a problem with filtering
   */
  public static void filterFile(RelFilter relFilter, String[] options)
      throws Exception {

    RelSchema relSchema = null;
    Reader input = null;
    PrintWriter output = null;
    String outStemName;
    String outDir;

    try {
      boolean helpRequest;
      String inFileName;
      try {
	// Utils.getOption and getFlag remove what they read from options, so the general options are
	// taken out before the filter parses its own.
	helpRequest = Utils.getFlag('h', options);
	inFileName = Utils.getOption('i', options);
	outStemName = Utils.getOption('o', options);
	outDir = Utils.getOption('e', options);
	if (outDir.length() == 0) outDir = ".";

	if (relFilter instanceof OptionHandler) {
	  ((OptionHandler)relFilter).setOptions(options);
	}
	// Any non-empty entry still left after both parses raises an exception, which the catch below
	// turns into the usage text.
	Utils.checkForRemainingOptions(options);
	
	// Thrown only after every option is parsed, so -h also prints the filter's own options.
	if (helpRequest) {
	  throw new Exception("Help requested.\n");
	}

	// An empty -i reads the schema from standard input.
	if (inFileName.length() != 0) {
	  input = new BufferedReader(new FileReader(inFileName));
	} else {
	  input = new BufferedReader(new InputStreamReader(System.in));
	}
  	// Output path is outDir + "/" + input name with every ".mtarff" removed + stem + ".mtarff";
  	// for example -i data.mtarff -o _f -e out gives out/data_f.mtarff.
  	if (outStemName.length() != 0) {
	  output = new PrintWriter(new FileOutputStream(outDir + "/" + 
						 inFileName.replaceAll("\\.mtarff", "") + 
						 outStemName + ".mtarff"));
	} else {
	  output = new PrintWriter(System.out);
	}

	// Parsing stays inside this try so a malformed input also produces the usage message.
	relSchema = new RelSchema(input);

      } catch (Exception ex) {
	String filterOptions = "";
	if (relFilter instanceof OptionHandler) {
	  filterOptions += "\nFilter options:\n\n";
	  Enumeration enu = ((OptionHandler)relFilter).listOptions();
	  while (enu.hasMoreElements()) {
	    Option option = (Option) enu.nextElement();
	    filterOptions += option.synopsis() + '\n'
	      + option.description() + "\n";
	  }
	}
	String genericOptions = "\nGeneral options:\n\n"
	  +"-h\n"
	  +"\tGet help on available options.\n"
	  +"\t(use -b -h for help on batch mode.)\n"
	  +"-i < file>\n"
	  +"\tThe name of the file containing input instances.\n"
	  +"\tIf not supplied then instances will be read from stdin.\n"
	  +"-o < file>\n"
	  +"\tThe name of the file output instances will be written to.\n"
	  +"\tIf not supplied then instances will be written to stdout.\n"
	  +"-e <dir>\n"
	  +"\tThe output directory.\n";

	// The message starts with the original error, then the filter options, then the general ones.
	throw new Exception('\n' + ex.getMessage()
			    + filterOptions
			    + genericOptions);
      } finally {
	if (input != null)
	  input.close();
      }

      relFilter.setInput(relSchema);
      
      relFilter.filter();
      // The stem passed here is also the one used by writeDataFiles below.
      output.write(RelSchema.writeMTARFFFile(relFilter.getOutput(), outStemName));
      if (output != null)
	output.close();
      relFilter.getOutput().writeDataFiles(outDir, outStemName);

    } catch (Exception e) {
      throw e;
    }
  }

  /**
   * Returns a string describing the filter
   *
   * @return a description of the filter
   */
  public String toString() {
    return "Relational filter: " + getClass().getName()+'\n';
  }
  
  /**
   * Main method for testing this class.
   *
   * @param args params
   */
  public static void main(String [] args) {

    try {
      // Establish what type of filter to use
      if (args.length == 0) {
	throw new Exception("First argument must be the class name of a RelFilter");
      }
      // The class name is blanked in args so checkForRemainingOptions does not treat it as an
      // unknown option.
      String fname = args[0];
      RelFilter f = (RelFilter)Class.forName(fname).newInstance();
      args[0] = "";
      filterFile(f,args);
    } catch (Exception ex) {
      ex.printStackTrace();
      System.out.println(ex.getMessage());
    }
  }
}
