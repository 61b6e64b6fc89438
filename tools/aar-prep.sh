#!/bin/bash
# Build step run by Maven at generate-sources, after the AARs were copied to target/aar-files/{main,test}:
# puts each AAR's classes on the class paths, then makes R classes and target/resources.ap_ with one
# Debian aapt run over the app's res and the AARs' res, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
B=$PWD
T=$B/target
rm -rf "$T/aapt" "$T/generated-sources/r"
mkdir -p "$T/aapt" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

res=(-S src/main/res) pkgs=() rtxt=()
for scope in main test; do
    out=$T/classes; [ $scope = test ] && out=$T/test-classes
    for aar in "$T"/aar-files/$scope/*.aar; do
        [ -e "$aar" ] || continue
        d=$T/aapt/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
        done
        if [ -d "$d/res" ]; then
            # aapt v1 fix-ups: aapt2's <id name=".."/> form; android:lStar is newer than the framework here.
            find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g' \
                -e '/<attr name="android:lStar" *\/>/d' {} +
            res+=(-S "$d/res")
        fi
        if [ -s "$d/R.txt" ]; then
            pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
            rtxt+=("$d/R.txt")
        fi
    done
done

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "$extra" -J "$T/generated-sources/r" -F "$T/resources.ap_"

# Fields a library's R.txt names that this aapt did not make: ColorStateListItem_android_lStar takes
# the index of ColorStateListItem_lStar, any other 0.
for i in "${!pkgs[@]}"; do
    r=$T/generated-sources/r/${pkgs[$i]//.//}/R.java
    awk -v rtxt="${rtxt[$i]}" '
        function flush(t) { for (n in want) if (split(n, p, " ") && p[1] == t && !(n in have)) {
            v = want[n]; if (p[2] ~ /_android_lStar$/) { l = p[2]; sub(/_android_/, "_", l); v = val[t " " l] }
            print "        public static final int " p[2] "=" v ";" } }
        BEGIN { while ((getline line < rtxt) > 0) { split(line, f, " "); if (f[1] == "int") want[f[2] " " f[3]] = 0 } }
        { lines[NR] = $0 }
        /class [a-z]+ \{/ { match($0, /class [a-z]+/); t = substr($0, RSTART + 6, RLENGTH - 6) }
        /public static final int [A-Za-z0-9_]+ *=/ { s = $0; sub(/.*int /, "", s); gsub(/ /, "", s); split(s, kv, /[=;]/); have[t " " kv[1]]; val[t " " kv[1]] = kv[2] }
        END { for (k = 1; k <= NR; k++) { print lines[k]; if (lines[k] ~ /class [a-z]+ \{/) { match(lines[k], /class [a-z]+/); flush(substr(lines[k], RSTART + 6, RLENGTH - 6)) } } }
    ' "$r" > "$r.tmp" && mv "$r.tmp" "$r"
done

# The committed R.java stays the app's R: its ids must be what aapt gave (kept by res/values/public.xml).
ids() { awk '/class [a-z]+ *\{/ { match($0, /class [a-z]+/); t = substr($0, RSTART + 6, RLENGTH - 6) }
    /int [A-Za-z0-9_]+ *= *0x/ { s = $0; sub(/.*int /, "", s); gsub(/[ ;]/, "", s); sub(/=/, " ", s); print t, tolower(s) }' "$1" | sort; }
gen=$T/generated-sources/r/com/sellalin/app/R.java
bad=$(comm -23 <(ids src/main/java/com/sellalin/app/R.java) <(ids "$gen"))
if [ -n "$bad" ]; then
    echo "aar-prep: ids in src/main/java/com/sellalin/app/R.java differ from aapt's:" >&2
    echo "$bad" >&2
    exit 1
fi
rm "$gen"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/resources.ap_
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_custom_package=com.sellalin.app
EOF
