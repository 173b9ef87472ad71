/* JNI natives of auth.utauthd.Poller and auth.utauthd.WatchIO (libwatchio). */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <poll.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

/* the registered set; changed only while no thread is inside waitMultiple */
static struct pollfd *set;
static int nset, maxset, next;

static void throwIO(JNIEnv *env, const char *msg)
{
	jclass c = (*env)->FindClass(env, "java/io/IOException");
	if (c != NULL)
		(*env)->ThrowNew(env, c, msg);
}

static int fdOf(JNIEnv *env, jobject fdo)
{
	static jfieldID id;
	if (fdo == NULL)
		return -1;
	if (id == NULL) {
		jclass c = (*env)->FindClass(env, "java/io/FileDescriptor");
		if (c == NULL || (id = (*env)->GetFieldID(env, c, "fd", "I")) == NULL)
			return -1;
	}
	return (*env)->GetIntField(env, fdo, id);
}

static int find(int fd)
{
	int i;
	for (i = 0; i < nset; i++)
		if (set[i].fd == fd)
			return i;
	return -1;
}

static void drop(int i)
{
	set[i] = set[--nset];
}

JNIEXPORT jint JNICALL
Java_auth_utauthd_Poller_add(JNIEnv *env, jobject self, jobject fdo, jshort mask)
{
	int fd = fdOf(env, fdo), i;
	if (fd < 0) {
		if (!(*env)->ExceptionCheck(env))
			throwIO(env, "Poller.add: invalid descriptor");
		return -1;
	}
	if ((i = find(fd)) < 0) {
		if (nset == maxset) {
			int m = maxset ? 2 * maxset : 64;
			struct pollfd *p = realloc(set, m * sizeof *p);
			if (p == NULL) {
				throwIO(env, "Poller.add: out of memory");
				return -1;
			}
			set = p;
			maxset = m;
		}
		i = nset++;
		set[i].fd = fd;
	}
	set[i].events = (unsigned short)mask;
	set[i].revents = 0;
	return fd;
}

JNIEXPORT void JNICALL
Java_auth_utauthd_Poller_remove(JNIEnv *env, jobject self, jobject fdo)
{
	int i = find(fdOf(env, fdo));
	if (i >= 0)
		drop(i);
}

JNIEXPORT jint JNICALL
Java_auth_utauthd_Poller_waitMultiple(JNIEnv *env, jobject self, jintArray fds,
	jshortArray revents, jlong timeout)
{
	int n, i, k, cnt, max = (*env)->GetArrayLength(env, fds);
	jint *f;
	jshort *r;

	if ((*env)->GetArrayLength(env, revents) < max)
		max = (*env)->GetArrayLength(env, revents);
	n = poll(set, nset, timeout < 0 ? -1 : timeout > INT_MAX ? INT_MAX : (int)timeout);
	if (n < 0) {
		if (errno == EINTR)
			return 0;
		throwIO(env, strerror(errno));
		return -1;
	}
	if (n == 0)
		return 0;
	f = (*env)->GetIntArrayElements(env, fds, NULL);
	r = (*env)->GetShortArrayElements(env, revents, NULL);
	if (f == NULL || r == NULL)
		return 0;
	/* start where the last full scan stopped so no descriptor is starved */
	cnt = 0;
	k = next < nset ? next : 0;
	for (i = 0; i < nset && cnt < max; i++, k = (k + 1) % nset) {
		if (set[k].revents == 0)
			continue;
		f[cnt] = set[k].fd;
		r[cnt++] = set[k].revents;
		next = k + 1;
	}
	/* descriptors closed while registered are reported once, then forgotten */
	for (i = nset - 1; i >= 0; i--)
		if (set[i].revents & POLLNVAL)
			drop(i);
	(*env)->ReleaseIntArrayElements(env, fds, f, 0);
	(*env)->ReleaseShortArrayElements(env, revents, r, 0);
	return cnt;
}

/* returns {writeFd, readFd}; the read end does not block */
JNIEXPORT jintArray JNICALL
Java_auth_utauthd_WatchIO_pipe(JNIEnv *env, jclass cls)
{
	int p[2];
	jint a[2];
	jintArray res;

	if (pipe(p) < 0) {
		throwIO(env, strerror(errno));
		return NULL;
	}
	fcntl(p[0], F_SETFL, fcntl(p[0], F_GETFL) | O_NONBLOCK);
	a[0] = p[1];
	a[1] = p[0];
	if ((res = (*env)->NewIntArray(env, 2)) != NULL)
		(*env)->SetIntArrayRegion(env, res, 0, 2, a);
	return res;
}

JNIEXPORT void JNICALL
Java_auth_utauthd_WatchIO_clearAlert(JNIEnv *env, jclass cls, jint fd)
{
	char buf[256];
	ssize_t n;

	while ((n = read(fd, buf, sizeof buf)) > 0 || (n < 0 && errno == EINTR))
		;
	if (n < 0 && errno != EAGAIN && errno != EWOULDBLOCK)
		throwIO(env, strerror(errno));
}
