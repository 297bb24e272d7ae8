#!/usr/bin/env bash
# Image programs the imageman2 classes run (nothing to start): GraphicsMagick (gm), libvips
# (vips, vipsthumbnail) and ExifTool (exiftool), from Debian. Safe to run twice.
set -euo pipefail

if command -v gm >/dev/null && command -v vipsthumbnail >/dev/null && command -v exiftool >/dev/null; then
    echo "gm, vipsthumbnail and exiftool are installed"
    exit 0
fi

SUDO=""
if [ "$(id -u)" != 0 ]; then SUDO=sudo; fi
$SUDO apt-get update
DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y graphicsmagick libvips-tools libimage-exiftool-perl
