package br.com.alletix.suporte;

import java.util.List;

/**
 * Eventos que o {@link Engine} reporta.
 */
public interface EngineListener {
    /** Mensagem de status pro usuário. */
    void onStatus(String message, boolean error);

    /** Nomes de quem acompanha a sessão. */
    void onPeople(List<String> names);

    /** Pedido de controle. */
    void onControlRequest(String viewerName);

    /** O controle foi ativado ou desativado. */
    void onControl(boolean active);

    /** Mensagem do chat. */
    void onChat(String text, boolean mine, boolean local, String viewerName);

    /** A sessão encerrou. */
    void onFinished(String message);
}
