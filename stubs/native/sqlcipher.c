/*
 * Stand-in for the app's native library "sqlcipher" (libsqlcipher.so), built from source for the
 * host JVM by build.sh. It is empty: the app only loads it (System.loadLibrary("sqlcipher")) and
 * calls nothing in it directly, so loading has to succeed and nothing more.
 */
