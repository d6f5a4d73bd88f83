package br.com.alletix.suporte

// Kotlin names for the addresses in EngineKt.java; read on each access, since the
// development server can only be known once Engine holds the application.
val SERVER: String get() = EngineKt.getSERVER()
val SITE: String get() = EngineKt.getSITE()
