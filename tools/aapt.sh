#!/bin/bash
# Unpacks the AARs copied by maven-dependency-plugin, puts their classes on the class path
# (main AARs -> target/classes, test-only AARs -> target/test-classes), sanitises their res/ for
# Debian's aapt 1 (API 29 era), links app + library resources into one binary resource apk
# and generates the library R classes (same ids as in the apk).
set -euo pipefail
OUT=$1; FW=$2; BASE=$(cd "$(dirname "$0")/.." && pwd)
MAN=$BASE/src/main/AndroidManifest.xml; APPRES=$BASE/src/main/res
AARS=$OUT/aars; LIBRES=$OUT/libres; GEN=$OUT/generated-sources/aapt
rm -rf "$AARS" "$OUT/aars-test" "$LIBRES" "$GEN" "$OUT/staged-src"; mkdir -p "$AARS" "$LIBRES" "$GEN" "$OUT/classes" "$OUT/test-classes"
S=(); PKGS=()
# test-scope AARs (aar-files/test minus aar-files/main): classes only, into target/test-classes
for f in "$OUT"/aar-files/test/*.aar; do
  [ -f "$OUT/aar-files/main/$(basename "$f")" ] && continue
  n=$(basename "$f" .aar); mkdir -p "$OUT/aars-test/$n"; unzip -qo "$f" -d "$OUT/aars-test/$n"
  for j in "$OUT/aars-test/$n/classes.jar" "$OUT/aars-test/$n"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$OUT/test-classes" -x 'META-INF/MANIFEST.MF'; done
done
for f in "$OUT"/aar-files/main/*.aar; do
  n=$(basename "$f" .aar); d=$AARS/$n
  unzip -qo "$f" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$OUT/classes" -x 'META-INF/MANIFEST.MF'; done
  pkg=$(grep -oE 'package="[^"]+"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -s "$d/R.txt" ] && PKGS+=("$pkg")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then cp -r "$d/res" "$LIBRES/$n"; S+=(-S "$LIBRES/$n"); fi
done
# aapt 1 does not know <id name=".."/> (aapt2 syntax)
find "$LIBRES" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
# drop framework attributes newer than framework-res.apk (API 29), e.g. android:lStar
FWATTRS=$OUT/framework-attrs.txt
[ -s "$FWATTRS" ] || aapt dump resources "$FW" | grep -oE 'spec resource 0x0101[0-9a-f]{4} android:attr/[A-Za-z0-9_]+' | sed 's#.*/##' | sort -u > "$FWATTRS"
for a in $(grep -rhoE 'android:[A-Za-z0-9_]+' "$LIBRES" | sed 's/android://' | sort -u | comm -23 - "$FWATTRS"); do
  case $a in Theme|attr|integer|style|string|color|drawable|dimen|id|layout|anim|animator) continue;; esac
  echo "aapt.sh: stripping unknown framework attribute android:$a" >&2
  grep -rlE "android:$a\b" "$LIBRES" | xargs -r sed -i -E "s#<attr name=\"android:$a\"[^>]*/>#<attr name=\"android_$a\" format=\"string\"/>#g; /<item name=\"android:$a\">.*<\/item>/d; s# android:$a=\"[^\"]*\"##g"
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd:)
ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors \
  -M "$MAN" -S "$APPRES" "${S[@]}" "${ASSETS[@]}" -I "$FW" \
  -F "$OUT/resources.ap_" -J "$GEN" --output-text-symbols "$OUT" --extra-packages "$EXTRA"
# The app's own R.java is committed (ids pinned by res/values/public.xml): check, then drop the generated one
APP=$(grep -oE 'package="[^"]+"' "$MAN" | head -1 | cut -d'"' -f2); REL=${APP//.//}/R.java
if [ -f "$BASE/src/main/java/$REL" ]; then
  grep -oE 'int [A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+' "$BASE/src/main/java/$REL" | tr -d ' ' | sed 's/int//' | while IFS== read -r k v; do
    grep -qE "int $k=$v;" "$GEN/$REL" || { echo "aapt.sh: committed R.$k=$v differs from the resource apk" >&2; exit 1; }
  done
  rm "$GEN/$REL"
fi
