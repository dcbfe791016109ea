/*
 * Stand-in for outside native code that cannot be had here (a min-cost max-flow code and a
 * blossom perfect-matching code), written from the Java callers of the native methods.
 *
 * assign.c: the minimum-cost assignment (Hungarian method) used by both stand-in libraries.
 * Rows are added one at a time; for each new row a shortest augmenting path over the reduced
 * costs (cost - rowPot - colPot, kept non-negative on tight edges) is grown column by column,
 * the potentials are shifted by the slack found at each step, and the assignment is flipped
 * along the path once a free column is reached. O(n^2 m), ample for the small sets here.
 */
#include <stdlib.h>
#include <float.h>
#include "assign.h"

int assign_min(int n, int m, const double *cost, int *rowToCol)
{
	/* Column m is a virtual column that holds the row being inserted. */
	double *rowPot = calloc(n, sizeof(double));
	double *colPot = calloc(m + 1, sizeof(double));
	double *slack = malloc((m + 1) * sizeof(double));
	int *colRow = malloc((m + 1) * sizeof(int));   /* row owning each column, -1 if free */
	int *prevCol = malloc((m + 1) * sizeof(int));  /* column before each one on the path */
	char *visited = malloc(m + 1);
	int j, r;

	if (!rowPot || !colPot || !slack || !colRow || !prevCol || !visited) {
		free(rowPot); free(colPot); free(slack); free(colRow); free(prevCol); free(visited);
		return -1;
	}
	for (j = 0; j <= m; j++)
		colRow[j] = -1;

	for (r = 0; r < n; r++) {
		int cur = m;          /* the path starts at the virtual column holding row r */
		colRow[m] = r;
		for (j = 0; j <= m; j++) {
			slack[j] = DBL_MAX;
			visited[j] = 0;
			prevCol[j] = -1;
		}
		while (colRow[cur] != -1) {
			int row = colRow[cur];
			int next = -1;
			double step = DBL_MAX;

			visited[cur] = 1;
			for (j = 0; j < m; j++) {
				if (visited[j])
					continue;
				double red = cost[(long)row * m + j] - rowPot[row] - colPot[j];
				if (red < slack[j]) {
					slack[j] = red;
					prevCol[j] = cur;
				}
				if (slack[j] < step) {
					step = slack[j];
					next = j;
				}
			}
			/* Shift the potentials: visited columns keep their edges tight, the rest lose slack. */
			for (j = 0; j <= m; j++) {
				if (visited[j]) {
					rowPot[colRow[j]] += step;
					colPot[j] -= step;
				} else if (j < m) {
					slack[j] -= step;
				}
			}
			cur = next;
		}
		/* Flip the assignment back along the path to the virtual column. */
		while (cur != m) {
			int before = prevCol[cur];
			colRow[cur] = colRow[before];
			cur = before;
		}
		colRow[m] = -1;
	}

	for (j = 0; j < m; j++)
		if (colRow[j] >= 0)
			rowToCol[colRow[j]] = j;

	free(rowPot); free(colPot); free(slack); free(colRow); free(prevCol); free(visited);
	return 0;
}
