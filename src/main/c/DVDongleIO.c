/*
 * Native side of torvalia.DVDongleIO: the DV Dongle's serial line, raw at 230400 baud 8N1.
 * runReader() reads the line into a buffer until stopReader(); read() blocks until that buffer
 * holds bytes and hands them over, or hands over an empty array once the reader is stopped.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <string.h>
#include <termios.h>
#include <unistd.h>

#define BUFFER_SIZE 16384
#define READ_MAX 4096

static int fd = -1;
static volatile int stopped = 0;
static unsigned char buffer[BUFFER_SIZE];
static int count = 0;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t changed = PTHREAD_COND_INITIALIZER;

JNIEXPORT jboolean JNICALL Java_torvalia_DVDongleIO_open(JNIEnv *env, jobject self, jstring deviceName)
{
	const char *name = (*env)->GetStringUTFChars(env, deviceName, NULL);
	int f = open(name, O_RDWR | O_NOCTTY);
	(*env)->ReleaseStringUTFChars(env, deviceName, name);
	if (f < 0)
		return JNI_FALSE;
	struct termios t;
	if (tcgetattr(f, &t) != 0)
	{
		close(f);
		return JNI_FALSE;
	}
	cfmakeraw(&t);
	t.c_cflag &= ~(CSIZE | PARENB | CSTOPB | CRTSCTS);
	t.c_cflag |= CS8 | CLOCAL | CREAD;
	t.c_cc[VMIN] = 1;
	t.c_cc[VTIME] = 0;
	cfsetispeed(&t, B230400);
	cfsetospeed(&t, B230400);
	if (tcsetattr(f, TCSANOW, &t) != 0)
	{
		close(f);
		return JNI_FALSE;
	}
	tcflush(f, TCIOFLUSH);
	pthread_mutex_lock(&lock);
	fd = f;
	count = 0;
	stopped = 0;
	pthread_mutex_unlock(&lock);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_torvalia_DVDongleIO_close(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	int f = fd;
	fd = -1;
	stopped = 1;
	pthread_cond_broadcast(&changed);
	pthread_mutex_unlock(&lock);
	return f >= 0 && close(f) == 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_torvalia_DVDongleIO_isOpen(JNIEnv *env, jobject self)
{
	return fd >= 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_torvalia_DVDongleIO_runReader(JNIEnv *env, jobject self)
{
	unsigned char chunk[READ_MAX];
	while (!stopped && fd >= 0)
	{
		struct pollfd p = { fd, POLLIN, 0 };
		int ready = poll(&p, 1, 100);
		if (ready <= 0 || stopped)
			continue;
		pthread_mutex_lock(&lock);
		while (count == BUFFER_SIZE && !stopped)
			pthread_cond_wait(&changed, &lock);
		int room = BUFFER_SIZE - count;
		pthread_mutex_unlock(&lock);
		if (stopped)
			break;
		ssize_t n = read(fd, chunk, room < READ_MAX ? room : READ_MAX);
		if (n <= 0)
		{
			if (n < 0 && errno != EAGAIN && errno != EINTR)
				usleep(10000);
			continue;
		}
		pthread_mutex_lock(&lock);
		memcpy(buffer + count, chunk, n);
		count += n;
		pthread_cond_broadcast(&changed);
		pthread_mutex_unlock(&lock);
	}
}

JNIEXPORT void JNICALL Java_torvalia_DVDongleIO_stopReader(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	stopped = 1;
	pthread_cond_broadcast(&changed);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jbyteArray JNICALL Java_torvalia_DVDongleIO_read(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	while (count == 0 && !stopped)
		pthread_cond_wait(&changed, &lock);
	int n = stopped ? 0 : (count < READ_MAX ? count : READ_MAX);
	jbyteArray result = (*env)->NewByteArray(env, n);
	if (result != NULL && n > 0)
	{
		(*env)->SetByteArrayRegion(env, result, 0, n, (const jbyte *) buffer);
		memmove(buffer, buffer + n, count - n);
		count -= n;
		pthread_cond_broadcast(&changed);
	}
	pthread_mutex_unlock(&lock);
	return result;
}

JNIEXPORT jint JNICALL Java_torvalia_DVDongleIO_write(JNIEnv *env, jobject self, jbyteArray data, jint offset, jint length)
{
	if (fd < 0 || length <= 0)
		return 0;
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
	int done = 0;
	while (done < length)
	{
		ssize_t n = write(fd, bytes + offset + done, length - done);
		if (n < 0)
		{
			if (errno == EINTR || errno == EAGAIN)
				continue;
			break;
		}
		done += n;
	}
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	return done;
}
