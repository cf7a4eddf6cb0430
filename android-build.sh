#!/bin/bash
# Run by Maven (generate-sources) with the build directory as $1: unpacks the AARs that Maven copied to $1/aar-deps,
# puts their classes with the app's classes, links src/main/res with every AAR's res/ by Debian's aapt, and
# writes R and Robolectric's test_config.properties.
set -e
B=$1; A=$B/aars; G=$B/generated-sources/r
rm -rf "$A" "$G"; mkdir -p "$A" "$G" "$B/classes" "$B/test-classes/com/android/tools"
S=(); P=()
for f in "$B"/aar-deps/*.aar; do
  d=$A/$(basename "$f" .aar); unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qqo "$d/classes.jar" -d "$B/classes"
  if [ -d "$d/res" ]; then
    # aapt 1 rejects <id name="x"/> in values files
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    S+=(-S "$d/res")
    P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$G" -F "$B/resources.ap_" --extra-packages "$(IFS=:; echo "${P[*]}")"
printf '%s\n' "android_merged_manifest=$PWD/src/main/AndroidManifest.xml" "android_resource_apk=$B/resources.ap_" \
  "android_merged_assets=$PWD/src/main/assets" "android_custom_package=com.project.xenotictracker" \
  > "$B/test-classes/com/android/tools/test_config.properties"
