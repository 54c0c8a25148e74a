package geometry;

/** 3×3 matrix; transpose, invert and setScale change this matrix. */
public class Matrix3 implements Cloneable {
  private double[][] m = new double[3][3];

  /** The identity. */
  public Matrix3() {
    setScale(1, 1, 1);
  }

  /** Rows r0, r1, r2. */
  public Matrix3(Vector3 r0, Vector3 r1, Vector3 r2) {
    Vector3[] rows = { r0, r1, r2 };
    for (int i = 0; i < 3; i++) {
      m[i][0] = rows[i].getX();
      m[i][1] = rows[i].getY();
      m[i][2] = rows[i].getZ();
    }
  }

  public Matrix3(double[][] rows) {
    for (int i = 0; i < 3; i++) m[i] = rows[i].clone();
  }

  /** Diagonal matrix with sx, sy, sz. */
  public void setScale(double sx, double sy, double sz) {
    m = new double[][] { { sx, 0, 0 }, { 0, sy, 0 }, { 0, 0, sz } };
  }

  public Vector3 apply(Vector3 v) {
    return new Vector3(m[0][0] * v.getX() + m[0][1] * v.getY() + m[0][2] * v.getZ(),
        m[1][0] * v.getX() + m[1][1] * v.getY() + m[1][2] * v.getZ(),
        m[2][0] * v.getX() + m[2][1] * v.getY() + m[2][2] * v.getZ());
  }

  /** This matrix times b. */
  public Matrix3 times(Matrix3 b) {
    double[][] r = new double[3][3];
    for (int i = 0; i < 3; i++)
      for (int j = 0; j < 3; j++)
        for (int k = 0; k < 3; k++) r[i][j] += m[i][k] * b.m[k][j];
    return new Matrix3(r);
  }

  public void transpose() {
    for (int i = 0; i < 3; i++)
      for (int j = i + 1; j < 3; j++) {
        double t = m[i][j];
        m[i][j] = m[j][i];
        m[j][i] = t;
      }
  }

  public void invert() {
    double[][] a = m, r = new double[3][3];
    for (int i = 0; i < 3; i++)
      for (int j = 0; j < 3; j++) {
        int i1 = (j + 1) % 3, i2 = (j + 2) % 3, j1 = (i + 1) % 3, j2 = (i + 2) % 3;
        r[i][j] = a[i1][j1] * a[i2][j2] - a[i1][j2] * a[i2][j1];
      }
    double det = a[0][0] * r[0][0] + a[0][1] * r[1][0] + a[0][2] * r[2][0];
    for (int i = 0; i < 3; i++)
      for (int j = 0; j < 3; j++) r[i][j] /= det;
    m = r;
  }

  @Override
  public Matrix3 clone() {
    return new Matrix3(m);
  }
}
