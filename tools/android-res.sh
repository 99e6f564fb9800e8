#!/usr/bin/env bash
# Android bits that Maven cannot do by itself (run by exec-maven-plugin in generate-sources):
#  1. unpack each AAR (copied by maven-dependency-plugin to target/aars/{main,test}) and put its
#     classes.jar (+ libs/*.jar) into target/classes or target/test-classes, where kotlinc, javac
#     and surefire see them;
#  2. run Debian's aapt (v1) over src/main/res + every AAR's res: R.java for the app and for every
#     library package (--extra-packages; Compose etc. need androidx.*.R at run time) and a
#     resources APK for Robolectric;
#  3. write com/android/tools/test_config.properties, which points Robolectric at that APK.
# Usage: android-res.sh <basedir> <target dir>
set -euo pipefail
B=$1
T=$2
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk   # Debian package android-framework-res
GEN=$T/generated-sources/aapt
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt" >&2; exit 1; }

rm -rf "$T/aar" "$GEN"
mkdir -p "$T/aar" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

res=() pkgs=()
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for f in "$T"/aars/$scope/*.aar; do
    d=$T/aar/$(basename "$f" .aar)
    unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$out" -x 'META-INF/MANIFEST.MF'
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt v1 does not know aapt2's <id name="x"/> shorthand
      find "$d/res" -path '*/values*' -name '*.xml' -exec \
        sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
      # API 29's framework-res.apk has no android:lStar (androidx.core's ColorStateListItem)
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<attr name="android:lStar"\s*/>##g' {} +
      res+=(-S "$d/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
  done
done

[ -d "$B/src/main/res" ] && res=(-S "$B/src/main/res" "${res[@]}")   # app first: it wins overlays
extra=$(IFS=:; echo "${pkgs[*]}")
# API 29's framework-res.apk has no foregroundServiceType "microphone" (API 30): aapt gets a copy
# without it; Robolectric reads the manifest itself.
mkdir -p "$T/aapt"
sed 's#android:foregroundServiceType="microphone"##' "$B/src/main/AndroidManifest.xml" > "$T/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay \
  -M "$T/aapt/AndroidManifest.xml" "${res[@]}" \
  -I "$FRAMEWORK" --extra-packages "$extra" \
  $([ -d "$B/src/main/assets" ] && echo -A "$B/src/main/assets") \
  -J "$GEN" -F "$T/resources.ap_"

# A checked-in R.java for the app package wins over the generated one (its ids are pinned by
# res/values/public.xml, so both agree with resources.ap_).
app=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$B/src/main/AndroidManifest.xml" | head -1)
if [ -f "$B/src/main/java/${app//.//}/R.java" ]; then rm -f "$GEN/${app//.//}/R.java"; fi

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$app
android_merged_assets=$B/src/main/assets
EOF
