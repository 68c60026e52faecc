# Unpacks the AARs into target/classes, links their resources with the app's by aapt2 (R with final ids), turns the AIDL into Java.
set -e
cd "$(dirname "$0")/.."
FW=target/android-all-14.jar
L=""; P=""; rm -rf target/flat; mkdir -p target/flat target/classes target/generated-sources/r
for a in target/aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d target/classes -x 'META-INF/*' 2>/dev/null || true
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d target/classes -x 'META-INF/*'; done
  if [ -d "$d/res" ]; then n=$(basename "$d"); aapt2 compile --dir "$d/res" -o "target/flat/$n.zip"; L="$L -R target/flat/$n.zip"; fi
  if [ -s "$d/R.txt" ]; then P="$P:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"; fi
done
aapt2 compile --dir src/main/res -o target/flat/app.zip
aapt2 link -o target/resources.apk -I "$FW" --manifest src/main/AndroidManifest.xml $L -R target/flat/app.zip --auto-add-overlay \
  --java target/generated-sources/r --extra-packages "${P#:}"
# the media service's AIDL interface (Intent.aidl only declares the SDK's parcelable)
rm -rf target/generated-sources/aidl; mkdir -p target/generated-sources/aidl
for f in $(find src/main/aidl -name '*.aidl' ! -path '*/android/*'); do aidl -Isrc/main/aidl -otarget/generated-sources/aidl "$f"; done
