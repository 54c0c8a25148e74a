#!/usr/bin/env bash
# Run by Maven at generate-sources. Turns the AARs that Maven resolved (lists from dependency:build-classpath)
# into class files (target/classes; test-scope ones into target/test-classes), merges the manifests and
# compiles app + AAR res/ with Debian's aapt into R.java (target/generated-sources/r) and target/app-res.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."; t=target; fw=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f $fw ]; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi
res=(-S src/main/res); pkgs=(); manifests=()
unpack() {  # $1: list of .aar files, $2: where their classes go
  mkdir -p "$2"
  for aar in $(tr ':' ' ' < "$1"); do
    d=$t/aar/$(basename "$aar" .aar); rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi; done
    manifests+=("$d/AndroidManifest.xml")
    if [ -d "$d/res" ]; then res+=(-S "$d/res")   # aapt v1 knows neither aapt2's <id name=".."/> shorthand
      # nor android:lStar (API 31, core >= 1.7): keep the R field ColorStateListItem_android_lStar via a local attr
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' {} +
    fi
    if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
  done
}
unpack $t/aars-main.txt $t/classes
unpack $t/aars-test.txt $t/test-classes
rm -f $t/classes/META-INF/MANIFEST.MF $t/test-classes/META-INF/MANIFEST.MF
java tools/MergeManifest.java $t/AndroidManifest.xml src/main/AndroidManifest.xml "${manifests[@]}"
rm -rf $t/generated-sources/r; mkdir -p $t/generated-sources/r src/main/assets
aapt package -f --auto-add-overlay -M $t/AndroidManifest.xml "${res[@]}" -A src/main/assets -I $fw \
  -m -J $t/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/app-res.ap_
