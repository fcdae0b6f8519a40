#!/usr/bin/env bash
# Build step run by Maven (process-classes): compiles the stand-in for the app's missing native
# library (stubs/native/*.c) into $T/native/libnative-lib.so for this machine (Arm or x86).
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
T=${1:-$ROOT/target}
ls "$ROOT"/stubs/native/*.c >/dev/null 2>&1 || exit 0
JH=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$T/native"
gcc -shared -fPIC -O1 -I"$JH/include" -I"$JH/include/linux" -o "$T/native/libnative-lib.so" "$ROOT"/stubs/native/*.c
