#!/bin/bash
# Build step (run by Maven in generate-sources): compiles the stand-ins of the app's native
# libraries (stubs/native, see the comments there) for this machine into target/native, so that
# System.loadLibrary finds them through -Djava.library.path=target/native.
set -e
cd "$(dirname "$0")/.."
OUT="$PWD/target/native"
mkdir -p "$OUT"
JDK="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
INC=(-I"$JDK/include" -I"$JDK/include/linux")
gcc -shared -fPIC -O2 "${INC[@]}" -o "$OUT/libafantinative.so" stubs/native/afantinative.c
gcc -shared -fPIC -O2 "${INC[@]}" -o "$OUT/libuninstall-jni.so" stubs/native/uninstall_jni.c
