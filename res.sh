#!/usr/bin/env bash
# Run by the build in generate-sources: unpacks the AARs that Maven copied into target/aar, puts
# their classes on the class path, then has Debian's aapt write R (the app's and every AAR's) and
# the resource APK that Robolectric loads.
set -e
cd "$(dirname "$0")/target"
res=() packages=()
for aar in $(find aar -name '*.aar' | sort); do
    dir=${aar%.aar} manifest=${aar%.aar}/AndroidManifest.xml
    unzip -qo "$aar" -d "$dir"
    case $dir in aar/androidx/*) out=test-classes ;; *) out=classes ;; esac
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest")")
    fi
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J generated-sources/r -F resources.ap_
