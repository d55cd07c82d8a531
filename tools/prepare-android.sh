#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources), after maven-dependency-plugin has copied
# the AARs into target/aars/main (compile/runtime scope) and target/aars/test (test-only).
#  1. unpacks every AAR; unzips the classes.jar (and libs/*.jar) of the main AARs into target/classes
#     and of the test-only AARs into target/test-classes: these are always on Maven's classpaths;
#  2. runs aapt (v1) over the app's res and the res of every AAR: R.java for the app package and,
#     with --extra-packages, for each library package; and the resources apk that Robolectric loads;
#  3. writes target/test-classes/com/android/tools/test_config.properties for Robolectric.
#  The app's own R packages (EXTRA_PACKAGES, colon-separated) are made from the same src/main/res.
# usage: prepare-android.sh BASEDIR BUILD_DIR AAPT FRAMEWORK_RES_APK EXTRA_PACKAGES
set -euo pipefail

basedir=$1
build=$2
aapt=$3
framework_res=$4
app_packages=$5

aars=$build/aars
r_dir=$build/generated-sources/r
res_apk=$build/resources.ap_
manifest=$basedir/src/main/AndroidManifest.xml
shopt -s nullglob

# Resources written for aapt2 that aapt v1 rejects, rewritten in the unpacked copy. None of the
# versions in pom.xml needs them; newer ones do (appcompat 1.3, material 1.3/1.4, constraintlayout 2.x):
#  <id name="x"/>                          -> <item type="id" name="x"/>  ("Found tag id where item is expected")
#  <attr format="float" name="android:x"/> -> <attr name="android:x"/>  ("Attribute "android:x" has already been defined")
#  "@id/x" in layouts                      -> "@+id/x"                   ("No resource found that matches the given name")
fix_res_for_aapt1() {
  local f
  for f in "$1"/res/values*/*.xml; do
    perl -0pi -e '
      s{<id(\s+name="[^"]*")\s*/>}{<item type="id"$1/>}g;
      s{<id(\s+name="[^"]*")\s*>\s*</id>}{<item type="id"$1/>}g;
      s{(<attr\b[^>]*?)\s+format="[^"]*"([^>]*?\bname="android:[^"]*")}{$1$2}g;
      s{(<attr\b[^>]*?\bname="android:[^"]*"[^>]*?)\s+format="[^"]*"}{$1}g;
    ' "$f"
  done
  for f in "$1"/res/{layout,menu,xml}*/*.xml; do
    sed -i 's/"@id\//"@+id\//g' "$f"
  done
}

# unpack_aars SCOPE_DIR CLASSES_DIR: unpacks each AAR next to itself, its classes into CLASSES_DIR
unpack_aars() {
  local scope_dir=$1 out=$2 aar dir jar
  mkdir -p "$out"
  for aar in "$scope_dir"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
    done
  done
  rm -f "$out/META-INF/MANIFEST.MF"
}

unpack_aars "$aars/main" "$build/classes"
unpack_aars "$aars/test" "$build/test-classes"

res_args=()
IFS=: read -r -a packages <<< "$app_packages"
for aar in "$aars"/main/*.aar; do
  dir=${aar%.aar}
  # the old support library's resources are the same as androidx.core's and clash with them
  case $dir in */com.android.support.*) continue ;; esac
  # only libraries that really have resources get -S and an R class
  if [ -d "$dir/res" ] && [ -n "$(find "$dir/res" -type f -print -quit)" ]; then
    fix_res_for_aapt1 "$dir"
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
echo "[prepare-android] ${#packages[@]} packages with an R class: $extra"

assets_args=()
[ -d "$basedir/src/main/assets" ] && assets_args=(-A "$basedir/src/main/assets")

mkdir -p "$r_dir"
# -S: the first directory wins on duplicates, so the app's res comes first
"$aapt" package -f -m \
  --auto-add-overlay \
  -M "$manifest" \
  -I "$framework_res" \
  -S "$basedir/src/main/res" \
  "${res_args[@]}" \
  ${extra:+--extra-packages "$extra"} \
  "${assets_args[@]}" \
  -J "$r_dir" \
  -F "$res_apk"

app_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1)
mkdir -p "$build/test-classes/com/android/tools"
cat > "$build/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$manifest
android_resource_apk=$res_apk
android_custom_package=$app_package
EOF
echo "[prepare-android] R.java in $r_dir, resources apk $res_apk"
