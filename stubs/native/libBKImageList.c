// LDFLAGS:
/*
 * Stand-in for the image-list library BKImageList (natives of BKImageList): reads and writes .big files.
 * .big format, integers 32-bit little-endian:
 *   "BIG1", frame count n, then n + 3 records, each a length and that many bytes:
 *   title (UTF-8), description (UTF-8), thumbnail image (may be empty), frames 0..n-1 (PNG or JPEG).
 * makeBig(folder, out) writes the file out from a folder: its .png/.jpg/.jpeg files in name order
 * are the frames, except thumb.* which is the thumbnail; info.txt gives the title (first line) and
 * the description (the rest), else the title is the folder name.
 */
#include "bkjni.h"
#include <dirent.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

#define J(name) Java_kr_velrovio_core_BKImageList_##name

typedef struct {
	unsigned char *buf;
	long size, *off;	/* off[k]: where the bytes of record k start */
	int n;
} L;

static L *ctx(JNIEnv *env, jobject o)
{
	return (L *)(intptr_t)(*env)->GetLongField(env, o, ctxid(env, o));
}

static unsigned rd32(const unsigned char *p)
{
	return p[0] | p[1] << 8 | p[2] << 16 | (unsigned)p[3] << 24;
}

static unsigned char *readall(const char *path, long *size)
{
	FILE *f = fopen(path, "rb");
	unsigned char *b = NULL;

	if (f && fseek(f, 0, SEEK_END) == 0 && (*size = ftell(f)) >= 0 && (b = malloc(*size + 1))) {
		rewind(f);
		if (fread(b, 1, *size, f) != (size_t)*size) {
			free(b);
			b = NULL;
		}
	}
	if (f)
		fclose(f);
	return b;
}

static unsigned reclen(L *l, int k)
{
	return rd32(l->buf + l->off[k] - 4);
}

static jbyteArray bytes(JNIEnv *env, L *l, int k)
{
	jbyteArray a;
	if (!l->buf || !reclen(l, k))
		return NULL;
	a = (*env)->NewByteArray(env, reclen(l, k));
	(*env)->SetByteArrayRegion(env, a, 0, reclen(l, k), (jbyte *)l->buf + l->off[k]);
	return a;
}

static jstring text(JNIEnv *env, L *l, int k)
{
	char *s = strndup(l->buf ? (char *)l->buf + l->off[k] : "", l->buf ? reclen(l, k) : 0);
	jstring r = (*env)->NewStringUTF(env, s);
	free(s);
	return r;
}

JNIEXPORT void JNICALL J(native_1init)(JNIEnv *env, jobject o)
{
	(*env)->SetLongField(env, o, ctxid(env, o), (jlong)(intptr_t)calloc(1, sizeof(L)));
}

JNIEXPORT void JNICALL J(closefiles)(JNIEnv *env, jobject o)
{
	L *l = ctx(env, o);
	free(l->buf);
	free(l->off);
	memset(l, 0, sizeof *l);
}

JNIEXPORT void JNICALL J(native_1release)(JNIEnv *env, jobject o)
{
	J(closefiles)(env, o);
	free(ctx(env, o));
	(*env)->SetLongField(env, o, ctxid(env, o), 0);
}

/* strinfoTxt is not used: everything is in the .big file. */
JNIEXPORT jint JNICALL J(open)(JNIEnv *env, jobject o, jstring path, jstring info)
{
	L *l = ctx(env, o);
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	long pos = 8;
	unsigned n, k;

	J(closefiles)(env, o);
	l->buf = readall(p, &l->size);
	(*env)->ReleaseStringUTFChars(env, path, p);
	if (!l->buf || l->size < 8 || memcmp(l->buf, "BIG1", 4) || (n = rd32(l->buf + 4)) > l->size / 4)
		goto fail;
	l->off = malloc((n + 3) * sizeof(long));
	for (k = 0; k < n + 3; k++) {
		if (pos + 4 > l->size)
			goto fail;
		l->off[k] = pos + 4;
		pos += 4 + (long)rd32(l->buf + pos);
		if (pos > l->size)
			goto fail;
	}
	l->n = n;
	return 0;
fail:
	J(closefiles)(env, o);
	return -1;
}

JNIEXPORT jbyteArray JNICALL J(getItemData)(JNIEnv *env, jobject o, jint i)
{
	L *l = ctx(env, o);
	return i >= 0 && i < l->n ? bytes(env, l, 3 + i) : NULL;
}

JNIEXPORT jstring JNICALL J(getTitle)(JNIEnv *env, jobject o)
{
	return text(env, ctx(env, o), 0);
}

JNIEXPORT jstring JNICALL J(getDesc)(JNIEnv *env, jobject o)
{
	return text(env, ctx(env, o), 1);
}

JNIEXPORT jbyteArray JNICALL J(getThumbItemData)(JNIEnv *env, jobject o)
{
	return bytes(env, ctx(env, o), 2);
}

JNIEXPORT jint JNICALL J(getLength)(JNIEnv *env, jobject o)
{
	return ctx(env, o)->n;
}

static void wr(FILE *f, const void *p, unsigned len)
{
	unsigned char h[4] = { len, len >> 8, len >> 16, len >> 24 };
	fwrite(h, 1, 4, f);
	fwrite(p, 1, len, f);
}

static int isimg(const struct dirent *d)
{
	const char *e = strrchr(d->d_name, '.');
	return e && (!strcasecmp(e, ".png") || !strcasecmp(e, ".jpg") || !strcasecmp(e, ".jpeg"));
}

static void wrfile(FILE *f, const char *dir, const char *name)
{
	char p[2048];
	long size = 0;
	unsigned char *b;

	snprintf(p, sizeof p, "%s/%s", dir, name);
	b = readall(p, &size);
	wr(f, b, b ? size : 0);
	free(b);
}

JNIEXPORT jint JNICALL J(makeBig)(JNIEnv *env, jobject o, jstring folder, jstring out)
{
	const char *dir = (*env)->GetStringUTFChars(env, folder, NULL), *dst = (*env)->GetStringUTFChars(env, out, NULL);
	const char *name = strrchr(dir, '/') ? strrchr(dir, '/') + 1 : dir;
	struct dirent **ls = NULL;
	int cnt = scandir(dir, &ls, isimg, alphasort), thumb = -1, n = 0, i, r = -1;
	char p[2048], *nl;
	long size = 0;
	unsigned char *info, h[4];
	FILE *f;

	for (i = 0; i < cnt; i++)
		if (strncasecmp(ls[i]->d_name, "thumb.", 6))
			n++;
		else
			thumb = i;
	snprintf(p, sizeof p, "%s/info.txt", dir);
	info = readall(p, &size);
	if (n > 0 && (f = fopen(dst, "wb"))) {
		h[0] = n, h[1] = n >> 8, h[2] = n >> 16, h[3] = n >> 24;
		fwrite("BIG1", 1, 4, f);
		fwrite(h, 1, 4, f);
		if (info && (info[size] = 0, nl = strchr((char *)info, '\n'))) {
			wr(f, info, nl - (char *)info);
			wr(f, nl + 1, size - (nl + 1 - (char *)info));
		} else {
			wr(f, info ? (char *)info : name, info ? size : (long)strlen(name));
			wr(f, "", 0);
		}
		if (thumb >= 0)
			wrfile(f, dir, ls[thumb]->d_name);
		else
			wr(f, "", 0);
		for (i = 0; i < cnt; i++)
			if (i != thumb)
				wrfile(f, dir, ls[i]->d_name);
		r = fclose(f) ? -1 : 0;
	}
	for (i = 0; i < cnt; i++)
		free(ls[i]);
	free(ls);
	free(info);
	(*env)->ReleaseStringUTFChars(env, folder, dir);
	(*env)->ReleaseStringUTFChars(env, out, dst);
	return r;
}
