#!/usr/bin/env bash
# Called by the pom (generate-sources): puts the AARs' classes on the class path and links the
# app's and the libraries' resources with Debian's aapt2 into R classes and target/resources.ap_,
# then tells Robolectric where the manifest and the linked resources are.
# Usage: bash resources.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
target=$1
framework=$2
root=$(pwd)
mkdir -p "$target/aars" "$target/flat" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

packages=()
res_args=()
for aar in $(ls "$target"/aar-files/*.aar | sort); do
  name=$(basename "$aar" .aar)
  dir="$target/aars/$name"
  if [ ! -f "$dir/.unpacked" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$target/classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      aapt2 compile --dir "$dir/res" -o "$target/flat/$name.zip"
    fi
    touch "$dir/.unpacked"
  fi
  [ -f "$target/flat/$name.zip" ] && res_args+=(-R "$target/flat/$name.zip")
  if [ -f "$dir/AndroidManifest.xml" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=(--extra-packages "$pkg")
  fi
done

rm -f "$target/app-res.zip"
aapt2 compile --dir src/main/res -o "$target/app-res.zip"
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt2 link --auto-add-overlay -I "$framework" --manifest src/main/AndroidManifest.xml \
  "${res_args[@]}" -R "$target/app-res.zip" "${assets[@]}" "${packages[@]}" \
  --java "$target/generated-sources/r" -o "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$(cd "$target" && pwd)/resources.ap_
android_custom_package=com.melmevik.Serko
EOF
