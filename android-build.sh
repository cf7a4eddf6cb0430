#!/bin/bash
# Run by Maven (generate-sources) with the build directory as $1: unpacks the AARs that Maven copied to $1/aar-deps,
# puts their classes with the app's classes, links src/main/res with every AAR's res/ by Debian's aapt, and
# writes R, the resource holders of package res and Robolectric's test_config.properties.
set -e
B=$1; A=$B/aars; G=$B/generated-sources/r
rm -rf "$A" "$G"; mkdir -p "$A" "$G/res" "$B/classes" "$B/test-classes/com/android/tools"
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
R=$G/com/project/xenotictracker/R.java
sed -i "s/public static final class/public static class/; s/public final class R /public class R /" "$R"
echo "package res; public class R extends com.project.xenotictracker.R {}" > "$G/res/R.java"
for t in id:IdRes layout:LayoutRes string:StringRes drawable:AppDrawables color:ColorRes dimen:DimenRes anim:AnimRes \
         raw:RawResources style:StyleRes integer:IntegerRes; do
  if grep -q "public static class ${t%%:*} " "$R"; then
    echo "package res; public class ${t#*:} extends com.project.xenotictracker.R.${t%%:*} {}" > "$G/res/${t#*:}.java"
  fi
done
# the lesser names some files use for a holder point at the main holder of their type
for t in Ids:IdRes Layouts:LayoutRes Strings:StringRes Styles:StyleRes Anims:AnimRes Dimens:DimenRes Colors:ColorRes \
         DrawableRes:AppDrawables DeviceDrawables:AppDrawables DeviceIcons:AppDrawables IconRes:AppDrawables \
         Icons:AppDrawables MarkerDrawables:AppDrawables MapMarkers:AppDrawables; do
  echo "package res; public class ${t%%:*} extends ${t#*:} {}" > "$G/res/${t%%:*}.java"
done
printf '%s\n' "android_merged_manifest=$PWD/src/main/AndroidManifest.xml" "android_resource_apk=$B/resources.ap_" \
  "android_merged_assets=$PWD/src/main/assets" "android_custom_package=com.project.xenotictracker" \
  > "$B/test-classes/com/android/tools/test_config.properties"
