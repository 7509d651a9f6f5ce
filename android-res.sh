#!/bin/sh
# Run by Maven before compiling: unpacks the AARs that Maven copied to target/aar-files, puts their
# classes on the class path, compiles and links all Android resources with Debian's aapt2 (libraries,
# then Capacitor, then the app: later overlays win) and tells Robolectric where they are.
set -e
cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
rm -rf aar flat
mkdir -p aar flat/lib classes generated-sources/r test-classes/com/android/tools
packages=
for file in aar-files/*.aar; do
    name=$(basename "$file" .aar)
    unzip -qo "$file" -d "aar/$name"
    for jar in "aar/$name"/classes.jar "aar/$name"/libs/*.jar; do
        [ ! -f "$jar" ] || unzip -qo "$jar" -x 'META-INF/*' -d classes
    done
    [ ! -d "aar/$name/res" ] || aapt2 compile --dir "aar/$name/res" -o "flat/lib/$name.zip"
    packages="$packages --extra-packages $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar/$name/AndroidManifest.xml")"
done
aapt2 compile --dir "$cap/res" -o flat/capacitor.zip
aapt2 compile --dir ../src/main/res -o flat/app.zip
# The app's own R (de.seldemex.R) is committed: its ids are kept, and the R written is Capacitor's.
aapt2 link -o resources.ap_ -I android-link.jar --manifest ../src/main/AndroidManifest.xml \
    --stable-ids ../src/main/stable-ids.txt --auto-add-overlay $(printf -- '-R %s ' flat/lib/*.zip) \
    -R flat/capacitor.zip -R flat/app.zip -A ../src/main/assets -A "$cap/assets" \
    --java generated-sources/r --custom-package com.getcapacitor.android $packages
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=de.seldemex\n' \
    "$PWD/../src/main/AndroidManifest.xml" "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
