#!/bin/sh
# Stand-in for an IP camera (a device, not rebuilt): serves a live test-pattern video at
# http://ADDRESS/video on port 80, a fresh stream for each connection, until stopped.
# Usage: stubs/camera.sh ADDRESS
if [ "$1" = serve ]
then
	printf 'HTTP/1.0 200 OK\r\nContent-Type: video/mp2t\r\n\r\n'
	exec ffmpeg -nostdin -loglevel quiet -re -f lavfi -i testsrc -c:v libx264 -tune zerolatency -f mpegts -
fi
exec socat TCP-LISTEN:80,bind="$1",reuseaddr,fork EXEC:"sh $0 serve"
