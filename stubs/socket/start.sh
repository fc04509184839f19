#!/bin/sh
# Stand-in for the game build's start script, run in <game folder>/socket: the game listens on the
# port in its folder's file "port" and keeps its pid there.
cd .. || exit 1
game=$(basename "$PWD")
if [ -f pid ] && kill -0 "$(cat pid)" 2>/dev/null; then
    echo "$game 已在运行"
    exit 0
fi
nohup python3 -m http.server "$(cat port)" --bind 127.0.0.1 >/dev/null 2>&1 &
echo $! > pid
echo "$game 已启动, 端口 $(cat port)"
