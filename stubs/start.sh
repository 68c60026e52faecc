#!/usr/bin/env bash
# Starts, in the foreground, the stand-ins for the outside servers the app talks to (the real ones
# cannot be reached here): compiles stubs/server with Maven and runs stubs.server.StandIns, all on
# 127.0.0.1 (ports are the defaults; each has a system property):
#   ApiServer        api.service.example / ssl.service.example / toon.at    :8090  api.port
#   TwitchApiServer  api.twitch.tv /v5/channels/<id> (title update)         :8090  (on the API server)
#   YouTubeServer    www.googleapis.com /youtube/v3/ (YouTube Data API v3)  :8091  youtube.port
#   ChatServer       the app's chat server (Socket.IO 2)                    :8252  chat.host, chat.port
#   IrcServer        Twitch chat, irc.chat.twitch.tv (IRC)                  :6667  irc.port
# YouTubeServer reports a stream active while nginx (below) records its key: rtmp.host, rtmp.port,
# rtmp.record.dir (default /tmp/ggoma-rtmp/record, as in nginx/nginx.conf) must match the RTMP ingest.
# Java system properties can be passed in JAVA_OPTS, e.g. JAVA_OPTS="-Dapi.port=8095 -Dchat.port=9000".
# Ctrl-C stops everything.
set -euo pipefail
here="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"

# Background helpers started below add their pid to this list; they are stopped when this script ends.
bg_pids=()
cleanup() {
    for pid in "${bg_pids[@]}"; do kill "$pid" 2>/dev/null || true; done
}
trap cleanup EXIT

# RTMP ingest: Debian's nginx with libnginx-mod-rtmp, recording each stream to /tmp/ggoma-rtmp/record/<key>.flv
mkdir -p /tmp/ggoma-rtmp/logs /tmp/ggoma-rtmp/record
nginx -c "$here/nginx/nginx.conf" -p /tmp/ggoma-rtmp/ -e logs/error.log & bg_pids+=($!)

(cd "$here/server" && mvn -q -B compile)
# the compile writes the dependencies' class path (netty-socketio, Jackson) to target/classpath.txt
java ${JAVA_OPTS:-} -cp "$here/server/target/classes:$(cat "$here/server/target/classpath.txt")" stubs.server.StandIns "$@"
