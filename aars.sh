#!/bin/bash
# Run by Maven in generate-sources, after copy-dependencies put the AARs in target/aars:
# puts each AAR's classes on the class path, links the app's resources with theirs (Debian's aapt),
# compiles R for com.prisazo and each library, and points Robolectric at the linked resources.
set -e
t=$PWD/target
rm -rf "$t/aar" "$t/r"
mkdir -p "$t/aar" "$t/r" "$t/classes" "$t/test-classes/com/android/tools"
res=(-S src/main/res)
pkgs=()
for a in "$t"/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$t/classes"
  done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/app.apk" -m -J "$t/r" --extra-packages "$extra"
javac -nowarn -d "$t/classes" $(find "$t/r" -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$t/app.apk" "$PWD/src/main/AndroidManifest.xml" \
  > "$t/test-classes/com/android/tools/test_config.properties"
