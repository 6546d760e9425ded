#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs that Maven copied to $OUT/aar, puts their classes
# on the class path (in $OUT/classes), and makes R and the resource package with aapt2, from the app's
# res/ and the AARs' res/. Writes the test_config.properties through which Robolectric finds them.
set -euo pipefail
BASE=$(cd "$(dirname "$0")/.." && pwd)
OUT=${1:-$BASE/target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$OUT/classes" "$OUT/generated-sources/r" "$OUT/test-classes/com/android/tools" "$OUT/aapt2"
flat=()
pkgs=()
for aar in "$OUT"/aar/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$OUT/classes"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$OUT/aapt2/$(basename "$dir").zip"
    flat+=(-R "$OUT/aapt2/$(basename "$dir").zip")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
rm -f "$OUT/aapt2/app.zip"
aapt2 compile --dir "$BASE/src/main/res" -o "$OUT/aapt2/app.zip"
aapt2 link --auto-add-overlay ${extra:+--extra-packages "$extra"} \
  --manifest "$BASE/src/main/AndroidManifest.xml" -A "$BASE/src/main/assets" \
  -I "$FRAMEWORK" -o "$OUT/resources.ap_" --java "$OUT/generated-sources/r" \
  "$OUT/aapt2/app.zip" "${flat[@]}"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$OUT/resources.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_assets=$BASE/src/main/assets
android_custom_package=com.valrolio.rtrivr2
PROPS
