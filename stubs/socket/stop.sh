#!/bin/sh
# Stand-in for the game build's stop script, run in <game folder>/socket: ends what start.sh
# started.
cd .. || exit 1
game=$(basename "$PWD")
if [ -f pid ] && kill "$(cat pid)" 2>/dev/null; then
    # A start right after binds the port only once the process is gone.
    while kill -0 "$(cat pid)" 2>/dev/null; do sleep 0.1; done
    echo "$game 已停止"
else
    echo "$game 未运行"
fi
rm -f pid
