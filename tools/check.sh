#!/bin/bash
# Quick compile check of the whole tree (app, stubs, R) without Maven, into its own folder so that
# several can run at once: tools/check.sh [OUT]. Needs one `mvn test` run first (AARs, classpath).
cd "$(dirname "$0")/.."
OUT=${1:-/tmp/check}
rm -rf "$OUT" && mkdir -p "$OUT/r" "$OUT/classes"
[ -f target/classpath.txt ] || mvn -B -q -o dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >/dev/null
res_dirs=(-S src/main/res)
[ -d stubs/res ] && res_dirs+=(-S stubs/res)
packages=com.caldroid
cp=$(cat target/classpath.txt)
for dir in target/aar-unpacked/*; do
  [ -f "$dir/classes.jar" ] && cp="$cp:$dir/classes.jar"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_dirs+=(-S "$dir/res")
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_dirs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$OUT/r" --extra-packages "$packages" || exit 1
find src/main/java stubs/java target/generated-sources/json "$OUT/r" -name '*.java' 2>/dev/null > "$OUT/files.txt"
javac -nowarn -Xmaxerrs 100000 -encoding UTF-8 -proc:none -d "$OUT/classes" -cp "$cp" @"$OUT/files.txt" 2> "$OUT/errors.txt"
echo "errors: $(grep -c ': error:' "$OUT/errors.txt")  (full list in $OUT/errors.txt)"
