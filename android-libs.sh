#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): unpacks the AAR dependencies that
# copy-dependencies put under TARGET/aar, so compiler and Surefire see their classes, and makes the
# libraries' R classes and the resource package that Robolectric loads with Debian's aapt.
# Usage: android-libs.sh TARGET MANIFEST FRAMEWORK_RES_APK
set -euo pipefail
target=$1 manifest=$2 framework=$3
unpacked=$target/aar/unpacked
rm -rf "$unpacked" "$target/generated-sources/aapt"
mkdir -p "$unpacked" "$target/classes" "$target/test-classes" "$target/generated-sources/aapt"

# Unzips an AAR's classes.jar and libs/*.jar into the given class folder.
unpack() {
    local aar=$1 classes=$2 dir=$unpacked/$(basename "$1" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    return 0
}

resources=() packages=()
for aar in "$target"/aar/main/*.aar; do
    unpack "$aar" "$target/classes"
    dir=$unpacked/$(basename "$aar" .aar)
    if [ -d "$dir/res" ]; then
        # Debian's aapt reads neither <id name="x"/> nor the android:lStar attribute.
        { grep -rlZ -e '<id name=' -e 'android:lStar' "$dir/res" || true; } | xargs -0 -r sed -i \
            -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' -e '/android:lStar/d'
        resources+=(-S "$dir/res")
    fi
    # A library whose code reads resources, its own or its dependencies', has a non-empty R.txt.
    [ -s "$dir/R.txt" ] || continue
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # androidx.core is aapt's own package below; androidx.viewpager's R is committed.
    case $package in androidx.core|androidx.viewpager|'') ;; *) packages+=("$package") ;; esac
done
for aar in "$target"/aar/test/*.aar; do
    [ -e "$target/aar/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$manifest" -I "$framework" "${resources[@]}" \
    -J "$target/generated-sources/aapt" --custom-package androidx.core --extra-packages "$extra" \
    -F "$target/resources.ap_"
