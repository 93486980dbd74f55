#!/bin/sh
# Part of the Maven build (generate-sources): puts each AAR's classes on the class path and builds the
# resource package that Robolectric loads, with the R classes of the library packages, using Debian's aapt.
set -e
FRAMEWORK_RES="$1"
T=target
rm -rf "$T/aar" "$T/aar-res" "$T/generated-sources/aapt"
mkdir -p "$T/aar" "$T/aar-res" "$T/classes" "$T/generated-sources/aapt"
packages=com.torretix.plugins.signal
resources=""
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"
  done
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$package" ] && packages="$packages:$package"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" "$T/aar-res/$name"
    # Two aapt2-only forms that aapt (v1) refuses: <id name=".."/> and the API 31 attribute lStar.
    find "$T/aar-res/$name" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
    resources="$resources -S $T/aar-res/$name"
  fi
done
assets=""
[ -d src/main/assets ] && assets="-A src/main/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $resources $assets \
  -I "$FRAMEWORK_RES" -J "$T/generated-sources/aapt" -F "$T/resources.ap_" --extra-packages "$packages"
# These packages keep the R.java of the first commit; public.xml pins its ids.
rm -f "$T/generated-sources/aapt/com/calvenix/app/R.java" "$T/generated-sources/aapt/androidx/recyclerview/R.java"
