# Unpacks the libraries that target/libs holds into target/classes, then builds the resource apk
# (androidx's res and the app's res, linked with aapt2) that Robolectric reads.
set -e
rm -rf target/aar target/generated-sources/r
mkdir -p target/aar target/classes target/generated-sources/r target/test-classes/com/android/tools
packages=() zips=()
for lib in target/libs/*; do
  name=$(basename "$lib" .aar)
  if [ "$name" = "$(basename "$lib")" ]; then unzip -qo "$lib" -d target/classes; continue; fi
  unzip -qo "$lib" -d "target/aar/$name"
  unzip -qo "target/aar/$name/classes.jar" -d target/classes
  [ -d "target/aar/$name/res" ] || continue
  # android:lStar is API 31; the framework that aapt2 links against is API 29.
  grep -rl 'android:lStar' "target/aar/$name/res" | xargs -r sed -i '/android:lStar/d'
  aapt2 compile --dir "target/aar/$name/res" -o "target/aar/$name.zip"
  zips+=(-R "target/aar/$name.zip")
  [ -s "target/aar/$name/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "target/aar/$name/AndroidManifest.xml")")
done
aapt2 compile --dir src/main/res -o target/aar/app.zip
aapt2 link -o target/resources.apk -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml -A src/main/assets --auto-add-overlay "${zips[@]}" -R target/aar/app.zip \
  --java target/generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's own R is src/main/java/com/syrafen/scanwriteoff/R.java, whose numbers public.xml keeps.
rm target/generated-sources/r/com/syrafen/scanwriteoff/R.java
cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/target/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.syrafen.scanwriteoff
EOF
