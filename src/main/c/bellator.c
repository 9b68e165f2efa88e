/*
 * The native library "bellator": Internet checksums for IP's packets.
 */
#include <jni.h>
#include <stdint.h>

/* Adds the big-endian 16-bit words of data[0, length) to sum; an odd last byte is a high byte. */
static uint32_t add_words(uint64_t sum, const uint8_t *data, jint length)
{
	jint i;
	for (i = 0; i + 1 < length; i += 2)
		sum += (uint32_t) data[i] << 8 | data[i + 1];
	if (length & 1)
		sum += (uint32_t) data[length - 1] << 8;
	while (sum >> 16)
		sum = (sum & 0xFFFF) + (sum >> 16);
	return (uint32_t) sum;
}

JNIEXPORT jint JNICALL Java_bellator_device_IP_calculateChecksum(JNIEnv *env, jclass cls,
		jint sum, jbyteArray buffer, jint offset, jint length)
{
	jbyte *data = (*env)->GetPrimitiveArrayCritical(env, buffer, NULL);
	uint32_t result = add_words((uint32_t) sum, (const uint8_t *) data + offset, length);
	(*env)->ReleasePrimitiveArrayCritical(env, buffer, data, JNI_ABORT);
	return (jint) result;
}

JNIEXPORT jint JNICALL Java_bellator_device_IP_calculateHeaderChecksum(JNIEnv *env, jclass cls,
		jbyteArray buffer, jint offset)
{
	jbyte *data = (*env)->GetPrimitiveArrayCritical(env, buffer, NULL);
	const uint8_t *header = (const uint8_t *) data + offset;
	uint32_t result = add_words(0, header, (header[0] & 0x0F) * 4);
	(*env)->ReleasePrimitiveArrayCritical(env, buffer, data, JNI_ABORT);
	return (jint) result;
}
