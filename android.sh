# Copies the AARs, whose POMs' dependencies don't resolve under Maven; see README.
set -e
cd target
mkdir -p classes aar r
c=1.8.2 l=2.8.7
for d in compose.runtime:runtime-android:$c compose.runtime:runtime-saveable-android:$c compose.ui:ui-android:$c \
  compose.ui:ui-graphics-android:$c compose.ui:ui-text-android:$c compose.ui:ui-unit-android:$c compose.ui:ui-geometry-android:$c \
  compose.ui:ui-util-android:$c compose.foundation:foundation-android:$c compose.foundation:foundation-layout-android:$c \
  compose.animation:animation-android:$c compose.animation:animation-core-android:$c compose.material:material-ripple-android:$c \
  compose.material3:material3-android:1.3.2 activity:activity:1.9.3 activity:activity-compose:1.9.3 arch.core:core-runtime:2.2.0 \
  core:core:1.13.1 customview:customview-poolingcontainer:1.0.0 emoji2:emoji2:1.3.0 lifecycle:lifecycle-runtime-android:$l \
  lifecycle:lifecycle-runtime-compose-android:$l lifecycle:lifecycle-viewmodel-android:$l lifecycle:lifecycle-viewmodel-savedstate:$l \
  savedstate:savedstate:1.2.1 test:monitor:1.8.0; do
  set -- $(echo $d | tr : ' ')
  deps="$deps<dependency><groupId>androidx.$1</groupId><artifactId>$2</artifactId><version>$3</version><type>aar</type>
    <exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
done
echo "<project><modelVersion>4.0.0</modelVersion><groupId>aar</groupId><artifactId>aar</artifactId><version>1</version>
  <dependencies>$deps</dependencies></project>" > aar.xml
mvn -q -B -f aar.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -DoutputDirectory=dependency
for a in dependency/*.aar; do
  d=aar/$(basename $a .aar)
  unzip -qo $a classes.jar R.txt AndroidManifest.xml -d $d || true
  unzip -qo $d/classes.jar -d classes
done
ids=$(cat aar/*/R.txt | awk '$2 == "id" {print $3}' | sort -u | awk '{printf "public static final int %s = %d;", $1, 2131427328 + NR}')
for p in $(sed -n 's/.*package="\([^"]*\)".*/\1/p' aar/*/AndroidManifest.xml | sort -u); do
  mkdir -p r/$p
  echo "package $p; public final class R { public static final class id { $ids } }" > r/$p/R.java
done
javac -nowarn -d classes r/*/R.java
aapt package -f -M ../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk -F dayleaf3.apk
