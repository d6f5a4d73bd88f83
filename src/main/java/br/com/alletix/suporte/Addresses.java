package br.com.alletix.suporte;

import android.content.Context;

/**
 * Endereços do ambiente atual.
 *
 * Em produção são sempre os domínios públicos. Numa compilação depurável, o
 * servidor gravado na preferência "dev" (chave "server") substitui o de
 * produção.
 */
public final class Addresses {

    private static final String API_PRODUCTION = "https://api.service.example";
    private static final String SITE_PRODUCTION = "https://service.example";

    /**
     * O servidor de desenvolvimento escolhido pra depurar, ou null. Só é lido
     * em compilação depurável.
     */
    private static String devServer() {
        final Context context = Engine.INSTANCE.getApplication();
        // Until Engine holds the application, the production addresses are used.
        if (context == null) return null;

        // FLAG_DEBUGGABLE = compilação de desenvolvimento.
        final boolean debuggable = (context.getApplicationInfo().flags
                & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (!debuggable) return null;

        // Null when no server was saved, which also selects production.
        return context.getSharedPreferences("dev", Context.MODE_PRIVATE).getString("server", null);
    }

    public static String getSERVER() {
        final String dev = devServer();
        // Any saved value is returned as is, with no check of its form.
        return dev != null ? dev : API_PRODUCTION;
    }

    public static String getSITE() {
        final String dev = devServer();
        // Em desenvolvimento, site e API usam o mesmo servidor.
        return dev != null ? dev : SITE_PRODUCTION;
    }
}
