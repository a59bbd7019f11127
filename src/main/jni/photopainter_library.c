/*
 * Native part of the painter: paint regions, stroke placement and direction, edge darkening, colour
 * modes and exemplar-based inpainting. Pixels are read and written as ARGB ints through the
 * Bitmap's own getPixels/setPixels, so the same code runs on a device and off one.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include <limits.h>

#define BP(name) Java_aspiration_studio_photo_painter_obj_BrushPainter_##name

#define ALPHA(c) (((unsigned int) (c) >> 24) & 0xff)
#define RED(c) (((c) >> 16) & 0xff)
#define GREEN(c) (((c) >> 8) & 0xff)
#define BLUE(c) ((c) & 0xff)
#define ARGB(a, r, g, b) ((jint) (((unsigned int) (a) << 24) | ((r) << 16) | ((g) << 8) | (b)))
#define OPAQUE_BLACK ((jint) 0xff000000)
#define OPAQUE_WHITE ((jint) 0xffffffff)

/* direction shorts are radians times this factor, so -pi..pi fits a short */
#define DIR_SCALE 10000.0f

/* colour modes of colorMap: 1001 + the position in the painter's mode grid */
#define MODE_POSTERIZE 1001
#define MODE_GREY_POSTERIZE 1002
#define MODE_PENCIL 1003
#define MODE_SEPIA_POSTERIZE 1004
#define MODE_MOSAIC 1005
#define MODE_CARTOON 1006

/* Sobel magnitude above which cartoon mode draws a dark edge */
#define CARTOON_EDGE 100

static int bitmap_size(JNIEnv *env, jobject bitmap, int *w, int *h) {
	jclass cls = (*env)->GetObjectClass(env, bitmap);
	*w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
	*h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
	(*env)->DeleteLocalRef(env, cls);
	return *w > 0 && *h > 0;
}

/* Returns the bitmap's pixels in a malloc'd array (free it), or NULL. */
static jint *read_pixels(JNIEnv *env, jobject bitmap, int *w, int *h) {
	jclass cls;
	jintArray arr;
	jint *pixels;

	if (bitmap == NULL || !bitmap_size(env, bitmap, w, h))
		return NULL;
	arr = (*env)->NewIntArray(env, *w * *h);
	if (arr == NULL)
		return NULL;
	cls = (*env)->GetObjectClass(env, bitmap);
	(*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V"), arr, 0, *w, 0, 0, *w, *h);
	(*env)->DeleteLocalRef(env, cls);
	pixels = (*env)->ExceptionCheck(env) ? NULL : malloc(sizeof(jint) * *w * *h);
	if (pixels != NULL)
		(*env)->GetIntArrayRegion(env, arr, 0, *w * *h, pixels);
	(*env)->DeleteLocalRef(env, arr);
	return pixels;
}

static void write_pixels(JNIEnv *env, jobject bitmap, const jint *pixels, int w, int h) {
	jclass cls;
	jintArray arr = (*env)->NewIntArray(env, w * h);

	if (arr == NULL)
		return;
	(*env)->SetIntArrayRegion(env, arr, 0, w * h, pixels);
	cls = (*env)->GetObjectClass(env, bitmap);
	(*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V"), arr, 0, w, 0, 0, w, h);
	(*env)->DeleteLocalRef(env, cls);
	(*env)->DeleteLocalRef(env, arr);
}

static int luminance(jint c) {
	return (299 * RED(c) + 587 * GREEN(c) + 114 * BLUE(c) + 500) / 1000;
}

static int clamp255(int v) {
	return v < 0 ? 0 : (v > 255 ? 255 : v);
}

/* Sobel gradient of a luminance plane, borders clamped */
static void sobel(const int *lum, int w, int h, int x, int y, int *gx, int *gy) {
	int x0 = x > 0 ? x - 1 : 0, x1 = x < w - 1 ? x + 1 : w - 1;
	int y0 = y > 0 ? y - 1 : 0, y1 = y < h - 1 ? y + 1 : h - 1;
	const int *r0 = lum + y0 * w, *r1 = lum + y * w, *r2 = lum + y1 * w;

	*gx = (r0[x1] + 2 * r1[x1] + r2[x1]) - (r0[x0] + 2 * r1[x0] + r2[x0]);
	*gy = (r2[x0] + 2 * r2[x] + r2[x1]) - (r0[x0] + 2 * r0[x] + r0[x1]);
}

static int *luminance_plane(const jint *pixels, int n) {
	int *lum = malloc(sizeof(int) * n);
	int i;

	if (lum != NULL)
		for (i = 0; i < n; i++)
			lum[i] = luminance(pixels[i]);
	return lum;
}

/* ---- regions ---- */

JNIEXPORT jboolean JNICALL BP(createAllowArea)(JNIEnv *env, jclass cls, jobject model, jobject mask, jint x, jint y) {
	int w, h, n, i, top = 0, count = 0;
	jint *edge = read_pixels(env, mask, &w, &h);
	jint *out, seed;
	int *stack;

	if (edge == NULL)
		return JNI_FALSE;
	n = w * h;
	out = malloc(sizeof(jint) * n);
	stack = malloc(sizeof(int) * n);
	if (out == NULL || stack == NULL) {
		free(edge);
		free(out);
		free(stack);
		return JNI_FALSE;
	}
	for (i = 0; i < n; i++)
		out[i] = OPAQUE_BLACK;

	if (x >= 0 && x < w && y >= 0 && y < h) {
		/* 4-connected flood fill over the pixels equal to the seed's edge-layer colour */
		seed = edge[y * w + x];
		out[y * w + x] = OPAQUE_WHITE;
		stack[top++] = y * w + x;
		while (top > 0) {
			int p = stack[--top], px = p % w, py = p / w;
			int nb[4] = { px > 0 ? p - 1 : -1, px < w - 1 ? p + 1 : -1, py > 0 ? p - w : -1, py < h - 1 ? p + w : -1 };

			count++;
			for (i = 0; i < 4; i++) {
				int q = nb[i];
				if (q >= 0 && out[q] != OPAQUE_WHITE && edge[q] == seed) {
					out[q] = OPAQUE_WHITE;
					stack[top++] = q;
				}
			}
		}
	}

	write_pixels(env, model, out, w, h);
	free(edge);
	free(out);
	free(stack);
	return count > 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL BP(applymask)(JNIEnv *env, jclass cls, jobject b1, jobject b2, jobject mask) {
	int w, h, w2, h2, wm, hm, x, y;
	jint *p1 = read_pixels(env, b1, &w, &h);
	jint *p2 = read_pixels(env, b2, &w2, &h2);
	jint *pm = read_pixels(env, mask, &wm, &hm);

	if (p1 != NULL && p2 != NULL && pm != NULL) {
		for (y = 0; y < h && y < h2 && y < hm; y++) {
			for (x = 0; x < w && x < w2 && x < wm; x++) {
				jint c1 = p1[y * w + x], c2 = p2[y * w2 + x], m = pm[y * wm + x];
				/* the mask's brightness weighs the painting against the layer underneath */
				int a = (RED(m) + GREEN(m) + BLUE(m)) / 3, ia = 255 - a;

				if (a == 255)
					continue;
				p1[y * w + x] = ARGB((ALPHA(c1) * a + ALPHA(c2) * ia + 127) / 255, (RED(c1) * a + RED(c2) * ia + 127) / 255,
						(GREEN(c1) * a + GREEN(c2) * ia + 127) / 255, (BLUE(c1) * a + BLUE(c2) * ia + 127) / 255);
			}
		}
		write_pixels(env, b1, p1, w, h);
	}
	free(p1);
	free(p2);
	free(pm);
}

/* ---- strokes ---- */

JNIEXPORT void JNICALL BP(calculateStrokes)(JNIEnv *env, jclass cls, jobject strokeQueue, jobject source, jobject color,
		jobject allowMask, jobject edgeMask, jint minBrush, jfloat stepSize, jobject scaledSource,
		jshortArray dirMap, jshortArray depthMap, jint maskColor) {
	int w, h, wr, hr, wa, ha, we, he, x, y, n;
	jint *paint = read_pixels(env, color, &w, &h);
	jint *ref = read_pixels(env, scaledSource, &wr, &hr);
	jint *allow = read_pixels(env, allowMask, &wa, &ha);
	jint *edge = read_pixels(env, edgeMask, &we, &he);
	int *lum = NULL;
	jshort *dirs = NULL, *depths = NULL;
	jclass pointClass = NULL, queueClass = NULL;
	jmethodID pointInit, add;

	if (paint == NULL || ref == NULL || allow == NULL || edge == NULL || wr != w || hr != h || wa != w || ha != h
			|| we != w || he != h)
		goto done;
	n = w * h;
	lum = luminance_plane(ref, n);
	dirs = malloc(sizeof(jshort) * n);
	depths = malloc(sizeof(jshort) * n);
	if (lum == NULL || dirs == NULL || depths == NULL)
		goto done;

	/* direction and magnitude of the reference's luminance gradient */
	for (y = 0; y < h; y++) {
		for (x = 0; x < w; x++) {
			int gx, gy;
			float mag;
			sobel(lum, w, h, x, y, &gx, &gy);
			mag = sqrtf((float) (gx * gx + gy * gy));
			dirs[y * w + x] = (jshort) lrintf(atan2f((float) gy, (float) gx) * DIR_SCALE);
			depths[y * w + x] = (jshort) (mag > 32767.f ? 32767 : lrintf(mag));
		}
	}
	if ((*env)->GetArrayLength(env, dirMap) >= n && (*env)->GetArrayLength(env, depthMap) >= n) {
		(*env)->SetShortArrayRegion(env, dirMap, 0, n, dirs);
		(*env)->SetShortArrayRegion(env, depthMap, 0, n, depths);
	}

	pointClass = (*env)->FindClass(env, "android/graphics/PointF");
	queueClass = (*env)->GetObjectClass(env, strokeQueue);
	if (pointClass == NULL || queueClass == NULL)
		goto done;
	pointInit = (*env)->GetMethodID(env, pointClass, "<init>", "(FF)V");
	add = (*env)->GetMethodID(env, queueClass, "add", "(Ljava/lang/Object;)Z");
	if (minBrush < 1)
		minBrush = 1;

	/* one candidate per grid cell whose mean colour error inside the region is too large */
	for (y = 0; y < h; y += minBrush) {
		for (x = 0; x < w; x += minBrush) {
			int cx, cy, count = 0, best = -1, bestX = 0, bestY = 0;
			long sum = 0;
			for (cy = y; cy < y + minBrush && cy < h; cy++) {
				for (cx = x; cx < x + minBrush && cx < w; cx++) {
					int i = cy * w + cx, d;
					if (edge[i] != maskColor || allow[i] != OPAQUE_WHITE)
						continue;
					d = abs(RED(paint[i]) - RED(ref[i])) + abs(GREEN(paint[i]) - GREEN(ref[i])) + abs(BLUE(paint[i]) - BLUE(ref[i]));
					sum += d;
					count++;
					if (d > best) {
						best = d;
						bestX = cx;
						bestY = cy;
					}
				}
			}
			if (count > 0 && (float) sum / count > stepSize) {
				jobject point = (*env)->NewObject(env, pointClass, pointInit, bestX + 0.5f, bestY + 0.5f);
				if (point == NULL)
					goto done;
				(*env)->CallBooleanMethod(env, strokeQueue, add, point);
				(*env)->DeleteLocalRef(env, point);
				if ((*env)->ExceptionCheck(env))
					goto done;
			}
		}
	}

done:
	if (pointClass != NULL)
		(*env)->DeleteLocalRef(env, pointClass);
	if (queueClass != NULL)
		(*env)->DeleteLocalRef(env, queueClass);
	free(paint);
	free(ref);
	free(allow);
	free(edge);
	free(lum);
	free(dirs);
	free(depths);
}

JNIEXPORT jboolean JNICALL BP(createNextPoint)(JNIEnv *env, jclass cls, jfloatArray basePoint, jfloatArray stepPoint,
		jshortArray dirMap, jshortArray depthMap, jfloat blendStrength, jfloat strength, jint width, jint height) {
	jfloat base[2], prev[2];
	jshort dir, depth;
	float angle, dx, dy, len, nx, ny;
	int x, y;

	(*env)->GetFloatArrayRegion(env, basePoint, 0, 2, base);
	(*env)->GetFloatArrayRegion(env, stepPoint, 0, 2, prev);
	x = (int) base[0];
	y = (int) base[1];
	if (base[0] < 0 || base[1] < 0 || x >= width || y >= height)
		return JNI_FALSE;
	(*env)->GetShortArrayRegion(env, dirMap, y * width + x, 1, &dir);
	(*env)->GetShortArrayRegion(env, depthMap, y * width + x, 1, &depth);
	if ((*env)->ExceptionCheck(env) || depth == 0)
		return JNI_FALSE;

	/* the stroke runs along the isophote, perpendicular to the gradient */
	angle = dir / DIR_SCALE;
	dx = -sinf(angle);
	dy = cosf(angle);
	if (dx * prev[0] + dy * prev[1] < 0) {
		dx = -dx;
		dy = -dy;
	}
	dx = blendStrength * dx + (1 - blendStrength) * prev[0];
	dy = blendStrength * dy + (1 - blendStrength) * prev[1];
	len = sqrtf(dx * dx + dy * dy);
	if (len < 1e-6f)
		return JNI_FALSE;
	dx /= len;
	dy /= len;

	nx = base[0] + strength * dx;
	ny = base[1] + strength * dy;
	if (nx < 0 || ny < 0 || nx >= width || ny >= height)
		return JNI_FALSE;

	base[0] = nx;
	base[1] = ny;
	prev[0] = dx;
	prev[1] = dy;
	(*env)->SetFloatArrayRegion(env, basePoint, 0, 2, base);
	(*env)->SetFloatArrayRegion(env, stepPoint, 0, 2, prev);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL BP(drawEdge)(JNIEnv *env, jclass cls, jobject color, jobject mask, jshortArray dirMap,
		jshortArray depthMap, jfloat blendStrength, jint maskColor) {
	int w, h, wm, hm, i, n;
	jint *paint = read_pixels(env, color, &w, &h);
	jint *edge = read_pixels(env, mask, &wm, &hm);
	jshort *depths = NULL;

	n = w * h;
	if (paint == NULL || edge == NULL || wm != w || hm != h || (*env)->GetArrayLength(env, depthMap) < n)
		goto done;
	depths = malloc(sizeof(jshort) * n);
	if (depths == NULL)
		goto done;
	(*env)->GetShortArrayRegion(env, depthMap, 0, n, depths);
	if (blendStrength < 1)
		blendStrength = 1;

	for (i = 0; i < n; i++) {
		jint c = paint[i];
		int keep;
		if (edge[i] != maskColor || depths[i] <= 0)
			continue;
		/* 256 keeps the colour, 0 is full darkening from a magnitude of blendStrength on */
		keep = depths[i] >= blendStrength ? 0 : (int) (256 * (1 - depths[i] / blendStrength));
		paint[i] = ARGB(ALPHA(c), (RED(c) * keep) >> 8, (GREEN(c) * keep) >> 8, (BLUE(c) * keep) >> 8);
	}
	write_pixels(env, color, paint, w, h);

done:
	free(paint);
	free(edge);
	free(depths);
}

/* ---- colour modes ---- */

static int posterize(int v, int levels) {
	return (v * (levels - 1) + 127) / 255 * 255 / (levels - 1);
}

/* Maps src (w x h) into dst by the mode; returns 0 for an unknown mode. */
static int map_colors(const jint *src, jint *dst, int w, int h, int mode, int threshold) {
	int n = w * h, i, x, y, levels;
	int *lum;

	if (mode < MODE_POSTERIZE || mode > MODE_CARTOON)
		return 0;
	if (threshold < 1)
		threshold = 1;
	/* the threshold 1..32 gives 2..33 levels per channel */
	levels = threshold + 1;
	lum = luminance_plane(src, n);
	if (lum == NULL)
		return 0;

	switch (mode) {
	case MODE_POSTERIZE:
		for (i = 0; i < n; i++)
			dst[i] = ARGB(255, posterize(RED(src[i]), levels), posterize(GREEN(src[i]), levels), posterize(BLUE(src[i]), levels));
		break;
	case MODE_GREY_POSTERIZE:
		for (i = 0; i < n; i++) {
			int g = posterize(lum[i], levels);
			dst[i] = ARGB(255, g, g, g);
		}
		break;
	case MODE_SEPIA_POSTERIZE:
		for (i = 0; i < n; i++) {
			int g = posterize(lum[i], levels);
			/* the sepia matrix applied to a grey pixel */
			dst[i] = ARGB(255, clamp255(g * 1351 / 1000), clamp255(g * 1203 / 1000), clamp255(g * 937 / 1000));
		}
		break;
	case MODE_PENCIL:
		/* a line where the gradient passes 8 per threshold step */
		for (y = 0; y < h; y++) {
			for (x = 0; x < w; x++) {
				int gx, gy, v;
				sobel(lum, w, h, x, y, &gx, &gy);
				v = gx * gx + gy * gy > 64 * threshold * threshold ? 40 : 255;
				dst[y * w + x] = ARGB(255, v, v, v);
			}
		}
		break;
	case MODE_MOSAIC:
		for (y = 0; y < h; y += threshold) {
			for (x = 0; x < w; x += threshold) {
				int bx, by, count = 0;
				long r = 0, g = 0, b = 0;
				jint c;
				for (by = y; by < y + threshold && by < h; by++)
					for (bx = x; bx < x + threshold && bx < w; bx++) {
						r += RED(src[by * w + bx]);
						g += GREEN(src[by * w + bx]);
						b += BLUE(src[by * w + bx]);
						count++;
					}
				c = ARGB(255, (int) ((r + count / 2) / count), (int) ((g + count / 2) / count), (int) ((b + count / 2) / count));
				for (by = y; by < y + threshold && by < h; by++)
					for (bx = x; bx < x + threshold && bx < w; bx++)
						dst[by * w + bx] = c;
			}
		}
		break;
	case MODE_CARTOON:
		for (y = 0; y < h; y++) {
			for (x = 0; x < w; x++) {
				int gx, gy;
				jint c = src[y * w + x];
				sobel(lum, w, h, x, y, &gx, &gy);
				dst[y * w + x] = gx * gx + gy * gy > CARTOON_EDGE * CARTOON_EDGE ? OPAQUE_BLACK
						: ARGB(255, posterize(RED(c), levels), posterize(GREEN(c), levels), posterize(BLUE(c), levels));
			}
		}
		break;
	}
	free(lum);
	return 1;
}

static void color_map(JNIEnv *env, jobject target, jobject source, jint mode, jint threshold) {
	int w, h, wd, hd, x, y;
	jint *src = read_pixels(env, source, &w, &h);
	jint *mapped = src != NULL ? malloc(sizeof(jint) * w * h) : NULL;
	jint *out = NULL;

	if (mapped != NULL && map_colors(src, mapped, w, h, mode, threshold) && bitmap_size(env, target, &wd, &hd)) {
		if (wd == w && hd == h) {
			write_pixels(env, target, mapped, w, h);
		} else if ((out = malloc(sizeof(jint) * wd * hd)) != NULL) {
			/* a painting of another size takes the nearest mapped pixel */
			for (y = 0; y < hd; y++)
				for (x = 0; x < wd; x++)
					out[y * wd + x] = mapped[(int) ((long) y * h / hd) * w + (int) ((long) x * w / wd)];
			write_pixels(env, target, out, wd, hd);
		}
	}
	free(src);
	free(mapped);
	free(out);
}

JNIEXPORT void JNICALL BP(colorMap)(JNIEnv *env, jclass cls, jobject target, jobject source, jint mode, jint threshold) {
	color_map(env, target, source, mode, threshold);
}

JNIEXPORT void JNICALL Java_aspiration_studio_photo_painter_ui_ImageAdapter_colorMap(JNIEnv *env, jclass cls, jobject target,
		jobject source, jint mode, jint threshold) {
	color_map(env, target, source, mode, threshold);
}

/* ---- inpainting (Criminisi, Perez, Toyama 2004) ---- */

typedef struct {
	int w, h, r;
	jint *pix;
	int *lum;
	unsigned char *known;      /* 1 once a pixel holds image data */
	const unsigned char *source; /* 1 where a patch centred here lies fully in the original known part */
	float *conf;
} Inpaint;

/* gradient of the known luminance around (x, y), central or one-sided differences */
static void known_gradient(const Inpaint *s, int x, int y, float *gx, float *gy) {
	int w = s->w, h = s->h, i = y * w + x;
	int l = x > 0 && s->known[i - 1], r = x < w - 1 && s->known[i + 1];
	int u = y > 0 && s->known[i - w], d = y < h - 1 && s->known[i + w];

	*gx = l && r ? (s->lum[i + 1] - s->lum[i - 1]) / 2.f : r ? (float) (s->lum[i + 1] - s->lum[i]) : l ? (float) (s->lum[i] - s->lum[i - 1]) : 0;
	*gy = u && d ? (s->lum[i + w] - s->lum[i - w]) / 2.f : d ? (float) (s->lum[i + w] - s->lum[i]) : u ? (float) (s->lum[i] - s->lum[i - w]) : 0;
}

/* confidence × data term of the front pixel (x, y); *confidence gets its confidence */
static float priority(const Inpaint *s, int x, int y, float *confidence) {
	int w = s->w, h = s->h, r = s->r, dx, dy, area = (2 * r + 1) * (2 * r + 1);
	float c = 0, best = -1, ix = 0, iy = 0, nx = 0, ny = 0, len, data;

	for (dy = -r; dy <= r; dy++) {
		for (dx = -r; dx <= r; dx++) {
			int qx = x + dx, qy = y + dy;
			float gx, gy;
			if (qx < 0 || qy < 0 || qx >= w || qy >= h || !s->known[qy * w + qx])
				continue;
			c += s->conf[qy * w + qx];
			known_gradient(s, qx, qy, &gx, &gy);
			if (gx * gx + gy * gy > best) {
				best = gx * gx + gy * gy;
				/* the isophote is the gradient turned by 90 degrees */
				ix = -gy;
				iy = gx;
			}
		}
	}
	/* the front normal is the gradient of the known indicator */
	for (dy = -1; dy <= 1; dy++) {
		for (dx = -1; dx <= 1; dx++) {
			int qx = x + dx, qy = y + dy, k;
			if (qx < 0 || qy < 0 || qx >= w || qy >= h)
				continue;
			k = s->known[qy * w + qx];
			nx += dx * (dy == 0 ? 2 : 1) * k;
			ny += dy * (dx == 0 ? 2 : 1) * k;
		}
	}
	len = sqrtf(nx * nx + ny * ny);
	data = len > 0 ? fabsf(ix * nx + iy * ny) / len / 255.f : 0;
	*confidence = c / area;
	/* a small floor keeps the confidence order on flat ground */
	return *confidence * (data + 0.001f);
}

/* the known pixels of a target patch: offsets from its centre and their colours */
typedef struct {
	int count;
	int *offset;
	int *red, *green, *blue;
} Target;

static void collect_target(const Inpaint *s, int tx, int ty, Target *t) {
	int w = s->w, h = s->h, r = s->r, dx, dy;

	t->count = 0;
	for (dy = -r; dy <= r; dy++) {
		for (dx = -r; dx <= r; dx++) {
			int x = tx + dx, y = ty + dy;
			jint c;
			if (x < 0 || y < 0 || x >= w || y >= h || !s->known[y * w + x])
				continue;
			c = s->pix[y * w + x];
			t->offset[t->count] = dy * w + dx;
			t->red[t->count] = RED(c);
			t->green[t->count] = GREEN(c);
			t->blue[t->count] = BLUE(c);
			t->count++;
		}
	}
}

/* sum of squared differences to the source patch centred at p, stopping once above limit */
static long patch_distance(const Inpaint *s, const Target *t, int p, long limit) {
	long d = 0;
	int i;

	for (i = 0; i < t->count; i++) {
		jint c = s->pix[p + t->offset[i]];
		int dr = RED(c) - t->red[i], dg = GREEN(c) - t->green[i], db = BLUE(c) - t->blue[i];
		d += dr * dr + dg * dg + db * db;
		if (d >= limit)
			return d;
	}
	return d;
}

/* scans the source centres of a window with a step, keeping the best below *best */
static void search_window(const Inpaint *s, const Target *t, int x0, int y0, int x1, int y1, int step, long *best, int *bx, int *by) {
	int w = s->w, r = s->r, x, y;

	if (x0 < r)
		x0 = r;
	if (y0 < r)
		y0 = r;
	if (x1 > s->w - r)
		x1 = s->w - r;
	if (y1 > s->h - r)
		y1 = s->h - r;
	for (y = y0; y < y1; y += step) {
		for (x = x0; x < x1; x += step) {
			long d;
			if (!s->source[y * w + x])
				continue;
			d = patch_distance(s, t, y * w + x, *best);
			if (d < *best) {
				*best = d;
				*bx = x;
				*by = y;
			}
		}
	}
}

/*
 * Best source patch for target (tx, ty) over the whole image: the neighbourhood first, so the early
 * exits bite, then every step-th centre, then around the best one.
 */
static int best_patch(const Inpaint *s, const Target *t, int tx, int ty, int step, int *bx, int *by) {
	long best = LONG_MAX;
	int near = 8 * s->r + 8;

	*bx = -1;
	search_window(s, t, tx - near, ty - near, tx + near + 1, ty + near + 1, 1, &best, bx, by);
	search_window(s, t, 0, 0, s->w, s->h, step, &best, bx, by);
	if (*bx >= 0 && step > 1)
		search_window(s, t, *bx - step + 1, *by - step + 1, *bx + step, *by + step, 1, &best, bx, by);
	return *bx >= 0;
}

JNIEXPORT void JNICALL Java_aspiration_studio_photo_painter_obj_InPainter_criminisiinpaint(JNIEnv *env, jobject self, jobject img,
		jobject result, jint patchSize) {
	Inpaint s;
	Target t;
	int w, h, wm, hm, n, i, x, y, r, remaining = 0, candidates = 0, step = 1;
	int minX, minY, maxX, maxY;
	jint *mask = read_pixels(env, result, &wm, &hm);
	int *holes = NULL;
	unsigned char *source = NULL;

	memset(&s, 0, sizeof(s));
	memset(&t, 0, sizeof(t));
	s.pix = read_pixels(env, img, &w, &h);
	if (mask == NULL || s.pix == NULL || wm != w || hm != h)
		goto done;
	n = w * h;
	r = patchSize < 1 ? 1 : patchSize;
	s.w = w;
	s.h = h;
	s.r = r;
	s.lum = luminance_plane(s.pix, n);
	s.known = malloc(n);
	s.conf = malloc(sizeof(float) * n);
	source = malloc(n);
	holes = calloc((size_t) (w + 1) * (h + 1), sizeof(int));
	t.offset = malloc(sizeof(int) * (2 * r + 1) * (2 * r + 1) * 4);
	if (s.lum == NULL || s.known == NULL || s.conf == NULL || source == NULL || holes == NULL || t.offset == NULL)
		goto done;
	t.red = t.offset + (2 * r + 1) * (2 * r + 1);
	t.green = t.red + (2 * r + 1) * (2 * r + 1);
	t.blue = t.green + (2 * r + 1) * (2 * r + 1);
	s.source = source;

	minX = w;
	minY = h;
	maxX = maxY = -1;
	for (y = 0; y < h; y++) {
		for (x = 0; x < w; x++) {
			i = y * w + x;
			s.known[i] = ALPHA(mask[i]) == 0;
			s.conf[i] = s.known[i] ? 1.f : 0.f;
			if (!s.known[i]) {
				remaining++;
				if (x < minX) minX = x;
				if (x > maxX) maxX = x;
				if (y < minY) minY = y;
				if (y > maxY) maxY = y;
			}
			/* summed-area table of the holes, to find the fully known patches */
			holes[(y + 1) * (w + 1) + x + 1] = !s.known[i] + holes[y * (w + 1) + x + 1] + holes[(y + 1) * (w + 1) + x] - holes[y * (w + 1) + x];
		}
	}
	if (remaining == 0)
		goto done;
	memset(source, 0, n);
	for (y = r; y < h - r; y++) {
		for (x = r; x < w - r; x++) {
			int x0 = x - r, y0 = y - r, x1 = x + r + 1, y1 = y + r + 1;
			if (holes[y1 * (w + 1) + x1] - holes[y0 * (w + 1) + x1] - holes[y1 * (w + 1) + x0] + holes[y0 * (w + 1) + x0] == 0) {
				source[y * w + x] = 1;
				candidates++;
			}
		}
	}
	/* on large images the search takes every step-th centre and then refines around the best */
	while (candidates / (step * step) > 150000)
		step++;

	while (remaining > 0) {
		int px = -1, py = -1, sx = 0, sy = 0, dx, dy, nMinX = w, nMinY = h, nMaxX = -1, nMaxY = -1;
		float best = -1, bestConf = 0;

		/* fill front: missing pixels with a known 4-neighbour */
		for (y = minY; y <= maxY; y++) {
			for (x = minX; x <= maxX; x++) {
				float p, c;
				i = y * w + x;
				if (s.known[i])
					continue;
				if (x < nMinX) nMinX = x;
				if (x > nMaxX) nMaxX = x;
				if (y < nMinY) nMinY = y;
				if (y > nMaxY) nMaxY = y;
				if (!((x > 0 && s.known[i - 1]) || (x < w - 1 && s.known[i + 1]) || (y > 0 && s.known[i - w]) || (y < h - 1 && s.known[i + w])))
					continue;
				p = priority(&s, x, y, &c);
				if (p > best) {
					best = p;
					bestConf = c;
					px = x;
					py = y;
				}
			}
		}
		minX = nMinX;
		minY = nMinY;
		maxX = nMaxX;
		maxY = nMaxY;
		if (px < 0)
			break; /* nothing known at all */

		collect_target(&s, px, py, &t);
		if (best_patch(&s, &t, px, py, step, &sx, &sy)) {
			for (dy = -r; dy <= r; dy++) {
				for (dx = -r; dx <= r; dx++) {
					int tx = px + dx, ty = py + dy, t;
					if (tx < 0 || ty < 0 || tx >= w || ty >= h || s.known[t = ty * w + tx])
						continue;
					s.pix[t] = s.pix[(sy + dy) * w + sx + dx];
					s.lum[t] = luminance(s.pix[t]);
					s.conf[t] = bestConf;
					s.known[t] = 1;
					remaining--;
				}
			}
		} else {
			/* no fully known patch anywhere: the patch's known mean fills it */
			long a = 0, rr = 0, g = 0, b = 0, count = 0;
			jint c;
			for (dy = -r; dy <= r; dy++)
				for (dx = -r; dx <= r; dx++) {
					int tx = px + dx, ty = py + dy;
					jint k;
					if (tx < 0 || ty < 0 || tx >= w || ty >= h || !s.known[ty * w + tx])
						continue;
					k = s.pix[ty * w + tx];
					a += ALPHA(k);
					rr += RED(k);
					g += GREEN(k);
					b += BLUE(k);
					count++;
				}
			c = ARGB(a / count, rr / count, g / count, b / count);
			for (dy = -r; dy <= r; dy++)
				for (dx = -r; dx <= r; dx++) {
					int tx = px + dx, ty = py + dy, t;
					if (tx < 0 || ty < 0 || tx >= w || ty >= h || s.known[t = ty * w + tx])
						continue;
					s.pix[t] = c;
					s.lum[t] = luminance(c);
					s.conf[t] = bestConf;
					s.known[t] = 1;
					remaining--;
				}
		}
	}
	write_pixels(env, img, s.pix, w, h);

done:
	free(mask);
	free(s.pix);
	free(s.lum);
	free(s.known);
	free(s.conf);
	free(source);
	free(holes);
	free(t.offset);
}
