#!/bin/sh
# Records $2 seconds of the camera at $1 into $3; the stream URL is the place to adapt to a camera model.
exec ffmpeg -nostdin -loglevel error -i "http://$1/video" -t "$2" -c copy "$3"
