#!/bin/bash
# Compiles the app's res/ plus every AAR's res/ into one resources APK for Robolectric's binary
# resource mode, and generates the R classes of the AARs' packages (their classes.jar has none).
# Usage: android-res.sh MODULE_DIR BUILD_DIR ANDROID_ALL_JAR   (run by exec-maven-plugin)
# Needs Debian's aapt and android-framework-res (apt-get install aapt android-framework-res).
set -euo pipefail
MOD=$1 BUILD=$2 ANDROID_ALL=$3
TOOLS=$(cd "$(dirname "$0")" && pwd)
FW=/usr/share/android-framework-res/framework-res.apk
OUT=$BUILD/android-res GEN=$BUILD/generated-sources/r
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "android-res.sh: run: apt-get install aapt android-framework-res" >&2; exit 1; }
rm -rf "$OUT" "$GEN"; mkdir -p "$OUT" "$GEN"
java "$TOOLS/UnpackAars.java" res "$BUILD/aar-paths.txt" "$OUT/aars"
# aapt (v1) cannot read these libraries' resources; nothing that runs here uses them (androidx.pdf's viewer).
NO_RES='/(material|constraintlayout|pdf-viewer)-[^/]*/res$'
grep -Ev "$NO_RES" "$OUT/aars/packages.txt" > "$OUT/aars/packages-used.txt"
aapt dump resources "$FW" | grep -oE 'spec resource 0x[0-9a-f]+ android:[a-z]+/[A-Za-z0-9_.]+' | awk '{print $4}' > "$OUT/fw-names.txt"
java "$TOOLS/UnpackAars.java" fwextra "$OUT/fw-names.txt" "$ANDROID_ALL" "$OUT/fwextra" "$MOD/src/main/res" $(awk '$2 != "-" {print $2}' "$OUT/aars/packages-used.txt")
aapt package -f -x -M "$OUT/fwextra/AndroidManifest.xml" -S "$OUT/fwextra/res" -F "$OUT/fwextra.apk"
S=() ; while read -r pkg res; do [ "$res" != - ] && S+=(-S "$res"); done < "$OUT/aars/packages-used.txt"
APP_PKG=$(grep -o 'package="[^"]*"' "$MOD/src/main/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
EXTRA=$(awk -v app="$APP_PKG" '$1 != app {print $1}' "$OUT/aars/packages-used.txt" | paste -sd:)
# -S order is priority order (app first); ResourceType warnings about fwextra.apk are expected.
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$MOD/src/main/AndroidManifest.xml" -S "$MOD/src/main/res" "${S[@]}" \
  -I "$FW" -I "$OUT/fwextra.apk" \
  -F "$BUILD/resources.ap_" -J "$GEN" --extra-packages "$EXTRA" 2> "$OUT/aapt.log" \
  || { grep -v '^ResourceType W\|^$' "$OUT/aapt.log" >&2; exit 1; }
# The app's own R.java is committed (its ids are fixed by res/values/public.xml): compare, then drop ours.
APP_R="$GEN/${APP_PKG//.//}/R.java" COMMITTED="$MOD/src/main/java/${APP_PKG//.//}/R.java"
if [ -f "$COMMITTED" ]; then
  ids() { awk 'function num(s,  n,i) { if (s !~ /^0x/) return s + 0; s = tolower(substr(s, 3)); n = 0
      for (i = 1; i <= length(s); i++) n = n * 16 + index("0123456789abcdef", substr(s, i, 1)) - 1; return n }
    /static final class|static class/ {c = $(NF-1)}
    /static int / {gsub(/[;=]/, " "); printf "%s.%s %d\n", c, $(NF-1), num($NF)}' "$1" | sort; }
  MISMATCH=$(join <(ids "$COMMITTED") <(ids "$APP_R") | awk '$2 != $3')
  [ -z "$MISMATCH" ] || { echo "android-res.sh: committed R.java differs from aapt's ids:" >&2; echo "$MISMATCH" >&2; exit 1; }
  rm "$APP_R"
fi
echo "android-res.sh: $BUILD/resources.ap_ with $(wc -l < "$OUT/aars/packages.txt") library packages"
