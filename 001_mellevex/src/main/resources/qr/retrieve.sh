#!/bin/bash
# Task script of a study's retrieve from a query/retrieve device (an "sh" task of the task daemon,
# queued by mellevex.jsputil.PriorToolbox.doRetrieve with the priority QR_RETRIEVE):
#   retrieve.sh -O|-R|-C|-L <device id> <study>
# -R: DCMTK's getscu fetches the study from the device (C-GET, study root); the device's address is
# its Target row (AE, HOSTNAME or HOST, PORT), the calling AE title $DICOM_AE_TITLE. Each object
# goes to $STUDY_DATA/<study>/<SOP instance UID> ("PbR." before it for a report), where the DICOM
# receiver puts a received one, and to registration as a received one (mellevex.archive.Archive -r:
# its "dcreg" reference and the task cases.Dcreg). An object the server has already is left as it
# is. The other flags have nothing to do.
# Exit: 0 done, 5 retry in 5 minutes (device not reachable, objects not handed on), 125 failed (no
# such device, or it has no objects of the study).
[ -n "$DICOM_DATA" ] || . "$HOME/env.sh"
[ "$1" = "-R" ] || exit 0
device=$2
study=$3
case $device in
    ''|*[!A-Za-z0-9._-]*) echo "retrieve.sh: bad device id $device" >&2; exit 125 ;;
esac
case $study in
    ''|.*|*[!0-9.]*) echo "retrieve.sh: bad study $study" >&2; exit 125 ;;
esac

# the device's address from the Target table (DB_URL jdbc:mariadb://host:port/db)
if [[ $DB_URL =~ ^jdbc:[a-z]+://([^:/]+)(:([0-9]+))?/([^?]+) ]]; then
    dbhost=${BASH_REMATCH[1]}; dbport=${BASH_REMATCH[3]:-3306}; dbname=${BASH_REMATCH[4]}
else
    echo "retrieve.sh: bad DB_URL $DB_URL" >&2
    exit 5
fi
row=$(MYSQL_PWD="$DB_PASSWORD" mariadb --batch --skip-column-names -h "$dbhost" -P "$dbport" -u "$DB_USER" "$dbname" \
    -e "select AE, if(HOSTNAME is null or HOSTNAME='', HOST, HOSTNAME), PORT from ${TARGETTBL:-Target} where ID='$device'") || exit 5
IFS=$'\t' read -r ae host port <<< "$row"
if [ -z "$ae" ] || [ -z "$host" ] || [ -z "$port" ]; then
    echo "retrieve.sh: no address of device $device" >&2
    exit 125
fi

out=$(mktemp -d "${TMP:-/tmp}/retrieve.XXXXXX") || exit 5
trap 'rm -rf "$out"' EXIT
if ! "${DCMTK_HOME:-/usr}/bin/getscu" -S -aet "${DICOM_AE_TITLE:-MELLEVEX}" -aec "$ae" \
        -k QueryRetrieveLevel=STUDY -k StudyInstanceUID="$study" -od "$out" "$host" "$port" >&2; then
    echo "retrieve.sh: retrieve of $study from $device failed" >&2
    exit 5
fi

ls "$out" | grep -q . || { echo "retrieve.sh: $device has no objects of $study" >&2; exit 125; }
files=()
for f in "$out"/*; do
    [ -f "$f" ] || continue
    dump=$("${DCMTK_HOME:-/usr}/bin/dcmdump" -q "$f")
    sop=$(sed -n 's/^(0008,0018) UI \[\([0-9.]*\)\].*/\1/p' <<< "$dump")
    if [ -z "$sop" ]; then
        echo "retrieve.sh: $f of $study from $device has no SOP instance UID" >&2
        continue
    fi
    name=$sop
    grep -q '^(0008,0060) CS \[PbR\]' <<< "$dump" && name=PbR.$sop
    [ -e "$DICOM_DATA/$study/$name" ] || [ -e "$STUDY_DATA/$study/$name" ] && continue
    mkdir -p "$STUDY_DATA/$study" && mv "$f" "$STUDY_DATA/$study/.$name.get" \
        && mv "$STUDY_DATA/$study/.$name.get" "$STUDY_DATA/$study/$name" || exit 5
    files+=("$name")
done
if [ ${#files[@]} -gt 0 ]; then
    java -cp "$CLASSES_HOME:$(cat "$CLASSES_HOME/../classpath.txt")" mellevex.archive.Archive -r "$study" "${files[@]}" || exit 5
fi
echo "retrieve.sh: ${#files[@]} object(s) of $study retrieved from $device"
exit 0
