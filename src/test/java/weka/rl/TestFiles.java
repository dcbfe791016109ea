package weka.rl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Test support shared by the tests: writes a text file and captures what a main prints.
 */
public final class TestFiles {

  private TestFiles() {
  }

  /** Writes the text to the file (replacing what it held) and returns the file. */
  public static File write(File file, String text) throws IOException {
    try (FileWriter w = new FileWriter(file)) {
      w.write(text);
    }
    return file;
  }

  /** A call of a main, or other code whose printing is wanted. */
  public interface Main {
    void run() throws Exception;
  }

  /** Runs main and returns what it printed on System.out, which is restored afterwards. */
  public static String captureOut(Main main) throws Exception {
    PrintStream old = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    System.setOut(new PrintStream(bytes, true));
    try {
      main.run();
    } finally {
      System.setOut(old);
    }
    return bytes.toString();
  }
}
