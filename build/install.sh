#!/usr/bin/env bash
# Installs the Debian packages that the build and the tests need, when they are missing: aapt and
# the framework resources it links against, unzip for the AARs, espeak-ng and sox for the voices.
set -euo pipefail
missing=()
for package in aapt android-framework-res unzip espeak-ng sox; do
    dpkg -s "$package" >/dev/null 2>&1 || missing+=("$package")
done
if [ ${#missing[@]} -gt 0 ]; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q "${missing[@]}"
fi
