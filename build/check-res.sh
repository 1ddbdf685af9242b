#!/bin/bash
# Compiles src/main/res with the libraries' resources (after one `mvn generate-sources`), into a scratch folder:
# prints aapt's errors only. Usage: bash build/check-res.sh
cd "$(dirname "$0")/.."
out=$(mktemp -d)
args=()
for d in target/aar-fixed/*/res; do args+=(-S "$d"); done
aapt package -f -m --auto-add-overlay -J "$out" -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out/app.ap_" && echo "aapt: OK"
rm -rf "$out"
