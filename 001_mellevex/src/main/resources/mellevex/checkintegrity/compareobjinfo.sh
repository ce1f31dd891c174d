#!/bin/bash
# Writes the canonized form of an object file, the one the archive compares with its own copy
# (ArchiveChecker, /checkintegrity/checkInArchive.jsp): the data set as DCMTK's dcmdump prints it,
# without the file meta information (group 0002, written anew by each store) and without the
# pixel data's value.
# usage: compareobjinfo.sh -t <dump file> -d <study folder> -o <object file>
. "$HOME/env.sh"

usage() { echo "usage: $0 -t <dump file> -d <study folder> -o <object file>" >&2; exit 2; }

dump=""
dir=""
object=""
while getopts "t:d:o:" opt; do
    case $opt in
        t) dump=$OPTARG ;;
        d) dir=$OPTARG ;;
        o) object=$OPTARG ;;
        *) usage ;;
    esac
done
[ -n "$dump" ] && [ -n "$dir" ] && [ -n "$object" ] || usage
[ -f "$dir/$object" ] || { echo "$0: no object file $dir/$object" >&2; exit 1; }

DCMDUMP=${DCMTK_HOME:-/usr}/bin/dcmdump
tmp="$dump.tmp.$$"
if ! "$DCMDUMP" -q -M +L -Un "$dir/$object" > "$tmp"; then
    rm -f "$tmp"
    echo "$0: $dir/$object can't be read as DICOM" >&2
    exit 1
fi
grep -v -e '^#' -e '^ *$' -e '^ *(0002,' "$tmp" > "$dump"
rc=$?
rm -f "$tmp"
# grep finds no line (1) only for an empty data set
[ $rc -le 1 ] && [ -s "$dump" ] || exit 1
exit 0
