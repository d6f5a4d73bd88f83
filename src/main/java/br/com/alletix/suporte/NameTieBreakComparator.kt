package br.com.alletix.suporte

// Ties are broken by the lower-cased device name.
fun Comparator<SavedDevice>.thenName(): Comparator<SavedDevice> = Comparator { a, b ->
    val r = this.compare(a, b)
    // Lower-casing makes names that differ only in case compare equal.
    if (r != 0) r else a.name.lowercase().compareTo(b.name.lowercase())
}
