#!/bin/bash
# Build step run by Maven (generate-sources): copies the app's sources without the three
# library-internal files, unpacks the AARs onto the class path, and has Debian's aapt make R
# and the binary resources that Robolectric reads.
set -e
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f $FRAMEWORK ]; then
    echo "aapt or $FRAMEWORK missing: sudo apt-get install aapt android-framework-res" >&2
    exit 1
fi
rm -rf $T/app-src && cp -r src/main/java $T/app-src
rm $T/app-src/kotlin/ExceptionsKt.kt $T/app-src/com/airbnb/lottie/animation/keyframe/TextKeyframeAnimationCallback.java \
   $T/app-src/com/airbnb/lottie/model/MutablePair.java
mkdir -p $T/classes $T/aar $T/generated-sources/r
RES=() PKGS=()
for aar in $T/aars/*.aar; do
    d=$T/aar/$(basename $aar .aar)
    if [ ! -d $d ]; then
        unzip -q -o $aar -d $d
        [ -f $d/classes.jar ] && unzip -q -o $d/classes.jar -d $T/classes
        for j in $d/libs/*.jar; do [ -f $j ] && unzip -q -o $j -d $T/classes; done
        # this aapt predates aapt2's <id> tag in values files and API 31's android:lStar
        [ -d $d/res ] && find $d/res -path '*values*' -name '*.xml' -exec sed -i -e 's#<attr name="android:lStar"/>##' -e 's#<id name="\([^"]*\)"[^/]*/>#<item type="id" name="\1"/>#g' {} +
    fi
    [ -d $d/res ] && [ -n "$(ls $d/res)" ] && RES+=(-S $d/res) && PKGS+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
    -A src/main/assets -I $FRAMEWORK -J $T/generated-sources/r -F $T/fox.ap_ \
    --extra-packages $(IFS=:; echo "${PKGS[*]}")
# core reads ColorStateListItem_android_lStar, which this framework lacks: point it at app:lStar
find $T/generated-sources/r -name R.java -exec sed -i 's#\(\s*public static \(final \)\?int ColorStateListItem_\)lStar = \([0-9]*\);#&\n\1android_lStar = \3;#' {} +
mkdir -p $T/classes/com/android/tools
cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$T/fox.ap_
android_custom_package=com.qulik.fox.app
PROPS
