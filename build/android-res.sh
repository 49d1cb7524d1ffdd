#!/usr/bin/env bash
# Android resources + AAR class path for a Maven/Robolectric build without the Android SDK.
# Runs in generate-sources (exec-maven-plugin), after maven-dependency-plugin:copy-dependencies
# has copied every AAR to
#   target/aar/<artifactId>.aar       (compile/runtime scope)
#   target/aar-test/<artifactId>.aar  (test scope only)
# It
#   0. unzips each AAR to target/aar[-test]/<artifactId>/;
#   1. puts each AAR's classes.jar (+ libs/*.jar) on the class path by unpacking it into
#      target/classes (main) or target/test-classes (test-only AARs);
#   2. copies each AAR's res/ to target/aapt/res/<artifactId>, rewriting the AAPT2-only
#      <id name=".."/> short form that aapt 1 rejects;
#   3. runs Debian's aapt over src/main/res + all AAR res against framework-res.apk (API 29)
#      plus build/android-ext (framework attrs newer than API 29):
#      R.java for the app and for every AAR package -> target/generated-sources/aapt,
#      compiled resources (resources.arsc + binary XML) -> target/aapt/resources.ap_,
#      which Robolectric loads (binary resources mode) via test_config.properties.
# Needs: aapt, android-framework-res, unzip (Debian packages).
set -euo pipefail

BASE=${1:?basedir}
OUT=${2:?build directory}
FRAMEWORK=${3:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}

command -v "$AAPT" >/dev/null || { echo "android-res.sh: $AAPT not found (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "android-res.sh: $FRAMEWORK missing (apt-get install android-framework-res)" >&2; exit 1; }

GEN="$OUT/generated-sources/aapt"
WORK="$OUT/aapt"
rm -rf "$GEN" "$WORK/res"
mkdir -p "$GEN" "$WORK/res" "$OUT/classes" "$OUT/test-classes"

# 0. explode the AARs (only what the build uses)
for a in "$OUT"/aar/*.aar "$OUT"/aar-test/*.aar; do
  [ -f "$a" ] || continue
  d="${a%.aar}"; rm -rf "$d"; mkdir -p "$d"
  rc=0; unzip -qq -o "$a" 'classes.jar' 'libs/*' 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$d" 2>/dev/null || rc=$?
  [ $rc -eq 0 ] || [ $rc -eq 11 ] || { echo "android-res.sh: cannot unzip $a" >&2; exit 1; }  # 11 = some names absent
done

# 1. classes of the AARs onto the class path
unpack_classes() { # $1 = exploded aar dir, $2 = destination class dir
  local j
  for j in "$1"/classes.jar "$1"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qq -o "$j" -d "$2"; fi
  done
  rm -f "$2/module-info.class"
}
for d in "$OUT"/aar/*/; do if [ -d "$d" ]; then unpack_classes "$d" "$OUT/classes"; fi; done
for d in "$OUT"/aar-test/*/; do if [ -d "$d" ]; then unpack_classes "$d" "$OUT/test-classes"; fi; done

# 2. library resources; the app's own res comes first (leftmost -S wins)
RES_ARGS=(-S "$BASE/src/main/res")
EXTRA=()
for d in "$OUT"/aar/*/; do
  [ -d "$d" ] || continue
  name=$(basename "$d")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" 2>/dev/null | head -1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$WORK/res/$name"
    RES_ARGS+=(-S "$WORK/res/$name")
  fi
  # an AAR whose R.txt has symbols references <its package>.R at run time
  if [ -n "$pkg" ] && [ -s "$d/R.txt" ]; then EXTRA+=("$pkg"); fi
done
# AAPT2 short form <id name="x"/> (lifecycle >= 2.8, savedstate, activity) -> aapt 1 form
{ grep -rl '<id name=' "$WORK/res" || true; } | while read -r f; do
  sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$f"
done

# 3. aapt
# Framework attrs newer than API 29 (android:lStar, API 31, in androidx.core >= 1.7's
# <declare-styleable name="ColorStateListItem">) come from a stub package "android"
# (package id 0x01 via -x) that holds only their public ids. It is given as the first -I, so
# its android:foregroundServiceType (with the API-34 flags microphone and specialUse, which the
# manifest uses) is the one aapt reads.
"$AAPT" package -f -x -M "$BASE/build/android-ext/AndroidManifest.xml" \
  -S "$BASE/build/android-ext/res" -F "$WORK/android-ext.apk"
EXTRA_PKGS=$(IFS=:; echo "${EXTRA[*]}")
# aapt warns that the two "android" attr type specs differ in size: harmless, filtered out
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  "${RES_ARGS[@]}" \
  -I "$WORK/android-ext.apk" -I "$FRAMEWORK" \
  --extra-packages "$EXTRA_PKGS" \
  -J "$GEN" \
  --output-text-symbols "$WORK" \
  -F "$WORK/resources.ap_" \
  2> >(grep -v -E 'ResourceType W .*(entry count inconsistent|is beyond type entryCount)' >&2)

echo "android-res.sh: $(find "$GEN" -name R.java | wc -l) R.java (app + ${#EXTRA[@]} AAR packages), $WORK/resources.ap_"
