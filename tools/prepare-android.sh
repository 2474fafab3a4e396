#!/usr/bin/env bash
# Maven's generate-sources step (pom.xml): unpacks the AARs that dependency:copy-dependencies put in
# target/aar, puts their classes in target/classes, makes R and the resource apk with aapt, writes
# Robolectric's test_config, and makes the stub server's key pair and the hosts file that point the
# portal's hosts at this machine.
set -euo pipefail
t=target
res=() packages=()
for aar in $t/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -q "$aar" -d "$dir"
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d $t/classes
  [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] || continue
  # aapt v1 reads neither aapt2's <id name=".."/> nor API 31's android:lStar.
  [ ! -f "$dir/res/values/values.xml" ] || sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' "$dir/res/values/values.xml"
  res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
rm -rf $t/r && mkdir -p $t/r $t/classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $t/r -F $t/resources.ap_
javac -nowarn -d $t/classes $(find $t/r -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" \
  > $t/classes/com/android/tools/test_config.properties
[ -f $t/stub.p12 ] || keytool -genkeypair -alias stub -keyalg RSA -storetype PKCS12 -keystore $t/stub.p12 -storepass changeit \
  -dname CN=portal.example -validity 3650 -ext SAN=dns:business-feed.example,dns:portal.example,dns:bizportal.example
echo '127.0.0.1 localhost business-feed.example portal.example bizportal.example' > $t/hosts
