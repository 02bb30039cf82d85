#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AndroidX AARs' classes into target/classes, makes R and
# the resource apk with Debian's aapt, and builds the engine stand-in's libraries with gcc.
set -euo pipefail
java_home=$1
t=target
rm -rf $t/aar-x
mkdir -p $t/aar-x $t/classes $t/generated-sources/r $t/native
res=()
pkgs=()
for aar in $t/aar/*.aar; do
    d=$t/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # aapt 1 reads no <id name="x"/> shorthand
        find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$d/res")
        pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --custom-package com.evrevel.client --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.apk
gcc -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" -o $t/native/libclient.so stubs/engine/engine.c
for lib in openal server; do
    gcc -shared -fPIC -o $t/native/lib$lib.so -x c /dev/null
done
