#!/usr/bin/env bash
# android-prep.sh BASEDIR BUILD_DIR FRAMEWORK_RES_APK JAR_TOOL  (run by exec-maven-plugin in generate-sources)
# 1 unpack the AARs/apklibs copied to BUILD_DIR/aar/{main,test}; 2 classes.jar (+libs/*.jar) -> BUILD_DIR/classes
# (test-only AARs -> test-classes); 3 apklib sources -> generated-sources/apklib; 4 aapt: R.java for app + library
# packages, BUILD_DIR/resources.ap_; 5 com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
base=$(cd "$1" && pwd); build=$(mkdir -p "$2" && cd "$2" && pwd); framework=$3; jar=$4
aar=$build/aar; x=$aar/x; gen=$build/generated-sources
rm -rf "$x" "$gen/r" "$gen/apklib"
mkdir -p "$x" "$gen/r" "$gen/apklib" "$build/classes" "$build/test-classes"
manifest_package() { tr '\n' ' ' < "$1" | sed -n 's/.*<manifest[^>]*[[:space:]]package="\([^"]*\)".*/\1/p'; }
explode() {  # explode SCOPE_DIR CLASSES_OUTPUT_DIR
  local f name d j
  for f in "$1"/*.aar "$1"/*.apklib; do
    [ -e "$f" ] || continue
    name=$(basename "$f"); d=$x/${name%.*}
    mkdir -p "$d"; (cd "$d" && "$jar" xf "$f")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -e "$j" ]; then (cd "$2" && "$jar" xf "$j" && rm -f META-INF/MANIFEST.MF); fi
    done
    if [ -d "$d/src" ]; then cp -R "$d/src/." "$gen/apklib/"; fi
  done
}
explode "$aar/main" "$build/classes"
explode "$aar/test" "$build/test-classes"
res_args=(); pkgs=()
for d in "$x"/*; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  has_res=false; [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && has_res=true
  $has_res && res_args+=(-S "$d/res")
  # a library needs its own R class if it has resources or an R.txt (symbols of its dependencies)
  if $has_res || [ -s "$d/R.txt" ]; then pkgs+=("$(manifest_package "$d/AndroidManifest.xml")"); fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
asset_args=(); [ -d "$base/src/main/assets" ] && asset_args=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" "${asset_args[@]}" -I "$framework" \
  -J "$gen/r" ${extra:+--extra-packages "$extra"} -F "$build/resources.ap_"
mkdir -p "$build/test-classes/com/android/tools"
cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$build/resources.ap_
android_custom_package=$(manifest_package "$base/src/main/AndroidManifest.xml")
PROPS
echo "android-prep: R.java for the app + ${#pkgs[@]} library packages, $build/resources.ap_"
