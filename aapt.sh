# Runs in generate-sources after maven-dependency-plugin copied every AAR dependency to target/aars/.
# 1) unzips each AAR and puts its classes.jar (and libs/*.jar) into target/classes
# 2) runs Debian aapt v1 over the app's res + every AAR's res: R.java for the app package and every
#    library package that has resources, plus target/resources.apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
T=target; A=$T/aars; GEN=$T/generated-sources/r
FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p $T/classes "$GEN"
res=(); pkgs=()
for f in "$A"/*.aar; do
  d=${f%.aar}/; rm -rf "$d"; unzip -qo "$f" -d "$d"
  for j in "$d"classes.jar "$d"libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes; fi
  done
  if [ -d "$d"res ] && [ -n "$(ls -A "$d"res)" ]; then
    # aapt2-only syntax that aapt v1 rejects: <id name=../>, a format on a redeclared android: attr,
    # and forward references @id/x in layouts (aapt v1 wants @+id/x)
    find "$d"res -path '*/values*/*.xml' -exec perl -pi -e \
      's#<id name="([^"]+)"\s*/>#<item type="id" name="$1"/>#g; s#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="$1"#g' {} +
    find "$d"res -name '*.xml' ! -path '*/values*' -exec perl -pi -e 's#"\@id/#"\@+id/#g' {} +
    res+=(-S "${d%/}/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$FW" --extra-packages "$extra" -J "$GEN" -F $T/resources.apk
