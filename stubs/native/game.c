/*
 * Stand-in for the native game (the engine's libgame.so), not the real game.
 * It implements every native method of com.cynovia.kakao.Natives: each callback prints one line
 * through Java's System.out, e.g.  native onLogin(0, 1, 0, "detail") ; getVersion answers the
 * version of this stand-in.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static void out(JNIEnv *env, const char *line)
{
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jfieldID fid = (*env)->GetStaticFieldID(env, sys, "out", "Ljava/io/PrintStream;");
	jobject stream = (*env)->GetStaticObjectField(env, sys, fid);
	jclass ps = (*env)->GetObjectClass(env, stream);
	jmethodID println = (*env)->GetMethodID(env, ps, "println", "(Ljava/lang/String;)V");
	jstring text = (*env)->NewStringUTF(env, line);
	(*env)->CallVoidMethod(env, stream, println, text);
	(*env)->DeleteLocalRef(env, text);
}

/* Appends a Java string argument, quoted, or null. */
static void arg(JNIEnv *env, char *buf, size_t size, jstring s)
{
	size_t len = strlen(buf);
	if (s == NULL) {
		snprintf(buf + len, size - len, "null");
		return;
	}
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(buf + len, size - len, "\"%s\"", c);
	(*env)->ReleaseStringUTFChars(env, s, c);
}

#define BUF (1 << 20)
static char buf[BUF];

#define FOUR_INT_STRING(name) \
JNIEXPORT void JNICALL Java_com_cynovia_kakao_Natives_##name(JNIEnv *env, jclass cls, jint a, jint b, jint c, jstring s) \
{ \
	snprintf(buf, BUF, "native " #name "(%d, %d, %d, ", a, b, c); \
	arg(env, buf, BUF, s); \
	strncat(buf, ")", BUF - strlen(buf) - 1); \
	out(env, buf); \
}

FOUR_INT_STRING(onLogin)
FOUR_INT_STRING(onLocalUser)
FOUR_INT_STRING(onFriends)
FOUR_INT_STRING(onLogout)
FOUR_INT_STRING(onUnregister)
FOUR_INT_STRING(onMessage)
FOUR_INT_STRING(onMessageCurPopup)
FOUR_INT_STRING(onResume)
FOUR_INT_STRING(onTimeline)

JNIEXPORT void JNICALL Java_com_cynovia_kakao_Natives_onInit(JNIEnv *env, jclass cls, jstring storagePath, jstring error,
	jstring versionName, jint width, jstring language)
{
	snprintf(buf, BUF, "native onInit(");
	arg(env, buf, BUF, storagePath); strcat(buf, ", ");
	arg(env, buf, BUF, error); strcat(buf, ", ");
	arg(env, buf, BUF, versionName);
	snprintf(buf + strlen(buf), BUF - strlen(buf), ", %d, ", width);
	arg(env, buf, BUF, language); strcat(buf, ")");
	out(env, buf);
}

JNIEXPORT void JNICALL Java_com_cynovia_kakao_Natives_onRecvPacket(JNIEnv *env, jclass cls, jint result, jstring body, jstring url)
{
	snprintf(buf, BUF, "native onRecvPacket(%d, ", result);
	arg(env, buf, BUF, body); strcat(buf, ", ");
	arg(env, buf, BUF, url); strcat(buf, ")");
	out(env, buf);
}

JNIEXPORT jstring JNICALL Java_com_cynovia_kakao_Natives_getVersion(JNIEnv *env, jclass cls)
{
	out(env, "native getVersion()");
	return (*env)->NewStringUTF(env, "1.0.0-native-stand-in");
}

JNIEXPORT void JNICALL Java_com_cynovia_kakao_Natives_setStartGameType(JNIEnv *env, jclass cls, jint type)
{
	snprintf(buf, BUF, "native setStartGameType(%d)", type);
	out(env, buf);
}

JNIEXPORT void JNICALL Java_com_cynovia_kakao_Natives_onWebviewPopup(JNIEnv *env, jclass cls)
{
	out(env, "native onWebviewPopup()");
}

JNIEXPORT void JNICALL Java_com_cynovia_kakao_Natives_exitGame(JNIEnv *env, jclass cls)
{
	out(env, "native exitGame()");
}

#define PURCHASE(name) \
JNIEXPORT void JNICALL Java_com_cynovia_kakao_Natives_##name(JNIEnv *env, jclass cls, jint result, jint type, jstring data, jstring sig) \
{ \
	snprintf(buf, BUF, "native " #name "(%d, %d, ", result, type); \
	arg(env, buf, BUF, data); strcat(buf, ", "); \
	arg(env, buf, BUF, sig); strcat(buf, ")"); \
	out(env, buf); \
}

PURCHASE(onBuy)
PURCHASE(onConsume)

JNIEXPORT void JNICALL Java_com_cynovia_kakao_Natives_onSingeOuted(JNIEnv *env, jclass cls, jint result, jint flag)
{
	snprintf(buf, BUF, "native onSingeOuted(%d, %d)", result, flag);
	out(env, buf);
}
