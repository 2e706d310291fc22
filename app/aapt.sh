#!/bin/bash
# Debian's aapt (v1) links the app's res with every AAR's res (unpacked by ../libs/unpack.sh) against
# framework-res: R.java for the app and each AAR package, and the resource apk that Robolectric loads.
set -e
libs=../libs/target/aar
out=target/generated-sources/r
mkdir -p "$out" target/test-classes/com/android/tools
res=(-S ../src/main/res)
for d in "$libs"/*/res; do res+=(-S "$d"); done
aapt package -f -m --auto-add-overlay --min-sdk-version 21 --target-sdk-version 29 \
    -M ../src/main/AndroidManifest.xml -A ../src/main/assets "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(paste -sd: "$libs/packages.txt")" \
    -J "$out" -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=target/resources.ap_
android_merged_manifest=../src/main/AndroidManifest.xml
android_custom_package=com.garmevik.shengkaiclient
PROPS
