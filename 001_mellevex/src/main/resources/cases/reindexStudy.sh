#!/bin/bash
# Registers the object files of a study folder again: queues one DCREG task (cases.Dcreg) per
# file for the task daemon. The registration restores the study's and objects' table entries and
# their reference counters (mellevex.dicom.RegisterDicomFile).
# usage: reindexStudy.sh [-r] <study>...
#   -r  the files are in the study folder already (Dcreg -r); the default as well
# Exit code: 0 when every task was queued, 1 when a study has no folder or a task can't be queued.
. "$HOME/env.sh"

usage() { echo "usage: $0 [-r] <study>..." >&2; exit 2; }

while getopts "r" opt; do
    case $opt in
        r) ;;
        *) usage ;;
    esac
done
shift $((OPTIND - 1))
[ $# -gt 0 ] || usage

cases=$(basename "$CASES_HOME")
job="$(date +%s).$$.reindex"
n=0

# Writes a task file as mellevex.util.CreateTaskFile does: the command, then KEY=value lines;
# written hidden first, then renamed, so the daemon never reads half a file.
queue_task() { # <priority type> <delta> <command>
    n=$((n + 1))
    local now name
    now=$(date +%s.%N)
    name="T${now%.*}.$(printf '%06d' $((10#${now#*.} / 1000))).$$.$n"
    mkdir -p "$TASKD_GLOBALQUEUE" || return 1
    printf '%s\nTYPE=class\nPRIORITY=%s\nDELTA=%s\nJOBID=%s\nSUBJOBID=%d\nRELPRIORITY=0\nCREATED=%s\n' \
        "$3" "$1" "$2" "$job" "$n" "${now%.*}" > "$TASKD_GLOBALQUEUE/.$name.tmp" &&
        mv "$TASKD_GLOBALQUEUE/.$name.tmp" "$TASKD_GLOBALQUEUE/$name"
}

rc=0
for study in "$@"; do
    dir="$DICOM_DATA/$study"
    case "$study" in */*|.|..|"") echo "$0: invalid study $study" >&2; rc=1; continue ;; esac
    if [ ! -d "$dir" ]; then
        echo "$0: no study folder $dir" >&2
        rc=1
        continue
    fi
    for f in "$dir"/*; do
        [ -f "$f" ] || continue
        file=$(basename "$f")
        case "$file" in .*) continue ;; esac
        queue_task DCREG DELTA_DCREG_CHECKINTEGRITY \
            "$cases.Dcreg -s \"$study\" -f \"$file\" -r" || rc=1
    done
done
exit $rc
