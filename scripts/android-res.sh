#!/usr/bin/env bash
# Run by Maven (generate-sources). Unpacks the AARs that maven-dependency-plugin copied to target/aar,
# stages the resources for Debian's aapt 1, and makes R (the app's and each library's), the resource
# apk and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
t=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar-classes" "$t/aar-x" "$t/app-res" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/aar-classes/main" "$t/aar-classes/test" "$t/generated-sources/r" "$t/test-classes/com/android/tools"

res_args=() packages=()
for scope in main test; do
    for aar in "$t/aar/$scope"/*.aar; do
        name=$(basename "$aar" .aar)
        # The test copy holds the main AARs too: unpack only those the main scope lacks.
        [[ $scope == test && -f "$t/aar/main/$name.aar" ]] && continue
        x=$t/aar-x/$name
        unzip -qo "$aar" -d "$x"
        for jar in "$x/classes.jar" "$x"/libs/*.jar; do
            [[ -f $jar ]] && unzip -qo "$jar" -d "$t/aar-classes/$scope"
        done
        [[ $scope == main ]] || continue
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)")
        if [[ -d $x/res ]] && [[ -n $(ls -A "$x/res") ]]; then
            # aapt 1 knows no <id name="x"/> shorthand.
            { grep -rl '<id name=' "$x/res" || true; } | xargs -r sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g'
            res_args+=(-S "$x/res")
        fi
    done
done

# aapt 1 has no navigation type: stage the graph as xml and alias it, with forward ids made @+id.
cp -r src/main/res "$t/app-res"
if [[ -d $t/app-res/navigation ]]; then
    mkdir -p "$t/app-res/xml"
    for graph in "$t/app-res/navigation"/*.xml; do
        name=$(basename "$graph" .xml)
        sed 's/"@id\//"@+id\//g' "$graph" > "$t/app-res/xml/$name.xml"
        printf '<resources><item type="navigation" name="%s">@xml/%s</item></resources>\n' "$name" "$name" \
            > "$t/app-res/values/navigation_$name.xml"
    done
    rm -r "$t/app-res/navigation"
fi

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S "$t/app-res" "${res_args[@]}" \
    -I "$framework" -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "$extra"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.meltarel.pakblooddonationapp
EOF
