#!/bin/bash
# Stands in for commitObject.sh, the storage commitment sender of the outside DICOM programs, which
# cases.CommitmentSender runs as $COMMIT_HOME/bin/commitObject.sh -o <object file> -s once an object
# is safely stored, when devices ask this server for storage commitment (Devserv SERVICE ComU).
# DCMTK (Debian package dcmtk) has no storage commitment service, so no N-EVENT-REPORT goes out:
# the answer comes from whether this server holds the object. DCMTK's dcmdump reads the object's
# SOP class and instance UIDs; the answer "COMMITTED <sop class> <sop instance> <file>" (or
# "FAILED ..." when the file is not held or is no DICOM object) is printed and written to syslog
# ($LOG_FACILITY, tag commitObject).
# usage: commitObject.sh -o FILE [-s]    (-s: send the answer now; it is the only mode)
# Exit code: 0 committed, 1 failed, 2 wrong usage.
file=
while getopts "o:s" opt
do
    case $opt in
        o) file=$OPTARG ;;
        s) ;;
        *) echo "usage: commitObject.sh -o FILE [-s]" >&2; exit 2 ;;
    esac
done
[ -n "$file" ] || { echo "usage: commitObject.sh -o FILE [-s]" >&2; exit 2; }
uid() { "${DCMTK_HOME:-/usr}/bin/dcmdump" -q -s -Un +P "$1" "$file" 2>/dev/null | sed -n 's/^[^[]*\[\([^]]*\)\].*/\1/p' | head -n 1; }
class=$(uid 0008,0016)
instance=$(uid 0008,0018)
result=COMMITTED
[ -f "$file" ] && [ -n "$class" ] && [ -n "$instance" ] || result=FAILED
echo "$result ${class:--} ${instance:--} $file"
logger -p "${LOG_FACILITY:-local0}.info" -t commitObject "$result ${class:--} ${instance:--} $file"
[ $result = COMMITTED ]
