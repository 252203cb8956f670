/*
 * color-lib STAND-IN. This is not the real colour & flicker engine; it only computes what simple
 * published formulas give from the input and leaves everything else at 0.
 *
 * Colour (ColorSpace, raw = mW/m^2/nm at rawStart + i nm, 1 nm steps):
 *   computed: bigX/Y/Z (683 * sum(raw * CMF) / 1000, CIE 1931 2 deg CMFs from the multi-lobe Gaussian
 *   fit of Wyman, Sloan & Shirley 2013, so bigY = lux), smallX/Y, u/v (CIE 1976 u', v'), lux,
 *   footCandle (lux / 10.764), cct (McCamy 1992), lambdaP, lambdaPValue, umraw
 *   (raw * nm * 0.008359347 / 1000, umol/m^2/s/nm), pfd, ppfd, pfd_uv/b/g/r/fr (trapezoid sums of
 *   umraw), pfd_bg (B/G), pfd_rfr (R/FR).
 *   left at 0: everything needing sample data sets or other observers: CRI/R1-R15, CQS, GAI, TLCI,
 *   TM-30 (Rf, Rg, colour-vector rows, written as fresh zero rows), CES99, 10 deg values, deltaUV,
 *   deltaX/Y/U/V, lambdaD, purity, luxSP, melanopic & other alpha-opic values, gallilux.
 * Flicker (FlickerSpace, timeSeries x = s, y = V):
 *   computed: min, max, avg, dc (= avg), diffMaxMin, iesPct, iesIndex, rmsPct, freqSeries
 *   (single-sided DFT amplitude, bins 0..N/2) and frequency (strongest non-zero bin).
 *   left at 0: rmsDb, JEITA, VESA, contrast, contrastDb, svm, acdc.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

/* CIE 1931 CMF fit (Wyman, Sloan, Shirley 2013): piecewise Gaussian lobes */
static double lobe(double w, double mu, double invLo, double invHi)
{
    double t = (w - mu) * (w < mu ? invLo : invHi);
    return exp(-0.5 * t * t);
}
static double xbar(double w)
{
    return 1.056 * lobe(w, 599.8, 0.0264, 0.0323) + 0.362 * lobe(w, 442.0, 0.0624, 0.0374)
         - 0.065 * lobe(w, 501.1, 0.0490, 0.0382);
}
static double ybar(double w) { return 0.821 * lobe(w, 568.8, 0.0213, 0.0247) + 0.286 * lobe(w, 530.9, 0.0613, 0.0322); }
static double zbar(double w) { return 1.217 * lobe(w, 437.0, 0.0845, 0.0278) + 0.681 * lobe(w, 459.0, 0.0385, 0.0725); }

static float getF(JNIEnv *env, jobject o, const char *name)
{
    return (*env)->GetFloatField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "F"));
}
static void setF(JNIEnv *env, jobject o, const char *name, double v)
{
    (*env)->SetFloatField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "F"), (jfloat)v);
}
static jobject getO(JNIEnv *env, jobject o, const char *name, const char *sig)
{
    return (*env)->GetObjectField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, sig));
}
static double ratio(double a, double b) { return b != 0 ? a / b : 0; }

/* copies raw (clipped to the array length) into a malloc'd buffer; returns the count */
static int readRaw(JNIEnv *env, jobject cs, float **raw)
{
    jfloatArray a = (jfloatArray)getO(env, cs, "raw", "[F");
    int n = (int)getF(env, cs, "rawCount"), len = (*env)->GetArrayLength(env, a);
    if (n > len) n = len;
    if (n < 0) n = 0;
    *raw = malloc(sizeof(float) * (n ? n : 1));
    (*env)->GetFloatArrayRegion(env, a, 0, n, *raw);
    return n;
}

static double microMole(double raw, int nm) { return raw * 0.008359347 * nm; }

/* trapezoid sum of f (1 nm grid from start) over [a, b] clipped to the data */
static double band(const double *f, int n, int start, int a, int b)
{
    int lo = a > start ? a : start, hi = b < start + n - 1 ? b : start + n - 1;
    if (hi <= lo) return 0;
    double s = 0;
    for (int w = lo; w <= hi; w++) s += f[w - start];
    return s - (f[lo - start] + f[hi - start]) / 2;
}

JNIEXPORT void JNICALL
Java_com_nordatra_uspectrumx_MKModule_FileIO_ColorLib_nativeCalculateColorParams(JNIEnv *env, jclass clz, jobject cs)
{
    (void)clz;
    float *raw;
    int n = readRaw(env, cs, &raw), start = (int)getF(env, cs, "rawStart"), end = (int)getF(env, cs, "rawEnd");
    double *um = malloc(sizeof(double) * (n ? n : 1)), X = 0, Y = 0, Z = 0;
    float *umf = malloc(sizeof(float) * (n ? n : 1));
    int pk = 0;
    for (int i = 0; i < n; i++) {
        double w = start + i;
        X += raw[i] * xbar(w);
        Y += raw[i] * ybar(w);
        Z += raw[i] * zbar(w);
        um[i] = microMole(raw[i], start + i) / 1000;
        umf[i] = (float)um[i];
        if (raw[i] > raw[pk]) pk = i;
    }
    (*env)->SetFloatArrayRegion(env, (jfloatArray)getO(env, cs, "umraw", "[F"), 0, n, umf);
    X *= 683.0 / 1000; Y *= 683.0 / 1000; Z *= 683.0 / 1000;
    double s = X + Y + Z, x = ratio(X, s), y = ratio(Y, s), d = X + 15 * Y + 3 * Z;
    double m = ratio(x - 0.3320, 0.1858 - y);
    setF(env, cs, "bigX", X);
    setF(env, cs, "bigY", Y);
    setF(env, cs, "bigZ", Z);
    setF(env, cs, "smallX", x);
    setF(env, cs, "smallY", y);
    setF(env, cs, "u", ratio(4 * X, d));
    setF(env, cs, "v", ratio(9 * Y, d));
    setF(env, cs, "lux", Y);
    setF(env, cs, "footCandle", Y / 10.764);
    setF(env, cs, "cct", s > 0 ? ((449 * m + 3525) * m + 6823.3) * m + 5520.33 : 0);
    setF(env, cs, "lambdaP", n ? start + pk : 0);
    setF(env, cs, "lambdaPValue", n ? raw[pk] : 0);
    double b = band(um, n, start, 400, 500), g = band(um, n, start, 500, 600);
    double r = band(um, n, start, 600, 700), fr = band(um, n, start, 700, end);
    setF(env, cs, "pfd", band(um, n, start, start, end));
    setF(env, cs, "ppfd", band(um, n, start, 400, 700));
    setF(env, cs, "pfd_uv", band(um, n, start, start, 400));
    setF(env, cs, "pfd_b", b);
    setF(env, cs, "pfd_g", g);
    setF(env, cs, "pfd_r", r);
    setF(env, cs, "pfd_fr", fr);
    setF(env, cs, "pfd_bg", ratio(b, g));
    setF(env, cs, "pfd_rfr", ratio(r, fr));
    /* TM-30 colour-vector rows are left at 0: give each field fresh zero rows */
    const char *tm[2] = { "tm30_ref_cdicon", "tm30_tst_cdicon" };
    jclass rowCls = (*env)->FindClass(env, "[F");
    for (int k = 0; k < 2; k++) {
        jobjectArray rows = (*env)->NewObjectArray(env, 2, rowCls, NULL);
        for (int j = 0; j < 2; j++) (*env)->SetObjectArrayElement(env, rows, j, (*env)->NewFloatArray(env, 16));
        (*env)->SetObjectField(env, cs, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, cs), tm[k], "[[F"), rows);
    }
    free(raw); free(um); free(umf);
}

JNIEXPORT void JNICALL
Java_com_nordatra_uspectrumx_MKModule_FileIO_ColorLib_nativeCalculateFlickerParams(JNIEnv *env, jclass clz, jobject fs)
{
    (void)clz;
    jclass fc = (*env)->GetObjectClass(env, fs), L = (*env)->FindClass(env, "java/util/List");
    jclass P = (*env)->FindClass(env, "android/graphics/PointF");
    jmethodID size = (*env)->GetMethodID(env, L, "size", "()I"), get = (*env)->GetMethodID(env, L, "get", "(I)Ljava/lang/Object;");
    jmethodID add = (*env)->GetMethodID(env, L, "add", "(Ljava/lang/Object;)Z");
    jmethodID pNew = (*env)->GetMethodID(env, P, "<init>", "(FF)V");
    jfieldID px = (*env)->GetFieldID(env, P, "x", "F"), py = (*env)->GetFieldID(env, P, "y", "F");
    jobject ts = getO(env, fs, "timeSeries", "Ljava/util/ArrayList;");
    int n = ts ? (*env)->CallIntMethod(env, ts, size) : 0;
    int sn = (*env)->GetIntField(env, fs, (*env)->GetFieldID(env, fc, "sample_num", "I"));
    double rate = (*env)->GetIntField(env, fs, (*env)->GetFieldID(env, fc, "sample_freq", "I"));
    if (sn > 0 && sn < n) n = sn;
    double *t = malloc(sizeof(double) * (n ? n : 1)), *v = malloc(sizeof(double) * (n ? n : 1));
    double mn = 0, mx = 0, sum = 0, var = 0, above = 0;
    for (int i = 0; i < n; i++) {
        jobject p = (*env)->CallObjectMethod(env, ts, get, i);
        t[i] = (*env)->GetFloatField(env, p, px);
        v[i] = (*env)->GetFloatField(env, p, py);
        (*env)->DeleteLocalRef(env, p);
        if (!i || v[i] < mn) mn = v[i];
        if (!i || v[i] > mx) mx = v[i];
        sum += v[i];
    }
    double avg = n ? sum / n : 0;
    for (int i = 0; i < n; i++) {
        var += (v[i] - avg) * (v[i] - avg);
        if (v[i] > avg) above += v[i] - avg;
    }
    if (rate <= 0 && n > 1 && t[n - 1] > t[0]) rate = (n - 1) / (t[n - 1] - t[0]); /* no rate given: from the time axis */
    setF(env, fs, "min", mn);
    setF(env, fs, "max", mx);
    setF(env, fs, "avg", avg);
    setF(env, fs, "dc", avg);
    setF(env, fs, "diffMaxMin", mx - mn);
    setF(env, fs, "iesPct", ratio(100 * (mx - mn), mx + mn));
    setF(env, fs, "iesIndex", ratio(above, sum));
    setF(env, fs, "rmsPct", ratio(100 * sqrt(n ? var / n : 0), avg));

    /* DFT: single-sided amplitude of bins 0..n/2 */
    jclass AL = (*env)->FindClass(env, "java/util/ArrayList");
    jobject out = (*env)->NewObject(env, AL, (*env)->GetMethodID(env, AL, "<init>", "(I)V"), n / 2 + 1);
    double *c = malloc(sizeof(double) * (n ? n : 1)), *s = malloc(sizeof(double) * (n ? n : 1)), best = -1;
    int bestK = 0;
    for (int i = 0; i < n; i++) { c[i] = cos(6.283185307179586 * i / n); s[i] = sin(6.283185307179586 * i / n); }
    for (int k = 0; n && k <= n / 2; k++) {
        double re = 0, im = 0;
        for (int i = 0, j = 0; i < n; i++) {
            re += v[i] * c[j];
            im -= v[i] * s[j];
            j += k;
            if (j >= n) j -= n;
        }
        double amp = sqrt(re * re + im * im) / n * (k == 0 || 2 * k == n ? 1 : 2);
        if (k > 0 && amp > best) { best = amp; bestK = k; }
        jobject p = (*env)->NewObject(env, P, pNew, (jfloat)(k * rate / n), (jfloat)amp);
        (*env)->CallBooleanMethod(env, out, add, p);
        (*env)->DeleteLocalRef(env, p);
    }
    (*env)->SetObjectField(env, fs, (*env)->GetFieldID(env, fc, "freqSeries", "Ljava/util/ArrayList;"), out);
    setF(env, fs, "frequency", n ? bestK * rate / n : 0);
    free(t); free(v); free(c); free(s);
}

/* integral of photon flux (umol/m^2/s) of ColorLib.colorSpace over [a, b] nm, as SPMFile.xspcet_GetMicroMole */
JNIEXPORT jfloat JNICALL
Java_com_nordatra_uspectrumx_MKModule_FileIO_ColorLib_nativeGetMicroMole_1range(JNIEnv *env, jclass clz, jint a, jint b)
{
    jobject cs = (*env)->GetStaticObjectField(env, clz,
        (*env)->GetStaticFieldID(env, clz, "colorSpace", "Lcom/nordatra/uspectrumx/MKModule/FileIO/ColorLib$ColorSpace;"));
    float *raw;
    int n = readRaw(env, cs, &raw), start = (int)getF(env, cs, "rawStart");
    double *um = malloc(sizeof(double) * (n ? n : 1));
    for (int i = 0; i < n; i++) um[i] = microMole(raw[i], start + i) / 1000;
    double r = a == b ? (a >= start && a < start + n ? um[a - start] : 0) : band(um, n, start, a, b);
    free(raw); free(um);
    return (jfloat)r;
}

/* photon flux of one sample, raw * nm * 0.008359347, as SPMFile.xspect_GetMicroMole_value */
JNIEXPORT jfloat JNICALL
Java_com_nordatra_uspectrumx_MKModule_FileIO_ColorLib_nativeGetMicroMole_1value(JNIEnv *env, jclass clz, jfloat raw, jint nm)
{
    (void)env; (void)clz;
    return (jfloat)microMole(raw, nm);
}
