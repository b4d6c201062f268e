#!/usr/bin/env bash
# Run by Maven in generate-sources. Unpacks the .aar libraries that maven-dependency-plugin copied
# to target/aar: their classes go to target/classes, their resources into one aapt run with the
# app's own. aapt writes R for the app and every library package to target/generated-sources/r,
# and target/app.ap_, the resource APK that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
rm -rf target/aar-unpacked target/generated-sources/r target/app.ap_
# aapt does not create its -J folder.
mkdir -p target/classes target/generated-sources/r target/aar-unpacked
res=()
packages=()
for aar in target/aar/*.aar; do
  dir=target/aar-unpacked/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    unzip -q -o "$dir/classes.jar" -d target/classes
  fi
  if [ -d "$dir/res" ]; then
    # Debian's aapt reads <id name="x"/> only in its <item type="id" name="x"/> form.
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i 's|<id name=|<item type="id" name=|g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -J target/generated-sources/r \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F target/app.ap_
# aapt exits 0 when it cannot write the -F file.
[ -s target/app.ap_ ] || { echo "aapt wrote no target/app.ap_" >&2; exit 1; }
