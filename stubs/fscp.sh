#!/bin/sh
# Stand-in for the relay server's fscp.sh: copies <file> on to <user>@<host>:<copyPath> over SSH
# on <port>, with the password given.
# fscp.sh <file> <host> <port> <user> <pass> <copyPath>
sshpass -p "$5" scp -q -P "$3" "$1" "$4@$2:$6" && echo "已复制 $1 到 $2:$6"
