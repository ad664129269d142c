/*
 * Tests RestFragment's request paths: a parsed reply, an error reply, a token fetched before an
 * authenticated call, a rejected token, an unreachable host and a logo that does not decode. run
 * registers a Result under a key, starts the request through the fragment with that same key, and
 * polls until one of the callbacks has filled in its value. The static helpers signUp,
 * awaitRequestsDone and dropSavedResults are also used by the screen tests to set up credentials
 * and to wait for or reset the fragment's shared state.
 */
package com.branorix.team.touch.background.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.branorix.team.touch.AppTest;
import com.branorix.team.touch.TestServer;
import com.branorix.team.touch.application.AuthenticationController;
import com.branorix.team.touch.application.BaseActivity;
import com.branorix.team.touch.parser.ApiError;
import com.branorix.team.touch.preferences.Preferences;
import com.branorix.team.touch.server.communication.Request;
import com.branorix.team.touch.server.communication.RequestConfirm;
import com.branorix.team.touch.server.communication.RequestRegister;
import com.branorix.team.touch.server.communication.model.ConfirmData;
import com.branorix.team.touch.server.communication.model.RegisterData;
import com.branorix.team.touch.server.communication.utils.ServerCommunicationException;
import com.branorix.team.touch.shared.managers.database.organization.Organization;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

public class RestFragmentTest extends AppTest {

    /**
     * Keeps whatever the task delivers: the parsed reply, an ApiError or the exception.
     */
    public static class Result<T> implements RestFragment.TaskCallbacks<T> {
        /**
         * volatile so that a value set by a callback on another thread is seen by the test's
         * polling loop.
         */
        public volatile Object value;

        @Override
        public void onPostExecute(T result, Request request) {
            value = result;
        }

        @Override
        public void onError(ApiError error) {
            value = error;
        }

        @Override
        public void onServerCommunicationError(ServerCommunicationException exception) {
            value = exception;
        }
    }

    private RestFragment fragment;

    @Before
    public void setUp() {
        // The fragment is taken from a fully set-up BaseActivity, as screens obtain it.
        fragment = Robolectric.buildActivity(BaseActivity.class).setup().get().getTaskFragment();
    }

    private Object run(String key, Runnable request) {
        Result<Object> result = new Result<Object>();
        // Registered before the request starts, so a fast reply cannot arrive with no callback in
        // place; the key must match the one passed to the fragment method.
        fragment.registerCallback(key, result);
        request.run();
        TestServer.await(() -> result.value != null);
        return result.value;
    }

    /**
     * Registers and confirms the e-mail on the server, keeping the client's credentials as the
     * sign-up screens do.
     */
    public static void signUp(String email) throws Exception {
        // Calls the server directly with execute, not through the fragment, so sign-up finishes
        // synchronously.
        RegisterData registered = (RegisterData) RequestRegister.parser.parse(new RequestRegister(email, "Phone").execute());
        String token = Uri.parse(TestServer.lastLink(email)).getQueryParameter("token");
        // The token comes from the link e-mailed to the address; confirming it yields the client
        // id and secret.
        ConfirmData confirmed = (ConfirmData) RequestConfirm.parser.parse(
                new RequestConfirm(token, registered.getClientId()).execute());
        // Only the credentials are kept and no access token is fetched, so the device is not yet
        // authenticated after this, as the token test checks first.
        AuthenticationController.getInstance().setClientId(confirmed.getClientId());
        AuthenticationController.getInstance().setClientSecret(confirmed.getClientSecret());
    }

    /**
     * Waits until no request is running, as a person waits for the spinner.
     */
    public static void awaitRequestsDone() {
        TestServer.await(() -> {
            // RestFragment.tasks is read under RestFragment.LOCK, the same lock the fragment uses,
            // so the check sees a consistent set.
            synchronized (RestFragment.LOCK) {
                return RestFragment.tasks.isEmpty();
            }
        });
    }

    /**
     * Drops the results kept for later: they are static, and would otherwise reach the next test's
     * screens.
     */
    public static void dropSavedResults() {
        // Cleared between tests because the map is static and its entries would otherwise be
        // delivered to the next test's screens.
        RestFragment.savedResults.clear();
    }

    @Test
    public void aJsonReplyReachesItsParser() {
        Object result = run("register", () -> fragment.authorize("register", "jane@example.com", "Jane's phone"));
        assertTrue(((RegisterData) result).getClientId().length() > 0);
    }

    @Test
    public void anErrorReplyBecomesAnApiErrorWithItsStatus() {
        // An address without an @ is answered with 400 and the server's message, delivered through
        // onError as an ApiError.
        ApiError error = (ApiError) run("register", () -> fragment.authorize("register", "jane", "Jane's phone"));
        assertEquals(400, error.getStatusCode());
        assertEquals("Invalid e-mail address", error.getMessage());
    }

    @Test
    public void anAuthenticatedRequestFetchesATokenWithTheStoredCredentialsFirst() throws Exception {
        signUp("jim@example.com");
        assertFalse(AuthenticationController.getInstance().isAuthenticated());

        // The stored credentials are exchanged for a Bearer token before the organizations are
        // fetched.
        Object result = run("organizations", () -> fragment.fetchAllOrganizations("organizations"));

        assertTrue(result instanceof List);
        assertTrue(AuthenticationController.getInstance().isAuthenticated());
        assertEquals("Bearer", AuthenticationController.getInstance().getTokenType());
    }

    @Test
    public void aRejectedTokenIsDropped() throws Exception {
        signUp("joe@example.com");
        AuthenticationController.getInstance().setTokenType("Bearer");
        AuthenticationController.getInstance().setToken("stale");
        // The expiry is set one minute ahead, so the client sends the stale token as it is instead
        // of renewing it first.
        Preferences.setTokenExpirationTimestamp(System.currentTimeMillis() + 60000);

        ApiError error = (ApiError) run("organizations", () -> fragment.fetchAllOrganizations("organizations"));

        assertEquals(401, error.getStatusCode());
        // After the 401 the token is dropped and the device no longer counts as authenticated.
        assertFalse(AuthenticationController.getInstance().isAuthenticated());
    }

    @Test
    public void anUnreachableServerIsACommunicationError() throws Exception {
        int port;
        // Binding port 0 and closing the socket leaves a free port on which nothing listens, so
        // the fetch fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Organization organization = new Organization();
        organization.setLogoUrl("http://127.0.0.1:" + port + "/logo.png");

        Object result = run("logo", () -> fragment.fetchImage("logo", organization));

        assertTrue(result instanceof ServerCommunicationException);
    }

    @Test
    public void aLogoThatIsNotAnImageIsLeftUnsaved() throws Exception {
        // As on a device, data that is no image decodes to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // Any 32 hexadecimal characters serve as the file name that the logo URL points to.
        String hash = "0123456789abcdef0123456789abcdef";
        Files.write(new File(TestServer.gravatarFolder, hash + ".png").toPath(), "not an image".getBytes());
        Organization organization = new Organization();
        organization.setLogoUrl(System.getProperty("gravatar_url") + hash);

        // No callback is registered for this key, so the test waits for the task set to empty
        // instead of polling a Result.
        fragment.fetchImage("logo", organization);
        awaitRequestsDone();

        assertNull(organization.getLogoPath());
    }
}
