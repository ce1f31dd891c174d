#!/bin/bash
# Processes an order edit file (mellevex.jsputil.StudyToolbox.deleteOrder writes one): the orders
# whose study UIDs the items of the sequence (f215,1044) name, e.g.
#   -t "(f215,1044)" -r SQ
#   -t "(0020,000d)" -s "(f215,1044)" -r UI -v "<order's study UID>"
# are cancelled: each is removed as the worklist removes a study, by a cases.RmStudy task queued
# for the task daemon in the user's name.
# usage: processorder.sh -f <edit file> -u <user>
# Exit code: 0 when every order named was queued for removal; 1 when the file names none, a UID is
# not an order (no .info/order in its study folder) or a task can't be queued.
. "$HOME/env.sh"

usage() { echo "usage: $0 -f <edit file> -u <user>" >&2; exit 2; }

file=""
user=""
while getopts "f:u:" opt; do
    case $opt in
        f) file=$OPTARG ;;
        u) user=$OPTARG ;;
        *) usage ;;
    esac
done
[ -f "$file" ] && [ -n "$user" ] || usage
case "$user" in *'"'*|*'\'*) echo "$0: invalid user $user" >&2; exit 1 ;; esac

uids=$(sed -nE 's/.*-t *"?\(0020,000[dD]\)"? +-s *"?\([fF]215,1044\)"? .*-v *"([^"]*)".*/\1/p' "$file")
[ -n "$uids" ] || { echo "$0: $file names no order" >&2; exit 1; }

cases=$(basename "$CASES_HOME")
job="$(date +%s).$$.cancelorder"
n=0
rc=0
for uid in $uids; do
    case "$uid" in */*|.|..|*'"'*|*'\'*) echo "$0: invalid UID $uid" >&2; rc=1; continue ;; esac
    if [ ! -f "$DICOM_DATA/$uid/.info/order" ]; then
        echo "$0: $uid is not an order" >&2
        rc=1
        continue
    fi
    # the task file as mellevex.util.CreateTaskFile writes it, hidden until complete
    n=$((n + 1))
    now=$(date +%s.%N)
    name="T${now%.*}.$(printf '%06d' $((10#${now#*.} / 1000))).$$.$n"
    mkdir -p "$TASKD_GLOBALQUEUE" &&
    printf '%s\nTYPE=class\nPRIORITY=REMOVE_STUDY\nJOBID=%s\nSUBJOBID=%d\nJOBINFO=#1USE=%s#1JNA=Cancel order\nRELPRIORITY=0\nCREATED=%s\n' \
        "$cases.RmStudy -s \"$uid\" -u \"$user\"" "$job" "$n" "$user" "${now%.*}" > "$TASKD_GLOBALQUEUE/.$name.tmp" &&
    mv "$TASKD_GLOBALQUEUE/.$name.tmp" "$TASKD_GLOBALQUEUE/$name" || rc=1
done
exit $rc
