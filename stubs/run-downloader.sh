#!/usr/bin/env bash
# Starts the downloader's stand-in servers (stubs/java/standin/download) and the downloader
# (welmevia.downloader.DfsDownloader) against them, with a small demo serve folder.
#
#   stubs/run-downloader.sh [URL]          build, start both stand-ins, then the program
#   stubs/run-downloader.sh --standins     build, start only the stand-ins (until Ctrl-C)
#
# On a machine without a screen: xvfb-run -a stubs/run-downloader.sh https://localhost:8443/go/im/demo
# Demo download URLs (argument or File > Open URL):
#   https://localhost:8443/go/im/demo      nested folders, a nextUrl page, a cold-storage file
#   https://localhost:8443/go/im/expired   a file whose signed URL has expired
# The status addresses of RunMode are https host names: the run maps them to this machine with
# -Djdk.net.hosts.file and trusts the stand-ins' self-made certificate with
# -Djavax.net.ssl.trustStore. The status stand-in listens on 443 (needs root); it serves
# $WORK/status.json, read on each request (SEVERITY=HALT gives a HALT alert in a new one).
# The program's data folder and downloads go under $WORK/home (its user.home); a file named
# "testing" in $WORK/home/welmevia.downloader opens the run-mode chooser.
# Settings: WORK (default target/downloader-demo), DOWNLOAD_PORT (8443), STATUS_PORT (443),
# SEVERITY (WARN), MVN_ARGS (extra maven flags, e.g. -o), SKIP_BUILD=1 (use the last build).
set -euo pipefail
cd "$(dirname "$0")/.."

WORK=${WORK:-target/downloader-demo}
DOWNLOAD_PORT=${DOWNLOAD_PORT:-8443}
STATUS_PORT=${STATUS_PORT:-443}
SEVERITY=${SEVERITY:-WARN}
PASS=changeit
mkdir -p "$WORK"
WORK=$(cd "$WORK" && pwd)

[ -n "${SKIP_BUILD:-}" ] || mvn -B -q ${MVN_ARGS:-} compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP=target/classes:$(cat target/classpath.txt)

# Self-made certificate for the status host names and localhost, and a trust store holding it.
if [ ! -f "$WORK/trust.p12" ]; then
    rm -f "$WORK/standin.p12"
    keytool -genkeypair -alias standin -keyalg RSA -validity 3650 -storetype PKCS12 \
        -keystore "$WORK/standin.p12" -storepass $PASS -dname CN=downloader.example \
        -ext SAN=dns:downloader.example,dns:downloader-test.example,dns:downloader-dev.example,dns:localhost
    keytool -exportcert -rfc -alias standin -keystore "$WORK/standin.p12" -storepass $PASS -file "$WORK/standin.pem"
    keytool -importcert -noprompt -alias standin -file "$WORK/standin.pem" -storetype PKCS12 \
        -keystore "$WORK/trust.p12" -storepass $PASS
fi
echo "127.0.0.1 localhost downloader.example downloader-test.example downloader-dev.example" > "$WORK/hosts"

# Demo serve folder: manifests (${base} becomes the stand-in's address) and the files they name.
SERVE=$WORK/serve
mkdir -p "$SERVE/files/setup-1/raw" "$SERVE/files/glacier" "$WORK/home/Downloads"
echo "Demo download served by the stand-in." > "$SERVE/files/readme.txt"
head -c 300000 /dev/urandom > "$SERVE/files/setup-1/photo-1.jpg"
head -c 200000 /dev/urandom > "$SERVE/files/setup-1/raw/photo-1.raw"
head -c 100000 /dev/urandom > "$SERVE/files/glacier/archived.raw"
head -c 150000 /dev/urandom > "$SERVE/files/photo-2.jpg"
cat > "$SERVE/demo.json" <<'EOF'
{"name": "demo", "totalFileCount": 5, "items": [
  {"name": "readme.txt", "url": "${base}/files/readme.txt"},
  {"name": "setup-1", "items": [
    {"name": "photo-1.jpg", "url": "${base}/files/setup-1/photo-1.jpg"},
    {"name": "raw", "items": [{"name": "photo-1.raw", "url": "${base}/files/setup-1/raw/photo-1.raw"}]}]},
  {"name": "archived.raw", "url": "${base}/files/glacier/archived.raw"},
  {"nextUrl": "${base}/demo-2.json"}]}
EOF
cat > "$SERVE/demo-2.json" <<'EOF'
{"name": "demo", "items": [
  {"name": "setup-2", "items": [{"name": "photo-2.jpg", "url": "${base}/files/photo-2.jpg"}]}]}
EOF
cat > "$SERVE/expired.json" <<'EOF'
{"name": "expired", "items": [
  {"name": "readme.txt", "url": "${base}/files/readme.txt?Expires=1"},
  {"name": "photo-2.jpg", "url": "${base}/files/photo-2.jpg?Expires=1"}]}
EOF
if [ ! -f "$WORK/status.json" ]; then
    cat > "$WORK/status.json" <<EOF
{"splash": {"message": "<center>Stand-in status server: <b>demo splash</b>.<br/><br/>Use File &gt; Open URL to start a download.</center>",
            "link": "https://vendor.example/support/downloader"},
 "alerts": [{"message": "Demo $SEVERITY alert from the stand-in status server.", "link": "https://vendor.example/status",
             "severity": "$SEVERITY", "showIf": ["platform == linux", "version >= 1.0.0", "date < 2100-01-01", true]}]}
EOF
fi

pids=()
trap 'for p in "${pids[@]}"; do kill "$p" 2>/dev/null || true; done' EXIT
java -cp "$CP" standin.download.StatusStandIn "$STATUS_PORT" "$WORK/status.json" "$WORK/standin.p12" $PASS &
pids+=($!)
java -cp "$CP" standin.download.DownloadStandIn "$DOWNLOAD_PORT" "$SERVE" "$WORK/standin.p12" $PASS &
pids+=($!)
sleep 2

if [ "${1:-}" = "--standins" ]; then
    wait
    exit
fi
java -Djdk.net.hosts.file="$WORK/hosts" \
    -Djavax.net.ssl.trustStore="$WORK/trust.p12" -Djavax.net.ssl.trustStorePassword=$PASS \
    -Djavax.net.ssl.trustStoreType=PKCS12 -Duser.home="$WORK/home" \
    -cp "$CP" welmevia.downloader.DfsDownloader "$@"
