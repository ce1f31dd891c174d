#!/bin/sh
# Task script of archive.Get in merge mode (Archive=readonly, DoMerge=true in archive.cfg): brings
# an object of the legacy archive into the study folder like getobject.sh, from where it goes on
# as any received object.
#   mergeobject.sh -O|-R|-C|-L <study> <file> <archive study dir>
# -R: as getobject.sh. -C (after -R succeeded): releases the object's ARCHIVEMERGE reference,
# taken by archive.Get, through mellevex.archive.Archive -m. -O, -L: nothing to do.
[ -n "$DICOM_DATA" ] || . "$HOME/env.sh"
case "$1" in
    -R)
        exec sh "$(dirname "$0")/getobject.sh" "$@"
        ;;
    -C)
        exec java -cp "$CLASSES_HOME:$(cat "$CLASSES_HOME/../classpath.txt" 2>/dev/null)" \
            mellevex.archive.Archive -m "$2" "$3"
        ;;
esac
exit 0
