#!/usr/bin/env bash
# Stand-in (stubs/): makes the stand-in servers' certificate, for every host the app names, and a
# trust store holding it (surefire's javax.net.ssl.trustStore), once, in the folder given.
set -euo pipefail
dir=$1
[ -f "$dir/truststore.jks" ] && exit 0
mkdir -p "$dir"
hosts="jre-mirror.example piston-meta.mojang.com piston-data.mojang.com bmclapi2.bangbang93.com resources.download.minecraft.net
  libraries.minecraft.net mirror.ghproxy.com gh.api.99988866.xyz hub.fastgit.org gitclone.com github.com
  login.live.com user.auth.xboxlive.com xsts.auth.xboxlive.com api.minecraftservices.com"
san=$(printf 'dns:%s,' $hosts)
keytool -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stand-in \
  -ext "SAN=${san%,}" -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -rfc -alias stand-in -keystore "$dir/server.p12" -storepass changeit -file "$dir/server.pem"
keytool -importcert -noprompt -alias stand-in -file "$dir/server.pem" -keystore "$dir/truststore.jks" \
  -storepass changeit
