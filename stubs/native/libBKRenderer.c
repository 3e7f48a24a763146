// LDFLAGS: -lm
/*
 * Stand-in for the GL renderer library BKRenderer (natives of BKVRenderGL). There is no GL here:
 * drawing is a no-op and getFrameToBitmap returns null. It keeps the view's state: surface size;
 * per video scale, offset, flip and rotation (index -1 means both); the videos that libBKCore
 * loaded and their sizes; ghost image, alpha, colour, filter, mask and configure slots; and the
 * rectangles {x, y, w, h} that measure_draw fits from the video and surface sizes.
 */
#include "bkjni.h"
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define J(name) Java_kr_velrovio_core_BKVRenderGL_##name
#define ALL(i, k) for (int k = i < 0 ? 0 : i; k <= (i < 0 ? 1 : i); k++)
#define ONE(i) (i < 0 ? 0 : i)

typedef struct {
	int used[2], w[2], h[2];	/* written by libBKCore: keep first */
	int sw, sh, flip[2], conf[8];
	float scale[2], off[2][2], rot[2], rect[3][4], color[5], filter[2], alpha, ext[4];
	char ghost[1024];
	jobject mask, water, overlay;
} R;

static R *ctx(JNIEnv *env, jobject o)
{
	return (R *)(intptr_t)(*env)->GetLongField(env, o, ctxid(env, o));
}

static int loaded(R *r, int i)
{
	return r->used[i] && r->w[i] > 0 && r->h[i] > 0;
}

/* Video i fitted into s (keeping its ratio, turned by its rotation), zoomed and moved. */
static void fit(R *r, int i, const float *s, float W, float *d)
{
	int q = (int)lroundf(r->rot[i]) % 180 != 0;
	float vw = q ? r->h[i] : r->w[i], vh = q ? r->w[i] : r->h[i];
	float k = fminf(s[2] / vw, s[3] / vh) * r->scale[i];

	d[2] = vw * k;
	d[3] = vh * k;
	d[0] = s[0] + (s[2] - d[2]) / 2 + r->off[i][0] * W * r->scale[i];
	d[1] = s[1] + (s[3] - d[3]) / 2 + r->off[i][1] * W * r->scale[i];
}

JNIEXPORT void JNICALL J(native_1init)(JNIEnv *env, jobject o)
{
	R *r = calloc(1, sizeof(R));
	for (int i = 0; i < 8; i++)
		r->conf[i] = -1;
	for (int i = 0; i < 5; i++)
		r->color[i] = 0.5f;
	r->scale[0] = r->scale[1] = r->alpha = 1.f;
	r->ext[0] = 0.5f;
	(*env)->SetLongField(env, o, ctxid(env, o), (jlong)(intptr_t)r);
}

JNIEXPORT void JNICALL J(native_1release)(JNIEnv *env, jobject o)
{
	R *r = ctx(env, o);
	if (!r)
		return;
	setref(env, &r->mask, NULL);
	setref(env, &r->water, NULL);
	setref(env, &r->overlay, NULL);
	free(r);
	(*env)->SetLongField(env, o, ctxid(env, o), 0);
}

JNIEXPORT void JNICALL J(setShader)(JNIEnv *env, jobject o, jstring v, jstring f, jstring fbo)
{
}

JNIEXPORT void JNICALL Java_kr_velrovio_core_BKVRenderGL_draw___3F(JNIEnv *env, jobject o, jfloatArray dest)
{
}

JNIEXPORT void JNICALL Java_kr_velrovio_core_BKVRenderGL_draw___3F_3F(JNIEnv *env, jobject o, jfloatArray src, jfloatArray dest)
{
}

JNIEXPORT void JNICALL J(draw_1fittype)(JNIEnv *env, jobject o, jfloatArray dest, jint fit)
{
}

JNIEXPORT void JNICALL J(drawTexture)(JNIEnv *env, jobject o, jint tex, jfloatArray dest)
{
}

JNIEXPORT void JNICALL J(draw_1watermark)(JNIEnv *env, jobject o, jfloatArray dest)
{
}

JNIEXPORT void JNICALL J(updateFrameFromBinarybuffer)(JNIEnv *env, jobject o, jbyteArray data, jint len)
{
}

JNIEXPORT void JNICALL J(validateFBO)(JNIEnv *env, jobject o)
{
}

JNIEXPORT void JNICALL J(lockTexture)(JNIEnv *env, jobject o)
{
}

JNIEXPORT void JNICALL J(unlockTexture)(JNIEnv *env, jobject o)
{
}

/* Both videos loaded: each gets its half of src. dest is the box around what is drawn. */
JNIEXPORT void JNICALL J(measure_1draw)(JNIEnv *env, jobject o, jfloatArray src, jfloatArray dest)
{
	R *r = ctx(env, o);
	float s[4], h[4], *d = r->rect[2];
	int n = loaded(r, 0) + loaded(r, 1), first = 1;

	(*env)->GetFloatArrayRegion(env, src, 0, 4, s);
	memcpy(d, s, sizeof s);
	for (int i = 0; i < 2; i++) {
		if (!loaded(r, i))
			continue;
		memcpy(h, s, sizeof s);
		if (n == 2) {
			h[2] = s[2] / 2;
			h[0] = s[0] + i * h[2];
		}
		fit(r, i, h, s[2], r->rect[i]);
		if (first) {
			memcpy(d, r->rect[i], sizeof s);
			first = 0;
		} else {
			float x = fminf(d[0], r->rect[i][0]), y = fminf(d[1], r->rect[i][1]);
			d[2] = fmaxf(d[0] + d[2], r->rect[i][0] + r->rect[i][2]) - x;
			d[3] = fmaxf(d[1] + d[3], r->rect[i][1] + r->rect[i][3]) - y;
			d[0] = x;
			d[1] = y;
		}
	}
	(*env)->SetFloatArrayRegion(env, dest, 0, 4, d);
}

JNIEXPORT void JNICALL J(getDrawRectLast)(JNIEnv *env, jobject o, jint i, jfloatArray dest)
{
	(*env)->SetFloatArrayRegion(env, dest, 0, 4, ctx(env, o)->rect[i < 0 ? 2 : i]);
}

JNIEXPORT void JNICALL J(getDrawOffset)(JNIEnv *env, jobject o, jint i, jfloatArray dest)
{
	(*env)->SetFloatArrayRegion(env, dest, 0, 2, ctx(env, o)->off[ONE(i)]);
}

JNIEXPORT void JNICALL J(setDrawOffset)(JNIEnv *env, jobject o, jint i, jfloat x, jfloat y)
{
	R *r = ctx(env, o);
	ALL(i, k) {
		r->off[k][0] = x;
		r->off[k][1] = y;
	}
}

JNIEXPORT void JNICALL J(setSurfaceSize)(JNIEnv *env, jobject o, jint w, jint h)
{
	R *r = ctx(env, o);
	r->sw = w;
	r->sh = h;
}

JNIEXPORT jobject JNICALL J(getFrameToBitmap)(JNIEnv *env, jobject o, jint w, jint h)
{
	return NULL;
}

JNIEXPORT jint JNICALL J(getLoadedTextureCount)(JNIEnv *env, jobject o)
{
	R *r = ctx(env, o);
	return loaded(r, 0) + loaded(r, 1);
}

JNIEXPORT jint JNICALL J(applyWatermark)(JNIEnv *env, jobject o, jobject bmp)
{
	setref(env, &ctx(env, o)->water, bmp);
	return 0;
}

JNIEXPORT jint JNICALL J(applyOverlay)(JNIEnv *env, jobject o, jobject bmp)
{
	setref(env, &ctx(env, o)->overlay, bmp);
	return 0;
}

/* The mask type goes to configure slot 2. */
JNIEXPORT jint JNICALL J(applyMask)(JNIEnv *env, jobject o, jint type, jobject bmp)
{
	R *r = ctx(env, o);
	setref(env, &r->mask, bmp);
	r->conf[2] = bmp ? type : -1;
	return 0;
}

/* Ghost frame entryID of the .big file szPath goes to configure slot imageID; an empty path clears it. */
JNIEXPORT void JNICALL J(updateBKImage)(JNIEnv *env, jobject o, jstring path, jstring name, jint entry, jint image)
{
	R *r = ctx(env, o);
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);

	snprintf(r->ghost, sizeof r->ghost, "%s", p);
	r->conf[image] = p[0] ? entry : -1;
	(*env)->ReleaseStringUTFChars(env, path, p);
}

JNIEXPORT void JNICALL J(applyColor)(JNIEnv *env, jobject o, jfloat cr, jfloat cg, jfloat cb, jfloat har, jfloat in)
{
	float v[5] = { cr, cg, cb, har, in };
	memcpy(ctx(env, o)->color, v, sizeof v);
}

JNIEXPORT void JNICALL J(getColor)(JNIEnv *env, jobject o, jfloatArray out)
{
	(*env)->SetFloatArrayRegion(env, out, 0, 5, ctx(env, o)->color);
}

JNIEXPORT void JNICALL J(applyFilter)(JNIEnv *env, jobject o, jfloat blur, jfloat glow)
{
	R *r = ctx(env, o);
	r->filter[0] = blur;
	r->filter[1] = glow;
}

/* keepRatio (double tap) goes back to the fitted scale 1; otherwise the scale stays within 1..8. */
JNIEXPORT jfloat JNICALL J(normalizeScale)(JNIEnv *env, jobject o, jint i, jfloat scale, jboolean keep)
{
	return keep ? 1.f : fminf(fmaxf(scale, 1.f), 8.f);
}

JNIEXPORT void JNICALL J(setDrawScale)(JNIEnv *env, jobject o, jint i, jfloat scale, jboolean keep)
{
	R *r = ctx(env, o);
	ALL(i, k) r->scale[k] = scale;
}

JNIEXPORT jfloat JNICALL J(getDrawScale)(JNIEnv *env, jobject o, jint i)
{
	return ctx(env, o)->scale[ONE(i)];
}

JNIEXPORT jfloat JNICALL J(getDrawRotate)(JNIEnv *env, jobject o, jint i)
{
	return ctx(env, o)->rot[ONE(i)];
}

JNIEXPORT void JNICALL J(setDrawRotate)(JNIEnv *env, jobject o, jint i, jfloat deg)
{
	R *r = ctx(env, o);
	ALL(i, k) r->rot[k] = deg;
}

JNIEXPORT void JNICALL J(setDrawFlip)(JNIEnv *env, jobject o, jint i, jint flip)
{
	R *r = ctx(env, o);
	ALL(i, k) r->flip[k] = flip;
}

JNIEXPORT jint JNICALL J(getDrawFlip)(JNIEnv *env, jobject o, jint i)
{
	return ctx(env, o)->flip[ONE(i)];
}

JNIEXPORT jint JNICALL J(getConfigure)(JNIEnv *env, jobject o, jint i)
{
	return i >= 0 && i < 8 ? ctx(env, o)->conf[i] : -1;
}

JNIEXPORT void JNICALL J(setConfigure)(JNIEnv *env, jobject o, jint i, jint v)
{
	if (i >= 0 && i < 8)
		ctx(env, o)->conf[i] = v;
}

/* Nothing is drawn, so there is no last frame. */
JNIEXPORT jlong JNICALL J(getLastPTS)(JNIEnv *env, jobject o)
{
	return -1;
}

JNIEXPORT void JNICALL J(setGhostExtValue)(JNIEnv *env, jobject o, jint i, jfloat v)
{
	ctx(env, o)->ext[i & 3] = v;
}

JNIEXPORT jfloat JNICALL J(getGhostExtValue)(JNIEnv *env, jobject o, jint i)
{
	return ctx(env, o)->ext[i & 3];
}

JNIEXPORT void JNICALL J(setGhostAlpha)(JNIEnv *env, jobject o, jfloat a)
{
	ctx(env, o)->alpha = a;
}

JNIEXPORT jfloat JNICALL J(getGhostAlpha)(JNIEnv *env, jobject o)
{
	return ctx(env, o)->alpha;
}

/* Frame size of the first loaded video (turned by its rotation), else the surface size. */
static int capsize(R *r, int height)
{
	for (int i = 0; i < 2; i++)
		if (loaded(r, i))
			return ((int)lroundf(r->rot[i]) % 180 != 0) != height ? r->h[i] : r->w[i];
	return height ? r->sh : r->sw;
}

JNIEXPORT jint JNICALL J(getCapturedWidth)(JNIEnv *env, jobject o)
{
	return capsize(ctx(env, o), 0);
}

JNIEXPORT jint JNICALL J(getCapturedHeight)(JNIEnv *env, jobject o)
{
	return capsize(ctx(env, o), 1);
}

JNIEXPORT jint JNICALL J(getFBOWidth)(JNIEnv *env, jobject o)
{
	return ctx(env, o)->sw;
}

JNIEXPORT jint JNICALL J(getFBOHeight)(JNIEnv *env, jobject o)
{
	return ctx(env, o)->sh;
}

JNIEXPORT jint JNICALL J(getTextureID)(JNIEnv *env, jobject o)
{
	return -1;
}
