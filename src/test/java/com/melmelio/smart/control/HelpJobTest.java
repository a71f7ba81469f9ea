/*
 * Runs the help desk opened from the drawer against a local server. The desk's articles come from
 * a JSON file in that server's folder, and the requests sent to support are appended to its
 * help.log. The first test compares the dialog's titles and one article body with that file. It
 * then sends a request, refused at first for an empty message, and finds exactly one log entry
 * carrying this user's details. The second test opens the cameras page and asks its fragment for
 * help directly. Each test signs in on its own through LocalHome.setUp, and the @After hook
 * removes the account.
 */
package com.melmelio.smart.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;

import com.melmelio.smart.control.camera.ui.CamerasFragment;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Help and support: the help desk from the drawer, its articles and a request to support, which
 * the local server's help desk keeps in its help.log; and a page's own help.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpJobTest {

    /**
     * A relative path, so it resolves against the working directory the tests run from.
     */
    private static final File DESK = new File("stubs/parse-server");

    @After
    public void tearDown() {
        // There is no @Before here; each test makes its own signed-in account through
        // LocalHome.setUp.
        LocalHome.tearDown();
    }

    /** Waits for a dialog other than the one shown before. */
    private static AlertDialog nextDialog(AlertDialog before) {
        // A dialog only counts if it is a different object from before and is showing. Passing
        // null on the first call accepts any dialog that is showing.
        MiscJobs.idleUntil("the help desk's dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The requests to support that the help desk kept from this address. */
    private static List<JSONObject> requests(String email) throws Exception {
        List<JSONObject> kept = new ArrayList<>();
        File log = new File(DESK, "help.log");
        // A missing log means no requests. Each line is one JSON object, and lines sent from other
        // addresses are skipped. LocalHome.account gives each test a unique email, so entries left
        // from earlier runs never match.
        for (String line : log.exists() ? Files.readAllLines(log.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>()) {
            if (email.equals(new JSONObject(line).optString("email"))) {
                kept.add(new JSONObject(line));
            }
        }
        return kept;
    }

    @Test
    public void helpDeskFromTheDrawer_articlesAndARequestToSupport() throws Exception {
        SmartControlActivity home = Robolectric.buildActivity(SmartControlActivity.class, LocalHome.setUp()).setup().get();
        // The signed-in user's fields are what the kept request is compared against.
        ParseUser user = ParseUser.getCurrentUser();

        // The desk's articles, by title; a tap shows one.
        home.findViewById(R.id.drawer_help).performClick();
        AlertDialog help = nextDialog(null);
        // The expected titles and bodies come from the same file the desk serves, so the test
        // follows whatever articles it holds.
        JSONArray articles = new JSONArray(new String(Files.readAllBytes(new File(DESK, "help/articles.json").toPath()), StandardCharsets.UTF_8));
        ListAdapter titles = help.getListView().getAdapter();
        assertEquals(articles.length(), titles.getCount());
        for (int i = 0; i < articles.length(); i++) {
            assertEquals(articles.getJSONObject(i).getString("title"), titles.getItem(i).toString());
        }
        // Item 1 is the second article, so its body is what the next dialog has to show.
        Shadows.shadowOf(help).clickOnItem(1);
        AlertDialog article = nextDialog(help);
        assertEquals(articles.getJSONObject(1).getString("body"), Shadows.shadowOf(article).getMessage().toString());
        article.dismiss();

        // A request to support: refused without a message, then sent with the user's details.
        home.findViewById(R.id.drawer_help).performClick();
        // Passing the article dialog as the old one makes the wait skip it and take the help
        // dialog that opens again.
        help = nextDialog(article);
        // The positive button of the help dialog opens the request form.
        help.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog request = nextDialog(help);
        EditText subject = request.findViewById(android.R.id.text1);
        EditText message = request.findViewById(android.R.id.text2);
        subject.setText("The plug");
        request.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With only a subject, the send is refused: the message field gets an error and the form
        // stays open.
        assertNotNull(message.getError());
        assertTrue(request.isShowing());
        message.setText("It does not switch on.");
        request.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The form closes only once sending is done, so the log is read after that.
        MiscJobs.idleUntil("the request sent", () -> !request.isShowing());
        List<JSONObject> requests = requests(user.getEmail());
        // Exactly one entry means the refused attempt was not logged.
        assertEquals(1, requests.size());
        JSONObject kept = requests.get(0);
        assertEquals(user.getEmail(), kept.getString("email"));
        assertEquals(user.getObjectId(), kept.getString("userId"));
        assertEquals(user.getString("firstName"), kept.getString("firstName"));
        assertEquals(user.getString("lastName"), kept.getString("lastName"));
        assertEquals("The plug", kept.getString("subject"));
        assertEquals("It does not switch on.", kept.getString("message"));
    }

    @Test
    public void helpOfAPage() {
        LocalHome.setUp();
        // The fragment extra opens the home on the cameras page directly.
        Intent cameras = new Intent(LocalHome.app(), SmartControlActivity.class)
                .putExtra("fragment", CamerasFragment.class.getName());
        SmartControlActivity home = Robolectric.buildActivity(SmartControlActivity.class, cameras).setup().get();

        // The cameras page's help explains its devices.
        Fragment page = home.getSupportFragmentManager().findFragmentById(R.id.container);
        // The fragment's own handler is called with a RoboMenuItem, with no menu involved; it
        // returns true when it handles help.
        assertTrue(page.onOptionsItemSelected(new RoboMenuItem(R.id.help)));
        android.app.Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        assertNotNull(help.findViewById(android.R.id.content));
    }
}
