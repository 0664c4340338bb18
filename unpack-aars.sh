# Puts the classes of the AARs that copy-dependencies left in target/aar on the class path (the
# test scope's in target/test-classes, the others' in target/classes) and makes the R classes and
# the resource APK of the app and its AARs with aapt.
set -e
cd target
res= pkgs=
for aar in aar/*/*.aar; do
  dir=${aar%.aar}
  rm -rf $dir && unzip -q $aar -d $dir
  case $aar in aar/test/*) unzip -qo $dir/classes.jar -d test-classes; continue;; esac
  unzip -qo $dir/classes.jar -d classes
  if [ -f $dir/res/values/values.xml ]; then
    # aapt 1 reads neither <id name="x"/> nor android:lStar, which Android 10's framework lacks
    sed -i 's/<id name=/<item type="id" name=/; /<attr name="android:lStar"\/>/d' $dir/res/values/values.xml
  fi
  if [ -d $dir/res ]; then res="$res -S $dir/res"; fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)
  # androidx.fragment.R stands in src/main/java
  if [ $pkg != androidx.fragment ]; then pkgs=$pkgs:$pkg; fi
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  --extra-packages ${pkgs#:} -I /usr/share/android-framework-res/framework-res.apk \
  -J generated-sources/r -F app.apk
