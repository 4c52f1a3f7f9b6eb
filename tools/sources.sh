#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources): copies src/main/java to target/src-main,
# the source folder that kotlinc and javac compile, less the files that tools/left-out.txt names
# (one path below src/main/java a line; '#' starts a comment). The README says why each one is left out.
set -euo pipefail
rm -rf target/src-main && mkdir -p target/src-main
cp -r src/main/java/. target/src-main/
sed -e 's/#.*//' -e 's/[[:space:]]*$//' tools/left-out.txt | while read -r f; do
  [ -z "$f" ] && continue
  rm -f "target/src-main/$f"
done
