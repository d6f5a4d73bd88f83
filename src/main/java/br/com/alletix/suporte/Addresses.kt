package br.com.alletix.suporte

// Kotlin names for the addresses in Addresses.java; read on each access, since the
// development server can only be known once Engine holds the application.
val SERVER: String get() = Addresses.getSERVER()
val SITE: String get() = Addresses.getSITE()
