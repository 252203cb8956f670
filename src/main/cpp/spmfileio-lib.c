/* spmfileio-lib: reads "key<TAB>value" lines of a spectrum file into SPMFile.DataPair objects. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* Java String from n bytes of UTF-8 */
static jstring jstr(JNIEnv *env, jclass strCls, jmethodID strCtor, jstring utf8, const char *p, size_t n)
{
    jbyteArray b = (*env)->NewByteArray(env, (jsize)n);
    (*env)->SetByteArrayRegion(env, b, 0, (jsize)n, (const jbyte *)p);
    jstring s = (jstring)(*env)->NewObject(env, strCls, strCtor, b, utf8);
    (*env)->DeleteLocalRef(env, b);
    return s;
}

/* trim spaces and CR from both ends of [*p, *p + *n) */
static void trim(const char **p, size_t *n)
{
    while (*n && (**p == ' ' || **p == '\r')) { (*p)++; (*n)--; }
    while (*n && ((*p)[*n - 1] == ' ' || (*p)[*n - 1] == '\r')) (*n)--;
}

JNIEXPORT jint JNICALL
Java_com_nordatra_uspectrumx_MKModule_FileIO_SPMFile_nativeParseFile(JNIEnv *env, jobject thiz,
                                                                     jstring filepath, jobject list)
{
    (void)thiz;
    const char *path = (*env)->GetStringUTFChars(env, filepath, NULL);
    FILE *f = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, filepath, path);
    if (!f) return -1;
    fseek(f, 0, SEEK_END);
    long len = ftell(f);
    fseek(f, 0, SEEK_SET);
    char *buf = malloc(len > 0 ? (size_t)len : 1);
    size_t size = fread(buf, 1, (size_t)(len > 0 ? len : 0), f);
    fclose(f);

    jclass pairCls = (*env)->FindClass(env, "com/nordatra/uspectrumx/MKModule/FileIO/SPMFile$DataPair");
    jmethodID pairCtor = (*env)->GetMethodID(env, pairCls, "<init>", "()V");
    jmethodID setKey = (*env)->GetMethodID(env, pairCls, "setKey", "(Ljava/lang/String;)V");
    jmethodID setValue = (*env)->GetMethodID(env, pairCls, "setValue", "(Ljava/lang/String;)V");
    jmethodID add = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/util/List"), "add", "(Ljava/lang/Object;)Z");
    jclass strCls = (*env)->FindClass(env, "java/lang/String");
    jmethodID strCtor = (*env)->GetMethodID(env, strCls, "<init>", "([BLjava/lang/String;)V");
    jstring utf8 = (*env)->NewStringUTF(env, "UTF-8");

    const char *line = buf, *end = buf + size;
    while (line < end) {
        const char *nl = memchr(line, '\n', (size_t)(end - line));
        const char *eol = nl ? nl : end;
        const char *tab = memchr(line, '\t', (size_t)(eol - line));
        if (tab) {
            const char *k = line, *v = tab + 1;
            size_t kn = (size_t)(tab - line);
            const char *tab2 = memchr(v, '\t', (size_t)(eol - v));
            size_t vn = (size_t)((tab2 ? tab2 : eol) - v);
            trim(&k, &kn);
            trim(&v, &vn);
            jobject pair = (*env)->NewObject(env, pairCls, pairCtor);
            jstring ks = jstr(env, strCls, strCtor, utf8, k, kn);
            jstring vs = jstr(env, strCls, strCtor, utf8, v, vn);
            (*env)->CallVoidMethod(env, pair, setKey, ks);
            (*env)->CallVoidMethod(env, pair, setValue, vs);
            (*env)->CallBooleanMethod(env, list, add, pair);
            (*env)->DeleteLocalRef(env, ks);
            (*env)->DeleteLocalRef(env, vs);
            (*env)->DeleteLocalRef(env, pair);
        }
        line = eol + 1;
    }
    free(buf);
    return (*env)->ExceptionCheck(env) ? -2 : 0;
}

JNIEXPORT jstring JNICALL
Java_com_nordatra_uspectrumx_MKModule_FileIO_SPMFile_stringFromJNI(JNIEnv *env, jobject thiz)
{
    (void)thiz;
    return (*env)->NewStringUTF(env, "spmfileio-lib");
}
