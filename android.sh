#!/usr/bin/env bash
# Run by the Maven build (generate-sources). Puts the classes of the AndroidX aars that
# maven-dependency-plugin copied to target/aars into target/classes, and has Debian's aapt build
# the app's resources with theirs: target/cubo.apk for Robolectric, and the aars' own R classes.
set -e
cd target
rm -rf aar gen && mkdir -p aar gen classes
res=() pkgs=()
for f in aars/*.aar; do
  d=aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d classes; fi
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
# Debian's aapt (API 29) takes no <id name=…/> and does not know android:lStar.
grep -rl --include='*.xml' -e '<id name=' -e 'lStar' aar | xargs -r sed -i -e 's/<id name=/<item type="id" name=/' -e '/lStar/d'
aapt package -f --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" -m -J gen -F cubo.apk
# The committed R.java holds the app's ids (res/values/public.xml keeps them), so aapt's copy goes.
rm gen/com/lanromex/cubo/R.java
javac -nowarn -d classes $(find gen -name R.java)
