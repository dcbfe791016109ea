/*
 * Stand-in for outside native code that cannot be had here (a min-cost max-flow code and a
 * blossom perfect-matching code), written from the Java callers of the native methods.
 *
 * assign.h: the minimum-cost assignment shared by libmatching.so and libflow.so.
 */
#ifndef WEKA_RL_ASSIGN_H
#define WEKA_RL_ASSIGN_H

/*
 * Assigns each of the n rows of the row-major n x m matrix cost (n <= m) to a distinct column so
 * that the total cost is least (Hungarian method with row and column potentials). rowToCol[i]
 * receives the column of row i. Returns 0, or -1 when memory runs out.
 */
int assign_min(int n, int m, const double *cost, int *rowToCol);

#endif
