#!/bin/bash
# Called by maven-antrun-plugin. No Android SDK: Debian's aapt + framework-res.apk only.
#  unpack <main-aar-files> <all-aar-files> <aars-dir> <test-aars-dir>: unzip each .aar to <dir>/<name>/
#  aapt <basedir> <aars-dir> <r-out> <apk-out>: R.java (app + library packages) + resources APK
set -euo pipefail
mode=$1; shift
if [ "$mode" = unpack ]; then
  MAIN=$1; ALL=$2; AARS=$3; TAARS=$4; JAR="${JAVA_HOME:+$JAVA_HOME/bin/}jar"
  rm -rf "$AARS" "$TAARS"; mkdir -p "$AARS" "$TAARS"
  for f in "$ALL"/*.aar; do
    n=$(basename "$f" .aar); d="$TAARS/$n"; [ -f "$MAIN/$n.aar" ] && d="$AARS/$n"   # test-only aars apart
    mkdir -p "$d" && (cd "$d" && "$JAR" xf "$f")
  done
elif [ "$mode" = aapt ]; then
  BASE=$1; AARS=$2; ROUT=$3; APK=$4; FW=/usr/share/android-framework-res/framework-res.apk
  command -v aapt >/dev/null && [ -f "$FW" ] || { echo "run: apt-get install aapt android-framework-res" >&2; exit 1; }
  args=(-S "$BASE/src/main/res"); pkgs=()
  for d in $(ls -d "$AARS"/*/ | sort); do        # sorted: reproducible overlay order (app res first)
    d=${d%/}; pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    # androidx 1.0.0 aars (from play-services 17) duplicate support-28 resources and aapt1 rejects the
    # duplicate attrs ("already defined with incompatible format"): only their R classes are generated
    if [[ "$pkg" != androidx.* ]] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then args+=(-S "$d/res"); fi
    if [ -s "$d/R.txt" ] && [ -n "$pkg" ]; then pkgs+=("$pkg"); fi   # library code uses <pkg>.R
  done
  [ -d "$BASE/src/main/assets" ] && args+=(-A "$BASE/src/main/assets")
  rm -rf "$ROUT"; mkdir -p "$ROUT"; set -x
  aapt package -f -m --auto-add-overlay -M "$BASE/src/main/AndroidManifest.xml" -I "$FW" "${args[@]}" \
    --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)" -J "$ROUT" -F "$APK"
else echo "unknown mode $mode" >&2; exit 2; fi
