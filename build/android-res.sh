#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that the pom copied to $T/aars,
# puts their classes on the class path ($T/classes), packages the app's and the AARs' resources
# with Debian's aapt (making R for the app and for each AAR package), and stages the sources that
# the build compiles: src/main/java and stubs/java, less the files that build/excluded.txt lists.
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
T=${1:-$ROOT/target}
cd "$ROOT"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aar" "$T/generated-sources/aapt"

# 1. AARs: classes into the class path, res into a rewritten copy that aapt 1 reads.
RES_ARGS=(); PKGS=()
for aar in "$T"/aars/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar); d="$T/aar/$name"
  if [ ! -f "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
    case "$name" in androidx.test.monitor*|monitor-*) dest="$T/test-classes";; *) dest="$T/classes";; esac
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$dest" 
    for j in "$d"/libs/*.jar; do [ -e "$j" ] && unzip -q -o "$j" -d "$dest" ; done
    if [ -d "$d/res" ]; then
      find "$d/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?' -exec rm -rf {} +
      find "$d/res" -maxdepth 1 -type d -name '*-v31*' -exec rm -rf {} +
      python3 "$ROOT/build/fix_aar_res.py" "$d/res"
    fi
    touch "$d/.done"
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    RES_ARGS+=(-S "$d/res"); PKGS+=("$pkg")
  fi
done

# 2. aapt: R for the app and each AAR package, and the resource package Robolectric loads.
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
APP_RES=(); [ -d src/main/res ] && APP_RES=(-S src/main/res)
EXTRA=$(IFS=:; echo "${PKGS[*]}:ru.alneria.sdk")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  "${APP_RES[@]}" "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/aapt" --non-constant-id ${EXTRA:+--extra-packages "$EXTRA"} \
  -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.zenrenix.obsavan
PROPS

# 3. Sources: every file of src/main/java and stubs/java but those that build/excluded.txt lists.
S="$T/staged-sources"; rm -rf "$S"; mkdir -p "$S"
python3 - "$ROOT" "$S" <<'PY'
import os, sys
root, out = sys.argv[1], sys.argv[2]
skip = set()
for l in open(os.environ.get('EXCLUDED') or os.path.join(root, 'build/excluded.txt')):
    l = l.split('#')[0].strip()
    if l: skip.add(l)
for base in ('src/main/java', 'stubs/java'):
    top = os.path.join(root, base)
    for d, _, fs in os.walk(top):
        for f in fs:
            if not f.endswith(('.java', '.kt')): continue
            p = os.path.join(d, f); rel = os.path.relpath(p, root)
            if rel in skip: continue
            dst = os.path.join(out, os.path.relpath(p, top))
            os.makedirs(os.path.dirname(dst), exist_ok=True)
            os.symlink(p, dst)
PY
