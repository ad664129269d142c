package com.branorix.team.touch;

import com.branorix.team.touch.application.AuthenticationController;
import com.branorix.team.touch.application.TeamTouchApplication;
import com.branorix.team.touch.authorization.screens.AuthorizationController;
import com.branorix.team.touch.preferences.Preferences;
import com.branorix.team.touch.background.tasks.RestFragmentTest;
import com.branorix.team.touch.parser.AbstractParser;
import com.branorix.team.touch.server.communication.Request;
import com.branorix.team.touch.server.communication.RequestGetToken;
import com.branorix.team.touch.server.communication.contact.RequestAddContact;
import com.branorix.team.touch.server.communication.model.AuthenticationData;
import com.branorix.team.touch.server.communication.organization.AddOrganizationResponseWrapper;
import com.branorix.team.touch.server.communication.organization.RequestAddOrganization;
import com.branorix.team.touch.server.communication.organization.RequestGetOrganizations;
import com.branorix.team.touch.shared.managers.database.contact.Contact;
import com.branorix.team.touch.shared.managers.database.organization.Organization;
import com.branorix.team.touch.shared.managers.database.organization.OrganizationDao;

import java.util.List;

/**
 * A signed-in owner of a team on the stand-in server, with the app holding what sign-up leaves:
 * the credentials, the e-mail, the teams in its database and the last team chosen.
 */
public final class TeamSession {

    public final String email;

    public final Organization team;

    private TeamSession(String email, Organization team) {
        this.email = email;
        this.team = team;
    }

    private static int owners;

    /**
     * Sends a request of the app's and reads the reply with the app's own parser.
     */
    public static Object send(Request request, AbstractParser parser) throws Exception {
        return parser.parse(request.execute());
    }

    /**
     * Signs up on the server and takes a token, without the app's sign-up screens.
     */
    public static void signInOnServer(String email) throws Exception {
        RestFragmentTest.signUp(email);
        AuthenticationController.getInstance().update((AuthenticationData) send(new RequestGetToken(), RequestGetToken.parser));
    }

    public static Organization createTeam(String name) throws Exception {
        Organization organization = new Organization();
        organization.setName(name);
        organization.setMainColor("FF0000");
        organization.setSecondColor("0000FF");
        AddOrganizationResponseWrapper added = (AddOrganizationResponseWrapper) send(new RequestAddOrganization(organization),
                RequestAddOrganization.parser);
        organization.setId(added.getId());
        return organization;
    }

    public static Contact member(Organization organization, String email) {
        Contact contact = new Contact();
        contact.setEmail(email);
        contact.setName("Ann");
        contact.setSurname("Lee");
        contact.setPhoneNumber("123");
        contact.setPosition("Cook");
        contact.setOrganizationId(organization.getId());
        return contact;
    }

    /**
     * A new owner each time, since the server is shared by all tests.
     */
    @SuppressWarnings("unchecked")
    public static TeamSession signIn(String teamName) throws Exception {
        String email = "owner" + (++owners) + "@example.com";
        signInOnServer(email);
        Organization team = createTeam(teamName);
        Preferences.setEmail(email);
        AuthorizationController.getInstance().setAuthorized(true);
        OrganizationDao dao = new OrganizationDao(TeamTouchApplication.getContext());
        for (Organization organization : (List<Organization>) send(new RequestGetOrganizations(),
                RequestGetOrganizations.parser)) {
            dao.insert(organization);
        }
        Preferences.setLastOrganizationId(team.getId());
        // as after confirming: the app fetches its own token with the stored credentials
        AuthenticationController.getInstance().setNotAuthenticated();
        return new TeamSession(email, dao.getById(team.getId()));
    }

    /**
     * Adds a member on the server, as another device would.
     */
    public Contact addMember(String name, String surname, String phone) throws Exception {
        Contact contact = member(team, name.toLowerCase() + "@example.com");
        contact.setName(name);
        contact.setSurname(surname);
        contact.setPhoneNumber(phone);
        contact.setId((Long) send(new RequestAddContact(contact), RequestAddContact.parser));
        return contact;
    }
}
