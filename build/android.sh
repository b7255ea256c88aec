#!/bin/bash
# Runs in Maven's generate-sources phase: unpacks the aar libraries, puts their classes where
# javac and the tests see them, and has aapt make the R classes and the resource package.
set -e
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
aar_dir="$target/aar"
mkdir -p "$target/classes" "$target/generated-sources/r"
res_args=()
packages=()
for aar in "$aar_dir"/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        (cd "$target/classes" && unzip -q -o "$dir/classes.jar" -x 'META-INF/*')
    fi
    if [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
    fi
    if [ -f "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
mkdir -p "$base/src/main/res"
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -J "$target/generated-sources/r" \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F "$target/resources.ap_"

# The app's JNI libraries, one for each System.loadLibrary name, into the folder that the tests'
# java.library.path names.
java_home="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
mkdir -p "$target/native"
for source in "$base"/src/main/c/Wrapper*.c; do
    name="$(basename "$source" .c)"
    gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
        "$base/src/main/c/model.c" "$source" -o "$target/native/lib$name.so"
done
