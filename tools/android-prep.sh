#!/usr/bin/env bash
# Runs in generate-sources, after maven-dependency-plugin copied the AARs to target/aars/{main,test}.
#  1. extracts each AAR; its classes.jar (+ libs/*.jar) is unpacked into target/classes (main)
#     or target/test-classes (test scope): the one classpath entry kotlinc, javac and surefire share;
#  2. makes AAR res/ digestible for Debian's aapt (Android 10, framework-res API 29);
#  3. runs aapt over app res + every AAR's res -> R.java for the app and for each AAR package
#     that has resources, plus target/resources.ap_ (binary resources for Robolectric).
# usage: android-prep.sh BASEDIR TARGETDIR
set -euo pipefail
BASEDIR=$1; TARGET=$2
AARS=$TARGET/aars
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null && [ -f "$FRAMEWORK_RES" ] || { echo "need: apt-get install aapt android-framework-res unzip" >&2; exit 1; }

# -- 1. extract --------------------------------------------------------------------------
extract() { # $1 = scope dir under target/aars, $2 = where the classes go
  local aar x j
  mkdir -p "$2"
  for aar in "$AARS/$1"/*.aar; do
    [ -e "$aar" ] || continue
    x=$AARS/$1/x/$(basename "$aar" .aar)
    rm -rf "$x"; mkdir -p "$x"
    unzip -q -o "$aar" -d "$x"
    for j in "$x/classes.jar" "$x"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$2"
    done
  done
  rm -f "$2/META-INF/MANIFEST.MF"
}
extract main "$TARGET/classes"
extract test "$TARGET/test-classes"

# -- 2. sanitize res for aapt v1 -----------------------------------------------------------
known=$AARS/framework-attrs.txt
aapt dump resources "$FRAMEWORK_RES" | sed -n 's#.*spec resource 0x[0-9a-f]* android:attr/\([A-Za-z0-9_]*\).*#\1#p' | sort -u > "$known"
removed=$AARS/removed-android-attrs.txt; : > "$removed"
for f in "$AARS"/main/x/*/res/values*/*.xml; do
  [ -f "$f" ] || continue
  # <id name="x"/> is aapt2-only syntax
  sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' "$f"
  # a framework attr given a format inside a styleable is a redefinition to aapt v1 (constraintlayout)
  sed -i -E 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' "$f"
  # drop references to framework attrs newer than framework-res.apk (e.g. android:lStar, API 31)
  awk -v known="$known" -v removed="$removed" '
    BEGIN { while ((getline a < known) > 0) k[a] = 1 }
    /<declare-styleable / { match($0, /name="[^"]*"/); s = substr($0, RSTART+6, RLENGTH-7) }
    /<\/declare-styleable>/ { s = "" }
    skip { if ($0 ~ /<\/item>/) skip = 0; next }
    match($0, /<(attr|item) name="android:[A-Za-z0-9_]+"/) {
      n = substr($0, RSTART, RLENGTH); sub(/.*android:/, "", n); sub(/"$/, "", n)
      if (!(n in k)) {
        if (s != "" && $0 ~ /<attr /) print s " " n >> removed
        if ($0 ~ /<item / && $0 !~ /<\/item>/ && $0 !~ /\/>/) skip = 1
        next
      }
    }
    { print }' "$f" > "$f.tmp" && mv "$f.tmp" "$f"
done

# -- 3. aapt --------------------------------------------------------------------------------
GEN=$TARGET/generated-sources/r
rm -rf "$GEN"; mkdir -p "$GEN"
res_args=(); pkgs=()
for x in "$AARS"/main/x/*/; do
  x=${x%/}
  [ -d "$x/res" ] && res_args+=(-S "$x/res")
  if [ -s "$x/R.txt" ]; then
    pkg=$(tr '\n' ' ' < "$x/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
    [ -n "$pkg" ] && pkgs+=("$pkg")
  fi
done
# the profile code reads its strings through a second R package of the same resources
pkgs+=(ch.evvarix.nfcapp.evvarix_devices)
extra=$(IFS=:; echo "${pkgs[*]}")
assets=(); [ -d "$BASEDIR/src/main/assets" ] && assets=(-A "$BASEDIR/src/main/assets")
# jshint-rhino.js (unpacked from the jshint WebJar by the pom) as an asset, without its #! line
jshint=$(find "$TARGET/jshint" -name jshint-rhino.js 2>/dev/null | head -1)
if [ -n "$jshint" ]; then
  rm -rf "$TARGET/assets-extra"; mkdir -p "$TARGET/assets-extra"
  sed '1{/^#!/d}' "$jshint" > "$TARGET/assets-extra/jshint-rhino.js"
  assets+=(-A "$TARGET/assets-extra")
fi
# -0 "": assets stored uncompressed, as AssetContentProvider serves them through AssetManager.openFd
aapt package -f -m --auto-add-overlay -0 "" "${assets[@]}" \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -S "$BASEDIR/src/main/res" "${res_args[@]}" \
  -I "$FRAMEWORK_RES" \
  --extra-packages "$extra" \
  -J "$GEN" -F "$TARGET/resources.ap_"

# library code still reads R.styleable.<S>_android_<attr> for the attrs dropped in step 2:
# alias each to its app-namespace twin <S>_<attr> (e.g. ColorStateListItem_android_lStar -> _lStar)
sort -u "$removed" | while read -r s a; do
  echo "aapt: dropped android:$a from styleable $s (not in $(basename "$FRAMEWORK_RES")); aliasing ${s}_android_$a -> ${s}_$a"
  find "$GEN" -name R.java -print0 | xargs -0 -r sed -i -E \
    "s/^([[:space:]]*)public static (final )?int ${s}_${a}[[:space:]]*=[[:space:]]*([0-9]+);/&\n\1public static \2int ${s}_android_${a} = \3;/"
done
echo "aapt: R.java for $(find "$GEN" -name R.java | wc -l) packages, $(stat -c %s "$TARGET/resources.ap_") bytes resources.ap_"

# Robolectric (binary resources mode) finds the manifest and the compiled resources through this file
mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASEDIR/src/main/AndroidManifest.xml
android_resource_apk=$TARGET/resources.ap_
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASEDIR/src/main/AndroidManifest.xml" | head -1)
PROPS
