#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) right after
# dependency:copy-dependencies has copied every AAR dependency to
# target/aar/<scope>/<groupId>.<artifactId>-<version>.aar. It
#  1. puts each AAR's classes (classes.jar, libs/*.jar) in target/classes
#     (compile/provided scope) or target/test-classes (runtime/test scope):
#     Maven puts no AAR on a class path, but both output folders always are;
#  2. runs aapt on src/main/res and the AARs' res (the app's own come first
#     and win): R.java for the app and for every AAR package that has
#     resources (same ids), and target/resources.ap_ with src/main/assets
#     (sound and video stored uncompressed) for Robolectric;
#  3. writes com/android/tools/test_config.properties, which Robolectric reads.
set -euo pipefail
target=$(cd "$1" && pwd)
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
if ! command -v aapt >/dev/null || [ ! -f "$framework" ]; then
  echo "android-prepare.sh: needs aapt and $framework: apt-get install aapt android-framework-res" >&2
  exit 1
fi

res=(-S src/main/res)
assets=()
if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
pkgs=()
for aar in "$target"/aar/*/*.aar; do
  [ -f "$aar" ] || continue
  dir=${aar%.aar}
  scope=$(basename "$(dirname "$aar")")
  rm -rf "$dir" && unzip -q "$aar" -d "$dir"
  case $scope in
    compile|provided|system) out=$target/classes ;;
    *) out=$target/test-classes ;;
  esac
  mkdir -p "$out"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
  done
  if [ "$scope" = test ]; then continue; fi
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  if [ -d "$dir/assets" ]; then assets+=(-A "$dir/assets"); fi
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -0 mp4 -0 mp3 -0 wav -0 ogg \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  ${extra:+--extra-packages "$extra"}

mkdir -p "$target/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$target/resources.ap_" \
  > "$target/test-classes/com/android/tools/test_config.properties"
