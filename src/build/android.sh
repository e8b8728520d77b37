#!/usr/bin/env bash
# Build step for Android pieces that Maven can't do by itself (run by the pom in generate-sources):
# unpacks every AAR that copy-dependencies put in target/aars, puts its classes on the class
# output (androidx.test's on the test output), and links the app's resources with every AAR's
# res through Debian's aapt, writing all R classes and the resources apk that Robolectric reads.
set -euo pipefail
target=${1:-target}
framework=${2:-/usr/share/android-framework-res/framework-res.apk}
cd "$(dirname "$0")/../.."
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    out="$target/classes"
    case "$name" in androidx.test.*) out="$target/test-classes" ;; esac
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir"; mkdir -p "$dir"
        (cd "$dir" && jar xf "$(realpath "../../aars/$name.aar")")
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && (cd "$out" && jar xf "$(realpath "$jar")")
        done
        rm -rf "$out/META-INF"
    fi
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
app_res=()
[ -d src/main/res ] && app_res=(-S src/main/res)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${app_res[@]}" "${res_args[@]}" \
    --custom-package quamelor ${extra:+--extra-packages "$extra"} \
    -I "$framework" "${assets[@]}" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
root=$(pwd)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$(realpath "$target/resources.ap_")
android_merged_assets=$root/src/main/assets
android_custom_package=quamelor
PROPS
