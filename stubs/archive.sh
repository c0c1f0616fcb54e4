#!/bin/bash
# Starts the DICOM archive that stubs/find.sh queries: dcmtk's dcmqrscp with stubs/dcmqrscp.cfg,
# holding the studies of the dump files in the folder given (default: the tests' studies).
set -eu
here=$(cd "$(dirname "$0")" && pwd)
studies=$(cd "${1:-$here/../src/test/resources/archive}" && pwd)
cd "$here"
[ -f archive/dcmqrscp.pid ] && kill "$(cat archive/dcmqrscp.pid)" 2>/dev/null || true
rm -rf archive && mkdir archive
for dump in "$studies"/*.dump; do
  dump2dcm -q "$dump" "archive/$(basename "$dump" .dump).dcm"
  dcmqridx archive "archive/$(basename "$dump" .dump).dcm"
done
dcmqrscp -c dcmqrscp.cfg >archive/dcmqrscp.log 2>&1 &
echo $! >archive/dcmqrscp.pid
sleep 1
