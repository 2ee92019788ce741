#!/bin/bash
# Android build steps that Maven has no plugin for, run from maven-antrun-plugin:
#  1. unzip each AAR that maven-dependency-plugin copied to AAR_FILES into AAR_DIR/<name>/
#  2. unzip every AAR's classes.jar and libs/*.jar into CLASSES (target/classes), which puts them on
#     the compile and test class path (Maven puts no AAR on a class path)
#  3. run Debian's aapt (v1) once: full R.java for the app package and the extra app packages given
#     as arguments (into GENDIR), small R.java per AAR package from its R.txt (into GENDIR-lib);
#     merged resources packaged into AP (.ap_)
#  4. write Robolectric's com/android/tools/test_config.properties into CFGDIR
#  (0. when JETIFY_GROUPS names group-id prefixes, those AARs still built on the support library are
#      rewritten to AndroidX first, by build/Jetify.java on the jars in JETIFIER_LIB)
# usage: android-res.sh BASEDIR AAR_FILES AAR_DIR CLASSES GENDIR AP CFGDIR [extra.app.pkg ...]
set -euo pipefail
BASEDIR=$1; AAR_FILES=$2; AAR_DIR=$3; CLASSES=$4; GEN=$5; AP=$6; CFGDIR=$7; shift 7
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f $FRAMEWORK ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }
x() { # x ARCHIVE DEST [patterns...]
  local a=$1 d=$2; shift 2
  if command -v unzip >/dev/null; then unzip -qo "$a" "$@" -d "$d" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/MANIFEST.MF' 2>/dev/null || [ $? -eq 11 ]
  else (mkdir -p "$d" && cd "$d" && jar xf "$a" "$@"); fi
}

fixres() { # AARs hold aapt2-made res; rewrite the few aapt2-only forms that aapt v1 rejects
  [ -d "$1" ] || return 0
  find "$1" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
}

mkdir -p "$AAR_DIR" "$CLASSES"
resargs=(-S "$BASEDIR/src/main/res")
libr=(); fullr=()
# 0. jetify (support library -> AndroidX), in place, the AARs whose file name starts with a listed group id
if [ -n "${JETIFY_GROUPS:-}" ]; then
  jargs=()
  for g in ${JETIFY_GROUPS//,/ }; do
    for aar in "$AAR_FILES/$g".*.aar; do
      [ -f "$aar" ] || continue
      [ "$aar.jetified" -nt "$aar" ] || jargs+=("$aar" "$aar.tmp")
    done
  done
  if [ ${#jargs[@]} -gt 0 ]; then
    java -cp "$JETIFIER_LIB/*" "$BASEDIR/build/Jetify.java" "${jargs[@]}"
    for ((i=0; i<${#jargs[@]}; i+=2)); do mv -f "${jargs[i+1]}" "${jargs[i]}"; touch "${jargs[i]}.jetified"; done
  fi
fi

for aar in $(ls "$AAR_FILES"/*.aar 2>/dev/null | sort); do
  d=$AAR_DIR/$(basename "$aar" .aar)
  if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then rm -rf "$d"; mkdir -p "$d"; x "$aar" "$d"; fixres "$d/res"; fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && x "$j" "$CLASSES"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    resargs+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" 2>/dev/null | head -1)
  if [ -n "$p" ] && [ -s "$d/R.txt" ]; then libr+=("$p=$d/R.txt")
  elif [ -n "$p" ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then fullr+=("$p"); fi  # no R.txt: full R

done

# aapt v1 wants an id declared before a layout refers to it by @id/ (aapt2 does not): declare every
# @+id of every res dir up front in a generated values file, given first
IDS=$(dirname "$AP")/generated-res
rm -rf "$IDS"; mkdir -p "$IDS/values"
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  for ((i=1; i<${#resargs[@]}; i+=2)); do grep -rhoE '@\+id/[A-Za-z0-9_.]+' "${resargs[i]}" --include=*.xml || true; done \
    | sed 's#@+id/##' | sort -u | sed 's#.*#  <item type="id" name="&"/>#'
  echo '</resources>'; } > "$IDS/values/ids.xml"
resargs=(-S "$IDS" "${resargs[@]}")

# aapt writes the full R only for the app's packages; each library package gets a small R with
# just its own R.txt symbols (build/LibR.java), which keeps javac/kotlinc fast
extra=$(printf '%s\n' "$@" "${fullr[@]}" | grep . | sort -u | paste -sd: -)
rm -rf "$GEN" "$GEN-lib"; mkdir -p "$GEN" "$GEN-lib" "$(dirname "$AP")" "$CFGDIR/com/android/tools"
SYM=$(dirname "$AP")/r-txt; rm -rf "$SYM"; mkdir -p "$SYM"
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" -I "$FRAMEWORK" "${resargs[@]}" \
  $([ -d "$BASEDIR/src/main/assets" ] && echo -A "$BASEDIR/src/main/assets") \
  ${extra:+--extra-packages "$extra"} \
  -J "$GEN" -F "$AP" --output-text-symbols "$SYM"
# library R classes go to GEN-lib: a javac source root only. Kotlin must not see them: a Java
# source root holding package androidx.core (R.java) hides nested classes of the binary androidx.core
# classes from kotlinc ("Cannot access 'androidx.core.app.TaskStackBuilder.SupportParentable'")
java "$BASEDIR/build/LibR.java" "$SYM/R.txt" "$GEN-lib" "${libr[@]}"
cat > "$CFGDIR/com/android/tools/test_config.properties" <<CFG
android_merged_manifest=$MANIFEST
android_resource_apk=$AP
CFG
echo "android-res: $(( ${#resargs[@]} / 2 )) res dirs; R for the app, $# extra app packages, ${#libr[@]} library R.txt files"
