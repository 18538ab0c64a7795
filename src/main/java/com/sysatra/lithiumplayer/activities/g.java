package com.sysatra.lithiumplayer.activities;
