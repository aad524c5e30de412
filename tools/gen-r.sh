#!/bin/sh
# Run by `mvn generate-sources` (exec-maven-plugin, right after the AAR unpack into target/aars).
# Debian's aapt2 + framework-res.apk (API 29): apt-get install -y aapt android-framework-res
# Out: target/generated-sources/r/**/R.java (app + every library package, same ids; javac compiles them),
#      target/r/res.apk (src/main/AndroidManifest.xml + app res + library res as overlays),
#      target/test-classes/com/android/tools/test_config.properties (Robolectric binary resources).
set -eu
cd "$(dirname "$0")/.."
AARS=target/aars OUT=target/r GEN=target/generated-sources/r CFG=target/test-classes/com/android/tools
MANIFEST=src/main/AndroidManifest.xml FW=/usr/share/android-framework-res/framework-res.apk
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $MANIFEST | head -1)
STAMP=$(cat $AARS/*/.source $MANIFEST "$0" $(find src/main/res -type f 2>/dev/null) | cksum)
if [ -f $OUT/stamp ] && [ "$(cat $OUT/stamp)" = "$STAMP" ] && [ -f $CFG/test_config.properties ]; then exit 0; fi
rm -rf $OUT $GEN; mkdir -p $OUT/compiled $GEN $CFG
# 1. compile each library's res/; androidx.core declares android:lStar (API 31), which the API-29 framework-res.apk
#    lacks: drop it from the unpacked copy (re-unpacked whenever the AAR changes)
grep -rl 'android:lStar' $AARS/*/res | xargs -r sed -i '/<attr name="android:lStar"\/>/d; s/ android:lStar="[^"]*"//'
for d in $AARS/*/res; do
  if [ -n "$(ls -A $d)" ]; then aapt2 compile --dir $d -o $OUT/compiled/$(basename ${d%/res}).zip; fi
done
OVERLAYS=$(for z in $OUT/compiled/*.zip; do printf ' -R %s' $z; done)
if [ -d src/main/res ]; then aapt2 compile --dir src/main/res -o $OUT/app.zip; OVERLAYS="$OVERLAYS -R $OUT/app.zip"; fi
# 2. library packages: every AAR with symbols in R.txt gets its own R class (AGP does the same)
PKGS=$(for d in $AARS/*; do [ -s $d/R.txt ] && sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1; done | sort -u | paste -sd: -)
# 3. link: app manifest, libraries (then app res) as overlays, one R.java per package
aapt2 link -I $FW --manifest $MANIFEST --auto-add-overlay $OVERLAYS --java $GEN --extra-packages "$PKGS" \
  --min-sdk-version 30 --target-sdk-version 34 -o $OUT/res.apk
# android:lStar was dropped (step 1): alias core's R.styleable.ColorStateListItem_android_lStar to app:lStar
sed -i 's/^\( *\)public static final int ColorStateListItem_lStar=\([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar=\2;/' \
  $(grep -rl 'ColorStateListItem_lStar=' $GEN)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$PWD/$MANIFEST" "$PWD/$OUT/res.apk" $APP_PKG > $CFG/test_config.properties
echo "$STAMP" > $OUT/stamp
echo "gen-r: $(find $GEN -name R.java | wc -l) R.java, $(ls $OUT/compiled | wc -l) res overlays -> $OUT/res.apk"
