#!/bin/bash
# Build step run by pom.xml (generate-sources): unpacks the AARs that maven-dependency-plugin copied
# to target/aar, puts their classes in target/classes, links the app's and the libraries' resources
# with aapt (R.java and target/resources.ap_) and writes Robolectric's test_config.properties.
set -e
base=$(pwd)
x=target/aar-unpacked
rm -rf "$x"
mkdir -p "$x" target/classes target/generated-sources/r target/test-classes/com/android/tools
res=()
packages=""
for aar in target/aar/*.aar; do
    dir="$x/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d target/classes; fi
    done
    if [ -s "$dir/R.txt" ]; then
        if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    fi
done
aapt package -f -m --auto-add-overlay --min-sdk-version 21 --target-sdk-version 34 \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r -F target/resources.ap_ \
    --extra-packages "$(echo "$packages" | sed 's/^://')" -S src/main/res "${res[@]}"
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/target/resources.ap_
android_custom_package=com.cynodex.chittrchattr
PROPS
