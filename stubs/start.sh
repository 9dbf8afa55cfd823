#!/usr/bin/env bash
# Starts an applet in its host, IcedTea-Web, as the site's page would:
#   bash stubs/start.sh EIDApplet      or      bash stubs/start.sh PDF_EIDApplet
# It brings up what the applet needs, each unless already running: pcscd (as root), the stand-in
# PKI, the stand-in licence and site services, and the sample card (stubs/sample-card) in the
# virtual reader; then the applet through javaws (under xvfb-run when there is no display).
# What it started stops when the applet's window is closed.
set -euo pipefail
cd "$(dirname "$0")/.."
applet=${1:?usage: bash stubs/start.sh EIDApplet|PDF_EIDApplet}
jar=target/eid-applets-1.0-all.jar
[ -f "$jar" ] || mvn -q -B package -DskipTests
pgrep -x -r R,S,D pcscd >/dev/null || { pcscd; sleep 2; }
started=()
trap 'kill "${started[@]}" 2>/dev/null || true' EXIT
listening() { (exec 3<>"/dev/tcp/localhost/$1") 2>/dev/null; }
stand_in() { # port, class, arguments
  local port=$1; shift
  if ! listening "$port"; then
    java -cp "$jar" "$@" & started+=($!)
    until listening "$port"; do sleep 0.5; done
  fi
}
mkdir -p target/site
stand_in 8089 standin.Pki
stand_in 8090 standin.LicenceServiceStandIn
stand_in 8091 standin.SiteServiceStandIn target/site
java -cp "$jar" standin.VirtualCard stubs/sample-card & started+=($!)
echo "Sample card inserted (stop it to remove the card: kill $!)"
# the host wants a codebase: the checkout, where the jar's address starts
sed "s|<jnlp |<jnlp codebase=\"file://$PWD/\" |" "stubs/$applet.jnlp" > "target/$applet.jnlp"
if [ -n "${DISPLAY:-}" ]; then
  javaws -Xnofork -Xtrustall "target/$applet.jnlp"
else
  xvfb-run -a javaws -Xnofork -Xtrustall "target/$applet.jnlp"
fi
