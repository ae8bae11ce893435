#!/usr/bin/env bash
# Starts ImageJ with the Obdenia plugins and the stand-ins of stubs/ (see the README).
# Usage: ./start.sh ZONE_FOLDER
#   ZONE_FOLDER is the stand-in iRODS zone: irods-accounts.txt, dataset-accounts.txt and the
#   iRODS tree (/a/b is ZONE_FOLDER/a/b). DATASET_SERVICE_PORT sets the stand-in's port (8765).
set -eu
here=$(cd "$(dirname "$0")" && pwd)
zone=$(cd "${1:?usage: ./start.sh ZONE_FOLDER}" && pwd)
port=${DATASET_SERVICE_PORT:-8765}
ij="$here/target/imagej"

cd "$here"
mvn -B -q -DskipTests package
mvn -B -q -N dependency:copy -Dartifact=net.imagej:ij:1.54p -DoutputDirectory="$ij" -Dmdep.stripVersion=true
mkdir -p "$ij/plugins"
cp obdenia/target/Obdenia_Plugins.jar "$ij/plugins/"
cp stubs/target/obdenia-stubs-*.jar "$ij/plugins/obdenia-stubs.jar"

# Point the dataset-service setting at the stand-in, keeping the other preferences
prefs="$ij/IJ_Prefs.txt"
touch "$prefs"
grep -v '^\.irods\.explorer\.datasetservice=' "$prefs" > "$prefs.new" || true
echo ".irods.explorer.datasetservice=http://127.0.0.1:$port/workflow" >> "$prefs.new"
mv "$prefs.new" "$prefs"

java -cp "$ij/plugins/obdenia-stubs.jar" workflow.DatasetService "$port" "$zone/dataset-accounts.txt" &
service=$!
trap 'kill $service 2>/dev/null' EXIT

cd "$ij"
java -Dirods.root="$zone" -jar ij.jar -ijpath "$ij"
