#!/usr/bin/env bash
# Runs in generate-sources (from pom.xml). Needs: unzip, aapt, /usr/share/android-framework-res/framework-res.apk
#  1. unpack target/aar-files/*.aar to target/aar/<name>/ and their classes.jar (+libs/*.jar) into target/classes
#  2. aapt: app res + every AAR's res -> target/app.ap_, and an R.java for every library package that has an R.txt
set -euo pipefail
cd "$(dirname "$0")/.."
T=target; FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes"
uz() { unzip -qq -o "$@" 2>/dev/null || [ $? -eq 11 ]; }   # 11: a name pattern matched nothing
# android: attrs that the API-29 framework-res knows; AARs may declare newer ones (e.g. core's android:lStar, API 31)
fw_attrs=" $(aapt dump resources "$FW" | sed -n 's#.* android:attr/\([A-Za-z_]*\):.*#\1#p' | sort -u | tr '\n' ' ') "
res=(); pkgs=()
for f in "$T"/aar-files/*.aar; do
  d="$T/aar/$(basename "$f" .aar)"
  rm -rf "$d"; mkdir -p "$d"
  uz "$f" classes.jar 'libs/*' R.txt AndroidManifest.xml 'res/*' -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && uz "$j" -d "$T/classes"; done  # keep META-INF/*.kotlin_module (kotlinc needs them)
  if [ -d "$d/res" ]; then
    # aapt v1 does not know aapt2's <id name="x"/> shorthand
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' {} +
    # drop <attr name="android:X"/> (in declare-styleable) where X is newer than the framework-res we compile against
    for a in $(grep -rhoE '<attr name="android:[A-Za-z_]+"' "$d/res" | sed -E 's/.*android:([A-Za-z_]+)"/\1/' | sort -u); do
      case "$fw_attrs" in *" $a "*) ;; *) echo "android-res: dropping android:$a from $d"; find "$d/res" -name '*.xml' -exec sed -i "/<attr name=\"android:$a\" *\/>/d" {} + ;; esac
    done
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
rm -rf "$T/aapt-r" "$T/generated-sources/aapt" && mkdir -p "$T/aapt-r" "$T/generated-sources/aapt"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res "${res[@]}" \
  -I "$FW" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$T/aapt-r" -F "$T/app.ap_"
# R classes that are hand-written (ids pinned by res/values/public.xml) are not replaced by aapt's
rm -f "$T/aapt-r/com/meldenor/bro/R.java"
cp -r "$T/aapt-r/." "$T/generated-sources/aapt/"
