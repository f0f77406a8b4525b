#!/usr/bin/env sh
echo "Preparing the database folders in $(pwd)"
