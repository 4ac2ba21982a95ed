#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the AARs' classes on the class paths, makes R with Debian's
# aapt from the app's and the AARs' resources, and tells Robolectric where the app's files are.
set -euo pipefail
cd "$(dirname "$0")"
top=$PWD
out=target
mkdir -p $out/classes $out/test-classes/com/android/tools $out/generated-sources/aapt $out/aar/x

res_args=()
packages=()
for aar in $out/aar/main/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$out/aar/x/$name
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $out/classes
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d $out/classes; done
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  # The first commit's own androidx/cardview/R.java stands for cardview's R.
  if [ -s "$dir/R.txt" ] && [ "$package" != androidx.cardview ]; then packages+=("$package"); fi
done

# AARs that only the tests use (androidx.test's monitor comes from Robolectric as an AAR).
for aar in $out/aar/test/*.aar; do
  [ -f "$out/aar/main/$(basename "$aar")" ] && continue
  dir=$out/aar/x/test-$(basename "$aar" .aar)
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $out/test-classes
done
# The AARs' manifests and service lists would overwrite each other there.
rm -rf $out/classes/META-INF $out/test-classes/META-INF

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $out/generated-sources/aapt --extra-packages "$extra" -F $out/resources.ap_

cat > $out/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/$out/resources.ap_
android_merged_assets=$top/src/main/assets
android_custom_package=com.evsaro.rdkmobile
EOF
