#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied,
# puts their classes into the output folders, patches their resources for Debian's aapt (v1), then
# makes the R classes and the resource apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar" "$t/ids" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/ids/values" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"

res=() packages=()
for aar in "$t"/aars/*.aar "$t"/test-aars/*.aar; do
    dir=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    out=$t/classes
    [[ $aar == */test-aars/* ]] && out=$t/test-classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [[ -f $jar ]] && unzip -qo "$jar" -d "$out"
    done
    [[ -d $dir/res ]] || continue
    # aapt v1 knows no <id> element, nor a format on android: attributes in a declare-styleable.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name=#<item type="id" name=#g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
        -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' {} +
    res+=(-S "$dir/res")
    if [[ -s $dir/R.txt ]]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

# Layouts in the AARs use @id/ before the @+id/ that defines it: declare every such id up front.
{
    echo '<resources>'
    grep -rhoE '@\+id/[A-Za-z0-9_]+' "$t"/aar/*/res/layout* | sort -u | sed -E 's#@\+id/(.*)#<item type="id" name="\1"/>#'
    echo '</resources>'
} > "$t/ids/values/ids.xml"

extra=$(IFS=:; echo "${packages[*]}"):com.transsion.widgetslib
common=(--auto-add-overlay -I "$framework" -S src/main/res -S stubs/res "${res[@]}" -S "$t/ids" -A src/main/assets)
# R classes from the library's manifest; the apk from the test manifest, which adds the example
# activity and the application theme.
aapt package -f -m "${common[@]}" -M src/main/AndroidManifest.xml -J "$t/generated-sources/r" --extra-packages "$extra"
aapt package -f "${common[@]}" -M src/test/AndroidManifest.xml -F "$t/resources.ap_"
javac -nowarn -d "$t/classes" $(find "$t/generated-sources/r" -name R.java)

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/test/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.cylerex.lib.language
EOF
