package weka.rl.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;

import weka.core.FastVector;
import weka.core.matrix.EigenvalueDecomposition;
import weka.core.matrix.Matrix;

/**
 * A dense matrix of doubles with optional names of its rows and columns.
 * <p>
 * The text format (written by write and read by the Reader constructor):
 * the first line holds the number of rows, the number of columns and
 * "labels" or "nolabels"; a labelled matrix follows with a line of the
 * column names and starts each row with the row name. The fields of a line
 * are separated by tabs (spaces are accepted on reading).
 */
public class EMatrix implements Cloneable, Serializable {

  /** The values */
  protected double[][] values;

  /** The number of columns (kept apart, so a matrix with no rows still has columns) */
  protected int numCols;

  /** The names of the rows, null if there are no labels */
  protected String[] rowNames = null;

  /** The names of the columns, null if there are no labels */
  protected String[] columnNames = null;

  /**
   * Constructs a matrix filled with zeros.
   * @param rows the number of rows
   * @param columns the number of columns
   */
  public EMatrix(int rows, int columns) {
    values = new double[rows][columns];
    numCols = columns;
  }

  /**
   * Constructs a matrix from a copy of the array.
   * @param array the values, indexed by row and column
   */
  public EMatrix(double[][] array) {
    values = new double[array.length][];
    for (int i = 0; i < array.length; i++)
      values[i] = array[i].clone();
    numCols = array.length == 0 ? 0 : array[0].length;
  }

  /**
   * Constructs a column vector (n x 1).
   * @param column the values
   */
  public EMatrix(double[] column) {
    values = new double[column.length][1];
    numCols = 1;
    for (int i = 0; i < column.length; i++)
      values[i][0] = column[i];
  }

  /**
   * Reads a matrix in the text format of write.
   * @param reader the reader
   */
  public EMatrix(Reader reader) throws IOException {
    BufferedReader br = new BufferedReader(reader);
    String[] header = fields(nextLine(br));
    int rows = Integer.parseInt(header[0]);
    int columns = Integer.parseInt(header[1]);
    boolean labels = header.length > 2 && header[2].equalsIgnoreCase("labels");
    values = new double[rows][columns];
    numCols = columns;
    int skip = 0;
    if (labels) {
      rowNames = new String[rows];
      columnNames = new String[columns];
      String[] names = columns == 0 ? new String[0] : fields(nextLine(br));
      if (names.length != columns)
        throw new IOException("Expected " + columns + " column names, found " + names.length);
      System.arraycopy(names, 0, columnNames, 0, columns);
      skip = 1;
    }
    for (int i = 0; i < rows; i++) {
      String[] line = fields(nextLine(br));
      if (line.length != columns + skip)
        throw new IOException("Row " + i + ": expected " + (columns + skip) + " fields, found " + line.length);
      if (labels)
        rowNames[i] = line[0];
      for (int j = 0; j < columns; j++)
        values[i][j] = Double.parseDouble(line[j + skip]);
    }
  }

  /** Returns the next line that is not empty */
  private static String nextLine(BufferedReader br) throws IOException {
    String line;
    do {
      line = br.readLine();
      if (line == null)
        throw new IOException("Unexpected end of the matrix");
    } while (line.trim().length() == 0);
    return line;
  }

  /** Splits a line by tabs, or by white space if there is no tab */
  private static String[] fields(String line) {
    String[] f = line.indexOf('\t') >= 0 ? line.split("\t") : line.trim().split("\\s+");
    for (int i = 0; i < f.length; i++)
      f[i] = f[i].trim();
    return f;
  }

  public int numRows() {
    return values.length;
  }

  public int numColumns() {
    return numCols;
  }

  public double getElement(int row, int column) {
    return values[row][column];
  }

  public void setElement(int row, int column, double value) {
    values[row][column] = value;
  }

  /** Adds the value to the element in place. */
  public void addElement(int row, int column, double value) {
    values[row][column] += value;
  }

  /**
   * Returns the element in the named row and column.
   * @exception RelException if a name is not a label of the matrix
   */
  public double getElement(String row, String column) throws RelException {
    return values[indexOf(getRowNames(), row)][indexOf(getColumnNames(), column)];
  }

  /**
   * Sets the element in the named row and column.
   * @exception RelException if a name is not a label of the matrix
   */
  public void setElement(String row, String column, double value) throws RelException {
    values[indexOf(getRowNames(), row)][indexOf(getColumnNames(), column)] = value;
  }

  /** Position of the name among the names */
  private static int indexOf(FastVector names, String name) throws RelException {
    int i = names.indexOf(name);
    if (i < 0)
      throw new RelException("No row or column named \"" + name + "\" in the matrix");
    return i;
  }

  /** Whether the matrix has labels */
  public boolean isLabels() {
    return rowNames != null || columnNames != null;
  }

  /** The names of the rows; "r0", "r1", ... for an unlabelled matrix */
  public FastVector getRowNames() {
    return names(rowNames, "r", numRows());
  }

  /** The names of the columns; "c0", "c1", ... for an unlabelled matrix */
  public FastVector getColumnNames() {
    return names(columnNames, "c", numColumns());
  }

  private static FastVector names(String[] labels, String prefix, int n) {
    FastVector fv = new FastVector(n);
    for (int i = 0; i < n; i++)
      fv.addElement(labels != null ? labels[i] : prefix + i);
    return fv;
  }

  /** Sets the names of the rows; an empty vector removes them */
  public void setRowNames(FastVector names) {
    rowNames = labels(names, numRows());
  }

  /** Sets the names of the columns; an empty vector removes them */
  public void setColumnNames(FastVector names) {
    columnNames = labels(names, numColumns());
  }

  private static String[] labels(FastVector names, int n) {
    if (names == null || names.size() == 0)
      return null;
    if (names.size() != n)
      throw new IllegalArgumentException("Expected " + n + " names, got " + names.size());
    String[] labels = new String[n];
    for (int i = 0; i < n; i++)
      labels[i] = names.elementAt(i).toString();
    return labels;
  }

  /** A copy of the row */
  public double[] getRow(int row) {
    return values[row].clone();
  }

  /** A copy of the column */
  public double[] getColumn(int column) {
    double[] c = new double[numRows()];
    for (int i = 0; i < c.length; i++)
      c[i] = values[i][column];
    return c;
  }

  /** A copy of all the elements */
  public double[][] getAllElements() {
    return new EMatrix(values).values;
  }

  /** Inserts a row of zeros at the position, in place (its name, if labelled, is empty) */
  public void addRow(int position) {
    double[][] v = new double[values.length + 1][];
    System.arraycopy(values, 0, v, 0, position);
    v[position] = new double[numColumns()];
    System.arraycopy(values, position, v, position + 1, values.length - position);
    values = v;
    if (rowNames != null) {
      String[] n = new String[v.length];
      System.arraycopy(rowNames, 0, n, 0, position);
      n[position] = "";
      System.arraycopy(rowNames, position, n, position + 1, rowNames.length - position);
      rowNames = n;
    }
  }

  /** A matrix of zeros of this shape, with the labels of this matrix */
  private EMatrix sameShape() {
    EMatrix r = new EMatrix(numRows(), numColumns());
    r.rowNames = rowNames;
    r.columnNames = columnNames;
    return r;
  }

  /** this + m (elementwise results keep the labels of this matrix) */
  public EMatrix add(EMatrix m) {
    EMatrix r = sameShape();
    for (int i = 0; i < numRows(); i++)
      for (int j = 0; j < numColumns(); j++)
        r.values[i][j] = values[i][j] + m.values[i][j];
    return r;
  }

  /** this - m */
  public EMatrix substract(EMatrix m) {
    return add(m.multiplyByScalar(-1));
  }

  /** The matrix product this * m */
  public EMatrix multiply(EMatrix m) {
    if (numColumns() != m.numRows())
      throw new IllegalArgumentException("Matrix dimensions do not agree: " + numRows() + "x"
          + numColumns() + " * " + m.numRows() + "x" + m.numColumns());
    EMatrix r = new EMatrix(numRows(), m.numColumns());
    for (int i = 0; i < numRows(); i++)
      for (int k = 0; k < numColumns(); k++)
        for (int j = 0; j < m.numColumns(); j++)
          r.values[i][j] += values[i][k] * m.values[k][j];
    return r;
  }

  public EMatrix multiplyByScalar(double s) {
    EMatrix r = sameShape();
    for (int i = 0; i < numRows(); i++)
      for (int j = 0; j < numColumns(); j++)
        r.values[i][j] = values[i][j] * s;
    return r;
  }

  public EMatrix divide(double s) {
    return multiplyByScalar(1.0 / s);
  }

  public EMatrix addScalar(double s) {
    return add(ones(numRows(), numColumns()).multiplyByScalar(s));
  }

  /** The elementwise maximum with v */
  public EMatrix max(double v) {
    EMatrix r = sameShape();
    for (int i = 0; i < numRows(); i++)
      for (int j = 0; j < numColumns(); j++)
        r.values[i][j] = Math.max(values[i][j], v);
    return r;
  }

  /** The elementwise square */
  public EMatrix pow2() {
    EMatrix r = sameShape();
    for (int i = 0; i < numRows(); i++)
      for (int j = 0; j < numColumns(); j++)
        r.values[i][j] = values[i][j] * values[i][j];
    return r;
  }

  public EMatrix transpose() {
    EMatrix r = new EMatrix(numColumns(), numRows());
    for (int i = 0; i < numRows(); i++)
      for (int j = 0; j < numColumns(); j++)
        r.values[j][i] = values[i][j];
    r.rowNames = columnNames;
    r.columnNames = rowNames;
    return r;
  }

  public EMatrix getInverse() {
    return new EMatrix(new Matrix(values).inverse().getArray());
  }

  /**
   * Projects the matrix onto the cone of positive semidefinite matrices:
   * the negative eigenvalues are set to 0.
   */
  public EMatrix PSDcone() {
    int n = numRows();
    double[][] V = new double[n][n];
    double[] d = new double[n];
    eigenvalueDecomposition(V, d);
    EMatrix r = new EMatrix(n, n);
    for (int i = 0; i < n; i++)
      for (int j = 0; j < n; j++)
        for (int k = 0; k < n; k++)
          r.values[i][j] += V[i][k] * Math.max(d[k], 0) * V[j][k];
    return r;
  }

  /**
   * The eigenvalue decomposition of the symmetric part of this square matrix.
   * @param V receives the eigenvectors as columns
   * @param d receives the eigenvalues
   */
  public void eigenvalueDecomposition(double[][] V, double[] d) {
    EigenvalueDecomposition eig = new Matrix(add(transpose()).divide(2).values).eig();
    double[][] v = eig.getV().getArray();
    double[] e = eig.getRealEigenvalues();
    for (int i = 0; i < e.length; i++) {
      d[i] = e[i];
      System.arraycopy(v[i], 0, V[i], 0, e.length);
    }
  }

  public static EMatrix eye(int n) {
    EMatrix r = new EMatrix(n, n);
    for (int i = 0; i < n; i++)
      r.values[i][i] = 1;
    return r;
  }

  public static EMatrix ones(int rows, int columns) {
    EMatrix r = new EMatrix(rows, columns);
    for (int i = 0; i < rows; i++)
      java.util.Arrays.fill(r.values[i], 1);
    return r;
  }

  /** The sum of all elements */
  public double sum() {
    double s = 0;
    for (int i = 0; i < numRows(); i++)
      for (int j = 0; j < numColumns(); j++)
        s += values[i][j];
    return s;
  }

  public double trace() {
    double s = 0;
    for (int i = 0; i < Math.min(numRows(), numColumns()); i++)
      s += values[i][i];
    return s;
  }

  /** The squared Frobenius norm: the sum of the squared elements */
  public double fnorm() {
    return pow2().sum();
  }

  public boolean isZeros() {
    for (int i = 0; i < numRows(); i++)
      for (int j = 0; j < numColumns(); j++)
        if (values[i][j] != 0)
          return false;
    return true;
  }

  public boolean isSymmetric() {
    if (numRows() != numColumns())
      return false;
    for (int i = 0; i < numRows(); i++)
      for (int j = 0; j < i; j++)
        if (values[i][j] != values[j][i])
          return false;
    return true;
  }

  /** Whether the matrix is symmetric with no negative eigenvalue (up to rounding) */
  public boolean isPositiveSemiDefinite() {
    if (!isSymmetric())
      return false;
    double[] d = new double[numRows()];
    eigenvalueDecomposition(new double[numRows()][numRows()], d);
    double scale = 1;
    for (int i = 0; i < d.length; i++)
      scale = Math.max(scale, Math.abs(d[i]));
    for (int i = 0; i < d.length; i++)
      if (d[i] < -1e-10 * scale)
        return false;
    return true;
  }

  /** A deep copy, values and labels */
  public Object clone() throws CloneNotSupportedException {
    EMatrix m = (EMatrix)super.clone();
    m.values = getAllElements();
    m.rowNames = rowNames == null ? null : rowNames.clone();
    m.columnNames = columnNames == null ? null : columnNames.clone();
    return m;
  }

  /** Writes the matrix in its text format */
  public void write(Writer w) throws IOException {
    w.write(numRows() + "\t" + numColumns() + "\t" + (isLabels() ? "labels" : "nolabels") + "\n");
    if (isLabels()) {
      FastVector names = getColumnNames();
      for (int j = 0; j < names.size(); j++)
        w.write((j > 0 ? "\t" : "") + names.elementAt(j));
      if (names.size() > 0)
        w.write("\n");
    }
    FastVector names = getRowNames();
    for (int i = 0; i < numRows(); i++) {
      StringBuffer line = new StringBuffer(isLabels() ? names.elementAt(i) + "\t" : "");
      for (int j = 0; j < numColumns(); j++)
        line.append(j > 0 ? "\t" : "").append(values[i][j]);
      w.write(line.append("\n").toString());
    }
    w.flush();
  }

  public String toString() {
    StringWriter sw = new StringWriter();
    try {
      write(sw);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    return sw.toString();
  }
}
