#!/bin/bash
# Build step (run by Maven in generate-sources): unpacks the AAR libraries that Maven copied into
# target/aar/{main,test} onto the class paths, has Debian's aapt make R and the resource apk from
# src/main/res and the libraries' res, and writes Robolectric's test_config.properties.
set -e
cd "$(dirname "$0")/.."
ROOT="$PWD"
T="$ROOT/target"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/aar-x"
RES_ARGS=()
PKGS=()
unpack() { # $1 aar, $2 classes dir
  local name; name=$(basename "$1" .aar)
  local x="$T/aar-x/$name"
  rm -rf "$x"; mkdir -p "$x"
  (cd "$x" && jar xf "$1")
  if [ -f "$x/classes.jar" ]; then (cd "$2" && jar xf "$x/classes.jar"); fi
  for lib in "$x"/libs/*.jar; do [ -f "$lib" ] && (cd "$2" && jar xf "$lib"); done
  rm -rf "$2/META-INF"
}
for aar in "$T"/aar/main/*.aar; do
  [ -f "$aar" ] || continue
  unpack "$aar" "$T/classes"
  x="$T/aar-x/$(basename "$aar" .aar)"
  if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
    RES_ARGS+=(-S "$x/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  fi
done
for aar in "$T"/aar/test/*.aar; do
  [ -f "$aar" ] || continue
  [ -f "$T/aar/main/$(basename "$aar")" ] && continue
  unpack "$aar" "$T/test-classes"
done
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
PKGS+=(com.gensee.rtlib)  # the live SDK's R: the screens use R.id.search_bar and R.id.title from it as their own ids
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" "${ASSETS[@]}" \
  ${EXTRA:+--extra-packages "$EXTRA"} -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_"
# The server stand-in's downloads, read as its data files packages/NAME from the test class path:
# this app's package as the update it offers, and a resource package for each skin of
# stubs/server/skins/<res_name>/.
P="$T/test-classes/stubserver/data/packages"
mkdir -p "$P"
cp "$T/resources.ap_" "$P/toptutor.apk"
for skin in stubs/server/skins/*/; do
  aapt package -f -M "$skin/AndroidManifest.xml" -S "$skin/res" -I "$FRAMEWORK" -F "$P/skin_$(basename "$skin").apk"
done
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.obtezo.toptutor
PROPS
