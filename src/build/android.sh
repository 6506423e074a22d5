#!/usr/bin/env bash
# Run by Maven before compiling: puts each AAR's classes on the class path, makes R and the
# resource package with Debian's aapt, tells Robolectric where they are, and builds the native
# library with gcc for this machine's architecture. $1 is the JDK home (for the JNI headers).
set -euo pipefail
cd "$(dirname "$0")/../.."
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/native
res=(-S src/main/res)
packages=com.teldelix.multiple_media_picker
for file in $t/aar/compile/*.aar; do
    aar=${file%.aar}
    if [ ! -d "$aar" ]; then
        unzip -qo "$file" -d "$aar"
        unzip -qo "$aar/classes.jar" -d $t/classes -x 'META-INF/*'
    fi
    if [ -d "$aar/res" ]; then res+=(-S "$aar/res"); fi
    packages+=":$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
done
for file in $t/aar/test/*.aar; do
    if [ ! -d "${file%.aar}" ]; then
        unzip -qo "$file" classes.jar -d "${file%.aar}"
        unzip -qo "${file%.aar}/classes.jar" -d $t/test-classes -x 'META-INF/*'
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
    -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$t/resources.ap_
PROPS
gcc -shared -fPIC -O2 -I"$1/include" -I"$1/include/linux" src/main/c/*.c -o $t/native/libNativeImageProcessor.so
