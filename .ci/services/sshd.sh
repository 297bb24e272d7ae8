#!/usr/bin/env bash
# Debian's openssh-server, a second sshd on localhost:2222 for the SFTP file store tests, with a
# test user "sftptest" (password "sftptest", and a key in its authorized_keys).
# Tests read sftp.host (default "sftptest/sftptest@localhost:2222").
set -euo pipefail
PORT=2222
USER_NAME=sftptest
DIR="${XDG_CACHE_HOME:-$HOME/.cache}/ci-services/sshd"
mkdir -p "$DIR"

answers() { (exec 3<>"/dev/tcp/localhost/$PORT") 2>/dev/null; }
if answers; then echo "sshd already running on $PORT"; exit 0; fi

if [ ! -x /usr/sbin/sshd ]; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y openssh-server
fi
mkdir -p /run/sshd
if ! id "$USER_NAME" >/dev/null 2>&1; then
    useradd --create-home --shell /bin/bash "$USER_NAME"
fi
echo "$USER_NAME:$USER_NAME" | chpasswd
HOME_DIR=$(getent passwd "$USER_NAME" | cut -d: -f6)
if [ ! -f "$DIR/id_ed25519" ]; then
    ssh-keygen -q -t ed25519 -N '' -f "$DIR/id_ed25519"
fi
install -d -m 700 -o "$USER_NAME" "$HOME_DIR/.ssh"
install -m 600 -o "$USER_NAME" "$DIR/id_ed25519.pub" "$HOME_DIR/.ssh/authorized_keys"
# an ECDSA host key: the project's SSH library (JSch 0.1.55) knows no Ed25519 and OpenSSH no longer signs with ssh-rsa
[ -f "$DIR/host_key_ecdsa" ] || ssh-keygen -q -t ecdsa -b 256 -N '' -f "$DIR/host_key_ecdsa"

cat > "$DIR/sshd_config" <<CONF
Port $PORT
ListenAddress 127.0.0.1
ListenAddress ::1
HostKey $DIR/host_key_ecdsa
PidFile $DIR/sshd.pid
PasswordAuthentication yes
KbdInteractiveAuthentication no
PubkeyAuthentication yes
UsePAM no
AllowUsers $USER_NAME
Subsystem sftp internal-sftp
CONF

/usr/sbin/sshd -f "$DIR/sshd_config" -E "$DIR/sshd.log"
for _ in $(seq 1 30); do
    if answers; then echo "sshd ready on $PORT"; exit 0; fi
    sleep 1
done
echo "sshd did not start" >&2; cat "$DIR/sshd.log" >&2; exit 1
