/*
 * utilsjni: the native library behind ServiceGPS's native methods (System.loadLibrary("utilsjni")).
 *
 * setInitJNI(Context, ver) keeps the app's files dir and the version it is given, and reads (or on
 * the first run creates) the device id file there. getDeviceIdJNI returns that id: a random UUID
 * (letters, digits and '-'), the same for the whole install; once a process has it, it keeps it
 * (and writes it into a files dir that lacks it). getDeviceJNI is the readable device
 * name (Build.MANUFACTURER + " " + Build.MODEL, without ';'). getCPUJNI, getAppJNI and getOSJNI give
 * the User-Agent texts. getHashJNI and getSignJNI return the lowercase hex SHA-256 of the text's
 * UTF-8 bytes (through java.security.MessageDigest).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define ID_FILE "/device.id"
#define ID_LEN 36

static char filesDir[1024] = "";
static int appVer = 0;
static char deviceId[ID_LEN + 1] = "";

/* true when s is a 36-char id of letters, digits and '-' only */
static int validId(const char *s) {
    int i;
    if (strlen(s) != ID_LEN) return 0;
    for (i = 0; i < ID_LEN; i++) {
        char c = s[i];
        if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '-')) return 0;
    }
    return 1;
}

/* a random (version 4) UUID in lowercase hex */
static void newId(char *out) {
    unsigned char b[16];
    int i, n = 0;
    FILE *f = fopen("/dev/urandom", "rb");
    if (f != NULL) {
        n = (int) fread(b, 1, sizeof(b), f);
        fclose(f);
    }
    if (n != (int) sizeof(b)) {
        srand((unsigned) time(NULL) ^ (unsigned) getpid());
        for (i = 0; i < (int) sizeof(b); i++) b[i] = (unsigned char) (rand() & 0xff);
    }
    b[6] = (unsigned char) ((b[6] & 0x0f) | 0x40);
    b[8] = (unsigned char) ((b[8] & 0x3f) | 0x80);
    sprintf(out, "%02x%02x%02x%02x-%02x%02x-%02x%02x-%02x%02x-%02x%02x%02x%02x%02x%02x",
            b[0], b[1], b[2], b[3], b[4], b[5], b[6], b[7], b[8], b[9], b[10], b[11], b[12], b[13], b[14], b[15]);
}

/* reads the id from the file when the process has none yet (else makes a new one), and keeps the file holding it;
   without a files dir the id lives in memory only */
static int readId(const char *path, char *out) {
    char buf[64];
    size_t n;
    FILE *f = fopen(path, "r");
    if (f == NULL) return 0;
    n = fread(buf, 1, sizeof(buf) - 1, f);
    fclose(f);
    buf[n] = 0;
    while (n > 0 && (buf[n - 1] == '\n' || buf[n - 1] == '\r' || buf[n - 1] == ' ')) buf[--n] = 0;
    if (!validId(buf)) return 0;
    strcpy(out, buf);
    return 1;
}

static void loadId(void) {
    char path[1100], old[ID_LEN + 1] = "";
    FILE *f;
    if (filesDir[0] == 0) {
        if (deviceId[0] == 0) newId(deviceId);
        return;
    }
    snprintf(path, sizeof(path), "%s%s", filesDir, ID_FILE);
    if (readId(path, old) && deviceId[0] == 0) strcpy(deviceId, old);
    if (deviceId[0] == 0) newId(deviceId);
    if (strcmp(old, deviceId) != 0) {
        f = fopen(path, "w");
        if (f != NULL) {
            fputs(deviceId, f);
            fclose(f);
        }
    }
}

/* clears a pending Java exception; returns 1 if there was one */
static int failed(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return 1;
    }
    return 0;
}

/* a static String field of a class, copied into out ("" when absent) */
static void staticString(JNIEnv *env, const char *cls, const char *name, char *out, size_t size) {
    jclass c;
    jfieldID fid;
    jstring s;
    const char *chars;
    out[0] = 0;
    c = (*env)->FindClass(env, cls);
    if (c == NULL || failed(env)) return;
    fid = (*env)->GetStaticFieldID(env, c, name, "Ljava/lang/String;");
    if (fid == NULL || failed(env)) return;
    s = (jstring) (*env)->GetStaticObjectField(env, c, fid);
    if (s == NULL) return;
    chars = (*env)->GetStringUTFChars(env, s, NULL);
    if (chars == NULL) return;
    snprintf(out, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

/* lowercase hex SHA-256 of the UTF-8 bytes of s, by java.security.MessageDigest */
static jstring sha256hex(JNIEnv *env, jstring s) {
    static const char hex[] = "0123456789abcdef";
    jclass strCls, mdCls;
    jmethodID getBytes, getInstance, digest;
    jbyteArray bytes, hash;
    jobject md;
    jsize n, i;
    jbyte *h;
    char out[129];

    if (s == NULL) return (*env)->NewStringUTF(env, "");
    strCls = (*env)->FindClass(env, "java/lang/String");
    if (strCls == NULL || failed(env)) return (*env)->NewStringUTF(env, "");
    getBytes = (*env)->GetMethodID(env, strCls, "getBytes", "(Ljava/lang/String;)[B");
    if (getBytes == NULL || failed(env)) return (*env)->NewStringUTF(env, "");
    bytes = (jbyteArray) (*env)->CallObjectMethod(env, s, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
    if (bytes == NULL || failed(env)) return (*env)->NewStringUTF(env, "");

    mdCls = (*env)->FindClass(env, "java/security/MessageDigest");
    if (mdCls == NULL || failed(env)) return (*env)->NewStringUTF(env, "");
    getInstance = (*env)->GetStaticMethodID(env, mdCls, "getInstance", "(Ljava/lang/String;)Ljava/security/MessageDigest;");
    digest = (*env)->GetMethodID(env, mdCls, "digest", "([B)[B");
    if (getInstance == NULL || digest == NULL || failed(env)) return (*env)->NewStringUTF(env, "");
    md = (*env)->CallStaticObjectMethod(env, mdCls, getInstance, (*env)->NewStringUTF(env, "SHA-256"));
    if (md == NULL || failed(env)) return (*env)->NewStringUTF(env, "");
    hash = (jbyteArray) (*env)->CallObjectMethod(env, md, digest, bytes);
    if (hash == NULL || failed(env)) return (*env)->NewStringUTF(env, "");

    n = (*env)->GetArrayLength(env, hash);
    if (n > 64) n = 64;
    h = (*env)->GetByteArrayElements(env, hash, NULL);
    if (h == NULL) return (*env)->NewStringUTF(env, "");
    for (i = 0; i < n; i++) {
        unsigned char b = (unsigned char) h[i];
        out[2 * i] = hex[b >> 4];
        out[2 * i + 1] = hex[b & 0x0f];
    }
    out[2 * n] = 0;
    (*env)->ReleaseByteArrayElements(env, hash, h, JNI_ABORT);
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jint JNICALL Java_ru_eltero_android_ServiceGPS_setInitJNI(JNIEnv *env, jclass cls, jobject context, jint ver) {
    jclass ctxCls, fileCls;
    jmethodID getFilesDir, getPath;
    jobject dir;
    jstring path;
    const char *chars;

    appVer = ver;
    if (context != NULL) {
        ctxCls = (*env)->GetObjectClass(env, context);
        getFilesDir = (*env)->GetMethodID(env, ctxCls, "getFilesDir", "()Ljava/io/File;");
        if (getFilesDir != NULL && !failed(env)) {
            dir = (*env)->CallObjectMethod(env, context, getFilesDir);
            if (dir != NULL && !failed(env)) {
                fileCls = (*env)->GetObjectClass(env, dir);
                getPath = (*env)->GetMethodID(env, fileCls, "getAbsolutePath", "()Ljava/lang/String;");
                if (getPath != NULL && !failed(env)) {
                    path = (jstring) (*env)->CallObjectMethod(env, dir, getPath);
                    if (path != NULL && !failed(env)) {
                        chars = (*env)->GetStringUTFChars(env, path, NULL);
                        if (chars != NULL) {
                            snprintf(filesDir, sizeof(filesDir), "%s", chars);
                            (*env)->ReleaseStringUTFChars(env, path, chars);
                        }
                    }
                }
            }
        }
    }
    failed(env);
    loadId();
    return filesDir[0] != 0 ? 1 : 0;
}

JNIEXPORT jstring JNICALL Java_ru_eltero_android_ServiceGPS_getDeviceIdJNI(JNIEnv *env, jclass cls) {
    if (deviceId[0] == 0) loadId();
    return (*env)->NewStringUTF(env, deviceId);
}

JNIEXPORT jstring JNICALL Java_ru_eltero_android_ServiceGPS_getDeviceJNI(JNIEnv *env, jclass cls) {
    char man[128], model[128], name[300];
    size_t i, j = 0;
    staticString(env, "android/os/Build", "MANUFACTURER", man, sizeof(man));
    staticString(env, "android/os/Build", "MODEL", model, sizeof(model));
    if (man[0] != 0 && strncmp(model, man, strlen(man)) != 0)
        snprintf(name, sizeof(name), "%s %s", man, model);
    else
        snprintf(name, sizeof(name), "%s", model[0] != 0 ? model : man);
    for (i = 0; name[i] != 0; i++) {
        if (name[i] != ';' && name[i] != '\r' && name[i] != '\n') name[j++] = name[i];
    }
    name[j] = 0;
    return (*env)->NewStringUTF(env, name);
}

JNIEXPORT jstring JNICALL Java_ru_eltero_android_ServiceGPS_getCPUJNI(JNIEnv *env, jclass cls) {
#if defined(__aarch64__)
    return (*env)->NewStringUTF(env, "arm64-v8a");
#elif defined(__arm__)
    return (*env)->NewStringUTF(env, "armeabi-v7a");
#elif defined(__x86_64__)
    return (*env)->NewStringUTF(env, "x86_64");
#elif defined(__i386__)
    return (*env)->NewStringUTF(env, "x86");
#else
    return (*env)->NewStringUTF(env, "unknown");
#endif
}

/* the library's User-Agent token: main = its name, otherwise the version given to setInitJNI */
JNIEXPORT jstring JNICALL Java_ru_eltero_android_ServiceGPS_getAppJNI(JNIEnv *env, jclass cls, jboolean main) {
    char buf[32];
    if (main) return (*env)->NewStringUTF(env, "UtilsJNI");
    snprintf(buf, sizeof(buf), "%d", appVer);
    return (*env)->NewStringUTF(env, buf);
}

/* brand = Build.BRAND, otherwise Build.VERSION.RELEASE */
JNIEXPORT jstring JNICALL Java_ru_eltero_android_ServiceGPS_getOSJNI(JNIEnv *env, jclass cls, jboolean brand) {
    char buf[128];
    if (brand) staticString(env, "android/os/Build", "BRAND", buf, sizeof(buf));
    else staticString(env, "android/os/Build$VERSION", "RELEASE", buf, sizeof(buf));
    return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jstring JNICALL Java_ru_eltero_android_ServiceGPS_getTestJNI(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "OK");
}

JNIEXPORT jstring JNICALL Java_ru_eltero_android_ServiceGPS_getHashJNI(JNIEnv *env, jclass cls, jstring data, jint to) {
    return sha256hex(env, data);
}

JNIEXPORT jstring JNICALL Java_ru_eltero_android_ServiceGPS_getSignJNI(JNIEnv *env, jclass cls, jstring data, jint cmd) {
    return sha256hex(env, data);
}
