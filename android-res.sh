#!/usr/bin/env bash
# Build step (Maven's generate-sources): opens the AARs that Maven copied to target/aar (the app's) and
# target/aar-test (the tests' alone), puts their classes on the class path and links their res/ with the
# app's through Debian's aapt, which writes R and the resource apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aar-x" "$t/generated-sources/r" "$t/classes" "$t/test-classes"
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=()
pkgs=()
for aar in "$t"/aar/*.aar "$t"/aar-test/*.aar; do
  name=$(basename "$aar" .aar)
  out=$t/classes
  case $aar in "$t"/aar-test/*) [ -e "$t/aar/$name.aar" ] && continue; out=$t/test-classes ;; esac
  dir=$t/aar-x/$name
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$j" ] && (cd "$out" && jar xf "$j")
  done
  rm -rf "$out/module-info.class" "$out/META-INF/MANIFEST.MF" "$out/META-INF/versions"
  if [ "$out" = "$t/classes" ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    # aapt v1 takes <id name="x"/> only in its long form
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
if ! aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$t/generated-sources/r" -F "$t/resources.ap_" \
    > "$t/aapt.log" 2>&1; then
  cat "$t/aapt.log"
  exit 1
fi
