#!/bin/bash
# Run by Maven at generate-sources: fetches Capacitor's Android source, unpacks the AARs, links the resources.
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
[ -d $cap ] || npm install --prefix . --no-save --no-package-lock --legacy-peer-deps @capacitor/android@3.9.0
rm -rf target/aar target/r && mkdir -p target/aar target/r target/classes/com/android/tools
res=() pkgs=() n=0
for aar in $(tr : ' ' < target/aars.txt); do
  d=target/aar/$((n++)) && unzip -qo "$aar" -d $d
  unzip -qo $d/classes.jar -d target/classes
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
  [ -d $d/res ] || continue
  sed -i 's/<id name=/<item type="id" name=/' $d/res/values/values.xml 2>/dev/null || true
  res+=(-S $d/res)
done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res -S $cap/res "${res[@]}" -A src/main/assets -A $cap/assets \
  --custom-package com.getcapacitor.android --extra-packages $(IFS=:; echo "${pkgs[*]}") -J target/r -F target/res.apk
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/target/res.apk" \
  > target/classes/com/android/tools/test_config.properties
