#!/bin/bash
# Unpacks the AAR dependencies onto the class path and runs Debian's aapt over the app's and the
# libraries' resources: it makes R for the app and the libraries, and the resource apk Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/generated-sources/kapt $T/generated-sources/kaptKotlin $T/kaptStubs  # kapt is not incremental here
# classes kapt generated in an earlier run would keep Dagger from generating them again
[ -d $T/classes ] && find $T/classes \( -name '*_MembersInjector.class' -o -name '*_Factory.class' -o -name 'AppModule_*.class' \
    -o -name 'Dagger*.class' -o -name '*_ViewBinding*.class' \) -delete
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar-x

unpack() { # aar-dir, classes-dir
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        d=$T/aar-x/$(basename "$aar" .aar)
        if [ ! -d "$d" ]; then
            mkdir -p "$d" && unzip -qo "$aar" -d "$d"
            # aapt 1 rejects a format on android: attrs that are declared again in a styleable
            [ -d "$d/res" ] && find "$d/res" -path '*values*' -name '*.xml' -exec perl -pi -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g; s/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="$1"/g' {} +
        fi
        [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2" -x 'META-INF/*' >/dev/null 2>&1 || true
        for j in "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/*' >/dev/null 2>&1; done
        true
    done
}
unpack $T/aars $T/classes
unpack $T/test-aars $T/test-classes

# kapt drops target/classes from its class path: give it the AAR classes as a jar
(cd $T/classes && rm -f ../aar-classes.jar && jar cf ../aar-classes.jar .)

RES_ARGS=()
PKGS=()
for d in $T/aar-x/*/; do
    case "$d" in *test*) ;; esac
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        RES_ARGS+=(-S "$d/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
        if [ -n "$pkg" ] && [ -f "$d/classes.jar" ] && { unzip -p "$d/classes.jar" || true; } | grep -aq "${pkg//.//}/R\\$"; then
            PKGS+=("$pkg")
        fi
    fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK \
    -S src/main/res "${RES_ARGS[@]}" -J $T/generated-sources/r -F $T/app-resources.apk \
    ${EXTRA:+--extra-packages $EXTRA} >/dev/null
# strip aapt's javadoc from the generated R classes
find $T/generated-sources/r -name R.java -print0 | xargs -0 perl -0pi -e 's#/\*.*?\*/\n?##gs'

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app-resources.apk
android_custom_package=de.ixdaren.myrbox
PROPS
