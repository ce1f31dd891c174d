#!/bin/sh
# Task script of archive.Get (an "sh" task of the task daemon, one per archived object):
#   getobject.sh -O|-R|-C|-L <study> <file> <archive study dir>
# -R copies <archive study dir>/<file> to $STUDY_DATA/<study>/<file>, where the DICOM receiver puts
# a received object, and hands it to registration as the receiver does (mellevex.archive.Archive
# -r: its "dcreg" reference and the task cases.Dcreg); an object already in the study folder
# ($DICOM_DATA/<study>) is left as it is. The other flags have nothing to do.
# Exit: 0 done, 5 retry in 5 minutes, 125 failed.
[ -n "$DICOM_DATA" ] || . "$HOME/env.sh"
[ "$1" = "-R" ] || exit 0
study=$2
file=$3
src=$4/$3
case "/$study/$file/" in
    //*|*//*|*/./*|*/../*|/*/*/*/*|/.*|*/.*/) echo "getobject.sh: invalid study or file: $study/$file" >&2; exit 125;;
esac
if [ ! -f "$src" ]; then
    # a missing study dir means an unmounted archive: try again later
    [ -d "$4" ] || { echo "getobject.sh: $4 can't be read, Archive is probably unmounted" >&2; exit 5; }
    echo "getobject.sh: $src does not exist" >&2
    exit 125
fi
[ -e "$DICOM_DATA/$study/$file" ] && exit 0
dir=$STUDY_DATA/$study
tmp=$dir/.$file.get
if ! { mkdir -p "$dir" && cp "$src" "$tmp" && mv "$tmp" "$dir/$file"; }; then
    rm -f "$tmp"
    exit 5
fi
java -cp "$CLASSES_HOME:$(cat "$CLASSES_HOME/../classpath.txt")" mellevex.archive.Archive -r "$study" "$file" || exit 5
exit 0
