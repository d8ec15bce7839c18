#!/usr/bin/env bash
# Called by pom.xml ("main" or "test"). Maven puts no AAR on a class path: this expands the jars and
# the AARs' classes.jar copied to target/aar/$1 into the class output. For "main" it then links
# src/main/res with the AARs' resources into target/resources.apk (Debian's aapt) and compiles the
# AARs' own R classes, which their code reads at run time.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")/target"
out=$([ "$1" = main ] && echo classes || echo test-classes)
rm -rf aar/x r && mkdir -p aar/x "$out" r
overlays=() packages=()
for j in aar/$1/*.jar; do unzip -qo "$j" -d "$out" -x 'META-INF/*'; done
for a in aar/$1/*.aar; do
  d=aar/x/$(basename "$a" .aar); unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*'
  packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  [ -d "$d/res" ] && overlays+=(-S "$d/res")
done
[ "$1" = main ] || exit 0
# aapt 1 knows neither the <id name="x"/> shorthand nor API 31's android:lStar; a local attr keeps
# the R.styleable field ColorStateListItem_android_lStar that core reads.
find aar/x -path '*/res/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g; s#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res "${overlays[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F resources.apk -J r
# The app's R.java is hand-written (res/values/public.xml pins its ids): only the AARs' R are compiled.
rm r/net/galbezo/orcamento/R.java
javac -nowarn -d classes $(find r -name R.java)
mkdir -p test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=net.galbezo.orcamento\n' \
  "$PWD/resources.apk" "$(cd .. && pwd)/src/main/AndroidManifest.xml" > test-classes/com/android/tools/test_config.properties
