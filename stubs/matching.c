/*
 * Stand-in for outside native code that cannot be had here: the blossom minimum-weight
 * perfect-matching library the Java classes load. Written from the Java callers of
 * interfacePerfectMatchNativeCall in weka.rl.core.distance.Linkings and Surjections and
 * weka.rl.core.kernel.set.LinkingsKernel and SurjectionsKernel.
 *
 * interfacePerfectMatchNativeCall(numNodes, numEdges, edgesNodes, edgesLength, seed,
 *                                 numFinalEdges, finalEdges, finalEdgesLength)
 * computes a minimum-weight perfect matching of the graph whose edge e joins edgesNodes[2e] and
 * edgesNodes[2e+1] with the integer weight edgesLength[e] (weights may be negative). It returns
 * the total weight, writes the number of matched edges to numFinalEdges[0] and the matched edges
 * (their two nodes) and weights to finalEdges and finalEdgesLength. The seed is ignored.
 *
 * Every graph the callers build is bipartite, so the graph is two-coloured and the matching is
 * computed as a minimum-cost assignment between the two sides (assign.c). A graph that is not
 * bipartite or has no perfect matching gives -1 and numFinalEdges[0] = 0.
 */
#include <jni.h>
#include <stdlib.h>
#include "assign.h"

/* Cost of a pair of nodes that no edge joins: larger than any sum of int weights here. */
#define NO_EDGE 1e15

static jlong perfect_match(JNIEnv *env, jint numNodes, jint numEdges, jintArray edgesNodes,
		jintArray edgesLength, jintArray numFinalEdges, jintArray finalEdges,
		jintArray finalEdgesLength)
{
	jint *nodes = (*env)->GetIntArrayElements(env, edgesNodes, NULL);
	jint *len = (*env)->GetIntArrayElements(env, edgesLength, NULL);
	int *color = malloc(numNodes * sizeof(int));
	int *pos = malloc(numNodes * sizeof(int));       /* index of a node within its side */
	int *queue = malloc(numNodes * sizeof(int));
	int *degree = calloc(numNodes + 1, sizeof(int)); /* CSR offsets of the adjacency lists */
	int *adj = malloc(2 * (size_t)numEdges * sizeof(int) + 1);
	int *fill = malloc(numNodes * sizeof(int) + 1);
	double *cost = NULL;
	int *edgeOf = NULL, *rowToCol = NULL;
	int nSide[2] = {0, 0};
	int ok = 1, e, v, i, count = 0;
	jlong total = 0;

	/* Adjacency lists, then a breadth-first two-colouring of every component. */
	for (e = 0; e < numEdges; e++) {
		degree[nodes[2 * e] + 1]++;
		degree[nodes[2 * e + 1] + 1]++;
	}
	for (v = 0; v < numNodes; v++) {
		degree[v + 1] += degree[v];
		fill[v] = degree[v];
		color[v] = -1;
	}
	for (e = 0; e < numEdges; e++) {
		adj[fill[nodes[2 * e]]++] = nodes[2 * e + 1];
		adj[fill[nodes[2 * e + 1]]++] = nodes[2 * e];
	}
	for (v = 0; v < numNodes && ok; v++) {
		int head = 0, tail = 0;
		if (color[v] >= 0)
			continue;
		color[v] = 0;
		queue[tail++] = v;
		while (head < tail && ok) {
			int x = queue[head++], k;
			pos[x] = nSide[color[x]]++;
			for (k = degree[x]; k < degree[x + 1]; k++) {
				int y = adj[k];
				if (color[y] < 0) {
					color[y] = 1 - color[x];
					queue[tail++] = y;
				} else if (color[y] == color[x]) {
					ok = 0;
					break;
				}
			}
		}
	}
	if (ok && nSide[0] != nSide[1])
		ok = 0;

	if (ok && nSide[0] > 0) {
		int n = nSide[0];
		cost = malloc((size_t)n * n * sizeof(double));
		edgeOf = malloc((size_t)n * n * sizeof(int));
		rowToCol = malloc(n * sizeof(int));
		for (i = 0; i < n * n; i++) {
			cost[i] = NO_EDGE;
			edgeOf[i] = -1;
		}
		/* Side 0 gives the rows, side 1 the columns; of parallel edges the lightest counts. */
		for (e = 0; e < numEdges; e++) {
			int a = nodes[2 * e], b = nodes[2 * e + 1];
			int cell = (color[a] == 0) ? pos[a] * n + pos[b] : pos[b] * n + pos[a];
			if (edgeOf[cell] < 0 || len[e] < cost[cell]) {
				cost[cell] = len[e];
				edgeOf[cell] = e;
			}
		}
		if (assign_min(n, n, cost, rowToCol) != 0)
			ok = 0;
		for (i = 0; i < n && ok; i++)
			if (edgeOf[i * n + rowToCol[i]] < 0)
				ok = 0;      /* only a missing edge could complete it: no perfect matching */
		if (ok) {
			jint *outEdges = (*env)->GetIntArrayElements(env, finalEdges, NULL);
			jint *outLen = (*env)->GetIntArrayElements(env, finalEdgesLength, NULL);
			for (i = 0; i < n; i++) {
				int ed = edgeOf[i * n + rowToCol[i]];
				outEdges[2 * i] = nodes[2 * ed];
				outEdges[2 * i + 1] = nodes[2 * ed + 1];
				outLen[i] = len[ed];
				total += len[ed];
			}
			count = n;
			(*env)->ReleaseIntArrayElements(env, finalEdges, outEdges, 0);
			(*env)->ReleaseIntArrayElements(env, finalEdgesLength, outLen, 0);
		}
	}

	(*env)->ReleaseIntArrayElements(env, edgesNodes, nodes, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, edgesLength, len, JNI_ABORT);
	free(color); free(pos); free(queue); free(degree); free(adj); free(fill);
	free(cost); free(edgeOf); free(rowToCol);

	{
		jint c = ok ? count : 0;
		(*env)->SetIntArrayRegion(env, numFinalEdges, 0, 1, &c);
	}
	return ok ? total : -1;
}

#define PERFECT_MATCH(CLASS)                                                               \
JNIEXPORT jlong JNICALL Java_weka_rl_core_##CLASS##_interfacePerfectMatchNativeCall(          \
		JNIEnv *env, jobject self, jint numNodes, jint numEdges, jintArray edgesNodes,       \
		jintArray edgesLength, jlong seed, jintArray numFinalEdges, jintArray finalEdges,     \
		jintArray finalEdgesLength)                                                          \
{                                                                                            \
	return perfect_match(env, numNodes, numEdges, edgesNodes, edgesLength, numFinalEdges,   \
			finalEdges, finalEdgesLength);                                                  \
}

PERFECT_MATCH(distance_Linkings)
PERFECT_MATCH(distance_Surjections)
PERFECT_MATCH(kernel_set_LinkingsKernel)
PERFECT_MATCH(kernel_set_SurjectionsKernel)
