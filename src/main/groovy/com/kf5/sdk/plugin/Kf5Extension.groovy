package com.kf5.sdk.plugin

class Kf5Extension {
    /**
     * Fully qualified name of the activity whose onCreate gets the Toast call.
     */
    String activity
}
