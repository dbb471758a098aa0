#!/bin/sh
# 构建，启动注册服务器替身，在MicroEmulator窗口中打开游戏（载入短信网络替身），窗口关闭时停止服务器;
set -e
cd "$(dirname "$0")"
PORT=8880
mvn -B -q package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/classpath
CP=target/test-classes:$(cat target/classpath)
java -cp "$CP" RegisterServer $PORT &
trap "kill $!" EXIT
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=$PORT -cp "$CP" org.microemu.app.Main --impl SmsCenter target/game-activation-1.0.jar
