#!/usr/bin/env bash
# Makes sure that all the service needs runs on this machine: MariaDB and Redis (installed from
# Debian's packages where missing), the database, the keys, certificates and hosts file that the
# stand-ins need (made once, under target/stubs, never committed), and the stand-ins in stubs/.
set -euo pipefail
cd "$(dirname "$0")/.."
DIR=target/stubs
mkdir -p "$DIR"

port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
wait_port() {
  for _ in $(seq 1 60); do port_open "$1" && return 0; sleep 1; done
  echo "nothing answers on port $1 ($2)" >&2; return 1
}
apt_updated=
install() {
  [ -n "$apt_updated" ] || { apt-get update -q; apt_updated=1; }
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q "$@"
}

# MariaDB and Redis
if ! port_open 3306; then
  [ -x /usr/sbin/mariadbd ] || install mariadb-server
  start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd
  wait_port 3306 MariaDB
fi
if ! port_open 6379; then
  command -v redis-server >/dev/null || install redis-server
  redis-server --daemonize yes --bind 127.0.0.1 --port 6379 --save "" --appendonly no
  wait_port 6379 Redis
fi
command -v mysql >/dev/null || install mariadb-client
for db in portal portal_test; do
  mysql -uroot -h127.0.0.1 -e "CREATE DATABASE IF NOT EXISTS $db DEFAULT CHARACTER SET utf8mb4"
done

# Keys and certificates: TLS for the WeChat stand-in, its platform key, the merchant's key
if [ ! -f "$DIR/truststore.p12" ]; then
  rm -f "$DIR"/*.p12 "$DIR"/*.pem "$DIR"/*.crt
  keytool -genkeypair -alias tls -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.weixin.qq.com \
    -ext SAN=dns:api.weixin.qq.com,dns:api.mch.weixin.qq.com,dns:api2.wechatpay.cn \
    -storetype PKCS12 -keystore "$DIR/tls.p12" -storepass changeit
  keytool -exportcert -rfc -alias tls -keystore "$DIR/tls.p12" -storepass changeit -file "$DIR/tls.crt"
  keytool -genkeypair -alias platform -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=WeChat Pay platform stand-in" \
    -storetype PKCS12 -keystore "$DIR/platform.p12" -storepass changeit
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=1900000001 \
    -keyout "$DIR/apiclient_key.pem" -out "$DIR/apiclient_cert.pem" 2>/dev/null
  # wxpay-sdk opens the merchant's PKCS12 with the merchant id as its password
  openssl pkcs12 -export -name merchant -in "$DIR/apiclient_cert.pem" -inkey "$DIR/apiclient_key.pem" \
    -out "$DIR/apiclient_cert.p12" -passout pass:1900000001
  keytool -importcert -noprompt -alias wechat -file "$DIR/tls.crt" -storetype PKCS12 \
    -keystore "$DIR/truststore.p12" -storepass changeit
fi
echo "127.0.0.1 localhost api.weixin.qq.com api.mch.weixin.qq.com api2.wechatpay.cn $(hostname)" > "$DIR/hosts"

# The stand-ins (logs: target/stubs/aliyun.log, target/stubs/wechat.log)
if ! port_open 18081; then
  setsid nohup java stubs/Aliyun.java 18081 "$DIR/oss" > "$DIR/aliyun.log" 2>&1 < /dev/null &
fi
if ! port_open 443; then
  setsid nohup java stubs/WeChat.java "$DIR" \
    wxminiapp0000001:minisecret0000000000000000000001,wxopenapp0000001:appsecret00000000000000000000001 \
    1900000001:appkey0000000000000000000000001:appv3key000000000000000000000001 443 \
    > "$DIR/wechat.log" 2>&1 < /dev/null &
fi
wait_port 18081 "stubs/Aliyun.java"
wait_port 443 "stubs/WeChat.java"
