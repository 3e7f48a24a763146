// LDFLAGS: -lavformat -lavutil -lm
/*
 * Stand-in for the swing tracer library BKSwingTrace (natives of BKSwingTrace); no pose is traced.
 * getAutoParameters reads the frame rate with libavformat and sets, for each section between two
 * pose times (ms), samplerate = frames between traced samples (about 8 per section) and
 * refinterval = frames between reference frames (about 2 per section).
 * runPoseTrace writes a copy of the source to the output path, reports "done / total" blocks
 * through BKSwingTrace.EventCallback (times 10: the Java side divides by 10), stops early on
 * stopPoseTrace and returns 1 on success. Keys, bitmask and watermark are only stored.
 */
#include "bkjni.h"
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <libavformat/avformat.h>

#define J(name) Java_kr_velrovio_core_BKSwingTrace_##name

typedef struct {
	volatile int stop;
	char dec[256], enc[64];
	jobject mask, water;
} T;

static T *ctx(JNIEnv *env, jobject o)
{
	return (T *)(intptr_t)(*env)->GetLongField(env, o, ctxid(env, o));
}

JNIEXPORT void JNICALL J(native_1init)(JNIEnv *env, jobject o)
{
	(*env)->SetLongField(env, o, ctxid(env, o), (jlong)(intptr_t)calloc(1, sizeof(T)));
}

JNIEXPORT void JNICALL J(native_1release)(JNIEnv *env, jobject o)
{
	T *t = ctx(env, o);
	setref(env, &t->mask, NULL);
	setref(env, &t->water, NULL);
	free(t);
	(*env)->SetLongField(env, o, ctxid(env, o), 0);
}

JNIEXPORT void JNICALL J(stopPoseTrace)(JNIEnv *env, jobject o)
{
	ctx(env, o)->stop = 1;
}

JNIEXPORT jint JNICALL J(getAutoParameters)(JNIEnv *env, jobject o, jstring src, jlong p1, jlong p2, jlong p3, jlong p4, jobject info)
{
	static const char *sr[] = { "samplerate1", "samplerate2", "samplerate3" }, *ri[] = { "refinterval1", "refinterval2", "refinterval3" };
	jlong p[4] = { p1, p2, p3, p4 };
	jclass k = (*env)->GetObjectClass(env, info);
	AVFormatContext *f = NULL;
	char s[1024];
	double fps = 0, frames;
	int v;

	jcopy(env, src, s, sizeof s);
	if (avformat_open_input(&f, s, NULL, NULL) == 0) {
		if (avformat_find_stream_info(f, NULL) >= 0 && (v = av_find_best_stream(f, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0)) >= 0)
			fps = av_q2d(f->streams[v]->avg_frame_rate);
		avformat_close_input(&f);
	}
	if (!(fps > 0))
		return -1;
	for (int i = 0; i < 3; i++) {
		frames = (p[i + 1] - p[i]) * fps / 1000;
		(*env)->SetIntField(env, info, (*env)->GetFieldID(env, k, sr[i], "I"), (int)fmax(1, lround(frames / 8)));
		(*env)->SetIntField(env, info, (*env)->GetFieldID(env, k, ri[i], "I"), (int)fmax(1, lround(frames / 2)));
	}
	return 0;
}

JNIEXPORT jint JNICALL J(runPoseTrace)(JNIEnv *env, jobject o, jstring src, jstring out, jlong p1, jlong p2, jlong p3, jlong p4, jobject info)
{
	T *t = ctx(env, o);
	jclass k = (*env)->GetObjectClass(env, o);
	jmethodID cb = (*env)->GetStaticMethodID(env, k, "EventCallback", "(III)V");
	char a[1024], b[1024], buf[65536];
	FILE *in, *w = NULL;
	long total = 0, done = 0;
	size_t n;
	int ok;

	t->stop = 0;
	jcopy(env, src, a, sizeof a);
	jcopy(env, out, b, sizeof b);
	if (!(in = fopen(a, "rb")) || !(w = fopen(b, "wb"))) {
		if (in)
			fclose(in);
		return 0;
	}
	fseek(in, 0, SEEK_END);
	total = (ftell(in) + sizeof buf - 1) / sizeof buf;
	rewind(in);
	while (!t->stop && (n = fread(buf, 1, sizeof buf, in)) > 0) {
		fwrite(buf, 1, n, w);
		(*env)->CallStaticVoidMethod(env, k, cb, 1, (int)(++done * 10), (int)(total * 10));
	}
	ok = !t->stop && !ferror(in) && done > 0;
	fclose(in);
	return fclose(w) == 0 && ok;
}

JNIEXPORT jint JNICALL J(setBitmask)(JNIEnv *env, jobject o, jobject bmp)
{
	setref(env, &ctx(env, o)->mask, bmp);
	return 0;
}

JNIEXPORT jint JNICALL J(setWatermark)(JNIEnv *env, jobject o, jobject bmp)
{
	setref(env, &ctx(env, o)->water, bmp);
	return 0;
}

JNIEXPORT void JNICALL J(setEncDecKey)(JNIEnv *env, jobject o, jstring dec, jstring enc)
{
	T *t = ctx(env, o);
	jcopy(env, dec, t->dec, sizeof t->dec);
	jcopy(env, enc, t->enc, sizeof t->enc);
}
