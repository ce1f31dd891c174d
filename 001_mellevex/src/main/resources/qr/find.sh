#!/bin/bash
# Study query of a DICOM query/retrieve device, for mellevex.imtables.QRResult. DCMTK's findscu
# does the C-FIND (study root); the device's address is its Target row (AE, HOSTNAME or HOST,
# PORT), the calling AE title $DICOM_AE_TITLE.
#   find.sh -h <device id> -f <query file> -l <limit>
# The query file holds one attribute per line, "(gggg,eeee) VR [value]" (an empty value asks for
# the attribute). Output: for each response "RESPONSE: <n>", then its attributes as dcmdump prints
# them, "(gggg,eeee) VR [value] ..."; with a limit above 0 and more responses than it, only the
# first <limit> ones and then "CANCELLED". Exit code 0 on success.
# It runs with only HOME in its environment: the rest comes from $HOME/env.sh (bin/env).

[ -f "$HOME/env.sh" ] && . "$HOME/env.sh"

device=""; query=""; limit=0
while getopts "h:f:l:" opt; do
    case $opt in
        h) device=$OPTARG ;;
        f) query=$OPTARG ;;
        l) limit=$OPTARG ;;
        *) echo "usage: find.sh -h <device> -f <query file> -l <limit>" >&2; exit 2 ;;
    esac
done
if [ -z "$device" ] || [ ! -r "$query" ]; then
    echo "usage: find.sh -h <device> -f <query file> -l <limit>" >&2
    exit 2
fi
case $device in
    *[!A-Za-z0-9._-]*) echo "find.sh: bad device id $device" >&2; exit 2 ;;
esac
case $limit in
    ''|*[!0-9]*) limit=0 ;;
esac

# the device's address from the Target table (DB_URL jdbc:mariadb://host:port/db)
if [[ $DB_URL =~ ^jdbc:[a-z]+://([^:/]+)(:([0-9]+))?/([^?]+) ]]; then
    dbhost=${BASH_REMATCH[1]}; dbport=${BASH_REMATCH[3]:-3306}; dbname=${BASH_REMATCH[4]}
else
    echo "find.sh: bad DB_URL $DB_URL" >&2
    exit 3
fi
row=$(MYSQL_PWD="$DB_PASSWORD" mariadb --batch --skip-column-names -h "$dbhost" -P "$dbport" -u "$DB_USER" "$dbname" \
    -e "select AE, if(HOSTNAME is null or HOSTNAME='', HOST, HOSTNAME), PORT from ${TARGETTBL:-Target} where ID='$device'" 2>/dev/null | head -1)
IFS=$'\t' read -r ae host port <<< "$row"
if [ -z "$ae" ] || [ -z "$host" ] || [ -z "$port" ]; then
    echo "find.sh: no address of device $device" >&2
    exit 3
fi

keys=()
while read -r line; do
    if [[ $line =~ ^\(([0-9A-Fa-f]{4},[0-9A-Fa-f]{4})\)\ +[A-Z][A-Z]\ +\[(.*)\] ]]; then
        if [ -n "${BASH_REMATCH[2]}" ]; then
            keys+=(-k "${BASH_REMATCH[1]}=${BASH_REMATCH[2]}")
        else
            keys+=(-k "${BASH_REMATCH[1]}")
        fi
    fi
done < "$query"

out=$(mktemp -d "${TMP:-/tmp}/find.XXXXXX") || exit 4
trap 'rm -rf "$out"' EXIT
"${DCMTK_HOME:-/usr}/bin/findscu" -S -X -od "$out" -aet "${DICOM_AE_TITLE:-MELLEVEX}" -aec "$ae" "${keys[@]}" "$host" "$port" >&2
rc=$?

n=0
for f in $(ls "$out" | sort); do
    n=$((n + 1))
    if [ "$limit" -gt 0 ] && [ "$n" -gt "$limit" ]; then
        echo "CANCELLED"
        break
    fi
    echo "RESPONSE: $n"
    "${DCMTK_HOME:-/usr}/bin/dcmdump" +L "$out/$f" | grep '^('
done
exit $rc
