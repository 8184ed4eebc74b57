#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the AARs and jars that the dependency plugin copied to
# target/libs, puts their classes in target/classes, and compiles the app's resources together with
# theirs using Debian's aapt (v1) into target/resources.ap_ and the libraries' R classes.
# The app keeps its own R.java: public.xml pins each of its resources to the number written there.
set -euo pipefail
T=target; G=$T/generated-sources/r; RES=$T/res
rm -rf "$RES" "$G"; mkdir -p "$T/classes" "$G" "$RES"
cp -r src/main/res "$RES/app"

# public.xml and the id declarations, from the app's R.java
awk -v ids="$RES/app/values/ids.xml" '
    BEGIN { print "<resources>"; print "<resources>" > ids
            print "<item type=\"id\" name=\"material_clock_period_am_button\"/>" > ids
            print "<item type=\"id\" name=\"material_timepicker_ok_button\"/>" > ids }
    /static final class/ { type = $5 }
    /public static int/ { name = $4; if (type == "style") gsub("_", ".", name); v = $6; sub(";", "", v)
        printf "<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, v
        if (type == "id") printf "<item type=\"id\" name=\"%s\"/>\n", name > ids }
    END { print "</resources>"; print "</resources>" > ids }
' src/main/java/io/helmet369/node/R.java > "$RES/app/values/public.xml"

args=(); pkgs=()
for f in $T/libs/*; do
    n=$(basename "${f%.*}")
    case "$f" in
    *.jar) unzip -qo "$f" '*.class' -d "$T/classes" ;;
    *.aar)
        d=$RES/$n; mkdir -p "$d"; unzip -qo "$f" -d "$d"
        [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" '*.class' -d "$T/classes"
        [ -d "$d/res" ] || continue
        rm -rf "$d"/res/*-v3[1-5]
        # aapt v1 does not know these newer forms
        find "$d/res" -name '*.xml' -exec sed -i -E \
            -e 's/<id name=/<item type="id" name=/g' \
            -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
            -e '/<attr name="android:lStar"\/>/d' \
            -e 's/<dimen name="([^"]*)">([0-9.]+%)<\/dimen>/<item type="dimen" name="\1">\2<\/item>/' {} +
        args+=(-S "$d/res")
        [ -s "$d/R.txt" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
        ;;
    esac
done

aapt package -f -m --auto-add-overlay --non-constant-id \
    -I /usr/share/android-framework-res/framework-res.apk -M src/main/AndroidManifest.xml \
    -S "$RES/app/" "${args[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J "$G" -F "$T/resources.ap_"
rm "$G/io/helmet369/node/R.java"
# android:lStar was dropped above, but the libraries' classes still read this index
sed -i -E 's/^( *)public static int ColorStateListItem_lStar = [0-9]+;/&\n\1public static int ColorStateListItem_android_lStar = ColorStateListItem_lStar;/' \
    $(grep -rl ColorStateListItem_lStar "$G")
