package com.brariren.player
