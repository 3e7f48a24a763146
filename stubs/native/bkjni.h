/* Stand-in helpers shared by the native stand-ins (lib*.c here): the object's mNativeContext field,
 * global references, and Java strings copied into C buffers. */
#include <jni.h>
#include <stdio.h>

static inline jfieldID ctxid(JNIEnv *env, jobject o)
{
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), "mNativeContext", "J");
}

static inline void setref(JNIEnv *env, jobject *ref, jobject o)
{
	if (*ref)
		(*env)->DeleteGlobalRef(env, *ref);
	*ref = o ? (*env)->NewGlobalRef(env, o) : NULL;
}

static inline void jcopy(JNIEnv *env, jstring s, char *out, size_t n)
{
	const char *p = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
	snprintf(out, n, "%s", p ? p : "");
	if (p)
		(*env)->ReleaseStringUTFChars(env, s, p);
}
