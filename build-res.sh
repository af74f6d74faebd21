#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied into target/aar,
# puts their classes into target/classes, takes cordova.js from the npm package cordova-android@10.1.1
# and packages the app's resources and assets with Debian's aapt into target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/generated-sources/r $T/assets $T/test-classes/com/android/tools
res=() pkgs=()
for aar in $T/aar/*.aar; do
    d=${aar%.aar}
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d $T/classes; fi
    done
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    # Only androidx res: support-compat 28's clash with androidx.core's.
    if [[ $pkg == androidx.* && -d $d/res ]]; then
        # aapt1 reads AAPT2's <id name="..."/> only as <item type="id" .../>.
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name="\([^"]*\)"[^/]*/>|<item type="id" name="\1"/>|g' {} +
        res+=(-S "$d/res")
        if [ "$pkg" != androidx.core ]; then pkgs+=("$pkg"); fi
    fi
done
if [ ! -f $T/cordova-android-10.1.1.tgz ]; then
    (cd $T && npm pack -q cordova-android@10.1.1 > /dev/null)
fi
cp -r src/main/assets/. $T/assets/
tar xzf $T/cordova-android-10.1.1.tgz -O package/templates/project/assets/www/cordova.js > $T/assets/www/cordova.js
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A $T/assets -F $T/resources.ap_ \
    -J $T/generated-sources/r --custom-package androidx.core --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
echo "android_resource_apk=$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
