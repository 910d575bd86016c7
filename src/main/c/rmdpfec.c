/*
 * rmdpfec: the native FEC library behind ucl.RMDP.Fec.
 *
 * A systematic erasure code over GF(2^8). Encoded packet idx < k of a block is source packet idx;
 * packet idx >= k is the sum over j of source packet j times 1/(idx + j), a Cauchy row (+ is xor
 * in the field). Any k distinct encoded packets of a block give a nonsingular k x k system, so
 * they rebuild it. The coefficients depend only on k and idx, so every n gives the same packets.
 */
#include <jni.h>
#include <stdlib.h>

static unsigned char gf_exp[510], gf_log[256];

static void gf_init(void) {
	int i, x = 1;
	for (i = 0; i < 255; i++) {
		gf_exp[i] = gf_exp[i + 255] = (unsigned char) x;
		gf_log[x] = (unsigned char) i;
		x <<= 1;
		if (x & 0x100)
			x ^= 0x11d;
	}
}

static unsigned char gf_mul(unsigned char a, unsigned char b) {
	return (a && b) ? gf_exp[gf_log[a] + gf_log[b]] : 0;
}

static unsigned char gf_inv(unsigned char a) {
	return gf_exp[255 - gf_log[a]];
}

/* The coefficient of source packet j in encoded packet idx. */
static unsigned char coef(int idx, int j, int k) {
	if (idx < k)
		return idx == j;
	return gf_inv((unsigned char) (idx ^ j));
}

/* out += c * in, over len bytes. */
static void addmul(unsigned char *out, const unsigned char *in, unsigned char c, int len) {
	int b;
	if (c == 0)
		return;
	for (b = 0; b < len; b++)
		out[b] ^= gf_mul(c, in[b]);
}

/* The code is fixed by k and n alone, so the handle carries them. */
JNIEXPORT jint JNICALL Java_ucl_RMDP_Fec_initAllFec(JNIEnv *env, jobject self, jint k, jint n) {
	if (gf_exp[0] == 0)
		gf_init();
	return (k << 9) | n;
}

/* Writes encoded packet idx of block index into rep from offset headersize. */
JNIEXPORT void JNICALL Java_ucl_RMDP_Fec_encodeFec(JNIEnv *env, jobject self, jint cod,
		jbyteArray dat, jbyteArray rep, jint idx, jint index, jint length, jint k, jint headersize) {
	unsigned char *src = malloc((size_t) k * length), *out = calloc(length, 1);
	int j;
	(*env)->GetByteArrayRegion(env, dat, index * k * length, k * length, (jbyte *) src);
	for (j = 0; j < k; j++)
		addmul(out, src + j * length, coef(idx, j, k), length);
	(*env)->SetByteArrayRegion(env, rep, headersize, length, (jbyte *) out);
	free(src);
	free(out);
}

/* dat[r] holds encoded packet indexes[r]; on return dat[j] holds source packet j. */
JNIEXPORT void JNICALL Java_ucl_RMDP_Fec_decodeBlock(JNIEnv *env, jobject self, jint cod,
		jobjectArray dat, jintArray indexes, jint length, jint k, jint headersize) {
	unsigned char *m = malloc((size_t) k * k), *inv = calloc((size_t) k * k, 1);
	unsigned char *in = malloc((size_t) k * length), *out = calloc((size_t) k * length, 1);
	jint *idx = (*env)->GetIntArrayElements(env, indexes, NULL);
	int r, j, c, p;

	for (r = 0; r < k; r++) {
		jbyteArray pkt = (*env)->GetObjectArrayElement(env, dat, r);
		(*env)->GetByteArrayRegion(env, pkt, headersize, length, (jbyte *) in + r * length);
		(*env)->DeleteLocalRef(env, pkt);
		for (j = 0; j < k; j++)
			m[r * k + j] = coef(idx[r], j, k);
		inv[r * k + r] = 1;
	}
	(*env)->ReleaseIntArrayElements(env, indexes, idx, JNI_ABORT);

	/* Gauss-Jordan: m becomes the identity, inv its inverse. */
	for (c = 0; c < k; c++) {
		for (p = c; p < k && m[p * k + c] == 0; p++)
			;
		if (p == k) {
			(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/ArithmeticException"),
					"FEC block cannot be decoded: repeated packet indexes");
			goto done;
		}
		for (j = 0; j < k; j++) {
			unsigned char t = m[c * k + j];
			m[c * k + j] = m[p * k + j];
			m[p * k + j] = t;
			t = inv[c * k + j];
			inv[c * k + j] = inv[p * k + j];
			inv[p * k + j] = t;
		}
		unsigned char f = gf_inv(m[c * k + c]);
		for (j = 0; j < k; j++) {
			m[c * k + j] = gf_mul(f, m[c * k + j]);
			inv[c * k + j] = gf_mul(f, inv[c * k + j]);
		}
		for (r = 0; r < k; r++) {
			unsigned char g = m[r * k + c];
			if (r == c || g == 0)
				continue;
			addmul(m + r * k, m + c * k, g, k);
			addmul(inv + r * k, inv + c * k, g, k);
		}
	}

	for (j = 0; j < k; j++) {
		jbyteArray pkt = (*env)->GetObjectArrayElement(env, dat, j);
		for (r = 0; r < k; r++)
			addmul(out + j * length, in + r * length, inv[j * k + r], length);
		(*env)->SetByteArrayRegion(env, pkt, headersize, length, (jbyte *) out + j * length);
		(*env)->DeleteLocalRef(env, pkt);
	}
done:
	free(m);
	free(inv);
	free(in);
	free(out);
}
