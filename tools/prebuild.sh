#!/bin/bash
# Android pre-build for Maven (generate-sources, after maven-dependency-plugin copied the AARs):
# aapt makes R.java and the resources apk, AAR classes go onto the class paths, gcc builds stubs/native.
#   $1 = project basedir   $2 = project.build.directory   $3 = java.home
set -euo pipefail
shopt -s nullglob
BASE=$1; OUT=$2; JDK=$3
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk   # Debian's android-framework-res (API 29)
GEN=$OUT/generated-sources/r

# 0. unzip each AAR into a folder of its own
for aar in "$OUT"/aar/*.aar "$OUT"/aar-test/*.aar; do
  rm -rf "${aar%.aar}"; unzip -qo "$aar" -d "${aar%.aar}"
done

# 1. make the AARs' res fit aapt 1 + API 29: no -v30+ folders, aapt2-only syntax rewritten
find "$OUT"/aar/*/res -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])' -exec rm -rf {} +
perl -pi -e 's{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
             s{<attr format="[^"]*" name="(android:[^"]+)"}{<attr name="$1"}g;
             s{<attr name="(android:[^"]+)" format="[^"]*"}{<attr name="$1"}g;
             s{<dimen name="([^"]+)">([-0-9.]+%p?)</dimen>}{<item name="$1" type="dimen" format="fraction">$2</item>}g' \
  "$OUT"/aar/*/res/values*/*.xml
find "$OUT"/aar/*/res -name '*.xml' -not -path '*/values*' -exec perl -pi -e 's{"\@id/}{"\@+id/}g' {} +

# 2. AAR classes onto the class paths
for jar in "$OUT"/aar/*/classes.jar "$OUT"/aar/*/libs/*.jar; do unzip -qo "$jar" -d "$OUT/classes"; done
for jar in "$OUT"/aar-test/*/classes.jar "$OUT"/aar-test/*/libs/*.jar; do unzip -qo "$jar" -d "$OUT/test-classes"; done

# 3. aapt: app res first (left-most wins), then the AARs' res; R.java for the app and every AAR package
RES_ARGS=(-S "$BASE/src/main/res")
PKGS=()
for dir in "$OUT"/aar/*/; do
  [ -d "$dir/res" ] && RES_ARGS+=(-S "$dir/res")
  PKGS+=($(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2))
done
rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" "${RES_ARGS[@]}" -I "$FRAMEWORK" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -J "$GEN" -F "$OUT/resources.ap_"

# 4. where Robolectric finds the manifest and the compiled resources
mkdir -p "$OUT/test-classes/com/android/tools"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=kr.velrovio.iclooplayer
P

# 5. native stand-ins: stubs/native/lib<Name>.c -> target/native/lib<Name>.so (link flags on a "// LDFLAGS:" line)
mkdir -p "$OUT/native"
for c in "$BASE"/stubs/native/lib*.c; do
  gcc -shared -fPIC -O2 -I"$JDK/include" -I"$JDK/include/linux" -o "$OUT/native/$(basename "${c%.c}").so" "$c" \
    $(sed -n 's#^// LDFLAGS:##p' "$c")
done
echo "prebuild: ${#PKGS[@]} AAR packages, R.java in $GEN, resources in $OUT/resources.ap_"
