#!/usr/bin/env bash
# s3rver, an S3-compatible server from npm, for the S3 file store, S3 sync and SQS large-item tests.
# Listens on localhost:4568 (tests read aws.s3.endpoint, default http://localhost:4568).
set -euo pipefail
PORT=4568
DIR="${XDG_CACHE_HOME:-$HOME/.cache}/ci-services/s3rver"
mkdir -p "$DIR/data"

answers() { (exec 3<>"/dev/tcp/localhost/$PORT") 2>/dev/null; }
if answers; then echo "s3rver already running"; exit 0; fi

if ! command -v s3rver >/dev/null; then
    command -v npm >/dev/null || { apt-get update; apt-get install -y npm; }
    npm install -g s3rver@3.7.1
fi

nohup s3rver --directory "$DIR/data" --address localhost --port "$PORT" --silent > "$DIR/s3rver.log" 2>&1 &
for _ in $(seq 1 60); do
    if answers; then echo "s3rver ready on $PORT"; exit 0; fi
    sleep 1
done
echo "s3rver did not start" >&2; cat "$DIR/s3rver.log" >&2; exit 1
