#!/bin/bash
# Builds the stand-ins for the app's native libraries (libnative.so, libsqlcipher.so) from the C
# sources beside this script, for the JVM that runs the build and tests (Arm or x86, whatever this
# machine is). No binary is kept in the repository: the build runs this on every `mvn` run.
#   build.sh OUTDIR [JAVA_HOME]
# The JDK is the one given, else $JAVA_HOME, else the one `javac` on the PATH belongs to; its
# include/ holds jni.h.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
out="${1:?usage: build.sh OUTDIR [JAVA_HOME]}"
jdk="${2:-${JAVA_HOME:-}}"
if [ -z "$jdk" ] || [ ! -f "$jdk/include/jni.h" ]; then
  jdk="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
fi
if [ ! -f "$jdk/include/jni.h" ]; then
  echo "build.sh: no jni.h under $jdk/include" >&2
  exit 1
fi
cc="${CC:-gcc}"
mkdir -p "$out"
for src in "$here"/*.c; do
  name="$(basename "$src" .c)"
  "$cc" -O2 -Wall -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" \
    -o "$out/lib$name.so" "$src"
done
