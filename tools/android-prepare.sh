#!/usr/bin/env bash
# Build step run by Maven in generate-sources (exec-maven-plugin): unpacks the AAR dependencies onto the
# class paths, compiles the app's resources with Debian's aapt (R classes for the app and every library
# package, plus the resource APK), and writes the config that Robolectric reads.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t="$base/target"
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/aars" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/merged-assets"

# $1: list of AAR paths (resolution order), $2: where their classes go
unpack() {
  tr ':' '\n' < "$1" | grep '\.aar$' | while read -r aar; do
    d="$t/aars/$(basename "$aar" .aar)"
    if [ ! -f "$d/.done" ]; then
      rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
      [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$d/cls"
      for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$d/cls"; done
      # aapt v1 reads none of these newer forms: patch the unpacked copy
      if [ -d "$d/res" ]; then
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
          -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
          -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
        find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
      fi
      touch "$d/.done"
    fi
    [ -d "$d/cls" ] && cp -r "$d/cls/." "$2/"
    echo "$d"
  done
}
unpack "$t/aar-main.txt" "$t/classes" > "$t/aar-dirs.txt"
comm -13 <(tr ':' '\n' < "$t/aar-main.txt" | sort) <(tr ':' '\n' < "$t/aar-test.txt" | sort) | tr '\n' ':' > "$t/aar-test-only.txt"
unpack "$t/aar-test-only.txt" "$t/test-classes" > /dev/null

res_args=(-S "$base/src/main/res")
pkgs=()
while read -r d; do
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$t/merged-assets/"
done < "$t/aar-dirs.txt"
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$t/merged-assets/"
# the Kotlin progress view keeps its resources in the app but has its own R
pkgs+=(com.dorvivel.progress)
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx 'me.melvovio.gh_hookup' | paste -sd: -)

aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -A "$t/merged-assets" -I "$fw" --extra-packages "$extra" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$t/merged-assets
android_custom_package=me.melvovio.gh_hookup
PROPS
