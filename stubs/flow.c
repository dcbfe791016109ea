/*
 * Stand-in for outside native code that cannot be had here: the min-cost max-flow library the
 * Java classes load. Written from the Java callers of interfaceMINCOSTMAXFLOWNativeCall in
 * weka.rl.core.distance.Matchings and MatchingsForTrees and weka.rl.core.kernel.set.MatchingsKernel
 * and FairSurjectionsKernel. Each flow is a bipartite assignment, computed by assign.c.
 *
 * Matchings, MatchingsForTrees, MatchingsKernel:
 *   (capacity, sizeA, sizeB, M, [counter,] costs) with costs a sizeA x sizeB array, sizeA >= sizeB,
 *   already scaled by the caller's multiplier, as is M. Returns the least total cost of a maximum
 *   matching (every element of the smaller set matched to a distinct element of the larger one)
 *   plus M/2 for each element of the larger set left unmatched. counter[0] (MatchingsKernel)
 *   receives the number of matched pairs. The capacity is an upper bound and is ignored.
 *
 * FairSurjectionsKernel:
 *   (homega, capacity, sizeA, sizeB, counter, costs): the least-cost fair surjection, each of the
 *   sizeA rows assigned to one of the sizeB columns and each column receiving floor(sizeA/sizeB)
 *   or ceil(sizeA/sizeB) rows. Returns its cost (homega and the capacity are not used, so no
 *   homega term is in it) and sets counter[0] to the number of pairs (sizeA); -1 when it fails.
 */
#include <jni.h>
#include <stdlib.h>
#include "assign.h"

/* Cost that keeps a filler row off a slot every column must fill. */
#define FORBIDDEN 1e15

/* Copies the sizeA x sizeB Java array into a row-major C array (NULL when memory runs out). */
static double *read_matrix(JNIEnv *env, jobjectArray matrix, int sizeA, int sizeB)
{
	double *c = malloc((size_t)sizeA * sizeB * sizeof(double) + 1);
	int i;
	if (c == NULL)
		return NULL;
	for (i = 0; i < sizeA; i++) {
		jdoubleArray row = (jdoubleArray)(*env)->GetObjectArrayElement(env, matrix, i);
		(*env)->GetDoubleArrayRegion(env, row, 0, sizeB, c + (size_t)i * sizeB);
		(*env)->DeleteLocalRef(env, row);
	}
	return c;
}

/* Least-cost maximum matching plus M/2 per unmatched element of the larger set. */
static jdouble max_matching(JNIEnv *env, jint sizeA, jint sizeB, jdouble M,
		jobjectArray costMatrix, int *pairs)
{
	double *c = read_matrix(env, costMatrix, sizeA, sizeB);
	double *t = malloc((size_t)sizeA * sizeB * sizeof(double) + 1);
	int *colOfRow = malloc(sizeB * sizeof(int) + 1);
	double total = -1;
	int i, j;

	/* Transposed: the sizeB elements of the smaller set are the rows to place. */
	if (c != NULL && t != NULL && colOfRow != NULL) {
		for (i = 0; i < sizeA; i++)
			for (j = 0; j < sizeB; j++)
				t[(size_t)j * sizeA + i] = c[(size_t)i * sizeB + j];
		if (assign_min(sizeB, sizeA, t, colOfRow) == 0) {
			total = (sizeA - sizeB) * M / 2;
			for (j = 0; j < sizeB; j++)
				total += t[(size_t)j * sizeA + colOfRow[j]];
			*pairs = sizeB;
		}
	}
	free(c); free(t); free(colOfRow);
	return total;
}

JNIEXPORT jdouble JNICALL Java_weka_rl_core_distance_Matchings_interfaceMINCOSTMAXFLOWNativeCall(
		JNIEnv *env, jobject self, jdouble capacity, jint sizeA, jint sizeB, jdouble M,
		jobjectArray costMatrix)
{
	int pairs;
	return max_matching(env, sizeA, sizeB, M, costMatrix, &pairs);
}

JNIEXPORT jdouble JNICALL Java_weka_rl_core_distance_MatchingsForTrees_interfaceMINCOSTMAXFLOWNativeCall(
		JNIEnv *env, jobject self, jdouble capacity, jint sizeA, jint sizeB, jdouble M,
		jobjectArray costMatrix)
{
	int pairs;
	return max_matching(env, sizeA, sizeB, M, costMatrix, &pairs);
}

JNIEXPORT jdouble JNICALL Java_weka_rl_core_kernel_set_MatchingsKernel_interfaceMINCOSTMAXFLOWNativeCall(
		JNIEnv *env, jobject self, jdouble capacity, jint sizeA, jint sizeB, jdouble M,
		jintArray counter, jobjectArray dissimMatrix)
{
	int pairs = 0;
	jdouble total = max_matching(env, sizeA, sizeB, M, dissimMatrix, &pairs);
	jint c = pairs;
	(*env)->SetIntArrayRegion(env, counter, 0, 1, &c);
	return total;
}

/*
 * Fair surjection as a square assignment: with sizeA = q * sizeB + r, every column j offers q
 * slots that must be filled and, when r > 0, one more slot that may be. sizeB - r filler rows,
 * barred from the compulsory slots and free on the optional ones, take up the optional slots the
 * real rows leave, so exactly r columns receive q + 1 rows and the others q.
 */
JNIEXPORT jdouble JNICALL Java_weka_rl_core_kernel_set_FairSurjectionsKernel_interfaceMINCOSTMAXFLOWNativeCall(
		JNIEnv *env, jobject self, jdouble homega, jdouble capacity, jint sizeA, jint sizeB,
		jintArray counter, jobjectArray dissimMatrix)
{
	int q, r, per, n, i, s;
	double *c, *cost;
	int *slotOfRow;
	double total = -1;
	jint pairs = 0;

	if (sizeB <= 0 || sizeA < sizeB) {
		(*env)->SetIntArrayRegion(env, counter, 0, 1, &pairs);
		return -1;
	}
	q = sizeA / sizeB;
	r = sizeA % sizeB;
	per = q + (r > 0 ? 1 : 0);     /* slots per column; slot q (if any) is the optional one */
	n = sizeB * per;               /* = sizeA real rows + (r > 0 ? sizeB - r : 0) filler rows */

	c = read_matrix(env, dissimMatrix, sizeA, sizeB);
	cost = malloc((size_t)n * n * sizeof(double));
	slotOfRow = malloc(n * sizeof(int));
	if (c != NULL && cost != NULL && slotOfRow != NULL) {
		for (i = 0; i < n; i++)
			for (s = 0; s < n; s++) {
				int column = s / per, optional = (s % per) == q;
				cost[(size_t)i * n + s] = (i < sizeA) ? c[(size_t)i * sizeB + column]
						: (optional ? 0 : FORBIDDEN);
			}
		if (assign_min(n, n, cost, slotOfRow) == 0) {
			total = 0;
			for (i = 0; i < sizeA; i++)
				total += c[(size_t)i * sizeB + slotOfRow[i] / per];
			pairs = sizeA;
		}
	}
	free(c); free(cost); free(slotOfRow);
	(*env)->SetIntArrayRegion(env, counter, 0, 1, &pairs);
	return total;
}
