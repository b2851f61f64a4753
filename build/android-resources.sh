#!/usr/bin/env bash
# Maven の generate-sources で実行する: AAR のクラスをクラスパスへ展開し、aapt でリソースをリンクし、
# Robolectric 用の test_config.properties を書く。引数: target ディレクトリ
set -euo pipefail
target=$1
base=$(cd "$target/.." && pwd)
work=$target/aar/unpacked
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_args=()
packages=()
compile_aars=$(cd "$target/aar/compile" 2>/dev/null && find . -name '*.aar' | sort || true)

unpack() { # aar, scope, classes directory
    local dir=$work/$(echo "$1" | tr '/' '_')
    unzip -q -o "$target/aar/$2/$1" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] || continue
        unzip -q -o "$jar" -d "$3" -x 'META-INF/*' || [ $? -eq 11 ]
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
}

for aar in $compile_aars; do
    unpack "$aar" compile "$target/classes"
done
for aar in $(cd "$target/aar/test" && find . -name '*.aar' | sort); do
    if ! grep -qxF "$aar" <<< "$compile_aars"; then
        unpack "$aar" test "$target/test-classes"
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -J "$target/generated-sources/r" \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    --extra-packages "$extra" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=jp.co.braronex.spyce
EOF
