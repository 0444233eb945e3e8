#!/usr/bin/env bash
# Makes the app's and the AARs' R classes and the resources APK that Robolectric loads, with Debian's aapt.
# Usage: tools/resources.sh <maven target dir>   (run by the pom in process-sources)
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/gen-r
rm -rf "$gen" "$target/test-config" && mkdir -p "$gen" "$target/test-config/com/android/tools"

# Resource dirs and packages of every AAR (test scope is a superset of main). Resources that need
# framework attributes newer than Debian's framework-res (API 29) are left out of the merge.
res_args=(-S "$root/src/main/res")
pkgs=()
while IFS= read -r manifest; do
  dir=$(dirname "$manifest")
  pkg=$(grep -o 'package="[^"]*"' "$manifest" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  if [ -d "$dir/res" ]; then
    find "$dir/res" -name '*.xml' -exec sed -i -E -e '/<attr name="android:(lStar)"/d' -e 's# android:(lStar)="[^"]*"##g' {} +
    # aapt 1 knows ids only as <item type="id">
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
done < <(find "$target/aar-test" -name AndroidManifest.xml | sort)
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx com.mz.game | paste -sd: -)

# The test manifest adds the activity Compose's test rule starts (from ui-test-manifest). Foreground
# service types newer than API 29 (microphone, specialUse) are unknown to Debian's framework-res, so
# aapt would refuse them: the copy leaves them out (Robolectric does not check them).
mkdir -p "$target/test-manifest"
sed -E -e 's# android:foregroundServiceType="(microphone|specialUse)"##' -e 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
  "$root/src/main/AndroidManifest.xml" > "$target/test-manifest/AndroidManifest.xml"

assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors -J "$gen" -M "$target/test-manifest/AndroidManifest.xml" \
  "${res_args[@]}" "${assets[@]}" -I "$framework" --extra-packages "$extra" -F "$target/resources.apk" >/dev/null

cat > "$target/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$target/test-manifest/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=com.mz.game
PROPS
[ -d "$root/src/main/assets" ] && echo "android_merged_assets=$root/src/main/assets" >> "$target/test-config/com/android/tools/test_config.properties"
exit 0
