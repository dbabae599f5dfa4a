#!/bin/bash
# Run by Maven (exec-maven-plugin, generate-sources). Unpacks the AndroidX AARs that
# maven-dependency-plugin copied to target/aar into target/classes, and links the app's and the
# libraries' resources with Debian's aapt2: target/resources.ap_ for Robolectric, and the
# libraries' R classes in target/generated-sources/r for javac. The app keeps its own R.java.
set -e
cd target
rm -rf aar/x res generated-sources/r
mkdir -p aar/x res generated-sources/r classes
links=() pkgs=()
for aar in aar/*.aar; do
  name=$(basename "$aar" .aar); dir=aar/x/$name
  unzip -qo "$aar" -d "$dir"
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d classes
  [ -d "$dir/res" ] || continue
  # android:lStar is API 31; Debian's framework-res.apk is API 29.
  [ ! -f "$dir/res/values/values.xml" ] || sed -i '/android:lStar/d' "$dir/res/values/values.xml"
  aapt2 compile --dir "$dir/res" -o "res/$name.zip"
  links+=(-R "res/$name.zip")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt2 compile --dir ../src/main/res -o res/app.zip
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest ../src/main/AndroidManifest.xml \
  "${links[@]}" -R res/app.zip --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  --java generated-sources/r -o resources.ap_
rm -r generated-sources/r/com/example/zarche
