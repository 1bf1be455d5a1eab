/*
 * Stand-in for the Windows jirck library, the infrared link of com.dormerex.jirck.IrDACyberKeyComm.
 * It reaches the key stand-in (standin.KeyStandIn) over TCP on localhost, port JIRCK_PORT
 * (default 17921). Numbers on the wire are 4-byte big-endian: the key's ID on connect, and the
 * length before each file.
 */
#include <jni.h>
#include <errno.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>

static int link_fd = -1;

static long long now_ms(void) {
  struct timespec ts;
  clock_gettime(CLOCK_MONOTONIC, &ts);
  return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static void throw_new(JNIEnv *env, const char *cls, const char *msg) {
  jclass c = (*env)->FindClass(env, cls);
  if (c != NULL) {
    (*env)->ThrowNew(env, c, msg);
  }
}

static void throw_socket(JNIEnv *env, int err) {
  char msg[300];
  snprintf(msg, sizeof(msg), "%d,%s", err, strerror(err));
  throw_new(env, "com/dormerex/jirck/JIrCKSocketException", msg);
}

static int aborted(JNIEnv *env, jobject flag) {
  jclass c = (*env)->GetObjectClass(env, flag);
  jfieldID f = (*env)->GetFieldID(env, c, "abort", "Z");
  return (*env)->GetBooleanField(env, flag, f);
}

static void close_link(void) {
  if (link_fd >= 0) {
    close(link_fd);
    link_fd = -1;
  }
}

/* 1 when the time is up or the flag is set (the exception is then pending), else 0. */
static int stop_waiting(JNIEnv *env, jobject flag, jint timeout, long long start) {
  if (aborted(env, flag)) {
    throw_new(env, "java/lang/InterruptedException", "aborted");
    return 1;
  }
  if (timeout > 0 && now_ms() - start >= timeout) {
    throw_new(env, "java/util/concurrent/TimeoutException", "no key within the timeout");
    return 1;
  }
  return 0;
}

/* Reads n bytes; returns 0, or the errno (ECONNRESET for an end of stream). */
static int read_full(int fd, unsigned char *buf, size_t n) {
  size_t got = 0;
  while (got < n) {
    ssize_t r = read(fd, buf + got, n - got);
    if (r == 0) {
      return ECONNRESET;
    }
    if (r < 0) {
      if (errno == EINTR) {
        continue;
      }
      return errno;
    }
    got += r;
  }
  return 0;
}

/*
 * Waits, checking the flag and the timeout every 100 ms, until the link has data, then reads the
 * key's 4-byte ID into id. Returns 0, -1 with an exception pending, or the socket error.
 */
static int wait_for_id(JNIEnv *env, jobject flag, jint timeout, long long start, jlong *id) {
  unsigned char b[4];
  struct pollfd p;
  int err;
  p.fd = link_fd;
  p.events = POLLIN;
  for (;;) {
    if (stop_waiting(env, flag, timeout, start)) {
      return -1;
    }
    if (poll(&p, 1, 100) > 0) {
      break;
    }
  }
  err = read_full(link_fd, b, 4);
  if (err == 0) {
    *id = ((jlong) b[0] << 24) | (b[1] << 16) | (b[2] << 8) | b[3];
  }
  return err;
}

JNIEXPORT jlong JNICALL Java_com_dormerex_jirck_IrDACyberKeyComm_connectToKeyServer(
    JNIEnv *env, jobject self, jint timeout, jobject flag) {
  long long start = now_ms();
  const char *portText = getenv("JIRCK_PORT");
  struct sockaddr_in addr;
  jlong id = 0;
  int err;
  memset(&addr, 0, sizeof(addr));
  addr.sin_family = AF_INET;
  addr.sin_port = htons(portText != NULL ? atoi(portText) : 17921);
  addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
  close_link();
  for (;;) {
    if (stop_waiting(env, flag, timeout, start)) {
      return 0;
    }
    link_fd = socket(AF_INET, SOCK_STREAM, 0);
    if (link_fd < 0) {
      throw_socket(env, errno);
      return 0;
    }
    if (connect(link_fd, (struct sockaddr *) &addr, sizeof(addr)) == 0) {
      err = wait_for_id(env, flag, timeout, start, &id);
      if (err == 0) {
        return id;
      }
      if (err < 0) {
        close_link();
        return 0;
      }
    }
    /* No key answers: try again in 100 ms. */
    close_link();
    usleep(100000);
  }
}

JNIEXPORT jlong JNICALL Java_com_dormerex_jirck_IrDACyberKeyComm_connectToKeyClient(
    JNIEnv *env, jobject self, jint timeout, jobject flag) {
  jlong id = 0;
  int err;
  if (link_fd < 0) {
    throw_socket(env, ENOTCONN);
    return 0;
  }
  err = wait_for_id(env, flag, timeout, now_ms(), &id);
  if (err > 0) {
    throw_socket(env, err);
  }
  return id;
}

JNIEXPORT void JNICALL Java_com_dormerex_jirck_IrDACyberKeyComm_sendFile(
    JNIEnv *env, jobject self, jbyteArray file) {
  jsize n = (*env)->GetArrayLength(env, file);
  unsigned char *buf = malloc(n + 4);
  size_t sent = 0;
  buf[0] = (unsigned char) (n >> 24);
  buf[1] = (unsigned char) (n >> 16);
  buf[2] = (unsigned char) (n >> 8);
  buf[3] = (unsigned char) n;
  (*env)->GetByteArrayRegion(env, file, 0, n, (jbyte *) (buf + 4));
  while (sent < (size_t) n + 4) {
    ssize_t w = link_fd < 0 ? -1 : send(link_fd, buf + sent, n + 4 - sent, MSG_NOSIGNAL);
    if (w < 0) {
      int err = link_fd < 0 ? ENOTCONN : errno;
      if (err == EINTR) {
        continue;
      }
      throw_socket(env, err);
      break;
    }
    sent += w;
  }
  free(buf);
}

JNIEXPORT jbyteArray JNICALL Java_com_dormerex_jirck_IrDACyberKeyComm_receiveFile(
    JNIEnv *env, jobject self) {
  unsigned char len[4];
  unsigned char *buf;
  jbyteArray result = NULL;
  size_t n;
  int err = link_fd < 0 ? ENOTCONN : read_full(link_fd, len, 4);
  if (err != 0) {
    throw_socket(env, err);
    return NULL;
  }
  n = ((size_t) len[0] << 24) | (len[1] << 16) | (len[2] << 8) | len[3];
  buf = malloc(n + 1);
  err = read_full(link_fd, buf, n);
  if (err != 0) {
    throw_socket(env, err);
  } else {
    result = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, result, 0, n, (jbyte *) buf);
  }
  free(buf);
  return result;
}
