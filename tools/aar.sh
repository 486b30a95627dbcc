#!/bin/sh
# Unpacks the AARs that maven-dependency-plugin copied: their classes go onto the main or test
# class path, their resources and R classes into one aapt v1 run (Debian's aapt) that also makes
# the app's R and target/res.apk, the resource APK that Robolectric loads.
set -e
T=target
rm -rf $T/aar $T/gen
mkdir -p $T/aar $T/gen $T/classes $T/test-classes
res=""
pkgs=""
for a in $T/aars-main/*.aar $T/aars-test/*.aar; do
  out=$T/classes
  case $a in $T/aars-test/*) out=$T/test-classes ;; esac
  d=$T/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$out"; fi
  if [ -d "$d/res" ]; then
    # aapt v1 reads neither aapt2's <id name=...> nor the API 31 attribute android:lStar.
    if [ -f "$d/res/values/values.xml" ]; then
      sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' "$d/res/values/values.xml"
    fi
    res="$res -S $d/res"
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/gen -F $T/res.apk \
  --extra-packages "${pkgs#:}"
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
