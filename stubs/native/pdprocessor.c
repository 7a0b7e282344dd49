/*
 * Stand-in for the device's beacon decoder (native library "pdprocessor", outside this project),
 * behind the native methods of com.tellazo.shoppoints.pd.PresenceDetector.
 *
 * Audio: 44100 Hz, 16-bit mono; process() gets frames of 4096 samples (getBufferSize).
 * Beacon encoding in a frame (six consecutive samples, anywhere in the frame; values are
 * 16-bit patterns, i.e. (short) of the unsigned value):
 *   s[i]   = 0x5A5A                    marker
 *   s[i+1] = (id >> 16) & 0xFFFF       beacon id, high half
 *   s[i+2] = id & 0xFFFF               beacon id, low half
 *   s[i+3] = (secret >> 16) & 0xFFFF   secret, high half
 *   s[i+4] = secret & 0xFFFF           secret, low half
 *   s[i+5] = s[i+1] ^ s[i+2] ^ s[i+3] ^ s[i+4]   checksum (16-bit xor)
 * Result (PDToken result ordinal):
 *   2 NO_SIGNAL    every sample has |s| < 100 (silence); id = secret = 0
 *   0 DETECTED     the first marker followed by a matching checksum; id, secret as decoded
 *   1 SHOULD_RETRY anything else (sound, but no valid beacon); id = secret = 0
 */
#include <jni.h>
#include <stdint.h>

#define SAMPLE_RATE 44100
#define BUFFER_SIZE 4096
#define MARKER 0x5A5A
#define SILENCE 100

enum { DETECTED, SHOULD_RETRY, NO_SIGNAL };

static int decode(const jshort *s, int n, int *id, int *secret)
{
	int i, loud = 0;
	*id = *secret = 0;
	for (i = 0; i < n; i++)
		if (s[i] >= SILENCE || s[i] <= -SILENCE)
			loud = 1;
	if (!loud)
		return NO_SIGNAL;
	for (i = 0; i + 5 < n; i++) {
		const uint16_t *u = (const uint16_t *) s + i;
		if (u[0] == MARKER && (uint16_t) (u[1] ^ u[2] ^ u[3] ^ u[4]) == u[5]) {
			*id = (int) (((uint32_t) u[1] << 16) | u[2]);
			*secret = (int) (((uint32_t) u[3] << 16) | u[4]);
			return DETECTED;
		}
	}
	return SHOULD_RETRY;
}

JNIEXPORT jobject JNICALL Java_com_tellazo_shoppoints_pd_PresenceDetector_process(JNIEnv *env, jobject self, jshortArray buffer)
{
	int id, secret, result;
	jsize n = (*env)->GetArrayLength(env, buffer);
	jshort *s = (*env)->GetShortArrayElements(env, buffer, NULL);
	jclass cls;

	result = decode(s, n, &id, &secret);
	(*env)->ReleaseShortArrayElements(env, buffer, s, JNI_ABORT);
	cls = (*env)->FindClass(env, "com/tellazo/shoppoints/pd/PDToken");
	if (cls == NULL)
		return NULL;
	return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(III)V"), result, id, secret);
}

JNIEXPORT jint JNICALL Java_com_tellazo_shoppoints_pd_PresenceDetector_getSampleRate(JNIEnv *env, jobject self)
{
	return SAMPLE_RATE;
}

JNIEXPORT jint JNICALL Java_com_tellazo_shoppoints_pd_PresenceDetector_getBufferSize(JNIEnv *env, jobject self)
{
	return BUFFER_SIZE;
}

/* Decoder self-check: 0 when a silent frame and an encoded beacon decode as they should. */
JNIEXPORT jint JNICALL Java_com_tellazo_shoppoints_pd_PresenceDetector_runTests(JNIEnv *env, jobject self)
{
	jshort f[16] = { 0 };
	uint16_t b[6] = { MARKER, 0x0001, 0xE240, 0xABCD, 0x1234, 0 };
	int i, id, secret;

	if (decode(f, 16, &id, &secret) != NO_SIGNAL)
		return 1;
	b[5] = b[1] ^ b[2] ^ b[3] ^ b[4];
	for (i = 0; i < 6; i++)
		f[7 + i] = (jshort) b[i];
	if (decode(f, 16, &id, &secret) != DETECTED || id != 123456 || secret != (int) 0xABCD1234)
		return 2;
	return 0;
}
