#!/usr/bin/env bash
# Run by Maven at generate-sources, after the AARs are copied into target/aars: unpacks them, puts
# each AAR's classes beside the app's (the test AARs' in target/test-aars/<name>/), links the
# app's resources with the libraries' and Capacitor's through Debian's aapt, writes the R classes
# of the libraries that read theirs, merges the assets and tells Robolectric where the resource
# APK, manifest and assets lie.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
target=$root/target
capacitor=$root/node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/classes" "$target/res" "$target/assets" "$target/generated-sources/r"
resources=(-S "$root/src/main/res")
packages=(com.getcapacitor.android)
for file in "$target"/test-aars/*.aar; do
    unzip -qo "$file" classes.jar -d "${file%.aar}"
done
for file in "$target"/aars/*.aar; do
    name=$(basename "$file" .aar)
    aar=$target/aars/$name
    unzip -qo "$file" -d "$aar"
    unzip -qo "$aar/classes.jar" -d "$target/classes"
    if [ -d "$aar/res" ]; then
        rm -rf "$target/res/$name"
        cp -r "$aar/res" "$target/res/$name"
        # The API 29 framework table lacks android:lStar, which androidx.core declares, and
        # aapt reads ids only in their <item type="id"> form.
        find "$target/res/$name" -name '*.xml' -exec sed -i -e '/<attr name="android:lStar"\/>/d' \
            -e 's/<id name=/<item type="id" name=/g' {} +
        resources+=(-S "$target/res/$name")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
    # Only the packages whose code reads their R get one; androidx.viewpager's is committed.
    if [ "$package" != androidx.viewpager ] && unzip -p "$aar/classes.jar" | grep -a "${package//.//}/R\\$" >/dev/null; then
        packages+=("$package")
    fi
done
resources+=(-S "$capacitor/res")

rm -rf "$target/generated-sources/r"/* "$target/assets"/*
cp -r "$capacitor/assets/." "$root/src/main/assets/." "$target/assets/"
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" \
    -I "$framework" \
    "${resources[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -A "$target/assets" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"
# The app's own R is committed, with the ids that src/main/res/values/public.xml pins.
rm -f "$target/generated-sources/r/app/tornedex/mobile/R.java"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_resource_apk=$target/resources.ap_
android_custom_package=app.tornedex.mobile
EOF
