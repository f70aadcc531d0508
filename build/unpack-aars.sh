#!/usr/bin/env bash
# Unzips each resolved AAR's classes.jar onto the class path (androidx.test ones onto the test class path)
# and its res/ beside it, then runs aapt to make R and the resource table from res/ plus the AARs' res/.
set -euo pipefail
target=$1
mkdir -p "$target/classes" "$target/test-classes" "$target/aar-res" "$target/generated-sources/r"
args=() packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dest="$target/classes"
    case "$name" in androidx.test.*) dest="$target/test-classes" ;; esac
    unzip -qo "$aar" classes.jar -d "$target/aar-res/$name" 2>/dev/null && unzip -qo "$target/aar-res/$name/classes.jar" -d "$dest" -x 'META-INF/*'
    unzip -qo "$aar" 'res/*' AndroidManifest.xml -d "$target/aar-res/$name" 2>/dev/null || true
    if [ -d "$target/aar-res/$name/res" ] && [ "$dest" = "$target/classes" ]; then
        args+=(-S "$target/aar-res/$name/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$target/aar-res/$name/AndroidManifest.xml" | head -1)")
    fi
done
assets=()
[ -d assets ] && assets=(-A assets -0 '')
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" -M AndroidManifest.xml -S res "${args[@]}" \
    "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"
