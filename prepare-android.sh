#!/usr/bin/env bash
# Run by Maven at generate-sources (pom.xml): unpacks the AARs that maven-dependency-plugin copied
# to target/aar, compiles res/ of the app and of the AARs with Debian's aapt into one resources apk
# for Robolectric, with an R for each library package, and tells Robolectric where they are.
set -euo pipefail
t=target
framework=/usr/share/android-framework-res/framework-res.apk
# aapt's harmless warnings about the added android:lStar.
quiet() { grep -vE '0x01010647|given 1608, previously 1543' || true; }

# Each AAR into its own folder; its classes onto the main or test class path.
for scope in main test; do
    out=$t/classes; [ $scope = test ] && out=$t/test-classes
    mkdir -p "$out"
    for aar in $t/aar/$scope/*.aar; do
        dir=${aar%.aar}
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
        done
    done
done

# aapt v1 rejects aapt2's shorthand <id name="x"/>.
find $t/aar/main -path '*/res/values*' -name '*.xml' \
    -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +

# android:lStar (API 31) is unknown to the API-29 framework-res: a one-attribute package adds it.
lstar=$t/lstar
mkdir -p $lstar/res/values
echo '<manifest package="android"/>' > $lstar/AndroidManifest.xml
cat > $lstar/res/values/attrs.xml <<'EOF'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
aapt package -f -x -M $lstar/AndroidManifest.xml -S $lstar/res -I $framework -F $lstar/lstar.apk 2>&1 | quiet

# aapt on API 29 rejects foregroundServiceType="microphone" (API 30) but takes a reference to 128.
gen=$t/generated-res
mkdir -p $gen/res/values
echo '<resources><integer name="fgs_type_microphone">128</integer></resources>' > $gen/res/values/fgs.xml
sed 's#android:foregroundServiceType="microphone"#android:foregroundServiceType="@integer/fgs_type_microphone"#' \
    src/main/AndroidManifest.xml > $gen/AndroidManifest.xml

libraries=() packages=()
for dir in $t/aar/main/*/; do
    [ -d "$dir/res" ] && libraries+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
rm -rf $t/generated-sources/r
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -M $gen/AndroidManifest.xml -S src/main/res -S $gen/res "${libraries[@]}" \
    -I $framework -I $lstar/lstar.apk --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J $t/generated-sources/r -F $t/resources.ap_ 2>&1 | quiet
# The app's R is the committed src/main/java/za/ac/renneno/vrase/R.java, its ids pinned by public.xml.
rm $t/generated-sources/r/za/ac/renneno/vrase/R.java

mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=za.ac.renneno.vrase
EOF
