# The Android build's part: AAR classes into target/classes; all res into target/app.ap_ and the libraries' R; assets.
set -e
C=node_modules/@capacitor/android/capacitor/src/main
S="-S src/main/res -S $C/res"; P=com.getcapacitor.android
mkdir -p target/gen target/assets
for f in target/aar/*.aar; do
  a=${f%.aar}; unzip -qo $f -d $a; unzip -qo $a/classes.jar -d target/classes
  P=$P:$(grep -o 'package="[^"]*"' $a/AndroidManifest.xml | cut -d'"' -f2)
  [ -d $a/res ] || continue
  r=target/res/${a##*/}; mkdir -p $r; cp -r $a/res/. $r
  sed -i -e 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' -e '/android:lStar/d' $r/values*/*.xml 2>/dev/null || true
  S="$S -S $r"
done
cp -r src/main/assets/. $C/assets/. target/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $S -I /usr/share/android-framework-res/framework-res.apk \
  -A target/assets -J target/gen --extra-packages $P -F target/app.ap_
rm target/gen/pe/com/melnerel/rendiciones/R.java
