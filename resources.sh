#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar-files, and has Debian's aapt make R (for the app
# and for each AAR that has resources) and target/resources.ap_, which Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf $T/aars && mkdir -p $T/aars $T/generated-sources/r
res=() pkgs=()
for f in $T/aar-files/*.aar; do
  d=$T/aars/$(basename "$f" .aar)
  mkdir -p "$d" && (cd "$d" && jar xf "../../aar-files/$(basename "$f")")
  [ -d "$d/res" ] || continue
  # aapt (v1) does not know the <id name=".."/> shorthand of newer AARs
  find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' {} +
  # Debian's framework-res predates android:lStar (API 31), which androidx.core declares
  find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E '/android:lStar/d' {} +
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_ ${extra:+--extra-packages "$extra"}
