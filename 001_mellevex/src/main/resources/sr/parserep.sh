#!/bin/bash
# parserep.sh [-n] -S STUDY: prints the report of a study from its report objects (the PbR.* files
# of its folder): for each a line "OBJECT=<file>", then a line "<tag>=<value>" per element of its
# interpretation items (group 4008) as DCMTK's dcmdump reads them; -n names the elements by their
# keyword instead of "(gggg,eeee)". Used by GetStudyDataTraversal (the study's "Report" part).
. "$HOME/env.sh"
names=
[ "$1" = "-n" ] && { names=1; shift; }
if [ "$1" != "-S" ] || [ -z "$2" ] || [ "$#" -ne 2 ]; then
    echo "usage: parserep.sh [-n] -S STUDY" >&2
    exit 2
fi
case "$2" in
    */* | . | ..) echo "parserep.sh: invalid study $2" >&2; exit 2 ;;
esac
for f in "$DICOM_DATA/$2"/PbR.*; do
    [ -f "$f" ] || continue
    echo "OBJECT=${f##*/}"
    dcmdump -q "$f" | sed -n 's/^ *\((4008,[0-9a-f]*)\) .. \[\(.*\)\] *# *[0-9]*, [0-9]* \(.*\)$/\1 \3=\2/p' |
        if [ -n "$names" ]; then sed 's/^([^ ]*) //'; else sed 's/^\([^ ]*\) [^=]*=/\1=/'; fi
done
exit 0
