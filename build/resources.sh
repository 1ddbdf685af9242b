#!/bin/bash
# Compiles the app's resources and those of its Android libraries with Debian's aapt into R.java files and a
# resource package for Robolectric, and puts the libraries' classes into target/classes.
# Usage: build/resources.sh FRAMEWORK_RES_APK   (run by Maven in generate-sources, from the project root)
set -euo pipefail
FRAMEWORK=${1:-/usr/share/android-framework-res/framework-res.apk}
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar-fixed
for f in $T/aar-files/*.aar; do
  d=$T/aar/$(basename "$f" .aar)
  [ -d "$d" ] || { mkdir -p "$d" && unzip -qo "$f" -d "$d"; }
done
python3 build/fix_aar_res.py $T/aar $T/aar-fixed
resdirs=() packages=()
for d in $T/aar-fixed/*/; do
  name=$(basename "$d")
  [ -d "$d/res" ] && resdirs+=(-S "$d/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$T/aar/$name/AndroidManifest.xml" | head -1)
  # androidx.cardview.R is given in src/main/java with its own values: aapt must not write a second one.
  [ -n "$pkg" ] && [ "$pkg" != androidx.cardview ] && packages+=("$pkg")
done
for jar in $T/aar/*/classes.jar $T/aar/*/libs/*.jar; do
  [ -f "$jar" ] && (cd $T/classes && unzip -qo "../../$jar" -x 'META-INF/*')
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${resdirs[@]}" -I "$FRAMEWORK" --extra-packages "$extra" -F $T/app.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$(pwd)/$T/app.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=com.torteno
PROPS
