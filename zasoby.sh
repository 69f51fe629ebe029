#!/usr/bin/env bash
# Krok budowy Androida, którego Maven nie ma: rozpakowuje klasy z AAR-ów, kompiluje zasoby
# aaptem z Debiana (klasy R i paczka zasobów dla Robolectrica) i robi dane do testów.
# Woła go Maven (exec-maven-plugin) z katalogu projektu; $1 = src/main paczki @capacitor/android.
set -euo pipefail
cap=$1
cel=target
fw=/usr/share/android-framework-res/framework-res.apk
gen=$cel/generated-sources/aapt

rm -rf "$cel/aar/rozpakowane" "$gen" "$cel/assets"
mkdir -p "$cel/classes" "$cel/test-classes" "$gen" "$cel/assets"

zasoby=()
pakiety=com.getcapacitor.android
for aar in "$cel"/aar/main/*.aar "$cel"/aar/test/*.aar; do
  klasy=$cel/classes
  case $aar in */aar/test/*)
    # tylko AAR-y samych testów (monitor i espresso-idling-resource Robolectrica)
    [ -f "$cel/aar/main/$(basename "$aar")" ] && continue
    klasy=$cel/test-classes ;;
  esac
  d=$cel/aar/rozpakowane/$(basename "$aar" .aar)
  mkdir -p "$d"
  unzip -qo "$aar" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$klasy" -x 'META-INF/*'
  done
  [ "$klasy" = "$cel/classes" ] && [ -s "$d/R.txt" ] || continue
  pakiet=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  # R widoku androidx.viewpager leży w src/main/java
  [ "$pakiet" = androidx.viewpager ] || pakiety=$pakiety:$pakiet
  if [ -d "$d/res" ]; then
    # <id name="x"/> zna tylko aapt2
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' {} +
    zasoby+=(-S "$d/res")
  fi
done

# Atrybuty nowsze niż framework-res Debiana (API 29): android:lStar (API 31) z androidx.core
# i flagi microphone/camera android:foregroundServiceType (API 30); mała paczka "android" z nimi,
# podana przed framework-res
if [ ! -f "$cel/nowsze.apk" ]; then
  mkdir -p "$cel/nowsze/res/values"
  echo '<manifest package="android"/>' > "$cel/nowsze/AndroidManifest.xml"
  cat > "$cel/nowsze/res/values/attrs.xml" <<'EOF2'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
  <attr name="foregroundServiceType"><flag name="camera" value="0x40"/><flag name="microphone" value="0x80"/></attr>
  <public type="attr" name="foregroundServiceType" id="0x01010599"/>
</resources>
EOF2
  aapt package -f -x -M "$cel/nowsze/AndroidManifest.xml" -S "$cel/nowsze/res" -F "$cel/nowsze.apk"
fi

cp -r src/main/assets/. "$cap/assets/." "$cel/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$cel/nowsze.apk" -I "$fw" \
  -S src/main/res -S "$cap/res" "${zasoby[@]}" -A "$cel/assets" -J "$gen" \
  --extra-packages "$pakiety" -F "$cel/aplikacja.ap_" 2> "$cel/aapt.log" || { cat "$cel/aapt.log"; exit 1; }
# używany jest R.java z src/main/java
rm -f "$gen/pl/lanterex/app/R.java"

mkdir -p "$cel/test-classes/com/android/tools"
cat > "$cel/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$cel/aplikacja.ap_
android_custom_package=pl.lanterex.app
EOF

# Dane testów: paczki "nowej wersji" z samym manifestem
mkdir -p "$cel/wydania"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="pl.lanterex.app"/>' \
  > "$cel/wydania/AndroidManifest.xml"
for w in 67:pl.lanterex.app 65:pl.lanterex.app 67:pl.lanterex.inna; do
  aapt package -f -M "$cel/wydania/AndroidManifest.xml" -I "$fw" --version-code "${w%%:*}" \
    --rename-manifest-package "${w#*:}" -F "$cel/wydania/${w#*:}-${w%%:*}.apk"
done

# Zastępczy portal (stubs/portal): nazwy portalu i serwera aktualizacji wskazują na tę maszynę,
# a jego własny certyfikat jest zaufany (argLine w pom.xml)
echo "127.0.0.1 portal.example aktualizacje.example" > "$cel/hosts"
[ -f "$cel/portal.p12" ] || keytool -genkeypair -keystore "$cel/portal.p12" -storetype PKCS12 \
  -storepass zastepstwo -keypass zastepstwo -alias portal -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=portal.example -ext SAN=dns:portal.example,dns:aktualizacje.example 2>/dev/null
