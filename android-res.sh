#!/usr/bin/env bash
# Called by the build with the AAR dependencies: unpacks them, puts their classes on the class
# paths, runs aapt for R and the resource apk, and builds the stand-in update apk.
set -euo pipefail
t=target
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p $t/aar $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=(-S src/main/res)
for aar in "$@"; do
    d=$t/aar/$(basename "$aar" .aar)
    rm -rf "$d" && unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes -x 'META-INF/*'
    if [ -d "$d/res" ]; then
        # Debian's aapt reads neither <id> tags nor the android:lStar attribute.
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"/d' {} +
        res+=(-S "$d/res")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    --extra-packages androidx.core:androidx.activity:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup \
    -J $t/generated-sources/r -F $t/resources.ap_ -A src/main/assets -I $fw
# This app at a newer version for the stand-in update server, and another app's for the tests.
newer() { aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -I $fw \
    --replace-version --version-code 2 --version-name 1.1 "$@"; }
newer -F $t/update.apk
newer --rename-manifest-package app.zalvario.other -F $t/other.apk
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=app.zalvario.codes
PROPS
