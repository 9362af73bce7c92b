#!/usr/bin/env bash
# Maven puts no aar on a classpath: this unzips classes.jar out of each aar that pom.xml names
# into lib/<artifact>.jar, before Maven resolves the build (run it first, once per machine).
set -euo pipefail
mkdir -p "$(dirname "$0")/../lib"
cd "$(dirname "$0")/../lib"
for coordinates in com.google.android.gms:play-services-location:21.0.1 \
                   com.google.android.gms:play-services-basement:18.1.0 \
                   com.google.android.gms:play-services-tasks:18.0.2 \
                   com.google.android.gms:play-services-base:18.1.0 \
                   org.greenrobot:eventbus:3.3.1 \
                   androidx.test:monitor:1.8.0; do
    IFS=: read -r group artifact version <<< "$coordinates"
    [ -f "$artifact.jar" ] && continue
    mvn -q -B dependency:copy -Dartifact="$coordinates:aar" -DoutputDirectory=.
    unzip -p "$artifact-$version.aar" classes.jar > "$artifact.jar"
    rm "$artifact-$version.aar"
done
