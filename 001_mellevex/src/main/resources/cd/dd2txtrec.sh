#!/bin/bash
# The studies of a DICOMDIR, for mellevex.imtables.DicomDirResult: one line per study, the values
# URL-encoded and separated by single spaces, in the order
#   SYDT (study date_time) PNAM PAID ACCN MODY (modalities, '\' between) DSCR NSER NOBJ SYUI
#   dd2txtrec.sh <DICOMDIR>
# DCMTK's dcmdump reads the directory records (PATIENT, STUDY, SERIES and the object records).
# It runs with only HOME in its environment: the rest comes from $HOME/env.sh (bin/env).

[ -f "$HOME/env.sh" ] && . "$HOME/env.sh"

if [ ! -r "$1" ]; then
    echo "usage: dd2txtrec.sh <DICOMDIR>" >&2
    exit 2
fi

"${DCMTK_HOME:-/usr}/bin/dcmdump" +L "$1" | perl -e '
use strict;
sub enc { my $s = shift; $s = "" unless defined $s;
          $s =~ s/([^A-Za-z0-9_.*-])/$1 eq " " ? "+" : sprintf("%%%02X", ord($1))/ge; return $s; }
my (%pat, @studies, $st, $type);
while (my $l = <STDIN>) {
    next unless $l =~ /^\s*\(([0-9a-f]{4},[0-9a-f]{4})\) (\w\w) (.*)$/;
    my ($tag, $vr, $rest) = ($1, $2, $3);
    my $v = ($rest =~ /^\[(.*?)\]/) ? $1 : "";
    $v =~ s/\s+$//;
    if ($tag eq "0004,1430") {
        $type = $v;
        if ($type eq "PATIENT") { %pat = (); }
        elsif ($type eq "STUDY") { $st = { pnam => $pat{pnam}, paid => $pat{paid}, mod => [], nser => 0, nobj => 0 }; push @studies, $st; }
        elsif ($type eq "SERIES") { $st->{nser}++ if $st; }
        elsif ($st) { $st->{nobj}++; }
        next;
    }
    next unless defined $type;
    if ($type eq "PATIENT") {
        $pat{pnam} = $v if $tag eq "0010,0010";
        $pat{paid} = $v if $tag eq "0010,0020";
    } elsif ($type eq "STUDY" && $st) {
        $st->{date} = $v if $tag eq "0008,0020";
        $st->{time} = $v if $tag eq "0008,0030";
        $st->{accn} = $v if $tag eq "0008,0050";
        $st->{dscr} = $v if $tag eq "0008,1030";
        $st->{syui} = $v if $tag eq "0020,000d";
    } elsif ($type eq "SERIES" && $st && $tag eq "0008,0060") {
        push @{$st->{mod}}, $v unless grep { $_ eq $v } @{$st->{mod}};
    }
}
for my $s (@studies) {
    my $time = defined $s->{time} ? substr($s->{time} . "000000", 0, 6) : "";
    my $dt = defined $s->{date} ? $s->{date} . ($time ne "" ? "_" . $time : "") : "";
    print join(" ", map { enc($_) } ($dt, $s->{pnam}, $s->{paid}, $s->{accn}, join("\\", @{$s->{mod}}),
        $s->{dscr}, $s->{nser}, $s->{nobj}, $s->{syui})), "\n";
}'
