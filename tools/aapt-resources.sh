#!/usr/bin/env bash
# Links the app's resources with every unpacked AAR's by Debian's aapt: writes the resources file
# Robolectric loads, the libraries' R classes (the app keeps its committed R.java) and the
# test_config.properties that points Robolectric at them. Argument: the build directory.
set -euo pipefail
out=$1
root=$(cd "$(dirname "$0")/.." && pwd)
gen=$out/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen"
args=() pkgs=()
for aar in "$out"/aar/*/; do
  if [ -d "$aar/res" ]; then
    # this aapt reads neither <id name=".."/> nor the lStar attribute (framework-res here is API 29)
    { grep -rlE "<id name=|android:lStar" "$aar/res" || true; } | xargs -r sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"/d'
    args+=(-S "$aar/res")
  fi
  if [ -f "$aar/AndroidManifest.xml" ]; then
    pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" \
  "${args[@]}" -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
  -F "$out/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm -f "$gen/com/dalvitro/evovoice/R.java"
conf=$out/res-test-config/com/android/tools
mkdir -p "$conf"
cat > "$conf/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.dalvitro.evovoice
PROPS
