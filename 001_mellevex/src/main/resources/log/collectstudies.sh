#!/bin/bash
# Counts the studies received (RCVDATE) from the start to the end day, both included, and their
# size in bytes (SUMSIZE), over the worklist entries of the study table (orders left out).
# usage: collectstudies.sh -s yyyy-MM-dd -e yyyy-MM-dd
# First line of the output: "TOTAL <count> <size>"; then one line per study:
# "<receive date> <study instance UID> <size>".
[ -n "$DB_URL" ] || . "$HOME/env.sh"

start=""
end=""
while getopts "s:e:" opt; do
    case $opt in
        s) start=$OPTARG ;;
        e) end=$OPTARG ;;
        *) echo "usage: $0 -s yyyy-MM-dd -e yyyy-MM-dd" >&2; exit 2 ;;
    esac
done
for d in "$start" "$end"; do
    if ! [[ "$d" =~ ^[0-9]{4}-[0-9]{2}-[0-9]{2}$ ]]; then
        echo "usage: $0 -s yyyy-MM-dd -e yyyy-MM-dd" >&2
        exit 2
    fi
done
start=${start//-/}
end=${end//-/}

# DB_URL is jdbc:mariadb://host[:port]/database[?options]
url=${DB_URL#jdbc:*://}
hostport=${url%%/*}
database=${url#*/}
database=${database%%\?*}
host=${hostport%%:*}
port=3306
[ "$hostport" != "$host" ] && port=${hostport#*:}

result=$(MYSQL_PWD="$DB_PASSWORD" mysql -h "$host" -P "$port" -u "$DB_USER" -B -N "$database" -e \
    "select RCVDATE, STYIUID, coalesce(SUMSIZE,0) from ${STUDYTBL:-Dcstudy} where FOLDER='' and MAINST>=0 and RCVDATE between '$start' and '$end' order by RCVDATE, STYIUID") || exit 1

count=0
size=0
while read -r date uid bytes; do
    [ -n "$uid" ] || continue
    count=$((count + 1))
    size=$((size + bytes))
done <<< "$result"

echo "TOTAL $count $size"
[ -n "$result" ] && tr '\t' ' ' <<< "$result"
exit 0
