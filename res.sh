#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar-files (their classes into target/classes) and
# makes R and target/resources.ap_ from src/main/res and the AARs' resources with Debian's aapt.
set -e
A=target/aar
mkdir -p target/classes
for f in target/aar-files/*.aar; do
  d=$A/$(basename $f .aar); mkdir -p $d; (cd $d && unzip -q -o ../../../$f)
  for j in $d/classes.jar $d/libs/*.jar; do [ -s $j ] && (cd target/classes && unzip -q -o ../../$j -x "META-INF/*") || true; done
done
find $A -path "*/res/values*/*.xml" | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
S=""; P=""
for d in $A/*; do
  if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then
    S="$S -S $d/res"
    P="$P:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | head -1 | cut -d'"' -f2)"
  fi
done
ASSETS=""; [ -d src/main/assets ] && ASSETS="-A src/main/assets"
rm -rf target/generated-sources/r; mkdir -p target/generated-sources/r
aapt package -f --auto-add-overlay -m -M src/main/AndroidManifest.xml -S src/main/res $S $ASSETS \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  -F target/resources.ap_ --extra-packages ${P#:}
