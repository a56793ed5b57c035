/*
 * The HTML query library behind com.solleto.util.Parser. An expression is a path of tag steps,
 * each with optional [attr='value'] tests, ending in /@attr for attribute values, for example
 * link[rel='shortcut icon']/@href. Each step matches at any depth below the one before. An
 * element's value is its inner HTML.
 */
#include <jni.h>
#include <string.h>
#include <stdlib.h>
#include <libxml/HTMLparser.h>
#include <libxml/HTMLtree.h>
#include <libxml/xpath.h>

/* util.Parser lets one instance live at a time, so one document is kept. */
static htmlDocPtr doc = NULL;

static jbyteArray utf8(JNIEnv *env, jstring s)
{
	jclass cls = (*env)->GetObjectClass(env, s);
	jmethodID getBytes = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
	return (jbyteArray) (*env)->CallObjectMethod(env, s, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
}

static jstring string(JNIEnv *env, const xmlChar *text, int len)
{
	jclass cls = (*env)->FindClass(env, "java/lang/String");
	jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
	jbyteArray bytes = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, bytes, 0, len, (const jbyte *) text);
	return (jstring) (*env)->NewObject(env, cls, init, bytes, (*env)->NewStringUTF(env, "UTF-8"));
}

/* link[rel='x']/@href becomes //link[@rel='x']/@href */
static char *xpath(const char *expr)
{
	size_t n = strlen(expr);
	char *out = malloc(n * 3 + 3), *o = out;
	int bracket = 0, stepStart = 1;
	char quote = 0;
	const char *p;
	for (p = expr; *p; p++) {
		if (quote) {
			if (*p == quote)
				quote = 0;
			*o++ = *p;
		} else if (*p == '\'' || *p == '"') {
			quote = *p;
			*o++ = *p;
		} else if (*p == '[') {
			bracket++;
			*o++ = '[';
			while (p[1] == ' ')
				p++;
			if (p[1] != '@')
				*o++ = '@';
		} else if (*p == ']') {
			bracket--;
			*o++ = ']';
		} else if (*p == '/' && !bracket) {
			stepStart = 1;
		} else {
			if (stepStart) {
				if (*p != '@')
					*o++ = '/';
				*o++ = '/';
				stepStart = 0;
			}
			*o++ = *p;
		}
	}
	*o = 0;
	return out;
}

JNIEXPORT jboolean JNICALL Java_com_solleto_util_Parser_load(JNIEnv *env, jobject self, jstring html)
{
	jbyteArray bytes;
	jbyte *data;
	if (doc != NULL) {
		xmlFreeDoc(doc);
		doc = NULL;
	}
	if (html == NULL)
		return JNI_FALSE;
	bytes = utf8(env, html);
	data = (*env)->GetByteArrayElements(env, bytes, NULL);
	doc = htmlReadMemory((const char *) data, (*env)->GetArrayLength(env, bytes), NULL, "UTF-8",
			HTML_PARSE_RECOVER | HTML_PARSE_NOERROR | HTML_PARSE_NOWARNING | HTML_PARSE_NONET
			| HTML_PARSE_IGNORE_ENC);
	(*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);
	return doc != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jobjectArray JNICALL Java_com_solleto_util_Parser_excute(JNIEnv *env, jobject self, jstring expr)
{
	const char *e;
	char *path;
	xmlXPathContextPtr ctx;
	xmlXPathObjectPtr res;
	jobjectArray rst;
	int i, count;
	if (doc == NULL || expr == NULL)
		return NULL;
	e = (*env)->GetStringUTFChars(env, expr, NULL);
	path = xpath(e);
	(*env)->ReleaseStringUTFChars(env, expr, e);
	ctx = xmlXPathNewContext(doc);
	res = xmlXPathEvalExpression((const xmlChar *) path, ctx);
	free(path);
	count = (res != NULL && res->nodesetval != NULL) ? res->nodesetval->nodeNr : 0;
	rst = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
	for (i = 0; i < count; i++) {
		xmlNodePtr node = res->nodesetval->nodeTab[i];
		xmlBufferPtr buf = xmlBufferCreate();
		if (node->type == XML_ELEMENT_NODE) {
			xmlOutputBufferPtr out = xmlOutputBufferCreateBuffer(buf, xmlFindCharEncodingHandler("UTF-8"));
			xmlNodePtr child;
			for (child = node->children; child != NULL; child = child->next)
				htmlNodeDumpFormatOutput(out, doc, child, "UTF-8", 0);
			xmlOutputBufferClose(out);
		} else {
			xmlChar *text = xmlNodeGetContent(node);
			if (text != NULL) {
				xmlBufferCat(buf, text);
				xmlFree(text);
			}
		}
		(*env)->SetObjectArrayElement(env, rst, i, string(env, xmlBufferContent(buf), xmlBufferLength(buf)));
		xmlBufferFree(buf);
	}
	if (res != NULL)
		xmlXPathFreeObject(res);
	xmlXPathFreeContext(ctx);
	return rst;
}

JNIEXPORT void JNICALL Java_com_solleto_util_Parser_release(JNIEnv *env, jobject self)
{
	if (doc != NULL) {
		xmlFreeDoc(doc);
		doc = NULL;
	}
}
