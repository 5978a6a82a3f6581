#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, then has aapt make R (for the app and every
# library) and the resource APK that Robolectric loads. Run by the pom in generate-sources.
set -euo pipefail
framework_res=$1
target=target
pkg=com.vmware.orchestrator.sdwanclient

unpack() { # $1: main or test, $2: where the classes go
  for aar in "$target/aars/$1"/*.aar; do
    name=$(basename "$aar" .aar)
    [ "$1" = test ] && [ -e "$target/aars/main/$name.aar" ] && continue
    dir="$target/aar-$1/$name"
    rm -rf "$dir" && mkdir -p "$dir" "$2"
    unzip -q -o "$aar" classes.jar 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$2"; fi
  done
}
unpack main "$target/classes"
unpack test "$target/test-classes"

# aapt does not know the <id name="x"/> tag that some libraries use.
find "$target/aar-main" -path '*/res/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +

res_args=() packages=()
for dir in "$target"/aar-main/*; do
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  [ -f "$dir/AndroidManifest.xml" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done

mkdir -p "$target/assets" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
cp /etc/ssl/certs/ca-certificates.crt "$target/assets/cacert.pem"
aapt package -f -m --auto-add-overlay -I "$framework_res" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" -A "$target/assets" -J "$target/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/$pkg.ap_"

top=$(pwd)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$top/$target/$pkg.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/$target/assets
android_custom_package=$pkg
PROPS
