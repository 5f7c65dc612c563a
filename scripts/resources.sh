#!/usr/bin/env bash
# Resources step of the Maven build (generate-sources): unpacks the AARs that copy-dependencies left
# in target/aars and target/test-aars onto the class paths, links src/main/res with the AARs' res
# using Debian's aapt, and writes the R classes (the app's and each library's).
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ] || ! command -v unzip >/dev/null; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi
rm -rf "$T/aar" "$T/generated-sources/r" "$T/rtxt"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/rtxt"

unpack() { # aar, class output folder
  local d="$T/aar/$(basename "$1" .aar)"
  unzip -q -o "$1" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    # Exit code 11: nothing matched the exclusion.
    [ -f "$j" ] && { unzip -q -o "$j" -d "$2" -x 'META-INF/*' || [ $? = 11 ]; }
  done
  return 0
}
for f in "$T"/aars/*.aar; do unpack "$f" "$T/classes"; done
for f in "$T"/test-aars/*.aar; do
  [ -f "$T/aars/$(basename "$f")" ] || unpack "$f" "$T/test-classes"
done
rm -rf "$T/aars" "$T/test-aars"

# aapt 1 reads only the older resource syntax: rewrite the unpacked copies of newer AARs.
res_dirs=()
for d in "$T"/aar/*/; do
  [ -d "$d/res" ] || continue
  find "$d/res" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[1-9]|[4-9][0-9])(-.*)?$' -exec rm -rf {} +
  res_dirs+=(-S "$d/res")
done
find "$T"/aar/*/res -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
  BEGIN { for my $f (grep { m{/values[^/]*/} } @ARGV) { open my $h, "<", $f; local $/; my $x = <$h>;
    $macro{$1} = $2 while $x =~ m{<macro name="([^"]+)">([^<]*)</macro>}g } }
  if ($ARGV =~ m{/values[^/]*/}) {
    s{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
    s{<attr name="android:lStar"\s*/>}{}g;
    s{(<attr\b[^>]*name="android:[^"]+")\s+format="[^"]*"}{$1}g;
    s{(<attr\b[^>]*)format="[^"]*"(\s+name="android:[^"]+")}{$1$2}g;
    s{<dimen name="([^"]+)">(-?[0-9.]+%)</dimen>}{<item type="dimen" name="$1" format="fraction">$2</item>}g;
    s{<macro name="[^"]+">[^<]*</macro>}{}g;
  } else {
    s{"\@id/}{"\@+id/}g;
  }
  s{\@macro/([A-Za-z0-9_.]+)}{$macro{$1} // "\@macro/$1"}ge;
'

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages com.dravabex.sylvain.searchimagepicker:com.dravabex.sylvain.lib:com.dravabex.sylvain.AppRateDialog \
  --output-text-symbols "$T/rtxt"

# Each library reads its own R: give it the symbols its R.txt lists (all AARs of that package
# together), with the linked ids.
for d in "$T"/aar/*/; do
  [ -s "$d/R.txt" ] || continue
  pkg=$(perl -ne 'if (/package="([^"]+)"/) { print $1; exit }' "$d/AndroidManifest.xml")
  cat "$d/R.txt" >> "$T/rtxt/lib-$pkg"
done
for f in "$T"/rtxt/lib-*; do
  pkg=${f##*/lib-}
  out="$T/generated-sources/r/${pkg//.//}/R.java"
  [ -f "$out" ] && continue
  mkdir -p "$(dirname "$out")"
  sort -u "$f" | sort -k2,2 -s | awk -v pkg="$pkg" '
    NR == FNR { k = $2 " " $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[k] = v; next }
    FNR == 1 { print "package " pkg ";\npublic final class R {" }
    {
      k = $2 " " $3
      if (!(k in val)) { a = k; sub(/_android_lStar$/, "_lStar", a); if (a in val) val[k] = val[a]; else next }
      if ($2 != type) { if (type != "") print "  }"; type = $2; print "  public static final class " type " {" }
      print "    public static " $1 " " $3 " = " val[k] ";"
    }
    END { if (type != "") print "  }"; print "}" }' "$T/rtxt/R.txt" - > "$out"
done
