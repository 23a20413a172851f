#!/usr/bin/env bash
# Unpacks the support library AARs, puts their classes on the class path and makes R and the
# resource apk with aapt (run by Maven in generate-sources).
set -euo pipefail
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r $t/aar-x
res=(-S src/main/res)
pkgs=()
for aar in $t/aar/*.aar; do
    d=$t/aar-x/$(basename "$aar" .aar)
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes -x 'META-INF/*' || true
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1))
done
for aar in $t/test-aar/*.aar; do
    unzip -p "$aar" classes.jar > $t/tmp.jar && unzip -qo $t/tmp.jar -d $t/test-classes -x 'META-INF/*' || true
done
rm -f $t/tmp.jar
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
    "${res[@]}" -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
here=$(pwd)
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$here/$t/resources.ap_
android_merged_manifest=$here/src/main/AndroidManifest.xml
android_merged_assets=$here/src/main/assets
android_custom_package=com.bribera.nadadering.arenaofvalor
PROPS
