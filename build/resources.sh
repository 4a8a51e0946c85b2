#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the AARs (classes onto the class path, res into the
# link), compiles src/main/aidl with Debian's aidl, links the resources with Debian's aapt into
# R.java and a resources.ap_, and writes Robolectric's test_config.properties.
set -euo pipefail
t=target; aar=$t/aar
framework=/usr/share/android-framework-res/framework-res.apk
res=()
pkgs=com.apktool.app.hider:com.seltatra.hider.vault.commons:com.seltatra.hider.vault.dialer
mkdir -p $t/classes
for f in $aar/*.aar; do
  d=${f%.aar}; rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done

gen=$t/generated-sources/aidl
rm -rf $gen; mkdir -p $gen
if [ -d src/main/aidl ]; then
  find src/main/aidl -name '*.aidl' | while read -r f; do
    grep -qE '^\s*parcelable\s' "$f" || aidl -Isrc/main/aidl -o$gen "$f"
  done
fi

mkdir -p $t/generated-sources/r $t/res $t/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I $framework --extra-packages "$pkgs" \
  -J $t/generated-sources/r -F $t/res/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$t/res/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
  > $t/test-classes/com/android/tools/test_config.properties
