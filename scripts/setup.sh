#!/usr/bin/env bash
# One-time machine setup (root): Debian's aapt and the framework-res.apk it links against.
# Called by .ci/run; unzip is optional (scripts/aapt-package.sh falls back to the jar tool).
set -euo pipefail
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] || ! command -v unzip >/dev/null; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q aapt android-framework-res unzip
fi
