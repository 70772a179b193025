#!/usr/bin/env bash
# Unpacks the support-library AARs (Maven resolves them but puts none on a class path),
# puts their classes on the class path and makes R with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf $T/aar && mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/aapt
res=(); pkgs=(); n=0
unpack() { # list-file classes-dir
  while read -r aar; do
    [ -n "$aar" ] || continue
    n=$((n+1)); d=$T/aar/$n
    unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
    if [ "$2" = $T/classes ] && [ -d "$d/res" ]; then
      res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done < <(tr ':' '\n' < "$1")
}
unpack $T/aars-main.txt $T/classes
unpack $T/aars-test.txt $T/test-classes
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/aapt -F $T/resources.ap_
mkdir -p $T/test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$T/resources.ap_" \
  "$PWD/src/main/AndroidManifest.xml" > $T/test-classes/com/android/tools/test_config.properties
