/*
 * Opens DetailActivity1 and its two subclasses in Robolectric with the extras a list would send,
 * then checks the filled views and the lines the local chat server prints for each request and
 * socket event. Each test starts the server (which clears its earlier lines), signs Anna in with
 * her profile in the preferences, and builds the screen through open(); awaitLine and waitFor then
 * poll until the looked-for text or line appears.
 */
package com.bravevik.activities;

import static com.bravevik.TestSupport.PICTURE;
import static com.bravevik.TestSupport.awaitLine;
import static com.bravevik.TestSupport.awaitMessage;
import static com.bravevik.TestSupport.person;
import static com.bravevik.TestSupport.signIn;
import static com.bravevik.TestSupport.startStandIn;
import static com.bravevik.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.bravevik.R;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {
    private JSONObject me;
    /** The last screen opened, for its lifecycle. */
    private static ActivityController<? extends Activity> opened;

    @Before
    public void setUp() throws Exception {
        startStandIn();
        // Anna is stored with a known location, Oslo, because the location test below replaces it
        // with "" or "Loading...".
        me = person("anna", "Anna", 29).put("location", "Oslo");
        signIn(RuntimeEnvironment.getApplication(), me);
    }

    /** The Intent a list puts together for the screen, with the profile's fields under its prefix. */
    private static <T extends Activity> T open(Class<T> screen, JSONObject profile) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        String prefix = "com.bravevik." + screen.getSimpleName() + ".";
        String[][] keys = {{"name", "first_name"}, {"id", "_id"}, {"birthday", "user_birthday"}};
        for (Iterator<String> it = profile.keys(); it.hasNext(); ) {
            String key = it.next();
            // Every JSON field first goes in as a string under its own key, so gender goes in as
            // "true" and block as "[]".
            intent.putExtra(prefix + key, profile.optString(key));
        }
        // Three fields then get a second key: first_name also under name, _id under id,
        // user_birthday under birthday.
        for (String[] key : keys) {
            intent.putExtra(prefix + key[0], profile.getString(key[1]));
        }
        // Replaces the string gender put above with a boolean extra under the same key.
        intent.putExtra(prefix + "gender", profile.getBoolean("gender"));
        opened = Robolectric.buildActivity(screen, intent).setup();
        return screen.cast(opened.get());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void showsTheProfileWithDistanceFromTheServerAndBlocksAndReportsTheVisit() throws Exception {
        DetailActivity1 screen = open(DetailActivity1.class, person("ben", "Ben", 31));

        // The distance text appears only once the server's reply arrives, so the test waits for it
        // before checking the request line and the other views.
        waitFor(() -> text(screen, R.id.distance).equals("100 km away"), "distance");
        awaitLine("POST /api/user/distance?_id=ben", "authorization=token-anna", "\"_id\":\"anna\"", "\"target\":\"ben\"");
        assertEquals("Personality: 82 %", text(screen, R.id.number1));
        assertEquals("Interests: 47 %", text(screen, R.id.number2));
        assertEquals("Lifestyle: 90 %", text(screen, R.id.number3));
        assertEquals("Ben", text(screen, R.id.name));
        assertEquals("Moss and around", text(screen, R.id.location));
        assertTrue(shown(screen, R.id.distance));
        assertEquals("Ben likes long walks", text(screen, R.id.about));
        assertEquals("Engineer", text(screen, R.id.work));
        assertEquals("Climbing", text(screen, R.id.hobbies));
        assertEquals("University of Oslo", text(screen, R.id.education));
        SliderLayout slider = screen.findViewById(R.id.slider);
        assertSame(screen.findViewById(R.id.custom_indicator), slider.getPagerIndicator());
        // Five indicator dots, one per picture field, all of which person() fills.
        assertEquals(5, slider.getPagerIndicator().getChildCount());

        assertEquals("Block", text(screen, R.id.block));
        screen.findViewById(R.id.block).performClick();
        // The label flips at once on click, before the server has logged the block request checked
        // next.
        assertEquals("Unblock", text(screen, R.id.block));
        awaitLine("POST /api/user/block", "authorization=token-anna", "{\"_id\":\"anna\",\"target\":\"ben\"}");

        screen.findViewById(R.id.saveBtn_detail).performClick();
        assertTrue(screen.isFinishing());
        // Only after destroy is the visit message to Ben awaited, followed by a disconnect line
        // that the server prints after that message.
        opened.destroy();
        awaitMessage("client-visit:message", "ben", "Ben");
        awaitLine("disconnect", "after client-visit:message to ben");
    }

    @Test
    public void listsOpenTheSameScreenWithTheirOwnExtras() throws Exception {
        // Both screens stay open together, each reading only the extras under its own class-name
        // prefix.
        DetailActivity2 fromList = open(DetailActivity2.class, person("carla", "Carla", 27));
        DetailActivityFavourites fromFavourites = open(DetailActivityFavourites.class, person("ben", "Ben", 31));

        assertEquals("Carla", text(fromList, R.id.name));
        assertEquals("Engineer", text(fromList, R.id.work));
        waitFor(() -> text(fromList, R.id.distance).equals("305 km away"), "Carla's distance");
        // The 35 % expected here differs from the 82 that person() puts in Carla's extras.
        assertEquals("Personality: 35 %", text(fromList, R.id.number1));
        assertEquals("Ben", text(fromFavourites, R.id.name));
        waitFor(() -> text(fromFavourites, R.id.distance).equals("100 km away"), "Ben's distance");
    }

    @Test
    public void emptySectionsHideWithTheirIconAndHeaderAndOnePictureStandsStill() throws Exception {
        JSONObject profile = person("ben", "Ben", 31).put("about", "").put("work", "").put("hobbies", "")
                .put("education", "").put("picture1", "").put("picture2", "").put("picture3", "").put("picture4", "");
        DetailActivity2 screen = open(DetailActivity2.class, profile);

        // Each emptied section must hide its layout, icon and header: twelve views for four
        // sections.
        int[] hidden = {R.id.about_layout, R.id.about_icon, R.id.about_header, R.id.profession_layout,
                R.id.profession_icon, R.id.profession_header, R.id.interest_layout, R.id.interest_icon,
                R.id.interest_header, R.id.school_layout, R.id.school_icon, R.id.school_header};
        for (int id : hidden) {
            assertFalse(screen.getResources().getResourceEntryName(id), shown(screen, id));
        }
        SliderLayout slider = screen.findViewById(R.id.slider);
        // With four of the five pictures empty, the second indicator is used, with a single dot
        // for the one slide, which shows PICTURE.
        assertSame(screen.findViewById(R.id.custom_indicator2), slider.getPagerIndicator());
        assertEquals(1, slider.getPagerIndicator().getChildCount());
        assertEquals(PICTURE, slider.getCurrentSlider().getUrl());

        // Emptying work alone hides only the profession section; the others stay shown.
        DetailActivity1 sections = open(DetailActivity1.class, person("ben", "Ben", 31).put("work", ""));
        assertFalse(shown(sections, R.id.profession_layout));
        assertTrue(shown(sections, R.id.about_layout) && shown(sections, R.id.about_header)
                && shown(sections, R.id.interest_icon) && shown(sections, R.id.school_layout));
    }

    @Test
    public void anEmptyMainPictureGivesThePlaceholderSlide() throws Exception {
        DetailActivity1 screen = open(DetailActivity1.class, person("ben", "Ben", 31).put("picture", ""));

        SliderLayout slider = screen.findViewById(R.id.slider);
        // The empty main picture still counts as a slide: five dots, and the first slide has no
        // URL and Fit scaling.
        assertEquals(5, slider.getPagerIndicator().getChildCount());
        assertNull(slider.getCurrentSlider().getUrl());
        assertEquals(BaseSliderView.ScaleType.Fit, slider.getCurrentSlider().getScaleType());
    }

    @Test
    public void locationAndDistanceHideForLatitude50OrAnUnknownLocationOnEitherSide() throws Exception {
        // Each profile alone must hide both location and distance: latitude "50", an empty
        // location, or "Loading...".
        JSONObject[] profiles = {person("ben", "Ben", 31).put("latitude", "50"),
                person("ben", "Ben", 31).put("location", ""),
                person("ben", "Ben", 31).put("location", "Loading...")};
        for (JSONObject profile : profiles) {
            DetailActivity1 screen = open(DetailActivity1.class, profile);
            assertFalse(profile.toString(), shown(screen, R.id.location) || shown(screen, R.id.distance));
        }
        for (String mine : new String[] {"", "Loading..."}) {
            // me.put changes the shared profile in place before it is stored again, so each pass
            // signs Anna in with that location.
            signIn(RuntimeEnvironment.getApplication(), me.put("location", mine));
            DetailActivity1 screen = open(DetailActivity1.class, person("ben", "Ben", 31));
            assertFalse(mine, shown(screen, R.id.location) || shown(screen, R.id.distance));
        }
    }

    @Test
    public void aBlockedProfileOffersUnblockAndEachTapFlipsTheLabel() throws Exception {
        // Anna's stored block list includes ben, so the screen opens offering Unblock.
        signIn(RuntimeEnvironment.getApplication(), me.put("block", new JSONArray().put("carla").put("ben")));
        DetailActivity1 screen = open(DetailActivity1.class, person("ben", "Ben", 31));

        assertEquals("Unblock", text(screen, R.id.block));
        screen.findViewById(R.id.block).performClick();
        assertEquals("Block", text(screen, R.id.block));
        // Only the first tap's request is awaited; the second tap just flips the label back.
        awaitLine("POST /api/user/block", "{\"_id\":\"anna\",\"target\":\"ben\"}");
        screen.findViewById(R.id.block).performClick();
        assertEquals("Unblock", text(screen, R.id.block));
    }
}
