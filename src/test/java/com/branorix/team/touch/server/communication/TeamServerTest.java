package com.branorix.team.touch.server.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.branorix.team.touch.AppTest;
import com.branorix.team.touch.TestServer;
import com.branorix.team.touch.application.AuthenticationController;
import com.branorix.team.touch.background.tasks.RestFragmentTest;
import com.branorix.team.touch.intelligentprgressbar.ProgressbarAction;
import com.branorix.team.touch.parser.ApiError;
import com.branorix.team.touch.server.communication.contact.RequestAddContact;
import com.branorix.team.touch.server.communication.contact.RequestAddContactImage;
import com.branorix.team.touch.server.communication.contact.RequestDeleteContact;
import com.branorix.team.touch.server.communication.contact.RequestEditContact;
import com.branorix.team.touch.server.communication.contact.RequestGetContacts;
import com.branorix.team.touch.server.communication.contact.RequestGravatar;
import com.branorix.team.touch.server.communication.contact.RequestInviteContact;
import com.branorix.team.touch.server.communication.model.AuthenticationData;
import com.branorix.team.touch.server.communication.model.ConfirmData;
import com.branorix.team.touch.server.communication.model.GetContactsResponseWrapper;
import com.branorix.team.touch.server.communication.model.InviteContactData;
import com.branorix.team.touch.server.communication.model.RegisterData;
import com.branorix.team.touch.server.communication.organization.AddOrganizationResponseWrapper;
import com.branorix.team.touch.server.communication.organization.RequestAddOrganization;
import com.branorix.team.touch.server.communication.organization.RequestAddOrganizationLogo;
import com.branorix.team.touch.server.communication.organization.RequestEditOrganization;
import com.branorix.team.touch.server.communication.organization.RequestGetOrganizations;
import com.branorix.team.touch.shared.managers.database.contact.Contact;
import com.branorix.team.touch.shared.managers.database.contact.ContactImage;
import com.branorix.team.touch.shared.managers.database.organization.Organization;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The app's requests against the stand-in server, each reply read by the app's own parser.
 */
public class TeamServerTest extends AppTest {

    public static Object send(Request request, com.branorix.team.touch.parser.AbstractParser parser) throws Exception {
        return parser.parse(request.execute());
    }

    public static void signIn(String email) throws Exception {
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

    @SuppressWarnings("unchecked")
    @Test
    public void teamsAndTheirContactsAreKeptAndOnlyChangesAreSentAgain() throws Exception {
        signIn("owner@example.com");
        Organization team = createTeam("Kitchen");
        team.setName("Galley");
        assertEquals("ok", send(new RequestEditOrganization(team), RequestEditOrganization.parser));
        List<Organization> teams = (List<Organization>) send(new RequestGetOrganizations(), RequestGetOrganizations.parser);
        assertEquals("Galley", teams.get(0).getName());
        assertEquals(Color.RED, teams.get(0).getColorOne());

        Contact ann = member(team, "ann@example.com");
        ann.setId((Long) send(new RequestAddContact(ann), RequestAddContact.parser));
        Contact bob = member(team, "bob@example.com");
        bob.setId((Long) send(new RequestAddContact(bob), RequestAddContact.parser));
        GetContactsResponseWrapper all = (GetContactsResponseWrapper) send(new RequestGetContacts(team), RequestGetContacts.parser);
        assertEquals(3, all.getContacts().size());
        assertEquals("", all.getContacts().get(0).getName());

        team.setLastUpdated(all.getLastUpadted());
        ann.setPosition("Chef");
        send(new RequestEditContact(ann), RequestEditContact.parser);
        send(new RequestDeleteContact(bob.getId()), RequestDeleteContact.parser);
        GetContactsResponseWrapper changes = (GetContactsResponseWrapper) send(new RequestGetContacts(team),
                RequestGetContacts.parser);
        assertEquals(2, changes.getContacts().size());
        assertEquals("Chef", changes.getContacts().get(0).getPosition());
        assertTrue(changes.getContacts().get(1).isDeleted());
    }

    @Test
    public void uploadedImagesAreServedBack() throws Exception {
        signIn("painter@example.com");
        Organization team = createTeam("Studio");
        Bitmap image = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.GREEN);

        team.setLogoUrl((String) send(new RequestAddOrganizationLogo(team, image, new ProgressbarAction(true),
                new ProgressbarAction(true)), RequestAddOrganizationLogo.parser));
        Bitmap logo = (Bitmap) send(new RequestGetImage(team), RequestGetImage.parser);
        assertEquals(40, logo.getWidth());

        Contact ann = member(team, "ann@example.com");
        ann.setId((Long) send(new RequestAddContact(ann), RequestAddContact.parser));
        ann.updateUrls((ContactImage) send(new RequestAddContactImage(ann, image, new ProgressbarAction(true),
                new ProgressbarAction(true)), RequestAddContactImage.parser));
        Bitmap small = (Bitmap) send(new RequestGetImage(ann, RequestGetImage.ImageType.IMAGE_SMALL), RequestGetImage.parser);
        assertTrue(Color.green(small.getPixel(0, 0)) > 240 && Color.red(small.getPixel(0, 0)) < 16);
    }

    @Test
    public void invitationsAreSentOnceUnlessRepeatedAndTheirLinkJoinsTheTeam() throws Exception {
        signIn("boss@example.com");
        Organization team = createTeam("Band");
        Contact guest = member(team, "guest@example.com");

        InviteContactData invited = (InviteContactData) send(new RequestInviteContact(guest, team, false), RequestInviteContact.parser);
        assertFalse(invited.isAlreadyInvited());
        assertTrue(((InviteContactData) send(new RequestInviteContact(guest, team, false), RequestInviteContact.parser))
                .isAlreadyInvited());
        assertFalse(((InviteContactData) send(new RequestInviteContact(guest, team, true), RequestInviteContact.parser))
                .isAlreadyInvited());

        String token = Uri.parse(TestServer.lastLink("guest@example.com")).getQueryParameter("token");
        ConfirmData joined = (ConfirmData) send(new RequestConfirmInvitation(token), RequestConfirmInvitation.parser);
        assertEquals("guest@example.com", joined.getEmail());
        assertEquals(team.getId(), joined.getOrganizationId());
    }

    @Test
    public void aRegistrationLinkConfirmsOnlyTheDeviceThatRegistered() throws Exception {
        send(new RequestRegister("twice@example.com", "Phone"), RequestRegister.parser);
        String token = Uri.parse(TestServer.lastLink("twice@example.com")).getQueryParameter("token");
        RegisterData other = (RegisterData) send(new RequestRegister("twice@example.com", "Tablet"), RequestRegister.parser);

        ApiError error = (ApiError) send(new RequestConfirm(token, other.getClientId()), RequestConfirm.parser);

        assertEquals(409, error.getStatusCode());
    }

    @Test
    public void gravatarAnswersTheImageKeptForTheEmailsHash() throws Exception {
        Contact known = new Contact();
        known.setEmail("known@example.com");
        Contact unknown = new Contact();
        unknown.setEmail("unknown@example.com");
        RequestGravatar request = new RequestGravatar(known, RequestGetImage.ImageType.IMAGE_SMALL);
        Bitmap avatar = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(TestServer.gravatarFolder, request.md5("known@example.com") + ".png"))) {
            avatar.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        assertTrue(send(request, RequestGravatar.parser) instanceof Bitmap);
        assertNull(send(new RequestGravatar(unknown, RequestGetImage.ImageType.IMAGE_SMALL), RequestGravatar.parser));
    }
}
