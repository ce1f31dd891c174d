#!/bin/sh
# Task script of archive.Get (an "sh" task of the task daemon, one per archived object):
#   getobject.sh -O|-R|-C|-L <study> <file> <archive study dir>
# -R copies <archive study dir>/<file> into the study folder $DICOM_DATA/<study> and queues the
# object's registration, the task "cases.Dcreg -s <study> -f <file>" (priority DCREG), in
# $TASKD_GLOBALQUEUE; an object already in the study folder is left as it is. The other flags have
# nothing to do. Exit: 0 done, 5 retry in 5 minutes, 125 failed.
[ -n "$DICOM_DATA" ] || . "$HOME/env.sh"
[ "$1" = "-R" ] || exit 0
study=$2
file=$3
src=$4/$3
case "/$study/$file/" in
    //*|*//*|*/./*|*/../*|/*/*/*/*) echo "getobject.sh: invalid study or file: $study/$file" >&2; exit 125;;
esac
if [ ! -f "$src" ]; then
    # a missing study dir means an unmounted archive: try again later
    [ -d "$4" ] || { echo "getobject.sh: $4 can't be read, Archive is probably unmounted" >&2; exit 5; }
    echo "getobject.sh: $src does not exist" >&2
    exit 125
fi
dir=$DICOM_DATA/$study
[ -e "$dir/$file" ] && exit 0
tmp=$dir/.$file.get
if ! { mkdir -p "$dir" && cp "$src" "$tmp" && mv "$tmp" "$dir/$file"; }; then
    rm -f "$tmp"
    exit 5
fi

# the task file, as createtaskfilejni.so writes them: the command, then KEY=value lines
esc() { printf '%s' "$1" | sed 's/[\\"]/\\&/g'; }
now=$(date +%s.%N)
name=T${now%.*}.$(printf '%s' "${now#*.}" | cut -c1-6).$$.1
queue=$TASKD_GLOBALQUEUE
if ! printf '%s.Dcreg -s "%s" -f "%s"\nTYPE=class\nPRIORITY=DCREG\nCREATED=%s\n' \
        "$(basename "$CASES_HOME")" "$(esc "$study")" "$(esc "$file")" "${now%.*}" > "$queue/.$name.tmp" \
   || ! mv "$queue/.$name.tmp" "$queue/$name"; then
    rm -f "$queue/.$name.tmp" "$dir/$file"
    exit 5
fi
exit 0
