package com.branorix.team.touch;

import com.branorix.team.touch.application.AuthenticationController;
import com.branorix.team.touch.application.TeamTouchApplication;
import com.branorix.team.touch.authorization.screens.AuthorizationController;
import com.branorix.team.touch.preferences.Preferences;
import com.branorix.team.touch.server.communication.TeamServerTest;
import com.branorix.team.touch.server.communication.contact.RequestAddContact;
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
     * A new owner each time, since the server is shared by all tests.
     */
    @SuppressWarnings("unchecked")
    public static TeamSession signIn(String teamName) throws Exception {
        String email = "owner" + (++owners) + "@example.com";
        TeamServerTest.signIn(email);
        Organization team = TeamServerTest.createTeam(teamName);
        Preferences.setEmail(email);
        AuthorizationController.getInstance().setAuthorized(true);
        OrganizationDao dao = new OrganizationDao(TeamTouchApplication.getContext());
        for (Organization organization : (List<Organization>) TeamServerTest.send(new RequestGetOrganizations(),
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
        Contact contact = TeamServerTest.member(team, name.toLowerCase() + "@example.com");
        contact.setName(name);
        contact.setSurname(surname);
        contact.setPhoneNumber(phone);
        contact.setId((Long) TeamServerTest.send(new RequestAddContact(contact), RequestAddContact.parser));
        return contact;
    }
}
