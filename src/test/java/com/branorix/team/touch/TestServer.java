package com.branorix.team.touch;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import teamserver.TeamServer;

/**
 * One stand-in team server for the whole test run, on a free port; the app's server_url and
 * gravatar_url settings point at it.
 */
public final class TestServer {

    private static TeamServer server;

    private static File links;

    public static File gravatarFolder;

    private TestServer() {
    }

    /**
     * The tests' server: its tokens carry a system-information message with a link.
     */
    public static TeamServer start() {
        return start("Version 2 is out", "https://example.com/release-notes");
    }

    public static synchronized TeamServer start(String systemInfoText, String systemInfoUrl) {
        if (server == null) {
            try {
                File folder = Files.createTempDirectory("team-server").toFile();
                links = new File(folder, "links.txt");
                gravatarFolder = new File(folder, "gravatar");
                gravatarFolder.mkdirs();
                server = new TeamServer(0, links, gravatarFolder, systemInfoText, systemInfoUrl);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("server_url", server.getUrl());
            System.setProperty("gravatar_url", server.getUrl() + "/avatar/");
        }
        return server;
    }

    /**
     * The last link that the server "e-mailed" to the address.
     */
    public static String lastLink(String email) throws IOException {
        List<String> lines = Files.readAllLines(links.toPath());
        for (int i = lines.size() - 1; i >= 0; i--) {
            if (lines.get(i).startsWith(email + " ")) {
                return lines.get(i).substring(email.length() + 1);
            }
        }
        throw new AssertionError("No link was sent to " + email);
    }

    /**
     * Runs the main looper until the condition holds (background tasks post their results to it).
     */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
