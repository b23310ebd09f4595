#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AndroidX libraries copied to target/libs onto the
# class path (test-only ones into test-classes), packages the app's and the libraries' resources
# with Debian's aapt, compiles the libraries' R classes and writes Robolectric's test config.
set -euo pipefail
t=$PWD/target
res=() pkgs=()
for scope in main test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  mkdir -p "$out"
  for f in "$t/libs/$scope"/*; do
    jars=("$f")
    if [[ $f == *.aar ]]; then
      d=$t/aar/$(basename "$f" .aar); rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
      jars=("$d"/classes.jar "$d"/libs/*.jar)
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
      if [ -d "$d/res" ]; then
        # Debian's aapt takes neither <id name=".."/> nor the API 31 attribute android:lStar.
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
          -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"/d' {} +
        res+=(-S "$d/res")
      fi
    fi
    for j in "${jars[@]}"; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi
    done
  done
  rm -rf "$out/module-info.class" "$out/META-INF/versions"
done
rm -rf "$t/gen" && mkdir -p "$t/gen" "$t/assets"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A "$t/assets" -F "$t/resources.ap_" -J "$t/gen" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The app's own R is the hand-written src/main/java/.../R.java.
rm -rf "$t/gen/com/talvinex/hegemonhelper"
javac -nowarn -d "$t/classes" $(find "$t/gen" -name R.java)
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$t/assets
android_resource_apk=$t/resources.ap_
android_custom_package=com.talvinex.hegemonhelper
PROPS
