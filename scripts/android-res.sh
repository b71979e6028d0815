#!/usr/bin/env bash
# Android resources and AAR classes for the Maven build (run by exec-maven-plugin in generate-sources,
# after maven-dependency-plugin has copied the AARs to BUILD/aar and BUILD/aar-test).
#  - unzips each AAR; its classes.jar and libs/*.jar go into BUILD/classes (test AARs: BUILD/test-classes)
#  - rewrites <id name="x"/> to <item type="id" name="x"/> in the unzipped res (aapt v1 refuses the former)
#  - runs Debian's aapt: R.java of the app and of every AAR package into BUILD/generated-sources/r,
#    and the resource apk BUILD/resources.ap_ that Robolectric loads (test_config.properties).
# Usage: android-res.sh BASEDIR BUILD
set -euo pipefail
base=$1
out=$2
work="$out/aar-unpacked"
gen="$out/generated-sources/r"
apk="$out/resources.ap_"
framework=/usr/share/android-framework-res/framework-res.apk

# Old outputs first, so that no stale class or resource stays.
rm -rf "$work" "$gen" "$apk" "$out/classes" "$out/test-classes"
mkdir -p "$work" "$gen" "$out/classes" "$out/test-classes"

res_dirs=()
packages=()

# unpack AAR CLASSDIR: unzip the AAR, its jars into CLASSDIR; note its res/ and package for aapt.
unpack() {
    local aar=$1 classes=$2 with_res=$3
    local dir="$work/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    local jar
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    [ "$with_res" = yes ] || return 0
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        find "$dir/res" -path '*/values*/*.xml' -exec \
            sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res_dirs+=("$dir/res")
    fi
    local pkg
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
    return 0
}

shopt -s nullglob
for aar in "$out"/aar/*.aar; do
    unpack "$aar" "$out/classes" yes
done
# Test-scope AARs (androidx.test, tracing): classes only; skip those that are main-scope AARs too.
for aar in "$out"/aar-test/*.aar; do
    [ -f "$out/aar/$(basename "$aar")" ] || unpack "$aar" "$out/test-classes" no
done

args=(package -f --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework")
# The app's own res comes first: aapt takes the first match.
[ -d "$base/src/main/res" ] && args+=(-S "$base/src/main/res")
for r in "${res_dirs[@]}"; do args+=(-S "$r"); done
[ -d "$base/src/main/assets" ] && args+=(-A "$base/src/main/assets")
extra=$(printf '%s\n' "${packages[@]}" | grep -vx 'com.ralnorix.aismarthome' | sort -u | paste -sd: -)
args+=(-m -J "$gen")
[ -n "$extra" ] && args+=(--extra-packages "$extra")
args+=(-F "$apk")

echo "aapt: ${#res_dirs[@]} AAR res dirs; R for com.ralnorix.aismarthome and $(printf '%s\n' "${packages[@]}" | sort -u | wc -l) AAR packages"
aapt "${args[@]}"
