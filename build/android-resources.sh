#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes on the class path and makes R and the
# resource package with Debian's aapt (see README).
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target="$base/target"
work="$target/aars"
gen="$target/generated-sources/r"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$gen"
res_args=()
packages=()
unpack() { # scope dir, classes dir
    for aar in "$work/$1"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        out="$work/unpacked/$name"
        [ -d "$out" ] && continue
        mkdir -p "$out"
        unzip -q -o "$aar" -d "$out"
        [ -f "$out/classes.jar" ] && unzip -q -o "$out/classes.jar" -d "$2"
        if [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then
            values="$out/res/values/values.xml"
            [ -f "$values" ] && sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' "$values"
            res_args+=(-S "$out/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)")
        fi
    done
}
rm -rf "$work/unpacked"
unpack compile "$target/classes"
unpack test "$target/test-classes"
extra=$(IFS=:; echo "${packages[*]}")
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    $( [ -d "$base/src/main/assets" ] && echo -A "$base/src/main/assets" ) \
    -I "$framework" -J "$gen" --extra-packages "$extra" -F "$target/resources.ap_"
# The first commit holds its own Manifest class.
find "$gen" -name Manifest.java -delete
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.solnerix.badabebaibcebe
PROPS
