#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar (Maven puts no AAR on a class
# path) and links the app's resources with every library's through Debian's aapt. Its output:
# the libraries' classes in target/classes (androidx.test's in target/test-classes), their R
# classes in target/gen, the packaged resources target/resources.ap_ and the test_config.properties
# through which Robolectric finds them.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar/x" "$t/gen"
mkdir -p "$t/gen" "$t/classes" "$t/test-classes/com/android/tools" "$t/assets"
res=() pkgs=()
for f in "$t"/aar/*.aar; do
    d=$t/aar/x/$(basename "$f" .aar)
    mkdir -p "$d" && unzip -qo "$f" -d "$d"
    dest=$t/classes
    case $(basename "$f") in androidx.test.*) dest=$t/test-classes ;; esac
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$dest"
    done
    [ "$dest" = "$t/classes" ] || continue
    if [ -d "$d/res" ]; then
        # aapt 10 takes ids only in the <item type="id"> form.
        { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g'
        res+=(-S "$d/res")
    fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/gen" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/resources.ap_"
# The checked-in R.java, with the ids that res/values/public.xml fixes, is the one compiled.
rm "$t/gen/com/selvaza/adbstore/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$t/assets
android_custom_package=com.selvaza.adbstore
PROPS
