#!/bin/bash
# Usage: android-prep.sh <target dir>. Unpacks AARs copied by maven-dependency-plugin into
# <target>/aars, puts their classes into <target>/classes, compiles all res with Debian aapt v1,
# writes R.java to <target>/generated-sources/r and test_config.properties for Robolectric.
set -euo pipefail
T=$(cd "$1" && pwd); B=$(dirname "$T")
FW=/usr/share/android-framework-res/framework-res.apk
AAR=$T/aar; mkdir -p "$AAR" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
pkgs=(); resdirs=()
for f in "$T"/aars/*.aar; do
  n=$(basename "$f" .aar); d=$AAR/$n
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$f" -d "$d" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 2>/dev/null || true
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -x "META-INF/*" "module-info.class" -d "$T/classes" 2>/dev/null || true
    done
    touch "$d"
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && resdirs+=("$d/res")
done
# framework-res of API 29 lacks android:lStar (API 31, used by androidx.core >= 1.7): a tiny extra
# "android" package that defines only attr lStar at its real id 0x0101055b, passed as a second -I.
FWX=$T/fw-extra; mkdir -p "$FWX/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$FWX/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x0101055b"/></resources>' > "$FWX/res/values/attrs.xml"
aapt package -f -x -M "$FWX/AndroidManifest.xml" -S "$FWX/res" -F "$FWX/fw-extra.apk"
# library patches for aapt v1 / API 29 framework-res
source "$B/android-res-patch.sh" 2>/dev/null || true
S=(-S "$B/src/main/res" -S "$B/stubs/res"); for r in "${resdirs[@]}"; do S+=(-S "$r"); done
# androidx.navigation.common needs only the R$styleable that src/main/java holds.
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx 'androidx.navigation.common' | sort -u | paste -sd: -)
# API 29's framework-res lacks the camera and microphone service types (API 30): aapt gets the
# manifest without them; Robolectric reads src/main/AndroidManifest.xml itself.
mkdir -p "$T/aapt-manifest"
sed 's/ android:foregroundServiceType="[^"]*"//' "$B/src/main/AndroidManifest.xml" > "$T/aapt-manifest/AndroidManifest.xml"
rm -f "$T/resources.ap_"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$T/aapt-manifest/AndroidManifest.xml" -I "$FW" -I "$FWX/fw-extra.apk" "${S[@]}" \
  -J "$T/generated-sources/r" --extra-packages "$extra" \
  -F "$T/resources.ap_" ${AAPT_EXTRA:-} 2>&1 | grep -v "is beyond type entryCount\|entry count inconsistent" || true
[ -f "$T/resources.ap_" ] || { echo "aapt failed" >&2; exit 1; }
# src/main/java holds androidx.recyclerview.R$styleable: drop the generated twin.
perl -0pi -e 's/\n    public static final class styleable \{.*?\n    \};?\n/\n/s' "$T/generated-sources/r/androidx/recyclerview/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_resources=$B/src/main/res
android_merged_assets=$B/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$B/src/main/AndroidManifest.xml" | head -1)
P
