#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin:copy put the AARs
# listed in pom.xml into target/aar/main and target/aar/test.
#  1. classes.jar (+ libs/*.jar) of main AARs -> target/classes, of test AARs -> target/test-classes
#  2. Debian's aapt (v1) links the manifest + src/main/res + every AAR's res/ against
#     framework-res.apk (API 29) -> target/res.apk (Robolectric reads it, see test_config.properties)
#     and R.java for every library package (--extra-packages, non-final ids)
#  3. javac compiles the R.java files into target/classes, so kotlinc sees R on its class path
set -euo pipefail
cd "$(dirname "$0")"
T=target FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { echo "build-res: apt-get install -y aapt android-framework-res" >&2; exit 1; }
rm -rf $T/aar-x $T/r; mkdir -p $T/aar-x $T/classes $T/test-classes $T/r
S=() P=()
for f in $T/aar/*/*.aar; do
  scope=$(basename "$(dirname "$f")"); d=$T/aar-x/$scope-$(basename "$f" .aar)
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] || continue
  # aapt v1 lacks aapt2's <id name=".."/> shorthand, and API 29 has no android:lStar (androidx.core
  # >= 1.7 declares it in styleable ColorStateListItem): drop it here, re-add its R field below
  find "$d/res" -path '*/values*/*.xml' -exec sed -i -E -e 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g' \
    -e '/<attr name="android:lStar" *\/>/d' {} +
  S+=(-S "$d/res"); P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  -I $FW -J $T/r --extra-packages "$(IFS=:; echo "${P[*]}")" -F $T/res.apk
# ColorStateListInflaterCompat reads R.styleable.ColorStateListItem_android_lStar: alias it to the
# index of core's own lStar attr in the same styleable (else NoSuchFieldError at run time)
find $T/r -name R.java -exec sed -i -E 's/^( *public static int ColorStateListItem_)lStar = ([0-9]+);/&\n\1android_lStar = \2;/' {} +
# The app's own R class is src/main/java/com/telriza/amp/R.java: only the libraries' R.java are built here
rm -f $T/r/com/telriza/amp/R.java
javac -nowarn --release 11 -d $T/classes $(find $T/r -name R.java)
echo "build-res: linked $((${#S[@]} / 2)) AAR res dirs; $(find $T/r -name R.java | wc -l) R.java; $T/res.apk"
