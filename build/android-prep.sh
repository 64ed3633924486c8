#!/usr/bin/env bash
# Android build steps that Maven has no plugin for.
#   android-prep.sh unpack AAR_FILES_DIR UNPACK_DIR CLASSES_DIR
#       unpacks every *.aar (copied there by maven-dependency-plugin) into UNPACK_DIR/<name>/,
#       rewrites the few aapt2-only constructs in their res/ for aapt (v1), and extracts each
#       classes.jar and libs/*.jar into CLASSES_DIR
#   android-prep.sh aapt MANIFEST APP_RES UNPACK_DIR FRAMEWORK_RES_APK R_OUT_DIR RES_APK
#       R.java for the app package and for every AAR's package (--extra-packages), and the
#       resource apk Robolectric reads
set -euo pipefail

unz() {  # unz ZIP DESTDIR
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"
  else mkdir -p "$2"; (cd "$2" && jar xf "$1"); fi
}

cmd=$1; shift
case $cmd in
unpack)
  files=$1 unpack=$2 classes=$3
  mkdir -p "$unpack" "$classes"
  for aar in "$files"/*.aar; do
    [ -e "$aar" ] || continue
    d=$unpack/$(basename "$aar" .aar)
    if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then
      rm -rf "$d"; unz "$aar" "$d"
      if [ -d "$d/res" ]; then
        # aapt (v1) rejects three things that aapt2-era AARs contain; rewrite the unpacked copy:
        #  <id name="x"/>                        -> <item type="id" name="x"/>
        #  <attr format="..." name="android:x"/> -> <attr name="android:x"/>  (else "already defined")
        find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
          -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
          -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
        #  "@id/x" forward references (aapt2 tolerates them) -> "@+id/x", outside values/
        find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
      fi
      touch "$d"
    fi
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unz "$j" "$classes"; fi
    done
  done
  rm -f "$classes/META-INF/MANIFEST.MF"
  ;;
aapt)
  manifest=$1 app_res=$2 unpack=$3 framework=$4 r_out=$5 res_apk=$6
  command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
  [ -f "$framework" ] || { echo "$framework missing: apt-get install -y android-framework-res" >&2; exit 1; }
  res_args=(-S "$app_res")        # left-most -S wins on conflicts: the app's own res first
  pkgs=()
  for d in "$unpack"/*/; do
    d=${d%/}
    [ -f "$d/AndroidManifest.xml" ] || continue
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  done
  extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
  rm -rf "$r_out"; mkdir -p "$r_out" "$(dirname "$res_apk")"
  aapt package -f -m --auto-add-overlay \
    -M "$manifest" "${res_args[@]}" \
    -I "$framework" \
    -J "$r_out" --extra-packages "$extra" \
    -F "$res_apk"
  echo "aapt: $(( ${#res_args[@]} / 2 )) res dirs, $(find "$r_out" -name R.java | wc -l) R.java files"
  ;;
*) echo "unknown command $cmd" >&2; exit 2 ;;
esac
