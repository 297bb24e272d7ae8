#!/usr/bin/env bash
# dynalite (npm): an in-memory DynamoDB-compatible server for the DynamoDB tests.
# Installs it outside the repo and starts it on localhost:${DYNALITE_PORT:-4567}; safe to run twice.
set -euo pipefail

DIR=${DYNALITE_DIR:-/opt/dynalite}
PORT=${DYNALITE_PORT:-4567}

answers() {
    node -e "require('net').connect($PORT, 'localhost').on('connect', () => process.exit(0)).on('error', () => process.exit(1))"
}

if answers; then
    echo "dynalite already answers on port $PORT"
    exit 0
fi

if [ ! -x "$DIR/node_modules/.bin/dynalite" ]; then
    mkdir -p "$DIR"
    npm install --prefix "$DIR" --no-audit --no-fund dynalite@4.0.0
fi

# Without --path dynalite keeps its tables in memory.
nohup "$DIR/node_modules/.bin/dynalite" --port "$PORT" --host localhost \
    --createTableMs 0 --deleteTableMs 0 --updateTableMs 0 >"$DIR/dynalite.log" 2>&1 &

for _ in $(seq 1 60); do
    if answers; then
        echo "dynalite answers on port $PORT"
        exit 0
    fi
    sleep 1
done
echo "dynalite did not start; see $DIR/dynalite.log" >&2
exit 1
