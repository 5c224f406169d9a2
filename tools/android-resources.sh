#!/usr/bin/env bash
# Makes the Android resources for the Maven build (called by exec-maven-plugin in generate-sources):
# unpacks the AARs that maven-dependency-plugin listed, puts their classes on the class paths,
# runs Debian's aapt over the app's and the libraries' res/ into one resource apk, compiles the
# libraries' R classes (the app's own R.java is a source file) and points Robolectric at the apk.
# usage: tools/android-resources.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$(realpath "$1"); framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)
aar_dir=$target/aar; gen=$target/generated-sources/r
rm -rf "$aar_dir" "$gen"; mkdir -p "$aar_dir" "$gen" "$target/classes" "$target/test-classes" "$target/robolectric"

# build-classpath writes no trailing newline: echo adds it, so the last AAR is read too
{ tr ':' '\n' < "$target/aars-all.txt"; echo; } | sort -u > "$target/aars-all.lst"
{ tr ':' '\n' < "$target/aars-main.txt"; echo; } | sort -u > "$target/aars-main.lst"

res_args=(-S "$root/src/main/res"); packages=()
while read -r aar; do
  [ -n "$aar" ] || continue
  version=$(basename "$(dirname "$aar")"); artifact=$(basename "$(dirname "$(dirname "$aar")")")
  group=$(dirname "$(dirname "$(dirname "$aar")")"); group=${group#*/.m2/repository/}; group=${group//\//.}
  dir=$aar_dir/${group}_${artifact}_$version
  unzip -q -o "$aar" -d "$dir"
  if grep -qxF "$aar" "$target/aars-main.lst"; then classes=$target/classes; else classes=$target/test-classes; fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt1 fix-ups: aapt2-only <id/> syntax, android:lStar, values-v31+ system colours
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr name="android:lStar"\s*/>||g' {} +
    find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[1-9]\|[4-9][0-9]\).*' -exec rm -rf {} +
    res_args+=(-S "$dir/res")
  fi
  package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$package" ] && packages+=("$package")
done < "$target/aars-all.lst"

# the app's manifest plus what ui-test-manifest would merge (createComposeRule's activity)
sed 's|</application>|    <activity android:name="androidx.activity.ComponentActivity" android:exported="false"/>\n    </application>|' \
  "$root/src/main/AndroidManifest.xml" > "$target/robolectric/AndroidManifest.xml"

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M "$target/robolectric/AndroidManifest.xml" "${res_args[@]}" \
  -I "$framework" --extra-packages "$extra" -J "$gen" -F "$target/resources.apk"

# the app's R is src/main/java/co/il/fensazo/waviewer/R.java, pinned by res/values/public.xml
find "$gen" -name R.java ! -path '*/co/il/fensazo/waviewer/R.java' > "$target/r-sources.txt"
javac -nowarn -Xlint:-options --release 8 -d "$target/classes" @"$target/r-sources.txt"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.apk
android_merged_manifest=$target/robolectric/AndroidManifest.xml
android_custom_package=co.il.fensazo.waviewer
PROPS
