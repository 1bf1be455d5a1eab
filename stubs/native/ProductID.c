/*
 * Stand-in for the Windows ProductID library: garderix.ProductIdentifier.getProductID() returns
 * the trimmed text of /etc/machine-id in place of the Windows product ID; "key handle" where the
 * file cannot be opened and "PID" where it is empty, the two failures GardeRix checks for.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <ctype.h>

JNIEXPORT jstring JNICALL Java_garderix_ProductIdentifier_getProductID(JNIEnv *env, jobject self) {
  char buf[256];
  char *start = buf;
  size_t n;
  FILE *f = fopen("/etc/machine-id", "r");
  if (f == NULL) {
    return (*env)->NewStringUTF(env, "key handle");
  }
  n = fread(buf, 1, sizeof(buf) - 1, f);
  fclose(f);
  buf[n] = '\0';
  while (*start && isspace((unsigned char) *start)) {
    start++;
  }
  n = strlen(start);
  while (n > 0 && isspace((unsigned char) start[n - 1])) {
    start[--n] = '\0';
  }
  return (*env)->NewStringUTF(env, n > 0 ? start : "PID");
}
