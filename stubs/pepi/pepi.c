/*
 * Stand-in for the native face-analysis library (libpepi) that the pepi Java classes call. The real
 * library runs neural engines with their trained models, and those can't be had, so this is a
 * plain JNI stand-in in C99 (libm only). It keeps the same JNI surface and the same result tree,
 * and it computes every answer from the frame's pixels and from the state it keeps. Nothing is a
 * fixed answer, and nothing here is a trained model.
 *
 * Result tree of one Pepiline.run (freed as a whole by PepiDataList.nativeDestroy):
 *   list { "instances" -> multi-instance [ list { "face" -> rect, "track" -> track,
 *                                                 "age-gender" -> age-gender }, ... ] }
 * "instances" is always there, empty when no face was found. Type codes (PepiData.java):
 * rect 1, age-gender 2, track 3, list 4, multi-instance 5.
 *
 * How the stages work:
 * - Frame: read through JNI calls on android.graphics.Bitmap (getWidth, getHeight, getPixels)
 *   into ARGB ints.
 * - PCNEngine (face detection): each pixel is classified as skin when it is opaque, its luma
 *   Y > 40, its chroma lies in Cb 77..127 and Cr 133..173, and red is the largest channel by more
 *   than 15 over the smallest. The frame is cut into square cells (4x4 pixels, smaller only when
 *   Options.minFace is below 24) and a cell is skin when at least half of its pixels are. Skin cells
 *   are joined into 8-connected components; each component's box is the exact pixel box of its
 *   skin pixels, counting those in the cells that border it (edge cells under the half mark). A
 *   component much taller than wide (a face with its neck) is cut to 1.3 x its width from the top. A component is a face when its box is at least Options.minFace pixels wide and
 *   tall (minFace is read from the Options object when the engine is created; 28 when null),
 *   width / height lies in 0.5..1.6, and its skin pixels fill at least 40 % of the box.
 *   Rect: x, y, w, h in input pixels, score = that fill ratio, angle 0. At most 64 faces, ordered
 *   left to right. The input size, numThreads, scale and the stage settings are stored and ignored.
 * - IoUTracker(name, thresh): keeps the tracks of the previous run. The rect under `name` of each
 *   instance is matched greedily (highest IoU first) to a previous track with IoU >= thresh; a
 *   match keeps that track's serial, any other detection gets a new serial (1, 2, 3, ... per
 *   tracker). Tracks not matched in this run are dropped. Writes "track".
 * - AGEEngine: per instance, from the pixels of its "face" rect: over the central part of the box
 *   (its middle 60 % across and down, 20..80 %) the standard deviation of luma (texture) and
 *   the mean luma of the skin pixels give age = 10 + 60 * (0.6 * clamp(sd / 40) + 0.4 *
 *   clamp((210 - meanY) / 150)), so 10..70; the mean Cr of the skin pixels gives
 *   maleScore = 1 / (1 + exp(-(meanCr - 155) / 5)), femaleScore = 1 - maleScore. Deterministic for
 *   the same pixels. These are plain stand-in estimates, not a model. Writes "age-gender".
 * - Memory(node, key, mem, category): for each instance of `category` whose `key` holds a track,
 *   the estimate the wrapped node made the first time that serial was seen is kept and copied under
 *   `mem` on every later run (no averaging: a track keeps its first estimate). Serials absent from
 *   a run are forgotten. Instances without a track under `key` are estimated afresh each run.
 * - TimeLimitedMemory(node, time, ...): like Memory, but an entry older than `time` milliseconds
 *   (monotonic clock) is estimated again and replaced; time <= 0 keeps entries like Memory.
 *
 * Ownership: a pipeline owns the nodes added to it (instances, trackers, memories; a memory owns
 * the node it wraps) and frees them in Pepiline.nativeDestroy; nodes are reference counted, so a
 * node added twice is freed once. Engines (PCNEngine/AGEEngine nativeCreateEngine) hold only a few
 * settings and belong to their Java objects, which never release them, so they are never freed.
 */
#define _POSIX_C_SOURCE 199309L

#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

/* ---------------------------------------------------------------- data tree */

enum { T_RECT = 1, T_AGE_GENDER = 2, T_TRACK = 3, T_LIST = 4, T_MULTI = 5 };

typedef struct { int type; } PData;

typedef struct { int type; int x, y, w, h; float score, angle; } PRect;
typedef struct { int type; float age, male, female; } PAgeGender;
typedef struct { int type; jlong serial; } PTrack;
typedef struct { int type; int n, cap; char **keys; PData **vals; } PList;
typedef struct { int type; int n, cap; PList **items; } PMulti;

static void data_free(PData *d);

static void *xcalloc(size_t n, size_t size) {
    void *p = calloc(n ? n : 1, size ? size : 1);
    if (!p) abort();
    return p;
}

static void *xrealloc(void *p, size_t size) {
    p = realloc(p, size ? size : 1);
    if (!p) abort();
    return p;
}

static char *xstrdup(const char *s) {
    size_t n = strlen(s) + 1;
    char *r = xcalloc(n, 1);
    memcpy(r, s, n);
    return r;
}

static PRect *rect_new(int x, int y, int w, int h, float score, float angle) {
    PRect *r = xcalloc(1, sizeof *r);
    r->type = T_RECT; r->x = x; r->y = y; r->w = w; r->h = h; r->score = score; r->angle = angle;
    return r;
}

static PAgeGender *age_gender_new(float age, float male, float female) {
    PAgeGender *a = xcalloc(1, sizeof *a);
    a->type = T_AGE_GENDER; a->age = age; a->male = male; a->female = female;
    return a;
}

static PTrack *track_new(jlong serial) {
    PTrack *t = xcalloc(1, sizeof *t);
    t->type = T_TRACK; t->serial = serial;
    return t;
}

static PList *list_new(void) {
    PList *l = xcalloc(1, sizeof *l);
    l->type = T_LIST;
    return l;
}

static PMulti *multi_new(void) {
    PMulti *m = xcalloc(1, sizeof *m);
    m->type = T_MULTI;
    return m;
}

static PData *list_get(const PList *l, const char *key) {
    int i;
    for (i = 0; i < l->n; ++i)
        if (strcmp(l->keys[i], key) == 0) return l->vals[i];
    return NULL;
}

/* Puts value under key, taking ownership; an old value under the same key is freed. */
static void list_put(PList *l, const char *key, PData *value) {
    int i;
    for (i = 0; i < l->n; ++i) {
        if (strcmp(l->keys[i], key) == 0) {
            if (l->vals[i] != value) data_free(l->vals[i]);
            l->vals[i] = value;
            return;
        }
    }
    if (l->n == l->cap) {
        l->cap = l->cap ? l->cap * 2 : 4;
        l->keys = xrealloc(l->keys, (size_t)l->cap * sizeof *l->keys);
        l->vals = xrealloc(l->vals, (size_t)l->cap * sizeof *l->vals);
    }
    l->keys[l->n] = xstrdup(key);
    l->vals[l->n] = value;
    l->n++;
}

static void multi_add(PMulti *m, PList *item) {
    if (m->n == m->cap) {
        m->cap = m->cap ? m->cap * 2 : 4;
        m->items = xrealloc(m->items, (size_t)m->cap * sizeof *m->items);
    }
    m->items[m->n++] = item;
}

/* The multi-instance under key, created (and put) when missing or of another type. */
static PMulti *list_multi(PList *l, const char *key) {
    PData *d = list_get(l, key);
    if (d && d->type == T_MULTI) return (PMulti *)d;
    d = (PData *)multi_new();
    list_put(l, key, d);
    return (PMulti *)d;
}

static void data_free(PData *d) {
    int i;
    if (!d) return;
    switch (d->type) {
        case T_LIST: {
            PList *l = (PList *)d;
            for (i = 0; i < l->n; ++i) {
                free(l->keys[i]);
                data_free(l->vals[i]);
            }
            free(l->keys);
            free(l->vals);
            break;
        }
        case T_MULTI: {
            PMulti *m = (PMulti *)d;
            for (i = 0; i < m->n; ++i) data_free((PData *)m->items[i]);
            free(m->items);
            break;
        }
        default:
            break;
    }
    d->type = 0;
    free(d);
}

/* A deep copy (used by the memories to hand out what they keep). */
static PData *data_clone(const PData *d) {
    int i;
    if (!d) return NULL;
    switch (d->type) {
        case T_RECT: {
            const PRect *r = (const PRect *)d;
            return (PData *)rect_new(r->x, r->y, r->w, r->h, r->score, r->angle);
        }
        case T_AGE_GENDER: {
            const PAgeGender *a = (const PAgeGender *)d;
            return (PData *)age_gender_new(a->age, a->male, a->female);
        }
        case T_TRACK:
            return (PData *)track_new(((const PTrack *)d)->serial);
        case T_LIST: {
            const PList *l = (const PList *)d;
            PList *c = list_new();
            for (i = 0; i < l->n; ++i) list_put(c, l->keys[i], data_clone(l->vals[i]));
            return (PData *)c;
        }
        case T_MULTI: {
            const PMulti *m = (const PMulti *)d;
            PMulti *c = multi_new();
            for (i = 0; i < m->n; ++i) multi_add(c, (PList *)data_clone((const PData *)m->items[i]));
            return (PData *)c;
        }
        default:
            return NULL;
    }
}

static PData *as_data(jlong ptr) { return (PData *)(intptr_t)ptr; }
static jlong as_handle(const void *p) { return (jlong)(intptr_t)p; }

/* ---------------------------------------------------------------- frame */

typedef struct {
    int w, h;
    uint32_t *px;   /* ARGB, row-major */
    uint8_t *skin;  /* 1 where the pixel passes the skin rule */
} Frame;

static int clampi(int v, int lo, int hi) { return v < lo ? lo : (v > hi ? hi : v); }
static double clampd(double v, double lo, double hi) { return v < lo ? lo : (v > hi ? hi : v); }

static void ycbcr(uint32_t p, double *y, double *cb, double *cr) {
    double r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
    *y = 0.299 * r + 0.587 * g + 0.114 * b;
    *cb = 128.0 - 0.168736 * r - 0.331264 * g + 0.5 * b;
    *cr = 128.0 + 0.5 * r - 0.418688 * g - 0.081312 * b;
}

static int is_skin(uint32_t p) {
    int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
    int mn = g < b ? g : b;
    double y, cb, cr;
    if ((p >> 24) < 128) return 0;
    if (r <= g || r <= b || r - mn <= 15) return 0;
    ycbcr(p, &y, &cb, &cr);
    return y > 40.0 && cb >= 77.0 && cb <= 127.0 && cr >= 133.0 && cr <= 173.0;
}

/* Reads the bitmap through its Java methods. Returns 0 (with a Java exception pending, or for an
 * empty bitmap) when there is nothing to read. */
static int frame_read(JNIEnv *env, jobject bitmap, Frame *f) {
    jclass cls;
    jmethodID getWidth, getHeight, getPixels;
    jintArray arr;
    long n, i;
    memset(f, 0, sizeof *f);
    if (!bitmap) return 0;
    cls = (*env)->GetObjectClass(env, bitmap);
    getWidth = (*env)->GetMethodID(env, cls, "getWidth", "()I");
    getHeight = (*env)->GetMethodID(env, cls, "getHeight", "()I");
    getPixels = (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V");
    (*env)->DeleteLocalRef(env, cls);
    if (!getWidth || !getHeight || !getPixels) return 0;
    f->w = (*env)->CallIntMethod(env, bitmap, getWidth);
    if ((*env)->ExceptionCheck(env)) return 0;
    f->h = (*env)->CallIntMethod(env, bitmap, getHeight);
    if ((*env)->ExceptionCheck(env)) return 0;
    if (f->w <= 0 || f->h <= 0) return 0;
    n = (long)f->w * f->h;
    arr = (*env)->NewIntArray(env, (jsize)n);
    if (!arr) return 0;
    (*env)->CallVoidMethod(env, bitmap, getPixels, arr, 0, f->w, 0, 0, f->w, f->h);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->DeleteLocalRef(env, arr);
        return 0;
    }
    f->px = xcalloc((size_t)n, sizeof *f->px);
    (*env)->GetIntArrayRegion(env, arr, 0, (jsize)n, (jint *)f->px);
    (*env)->DeleteLocalRef(env, arr);
    f->skin = xcalloc((size_t)n, 1);
    for (i = 0; i < n; ++i) f->skin[i] = (uint8_t)is_skin(f->px[i]);
    return 1;
}

static void frame_free(Frame *f) {
    free(f->px);
    free(f->skin);
    memset(f, 0, sizeof *f);
}

/* ---------------------------------------------------------------- nodes */

enum { N_PCN = 1, N_AGE, N_TRACKER, N_MEMORY, N_PIPELINE };
#define NODE_MAGIC 0x70657069 /* tells node handles apart from anything else */

typedef struct Node Node;
struct Node {
    int magic, kind, refs;
    /* Runs over the whole result of a frame. */
    void (*run)(Node *self, const Frame *f, PList *result);
    /* Per-instance estimate (NULL when the node has none): a new value to be put under outKey. */
    PData *(*estimate)(Node *self, const Frame *f, const PList *instance);
    const char *outKey;
    void (*destroy)(Node *self);
};

static Node *as_node(jlong ptr) {
    Node *n = (Node *)(intptr_t)ptr;
    return (n && n->magic == NODE_MAGIC) ? n : NULL;
}

static void node_retain(Node *n) { if (n) n->refs++; }

static void node_release(Node *n) {
    if (!n) return;
    if (--n->refs > 0) return;
    if (n->destroy) n->destroy(n);
    n->magic = 0;
    free(n);
}

/* Runs a node's per-instance estimate over every instance of a category. */
static void run_estimate_all(Node *self, const Frame *f, PList *result, const char *category) {
    PMulti *m = list_multi(result, category);
    int i;
    for (i = 0; i < m->n; ++i) {
        PData *v = self->estimate(self, f, m->items[i]);
        if (v) list_put(m->items[i], self->outKey, v);
    }
}

/* ------------------------------------------------ PCNEngine: skin-region face detection */

typedef struct { int numThreads, inputWidth, inputHeight, minFace; float scale; } PcnEngine;
typedef struct { Node base; PcnEngine *engine; } PcnNode;

typedef struct { int x, y, w, h; float score; } Face;

static int face_cmp(const void *a, const void *b) {
    const Face *p = a, *q = b;
    if (p->x != q->x) return p->x < q->x ? -1 : 1;
    if (p->y != q->y) return p->y < q->y ? -1 : 1;
    return 0;
}

#define MAX_FACES 64

static int detect_faces(const Frame *f, int minFace, Face *out, int maxOut) {
    int cell = minFace >= 24 ? 4 : (minFace >= 12 ? 2 : 1);
    int gw = (f->w + cell - 1) / cell, gh = (f->h + cell - 1) / cell;
    long ng = (long)gw * gh, i;
    uint8_t *cs = xcalloc((size_t)ng, 1);
    int *label = xcalloc((size_t)ng, sizeof *label);
    int *ext = xcalloc((size_t)ng, sizeof *ext);
    long *stack = xcalloc((size_t)ng, sizeof *stack);
    int gx, gy, x, y, nlab = 0, nout = 0, l;
    int *bx0, *by0, *bx1, *by1;

    /* cells: skin when at least half of their pixels are */
    for (gy = 0; gy < gh; ++gy) {
        for (gx = 0; gx < gw; ++gx) {
            int cnt = 0, tot = 0;
            for (y = gy * cell; y < gy * cell + cell && y < f->h; ++y)
                for (x = gx * cell; x < gx * cell + cell && x < f->w; ++x) {
                    cnt += f->skin[(long)y * f->w + x];
                    tot++;
                }
            cs[(long)gy * gw + gx] = (uint8_t)(2 * cnt >= tot && cnt > 0);
        }
    }

    /* 8-connected components of skin cells (labels from 1) */
    for (i = 0; i < ng; ++i) {
        long sp = 0;
        if (!cs[i] || label[i]) continue;
        ++nlab;
        label[i] = nlab;
        stack[sp++] = i;
        while (sp > 0) {
            long c = stack[--sp];
            int cx = (int)(c % gw), cy = (int)(c / gw), dx, dy;
            for (dy = -1; dy <= 1; ++dy)
                for (dx = -1; dx <= 1; ++dx) {
                    int nx = cx + dx, ny = cy + dy;
                    long k;
                    if (nx < 0 || ny < 0 || nx >= gw || ny >= gh) continue;
                    k = (long)ny * gw + nx;
                    if (cs[k] && !label[k]) {
                        label[k] = nlab;
                        stack[sp++] = k;
                    }
                }
        }
    }

    /* edge cells that missed the half-skin mark join a neighbouring component, so that the boxes
     * below reach the outermost skin pixels */
    for (i = 0; i < ng; ++i) {
        int cx = (int)(i % gw), cy = (int)(i / gw), dx, dy;
        if (label[i]) continue;
        for (dy = -1; dy <= 1 && !ext[i]; ++dy)
            for (dx = -1; dx <= 1 && !ext[i]; ++dx) {
                int nx = cx + dx, ny = cy + dy;
                if (nx < 0 || ny < 0 || nx >= gw || ny >= gh) continue;
                ext[i] = label[(long)ny * gw + nx];
            }
    }
    for (i = 0; i < ng; ++i) if (!label[i]) label[i] = ext[i];

    /* exact pixel boxes of each component's skin pixels */
    bx0 = xcalloc((size_t)nlab + 1, sizeof *bx0);
    by0 = xcalloc((size_t)nlab + 1, sizeof *by0);
    bx1 = xcalloc((size_t)nlab + 1, sizeof *bx1);
    by1 = xcalloc((size_t)nlab + 1, sizeof *by1);
    for (l = 1; l <= nlab; ++l) { bx0[l] = f->w; by0[l] = f->h; bx1[l] = -1; by1[l] = -1; }
    for (y = 0; y < f->h; ++y) {
        const uint8_t *srow = f->skin + (long)y * f->w;
        const int *lrow = label + (long)(y / cell) * gw;
        for (x = 0; x < f->w; ++x) {
            if (!srow[x] || !(l = lrow[x / cell])) continue;
            if (x < bx0[l]) bx0[l] = x;
            if (x > bx1[l]) bx1[l] = x;
            if (y < by0[l]) by0[l] = y;
            if (y > by1[l]) by1[l] = y;
        }
    }

    for (l = 1; l <= nlab && nout < maxOut; ++l) {
        int bw, bh;
        long count = 0;
        double aspect, fill;
        if (bx1[l] < 0) continue;
        bw = bx1[l] - bx0[l] + 1;
        bh = by1[l] - by0[l] + 1;
        /* a head with its neck (or more) below: keep the top part */
        if (bh > 1.4 * bw) bh = (int)lround(1.3 * bw);
        if (bw < minFace || bh < minFace) continue;
        aspect = (double)bw / bh;
        if (aspect < 0.5 || aspect > 1.6) continue;
        for (y = by0[l]; y < by0[l] + bh; ++y) {
            const uint8_t *srow = f->skin + (long)y * f->w;
            const int *lrow = label + (long)(y / cell) * gw;
            for (x = bx0[l]; x < bx0[l] + bw; ++x)
                if (srow[x] && lrow[x / cell] == l) count++;
        }
        fill = (double)count / ((double)bw * bh);
        if (fill < 0.4) continue;
        out[nout].x = bx0[l];
        out[nout].y = by0[l];
        out[nout].w = bw;
        out[nout].h = bh;
        out[nout].score = (float)fill;
        nout++;
    }
    qsort(out, (size_t)nout, sizeof *out, face_cmp);

    free(bx0); free(by0); free(bx1); free(by1);
    free(cs); free(label); free(ext); free(stack);
    return nout;
}

static void pcn_run(Node *self, const Frame *f, PList *result) {
    PcnNode *n = (PcnNode *)self;
    PMulti *m = list_multi(result, "instances");
    Face faces[MAX_FACES];
    int k, count;
    if (!f->px) return;
    count = detect_faces(f, n->engine->minFace, faces, MAX_FACES);
    for (k = 0; k < count; ++k) {
        PList *inst = list_new();
        list_put(inst, "face",
                 (PData *)rect_new(faces[k].x, faces[k].y, faces[k].w, faces[k].h, faces[k].score, 0.0f));
        multi_add(m, inst);
    }
}

/* ------------------------------------------------ AGEEngine: age and gender from face pixels */

typedef struct { int numThreads; } AgeEngine;
typedef struct { Node base; AgeEngine *engine; } AgeNode;

static PData *age_estimate(Node *self, const Frame *f, const PList *instance) {
    const PRect *r = (const PRect *)list_get(instance, "face");
    int x0, x1, y0, y1, x, y;
    double sum = 0, sum2 = 0, skinY = 0, skinCr = 0, allCr = 0, n = 0, ns = 0;
    double sd, meanY, meanCr, age, male;
    (void)self;
    if (!r || r->type != T_RECT || !f->px || r->w <= 0 || r->h <= 0) return NULL;
    x0 = clampi(r->x + (int)(0.2 * r->w), 0, f->w - 1);
    x1 = clampi(r->x + (int)ceil(0.8 * r->w), x0 + 1, f->w);
    y0 = clampi(r->y + (int)(0.2 * r->h), 0, f->h - 1);
    y1 = clampi(r->y + (int)ceil(0.8 * r->h), y0 + 1, f->h);
    for (y = y0; y < y1; ++y) {
        for (x = x0; x < x1; ++x) {
            long i = (long)y * f->w + x;
            double Y, cb, cr;
            ycbcr(f->px[i], &Y, &cb, &cr);
            sum += Y;
            sum2 += Y * Y;
            allCr += cr;
            n += 1;
            if (f->skin[i]) {
                skinY += Y;
                skinCr += cr;
                ns += 1;
            }
        }
    }
    if (n <= 0) return NULL;
    sd = sqrt(fmax(0.0, sum2 / n - (sum / n) * (sum / n)));
    meanY = ns > 0 ? skinY / ns : sum / n;
    meanCr = ns > 0 ? skinCr / ns : allCr / n;
    age = 10.0 + 60.0 * (0.6 * clampd(sd / 40.0, 0, 1) + 0.4 * clampd((210.0 - meanY) / 150.0, 0, 1));
    male = 1.0 / (1.0 + exp(-(meanCr - 155.0) / 5.0));
    return (PData *)age_gender_new((float)age, (float)male, (float)(1.0 - male));
}

static void age_run(Node *self, const Frame *f, PList *result) {
    run_estimate_all(self, f, result, "instances");
}

/* ------------------------------------------------ IoUTracker */

typedef struct { int x, y, w, h; jlong serial; } TrackEntry;
typedef struct {
    Node base;
    char *name;
    float thresh;
    jlong nextSerial;
    TrackEntry *tracks;
    int ntracks;
} TrackerNode;

static double iou(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
    double ix0 = ax > bx ? ax : bx, iy0 = ay > by ? ay : by;
    double ix1 = (ax + aw < bx + bw) ? ax + aw : bx + bw;
    double iy1 = (ay + ah < by + bh) ? ay + ah : by + bh;
    double inter, uni;
    if (ix1 <= ix0 || iy1 <= iy0) return 0.0;
    inter = (ix1 - ix0) * (iy1 - iy0);
    uni = (double)aw * ah + (double)bw * bh - inter;
    return uni > 0 ? inter / uni : 0.0;
}

static void tracker_run(Node *self, const Frame *f, PList *result) {
    TrackerNode *t = (TrackerNode *)self;
    PMulti *m = list_multi(result, "instances");
    int nd = m->n, i, j;
    const PRect **dets = xcalloc((size_t)nd, sizeof *dets);
    int *assigned = xcalloc((size_t)nd, sizeof *assigned);     /* track index + 1, 0 = none */
    uint8_t *used = xcalloc((size_t)t->ntracks, 1);
    TrackEntry *next = xcalloc((size_t)nd, sizeof *next);
    int nnext = 0;
    (void)f;

    for (i = 0; i < nd; ++i) {
        const PData *d = list_get(m->items[i], t->name);
        dets[i] = (d && d->type == T_RECT) ? (const PRect *)d : NULL;
    }
    /* greedy: the best remaining pair first, while it reaches the threshold */
    for (;;) {
        double best = -1;
        int bi = -1, bj = -1;
        for (i = 0; i < nd; ++i) {
            if (!dets[i] || assigned[i]) continue;
            for (j = 0; j < t->ntracks; ++j) {
                double v;
                if (used[j]) continue;
                v = iou(dets[i]->x, dets[i]->y, dets[i]->w, dets[i]->h,
                        t->tracks[j].x, t->tracks[j].y, t->tracks[j].w, t->tracks[j].h);
                if (v > best) { best = v; bi = i; bj = j; }
            }
        }
        if (bi < 0 || best < t->thresh || best <= 0.0) break;
        assigned[bi] = bj + 1;
        used[bj] = 1;
    }
    for (i = 0; i < nd; ++i) {
        jlong serial;
        if (!dets[i]) continue;
        serial = assigned[i] ? t->tracks[assigned[i] - 1].serial : t->nextSerial++;
        next[nnext].x = dets[i]->x;
        next[nnext].y = dets[i]->y;
        next[nnext].w = dets[i]->w;
        next[nnext].h = dets[i]->h;
        next[nnext].serial = serial;
        nnext++;
        list_put(m->items[i], "track", (PData *)track_new(serial));
    }
    free(t->tracks);
    t->tracks = next;
    t->ntracks = nnext;
    free(dets);
    free(assigned);
    free(used);
}

static void tracker_destroy(Node *self) {
    TrackerNode *t = (TrackerNode *)self;
    free(t->name);
    free(t->tracks);
}

/* ------------------------------------------------ Memory / TimeLimitedMemory */

typedef struct { jlong serial; PData *value; double storedMs; } MemEntry;
typedef struct {
    Node base;
    Node *inner;
    char *key, *mem, *category;
    int timeLimitMs; /* <= 0: no limit */
    MemEntry *entries;
    int nentries;
} MemoryNode;

static double now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000.0 + ts.tv_nsec / 1e6;
}

static void memory_run(Node *self, const Frame *f, PList *result) {
    MemoryNode *mn = (MemoryNode *)self;
    PMulti *m;
    MemEntry *next;
    int nnext = 0, i, j;
    double now = now_ms();
    if (!mn->inner) return;
    if (!mn->inner->estimate) {
        /* a wrapped node without per-instance estimates just runs as it is */
        mn->inner->run(mn->inner, f, result);
        return;
    }
    m = list_multi(result, mn->category);
    next = xcalloc((size_t)m->n, sizeof *next);
    for (i = 0; i < m->n; ++i) {
        PList *inst = m->items[i];
        const PData *k = list_get(inst, mn->key);
        PData *value = NULL;
        jlong serial;
        if (!k || k->type != T_TRACK) {
            /* nothing to remember it by: estimate afresh */
            PData *v = mn->inner->estimate(mn->inner, f, inst);
            if (v) list_put(inst, mn->mem, v);
            continue;
        }
        serial = ((const PTrack *)k)->serial;
        for (j = 0; j < nnext; ++j)
            if (next[j].serial == serial) { value = next[j].value; break; }
        if (!value) {
            for (j = 0; j < mn->nentries; ++j) {
                MemEntry *e = &mn->entries[j];
                if (e->value && e->serial == serial) {
                    if (mn->timeLimitMs > 0 && now - e->storedMs > mn->timeLimitMs) {
                        data_free(e->value);
                    } else {
                        next[nnext++] = *e;
                        value = e->value;
                    }
                    e->value = NULL;
                    break;
                }
            }
        }
        if (!value) {
            value = mn->inner->estimate(mn->inner, f, inst);
            if (value) {
                next[nnext].serial = serial;
                next[nnext].value = value;
                next[nnext].storedMs = now;
                nnext++;
            }
        }
        if (value) list_put(inst, mn->mem, data_clone(value));
    }
    /* serials not seen in this run are forgotten */
    for (j = 0; j < mn->nentries; ++j) data_free(mn->entries[j].value);
    free(mn->entries);
    mn->entries = next;
    mn->nentries = nnext;
}

static void memory_destroy(Node *self) {
    MemoryNode *mn = (MemoryNode *)self;
    int j;
    for (j = 0; j < mn->nentries; ++j) data_free(mn->entries[j].value);
    free(mn->entries);
    free(mn->key);
    free(mn->mem);
    free(mn->category);
    node_release(mn->inner);
}

/* ------------------------------------------------ pipeline */

typedef struct { Node base; Node **nodes; int n, cap; } Pipeline;

static void pipeline_destroy(Node *self) {
    Pipeline *p = (Pipeline *)self;
    int i;
    for (i = 0; i < p->n; ++i) node_release(p->nodes[i]);
    free(p->nodes);
}

/* ---------------------------------------------------------------- JNI helpers */

static char *jstring_dup(JNIEnv *env, jstring s, const char *fallback) {
    const char *c;
    char *r;
    if (!s) return xstrdup(fallback);
    c = (*env)->GetStringUTFChars(env, s, NULL);
    if (!c) return xstrdup(fallback);
    r = xstrdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static void node_init(Node *n, int kind) {
    n->magic = NODE_MAGIC;
    n->kind = kind;
    n->refs = 0;
}

static jlong create_memory(JNIEnv *env, jlong inner, jint timeMs, jstring key, jstring mem,
                           jstring category) {
    MemoryNode *mn = xcalloc(1, sizeof *mn);
    node_init(&mn->base, N_MEMORY);
    mn->base.run = memory_run;
    mn->base.destroy = memory_destroy;
    mn->inner = as_node(inner);
    node_retain(mn->inner);
    mn->key = jstring_dup(env, key, "track");
    mn->mem = jstring_dup(env, mem, "age-gender");
    mn->category = jstring_dup(env, category, "instances");
    mn->timeLimitMs = timeMs;
    return as_handle(mn);
}

/* ---------------------------------------------------------------- JNI: Pepiline */

JNIEXPORT jlong JNICALL
Java_jp_co_telvezo_aicfm_pepi_Pepiline_nativeCreate(JNIEnv *env, jclass cls) {
    Pipeline *p = xcalloc(1, sizeof *p);
    (void)env; (void)cls;
    node_init(&p->base, N_PIPELINE);
    p->base.destroy = pipeline_destroy;
    p->base.refs = 1;
    return as_handle(p);
}

JNIEXPORT void JNICALL
Java_jp_co_telvezo_aicfm_pepi_Pepiline_nativeAdd(JNIEnv *env, jclass cls, jlong ptr, jlong nodePtr) {
    Node *pn = as_node(ptr), *n = as_node(nodePtr);
    Pipeline *p;
    (void)env; (void)cls;
    if (!pn || pn->kind != N_PIPELINE || !n || n == pn) return;
    p = (Pipeline *)pn;
    if (p->n == p->cap) {
        p->cap = p->cap ? p->cap * 2 : 4;
        p->nodes = xrealloc(p->nodes, (size_t)p->cap * sizeof *p->nodes);
    }
    node_retain(n);
    p->nodes[p->n++] = n;
}

JNIEXPORT jlong JNICALL
Java_jp_co_telvezo_aicfm_pepi_Pepiline_nativeRun(JNIEnv *env, jclass cls, jlong ptr, jobject bitmap) {
    Node *pn = as_node(ptr);
    PList *result;
    Frame f;
    int i;
    (void)cls;
    if (!pn || pn->kind != N_PIPELINE) return 0;
    if (!frame_read(env, bitmap, &f) && (*env)->ExceptionCheck(env)) {
        frame_free(&f);
        return 0;
    }
    result = list_new();
    list_multi(result, "instances");
    if (f.px) {
        Pipeline *p = (Pipeline *)pn;
        for (i = 0; i < p->n; ++i)
            if (p->nodes[i]->run) p->nodes[i]->run(p->nodes[i], &f, result);
    }
    frame_free(&f);
    return as_handle(result);
}

JNIEXPORT void JNICALL
Java_jp_co_telvezo_aicfm_pepi_Pepiline_nativeDestroy(JNIEnv *env, jclass cls, jlong ptr) {
    Node *pn = as_node(ptr);
    (void)env; (void)cls;
    if (pn && pn->kind == N_PIPELINE) node_release(pn);
}

/* ---------------------------------------------------------------- JNI: data */

JNIEXPORT jint JNICALL
Java_jp_co_telvezo_aicfm_pepi_PepiData_nativeType(JNIEnv *env, jclass cls, jlong ptr) {
    PData *d = as_data(ptr);
    (void)env; (void)cls;
    return d ? d->type : 0;
}

JNIEXPORT jint JNICALL
Java_jp_co_telvezo_aicfm_pepi_data_PepiDataList_nativeLength(JNIEnv *env, jclass cls, jlong ptr) {
    PData *d = as_data(ptr);
    (void)env; (void)cls;
    return (d && d->type == T_LIST) ? ((PList *)d)->n : 0;
}

JNIEXPORT jstring JNICALL
Java_jp_co_telvezo_aicfm_pepi_data_PepiDataList_nativeGetKey(JNIEnv *env, jclass cls, jlong ptr, jint index) {
    PData *d = as_data(ptr);
    (void)cls;
    if (!d || d->type != T_LIST || index < 0 || index >= ((PList *)d)->n) return NULL;
    return (*env)->NewStringUTF(env, ((PList *)d)->keys[index]);
}

JNIEXPORT jlong JNICALL
Java_jp_co_telvezo_aicfm_pepi_data_PepiDataList_nativeGetValue(JNIEnv *env, jclass cls, jlong ptr, jint index) {
    PData *d = as_data(ptr);
    (void)env; (void)cls;
    if (!d || d->type != T_LIST || index < 0 || index >= ((PList *)d)->n) return 0;
    return as_handle(((PList *)d)->vals[index]);
}

JNIEXPORT void JNICALL
Java_jp_co_telvezo_aicfm_pepi_data_PepiDataList_nativeDestroy(JNIEnv *env, jclass cls, jlong ptr) {
    (void)env; (void)cls;
    data_free(as_data(ptr));
}

JNIEXPORT jint JNICALL
Java_jp_co_telvezo_aicfm_pepi_data_MultiInstance_nativeLength(JNIEnv *env, jclass cls, jlong ptr) {
    PData *d = as_data(ptr);
    (void)env; (void)cls;
    return (d && d->type == T_MULTI) ? ((PMulti *)d)->n : 0;
}

JNIEXPORT jlong JNICALL
Java_jp_co_telvezo_aicfm_pepi_data_MultiInstance_nativeGetInstance(JNIEnv *env, jclass cls, jlong ptr, jint index) {
    PData *d = as_data(ptr);
    (void)env; (void)cls;
    if (!d || d->type != T_MULTI || index < 0 || index >= ((PMulti *)d)->n) return 0;
    return as_handle(((PMulti *)d)->items[index]);
}

static const PRect *rect_of(jlong ptr) {
    PData *d = as_data(ptr);
    return (d && d->type == T_RECT) ? (const PRect *)d : NULL;
}

JNIEXPORT jint JNICALL
Java_jp_co_telvezo_aicfm_pepi_data_Rect_nativeX(JNIEnv *env, jobject self, jlong ptr) {
    const PRect *r = rect_of(ptr);
    (void)env; (void)self;
    return r ? r->x : 0;
}

JNIEXPORT jint JNICALL
Java_jp_co_telvezo_aicfm_pepi_data_Rect_nativeY(JNIEnv *env, jobject self, jlong ptr) {
    const PRect *r = rect_of(ptr);
    (void)env; (void)self;
    return r ? r->y : 0;
}

JNIEXPORT jint JNICALL
Java_jp_co_telvezo_aicfm_pepi_data_Rect_nativeW(JNIEnv *env, jobject self, jlong ptr) {
    const PRect *r = rect_of(ptr);
    (void)env; (void)self;
    return r ? r->w : 0;
}

JNIEXPORT jint JNICALL
Java_jp_co_telvezo_aicfm_pepi_data_Rect_nativeH(JNIEnv *env, jobject self, jlong ptr) {
    const PRect *r = rect_of(ptr);
    (void)env; (void)self;
    return r ? r->h : 0;
}

JNIEXPORT jfloat JNICALL
Java_jp_co_telvezo_aicfm_pepi_data_Rect_nativeScore(JNIEnv *env, jobject self, jlong ptr) {
    const PRect *r = rect_of(ptr);
    (void)env; (void)self;
    return r ? r->score : 0.0f;
}

JNIEXPORT jfloat JNICALL
Java_jp_co_telvezo_aicfm_pepi_data_Rect_nativeAngle(JNIEnv *env, jobject self, jlong ptr) {
    const PRect *r = rect_of(ptr);
    (void)env; (void)self;
    return r ? r->angle : 0.0f;
}

static const PAgeGender *age_gender_of(jlong ptr) {
    PData *d = as_data(ptr);
    return (d && d->type == T_AGE_GENDER) ? (const PAgeGender *)d : NULL;
}

JNIEXPORT jfloat JNICALL
Java_jp_co_telvezo_aicfm_pepi_data_AgeGender_nativeAge(JNIEnv *env, jobject self, jlong ptr) {
    const PAgeGender *a = age_gender_of(ptr);
    (void)env; (void)self;
    return a ? a->age : 0.0f;
}

JNIEXPORT jfloat JNICALL
Java_jp_co_telvezo_aicfm_pepi_data_AgeGender_nativeMaleScore(JNIEnv *env, jobject self, jlong ptr) {
    const PAgeGender *a = age_gender_of(ptr);
    (void)env; (void)self;
    return a ? a->male : 0.0f;
}

JNIEXPORT jfloat JNICALL
Java_jp_co_telvezo_aicfm_pepi_data_AgeGender_nativeFemaleScore(JNIEnv *env, jobject self, jlong ptr) {
    const PAgeGender *a = age_gender_of(ptr);
    (void)env; (void)self;
    return a ? a->female : 0.0f;
}

JNIEXPORT jlong JNICALL
Java_jp_co_telvezo_aicfm_pepi_data_Track_nativeSerial(JNIEnv *env, jobject self, jlong ptr) {
    PData *d = as_data(ptr);
    (void)env; (void)self;
    return (d && d->type == T_TRACK) ? ((PTrack *)d)->serial : 0;
}

/* ---------------------------------------------------------------- JNI: nodes */

JNIEXPORT jlong JNICALL
Java_jp_co_telvezo_aicfm_pepi_node_PCNEngine_nativeCreateEngine(JNIEnv *env, jclass cls, jobject assets,
                                                                jint inputWidth, jint inputHeight,
                                                                jobject opt) {
    PcnEngine *e = xcalloc(1, sizeof *e);
    (void)cls; (void)assets;
    e->inputWidth = inputWidth;
    e->inputHeight = inputHeight;
    e->minFace = 28;
    e->scale = 1.414f;
    if (opt) {
        jclass oc = (*env)->GetObjectClass(env, opt);
        jfieldID fMin = (*env)->GetFieldID(env, oc, "minFace", "I");
        if (fMin) e->minFace = (*env)->GetIntField(env, opt, fMin);
        else (*env)->ExceptionClear(env);
        {
            jfieldID fScale = (*env)->GetFieldID(env, oc, "scale", "F");
            if (fScale) e->scale = (*env)->GetFloatField(env, opt, fScale);
            else (*env)->ExceptionClear(env);
        }
        (*env)->DeleteLocalRef(env, oc);
    }
    if (e->minFace < 1) e->minFace = 1;
    return as_handle(e);
}

JNIEXPORT void JNICALL
Java_jp_co_telvezo_aicfm_pepi_node_PCNEngine_nativeSetNumThreads(JNIEnv *env, jclass cls, jlong ptr,
                                                                 jint numThreads) {
    PcnEngine *e = (PcnEngine *)(intptr_t)ptr;
    (void)env; (void)cls;
    if (e) e->numThreads = numThreads; /* any value, -1 included; the stand-in runs on the caller's thread */
}

JNIEXPORT jlong JNICALL
Java_jp_co_telvezo_aicfm_pepi_node_PCNEngine_nativeCreateInstance(JNIEnv *env, jclass cls, jlong ptr) {
    PcnNode *n;
    (void)env; (void)cls;
    if (!ptr) return 0;
    n = xcalloc(1, sizeof *n);
    node_init(&n->base, N_PCN);
    n->base.run = pcn_run;
    n->engine = (PcnEngine *)(intptr_t)ptr;
    return as_handle(n);
}

JNIEXPORT jlong JNICALL
Java_jp_co_telvezo_aicfm_pepi_node_AGEEngine_nativeCreateEngine(JNIEnv *env, jclass cls, jobject assets,
                                                                jint numThreads) {
    AgeEngine *e = xcalloc(1, sizeof *e);
    (void)env; (void)cls; (void)assets;
    e->numThreads = numThreads;
    return as_handle(e);
}

JNIEXPORT void JNICALL
Java_jp_co_telvezo_aicfm_pepi_node_AGEEngine_nativeSetNumThreads(JNIEnv *env, jclass cls, jlong ptr,
                                                                 jint numThreads) {
    AgeEngine *e = (AgeEngine *)(intptr_t)ptr;
    (void)env; (void)cls;
    if (e) e->numThreads = numThreads;
}

JNIEXPORT jlong JNICALL
Java_jp_co_telvezo_aicfm_pepi_node_AGEEngine_nativeCreateInstance(JNIEnv *env, jclass cls, jlong ptr) {
    AgeNode *n;
    (void)env; (void)cls;
    if (!ptr) return 0;
    n = xcalloc(1, sizeof *n);
    node_init(&n->base, N_AGE);
    n->base.run = age_run;
    n->base.estimate = age_estimate;
    n->base.outKey = "age-gender";
    n->engine = (AgeEngine *)(intptr_t)ptr;
    return as_handle(n);
}

JNIEXPORT jlong JNICALL
Java_jp_co_telvezo_aicfm_pepi_node_IoUTracker_nativeCreateTracker(JNIEnv *env, jclass cls, jstring outputName,
                                                                  jfloat iouThresh) {
    TrackerNode *t = xcalloc(1, sizeof *t);
    (void)cls;
    node_init(&t->base, N_TRACKER);
    t->base.run = tracker_run;
    t->base.destroy = tracker_destroy;
    t->name = jstring_dup(env, outputName, "face");
    t->thresh = iouThresh;
    t->nextSerial = 1;
    return as_handle(t);
}

JNIEXPORT jlong JNICALL
Java_jp_co_telvezo_aicfm_pepi_node_Memory_nativeCreateMemory(JNIEnv *env, jclass cls, jlong nodePtr,
                                                             jstring key, jstring mem, jstring category) {
    (void)cls;
    return create_memory(env, nodePtr, 0, key, mem, category);
}

JNIEXPORT jlong JNICALL
Java_jp_co_telvezo_aicfm_pepi_node_TimeLimitedMemory_nativeCreateMemory(JNIEnv *env, jclass cls, jlong nodePtr,
                                                                        jint time, jstring key, jstring mem,
                                                                        jstring category) {
    (void)cls;
    return create_memory(env, nodePtr, time, key, mem, category);
}
