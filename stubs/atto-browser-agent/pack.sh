#!/bin/sh
# Packs the browser-agent stand-in as the single executable file the agent downloads: a shell
# launcher carrying AttoBrowserAgent.java, which it writes beside itself and runs with this JDK.
# Usage: pack.sh OUT [HTTP_PORT]   (HTTP_PORT: the port agent.attoBrowserBaseUrl names; 7979)
# Prints the SHA-512 the manifest's artifact needs.
set -eu
out=$1
port=${2:-7979}
java=${JAVA_HOME:+$JAVA_HOME/bin/}java
java=$(command -v "$java")
{
  echo '#!/bin/sh'
  echo '# Stand-in for the atto browser-agent binary; see stubs/atto-browser-agent/AttoBrowserAgent.java.'
  echo 'dir=$(cd "$(dirname "$0")" && pwd)'
  echo "sed '1,/^__JAVA_SOURCE__\$/d' \"\$0\" > \"\$dir/AttoBrowserAgent.java\""
  echo "exec '$java' \"\$dir/AttoBrowserAgent.java\" --http-port $port \"\$@\""
  echo '__JAVA_SOURCE__'
  cat "$(dirname "$0")/AttoBrowserAgent.java"
} > "$out"
chmod +x "$out"
sha512sum "$out" | cut -d' ' -f1
