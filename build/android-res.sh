#!/usr/bin/env bash
# Unpacks the support library's AARs, compiles the app's and the AARs' resources with aapt into
# target/resources.ap_ and R.java, and tells Robolectric where they are.
# Called by Maven (pom.xml, generate-sources) with the project's target folder.
set -euo pipefail
target=$1
cd "$(dirname "$0")/.."
res_args=() packages=() jars=()
for aar in "$target"/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && unzip -q "$aar")
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  jars+=("$dir/classes.jar")
done
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
{ echo "aar.classpath=$(IFS=:; echo "${jars[*]}")"; echo "aar.jars=$(IFS=,; echo "${jars[*]}")"; } > "$target/aar.properties"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
PROPS
