package br.com.alletix.suporte;

import android.app.Application;
import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gerenciador de arquivos do app — o técnico navega/envia/recebe arquivos do
 * dispositivo da sessão. O trabalho roda numa thread dedicada.
 * <p>
 * Download: o arquivo é lido em pedaços de 192 KB e mandado em base64, com
 * controle de fluxo (espera a fila de envio baixar antes de mandar mais).
 * Cada chunk leva o id da transferência.
 * <p>
 * Recepção (upload): chunks gravados no disco direto (nunca tudo em RAM).
 */
public final class FileManager {

    public static final FileManager INSTANCE = new FileManager();

    /** Tipos de mensagem tratados aqui. */
    private static final Set<String> handles = SetsKt.setOf(
            "fs_list", "fs_mkdir", "fs_download", "fs_cancel",
            "file_start", "file_chunk", "file_end", "file_cancel", "file_caps");

    /** Tamanho máximo aceito/enviado (1 GB). */
    private static final long MAX_BYTES = 1073741824L;

    /** Pedaço de LEITURA do download (raw) — 192 KB. */
    private static final int CHUNK = 196_608;
    private static final int MAX_LIST = 2_000;
    private static final java.util.concurrent.ExecutorService io =
            java.util.concurrent.Executors.newSingleThreadExecutor();

    /** Transferências de upload em curso (id → arquivo sendo escrito). */
    private static final HashMap<String, Incoming> incoming = new HashMap<>();
    /** Downloads cancelados (pelo id do servidor ou pela ref da requisição). */
    private static final HashSet<String> cancelledIds = new HashSet<>();
    private static final HashSet<String> cancelledRefs = new HashSet<>();
    private static Application app;

    private FileManager() {}

    /** Pasta onde uploads sem destino escolhido são gravados. */
    public File getReceivedDir() {
        File dir = app.getExternalFilesDir("Recebidos");
        if (dir == null) dir = new File(app.getFilesDir(), "Recebidos");
        dir.mkdirs();
        return dir;
    }

    /** Raiz oferecida no navegador. */
    private java.io.File getBase() {
        return android.os.Environment.getExternalStorageDirectory();
    }

    public java.util.Set<String> getHandles() {
        return handles;
    }

    public void init(Application app) {
        FileManager.app = app;
    }

    public void handle(JSONObject msg, boolean allowControl,
                       Function1<Object, ?> send, Function0<? extends Number> pendingBytes) {
        try {
            String type = msg.optString("type");
            Object ref = msg.opt("ref");

            // file_caps não tem nada a fazer aqui.
            if ("file_caps".equals(type)) return;

            if (!allowControl) {
                String msgTxt = app.getString(br.com.alletix.suporte.R.string.files_need_control);
                switch (type) {
                    case "fs_list" -> send.invoke(new JSONObject().put("type", "fs_list_result")
                            .put("ref", ref).put("path", msg.opt("path")).put("error", msgTxt));
                    case "fs_mkdir" -> send.invoke(new JSONObject().put("type", "fs_mkdir_result")
                            .put("ref", ref).put("ok", false).put("error", msgTxt));
                    case "fs_download" -> send.invoke(new JSONObject().put("type", "file_error")
                            .put("ref", ref).put("error", msgTxt));
                    case "file_start" -> send.invoke(new JSONObject().put("type", "file_error")
                            .put("id", msg.optString("id")).put("error", msgTxt));
                    default -> {} // demais chamadas e chunks são ignorados em silêncio
                }
                return;
            }

            switch (type) {
                case "fs_list" -> io.execute(() -> send.invoke(
                        list(msg.optString("path"), ref)));
                case "fs_mkdir" -> io.execute(() -> send.invoke(
                        mkdir(msg.optString("path"), msg.optString("name"), ref)));
                case "fs_cancel" -> {
                    if (ref != null) synchronized (cancelledRefs) { cancelledRefs.add(ref.toString()); }
                }
                case "fs_download" -> {
                    File f = new File(msg.optString("path"));
                    io.execute(() -> download(f, ref, send, pendingBytes));
                }
                case "file_start" -> io.execute(() -> startUpload(msg, send));
                case "file_chunk" -> { // executor de thread única: mantém a ordem dos chunks
                    String id = msg.optString("id");
                    String data = msg.optString("data");
                    io.execute(() -> writeChunk(id, data, send));
                }
                case "file_end" -> {
                    String id = msg.optString("id");
                    io.execute(() -> finishUpload(id, send));
                }
                case "file_cancel" -> {
                    String id = msg.optString("id");
                    if (!id.isEmpty()) synchronized (cancelledIds) { cancelledIds.add(id); }
                    Object cancelledRef = msg.opt("ref"); // cancela também pela ref
                    if (cancelledRef != null) synchronized (cancelledRefs) { cancelledRefs.add(cancelledRef.toString()); }
                    io.execute(() -> discard(id));
                }
                default -> {}
            }
        } catch (Exception e) { throw rethrow(e); }
    }

    /** Só caminhos sob o armazenamento externo ou sob a pasta de recebidos. */
    private boolean allowed(File f) {
        try {
            String path = f.getCanonicalPath();
            String base = getBase().getCanonicalPath();
            if (path.equals(base) || path.startsWith(base + "/")) return true;
            String received = getReceivedDir().getCanonicalPath();
            return path.equals(received) || path.startsWith(received + "/");
        } catch (Exception e) { return false; }
    }

    /** Download cancelado pelo id da transferência ou pela ref da requisição. */
    private boolean cancelled(String id, Object ref) {
        synchronized (cancelledIds) {
            if (cancelledIds.contains(id)) return true;
        }
        if (ref != null) synchronized (cancelledRefs) {
            return cancelledRefs.contains(ref.toString());
        }
        return false;
    }

    // ==== Download: base64 em chunks, com backpressure ====

    private void download(File f, Object ref, Function1<Object, ?> send,
                          Function0<? extends Number> pendingBytes) {
        try {
            if (ref != null) synchronized (cancelledRefs) { // cancelado ANTES da thread rodar
                if (cancelledRefs.remove(ref.toString())) return;
            }
            if (!allowed(f) || !f.isFile()) {
                send.invoke(new JSONObject().put("type", "file_error").put("ref", ref)
                        .put("error", app.getString(br.com.alletix.suporte.R.string.files_not_found)));
                return;
            }
            long size = f.length();
            if (size > MAX_BYTES) {
                send.invoke(new JSONObject().put("type", "file_error").put("ref", ref)
                        .put("error", app.getString(br.com.alletix.suporte.R.string.files_too_big)));
                return;
            }
            String id = UUID.randomUUID().toString();
            send.invoke(new JSONObject().put("type", "file_start").put("id", id)
                    .put("ref", ref).put("source", "fs").put("audio", false)
                    .put("name", f.getName()).put("size", size)
                    .put("sender", "client")
                    .put("sender_name", DeviceEngine.INSTANCE.getSessionOperator())
                    .put("ts", System.currentTimeMillis() / 1000.0)
                    .put("offset", false)
                    .put("deflate", false)
                    .put("lanes", 0));
            try {
                try (FileInputStream in = new FileInputStream(f)) {
                    byte[] buf = new byte[CHUNK];
                    while (true) {
                        if (cancelled(id, ref)) {
                            synchronized (cancelledIds) { cancelledIds.remove(id); }
                            if (ref != null) synchronized (cancelledRefs) { cancelledRefs.remove(ref.toString()); }
                            return;
                        }
                        // Backpressure: espera (até ~12 s) enquanto a fila passa de 2 MB.
                        int waited = 0;
                        while (pendingBytes.invoke().longValue() > 2_000_000 && waited < 600) {
                            Thread.sleep(20);
                            waited++;
                        }
                        int n = in.read(buf);
                        if (n <= 0) break;
                        boolean sent = (Boolean) send.invoke(new JSONObject().put("type", "file_chunk")
                                .put("id", id)
                                .put("data", Base64.encodeToString(buf, 0, n, Base64.NO_WRAP)));
                        if (!sent) return; // envio falhou
                    }
                }
                send.invoke(new JSONObject().put("type", "file_end").put("id", id));
            } catch (Exception e) {
                send.invoke(new JSONObject().put("type", "file_cancel").put("id", id));
            }
        } catch (Exception e) { throw rethrow(e); }
    }

    // ==== Listagem / criação de pasta ====

    /** Entrada de listagem padronizada. */
    private JSONObject entry(File f) throws JSONException {
        return new JSONObject()
                .put("name", f.getName())
                .put("path", f.getAbsolutePath())
                .put("is_dir", f.isDirectory())
                .put("size", f.isDirectory() ? 0 : f.length())
                .put("modified", f.lastModified() / 1000.0);
    }

    private JSONObject list(String path, Object ref) {
        try {
            JSONObject r = new JSONObject().put("type", "fs_list_result").put("ref", ref);
            if (path.isEmpty()) {
                JSONArray drives = new JSONArray().put(new JSONObject()
                        .put("name", app.getString(
                                br.com.alletix.suporte.R.string.files_internal))
                        .put("path", getBase().getAbsolutePath()));
                JSONArray shortcuts = new JSONArray();
                for (Pair<Integer, String> d : CollectionsKt.listOf(
                        new Pair<>(br.com.alletix.suporte.R.string.files_downloads,
                                android.os.Environment.DIRECTORY_DOWNLOADS),
                        new Pair<>(br.com.alletix.suporte.R.string.files_camera,
                                android.os.Environment.DIRECTORY_DCIM),
                        new Pair<>(br.com.alletix.suporte.R.string.files_pictures,
                                android.os.Environment.DIRECTORY_PICTURES),
                        new Pair<>(br.com.alletix.suporte.R.string.files_documents,
                                android.os.Environment.DIRECTORY_DOCUMENTS),
                        new Pair<>(br.com.alletix.suporte.R.string.files_movies,
                                android.os.Environment.DIRECTORY_MOVIES),
                        new Pair<>(br.com.alletix.suporte.R.string.files_music,
                                android.os.Environment.DIRECTORY_MUSIC))) {
                    int label = d.getFirst();
                    java.io.File dir = android.os.Environment.getExternalStoragePublicDirectory(
                            d.getSecond());
                    if (dir.isDirectory()) shortcuts.put(new JSONObject()
                            .put("name", app.getString(label)).put("path", dir.getAbsolutePath()));
                }
                shortcuts.put(new JSONObject()
                        .put("name", app.getString(br.com.alletix.suporte.R.string.files_received))
                        .put("path", getReceivedDir().getAbsolutePath()));
                return r.put("path", "").put("parent", JSONObject.NULL)
                        .put("entries", new JSONArray()).put("drives", drives)
                        .put("shortcuts", shortcuts);
            }
            File dir = new File(path);
            if (!allowed(dir) || !dir.isDirectory()) {
                return r.put("path", path).put("error", app.getString(
                        br.com.alletix.suporte.R.string.files_denied));
            }
            File[] kids = null;
            try { kids = dir.listFiles(); } catch (SecurityException ignored) {}
            if (kids == null) {
                int error = getHasAllFilesAccess() ? br.com.alletix.suporte.R.string.files_cannot_open
                        : br.com.alletix.suporte.R.string.files_need_permission;
                return r.put("path", path).put("error", app.getString(error));
            }
            java.util.ArrayList<File> list = new java.util.ArrayList<>();
            for (File k : kids) list.add(k);
            // Pastas primeiro, depois por nome; no máximo MAX_LIST entradas.
            Iterable<File> picked = CollectionsKt.take(
                    CollectionsKt.sortedWith(list, ComparisonsKt.compareBy(
                            f -> isFileSortKey(f),
                            f -> nameSortKey(f))), MAX_LIST);
            JSONArray entries = new JSONArray();
            for (File k : picked) entries.put(entry(k));
            java.io.File parent = dir.getParentFile();
            String parentPath = dir.getCanonicalPath().equals(getBase().getCanonicalPath())
                    || dir.getCanonicalPath().equals(getReceivedDir().getCanonicalPath())
                    || parent == null || !allowed(parent) ? "" : parent.getAbsolutePath();
            return r.put("path", dir.getAbsolutePath()).put("parent", parentPath)
                    .put("entries", entries);
        } catch (Exception e) { throw rethrow(e); }
    }

    private JSONObject mkdir(String parentPath, String name, Object ref) {
        try {
            JSONObject r = new JSONObject().put("type", "fs_mkdir_result").put("ref", ref)
                    .put("parent", parentPath);
            java.io.File parent = new java.io.File(parentPath);
            String cleanName = safeName(name);
            if (!allowed(parent) || !parent.isDirectory()) {
                return r.put("ok", false).put("error", app.getString(
                        br.com.alletix.suporte.R.string.files_denied));
            }
            File newDir = new File(parent, cleanName);
            if (newDir.exists()) {
                return r.put("ok", false).put("error", app.getString(
                        br.com.alletix.suporte.R.string.files_exists));
            }
            if (!newDir.mkdirs()) {
                return r.put("ok", false).put("error", app.getString(
                        br.com.alletix.suporte.R.string.files_cannot_create));
            }
            return r.put("ok", true).put("path", newDir.getAbsolutePath());
        } catch (Exception e) { throw rethrow(e); }
    }

    // ==== Upload: chunks gravados no DISCO ====

    /** Máximo de uploads simultâneos (cada um com handle de arquivo aberto). */
    private static final int MAX_INCOMING = 4;

    private void startUpload(JSONObject msg, Function1<Object, ?> send) {
        String id = msg.optString("id");
        long size = msg.optLong("size", 0);
        if (id.isEmpty() || size < 0) return;
        if (size > MAX_BYTES) {
            fail(send, id, app.getString(br.com.alletix.suporte.R.string.files_too_big)); return;
        }
        if (incoming.size() >= MAX_INCOMING) {
            fail(send, id, app.getString(br.com.alletix.suporte.R.string.files_busy)); return;
        }
        java.io.File dir = getReceivedDir();
        String destDir = msg.optString("dest_dir");
        if (!destDir.isEmpty()) {
            dir = new java.io.File(destDir);
            if (!allowed(dir) || !dir.isDirectory()) {
                fail(send, id, app.getString(br.com.alletix.suporte.R.string.files_denied));
                return;
            }
            String relativeDir = msg.optString("rel_dir");
            if (!relativeDir.isEmpty()) {
                java.util.ArrayList<String> parts = new java.util.ArrayList<>();
                for (String part : StringsKt.replace(relativeDir, "\\", "/", false)
                        .split("/")) {
                    if (!part.isEmpty() && !part.equals(".") && !part.equals("..")) {
                        parts.add(safeName(part));
                    }
                }
                dir = new java.io.File(dir, CollectionsKt.joinToString(parts, "/", "", "", -1, "...", null));
                if (!allowed(dir)) {
                    fail(send, id, app.getString(br.com.alletix.suporte.R.string.files_denied));
                    return;
                }
            }
        }
        dir.mkdirs(); // uma pasta ainda inexistente mediria 0 bytes livres
        long freeSpace = dir.getUsableSpace();
        if (freeSpace < size + 16_777_216L) { // 16 MB de folga
            fail(send, id, app.getString(br.com.alletix.suporte.R.string.files_no_room)); return;
        }
        try {
            java.io.File file = uniqueFile(dir, safeName(msg.optString("name")));
            incoming.put(id, new Incoming(file.getName(), size, file,
                    new FileOutputStream(file), !destDir.isEmpty(),
                    !msg.optString("rel_dir").isEmpty()));
        } catch (Exception e) {
            fail(send, id, app.getString(br.com.alletix.suporte.R.string.files_cannot_write));
        }
    }

    private static void fail(Function1<Object, ?> send, String id, String message) {
        try {
            send.invoke(new JSONObject().put("type", "file_error").put("id", id).put("error", message));
        } catch (Exception e) { throw rethrow(e); }
    }

    private void writeChunk(String id, String data, Function1<Object, ?> send) {
        try {
            Incoming t = incoming.get(id);
            if (t == null) return;
            try {
                byte[] bytes = Base64.decode(data, Base64.DEFAULT);
                t.setReceived(t.getReceived() + bytes.length);
                if (t.getReceived() > t.getSize() + CHUNK) {
                    throw new IllegalStateException("excedeu o tamanho");
                }
                t.getOut().write(bytes);
            } catch (Exception e) {
                discard(id);
                send.invoke(new JSONObject().put("type", "file_error").put("id", id)
                        .put("error", app.getString(br.com.alletix.suporte.R.string.files_cannot_write)));
            }
        } catch (Exception e) { throw rethrow(e); }
    }

    /** Dono do handle de gravação (o nome final pode ganhar sufixo: "x (1).txt"). */
    public static final class Incoming {
        private final String name; // nome já saneado
        private final long size;
        private final java.io.File file;
        private final FileOutputStream out;
        private final boolean dest; // veio com dest_dir? confirma via fs_upload_done
        private final boolean inFolder; // veio com rel_dir: arquivo dentro de uma pasta
        private long received;

        public Incoming(String name, long size, java.io.File file, FileOutputStream out,
                        boolean dest, boolean inFolder) {
            this.name = name; this.size = size; this.file = file; this.out = out;
            this.dest = dest; this.inFolder = inFolder;
        }

        public boolean getDest() {
            return dest;
        }

        public java.io.File getFile() {
            return file;
        }

        public boolean getInFolder() {
            return inFolder;
        }

        public String getName() {
            return name;
        }

        public FileOutputStream getOut() {
            return out;
        }

        public long getReceived() {
            return received;
        }

        public long getSize() {
            return size;
        }

        public void setReceived(long received) {
            this.received = received;
        }
    }

    private void finishUpload(String id, Function1<Object, ?> send) {
        try {
            Incoming t = incoming.remove(id);
            if (t == null) return;
            try { t.getOut().close(); } catch (Exception ignored) {}
            // Confirma o envio ao desktop.
            if (t.getDest()) {
                send.invoke(new JSONObject().put("type", "fs_upload_done").put("id", id)
                        .put("path", t.getFile().getAbsolutePath()));
            }
            // Arquivo avulso recebe um aviso só dele; arquivo de uma pasta não
            // avisa nada aqui.
            if (!t.getInFolder()) {
                new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> showReceivedToast(t));
            }
        } catch (Exception e) { throw rethrow(e); }
    }

    private static void showReceivedToast(Incoming t) {
        android.widget.Toast.makeText(app,
                app.getString(br.com.alletix.suporte.R.string.files_received_toast, t.getName()),
                android.widget.Toast.LENGTH_LONG).show();
    }

    /** Apaga um upload incompleto (fecha e remove o arquivo). */
    private void discard(String id) {
        Incoming t = incoming.remove(id);
        if (t == null) return;
        try { t.getOut().close(); } catch (Exception ignored) {}
        t.getFile().delete();
    }

    /** Mantém o nome simples, sem separadores de diretório nem caracteres de controle. */
    private String safeName(String name) {
        if (name == null) name = "";
        name = java.util.regex.Pattern.compile("[\\\\/:*?\"<>|\\u0000-\\u001f]").matcher(name)
                .replaceAll("_");
        name = StringsKt.take(
                StringsKt.trim(StringsKt.trim(name).toString(), '.'), 120);
        return name.isEmpty() ? "arquivo" : name;
    }

    /** Se "nome.ext" já existe, vira "nome (1).ext", "nome (2).ext"... */
    private static File uniqueFile(File dir, String name) {
        File file = new File(dir, name);
        if (!file.exists()) return file;
        int dot = StringsKt.indexOf(name, '.', 0, false);
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; ; i++) {
            File alt = new File(dir, base + " (" + i + ")" + ext);
            if (!alt.exists()) return alt;
        }
    }

    public boolean getHasAllFilesAccess() {
        if (android.os.Build.VERSION.SDK_INT >= 30) {
            return android.os.Environment.isExternalStorageManager();
        }
        return app.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    /** Descarta os uploads pendentes e limpa os cancelamentos registrados. */
    public void reset() {
        io.execute(() -> {
            for (String id : CollectionsKt.toList(incoming.keySet())) discard(id);
        });
        synchronized (cancelledIds) { cancelledIds.clear(); }
        synchronized (cancelledRefs) { cancelledRefs.clear(); }
    }

    /** Pastas antes dos arquivos na listagem. */
    private static Comparable isFileSortKey(File f) {
        return !f.isDirectory();
    }

    /** Ordem dos nomes na listagem (insensível a maiúsculas). */
    private static Comparable nameSortKey(File f) {
        return f.getName().toLowerCase(Locale.ROOT);
    }

    public android.content.Intent permissionIntent() {
        Uri packageUri = Uri.parse("package:" + app.getPackageName());
        if (android.os.Build.VERSION.SDK_INT >= 30) {
            return new android.content.Intent(
                    android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    packageUri);
        }
        return new android.content.Intent(
                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
    }

    /** Relança a exceção sem precisar declará-la. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
