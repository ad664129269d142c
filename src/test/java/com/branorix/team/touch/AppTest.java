package com.branorix.team.touch;

import com.branorix.team.touch.application.TeamTouchApplication;
import com.branorix.team.touch.background.tasks.RestFragmentTest;
import com.branorix.team.touch.shared.managers.database.DatabaseConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test gets a new app on Robolectric, the shared stand-in server, and a database of its own
 * (the app keeps one open connection, which is closed after each test so that the next opens the
 * next test's file). Requests still running are awaited first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void startServer() {
        TestServer.start();
    }

    @After
    public void closeDatabase() {
        RestFragmentTest.awaitRequestsDone();
        RestFragmentTest.dropSavedResults();
        DatabaseConnection.getDatabaseConnection(TeamTouchApplication.getContext()).closeConnection();
    }
}
