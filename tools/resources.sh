#!/usr/bin/env bash
# Stands in for the Android Gradle plugin's resource step (run by Maven in generate-sources).
# Unpacks the AARs that maven-dependency-plugin copied to target/aar, puts their classes on the
# class path (target/classes), and links the app's and the AARs' resources with Debian's aapt into
# target/resources.ap_, the resource apk that Robolectric reads. R for the AndroidX packages goes to
# target/generated-sources/aapt; the app's and recyclerview's R stay the given ones in src/main/java.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
U=$T/aar-unpacked
G=$T/generated-sources/aapt
rm -rf "$U" "$G"
mkdir -p "$U" "$G" "$T/classes"

for f in "$T"/aar/*.aar; do
  n=$(basename "$f" .aar)
  unzip -qo "$f" -d "$U/$n"
  # META-INF/*.kotlin_module stays: without it coil.load and lifecycleScope go unresolved.
  [ -f "$U/$n/classes.jar" ] && unzip -qo "$U/$n/classes.jar" -d "$T/classes"
  for j in "$U/$n"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
done

# aapt 1 reads neither the aapt2 short form of an id nor core's API 31 attribute.
grep -rlE '<id name=' "$U"/*/res | xargs -r sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g'
sed -i 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' "$U/core/res/values/values.xml"

# The app first, then AARs with dependents before their dependencies (the first definition wins).
order="media3-ui media3-exoplayer appcompat appcompat-resources fragment activity media coil-base
  emoji2-views-helper emoji2 recyclerview customview-poolingcontainer core-ktx core"
printf "%s\n" $order > "$T/aar-order"
ls "$U" | grep -vxF -f "$T/aar-order" >> "$T/aar-order"
res=(-S src/main/res)
pkgs=()
while read -r n; do
  [ -d "$U/$n/res" ] && res+=(-S "$U/$n/res")
  pkg=$(grep -o 'package="[^"]*"' "$U/$n/AndroidManifest.xml" | cut -d'"' -f2)
  if [ -s "$U/$n/R.txt" ] && [ "$pkg" != androidx.recyclerview ]; then pkgs+=("$pkg"); fi
done < "$T/aar-order"

aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$G" -F "$T/resources.ap_"
# The given R files are compiled from src/main/java.
rm -f "$G/com/vallemex/app/R.java"
