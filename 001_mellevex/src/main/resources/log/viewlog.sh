#!/bin/bash
# viewlog.sh [-a ACTION] -s "yyyy-MM-dd HH:mm:ss" -e "yyyy-MM-dd HH:mm:ss": prints the lines of the
# operator log (OperLogEntry lines, which syslog writes to /var/log/mellevex.log) logged from -s to
# -e, with -a only those of that action, as IMLogsResult reads them: "Year Month Day Time Host Prog
# Action Level Code User Study PatientName Modality FileName Peer Message". Run by GetLogsTraversal.
log=/var/log/mellevex.log
while getopts a:s:e: o
do
    case $o in
        a) action=$OPTARG ;;
        s) start=$OPTARG ;;
        e) end=$OPTARG ;;
        *) exit 2 ;;
    esac
done
if [ -z "$start" ] || [ -z "$end" ]; then
    echo "usage: viewlog.sh [-a ACTION] -s START -e END" >&2
    exit 2
fi
[ -r "$log" ] || exit 0
# syslog lines: <yyyy-MM-ddTHH:mm:ss...> <host> <prog>: <action> <level> <code> <fields...>
awk -v s="$start" -v e="$end" -v a="$action" '
BEGIN { split("Jan Feb Mar Apr May Jun Jul Aug Sep Oct Nov Dec", month, " ") }
$1 ~ /^[0-9][0-9][0-9][0-9]-[0-9][0-9]-[0-9][0-9]T[0-9][0-9]:[0-9][0-9]:[0-9][0-9]/ && $5 ~ /^(STUDY|OBJECT|OTHER)$/ && $6 ~ /^-?[0-9]+$/ {
    t = substr($1, 1, 10) " " substr($1, 12, 8)
    if (t < s || t > e || (a != "" && $4 != a))
        next
    prog = $3
    sub(/:$/, "", prog)
    print substr($1, 1, 4), month[substr($1, 6, 2) + 0], substr($1, 9, 2), substr($1, 12, 8), $2, prog, substr($0, length($1) + length($2) + length($3) + 4)
}' "$log"
