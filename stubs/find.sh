#!/bin/bash
# Stand-in for QR_HOME/find.sh, the DICOM study query tool: find.sh -h HOST -f QUERYFILE -l LIMIT.
# Hands the query (a dcmtk dump file) on to dcmtk's findscu against the archive of dcmqrscp.cfg
# (its AE title and port) on HOST, and prints "RESPONSE: n" before each match, the match's
# attribute lines, and CANCELLED when the limit cut the query short.
PATH=/usr/bin:/bin
here=$(cd "$(dirname "$0")" && pwd)
limit=0
while getopts h:f:l: opt; do
  case $opt in h) host=$OPTARG;; f) query=$OPTARG;; l) limit=$OPTARG;; *) exit 2;; esac
done
port=$(awk '$1 == "NetworkTCPPort" {print $3}' "$here/dcmqrscp.cfg")
aet=$(awk '/^AETable BEGIN/ {getline; print $1}' "$here/dcmqrscp.cfg")
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
dump2dcm -q "$query" "$work/query.dcm" || exit 1
cancel=()
[ "$limit" -gt 0 ] && cancel=(--cancel $((limit + 1)))
(cd "$work" && findscu -q -S -aet MELLEVEX -aec "$aet" "${cancel[@]}" -X "$host" "$port" query.dcm) || exit 1
n=0
for rsp in "$work"/rsp*.dcm; do
  [ -e "$rsp" ] || break
  n=$((n + 1))
  if [ "$limit" -gt 0 ] && [ $n -gt "$limit" ]; then
    echo CANCELLED
    break
  fi
  echo "RESPONSE: $n"
  dcmdump -q "$rsp" | grep -v '^(0002,'
done
