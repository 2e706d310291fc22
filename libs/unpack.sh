#!/bin/bash
# Unpacks every AAR in target/aar: classes (and bundled jars) into target/classes, res into
# target/aar/<name>/res with the three rewrites Debian's aapt v1 needs; lists the R packages.
set -e
cd target
rm -rf classes unpacked; mkdir -p classes/META-INF unpacked
: > aar/packages.txt
for aar in aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=aar/$name
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] || continue
        rm -rf unpacked/x; mkdir -p unpacked/x; unzip -q -o "$jar" -d unpacked/x
        # Keep each *.kotlin_module under its own name: two AARs are both called core.
        for m in unpacked/x/META-INF/*.kotlin_module; do
            [ -f "$m" ] && mv "$m" "classes/META-INF/$name-$(basename "$m")"
        done
        cp -r unpacked/x/. classes/
    done
    if [ -d "$dir/res" ]; then
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i \
            -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
            -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' \
            -e 's|\(<attr name="android:[^"]*"\) format="[^"]*"|\1|g' {} +
        find "$dir/res" -path '*/layout*/*.xml' -exec sed -i 's|"@id/|"@+id/|g' {} +
    fi
    if [ -s "$dir/R.txt" ]; then
        sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1 >> aar/packages.txt
    fi
done
rm -rf unpacked classes/META-INF/MANIFEST.MF
