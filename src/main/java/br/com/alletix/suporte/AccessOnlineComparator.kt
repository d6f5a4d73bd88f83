package br.com.alletix.suporte

/**
 * Online entries sort first; entries with the same online state compare as 0.
 */
val ACCESS_ONLINE_FIRST = Comparator<Team.Access> { a, b ->
    compareValues(b.online, a.online) // true before false
}
