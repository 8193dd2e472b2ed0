#!/usr/bin/env bash
# Called by pom.xml (generate-sources) with the build folder: puts the classes of the AARs that
# maven-dependency-plugin collected in target/aar on the class path (target/classes), then compiles
# the app's resources together with theirs in one aapt run, which writes the resource apk that
# Robolectric loads and an R class for each library package. The hand-written com.brilero.R stays.
set -euo pipefail
target=$1
unpacked=$target/aar-unpacked
gen=$target/generated-sources/r
rm -rf "$unpacked" "$gen"
mkdir -p "$unpacked" "$gen" "$target/classes" "$target/assets"

res=()
packages=()
for aar in "$target"/aar/*.aar; do
    dir=$unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ]; then
        # aapt1 does not take <id name="x"/> in values.
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i -E 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' {} +
        res+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)")
    fi
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F "$target/app.ap_" -J "$gen" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm "$gen/com/brilero/R.java"
