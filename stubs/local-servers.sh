#!/usr/bin/env bash
# Stand-in for the operators' servers (the relay and the game servers): Debian's OpenSSH sshd on
# 127.0.0.1:2222 with password login for user deploy (password deploy), the folders servers.json
# names, fscp.sh in the relay's uploadPath, each game's folder with its file "port", and the host
# key in the running user's ~/.ssh/known_hosts. Run as root; safe to run again while it runs.
set -e
here=$(cd "$(dirname "$0")" && pwd)
state=/var/tmp/deploy-stubs
home=/home/deploy

id deploy >/dev/null 2>&1 || useradd -m -s /bin/sh deploy
echo deploy:deploy | chpasswd
mkdir -p "$state" /run/sshd
[ -f "$state/host_key" ] || ssh-keygen -q -t ed25519 -N '' -f "$state/host_key"
cat > "$state/sshd_config" <<CONF
Port 2222
ListenAddress 127.0.0.1
HostKey $state/host_key
PidFile $state/sshd.pid
PasswordAuthentication yes
UsePAM no
Subsystem sftp /usr/lib/openssh/sftp-server
CONF

upload=$(python3 - "$here/../servers.json" <<'PY'
import json, os, sys
conf = json.load(open(sys.argv[1]))
os.makedirs(conf["uploadSyncPath"], exist_ok=True)
for server in conf["servers"]:
    for game in server["gamesList"]:
        folder = server["copyPath"] + game["name"]
        os.makedirs(folder, exist_ok=True)
        open(folder + "/port", "w").write(game["address"].rsplit(":", 1)[1] + "\n")
print(conf["uploadPath"])
PY
)
mkdir -p "$upload"
install -m 755 "$here/fscp.sh" "$upload/fscp.sh"

# The tool checks the host key strictly, and fscp.sh runs scp as deploy on the relay.
for dir in ~/.ssh $home/.ssh; do
    mkdir -p $dir
    touch $dir/known_hosts
    ssh-keygen -q -R '[127.0.0.1]:2222' -f $dir/known_hosts >/dev/null 2>&1
    echo "[127.0.0.1]:2222 $(cat "$state/host_key.pub")" >> $dir/known_hosts
done
chown -R deploy: $home

if ! { [ -f "$state/sshd.pid" ] && kill -0 "$(cat "$state/sshd.pid")" 2>/dev/null; }; then
    /usr/sbin/sshd -f "$state/sshd_config"
fi
