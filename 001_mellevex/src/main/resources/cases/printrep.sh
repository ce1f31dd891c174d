#!/bin/bash
# Prints (or faxes) the report of a study: its encapsulated PDF documents, its structured reports
# as text and, unless left out, its images; the pages go to lpr.
# usage: printrep.sh [-f] [-c <selection>=<value>[:<selection>=<value>...]] <study> [-J <job>] [-P <printer>]
#   -f  fax: the job name (-J) is the number the fax queue (-P) dials, so it is needed
#   -c  selections: cSize=None leaves the images out, cSize=<width>[x<height>] scales them to
#       that width in pixels
#   -J  job name, -P printer (lpr's default printer without it)
# LOG_USER, when set, is the user printing (logged with the job).
. "$HOME/env.sh"

usage() { echo "usage: $0 [-f] [-c selections] <study> [-J job] [-P printer]" >&2; exit 2; }

fax=0
size=""
job=""
printer=""
study=""
while [ $# -gt 0 ]; do
    OPTIND=1
    while getopts "fc:J:P:" opt; do
        case $opt in
            f) fax=1 ;;
            c) IFS=':' read -ra selections <<< "$OPTARG"
               for s in "${selections[@]}"; do
                   [ "${s%%=*}" = "cSize" ] && size=${s#*=}
               done ;;
            J) job=$OPTARG ;;
            P) printer=$OPTARG ;;
            *) usage ;;
        esac
    done
    shift $((OPTIND - 1))
    if [ $# -gt 0 ]; then
        [ -z "$study" ] || usage
        study=$1
        shift
    fi
done
[ -n "$study" ] || usage
[ $fax -eq 0 ] || [ -n "$job" ] || { echo "$0: a fax needs the number (-J)" >&2; exit 2; }
case "$study" in */*|.|..) echo "$0: invalid study $study" >&2; exit 2 ;; esac

dir=$DICOM_DATA/$study
[ -d "$dir" ] || { echo "$0: no study $study" >&2; exit 1; }
bin=${DCMTK_HOME:-/usr}/bin
work=$(mktemp -d "${TMP:-/tmp}/printrep.XXXXXX") || exit 1
trap 'rm -rf "$work"' EXIT

scale=()
if [ -n "$size" ] && [ "$size" != "None" ]; then
    width=${size%%x*}
    [[ "$width" =~ ^[0-9]+$ ]] && scale=(+Sxv "$width")
fi

n=0
for f in "$dir"/*; do
    [ -f "$f" ] || continue
    n=$((n + 1))
    sopclass=$("$bin/dcmdump" -q -Un -M +P 0008,0016 "$f" 2>/dev/null | sed -n 's/.*\[\(.*\)\].*/\1/p' | head -1)
    case "$sopclass" in
        1.2.840.10008.5.1.4.1.1.104.1)
            "$bin/dcm2pdf" -q "$f" "$work/$n.pdf" ;;
        1.2.840.10008.5.1.4.1.1.88.*)
            "$bin/dsrdump" -q "$f" > "$work/$n.txt" ;;
        *)
            if [ "$size" != "None" ] && "$bin/dcmdump" -q -M +P 7fe0,0010 "$f" 2>/dev/null | grep -q .; then
                "$bin/dcmj2pnm" -q +on "${scale[@]}" "$f" "$work/$n.png"
            fi ;;
    esac
done

pages=$(ls "$work" | sort -n | sed "s|^|$work/|")
[ -n "$pages" ] || { echo "$0: nothing to print for $study" >&2; exit 1; }

args=()
[ -n "$printer" ] && args+=(-P "$printer")
[ -n "$job" ] && args+=(-J "$job")
echo "printrep: $study (${LOG_USER:-unknown user}) to ${printer:-default printer}$([ $fax -eq 1 ] && echo " as fax")" >&2
mapfile -t files <<< "$pages"
lpr "${args[@]}" "${files[@]}"
