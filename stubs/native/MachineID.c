/*
 * Stand-in for the Windows MachineID library: the native half of EthernetAddress. The Java
 * replacement in stubs/java finds the adapter with java.net.NetworkInterface, so this library
 * only loads.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
  return JNI_VERSION_1_8;
}
