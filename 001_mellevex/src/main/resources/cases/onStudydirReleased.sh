#!/bin/bash
# Handles the release of a study folder's STUDYDIR reference counter: queues the task
# cases.OnStudydirReleased for the task daemon, as mellevex.util.ReferenceCounter does when the
# last reference goes. That task removes the folder, its cache and its table entries.
# usage: onStudydirReleased.sh -t STUDYDIR -e RELEASED -i <study>
# Exit code: 0 when the task was queued.
. "$HOME/env.sh"

usage() { echo "usage: $0 -t STUDYDIR -e RELEASED -i <study>" >&2; exit 2; }

type=""
event=""
id=""
while getopts "t:e:i:" opt; do
    case $opt in
        t) type=$OPTARG ;;
        e) event=$OPTARG ;;
        i) id=$OPTARG ;;
        *) usage ;;
    esac
done
[ "$type" = "STUDYDIR" ] && [ "$event" = "RELEASED" ] && [ -n "$id" ] || usage
case "$id" in */*|.|..|*'"'*|*'\'*) echo "$0: invalid study $id" >&2; exit 1 ;; esac

cases=$(basename "$CASES_HOME")
now=$(date +%s.%N)
name="T${now%.*}.$(printf '%06d' $((10#${now#*.} / 1000))).$$.1"
mkdir -p "$TASKD_GLOBALQUEUE" || exit 1
# the task file as mellevex.util.CreateTaskFile writes it, hidden until complete
printf '%s\nTYPE=class\nPRIORITY=REFERENCE_RELEASED\nJOBID=%s\nSUBJOBID=1\nRELPRIORITY=0\nCREATED=%s\n' \
    "$cases.OnStudydirReleased -t $type -e $event -i \"$id\"" "${now%.*}.$$.released" "${now%.*}" \
    > "$TASKD_GLOBALQUEUE/.$name.tmp" || exit 1
mv "$TASKD_GLOBALQUEUE/.$name.tmp" "$TASKD_GLOBALQUEUE/$name" || exit 1
exit 0
