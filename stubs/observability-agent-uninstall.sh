#!/bin/sh
# Stand-in for the observability agent uninstaller: stops grafana-agent-flow.service and
# unregisters it from systemctl (the stand-in in stubs/bin). The caller deletes the config file.

service=grafana-agent-flow.service

if systemctl show "$service" | grep -q '^LoadState=not-found$'; then
  echo "$service is not installed."
  exit 0
fi
systemctl stop "$service" || exit 1
systemctl disable "$service" || exit 1
echo "Observability agent uninstalled."
