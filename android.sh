#!/usr/bin/env bash
# Maven puts no AAR on a class path: this fetches the AndroidX AARs, unpacks their classes into
# target/classes, links their resources with the app's through aapt, and writes Robolectric's config.
set -e
t=$PWD/target
mkdir -p $t/aar && cd $t/aar
if [ ! -f done ]; then
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
    for d in androidx.compose.{ui:ui{,-geometry,-graphics,-text,-unit,-util},foundation:foundation{,-layout},animation:animation{,-core},runtime:runtime{,-saveable},material:material-ripple}-android:1.7.6 \
      androidx.compose.material3:material3-android:1.3.1 androidx.activity:activity{,-compose}:1.9.3 androidx.lifecycle:lifecycle-{{runtime,runtime-compose,viewmodel}-android,livedata-core,viewmodel-savedstate}:2.8.7 \
      androidx.core:core{,-ktx}:1.13.0 androidx.savedstate:savedstate:1.2.1 androidx.customview:customview-poolingcontainer:1.0.0 androidx.emoji2:emoji2:1.3.0 androidx.graphics:graphics-path:1.0.1 \
      androidx.autofill:autofill:1.0.0 androidx.arch.core:core-runtime:2.2.0 androidx.tracing:tracing:1.1.0 androidx.versionedparcelable:versionedparcelable:1.1.1 androidx.test:monitor:1.8.0 \
      androidx.{lifecycle:lifecycle-common-jvm:2.8.7,arch.core:core-common:2.2.0,annotation:annotation-jvm:1.8.1,collection:collection-jvm:1.4.4}:jar; do
      IFS=: read g a v p <<< "$d"
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${p:-aar}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done
    echo '</dependencies></project>'; } > pom.xml
  mvn -q -B org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -DoutputDirectory=.
  for f in *.aar; do unzip -qo $f -d ${f%.aar}; done
  for j in *.jar */classes.jar */libs/*.jar; do unzip -qo $j -d $t/classes; done
  find */res -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)" */>#<item name="\1" type="id"/>#g' -e '/android:lStar/d' {} +
  touch done
fi
S= P=
for d in */res; do
  S="$S -S $t/aar/$d"
  [ -s ${d%res}R.txt ] && P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' ${d%res}AndroidManifest.xml)"
done
cd $t/.. && mkdir -p $t/gen
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/jobpilot.ap_ -J $t/gen --extra-packages ${P#:}
rm $t/gen/com/jalbebex/jobpilot/R.java
javac -nowarn -d $t/classes $(find $t/gen -name '*.java')
mkdir -p $t/classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.jalbebex.jobpilot\n' \
  $PWD/src/main/AndroidManifest.xml $t/jobpilot.ap_ > $t/classes/com/android/tools/test_config.properties
