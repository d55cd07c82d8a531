#!/usr/bin/env bash
# Run by Maven in profile "all" (mvn -Pall compile): compiles every source of src/main/java, the ones left
# out of the default build too, and the stand-ins of stubs/libraries, with the Kotlin compiler (copied into
# target/all/kotlinc) and then javac, into target/all/classes, and prints how many compile errors remain.
# It does not fail the build.
# usage: compile-all.sh BASEDIR BUILD_DIR CLASSPATH
set -u
basedir=$1
build=$2
classpath=$3
all=$build/all
out=$all/classes
rm -rf "$all/stubs-classes" "$out"
mkdir -p "$out"

# kotlinc then javac over a list of sources: compile SOURCES_LIST OUT_DIR CLASSPATH LOG_PREFIX; counts the errors
compile() {
  grep '\.java$' "$1" > "$1.java"
  java -cp "$all/kotlinc/*" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler \
    -no-stdlib -no-reflect -jvm-target 17 -nowarn \
    -Xnullability-annotations=@android.annotation:warn \
    -classpath "$3" -d "$2" @"$1" > "$all/$4kotlin.log" 2>&1
  javac --release 17 -encoding UTF-8 -nowarn -Xmaxerrs 100000 -proc:none \
    -cp "$2:$3" -d "$2" @"$1.java" > "$all/$4javac.log" 2>&1
  kotlin_errors=$((kotlin_errors + $(grep -c ': error: ' "$all/$4kotlin.log")))
  java_errors=$((java_errors + $(grep -c ': error: ' "$all/$4javac.log")))
}
echo "$classpath" > "$all/classpath.txt"
kotlin_errors=0
java_errors=0

# the stand-ins first, so that the app's Java sees their Kotlin classes whatever the app's Kotlin does
mkdir -p "$all/stubs-classes"
find "$basedir/stubs/libraries" -name '*.kt' -o -name '*.java' > "$all/stubs-sources.txt"
compile "$all/stubs-sources.txt" "$all/stubs-classes" "$classpath" stubs-
find "$basedir/src/main/java" "$build/generated-sources/r" -name '*.kt' -o -name '*.java' > "$all/sources.txt"
compile "$all/sources.txt" "$out" "$all/stubs-classes:$classpath" ""

echo "[all] compile errors remaining: $((kotlin_errors + java_errors)) (Kotlin $kotlin_errors, Java $java_errors;" \
  "Java files are checked against the Kotlin classes that compiled). Logs: $all/*kotlin.log, $all/*javac.log"
