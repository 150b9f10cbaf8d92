/*
 * Drives the Instance Manager pages by sending command strings to a StandInHost, parsing each JSON
 * answer with SerializeJson into nested maps and lists, and checking the result with the find,
 * only and cellTexts helpers. Servers are laid out on disk by ColdFusion2023StandIn.layout, stored
 * through the static ServerCache, and then read back both from the pages and from the cache. Each
 * test gets its own temporary folder and host. A scan left running by one test is stopped before
 * the next test starts.
 */
package com.valbevan.fusionreactor.standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valbevan.fusionreactor.instancemanager.internal.ServerCache;
import com.valbevan.fusionreactor.instancemanager.internal.scanner.SystemScanner;
import com.valbevan.fusionreactor.instancemanager.internal.servers.FrInstance;
import com.valbevan.fusionreactor.instancemanager.internal.servers.Instance;
import com.valbevan.fusionreactor.instancemanager.internal.servers.Server;
import com.valbevan.fusionreactor.notifications.INotification;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the plug-in's pages through the stand-in host, one fresh host per test. */
class PagesTest {

    /**
     * JUnit gives each test method a new folder here. It holds the host's data, the server layouts
     * and the scan roots, so no files carry over between tests.
     */
    @TempDir
    Path tmp;

    private StandInHost host;

    @BeforeEach
    void startHost() throws Exception {
        // The host's data lives under tmp/data and it reports version 8.0.0. Because tmp is new
        // for each test, every host starts from an empty data folder.
        host = new StandInHost(tmp.resolve("data").toFile(), "8.0.0");
    }

    @AfterEach
    void stopScan() {
        // Scans run in the background and cancelStopsRunningScan starts a deep one, so a scan must
        // not keep running into the next test.
        SystemScanner.stopScan();
    }

    // ---- one test a job ----

    @Test
    void instanceManagerPageShowsServerWithInstances() throws Exception {
        // layout returns the cfusion instance folder, and its parent is the server root that gets
        // stored.
        Server server = storedServer("CF2023", ColdFusion2023StandIn.layout(tmp.resolve("cf").toFile()).getParentFile());
        Instance instance = server.getInstances().get(0);

        Map<String, Object> page = page("instanceManager");
        // Tables are identified as "im_table_" plus the server id, and only() fails unless exactly
        // one matches.
        Map<String, Object> table = only(find(page, "id", "im_table_" + server.getId()));
        assertTrue(((String) table.get("title")).startsWith("ColdFusion 2023"));
        Map<String, Object> row = only(find(table, "id", instance.getId()));
        assertEquals("cfusion", cellTexts(row).get(0));
        // Before any install, cells 2 to 4 of the instance row show "-".
        assertEquals(List.of("-", "-", "-"), cellTexts(row).subList(2, 5));
        // With no agent installed anywhere, the host holds exactly one notification.
        assertEquals(List.of("No installed instances"), notificationTitles());

        // A manual install starts nothing, so the row then shows the agent name fr1 in cell 2 and
        // a Stopped label, and the notification is gone.
        install(instance.getId());
        row = only(find(page("instanceManager"), "id", instance.getId()));
        assertEquals("fr1", cellTexts(row).get(2));
        assertFalse(find(row, "label", "Stopped").isEmpty());
        assertTrue(notificationTitles().isEmpty());
    }

    @Test
    void scanSystemFindsColdFusion2023() throws Exception {
        File root = ColdFusion2023StandIn.layout(tmp.resolve("scan/cf2023").toFile()).getParentFile();

        // The scan answer arrives before the scan ends; only the start is reported here as
        // Success.
        Map<String, Object> answer = page("scanSystem&cmd=scan&scan_root=" + enc(tmp.resolve("scan").toString()) + "&scan_depth=2");
        assertEquals("Success", answer.get("responseType"));
        // Polls every 50 ms for up to 30 s. The next assertion then tells a finished scan apart
        // from a timeout.
        for (long end = System.currentTimeMillis() + 30000; SystemScanner.isRunning() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        assertFalse(SystemScanner.isRunning());

        Server server = only(ServerCache.getServers());
        assertEquals("CF2023", server.getType());
        // The stored root is compared in absolute form to the layout's root.
        assertEquals(root, server.getServerRoot().getAbsoluteFile());
        assertEquals("cfusion", only(server.getInstances()).getName());
        assertEquals(1, find(page("instanceManager"), "id", "im_table_" + server.getId()).size());
    }

    @Test
    void addServerAddsMatchingServer() throws Exception {
        File root = ColdFusion2023StandIn.layout(tmp.resolve("cf").toFile()).getParentFile();

        // Form fields travel in the command string, and the root is URL-encoded so path separators
        // survive.
        Map<String, Object> page = page("instanceManager&stage=addServer&add_type=CF2023&add_name=app&add_root=" + enc(root.getPath()));

        // Actions report their result under "response" on the page they return.
        assertEquals("Success", response(page).get("responseType"));
        Server server = only(ServerCache.getServers());
        assertEquals("CF2023", server.getType());
        assertEquals(root, server.getServerRoot());
        List<String> instances = new ArrayList<>();
        // Each instance is recorded as "name location", so a failure message lists every instance
        // found. The check uses contains, so extra instances do not fail it.
        server.getInstances().forEach(instance -> instances.add(instance.getName() + " " + instance.getLocationRoot()));
        assertTrue(instances.contains("cfusion " + new File(root, "cfusion")), String.valueOf(instances));
    }

    @Test
    void setTypeRetypesUnknownServer() throws Exception {
        Server server = storedServer("unknown", ColdFusion2023StandIn.layout(tmp.resolve("cf").toFile()).getParentFile());
        // Gives the unknown-type server an instance that already has an agent record named fr1, so
        // the test can show that retyping keeps it.
        server.addInstance("cfusion").setFrInstance("8190", "127.0.0.1", "fr1", "", "8.0.0", "Manual", "Manual");

        Map<String, Object> popup = page("instanceManager&stage=setServer&sid=" + server.getId());
        assertEquals("popup", popup.get("type"));
        assertEquals(1, find(popup, "name", "type").size());
        // The save button's first event argument is the command it sends; the test then appends
        // the chosen type as the form would.
        String save = (String) firstEventArg(only(find(popup, "id", "save")));
        assertEquals("instanceManager&stage=saveSetServer&sid=" + server.getId(), save);

        assertEquals("Success", response(page(save + "&type=CF2023")).get("responseType"));
        Server retyped = ServerCache.getServer(server.getId());
        assertEquals("CF2023", retyped.getType());
        assertEquals("cfusion", only(retyped.getInstances()).getName());
        // After retyping to CF2023, the kept agent record reports its web server as active.
        assertTrue(((FrInstance) only(retyped.getInstances()).getFrInstance()).isWebServerActive());
    }

    @Test
    void hideServerRemovesIt() throws Exception {
        Server server = storedServer("CF2023", ColdFusion2023StandIn.layout(tmp.resolve("cf").toFile()).getParentFile());

        Map<String, Object> page = page("instanceManager&stage=remove_server&server=" + server.getId());

        assertEquals("Success", response(page).get("responseType"));
        assertNull(ServerCache.getServer(server.getId()));
        // The page returned by the remove action already leaves out the server's table.
        assertTrue(find(page, "id", "im_table_" + server.getId()).isEmpty());
    }

    @Test
    void installWizardShowsSettingsAndSummary() throws Exception {
        Server server = storedServer("CF2023", ColdFusion2023StandIn.layout(tmp.resolve("cf").toFile()).getParentFile());
        String id = server.getInstances().get(0).getId();

        Map<String, Object> settings = page("installWizard&stage=settings&iid=" + id);
        assertEquals("popup", settings.get("type"));
        // Every wizard field name carries the instance id as a suffix, for example "fri_port"
        // followed by the id.
        for (String field : new String[] { "fri_name", "fri_port", "restart", "installation", "fri_password" }) {
            assertEquals(1, find(settings, "name", field + id).size(), field);
        }
        assertTrue(((Map<?, ?>) only(find(settings, "name", "restart" + id)).get("options")).containsKey("Manual"));

        Map<String, Object> confirm = page("installWizard&stage=confirm&iid=" + id + "&fri_name" + id + "=R%26D&fri_port" + id + "=8190"
                + "&fri_address" + id + "=127.0.0.1&fri_listen_all" + id + "=true&j2ee_active" + id + "=true&restart" + id + "=Manual"
                + "&installation" + id + "=Manual&effectOnServer" + id + "=None");
        Map<String, Object> table = only(find(confirm, "id", "confirm_table"));
        assertEquals("R&amp;D", cellTexts(only(find(table, "id", "fri_name_row" + id))).get(1));
        assertTrue(find(confirm, "type", "text").stream().anyMatch(text -> ((String) text.get("text")).endsWith(File.separator + "R&amp;D")), String.valueOf(confirm));
        assertEquals("http://127.0.0.1:8190", cellTexts(only(find(table, "id", "fri_address_row" + id))).get(1));
        assertEquals("Enabled", cellTexts(only(find(table, "id", "j2ee_active_row" + id))).get(1));
        String next = (String) firstEventArg(only(find(confirm, "id", "next")));
        // The confirm page's next button leads to the install stage for the same instance.
        assertEquals("instanceManager&stage=install&iid=" + id, next);
    }

    @Test
    void configurationPageShowsStoredServers() throws Exception {
        Server server = storedServer("CF2023", ColdFusion2023StandIn.layout(tmp.resolve("cf").toFile()).getParentFile());

        Map<String, Object> page = page("imConfig");

        // With one stored server, the configuration page has exactly one row: the key
        // "servers_key" in bold, with a value that contains the server id.
        List<Map<String, Object>> rows = find(page, "type", "row");
        assertEquals(1, rows.size());
        assertEquals("<b>servers_key</b>", cellTexts(rows.get(0)).get(0));
        assertTrue(cellTexts(rows.get(0)).get(1).contains(server.getId()));
    }

    @Test
    void debugPageChangesLogLevel() throws Exception {
        // The name is StandInLoggerService.PREFIX plus "instance-manager". java.util.logging
        // loggers are shared across the JVM, so the finally block restores the old level for later
        // tests.
        Logger logger = Logger.getLogger("com.valbevan.fusionreactor.logging.instance-manager");
        Level before = logger.getLevel();
        try {
            Map<String, Object> page = page("imDebug&log.level=FINE");

            assertEquals(Level.FINE, logger.getLevel());
            assertEquals("FINE", only(find(page, "name", "log.level")).get("value"));
        } finally {
            logger.setLevel(before);
        }
    }

    @Test
    void menuEntryLinksToInstanceManager() throws Throwable {
        // toc answers with a JSON array of menu elements. find searches nested sections as well,
        // so the single tocItem is found wherever it sits.
        List<?> toc = (List<?>) SerializeJson.deSerialize(host.run("toc"));

        Map<String, Object> item = only(find(toc, "type", "tocItem"));
        assertEquals("Instance Manager", item.get("label"));
        assertTrue(((String) item.get("link")).startsWith("instanceManager"));
    }

    // ---- rules: Scan System ----

    @Test
    void cancelStopsRunningScan() throws Exception {
        // Scanning from "/" (encoded as %2F) to depth 50 keeps the scan busy long enough to still
        // be running when the next line checks it.
        page("scanSystem&cmd=scan&scan_root=%2F&scan_depth=50");
        assertTrue(SystemScanner.isRunning());

        // A cancel stops the scan at once and answers with a redirect to instanceManager rather
        // than a page.
        String answer = host.page("scanSystem&cmd=cancel");

        assertFalse(SystemScanner.isRunning());
        assertEquals("instanceManager", ((Map<?, ?>) SerializeJson.deSerialize(answer)).get("redirect"));
    }

    @Test
    void scanErrorAnswersWithToast() throws Exception {
        // scanerror gives the integer error as a toast answer instead of starting a scan.
        Map<String, Object> answer = page("scanSystem&cmd=scanerror");

        assertEquals("Error", answer.get("responseType"));
        assertEquals("Please enter an integer", answer.get("message"));
        assertEquals("toast", answer.get("location"));
    }

    // ---- rules: Add Server ----

    @Test
    void mismatchIsConfirmedThenForceAddedAsOther() throws Exception {
        File root = ColdFusion2023StandIn.layout(tmp.resolve("cf").toFile()).getParentFile();

        // CF2016 does not match the CF2023 layout. Nothing is stored yet, and the popup's "_add"
        // button carries a forceAdd link.
        Map<String, Object> popup = page("instanceManager&stage=addServer&add_type=CF2016&add_name=app&add_root=" + enc(root.getPath()));
        assertEquals("popup", popup.get("type"));
        assertTrue(ServerCache.getServers().isEmpty());
        String link = (String) firstEventArg(only(find(popup, "id", "_add")));
        assertTrue(link.contains("stage=forceAdd"), link);

        // The forced add stores the server as type "other", with one instance named after
        // add_name.
        assertEquals("Success", response(page(link)).get("responseType"));
        Server server = only(ServerCache.getServers());
        assertEquals("other", server.getType());
        assertEquals(root, server.getServerRoot());
        assertEquals("app", only(server.getInstances()).getName());
    }

    @Test
    void missingFolderIsInvalidRoot() throws Exception {
        // A root folder that does not exist is refused with the title "Invalid Root", and nothing
        // is stored.
        Map<String, Object> page = page("instanceManager&stage=addServer&add_type=CF2023&add_name=app&add_root="
                + enc(tmp.resolve("missing").toString()));

        assertEquals("Invalid Root", response(page).get("title"));
        assertTrue(ServerCache.getServers().isEmpty());
    }

    // ---- rules: Hide server ----

    @Test
    void hideIsRefusedWhileAnInstanceHasTheAgent() throws Exception {
        Server server = storedServer("CF2023", ColdFusion2023StandIn.layout(tmp.resolve("cf").toFile()).getParentFile());
        // With an agent installed on its instance, the server cannot be hidden: the answer is an
        // Error and the server stays in the cache.
        install(server.getInstances().get(0).getId());

        Map<String, Object> page = page("instanceManager&stage=remove_server&server=" + server.getId());

        assertEquals("Error", response(page).get("responseType"));
        assertNotNull(ServerCache.getServer(server.getId()));
    }

    // ---- rules: Install ----

    @Test
    void installErrorsAnswerWithPopupAndContinueLink() throws Exception {
        File cfusion = ColdFusion2023StandIn.layout(tmp.resolve("cf").toFile());
        String id = storedServer("CF2023", cfusion.getParentFile()).getInstances().get(0).getId();
        // These settings are shared by both attempts. installation=Config makes the install edit
        // the server's jvm.config.
        String settings = "&fri_port" + id + "=8190&fri_address" + id + "=127.0.0.1&fri_listen_all" + id + "=true&j2ee_active" + id
                + "=true&restart" + id + "=Manual&installation" + id + "=Config&effectOnServer" + id + "=None&fri_password" + id + "=pw"
                + "&fri_cloud_group" + id + "=";

        // "..%2Fout" decodes to ../out, which is refused as an invalid instance name before any
        // install work.
        Map<String, Object> popup = page("instanceManager&stage=install&iid=" + id + "&fri_name" + id + "=..%2Fout" + settings);
        assertEquals("popup", popup.get("type"));
        assertEquals(1, find(popup, "text", "Invalid instance name").size(), String.valueOf(popup));

        // Replacing jvm.config with a single java.home line makes the Config install fail, as the
        // title check shows.
        Files.writeString(new File(cfusion, "bin/jvm.config").toPath(), "java.home=/usr\n");
        popup = page("instanceManager&stage=install&iid=" + id + "&fri_name" + id + "=fr1" + settings);
        assertTrue(((String) popup.get("title")).endsWith(" - Install Failed"), String.valueOf(popup));
        // The continue button retries with skipInstall and skipStart set for this instance.
        assertEquals("instanceManager&stage=install&skipInstall" + id + "=true&skipStart" + id + "=true&iid=" + id,
                firstEventArg(only(find(popup, "id", "continue"))));
    }

    @Test
    void renameOntoATakenFolderKeepsTheInstance() throws Exception {
        String id = storedServer("CF2023", ColdFusion2023StandIn.layout(tmp.resolve("cf").toFile()).getParentFile()).getInstances().get(0).getId();
        install(id);
        // Putting a file in instance/fr2 under the host home means the folder for the new name is
        // already taken and not empty.
        File taken = new File(host.home(), "instance/fr2/leftover");
        assertTrue(taken.getParentFile().mkdirs() && taken.createNewFile());

        // Renaming to fr2 answers with a popup. The agent keeps the name fr1 and still has its
        // password file.
        assertEquals("popup", install(id, "fr2").get("type"));
        assertEquals("fr1", ServerCache.findInstance(id).getFrInstance().getName());
        assertTrue(new File(ServerCache.findInstance(id).getFrInstance().getHome(), "fusionreactor.password").isFile());
    }

    // ---- helpers ----

    private static Server storedServer(String type, File root) {
        // Saving after the add lets pages that read the saved configuration, such as imConfig,
        // list the server.
        Server server = ServerCache.addServer(type, root);
        ServerCache.saveServers();
        return server;
    }

    /** Installs the agent with manual options, so nothing is started or edited. */
    private void install(String id) throws Exception {
        // On failure, the whole page is printed in the message.
        Map<String, Object> page = install(id, "fr1");
        assertEquals("Success", response(page).get("responseType"), String.valueOf(page));
    }

    private Map<String, Object> install(String id, String name) throws Exception {
        // Every field is suffixed with the id. Restart, installation and effect are Manual, Manual
        // and None, and the cloud group is empty.
        return page("instanceManager&stage=install&iid=" + id + "&fri_name" + id + "=" + name + "&fri_port" + id + "=8190"
                + "&fri_address" + id + "=127.0.0.1&fri_listen_all" + id + "=true&j2ee_active" + id + "=true&restart" + id + "=Manual"
                + "&installation" + id + "=Manual&effectOnServer" + id + "=None&fri_password" + id + "=pw&fri_cloud_group" + id + "=");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> page(String command) throws Exception {
        // The cast assumes the answer is a JSON object. An array answer, such as the one toc
        // gives, would throw ClassCastException.
        return (Map<String, Object>) SerializeJson.deSerialize(host.page(command));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> response(Map<String, Object> page) {
        // Fails with the page printed if the page has no "response" entry.
        assertNotNull(page.get("response"), String.valueOf(page));
        return (Map<String, Object>) page.get("response");
    }

    private List<String> notificationTitles() {
        List<String> titles = new ArrayList<>();
        for (INotification notification : host.notifications().getManagerInstance().getNotifications()) {
            titles.add(notification.getTitle());
        }
        return titles;
    }

    private static Object firstEventArg(Map<String, Object> button) {
        // The first element of eventArgs is the command the button sends.
        return ((List<?>) button.get("eventArgs")).get(0);
    }

    private static List<String> cellTexts(Map<String, Object> row) {
        List<String> texts = new ArrayList<>();
        // Each cell is a map whose "text" entry is collected. A cell without text gives null.
        for (Object cell : (List<?>) row.get("cells")) {
            texts.add((String) ((Map<?, ?>) cell).get("text"));
        }
        return texts;
    }

    /** Every object in the JSON tree whose key has the value. */
    private static List<Map<String, Object>> find(Object node, String key, Object value) {
        // The search is depth-first and adds a parent before its children. value must not be null,
        // because equals is called on it.
        List<Map<String, Object>> found = new ArrayList<>();
        collect(node, key, value, found);
        return found;
    }

    @SuppressWarnings("unchecked")
    private static void collect(Object node, String key, Object value, List<Map<String, Object>> found) {
        if (node instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) node;
            // Calling equals on the wanted value also copes with maps that lack the key, since
            // map.get then gives null.
            if (value.equals(map.get(key))) {
                found.add(map);
            }
            // Children of a matched map are searched too, so nested matches are collected as well.
            map.values().forEach(child -> collect(child, key, value, found));
        } else if (node instanceof List) {
            ((List<?>) node).forEach(child -> collect(child, key, value, found));
        }
    }

    private static <T> T only(List<T> list) {
        // On failure, the message lists what was found.
        assertEquals(1, list.size(), String.valueOf(list));
        return list.get(0);
    }

    private static String enc(String value) {
        // Uses form encoding, so "/tmp/a b" becomes "%2Ftmp%2Fa+b".
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
