#!/bin/bash
# Compiles the app's Java (src/main/java, stubs/src/main/java, the generated R) into a scratch folder and prints
# javac's errors. Needs one successful `mvn generate-sources` first (for target/classes and R). Usage: bash build/compile-check.sh
cd "$(dirname "$0")/.."
[ -f target/classpath.txt ] || mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test >/dev/null
out=$(mktemp -d)
find src/main/java stubs/src/main/java target/generated-sources/r -name '*.java' 2>/dev/null > "$out/files"
javac -nowarn -Xmaxerrs 2000 -encoding UTF-8 --release 11 -d "$out" -cp "target/classes:$(cat target/classpath.txt)" @"$out/files" 2>&1 | grep -v '^Note:'
rm -rf "$out"
