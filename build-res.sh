#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the androidx AARs onto the class path and compiles the
# app's resources with aapt into the resource apk, the library R classes and Robolectric's test_config.
set -euo pipefail
t=target
rm -rf $t/aar-x $t/generated-sources/aapt
mkdir -p $t/aar-x $t/classes $t/test-classes/com/android/tools $t/generated-sources/aapt
res=(); pkgs=()
for a in $t/aar/*.aar $t/aar-test/*.aar; do
    d=$t/aar-x/$(basename "$a" .aar)
    [ -d "$d" ] && continue            # a main AAR copied again with the test ones
    unzip -qo "$a" -d "$d"
    case $a in $t/aar-test/*) out=$t/test-classes ;; *) out=$t/classes ;; esac
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qqo "$j" -d "$out"
    done
    if [ -d "$d/res" ] && [ $out = $t/classes ]; then
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/generated-sources/aapt -F $t/resources.ap_
# The app's own R is src/main/java/com/dordevan/recorder/R.java; aapt gives its ids through public.xml.
rm $t/generated-sources/aapt/com/dordevan/recorder/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.dordevan.recorder
END
