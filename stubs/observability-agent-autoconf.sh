#!/bin/sh
# Stand-in for the observability agent installer: reads the settings from .env in the working
# folder, writes them to the agent's config file and registers grafana-agent-flow.service with
# systemctl (the stand-in in stubs/bin), starting it when start_service=true.
# Nothing is downloaded; the settings are written one per line as river attributes.

service=grafana-agent-flow.service
config=/etc/grafana-agent-flow.river

prompt=true
while [ $# -gt 0 ]; do
  case $1 in
    --prompt)
      [ $# -ge 2 ] || { echo "--prompt needs a value" >&2; exit 2; }
      prompt=$2
      shift 2
      ;;
    *)
      echo "Unknown option: $1" >&2
      exit 2
      ;;
  esac
done
if [ "$prompt" != false ]; then
  echo "This installer only runs unattended: pass --prompt false" >&2
  exit 2
fi

if [ ! -f .env ]; then
  echo "No .env file in $(pwd)" >&2
  exit 1
fi

# Values may be quoted ("..."); quotes are removed and the rest is taken as written, never evaluated
# (in write_config, a backslash before \ " $ or ` is dropped, as the shell reads a quoted value).
setting() {
  sed -n "s/^$1=//p" .env | tail -n 1 | sed 's/^"\(.*\)"$/\1/'
}

if [ -z "$(setting api_key)" ]; then
  echo "api_key is not set in .env: not installing" >&2
  exit 1
fi

river_string() {
  printf '%s' "$1" | sed 's/\\/\\\\/g; s/"/\\"/g'
}

write_config() {
  echo "// Written by the observability agent installer stand-in from .env."
  while IFS= read -r line || [ -n "$line" ]; do
    key=${line%%=*}
    value=${line#*=}
    case $key in
      "$line"|''|*[!A-Za-z0-9_]*) continue ;;
    esac
    case $value in
      \"*\") value=${value#\"}; value=${value%\"}; value=$(printf '%s' "$value" | sed 's/\\\([\\"$`]\)/\1/g') ;;
    esac
    echo "$key = \"$(river_string "$value")\""
  done < .env
}

if ! (umask 077 && write_config > "$config"); then
  echo "Unable to write $config" >&2
  exit 1
fi
echo "Wrote $config"

systemctl enable "$service" || exit 1
if [ "$(setting start_service)" = true ]; then
  systemctl start "$service" || exit 1
  echo "Started $service"
fi
echo "Observability agent installed."
