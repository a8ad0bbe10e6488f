#!/usr/bin/env bash
# Build step run by Maven (process-sources): puts the classes of the AARs that Maven copied into
# target/aar on the class path, compiles the app's, Capacitor's and the AARs' resources with
# Debian's aapt into one resources apk, writes the libraries' R classes and tells Robolectric
# where the apk, manifest and assets are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$T/res" "$T/assets" "$T/r" "$T/aar"/*/
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/res" "$T/assets" "$T/r"
res=(-S src/main/res -S "$CAP/res")
packages=com.getcapacitor.android
for file in "$T"/aar/*.aar; do
    name=$(basename "$file" .aar)
    aar=$T/aar/$name/
    unzip -qqo "$file" -d "$aar"
    # androidx.test:monitor comes with Robolectric and belongs to the tests alone.
    out=$T/classes
    [[ $name == monitor-* ]] && out=$T/test-classes
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
        [ -f "$jar" ] && unzip -qqo "$jar" -d "$out"
    done
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml)
    [ -d "$aar"res ] || continue
    cp -r "$aar"res "$T/res/$name"
    # Two things that Debian's aapt 1 cannot read, in the copy only.
    [ -f "$T/res/$name/values/values.xml" ] && sed -i \
        -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' \
        "$T/res/$name/values/values.xml"
    res+=(-S "$T/res/$name")
done
cp -r src/main/assets/. "$CAP/assets/." "$T/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A "$T/assets" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_" -J "$T/r" \
    --extra-packages "$packages"
# The committed R classes of these two packages are the ones compiled.
rm "$T/r/id/brinolix/app/R.java" "$T/r/androidx/viewpager/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_resource_apk=$T/resources.ap_
android_custom_package=id.brinolix.app
PROPS
