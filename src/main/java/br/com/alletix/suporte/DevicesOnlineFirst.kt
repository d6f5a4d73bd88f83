package br.com.alletix.suporte

/**
 * Online devices sort first; devices with the same online state compare equal.
 */
val DEVICES_ONLINE_FIRST = Comparator<SavedDevice> { x, y ->
    y.online compareTo x.online // true before false
}
