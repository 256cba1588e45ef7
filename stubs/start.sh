#!/usr/bin/env bash
# Starts what MessageClient talks to on this machine, and may run again: the real RabbitMQ broker
# (Debian's rabbitmq-server) with the user MessageClient logs in as, and the stand-in message
# server (stubs/MessageServer.java) on port 8080. Its log and process id: /tmp/message-server.{log,pid}
set -eu
cd "$(dirname "$0")/.."
if ! command -v rabbitmq-server >/dev/null; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q rabbitmq-server
fi
if ! rabbitmqctl -q status >/dev/null 2>&1; then
    rabbitmq-server -detached >/dev/null 2>&1 </dev/null
fi
# await_startup fails until the node has registered, so it is tried again for a while
for i in $(seq 60); do
    rabbitmqctl -q await_startup >/dev/null 2>&1 && break
    sleep 1
done
rabbitmqctl -q await_startup
# USER_NAME and PASS_WORD of MessageClient
if ! rabbitmqctl -q list_users | grep -q '^exchange\b'; then
    rabbitmqctl -q add_user exchange PASSWORD_PLACEHOLDER
fi
rabbitmqctl -q set_permissions -p / exchange '.*' '.*' '.*'
answers() { (exec 3<>/dev/tcp/localhost/8080) 2>/dev/null; }
if ! answers; then
    nohup java stubs/MessageServer.java >/tmp/message-server.log 2>&1 </dev/null &
    echo $! >/tmp/message-server.pid
    for i in $(seq 60); do
        answers && break
        sleep 1
    done
fi
answers
