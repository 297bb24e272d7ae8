#!/usr/bin/env bash
# ElasticMQ, an SQS-compatible server from Maven Central, for the SQS queue tests.
# Listens on localhost:9324 (tests read aws.sqs.endpoint, default http://localhost:9324).
set -euo pipefail
VERSION=1.6.14
PORT=9324
DIR="${XDG_CACHE_HOME:-$HOME/.cache}/ci-services/elasticmq"
mkdir -p "$DIR"
cd "$DIR"

answers() { (exec 3<>"/dev/tcp/localhost/$PORT") 2>/dev/null; }
if answers; then echo "elasticmq already running"; exit 0; fi

if [ ! -f "lib/elasticmq-server_2.13-$VERSION.jar" ]; then
    command -v mvn >/dev/null || { apt-get update; apt-get install -y maven; }
    cat > pom.xml <<POM
<project xmlns="http://maven.apache.org/POM/4.0.0">
  <modelVersion>4.0.0</modelVersion>
  <groupId>local</groupId><artifactId>elasticmq-run</artifactId><version>1</version>
  <dependencies>
    <dependency><groupId>org.elasticmq</groupId><artifactId>elasticmq-server_2.13</artifactId><version>$VERSION</version></dependency>
  </dependencies>
</project>
POM
    rm -rf lib
    mvn -B -q dependency:copy-dependencies -DoutputDirectory=lib
fi

nohup java -cp 'lib/*' org.elasticmq.server.Main > elasticmq.log 2>&1 &
for _ in $(seq 1 60); do
    if answers; then echo "elasticmq ready on $PORT"; exit 0; fi
    sleep 1
done
echo "elasticmq did not start" >&2; cat elasticmq.log >&2; exit 1
