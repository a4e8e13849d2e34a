package com.example.wgapplink

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

// True if we're allowed to make requests to addresses on the local network.
// From API 37 on this is a runtime permission; before that there's nothing
// to check.
fun localNetworkAllowed(context: Context): Boolean {
    // On API 37 and later, a permission never requested counts as not allowed.
    return Build.VERSION.SDK_INT < 37 ||
        context.checkSelfPermission("android.permission.ACCESS_LOCAL_NETWORK") == PackageManager.PERMISSION_GRANTED
}
