#!/usr/bin/env bash
# Does for Maven what the Android Gradle plugin would: puts the AARs' classes into target/classes,
# compiles and links the libraries' and the app's resources with Debian's aapt2, writes the
# libraries' R classes and the file through which Robolectric finds the app's resources.
set -euo pipefail
cd "$(dirname "$0")"
base=$PWD
t=$base/target
rm -rf "$t/aar-x" "$t/res" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/res" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
packages=()
libraries=()
for aar in "$t"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar-x/$name
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$t/classes"
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        # android:lStar is an API 31 attribute that Debian's framework-res (API 29) lacks.
        find "$dir/res" -name '*.xml' -path '*values*' -exec \
            sed -i 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|' {} +
        aapt2 compile --dir "$dir/res" -o "$t/res/$name.zip"
        libraries+=(-R "$t/res/$name.zip")
    fi
done
aapt2 compile --dir src/main/res -o "$t/res/app.zip"
aapt2 link -I /usr/share/android-framework-res/framework-res.apk \
    --manifest src/main/AndroidManifest.xml -A src/main/assets --auto-add-overlay \
    "${libraries[@]}" -R "$t/res/app.zip" --java "$t/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -o "$t/primecine.ap_"
# The app's own R.java is kept in src/main/java; public.xml keeps its ids true.
rm "$t/generated-sources/r/com/zallalio/primecine/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$t/primecine.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.zallalio.primecine
PROPERTIES
