/*
 * The image layout library behind com.solleto.reader.SolletoReaderImageResizer: each image file
 * is one page, drawn scaled to fit, keeping its proportions, inside the size less the paddings.
 * Everything is read from the Java object's fields, so no state is kept here.
 */
#include <jni.h>

static jint count(JNIEnv *env, jobject self)
{
	jclass cls = (*env)->GetObjectClass(env, self);
	jobjectArray files = (jobjectArray) (*env)->GetObjectField(env, self,
			(*env)->GetFieldID(env, cls, "files", "[Ljava/lang/String;"));
	return files == NULL ? 0 : (*env)->GetArrayLength(env, files);
}

static jint field(JNIEnv *env, jobject self, const char *name)
{
	jclass cls = (*env)->GetObjectClass(env, self);
	return (*env)->GetIntField(env, self, (*env)->GetFieldID(env, cls, name, "I"));
}

JNIEXPORT jint JNICALL Java_com_solleto_reader_SolletoReaderImageResizer_xinit(JNIEnv *env, jobject self,
		jobjectArray files, jint width, jint height, jint left, jint top, jint right, jint bottom, jint line,
		jint space, jint start)
{
	return files == NULL ? 0 : (*env)->GetArrayLength(env, files);
}

JNIEXPORT void JNICALL Java_com_solleto_reader_SolletoReaderImageResizer_xrelease(JNIEnv *env, jobject self)
{
}

JNIEXPORT jint JNICALL Java_com_solleto_reader_SolletoReaderImageResizer_xapply(JNIEnv *env, jobject self,
		jint width, jint height, jint left, jint top, jint right, jint bottom, jint line, jint space)
{
	return count(env, self);
}

/* With one page per image, the page that shows image start is start itself. */
JNIEXPORT jint JNICALL Java_com_solleto_reader_SolletoReaderImageResizer_xfind(JNIEnv *env, jobject self,
		jint width, jint height, jint left, jint top, jint right, jint bottom, jint line, jint space, jint start)
{
	jint n = count(env, self);
	if (start >= n)
		start = n - 1;
	return start < 0 ? 0 : start;
}

JNIEXPORT jint JNICALL Java_com_solleto_reader_SolletoReaderImageResizer_xpages(JNIEnv *env, jobject self)
{
	return count(env, self);
}

JNIEXPORT jboolean JNICALL Java_com_solleto_reader_SolletoReaderImageResizer_xdraw(JNIEnv *env, jobject self,
		jobject canvas, jint index)
{
	jclass cls = (*env)->GetObjectClass(env, self);
	jobjectArray files = (jobjectArray) (*env)->GetObjectField(env, self,
			(*env)->GetFieldID(env, cls, "files", "[Ljava/lang/String;"));
	jclass factory = (*env)->FindClass(env, "android/graphics/BitmapFactory");
	jobject bitmap = (*env)->CallStaticObjectMethod(env, factory,
			(*env)->GetStaticMethodID(env, factory, "decodeFile", "(Ljava/lang/String;)Landroid/graphics/Bitmap;"),
			(*env)->GetObjectArrayElement(env, files, index));
	jclass bitmapClass, rectClass;
	jint w, h, left, top, boxW, boxH;
	float scale;
	jobject dst;
	if (bitmap == NULL)
		return JNI_FALSE;
	bitmapClass = (*env)->GetObjectClass(env, bitmap);
	w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I"));
	h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I"));
	left = field(env, self, "left");
	top = field(env, self, "top");
	boxW = field(env, self, "width") - left - field(env, self, "right");
	boxH = field(env, self, "height") - top - field(env, self, "bottom");
	if (w <= 0 || h <= 0 || boxW <= 0 || boxH <= 0)
		return JNI_FALSE;
	scale = (float) boxW / w < (float) boxH / h ? (float) boxW / w : (float) boxH / h;
	left += (boxW - w * scale) / 2;
	top += (boxH - h * scale) / 2;
	rectClass = (*env)->FindClass(env, "android/graphics/RectF");
	dst = (*env)->NewObject(env, rectClass, (*env)->GetMethodID(env, rectClass, "<init>", "(FFFF)V"),
			(float) left, (float) top, left + w * scale, top + h * scale);
	(*env)->CallVoidMethod(env, canvas, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, canvas), "drawBitmap",
			"(Landroid/graphics/Bitmap;Landroid/graphics/Rect;Landroid/graphics/RectF;Landroid/graphics/Paint;)V"),
			bitmap, NULL, dst, NULL);
	(*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "recycle", "()V"));
	return JNI_TRUE;
}
