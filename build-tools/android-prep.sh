#!/usr/bin/env bash
# Android build steps Maven has no plugin for (run by exec-maven-plugin at generate-sources):
# unpacks the AARs that maven-dependency-plugin copied to target/aar (classes into target/classes, test-only ones
# into target/test-classes), jetifies the libraries built on the old support library (jarjar + jetify.rules),
# links the resources with Debian's aapt into R.java and target/resources.ap_, and writes Robolectric's
# test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
B=$PWD/build-tools T=$PWD/target A=$PWD/target/aar
FW=/usr/share/android-framework-res/framework-res.apk
JJ=$(printf '%s:' "$A"/jarjar/*.jar)

# one AAR: unpack to $A/x/<name>, jetify if needed, fix what aapt v1 rejects, copy the classes to $2
unpack() {
    local d=$A/x/$(basename "$1" .aar)
    rm -rf "$d" && mkdir -p "$d/c" && unzip -qo "$1" -d "$d"
    [ -f "$d/classes.jar" ] || return 0
    if unzip -qo "$d/classes.jar" -d "$d/c" && grep -rqaE 'android/support/(annotation|v7|design)/' "$d/c"; then
        java -cp "$JJ" org.pantsbuild.jarjar.Main process "$B/jetify.rules" "$d/classes.jar" "$d/jetified.jar"
        rm -rf "$d/c" && mkdir "$d/c" && unzip -qo "$d/jetified.jar" -d "$d/c"
        # the same names in the layouts
        grep -rlZ 'android\.support\.v7\.widget\.' "$d/res" | xargs -0 -r sed -i -E \
            -e 's/android\.support\.v7\.widget\.(RecyclerView|LinearLayoutManager|GridLayoutManager|StaggeredGridLayoutManager)/androidx.recyclerview.widget.\1/g' \
            -e 's/android\.support\.v7\.widget\./androidx.appcompat.widget./g' || true
    fi
    for j in "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$d/c"; fi; done
    rm -rf "$d/c/META-INF" && cp -r "$d/c/." "$2"
    if [ -d "$d/res" ]; then
        # <id name=".."/> -> <item type="id" ../>; no format on android: attrs; forward @id in layouts -> @+id
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
            -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' {} +
        find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    fi
}

if [ ! -f "$A/unpacked.stamp" ] || [ -n "$(find pom.xml build-tools -newer "$A/unpacked.stamp")" ]; then
    rm -rf "$A/x" && mkdir -p "$T/classes" "$T/test-classes"
    for f in "$A"/all/*.aar; do
        if [ -f "$A/app/$(basename "$f")" ]; then unpack "$f" "$T/classes"; else unpack "$f" "$T/test-classes"; fi
    done
    touch "$A/unpacked.stamp"
fi

# resources: the app's first, then every library's (only main AARs), and R for each library package
res=(-S src/main/res) pk=()
if [ -d src/main/assets ]; then res+=(-A src/main/assets); fi
for f in "$A"/app/*.aar; do
    d=$A/x/$(basename "$f" .aar)
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
    if [ -s "$d/R.txt" ]; then pk+=("$(sed -n '/package="/{s/.*package="\([^"]*\)".*/\1/p;q}' "$d/AndroidManifest.xml")"); fi
done
R=$(mktemp -d "$A/r.XXXXXX") && trap 'rm -rf "$R"' EXIT
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
    -I "$FW" --extra-packages "$(IFS=:; echo "${pk[*]}")" -J "$R" -F "$R/resources.ap_"
mv -f "$R/resources.ap_" "$T/resources.ap_"
# copy only the R.java files that changed, so the compiler does not rebuild everything each time
(cd "$R" && find . -name '*.java') | while read -r f; do
    g=$T/generated-sources/r/$f
    cmp -s "$R/$f" "$g" || { mkdir -p "$(dirname "$g")" && cp "$R/$f" "$g"; }
done

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOP
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=brivinex.scribe_r
EOP
