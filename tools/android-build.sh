#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks every AAR dependency (classes into
# target/classes, androidx.test's into target/test-classes), packages the app's and the libraries'
# resources with Debian's aapt into target/resources.ap_, writes the libraries' R.java into
# target/generated-sources/aapt, and tells Robolectric where the manifest and resources are.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources/aapt
mkdir -p "$target/aars" "$target/classes" "$target/test-classes/com/android/tools" "$gen" "$target/aapt-r"

res_args=() packages=()
for aar in $(tr ':' '\n' < "$target/aars.txt"); do
  dir=$target/aars/$(basename "$aar" .aar)
  dest=$target/classes
  case $aar in */androidx/test/*) dest=$target/test-classes ;; esac
  if [ ! -d "$dir" ]; then
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
    done
    if [ -d "$dir/res" ]; then
      # aapt1 reads neither aapt2's <id name="x"/> nor the API 31 attribute android:lStar.
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
        -e '/<attr name="android:lStar"\s*\/>/d' {} +
    fi
  fi
  [ "$dest" = "$target/classes" ] || continue
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
# aapt1 links against the API 29 framework, which has no foregroundServiceType "specialUse" (API
# 34): it packages a copy without it, while Robolectric reads the manifest itself.
sed 's/ *android:foregroundServiceType="specialUse"//' "$base/src/main/AndroidManifest.xml" > "$target/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay \
  -M "$target/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -A "$base/src/main/assets" -I "$framework" --extra-packages "$extra" \
  -F "$target/resources.ap_" -J "$target/aapt-r"

# The app's own R.java is the hand-written one under src/main/java; keep only the libraries'.
rm -rf "$gen" && mkdir -p "$gen"
cp -r "$target/aapt-r/." "$gen/"
rm -f "$gen/net/sybetec/quickdraw/R.java"
# androidx.core reads ColorStateListItem_android_lStar on SDK 31+; aapt1 did not generate it.
sed -i 's/^\(\s*\)public static final int ColorStateListItem_lStar=\([^;]*\);/&\n\1public static final int ColorStateListItem_android_lStar=\2;/' \
  "$gen/androidx/core/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=net.sybetec.quickdraw
EOF
