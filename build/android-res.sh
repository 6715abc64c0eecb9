#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes into target/classes) and makes R and target/resources.ap_ with aapt.
set -e
cd target
rm -rf aarx && mkdir -p aarx classes generated-sources/r
res="" pkgs=""
for f in aar/*.aar; do
  n=$(basename "$f" .aar)
  mkdir -p "aarx/$n" && (cd "aarx/$n" && jar xf "../../$f")
  [ -f "aarx/$n/classes.jar" ] && (cd classes && jar xf "../aarx/$n/classes.jar")
  [ -d "aarx/$n/res" ] && [ -n "$(ls -A "aarx/$n/res")" ] && res="$res -S aarx/$n/res"
  if [ -s "aarx/$n/R.txt" ]; then
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aarx/$n/AndroidManifest.xml" | head -1)"
  fi
done
rm -rf classes/META-INF
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_ \
  --extra-packages "${pkgs#:}"
# The app keeps its own Manifest.java; drop the copy aapt writes for a declared <permission>.
rm -f generated-sources/r/com/dradetro/partner/Manifest.java
