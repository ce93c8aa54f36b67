#!/usr/bin/env bash
# Starts the stand-in for the app's XMPP server: Debian's ejabberd with stubs/ejabberd/ejabberd.yml, without
# systemd, as its own node standin@localhost. Run as root. Writes into /tmp/xmpp-standin/ a self-signed
# certificate for xmpp.service.example (server.pem, for ejabberd) and truststore.p12 (the JDK's CA certificates
# plus that certificate; surefire's argLine in pom.xml points the test JVM at it). Safe to call again: a running
# node is left as it is (restarted only where the certificate or the config is new); a start gets a fresh
# mnesia spool. Debian's own ejabberd service, where the package started it, is stopped: it holds port 5222.
set -euo pipefail
cd "$(dirname "$0")"
RUN=/tmp/xmpp-standin
PASS=changeit
ctl() {
    ERL_EPMD_ADDRESS=127.0.0.1 ERL_OPTIONS="-kernel inet_dist_use_interface {127,0,0,1}" \
        ejabberdctl --node standin@localhost --ctl-config /dev/null --config "$RUN/ejabberd.yml" \
        --spool "$RUN/spool" --logs "$RUN/log" "$@"
}

mkdir -p "$RUN"
chmod 755 "$RUN"
restart=false
if ! cmp -s ejabberd.yml "$RUN/ejabberd.yml"; then
    cp ejabberd.yml "$RUN/ejabberd.yml"
    chmod 644 "$RUN/ejabberd.yml"
    restart=true
fi

if [ ! -s "$RUN/server.pem" ] || [ ! -s "$RUN/truststore.p12" ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=xmpp.service.example" \
        -addext "subjectAltName=DNS:xmpp.service.example" \
        -keyout "$RUN/key.pem" -out "$RUN/cert.pem" 2>/dev/null
    cat "$RUN/cert.pem" "$RUN/key.pem" > "$RUN/server.pem"
    chgrp ejabberd "$RUN/server.pem"
    chmod 640 "$RUN/server.pem"
    rm -f "$RUN/key.pem" "$RUN/truststore.p12"
    java_home="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}"
    cacerts="$java_home/lib/security/cacerts"
    [ -f "$cacerts" ] || cacerts=/etc/ssl/certs/java/cacerts
    if [ -f "$cacerts" ]; then
        keytool -importkeystore -noprompt -srckeystore "$cacerts" -srcstorepass changeit \
            -destkeystore "$RUN/truststore.p12" -deststoretype PKCS12 -deststorepass "$PASS" >/dev/null 2>&1
    fi
    keytool -importcert -noprompt -alias xmpp.service.example -file "$RUN/cert.pem" \
        -keystore "$RUN/truststore.p12" -storetype PKCS12 -storepass "$PASS" >/dev/null 2>&1
    chmod 644 "$RUN/truststore.p12"
    restart=true
fi

if ctl status >/dev/null 2>&1; then
    if [ "$restart" = false ]; then
        echo "ejabberd: already running"
        exit 0
    fi
    ctl stop >/dev/null
    ctl stopped >/dev/null || true
fi
if ejabberdctl status >/dev/null 2>&1; then
    echo "ejabberd: stopping Debian's ejabberd service"
    ejabberdctl stop >/dev/null
    ejabberdctl stopped >/dev/null || true
fi

rm -rf "$RUN/spool" "$RUN/log"
mkdir -p "$RUN/spool" "$RUN/log"
chown ejabberd:ejabberd "$RUN/spool" "$RUN/log"
ctl start
for _ in $(seq 60); do
    if ctl status >/dev/null 2>&1; then
        echo "ejabberd: running (xmpp.service.example on 127.0.0.1:5222)"
        exit 0
    fi
    sleep 1
done
echo "ejabberd: did not start; see $RUN/log" >&2
exit 1
