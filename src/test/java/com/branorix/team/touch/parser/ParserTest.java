/*
 * Feeds raw strings to the JSON parsing code with no server involved. The tests check how nulls,
 * non-JSON error bodies and extra keys are handled, and whether parsed contacts can be stored
 * through ContactDao.
 */
package com.branorix.team.touch.parser;

import static org.junit.Assert.assertEquals;

import com.branorix.team.touch.AppTest;
import com.branorix.team.touch.application.TeamTouchApplication;
import com.branorix.team.touch.server.communication.RequestGetToken;
import com.branorix.team.touch.server.communication.RequestResponse;
import com.branorix.team.touch.server.communication.model.GetContactsResponseWrapper;
import com.branorix.team.touch.shared.managers.database.contact.Contact;
import com.branorix.team.touch.shared.managers.database.contact.ContactDao;

import org.junit.Test;

public class ParserTest extends AppTest {

    @Test
    public void nullTextFromTheServerIsReadAsEmptySoContactsCanBeStored() throws Exception {
        // lname, phone, position and image URLs arrive as JSON null. The test expects them read as
        // "" (surname is checked), and insertAllFromServer must then store the contact so it can
        // be read back by id.
        GetContactsResponseWrapper response = new Parser().getResponseAllContacts("{\"last_updated\":\"7\",\"contacts\":[{\"id\":3,"
                + "\"email\":\"a@b.cd\",\"fname\":\"Ann\",\"lname\":null,\"phone\":null,\"position\":null,"
                + "\"image_big\":null,\"image_medium\":null,\"image_small\":null,\"organization_id\":9,\"deleted\":false}]}");

        Contact contact = response.getContacts().get(0);
        assertEquals("", contact.getSurname());
        assertEquals("7", response.getLastUpadted());
        ContactDao dao = new ContactDao(TeamTouchApplication.getContext());
        dao.insertAllFromServer(response.getContacts());
        assertEquals("Ann", dao.getById(3).getName());
    }

    @Test
    public void anErrorBodyThatIsNotJsonBecomesTheGenericMessageWithItsStatus() {
        // A 502 status with an HTML body cannot be parsed as JSON. The token parser is expected to
        // return an ApiError that keeps 502 and carries the generic message.
        RequestResponse response = new RequestResponse();
        response.setStatusCode(502);
        response.setJsonResult("<html>Bad gateway</html>");

        ApiError error = (ApiError) RequestGetToken.parser.parse(response);

        assertEquals(502, error.getStatusCode());
        assertEquals("Oops! Something went wrong :(", error.getMessage());
    }

    @Test
    public void otherKeysBesideTheContactsAreSkipped() throws Exception {
        // An unknown "count" object comes before "contacts" and "last_updated" comes after it.
        // Both contacts and last_updated must still be read, so key order does not matter.
        GetContactsResponseWrapper response = new Parser().getResponseAllContacts(
                "{\"count\":{\"all\":1},\"contacts\":[{\"id\":3,\"fname\":\"Ann\"}],\"last_updated\":\"7\"}");

        assertEquals("Ann", response.getContacts().get(0).getName());
        assertEquals("7", response.getLastUpadted());
    }
}
