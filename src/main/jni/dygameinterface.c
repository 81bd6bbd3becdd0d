/* JNI side of LibInterface: each name is an AF_UNIX SOCK_SEQPACKET socket in Linux's abstract namespace. */
#define _GNU_SOURCE
#include <errno.h>
#include <jni.h>
#include <poll.h>
#include <stddef.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <unistd.h>

#define FN(name) JNICALL Java_com_belbevo_jardyfifo_LibInterface_##name

/* Opens a socket and binds it to the name (bind_it != 0) or connects to it; -1 on failure. */
static int open_name(JNIEnv *env, jstring name, int bind_it) {
	struct sockaddr_un addr = { .sun_family = AF_UNIX };
	const char *s = (*env)->GetStringUTFChars(env, name, NULL);
	size_t len = strnlen(s, sizeof(addr.sun_path) - 1);
	memcpy(addr.sun_path + 1, s, len);
	(*env)->ReleaseStringUTFChars(env, name, s);
	socklen_t size = offsetof(struct sockaddr_un, sun_path) + 1 + len;
	int fd = socket(AF_UNIX, SOCK_SEQPACKET | SOCK_CLOEXEC, 0);
	if (fd < 0)
		return -1;
	if ((bind_it ? bind(fd, (struct sockaddr *) &addr, size) : connect(fd, (struct sockaddr *) &addr, size)) < 0) {
		close(fd);
		return -1;
	}
	return fd;
}

JNIEXPORT jint FN(InterfaceFifoClnStart)(JNIEnv *env, jobject self, jstring socketName) {
	return open_name(env, socketName, 0);
}

JNIEXPORT void FN(InterfaceFifoStop)(JNIEnv *env, jobject self, jint sockfd) {
	close(sockfd);
}

JNIEXPORT jint FN(InterfaceFifoStatus)(JNIEnv *env, jobject self, jint sockfd) {
	struct pollfd p = { sockfd, POLLRDHUP, 0 };
	return poll(&p, 1, 0) == 0;
}

JNIEXPORT jstring FN(InterfaceFifoRead)(JNIEnv *env, jobject self, jint sockfd) {
	ssize_t n = recv(sockfd, NULL, 0, MSG_PEEK | MSG_TRUNC);
	char *buf = malloc(n > 0 ? n + 1 : 1);
	n = recv(sockfd, buf, n > 0 ? n : 0, 0);
	buf[n > 0 ? n : 0] = 0;
	jstring msg = (*env)->NewStringUTF(env, buf);
	free(buf);
	return msg;
}

JNIEXPORT jint FN(InterfaceFifoWrite)(JNIEnv *env, jobject self, jint sockfd, jstring msg) {
	const char *s = (*env)->GetStringUTFChars(env, msg, NULL);
	ssize_t n = send(sockfd, s, strlen(s), MSG_NOSIGNAL);
	(*env)->ReleaseStringUTFChars(env, msg, s);
	return n < 0 ? -1 : n;
}

JNIEXPORT jint FN(InterfaceFifoWaitMsg)(JNIEnv *env, jobject self, jint sockfd, jlong time) {
	struct pollfd p = { sockfd, POLLIN, 0 };
	int r = poll(&p, 1, time);
	return r < 0 || (p.revents & POLLNVAL) ? -1 : r;
}

JNIEXPORT jint FN(GamezoneExistCheckStart)(JNIEnv *env, jobject self, jstring InstanceName) {
	return open_name(env, InstanceName, 1);
}

JNIEXPORT void FN(GamezoneExistCheckStop)(JNIEnv *env, jobject self, jint sockfd) {
	close(sockfd);
}

/* Binding the name fails while another handle holds it; a successful bind is let go at once. */
JNIEXPORT jint FN(GamezoneCheckIsExist)(JNIEnv *env, jobject self, jstring InstanceName) {
	int fd = open_name(env, InstanceName, 1);
	if (fd >= 0)
		close(fd);
	return fd < 0 && errno == EADDRINUSE;
}
