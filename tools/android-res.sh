#!/usr/bin/env bash
# Android resource step of the plain-Maven build; exec-maven-plugin runs it in generate-sources.
#
#  1. unpacks every AAR dependency (lists written by maven-dependency-plugin:build-classpath in
#     the initialize phase, in Maven's resolution order)
#  2. copies each AAR's classes.jar (+ libs/*.jar) content into target/classes (compile/runtime
#     AARs) or target/test-classes (test-only AARs such as androidx.test:monitor), so kotlinc,
#     javac and surefire all see the classes without any extra classpath plumbing
#  3. runs Debian's aapt (v1) over the app's res/ plus every AAR's res/ -> R.java for the app
#     package and for each library package (--extra-packages), and a resource apk for Robolectric
#  4. writes com/android/tools/test_config.properties (Robolectric's "build system API")
#
# Usage: tools/android-res.sh <basedir> <buildDir> <appPackage> [<applicationId>]
# Env:   AAPT (default aapt), FRAMEWORK_RES (default Debian's API-29 framework-res.apk),
#        FRAMEWORK_EXTRA_ATTRS  e.g. "lStar=0x01010647": android:attr entries newer than API 29
#        that AARs reference; a tiny stub package "android" holding them is added with a second -I.
set -euo pipefail

BASEDIR=${1:?basedir}
BUILD=${2:?build dir}
APP_PACKAGE=${3:?app package}
APP_ID=${4:-$APP_PACKAGE}   # application id (BuildConfig.APPLICATION_ID); R stays in APP_PACKAGE
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
FRAMEWORK_EXTRA_ATTRS=${FRAMEWORK_EXTRA_ATTRS:-}

MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
APP_RES=$BASEDIR/src/main/res
APP_ASSETS=$BASEDIR/src/main/assets
OUT=$BUILD/aapt
GEN=$BUILD/generated-sources/aapt
GEN_TEST_RES=$BUILD/generated-test-resources/aapt
CLASSES=$BUILD/classes
TEST_CLASSES=$BUILD/test-classes

command -v "$AAPT" >/dev/null || { echo "android-res.sh: '$AAPT' not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "android-res.sh: $FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }
[ -f "$MANIFEST" ] || { echo "android-res.sh: $MANIFEST missing" >&2; exit 1; }

rm -rf "$OUT/aars" "$OUT/framework-extra" "$GEN" "$GEN_TEST_RES"
mkdir -p "$OUT/aars" "$GEN" "$GEN_TEST_RES/com/android/tools" "$CLASSES" "$TEST_CLASSES"

unzip_to() { # zip dir
  if command -v unzip >/dev/null; then
    unzip -q -o "$1" -d "$2"
  else # JDK fallback
    local abs; abs=$(cd "$(dirname "$1")" && pwd)/$(basename "$1")
    (mkdir -p "$2" && cd "$2" && jar xf "$abs")
  fi
}

# ':'-separated lists from maven-dependency-plugin:build-classpath; pre-order, so a library
# comes before its own dependencies
read_list() { if [ -s "$1" ]; then tr ':' '\n' < "$1" | grep -v '^$' || true; fi; }
mapfile -t MAIN_AARS < <(read_list "$OUT/aars-main.txt")
mapfile -t ALL_AARS < <(read_list "$OUT/aars-test.txt")

RES_ARGS=()
EXTRA_PKGS=()
i=0
explode() { # aar classesDir -> sets AAR_DIR
  i=$((i + 1))
  AAR_DIR=$OUT/aars/$(printf '%02d' "$i")-$(basename "$1" .aar)
  unzip_to "$1" "$AAR_DIR"
  if [ -f "$AAR_DIR/classes.jar" ]; then unzip_to "$AAR_DIR/classes.jar" "$2"; fi
  if [ -d "$AAR_DIR/libs" ]; then
    for j in "$AAR_DIR"/libs/*.jar; do if [ -f "$j" ]; then unzip_to "$j" "$2"; fi; done
  fi
}

for aar in "${MAIN_AARS[@]}"; do
  explode "$aar" "$CLASSES"
  if [ -d "$AAR_DIR/res" ] && [ -n "$(ls -A "$AAR_DIR/res")" ]; then
    # aapt2-only shorthand in AAR values files that aapt v1 rejects:
    #   <id name="x"/>  ->  <item type="id" name="x"/>
    grep -rl --include='*.xml' '<id ' "$AAR_DIR/res" 2>/dev/null \
      | xargs -r sed -i -E 's#<id ([^>]*)/>#<item type="id" \1/>#g' || true
    RES_ARGS+=(-S "$AAR_DIR/res")
  fi
  # a library needs an R class of its own if it declares resources (non-empty R.txt)
  if [ -s "$AAR_DIR/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$AAR_DIR/AndroidManifest.xml" | head -1)
    if [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ]; then EXTRA_PKGS+=("$pkg"); fi
  fi
done

# test-only AARs (in the test list, not in the main list): classes only, no resources
for aar in "${ALL_AARS[@]}"; do
  found=
  for m in "${MAIN_AARS[@]}"; do if [ "$m" = "$aar" ]; then found=1; break; fi; done
  if [ -z "$found" ]; then explode "$aar" "$TEST_CLASSES"; fi
done

INCLUDE_ARGS=(-I "$FRAMEWORK_RES")
if [ -n "$FRAMEWORK_EXTRA_ATTRS" ]; then
  # stub "android" package with attrs newer than the API-29 framework-res (e.g. lStar, API 31)
  X=$OUT/framework-extra
  mkdir -p "$X/res/values"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$X/AndroidManifest.xml"
  { echo '<resources>'
    for a in ${FRAMEWORK_EXTRA_ATTRS//,/ }; do echo "  <attr name=\"${a%%=*}\"/>"; done
    echo '</resources>'; } > "$X/res/values/attrs.xml"
  { echo '<resources>'
    for a in ${FRAMEWORK_EXTRA_ATTRS//,/ }; do echo "  <public type=\"attr\" name=\"${a%%=*}\" id=\"${a#*=}\"/>"; done
    echo '</resources>'; } > "$X/res/values/public.xml"
  "$AAPT" package -f -x -M "$X/AndroidManifest.xml" -S "$X/res" -F "$X/framework-extra.apk"
  INCLUDE_ARGS+=(-I "$X/framework-extra.apk")
fi

mkdir -p "$OUT/aapt-manifest"
# The application id becomes the manifest's package and the resource table's package (as the
# runtime packageName that getIdentifier is given); class names stay in the R package.
sed -E "s/package=\"$APP_PACKAGE\"/package=\"$APP_ID\"/; s/android:name=\"\\./android:name=\"$APP_PACKAGE./" \
  "$MANIFEST" > "$OUT/AndroidManifest.xml"
# API-29 framework-res knows no foregroundServiceType "microphone" (API 30): aapt gets the manifest
# without that attribute, Robolectric reads the full one
sed -E 's/ *android:foregroundServiceType="[^"]*"//' "$OUT/AndroidManifest.xml" > "$OUT/aapt-manifest/AndroidManifest.xml"
CMD=("$AAPT" package -f -m --auto-add-overlay -M "$OUT/aapt-manifest/AndroidManifest.xml" "${INCLUDE_ARGS[@]}")
if [ -d "$APP_RES" ]; then CMD+=(-S "$APP_RES"); fi
# aapt v1: on duplicates the first -S wins, so app res first, then libraries in resolution order
CMD+=("${RES_ARGS[@]}")
if [ -d "$APP_ASSETS" ]; then CMD+=(-A "$APP_ASSETS"); fi
if [ ${#EXTRA_PKGS[@]} -gt 0 ]; then CMD+=(--extra-packages "$(IFS=:; echo "${EXTRA_PKGS[*]}")"); fi
CMD+=(--custom-package "$APP_PACKAGE" -J "$GEN" -F "$OUT/resources.ap_")
printf '%q ' "${CMD[@]}" > "$OUT/aapt-command.txt"

# "ResourceType W ... entry index beyond type entryCount" is harmless noise from the stub include
if ! "${CMD[@]}" 2> >(grep -v '^ResourceType W' >&2); then
  echo "android-res.sh: aapt failed; command in $OUT/aapt-command.txt" >&2
  exit 1
fi

cat > "$GEN_TEST_RES/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$OUT/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PACKAGE
EOF
