#!/usr/bin/env bash
# Builds the provider and starts Keycloak 18.0.2 with it in dev mode on http://localhost:8080
# (admin/admin, realm "infinitum"), beside RabbitMQ, an SMTP server and the SMS gateway stand-in.
set -euo pipefail
cd "$(dirname "$0")"
KC=target/keycloak-18.0.2

mvn -B -q package -DskipTests
[ -d "$KC" ] || mvn -B -q dependency:unpack -Dartifact=org.keycloak:keycloak-quarkus-dist:18.0.2:zip -DoutputDirectory=target
cp target/security-1.0.0.jar "$KC/providers/"
cp keycloak/*.properties "$KC/conf/"
mkdir -p "$KC/data/import" && cp keycloak/infinitum-realm.json "$KC/data/import/"

rabbitmqctl -q status >/dev/null 2>&1 || rabbitmq-server -detached
dpkg -s python3-aiosmtpd >/dev/null 2>&1 || { apt-get update -qq && apt-get install -y -qq python3-aiosmtpd; }
trap 'kill $(jobs -p) 2>/dev/null' EXIT
/usr/bin/python3 -m aiosmtpd -n -l 127.0.0.1:2525 > target/smtp.log 2>&1 &
SMS_GATEWAY_TOKEN=local-sms-token SMS_GATEWAY_LOG=target/sms.log python3 stubs/sms_gateway.py &

KEYCLOAK_ADMIN=admin KEYCLOAK_ADMIN_PASSWORD=admin "$KC/bin/kc.sh" start-dev --import-realm
