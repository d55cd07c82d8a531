#!/usr/bin/env bash
# Run by Maven in profile "all" (mvn -Pall compile): compiles every source of src/main/java, the ones left
# out of the default build too, with the Kotlin compiler (copied into target/all/kotlinc) and then javac,
# into target/all/classes, and prints how many compile errors remain. It does not fail the build.
# usage: compile-all.sh BASEDIR BUILD_DIR CLASSPATH
set -u
basedir=$1
build=$2
classpath=$3
all=$build/all
out=$all/classes
rm -rf "$out"
mkdir -p "$out"

find "$basedir/src/main/java" "$build/generated-sources/r" -name '*.kt' -o -name '*.java' > "$all/sources.txt"
grep '\.java$' "$all/sources.txt" > "$all/java-sources.txt"

java -cp "$all/kotlinc/*" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler \
  -no-stdlib -no-reflect -jvm-target 17 -nowarn \
  -Xnullability-annotations=@android.annotation:warn \
  -classpath "$classpath" -d "$out" @"$all/sources.txt" > "$all/kotlin.log" 2>&1
kotlin_errors=$(grep -c ': error: ' "$all/kotlin.log")

javac --release 17 -encoding UTF-8 -nowarn -Xmaxerrs 100000 -proc:none \
  -cp "$out:$classpath" -d "$out" @"$all/java-sources.txt" > "$all/javac.log" 2>&1
java_errors=$(grep -c ': error: ' "$all/javac.log")

echo "[all] compile errors remaining: $((kotlin_errors + java_errors)) (Kotlin $kotlin_errors, Java $java_errors;" \
  "Java files are checked against the Kotlin classes that compiled). Logs: $all/kotlin.log, $all/javac.log"
