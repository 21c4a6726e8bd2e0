/*
 * Checks the parental rules: passcode validation messages, and which channels and title ratings a
 * loaded restriction blocks. Titles are checked through FolderAsset and channels through Channel,
 * both built from small JSON items.
 */
package com.galdemex.sherbet.ui.settings.parental;

import static org.junit.Assert.assertEquals;

import com.galdemex.sherbet.data.*;
import com.galdemex.sherbet.data.ParentalControls.Status;
import com.galdemex.sherbet.data.folder.FolderAsset;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The parental rules: the passcode checks and which channels and ratings are blocked. */
@RunWith(RobolectricTestRunner.class)
public class ParentalRulesTest {
    @Test
    public void passcodeMustBeFourDigitsAndTheDigitCheckComesFirst() {
        SettingsParentalControlsBasePanel panel = new SettingsParentalControlsBasePanel(RuntimeEnvironment.getApplication());
        String four = "Passcode should be 4 digits", digits = "Passcode should be digits only";
        // Non-ASCII decimal digits pass; "12a" is three characters yet gets the digits message,
        // which shows that the digit check runs before the length check.
        String[][] cases = {{"0042", null}, {"\u0661\u0662\u0663\u0664", null}, {"", four}, {"12345", four}, {"12a", digits}, {"12 4", digits}};
        for (String[] c : cases) assertEquals(c[0], c[1], panel.checkPinkCode(c[0]));
    }

    /** Channel metadata {prg_svc_id:..}, or a title's {franchise_type:.., ratings:[..]}. */
    private static int verify(ParentalControls pc, String metadata) throws Exception {
        JSONObject item = new JSONObject("{external_id:'a', metadata:" + metadata + "}");
        return pc.verify(metadata.contains("ratings") ? new FolderAsset(item) : new Channel(item));
    }

    @Test
    public void channelsAndRatingsFromTheRestrictionOnAreBlocked() throws Exception {
        new SherbetData(RuntimeEnvironment.getApplication()); // channels read it
        ParentalControls pc = new ParentalControls();
        // restrictions before ratings: the names resolve once both are in
        pc.loadRestrictions(new JSONObject("{blocked_channels:[5001,5001], movies_restriction:'PG-13', shows_restriction:'TV-14', unrated_movies_restriction:true}"));
        pc.loadRatings(new JSONObject("{movie_ratings:['G','PG','PG-13','R'], tv_ratings:['TV-Y','TV-G','TV-14','TV-MA']}"));
        String movie = "{franchise_type:'movie', ratings:", show = "{franchise_type:'show', ratings:";
        assertEquals(Status.BlockedChannel, verify(pc, "{prg_svc_id:5001}"));
        assertEquals(Status.OK, verify(pc, "{prg_svc_id:5002}"));
        assertEquals(Status.OK, verify(pc, movie + "['mpaa_PG']}"));
        // With a PG-13 limit, PG passes while PG-13 and R are blocked; the us_mpaa_ prefix is read
        // like mpaa_.
        assertEquals(Status.BlockedMovieRating, verify(pc, movie + "['mpaa_PG-13']}"));
        assertEquals(Status.BlockedMovieRating, verify(pc, movie + "['us_mpaa_R']}"));
        // With unrated movies restricted, a rating missing from the movie list counts as unrated.
        assertEquals(Status.BlockedMovieUnrated, verify(pc, movie + "['mpaa_X']}")); // not in the list
        // A TV rating on a movie is judged against the TV limit.
        assertEquals(Status.BlockedTVRating, verify(pc, movie + "['upr_TV-MA']}"));
        assertEquals(Status.BlockedTVRating, verify(pc, show + "['upr_TV-14']}"));
        // On a show only the TV rating counts, and a show with no ratings passes until unrated TV
        // is restricted.
        assertEquals(Status.OK, verify(pc, show + "['upr_TV-G','mpaa_R']}"));
        assertEquals(Status.OK, verify(pc, show + "[]}"));
        pc.tv_restriction_unrated(true);
        assertEquals(Status.BlockedTVUnrated, verify(pc, show + "['mpaa_R']}"));
        pc.toggleBlockedChannel(5001); // a doubled id stays blocked after one toggle
        assertEquals(Status.BlockedChannel, verify(pc, "{prg_svc_id:5001}"));
        // The second toggle removes the other copy, so 5001 passes below.
        pc.toggleBlockedChannel(5001);
        pc.movie_restriction_index(pc.movie_ratings().size()); // past the end: no limit
        assertEquals(Status.OK, verify(pc, "{prg_svc_id:5001}"));
        assertEquals(Status.OK, verify(pc, movie + "['mpaa_R']}"));
    }
}
