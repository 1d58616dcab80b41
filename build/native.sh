#!/usr/bin/env bash
# Builds the stand-in for the relay library (stubs/native, handing on to stubs/java com.solvalor.relay)
# with gcc into the directory $1 (e.g. target/native): libSAP_sconeW_masi_M.so, the name SAScsCore loads
# from SDK 23 on, and libSAP_sconeW_masi.so (SDK 22 and below).
set -euo pipefail
out=$1; mkdir -p "$out"
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -o "$out/libSAP_sconeW_masi_M.so" stubs/native/*.c
cp "$out/libSAP_sconeW_masi_M.so" "$out/libSAP_sconeW_masi.so"
