#!/usr/bin/env bash
# Starts the program as its users run it: the services, the build, then the host stand-in with the
# plug-ins, in the working folder run/ (its settings: run/param_prop.txt, made on first start).
set -e
cd "$(dirname "$0")/.."
bash scripts/services.sh
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
mkdir -p run
[ -f run/param_prop.txt ] || cp src/main/resources/param_prop.txt run/
cd run
# names resolve from run/hosts only, this machine's name to 127.0.0.1, and IPv4 only: the network
# scan of the attachment settings then probes loopback alone; jcifs looks names up by DNS and
# broadcasts to loopback only
echo "127.0.0.1 $(hostname) localhost" > hosts
export DISPLAY="${DISPLAY:-:99}"
exec java --add-opens java.base/java.net=ALL-UNNAMED -Djava.system.class.loader=gestioneFatture.HostClassLoader \
    -Djava.net.preferIPv4Stack=true -Djdk.net.hosts.file=hosts -Djcifs.resolveOrder=DNS -Djcifs.netbios.baddr=127.255.255.255 \
    -cp "../target/classes:$(cat ../target/cp.txt)" gestioneFatture.main
