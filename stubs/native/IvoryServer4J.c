/*
 * Stand-in for the Ivory server's native engine (libIvoryServer4J), not the engine itself. It
 * offers the JNI symbols that fenvaza.ivory.server.jniglue.Glue and
 * fenvaza.ivory.server.minerio.MineRioSupport declare:
 *  - the build version, equal to AdapterInfo.buildVersion;
 *  - one-time and per-request initialisation, which have nothing to do;
 *  - request processing, which answers through the container's writer callbacks with status 200,
 *    a Content-Type header and a plain-text body made from the request (verb, URI, query, content
 *    type and the body it received);
 *  - IEEE to IBM hexadecimal floating point conversion, done for real;
 *  - trace callbacks, written to stderr.
 * The Maven build compiles it with gcc into target/native/libIvoryServer4J.so.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define BUILD_VERSION "4.40.0"

JNIEXPORT jstring JNICALL
Java_fenvaza_ivory_server_jniglue_Glue_IvoryServerGetBuildVersion(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, BUILD_VERSION);
}

JNIEXPORT void JNICALL
Java_fenvaza_ivory_server_jniglue_Glue_IvoryServerNativeOneTimeInit(JNIEnv *env, jclass cls)
{
}

/* value = fraction * 16^exponent, fraction in [1/16, 1), rounded to len*8-8 fraction bits. */
static void to_ibm(double value, jbyte *out, int len)
{
    int bits = len * 8 - 8, i, e2, exponent, sign = 0;
    unsigned long long mantissa;
    double fraction;

    memset(out, 0, len);
    if (value == 0.0 || isnan(value)) {
        return;
    }
    if (value < 0) {
        sign = 0x80;
        value = -value;
    }
    fraction = frexp(value, &e2);               /* value = fraction * 2^e2, fraction in [0.5, 1) */
    exponent = (e2 >= 0) ? (e2 + 3) / 4 : -((-e2) / 4);
    fraction = ldexp(fraction, e2 - 4 * exponent);
    mantissa = (unsigned long long) llround(ldexp(fraction, bits));
    if (mantissa >> bits) {                     /* rounded up to 1.0 */
        mantissa >>= 4;
        exponent++;
    }
    if (isinf(value) || exponent + 64 > 127) {  /* overflow: the largest value */
        exponent = 63;
        mantissa = (1ULL << bits) - 1;
    } else if (exponent + 64 < 0) {             /* underflow: zero */
        return;
    }
    out[0] = (jbyte) (sign | (exponent + 64));
    for (i = len - 1; i >= 1; i--) {
        out[i] = (jbyte) (mantissa & 0xFF);
        mantissa >>= 8;
    }
}

JNIEXPORT void JNICALL
Java_fenvaza_ivory_server_jniglue_Glue_IvoryServerConvertToIBMFloat(JNIEnv *env, jclass cls, jfloat value,
                                                                   jbyteArray result)
{
    jbyte bytes[4];
    to_ibm((double) value, bytes, 4);
    (*env)->SetByteArrayRegion(env, result, 0, 4, bytes);
}

JNIEXPORT void JNICALL
Java_fenvaza_ivory_server_jniglue_Glue_IvoryServerConvertToIBMDouble(JNIEnv *env, jclass cls, jdouble value,
                                                                    jbyteArray result)
{
    jbyte bytes[8];
    to_ibm(value, bytes, 8);
    (*env)->SetByteArrayRegion(env, result, 0, 8, bytes);
}

JNIEXPORT void JNICALL
Java_fenvaza_ivory_server_jniglue_Glue_IvoryServerRequestInit(JNIEnv *env, jobject glue, jobject params)
{
}

static jobject object_field(JNIEnv *env, jobject obj, const char *name, const char *signature)
{
    jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, signature);
    return (*env)->GetObjectField(env, obj, id);
}

/* Appends "label value\n" for a String field that is set. */
static size_t append_field(JNIEnv *env, jobject params, const char *name, const char *label, char *out,
                           size_t used, size_t size)
{
    jstring text = (jstring) object_field(env, params, name, "Ljava/lang/String;");
    if (text != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
        used += snprintf(out + used, size > used ? size - used : 0, "%s %s\n", label, chars);
        (*env)->ReleaseStringUTFChars(env, text, chars);
    }
    return used;
}

JNIEXPORT jint JNICALL
Java_fenvaza_ivory_server_jniglue_Glue_IvoryServerProcessRequest(JNIEnv *env, jobject glue, jobject params)
{
    jclass params_class = (*env)->GetObjectClass(env, params);
    jobject writer = object_field(env, params, "writer", "Lfenvaza/ivory/server/writer/IResponseWriter;");
    jobject stash = object_field(env, params, "writerStash", "Ljava/lang/Object;");
    jobject data = object_field(env, params, "dataBuffer", "Ljava/nio/ByteBuffer;");
    jint data_len = (*env)->GetIntField(env, params, (*env)->GetFieldID(env, params_class, "dataLen", "I"));
    const char *data_bytes = data != NULL ? (const char *) (*env)->GetDirectBufferAddress(env, data) : NULL;
    size_t size = 1024 + (data_bytes != NULL && data_len > 0 ? (size_t) data_len : 0), used = 0;
    char *body = malloc(size);
    jclass writer_class;

    if (body == NULL) {
        return -1;
    }
    used = append_field(env, params, "httpverb", "Method:", body, used, size);
    used = append_field(env, params, "uriString", "URI:", body, used, size);
    used = append_field(env, params, "qsString", "Query:", body, used, size);
    used = append_field(env, params, "ctString", "Content-Type:", body, used, size);
    used += snprintf(body + used, size > used ? size - used : 0, "Content-Length: %d\n\n",
                     data_bytes != NULL ? (int) data_len : 0);
    if (used > size - 1) {
        used = size - 1;
    }
    if (data_bytes != NULL && data_len > 0 && used + data_len <= size) {
        memcpy(body + used, data_bytes, data_len);
        used += data_len;
    }

    (*env)->SetIntField(env, params, (*env)->GetFieldID(env, params_class, "statusCode", "I"), 200);
    if (writer != NULL) {
        writer_class = (*env)->GetObjectClass(env, writer);
        (*env)->CallVoidMethod(env, writer,
                               (*env)->GetMethodID(env, writer_class, "setStatusCode", "(Ljava/lang/Object;I)V"),
                               stash, 200);
        (*env)->CallVoidMethod(env, writer,
                               (*env)->GetMethodID(env, writer_class, "writeHeader",
                                                   "(Ljava/lang/Object;Ljava/lang/String;)V"),
                               stash, (*env)->NewStringUTF(env, "Content-Type: text/plain; charset=UTF-8"));
        (*env)->CallVoidMethod(env, writer,
                               (*env)->GetMethodID(env, writer_class, "writeResponse",
                                                   "(Ljava/lang/Object;Ljava/nio/ByteBuffer;)V"),
                               stash, (*env)->NewDirectByteBuffer(env, body, (jlong) used));
    }
    free(body);
    return 0;
}

JNIEXPORT void JNICALL
Java_fenvaza_ivory_server_jniglue_Glue_IvoryServerPostCallback(JNIEnv *env, jobject glue, jobjectArray headers,
                                                              jobject buffer, jint length, jlong request)
{
    fprintf(stderr, "IvoryServer4J: response of %d bytes, %d headers, for request %lld\n", (int) length,
            headers != NULL ? (int) (*env)->GetArrayLength(env, headers) : 0, (long long) request);
}

JNIEXPORT void JNICALL
Java_fenvaza_ivory_server_minerio_MineRioSupport_IvoryServerDelegateCallbackDumpToTrace(JNIEnv *env, jobject obj,
                                                                                       jlong trace, jbyteArray data,
                                                                                       jint offset, jint length)
{
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    jint i;
    fprintf(stderr, "IvoryServer4J trace %lld:", (long long) trace);
    for (i = 0; i < length; i++) {
        fprintf(stderr, " %02x", (unsigned char) bytes[offset + i]);
    }
    fprintf(stderr, "\n");
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
}

JNIEXPORT void JNICALL
Java_fenvaza_ivory_server_minerio_MineRioSupport_IvoryServerDelegateCallbackWriteToTrace(JNIEnv *env, jobject obj,
                                                                                        jlong trace, jstring message)
{
    const char *text = (*env)->GetStringUTFChars(env, message, NULL);
    fprintf(stderr, "IvoryServer4J trace %lld: %s\n", (long long) trace, text);
    (*env)->ReleaseStringUTFChars(env, message, text);
}
