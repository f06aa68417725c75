#!/usr/bin/env bash
# Unpacks the androidx AARs that maven-dependency-plugin copied to target/aars (target/test-aars)
# into the class output, and compiles src/main/res with them through Debian's aapt into the
# resource APK Robolectric reads (target/resources.ap_) and the R classes of every package.
#   android-res.sh main <framework-res.apk>  |  android-res.sh test
set -euo pipefail
cd "$(dirname "$0")/.."
t=target

unpack() {  # unpack <aar dir> <class output>
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d=$t/aar/$(basename "$aar" .aar)
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -e "$j" ]; then unzip -qo "$j" -d "$2"; fi
    done
  done
}

if [ "$1" = test ]; then unpack $t/test-aars $t/test-classes; exit 0; fi

mkdir -p $t/classes
unpack $t/aars $t/classes
res=(-S src/main/res); pkgs=()
for d in $t/aar/*/; do
  [ -d "$d/res" ] || continue
  # aapt 1 (API 29) knows neither android:lStar (API 31) nor aapt2's <id name=".."/>.
  { grep -rl 'android:lStar\|<id name=' "$d/res" || true; } | xargs -r sed -i \
    -e '/<attr name="android:lStar"/d' -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g'
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
gen=$t/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen"
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f --auto-add-overlay --no-version-vectors -I "$2" "${res[@]}" "${assets[@]}" \
  -M src/main/AndroidManifest.xml --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -m -J "$gen" -F $t/resources.ap_
# The committed dev/nymph/auto/R.java is the one compiled.
rm "$gen/dev/nymph/auto/R.java"
# ContextCompat reads ColorStateListItem_android_lStar: alias it to the app attribute's index.
find "$gen" -name R.java | xargs sed -i \
  's/public static final int ColorStateListItem_lStar = \([0-9]*\);/&\n        public static final int ColorStateListItem_android_lStar = \1;/'
