/* Stands in for libNativeImageProcessor.so, the native image-filter library that BaseActivity
 * loads with System.loadLibrary("NativeImageProcessor"). No served package holds it for Linux;
 * the build compiles this empty library with gcc so the load succeeds on the test JVM. */
int native_image_processor_stub;
