#!/bin/sh
# Test installer: copies .env next to the agent folder, where the test reads it, and prints its arguments.
cp .env ../captured.env || exit 1
echo "args: $*"
