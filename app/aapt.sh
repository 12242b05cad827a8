#!/usr/bin/env bash
# Runs before compilation (app/pom.xml, generate-sources): makes R for the app and for every AAR package,
# BuildConfig, the compiled resources (.ap_) and the test_config.properties through which Robolectric finds them.
set -euo pipefail
app=$(cd "$(dirname "$0")" && pwd)
root=$(dirname "$app")
aars=$root/android-libs/target/aars
out=${1:-$app/target}
gen=$out/generated-sources/r
mkdir -p "$gen" "$out/generated-test-resources/com/android/tools"

# Debian's aapt (v1) rejects three constructs of today's AAR resources: rewrite the unpacked copies once.
for res in "$aars"/*/*/res; do
    [ -e "$res/../.rewritten" ] && continue
    find "$res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
    find "$res" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    touch "$res/../.rewritten"
done

# The app's res comes first (leftmost -S wins). The old support libraries keep their R packages but not
# their res, whose attrs clash with AndroidX's.
res=(-S "$root/src/main/res")
packages=()
for lib in "$aars"/*/*/; do
    packages+=("$(grep -o 'package="[^"]*"' "$lib/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    case "$lib" in */com.android.support/*) continue ;; esac
    [ -d "$lib/res" ] && res+=(-S "$lib/res")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)

# Nothing to do when the outputs are newer than the manifest, the res files and the AARs.
if [ -f "$out/resources.ap_" ] && [ -z "$(find "$root/src/main/res" "$root/src/main/AndroidManifest.xml" "$aars" -newer "$out/resources.ap_" -print -quit)" ]; then
    exit 0
fi

aapt package -f -m --auto-add-overlay -J "$gen" -M "$root/src/main/AndroidManifest.xml" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_" --extra-packages "$extra"

cat > "$gen/com/tornevel/rescue/BuildConfig.java" <<JAVA
package com.tornevel.rescue;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
JAVA

cat > "$out/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.tornevel.rescue
PROPS
