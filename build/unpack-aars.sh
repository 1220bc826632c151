#!/usr/bin/env bash
# Copies the classes.jar entries of every AAR in $1 into the class folder $2.
set -euo pipefail
mkdir -p "$2"
out=$(cd "$2" && pwd)
for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    work=$(mktemp -d)
    (cd "$work" && jar xf "$aar" classes.jar && [ -f classes.jar ] && cd "$out" && jar xf "$work/classes.jar") || true
    rm -rf "$work"
done
rm -rf "$out/META-INF/MANIFEST.MF"
