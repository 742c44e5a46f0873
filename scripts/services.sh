#!/usr/bin/env bash
# Services of the project: installs what is missing from Debian's packages and starts, if not
# running: MariaDB (127.0.0.1:3306, the host database with schema and sample data loaded when missing,
# and a bench database), Samba on loopback (share "allegati", SMB1 allowed), Xvfb :99 and the
# maker's server stand-in (127.0.0.1:8765). Safe to run again. Run as root: bash scripts/services.sh
set -e
cd "$(dirname "$0")/.."

# --- packages -----------------------------------------------------------------
need=()
for p in mariadb-server mariadb-client samba ghostscript xvfb; do
    dpkg-query -W -f='${Status}' "$p" 2>/dev/null | grep -q 'install ok installed' || need+=("$p")
done
if [ ${#need[@]} -gt 0 ]; then
    # no service may start during the install (Debian's default Samba would bind every address)
    if [ ! -e /usr/sbin/policy-rc.d ]; then
        printf '#!/bin/sh\nexit 101\n' > /usr/sbin/policy-rc.d
        chmod +x /usr/sbin/policy-rc.d
        trap 'rm -f /usr/sbin/policy-rc.d' EXIT
        made_policy=1
    fi
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y --no-install-recommends "${need[@]}"
    if [ -n "${made_policy:-}" ]; then rm -f /usr/sbin/policy-rc.d; trap - EXIT; fi
fi

port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
wait_port() { # port seconds
    for _ in $(seq "$2"); do port_open "$1" && return 0; sleep 1; done
    echo "port $1 did not open" >&2; return 1
}

# --- MariaDB ------------------------------------------------------------------
cat > /etc/mysql/mariadb.conf.d/99-project.cnf <<'EOF'
# written by scripts/services.sh
[mysqld]
bind-address = 127.0.0.1
port = 3306
max_allowed_packet = 64M
character-set-server = utf8
collation-server = utf8_general_ci
sql_mode = NO_ENGINE_SUBSTITUTION
EOF
if ! mysqladmin ping >/dev/null 2>&1; then
    service mariadb start >/dev/null 2>&1 || true
    mysqladmin ping >/dev/null 2>&1 || (setsid mysqld_safe >/tmp/mysqld_safe.log 2>&1 &)
    for _ in $(seq 60); do mysqladmin ping >/dev/null 2>&1 && break; sleep 1; done
fi
wait_port 3306 30
# the host database is made and loaded only when it is missing: a start keeps the user's data
new_db=$(mysql -N -e "SELECT COUNT(*) = 0 FROM information_schema.schemata WHERE schema_name = 'gestionale'")
mysql <<'EOF'
CREATE DATABASE IF NOT EXISTS gestionale CHARACTER SET utf8 COLLATE utf8_general_ci;
CREATE DATABASE IF NOT EXISTS bench;
CREATE OR REPLACE USER 'gestionale'@'localhost' IDENTIFIED BY 'gestionale';
CREATE OR REPLACE USER 'gestionale'@'127.0.0.1' IDENTIFIED BY 'gestionale';
GRANT ALL PRIVILEGES ON gestionale.* TO 'gestionale'@'localhost', 'gestionale'@'127.0.0.1';
CREATE OR REPLACE USER 'bench'@'localhost' IDENTIFIED BY 'bench';
CREATE OR REPLACE USER 'bench'@'127.0.0.1' IDENTIFIED BY 'bench';
GRANT ALL PRIVILEGES ON bench.* TO 'bench'@'localhost', 'bench'@'127.0.0.1';
SET GLOBAL max_allowed_packet = 67108864;
FLUSH PRIVILEGES;
EOF
if [ "$new_db" = 1 ]; then
    mysql gestionale < src/main/resources/db/schema.sql
    mysql gestionale < src/main/resources/db/data.sql
fi
echo "mariadb: 127.0.0.1:3306 db gestionale user gestionale/gestionale, db bench user bench/bench"

# --- Samba (loopback only) ----------------------------------------------------
mkdir -p /srv/samba/allegati/archivio
id smbuser >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin smbuser
chown -R smbuser: /srv/samba/allegati
cat > /etc/samba/smb.conf <<'EOF'
# written by scripts/services.sh: loopback only, SMB1 allowed for jcifs 1.3.17
[global]
   workgroup = WORKGROUP
   server role = standalone server
   interfaces = lo
   bind interfaces only = yes
   disable netbios = yes
   server min protocol = NT1
   ntlm auth = yes
   map to guest = never
   load printers = no
   printing = bsd
   printcap name = /dev/null
   disable spoolss = yes
   log file = /var/log/samba/log.%m
   max log size = 1000

[allegati]
   path = /srv/samba/allegati
   valid users = smbuser
   read only = no
   browseable = yes
   create mask = 0664
   directory mask = 0775
EOF
mkdir -p /var/log/samba /run/samba
pdbedit -L 2>/dev/null | grep -q '^smbuser:' \
    || printf 'smbpass\nsmbpass\n' | smbpasswd -s -a smbuser >/dev/null
if ! pidof smbd >/dev/null; then
    smbd -D -s /etc/samba/smb.conf
else
    smbcontrol smbd reload-config >/dev/null 2>&1 || true
fi
wait_port 445 30
if command -v smbclient >/dev/null; then
    smbclient //127.0.0.1/allegati -U smbuser%smbpass -c ls >/dev/null
fi
echo "samba: //127.0.0.1/allegati (/srv/samba/allegati) user smbuser/smbpass"

# --- Xvfb ---------------------------------------------------------------------
if ! { [ -e /tmp/.X99-lock ] && kill -0 "$(tr -d ' ' < /tmp/.X99-lock)" 2>/dev/null; }; then
    rm -f /tmp/.X99-lock /tmp/.X11-unix/X99
    (setsid Xvfb :99 -screen 0 1280x1024x24 >/tmp/xvfb.log 2>&1 &)
    for _ in $(seq 20); do [ -e /tmp/.X11-unix/X99 ] && break; sleep 0.5; done
fi
[ -e /tmp/.X11-unix/X99 ]
echo "xvfb: DISPLAY=:99"

# --- maker's server stand-in ----------------------------------------------------
if ! port_open 8765; then
    (setsid java stubs/makerserver/MakerServer.java 8765 >/tmp/makerserver.log 2>&1 &)
    wait_port 8765 60
fi
echo "maker server stand-in: http://127.0.0.1:8765 (log /tmp/makerserver.log)"
