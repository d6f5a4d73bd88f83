# Derive res/values/public.xml from the hand-written R.java (fixed ids).
# usage: awk -f r2public.awk src/main/res/values*/*.xml path/to/R.java > public.xml
# Value files are read first only to map R field names back to resource names
# that contain '.', e.g. style Theme.H4D <-> R.style.Theme_H4D.
FNR == 1 { inR = (FILENAME ~ /R\.java$/); if (inR && !started) { print "<?xml version=\"1.0\" encoding=\"utf-8\"?>"; print "<resources>"; started = 1 } }
!inR {
    line = $0
    while (match(line, /name="[^"]+"/)) {
        n = substr(line, RSTART + 6, RLENGTH - 7)
        m = n; gsub(/\./, "_", m)
        if (m != n) real[m] = n
        line = substr(line, RSTART + RLENGTH)
    }
    next
}
/class [a-z_]+[ \t]*\{/ { match($0, /class [a-z_]+/); type = substr($0, RSTART + 6, RLENGTH - 6); next }
type != "styleable" && /static (final )?int [A-Za-z0-9_]+[ \t]*=[ \t]*0x[0-9a-fA-F]+/ {
    match($0, /int [A-Za-z0-9_]+/); name = substr($0, RSTART + 4, RLENGTH - 4)
    match($0, /0x[0-9a-fA-F]+/); id = substr($0, RSTART, RLENGTH)
    if (name in real) name = real[name]
    printf "    <public type=\"%s\" name=\"%s\" id=\"%s\" />\n", type, name, id
}
END { print "</resources>" }
