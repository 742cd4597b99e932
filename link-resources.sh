#!/usr/bin/env bash
# Run by Maven in target/: unpacks the AARs' classes (the app's into classes, Robolectric's into
# test-aar-classes), links the resources with aapt into R sources (gen) and resources.ap_, and tells
# Robolectric where they are. Arguments: the project folder and the framework-res.apk to link against.
set -e
base=$1 framework=$2
rm -rf aar gen
mkdir -p aar gen classes test-aar-classes test-classes/com/android/tools
res= packages=
for f in aars/*.aar test-aars/*.aar; do
  d=aar/$(basename "$f" .aar)
  mkdir -p "$d"
  (cd "$d" && jar xf "../../$f")
  case $f in test-*) out=test-aar-classes ;; *) out=classes ;; esac
  if [ -f "$d/classes.jar" ]; then (cd $out && jar xf "../$d/classes.jar"); fi
  if [ -d "$d/res" ] && [ $out = classes ]; then
    res="$res -S $d/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $res \
  -I "$framework" -J gen -F resources.ap_ --extra-packages "${packages#:}"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n' \
  "$PWD/resources.ap_" "$base/src/main/AndroidManifest.xml" pl.com.cysario.subtitles_downloader \
  > test-classes/com/android/tools/test_config.properties
