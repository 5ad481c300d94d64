#!/usr/bin/env bash
# Turns the AARs that maven-dependency-plugin copied to target/aars into what javac/kotlinc and
# Robolectric need:  classes (target/classes), R.java for the app and every library package
# (target/generated-sources/r), a merged manifest + resources apk (target/android), and
# com/android/tools/test_config.properties (target/generated-test-resources/robolectric).
set -euo pipefail
BASE=$1; T=$2
APP_PKG=com.alvifen.patient
AARS=$T/aars; X=$T/android/aar; GEN=$T/generated-sources/r; OUT=$T/android; CLS=$T/classes
mkdir -p "$X" "$GEN" "$OUT" "$CLS" "$T/generated-test-resources/robolectric/com/android/tools"

# framework resources to link against: API 34 resources.arsc from Robolectric's android-all 14 jar
# (Debian's API-29 framework-res.apk lacks android:lStar & the API-31 splash-screen attrs;
#  aapt v1 can't parse the android-all 15 arsc).
FW=$OUT/android-34-res.apk
if [ ! -s "$FW" ]; then
  FWJAR=$T/fw/android-all-14.jar
  tmp=$(mktemp -d); unzip -q -o "$FWJAR" resources.arsc AndroidManifest.xml -d "$tmp"
  (cd "$tmp" && zip -q -0 "$FW" resources.arsc AndroidManifest.xml); rm -rf "$tmp"
fi

S=(); PKGS=(); MANIFESTS=()
for aar in "$AARS"/*.aar; do
  n=$(basename "$aar" .aar); d=$X/$n
  if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
    # aapt v1 rejects <id name=".."/> in values ("Found tag id where item is expected")
    if [ -d "$d/res" ]; then
      grep -rlE '<id ' "$d/res" --include='*.xml' 2>/dev/null | xargs -r sed -i -E \
        's#<id ([^>]*[^/])/>#<item type="id" \1/>#g; s#<id ([^>]*)/>#<item type="id" \1/>#g; s#<id ([^>]*)>[[:space:]]*</id>#<item type="id" \1/>#g'  || true
    fi
    # classes: AAR classes.jar + libs/*.jar straight into target/classes (compile + test classpath)
    if [ -s "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d "$CLS" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' || true; fi
    for j in "$d"/libs/*.jar; do if [ -e "$j" ]; then unzip -q -o "$j" -d "$CLS" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' || true; fi; done
    touch "$d"
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then S+=(-S "$d/res"); fi
  MANIFESTS+=("$d/AndroidManifest.xml")
  # a library needs an R class only if its R.txt declares symbols
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -n "$p" ]; then PKGS+=("$p"); fi
  fi
done

python3 "$BASE/scripts/merge_manifest.py" "$BASE/src/main/AndroidManifest.xml" "$OUT/AndroidManifest.xml" "${MANIFESTS[@]}"

ASSETS=(); if [ -d "$BASE/src/main/assets" ]; then ASSETS=(-A "$BASE/src/main/assets"); fi
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -vx "$APP_PKG" | paste -sd: -)
rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay \
  -M "$OUT/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${S[@]}" \
  "${ASSETS[@]}" \
  -I "$FW" \
  -J "$GEN" --extra-packages "$EXTRA" \
  --output-text-symbols "$OUT" \
  -F "$OUT/resources.ap_" 2>&1 | { grep -v -e "nothing matches overlay file" -e "skipping file .\.keep" || true; }

cat > "$T/generated-test-resources/robolectric/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$OUT/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "aapt.sh: ${#S[@]} res args, $(echo "$EXTRA" | tr ':' '\n' | wc -l) extra R packages, apk $(stat -c %s "$OUT/resources.ap_") bytes"
