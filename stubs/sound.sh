#!/bin/sh
# STAND-IN for a sound card: PulseAudio with two null sinks, "mic" and "speaker". The default
# source is mic.monitor (play into it with: paplay -d mic some.wav) and the default sink is speaker
# (record what the program plays with: parec -d speaker.monitor). Java Sound reaches it through
# ALSA's pulse plugin as the mixer "default [default]".
pactl info >/dev/null 2>&1 && exit 0
pulseaudio --daemonize=yes --exit-idle-time=-1 --disallow-exit=yes -n \
	--load=module-native-protocol-unix --load=module-always-sink >/dev/null 2>&1
i=0
until pactl info >/dev/null 2>&1; do
	i=$((i+1)); [ $i -gt 50 ] && { echo "pulseaudio did not start" >&2; exit 1; }
	sleep 0.1
done
pactl load-module module-null-sink sink_name=mic rate=8000 >/dev/null
pactl load-module module-null-sink sink_name=speaker rate=8000 >/dev/null
pactl set-default-source mic.monitor
pactl set-default-sink speaker
