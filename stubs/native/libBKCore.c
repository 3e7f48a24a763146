// LDFLAGS: -lavformat -lavcodec -lavutil -lswscale -lm
/*
 * Stand-in for the player core library BKCore (natives of BKCore and BKARenderAL).
 * startFile reads the streams of a file with libavformat. Playback is a clock: the current time
 * is the last position plus the elapsed time times the play speed, kept within the duration and,
 * while set, within the replay section. Nothing is decoded or played but the thumbnail frame
 * (libavcodec, libswscale); the content is not encrypted, so enctype is 0 and the keys are only
 * stored. Status and speed changes go to the static BKCore.SEventCallback. The video renderer's
 * state (libBKRenderer, reached through BKVRenderGL.mNativeContext) gets each loaded video's size.
 */
#include "bkjni.h"
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libavutil/display.h>
#include <libswscale/swscale.h>

#define J(name) Java_kr_velrovio_core_BKCore_##name
enum { NOTLOAD = 0, STOPPED = 2, ENDPOS = 3, PLAYING = 4, PAUSE = 5 };

typedef struct { int used[2], w[2], h[2]; } VSlots;	/* head of libBKRenderer's state */
typedef struct { int rate, channels, bits; } AState;	/* BKARenderAL's state */

typedef struct {
	int status, slot, w, h, rot, rate, channels, rec, lockclear, reptype, conf[5];
	int64_t dur, pos, repa, repb;
	double clock, frame_ms;
	float speed, fconf[2];
	char file[1024], deckey[256], prokey[64], recfile[1024];
	jobject vr, ar, water;
} Core;

static void *ctx(JNIEnv *env, jobject o)
{
	return o ? (void *)(intptr_t)(*env)->GetLongField(env, o, ctxid(env, o)) : NULL;
}

static double now(void)
{
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec + t.tv_nsec / 1e9;
}

static void emit(JNIEnv *env, jobject o, int what, int arg)
{
	jclass k = (*env)->GetObjectClass(env, o);
	(*env)->CallStaticVoidMethod(env, k, (*env)->GetStaticMethodID(env, k, "SEventCallback", "(II)V"), what, arg);
}

/* Advances the clock to now, applies the replay section and the ends, and reports changes. */
static void tick(JNIEnv *env, jobject o, Core *c)
{
	double t = now();
	int64_t p, len = c->repb - c->repa;
	float speed = c->speed;
	int st;

	if (c->status < ENDPOS)
		return;
	p = c->pos + (int64_t)((t - c->clock) * 1000.0 * c->speed);
	c->clock = t;
	if (c->reptype == 1 && len > 0) {		/* loop */
		if (p > c->repb)
			p = c->repa + (p - c->repa) % len;
		else if (p < c->repa)
			p = c->repb - (c->repb - p) % len;
	} else if (c->reptype == 2 && len > 0) {	/* back and forth */
		while (p > c->repb || p < c->repa) {
			p = p > c->repb ? 2 * c->repb - p : 2 * c->repa - p;
			c->speed = -c->speed;
		}
	}
	c->pos = p < 0 ? 0 : (p > c->dur ? c->dur : p);
	if (c->speed != speed)
		emit(env, o, 2, (int)lroundf(c->speed * 10));
	st = c->speed == 0 ? PAUSE : ((c->speed > 0 && c->pos >= c->dur) || (c->speed < 0 && c->pos <= 0)) ? ENDPOS : PLAYING;
	if (st != c->status) {
		c->status = st;
		emit(env, o, 1, st);
	}
}

static void showv(JNIEnv *env, Core *c, int on)
{
	VSlots *s = ctx(env, c->vr);
	if (s && c->slot >= 0) {
		s->w[c->slot] = on ? c->w : 0;
		s->h[c->slot] = on ? c->h : 0;
	}
}

static void dropv(JNIEnv *env, Core *c)
{
	VSlots *s = ctx(env, c->vr);
	showv(env, c, 0);
	if (s && c->slot >= 0)
		s->used[c->slot] = 0;
	c->slot = -1;
	setref(env, &c->vr, NULL);
}

static int copyfile(const char *a, const char *b)
{
	FILE *i = fopen(a, "rb"), *o = i ? fopen(b, "wb") : NULL;
	char buf[65536];
	size_t n;
	int r = o ? 0 : -1;

	while (o && (n = fread(buf, 1, sizeof buf, i)) > 0)
		if (fwrite(buf, 1, n, o) != n)
			r = -1;
	if (i)
		fclose(i);
	if (o && fclose(o))
		r = -1;
	return r;
}

JNIEXPORT void JNICALL J(native_1init)(JNIEnv *env, jobject o)
{
	Core *c = calloc(1, sizeof(Core));
	c->slot = c->reptype = -1;
	(*env)->SetLongField(env, o, ctxid(env, o), (jlong)(intptr_t)c);
}

JNIEXPORT void JNICALL J(stopFile)(JNIEnv *env, jobject o)
{
	Core *c = ctx(env, o);
	if (c->status > STOPPED) {
		showv(env, c, 0);
		c->status = STOPPED;
		emit(env, o, 1, STOPPED);
	}
}

JNIEXPORT void JNICALL J(native_1release)(JNIEnv *env, jobject o)
{
	Core *c = ctx(env, o);
	if (!c)
		return;
	dropv(env, c);
	setref(env, &c->ar, NULL);
	setref(env, &c->water, NULL);
	free(c);
	(*env)->SetLongField(env, o, ctxid(env, o), 0);
}

JNIEXPORT void JNICALL J(setConfigure)(JNIEnv *env, jobject o, jint a, jint b, jint cw, jint ch, jint ds, jfloat f1, jfloat f2)
{
	Core *c = ctx(env, o);
	int v[5] = { a, b, cw, ch, ds };
	memcpy(c->conf, v, sizeof v);
	c->fconf[0] = f1;
	c->fconf[1] = f2;
}

JNIEXPORT jint JNICALL J(getStatus)(JNIEnv *env, jobject o)
{
	Core *c = ctx(env, o);
	tick(env, o, c);
	return c->status;
}

/* The boolean (declared bFullURL, passed the hardware-decode flag by the player) is not read. */
JNIEXPORT jint JNICALL J(startFile)(JNIEnv *env, jobject o, jstring name, jboolean flag)
{
	Core *c = ctx(env, o);
	AVFormatContext *f = NULL;
	AVStream *st;
	int v, a;
	uint8_t *m;
	AState *as;

	J(stopFile)(env, o);
	jcopy(env, name, c->file, sizeof c->file);
	if (avformat_open_input(&f, c->file, NULL, NULL) != 0)
		return -1;
	if (avformat_find_stream_info(f, NULL) < 0) {
		avformat_close_input(&f);
		return -1;
	}
	v = av_find_best_stream(f, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0);
	a = av_find_best_stream(f, AVMEDIA_TYPE_AUDIO, -1, -1, NULL, 0);
	c->w = c->h = c->rot = c->rate = c->channels = 0;
	c->frame_ms = 1000.0 / 30;
	if (v >= 0) {
		st = f->streams[v];
		c->w = st->codecpar->width;
		c->h = st->codecpar->height;
		if ((m = av_stream_get_side_data(st, AV_PKT_DATA_DISPLAYMATRIX, NULL)))
			c->rot = ((int)lround(-av_display_rotation_get((int32_t *)m)) % 360 + 360) % 360;
		if (st->avg_frame_rate.num > 0 && st->avg_frame_rate.den > 0)
			c->frame_ms = 1000.0 * st->avg_frame_rate.den / st->avg_frame_rate.num;
	}
	if (a >= 0) {
		c->rate = f->streams[a]->codecpar->sample_rate;
		c->channels = f->streams[a]->codecpar->ch_layout.nb_channels;
	}
	c->dur = f->duration > 0 ? f->duration / 1000 : 0;
	avformat_close_input(&f);

	c->pos = 0;
	c->speed = 1.f;
	c->clock = now();
	c->status = PLAYING;
	showv(env, c, 1);
	if ((as = ctx(env, c->ar))) {
		as->rate = c->rate;
		as->channels = c->channels;
		as->bits = c->rate ? 16 : 0;
	}
	emit(env, o, 1, PLAYING);
	tick(env, o, c);
	return 0;
}

JNIEXPORT jlong JNICALL J(getCurrentTime)(JNIEnv *env, jobject o)
{
	Core *c = ctx(env, o);
	tick(env, o, c);
	return c->pos;
}

JNIEXPORT void JNICALL J(setPlaySpeed)(JNIEnv *env, jobject o, jfloat speed)
{
	Core *c = ctx(env, o);
	tick(env, o, c);
	if (speed != c->speed) {
		c->speed = speed;
		emit(env, o, 2, (int)lroundf(speed * 10));
		tick(env, o, c);
	}
}

JNIEXPORT jfloat JNICALL J(getPlaySpeed)(JNIEnv *env, jobject o)
{
	Core *c = ctx(env, o);
	tick(env, o, c);
	return c->speed;
}

JNIEXPORT jfloat JNICALL J(getDefaultSpeed)(JNIEnv *env, jobject o)
{
	return 1.f;
}

JNIEXPORT jint JNICALL J(getMediaInfo)(JNIEnv *env, jobject o, jobject info)
{
	Core *c = ctx(env, o);
	jclass k = (*env)->GetObjectClass(env, info);

	if (c->status < ENDPOS)
		return -1;
	(*env)->SetLongField(env, info, (*env)->GetFieldID(env, k, "duration", "J"), c->dur);
	(*env)->SetIntField(env, info, (*env)->GetFieldID(env, k, "width", "I"), c->w);
	(*env)->SetIntField(env, info, (*env)->GetFieldID(env, k, "height", "I"), c->h);
	(*env)->SetIntField(env, info, (*env)->GetFieldID(env, k, "rotation", "I"), c->rot);
	(*env)->SetIntField(env, info, (*env)->GetFieldID(env, k, "enctype", "I"), 0);
	return 0;
}

JNIEXPORT jint JNICALL J(seekTime)(JNIEnv *env, jobject o, jlong ms)
{
	Core *c = ctx(env, o);
	if (c->status < ENDPOS)
		return -1;
	tick(env, o, c);
	c->pos = ms < 0 ? 0 : (ms > c->dur ? c->dur : ms);
	tick(env, o, c);
	return 0;
}

JNIEXPORT jint JNICALL J(moveStep)(JNIEnv *env, jobject o, jint step)
{
	Core *c = ctx(env, o);
	return c->status < ENDPOS ? -1 : J(seekTime)(env, o, J(getCurrentTime)(env, o) + llround(step * c->frame_ms));
}

JNIEXPORT jstring JNICALL J(getLogString)(JNIEnv *env, jobject o)
{
	Core *c = ctx(env, o);
	char s[1400];
	tick(env, o, c);
	snprintf(s, sizeof s, "file: %s\nstatus: %d\ntime: %lld / %lld ms\nspeed: %.1f\nvideo: %dx%d rot %d, %.2f ms/frame\n"
		"audio: %d Hz, %d ch\nreplay: type %d, %lld - %lld ms\nconfig: %d %d %d %d %d %.1f %.1f",
		c->file, c->status, (long long)c->pos, (long long)c->dur, c->speed, c->w, c->h, c->rot, c->frame_ms,
		c->rate, c->channels, c->reptype, (long long)c->repa, (long long)c->repb,
		c->conf[0], c->conf[1], c->conf[2], c->conf[3], c->conf[4], c->fconf[0], c->fconf[1]);
	return (*env)->NewStringUTF(env, s);
}

JNIEXPORT jint JNICALL J(getSampleRate)(JNIEnv *env, jobject o)
{
	return ((Core *)ctx(env, o))->rate;
}

JNIEXPORT jint JNICALL J(getChannel)(JNIEnv *env, jobject o)
{
	return ((Core *)ctx(env, o))->channels;
}

JNIEXPORT jint JNICALL J(getBitPerSample)(JNIEnv *env, jobject o)
{
	return ((Core *)ctx(env, o))->rate ? 16 : 0;
}

/* No native window here: the stand-in draws nothing. */
JNIEXPORT jint JNICALL J(initSurface)(JNIEnv *env, jobject o, jobject holder)
{
	return -1;
}

JNIEXPORT jint JNICALL J(attachRendererV)(JNIEnv *env, jobject o, jobject r)
{
	Core *c = ctx(env, o);
	VSlots *s;
	int i;

	dropv(env, c);
	if (!(s = ctx(env, r)))
		return -1;
	setref(env, &c->vr, r);
	for (i = 0; i < 2 && c->slot < 0; i++)
		if (!s->used[i])
			s->used[c->slot = i] = 1;
	if (c->status > STOPPED)
		showv(env, c, 1);
	return c->slot >= 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL J(attachRendererA)(JNIEnv *env, jobject o, jobject r)
{
	setref(env, &((Core *)ctx(env, o))->ar, r);
	return r ? 0 : -1;
}

JNIEXPORT jint JNICALL J(attachRenderer)(JNIEnv *env, jobject o, jobject r)
{
	return -1;
}

JNIEXPORT jboolean JNICALL J(getlockBufferClearing)(JNIEnv *env, jobject o)
{
	return ((Core *)ctx(env, o))->lockclear;
}

JNIEXPORT void JNICALL J(lockBufferClearing)(JNIEnv *env, jobject o, jboolean v)
{
	((Core *)ctx(env, o))->lockclear = v;
}

/* No audio is decoded: the PCM buffer is always empty. */
JNIEXPORT jint JNICALL J(getABufferSize)(JNIEnv *env, jobject o)
{
	return 0;
}

JNIEXPORT jint JNICALL J(getABuffer)(JNIEnv *env, jobject o, jint n, jbyteArray buf)
{
	return 0;
}

JNIEXPORT jint JNICALL J(getABuffer_1clear)(JNIEnv *env, jobject o)
{
	return 0;
}

JNIEXPORT void JNICALL J(setEncDecKey)(JNIEnv *env, jobject o, jstring k)
{
	Core *c = ctx(env, o);
	jcopy(env, k, c->deckey, sizeof c->deckey);
}

JNIEXPORT void JNICALL J(setEncProKey)(JNIEnv *env, jobject o, jstring k)
{
	Core *c = ctx(env, o);
	jcopy(env, k, c->prokey, sizeof c->prokey);
}

JNIEXPORT jint JNICALL J(startREC)(JNIEnv *env, jobject o, jstring name, jboolean full)
{
	Core *c = ctx(env, o);
	jcopy(env, name, c->recfile, sizeof c->recfile);
	c->rec = 1;
	return 0;
}

JNIEXPORT jint JNICALL J(stopREC)(JNIEnv *env, jobject o)
{
	((Core *)ctx(env, o))->rec = 0;
	return 0;
}

JNIEXPORT jboolean JNICALL J(isREC)(JNIEnv *env, jobject o)
{
	return ((Core *)ctx(env, o))->rec;
}

JNIEXPORT jint JNICALL J(test_1step)(JNIEnv *env, jobject o, jstring folder, jboolean pro)
{
	return -1;
}

/* The content is not encrypted here, so repacking is a copy. */
JNIEXPORT jint JNICALL J(repacking)(JNIEnv *env, jobject o, jstring src, jstring out, jstring dk, jstring ek)
{
	char a[1024], b[1024];
	jcopy(env, src, a, sizeof a);
	jcopy(env, out, b, sizeof b);
	return copyfile(a, b);
}

static jobject tobitmap(JNIEnv *env, AVFrame *fr)
{
	int w = fr->width, h = fr->height, ls[1] = { w * 4 };
	jint *px = malloc((size_t)w * h * 4);
	uint8_t *dst[1] = { (uint8_t *)px };
	struct SwsContext *sw = sws_getContext(w, h, fr->format, w, h, AV_PIX_FMT_BGRA, SWS_BILINEAR, NULL, NULL, NULL);
	jintArray arr = (*env)->NewIntArray(env, w * h);
	jclass bc = (*env)->FindClass(env, "android/graphics/Bitmap");
	jclass cc = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
	jobject cfg = (*env)->GetStaticObjectField(env, cc, (*env)->GetStaticFieldID(env, cc, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));

	sws_scale(sw, (const uint8_t *const *)fr->data, fr->linesize, 0, h, dst, ls);	/* BGRA bytes = ARGB ints */
	(*env)->SetIntArrayRegion(env, arr, 0, w * h, px);
	sws_freeContext(sw);
	free(px);
	return (*env)->CallStaticObjectMethod(env, bc, (*env)->GetStaticMethodID(env, bc, "createBitmap",
		"([IIILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;"), arr, w, h, cfg);
}

/* The second argument (declared fileoutpath, passed the content key) is not needed here. */
JNIEXPORT jobject JNICALL J(extractThumbnailBitmap)(JNIEnv *env, jobject o, jstring src, jstring key)
{
	char s[1024];
	AVFormatContext *f = NULL;
	AVCodecContext *cc = NULL;
	const AVCodec *dec = NULL;
	AVPacket *pk = av_packet_alloc();
	AVFrame *fr = av_frame_alloc();
	jobject bmp = NULL;
	int v, got = 0;

	jcopy(env, src, s, sizeof s);
	if (avformat_open_input(&f, s, NULL, NULL) == 0 && avformat_find_stream_info(f, NULL) >= 0
	    && (v = av_find_best_stream(f, AVMEDIA_TYPE_VIDEO, -1, -1, &dec, 0)) >= 0 && (cc = avcodec_alloc_context3(dec))
	    && avcodec_parameters_to_context(cc, f->streams[v]->codecpar) >= 0 && avcodec_open2(cc, dec, NULL) == 0) {
		while (!got && av_read_frame(f, pk) >= 0) {
			if (pk->stream_index == v && avcodec_send_packet(cc, pk) >= 0)
				got = avcodec_receive_frame(cc, fr) == 0;
			av_packet_unref(pk);
		}
		if (!got && avcodec_send_packet(cc, NULL) >= 0)
			got = avcodec_receive_frame(cc, fr) == 0;
		if (got && fr->width > 0 && fr->height > 0)
			bmp = tobitmap(env, fr);
	}
	avcodec_free_context(&cc);
	avformat_close_input(&f);
	av_packet_free(&pk);
	av_frame_free(&fr);
	return bmp;
}

JNIEXPORT jint JNICALL J(setWatermark)(JNIEnv *env, jobject o, jobject bmp)
{
	setref(env, &((Core *)ctx(env, o))->water, bmp);
	return 0;
}

/* (true, a, b, type) replays a..b from a; (true, -1, -1, type) only switches the type; false stops.
   Type 1 loops, type 2 plays back and forth. */
JNIEXPORT void JNICALL J(setSectionReplay)(JNIEnv *env, jobject o, jboolean set, jlong a, jlong b, jint type)
{
	Core *c = ctx(env, o);
	tick(env, o, c);
	c->reptype = set ? type : -1;
	if (set && a >= 0 && b >= 0) {
		c->repa = a < b ? a : b;
		c->repb = a < b ? b : a;
		c->pos = c->repa;
	}
	tick(env, o, c);
}

JNIEXPORT jint JNICALL J(getSectionReplayType)(JNIEnv *env, jobject o)
{
	return ((Core *)ctx(env, o))->reptype;
}

JNIEXPORT void JNICALL Java_kr_velrovio_core_BKARenderAL_native_1init(JNIEnv *env, jobject o)
{
	(*env)->SetLongField(env, o, ctxid(env, o), (jlong)(intptr_t)calloc(1, sizeof(AState)));
}

JNIEXPORT void JNICALL Java_kr_velrovio_core_BKARenderAL_native_1release(JNIEnv *env, jobject o)
{
	free(ctx(env, o));
	(*env)->SetLongField(env, o, ctxid(env, o), 0);
}
