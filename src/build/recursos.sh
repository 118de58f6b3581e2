#!/usr/bin/env bash
# Recursos do app para o Maven: desempacota os AARs (classes no class path, res para o aapt),
# traz o Eruda do npm para os assets, liga tudo com o aapt v1 do Debian e confere que os ids
# do R.java versionado são os que o aapt deu. Uso: recursos.sh <target> <versão do eruda>
set -euo pipefail
alvo=$1; eruda=$2
raiz=$(cd "$(dirname "$0")/../.." && pwd)
fw=/usr/share/android-framework-res/framework-res.apk
x=$alvo/aar-x; gen=$alvo/generated-sources/aapt; assets=$alvo/assets
rm -rf "$x" "$gen" "$assets"; mkdir -p "$x" "$gen" "$assets" "$alvo/classes" "$alvo/test-classes"

res=(); pacotes=()
for a in "$alvo"/aar-teste/*.aar; do
  n=$(basename "$a" .aar); d=$x/$n
  unzip -qo "$a" -d "$d"
  # AAR só de teste (androidx.test:monitor, que o Robolectric traz) vai para test-classes.
  if [ -e "$alvo/aar/$n.aar" ]; then cls=$alvo/classes; else cls=$alvo/test-classes; fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$cls"
  done
  [ -e "$alvo/aar/$n.aar" ] && [ -d "$d/res" ] || continue
  # O aapt v1 não lê o <id name="x"/> do aapt2.
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g; s#</id>#</item>#g' {} +
  res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pacotes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

# Inspetor: eruda.js do pacote npm (já minificado) vira o asset eruda.min.js.
cp -r "$raiz"/src/main/assets/. "$assets"/
npm pack "eruda@$eruda" --pack-destination "$x" --silent >/dev/null
tar xzf "$x/eruda-$eruda.tgz" -O package/eruda.js > "$assets/eruda.min.js"

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$raiz/src/main/AndroidManifest.xml" -S "$raiz/src/main/res" "${res[@]}" -A "$assets" \
  -I "$fw" -J "$gen" --output-text-symbols "$alvo" \
  --extra-packages "$(IFS=:; echo "${pacotes[*]}")" -F "$alvo/resources.ap_"

# O R do app é o versionado: o do aapt sai, mas cada id do versionado tem de bater com o aapt.
rm -rf "$gen/com/zalnevio/browser"
awk '/class [a-z]+ *\{/ { match($0, /class [a-z]+/); t = substr($0, RSTART + 6, RLENGTH - 6) }
     { s = $0; while (match(s, /[A-Za-z0-9_]+=0x[0-9a-f]+/)) {
         split(substr(s, RSTART, RLENGTH), p, "="); print "int " t " " p[1] " " p[2]; s = substr(s, RSTART + RLENGTH) } }' \
  "$raiz/src/main/java/com/zalnevio/browser/R.java" | while read -r linha; do
  grep -qxF "$linha" "$alvo/R.txt" || { echo "R.java diverge do aapt: $linha ($(grep " ${linha#int * } " "$alvo/R.txt" | head -1))" >&2; exit 1; }
done
