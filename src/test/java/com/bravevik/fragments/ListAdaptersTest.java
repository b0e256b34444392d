/*
 * Robolectric tests run each list adapter through a RecyclerView held by a bare AppCompatActivity,
 * checking card text and images, the Intent a tap starts and how updateData changes the item
 * count. Before every test, setUp calls startStandIn, builds the activity, signs a user in and
 * installs an empty vertical list, so each test only has to supply an adapter. card attaches an
 * adapter and drains the main looper so that holders exist, and tap checks the started Intent's
 * extras and then calls awaitMessage. The favourites tests also step the main looper's clock to
 * check when the rating prompt appears and when the stored firstrun flag turns true again.
 */
package com.bravevik.fragments;

import static com.bravevik.TestSupport.awaitMessage;
import static com.bravevik.TestSupport.person;
import static com.bravevik.TestSupport.signIn;
import static com.bravevik.TestSupport.startStandIn;
import static com.bravevik.TestSupport.waitFor;
import static com.bravevik.fragments.CardItemAdapterTest.colour;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravevik.R;
import com.bravevik.activities.DetailActivity2;
import com.bravevik.activities.DetailActivityFavourites;
import com.bravevik.models.Matches;
import com.bravevik.models.People;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ListAdaptersTest {
    /**
     * Rebuilt for every test; it starts the profile screens and owns the shared preferences that
     * firstRun reads.
     */
    private AppCompatActivity activity;
    /**
     * The one list that every helper binds into.
     */
    private RecyclerView list;

    /**
     * The list needs a layout manager, because a RecyclerView without one lays out no children and
     * findViewHolderForAdapterPosition would then return null.
     */
    @Before
    public void setUp() throws Exception {
        startStandIn();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        signIn(activity, person("anna", "Anna", 29));
        list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(list);
    }

    /**
     * A fresh mutable list on each call, so tests may add to it: Ben keeps what person sets (shown
     * as 12 km), while Carla overrides gender, picture and distance.
     */
    private static ArrayList<People> people() throws Exception {
        return new ArrayList<>(Arrays.asList(new People(person("ben", "Ben", 31)),
                new People(person("carla", "Carla", 27).put("gender", false).put("picture", "").put("distance", 3))));
    }

    private View card(RecyclerView.Adapter<?> adapter, int position) {
        // Setting the same adapter again would throw away the holders already laid out, so the
        // adapter is only replaced when it differs.
        if (list.getAdapter() != adapter) {
            list.setAdapter(adapter);
        }
        // Layout is posted to the main looper; without idling, no holder exists for the position
        // and the call below throws a NullPointerException.
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    /** Taps the card and gives the Intent it started, after checking the profile it carries. */
    private Intent tap(View card, Class<?> screen, String id, String name) throws Exception {
        card.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // For DetailActivity2 the keys become com.bravevik.DetailActivity2.id,
        // com.bravevik.DetailActivity2.name and so on.
        String prefix = "com.bravevik." + screen.getSimpleName() + ".";
        assertEquals(id, intent.getStringExtra(prefix + "id"));
        assertEquals(name, intent.getStringExtra(prefix + "name"));
        // Latitude and work are not set per profile, so every profile built by person is expected
        // to carry these same values.
        assertEquals("59.43", intent.getStringExtra(prefix + "latitude"));
        assertEquals("Engineer", intent.getStringExtra(prefix + "work"));
        // The Intent is returned only after awaitMessage sees a client-visit message carrying the
        // same id and name.
        awaitMessage("client-visit:message", id, name);
        return intent;
    }

    @Test
    public void peopleShowNameDistanceBadgeAndCircularPhotoAndOpenTheProfile() throws Exception {
        PeopleAdapter adapter = new PeopleAdapter(people(), activity);

        View ben = card(adapter, 0);
        assertEquals("Ben", text(ben, R.id.tv_text));
        assertEquals("12 km", text(ben, R.id.tv_blah));
        assertEquals("3 km", text(card(adapter, 1), R.id.tv_blah));
        ImageView badge = ben.findViewById(R.id.notification);
        // The badge colour and the photo are set asynchronously, so the test polls with waitFor
        // instead of asserting at once.
        waitFor(() -> colour(badge) == 0xFF43A047, "online badge");
        ImageView photo = ben.findViewById(R.id.iv_image);
        waitFor(() -> photo.getDrawable() instanceof BitmapDrawable, "photo");
        Bitmap circle = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        // The photo is cropped to a circle: the centre pixel keeps the image colour, while pixels
        // just inside two corners have an alpha of zero, read by shifting the ARGB value right by
        // 24.
        assertEquals(0xFF1E88E5, circle.getPixel(circle.getWidth() / 2, circle.getHeight() / 2));
        assertEquals(0, circle.getPixel(1, 1) >>> 24);
        assertEquals(0, circle.getPixel(circle.getWidth() - 2, circle.getHeight() - 2) >>> 24);
        // Carla has an empty picture and gender false, and colour must report a different value on
        // her image view.
        assertEquals(0xFFD81B60, colour(card(adapter, 1).findViewById(R.id.iv_image)));

        Intent intent = tap(card(adapter, 1), DetailActivity2.class, "carla", "Carla");
        // Using true as the default means a missing gender extra fails the assertion instead of
        // passing as false.
        assertFalse(intent.getExtras().getBoolean("com.bravevik.DetailActivity2.gender", true));
    }

    @Test
    public void likesOpenTheProfileAndUpdateDataReplacesTheList() throws Exception {
        ArrayList<People> shown = people();
        LikesAdapter adapter = new LikesAdapter(shown, activity);

        assertEquals("Ben", text(card(adapter, 0), R.id.tv_text));
        assertEquals("Carla", text(card(adapter, 1), R.id.tv_text));
        tap(card(adapter, 0), DetailActivity2.class, "ben", "Ben");

        // As the counts show, updateData refills the list given to the constructor in place: after
        // this call, shown itself holds only Dora.
        adapter.updateData(new ArrayList<>(Arrays.asList(new People(person("dora", "Dora", 40)))));
        assertEquals(1, adapter.getItemCount());
        assertEquals("Dora", text(card(adapter, 0), R.id.tv_text));
        // Adding Eve to shown gives two items, and passing that same list back keeps both instead
        // of emptying it.
        shown.add(new People(person("eve", "Eve", 35)));
        adapter.updateData(shown);
        assertEquals(2, adapter.getItemCount());
    }

    @Test
    public void matchesShowNameAndAgeAndOpenTheirProfile() throws Exception {
        ArrayList<Matches> matches = new ArrayList<>(Arrays.asList(new Matches(person("ben", "Ben", 31)),
                new Matches(person("carla", "Carla", 27))));
        MatchAdapter adapter = new MatchAdapter(matches, activity);

        assertEquals("Ben, 31", text(card(adapter, 0), R.id.tv_text));
        assertEquals("Carla, 27", text(card(adapter, 1), R.id.tv_text));
        Intent intent = tap(card(adapter, 1), DetailActivity2.class, "carla", "Carla");

        // The started Intent is fed into a real DetailActivity2 to check that the receiving screen
        // reads the same extras; its distance text arrives later, hence waitFor.
        DetailActivity2 profile = Robolectric.buildActivity(DetailActivity2.class, intent).setup().get();
        assertEquals("Carla", ((TextView) profile.findViewById(R.id.name)).getText().toString());
        waitFor(() -> ((TextView) profile.findViewById(R.id.distance)).getText().toString().equals("305 km away"),
                "Carla's distance");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aRecycledCardShowsTheNameOfSomeoneWithoutABirthday() throws Exception {
        // Dora's user_birthday is empty, which is the case the recycled holder must still handle.
        JSONObject[] json = {person("ben", "Ben", 31), person("dora", "Dora", 40).put("user_birthday", "")};
        ArrayList<People> people = new ArrayList<>(Arrays.asList(new People(json[0]), new People(json[1])));
        ArrayList<Matches> matches = new ArrayList<>(Arrays.asList(new Matches(json[0]), new Matches(json[1])));
        RecyclerView.Adapter<?>[] adapters = {new LikesAdapter(people, activity), new MatchAdapter(matches, activity),
                new VisitsAdapter(people, activity), new FavouritesAdapter(people, activity)};
        for (RecyclerView.Adapter<?> adapter : adapters) {
            // The unchecked cast lets the test call createViewHolder and bindViewHolder on an
            // adapter typed with a wildcard.
            RecyclerView.Adapter<RecyclerView.ViewHolder> cards = (RecyclerView.Adapter<RecyclerView.ViewHolder>) adapter;
            RecyclerView.ViewHolder holder = cards.createViewHolder(list, 0);
            // Binding one holder to Ben and then to Dora copies reuse by recycling, so Dora's name
            // must replace Ben's even without a birthday.
            cards.bindViewHolder(holder, 0);
            cards.bindViewHolder(holder, 1);
            // The adapter's simple name is the failure message, so a failure shows which adapter
            // broke.
            assertEquals(adapter.getClass().getSimpleName(), "Dora", text(holder.itemView, R.id.tv_text));
        }
    }

    @Test
    public void visitsOpenTheProfileAndUpdateDataReplacesTheList() throws Exception {
        ArrayList<People> shown = people();
        VisitsAdapter adapter = new VisitsAdapter(shown, activity);

        assertEquals("Ben", text(card(adapter, 0), R.id.tv_text));
        tap(card(adapter, 1), DetailActivity2.class, "carla", "Carla");

        // As in the likes test, shown is emptied in place, so after adding Eve it holds one item.
        adapter.updateData(new ArrayList<>());
        assertEquals(0, adapter.getItemCount());
        shown.add(new People(person("eve", "Eve", 35)));
        adapter.updateData(shown);
        assertEquals(1, adapter.getItemCount());
    }

    /** Taps a favourite and gives the prompt shown 500 ms later, if any. */
    private AlertDialog tapFavourite(FavouritesAdapter adapter) {
        // Clearing the latest dialog means a null return shows that this tap produced no prompt.
        ShadowDialog.reset();
        card(adapter, 0).performClick();
        // Stepping 499 ms and then 1 ms pins the delay to exactly 500 ms.
        later(Duration.ofMillis(499));
        assertNull(ShadowDialog.getLatestDialog());
        later(Duration.ofMillis(1));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps one of the prompt's buttons; the dialog hands the tap on through the main looper. */
    private static void answer(AlertDialog prompt, int button) {
        prompt.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stored "firstrun" flag; only read once an answer has stored it. */
    private boolean firstRun() {
        // Mode 0 is Context.MODE_PRIVATE; the false default makes an unset flag read the same as a
        // cleared one.
        return activity.getSharedPreferences("PREFERENCE", 0).getBoolean("firstrun", false);
    }

    private void later(Duration time) {
        // idleFor moves the main looper's clock forward and runs every task due by then, so
        // delayed prompts and timed resets happen without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    @Test
    public void favouritesOpenTheirScreenAndAskForARatingWhileFirstRunHolds() throws Exception {
        ArrayList<People> shown = people();
        FavouritesAdapter adapter = new FavouritesAdapter(shown, activity);
        assertEquals("Carla", text(card(adapter, 1), R.id.tv_text));

        tap(card(adapter, 0), DetailActivityFavourites.class, "ben", "Ben");
        // The prompt is posted 500 ms after the tap, so it exists only once the clock has moved
        // this far.
        later(Duration.ofMillis(500));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertTrue(((TextView) prompt.findViewById(android.R.id.message)).getText().toString().contains("rate it"));
        assertEquals("Remind me later", prompt.getButton(Dialog.BUTTON_NEUTRAL).getText().toString());
        // The positive answer opens the app's Play Store listing through ACTION_VIEW.
        answer(prompt, Dialog.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.bravevik"), store.getData());
        // Unlike the negative and neutral answers below, firstrun stays false even three hours
        // later, and the next tap shows no prompt.
        later(Duration.ofHours(3));
        assertFalse(firstRun());
        assertNull(tapFavourite(adapter));

        // people() replaces the contents of shown with a fresh Ben and Carla, so passing shown
        // back keeps two items.
        adapter.updateData(people());
        assertEquals(2, adapter.getItemCount());
        adapter.updateData(shown);
        assertEquals(2, adapter.getItemCount());
    }

    @Test
    public void noThanksAsksAgainAfterTwoHoursAndRemindMeLaterAfterHalfAnHour() throws Exception {
        FavouritesAdapter adapter = new FavouritesAdapter(people(), activity);

        // After the negative answer, firstrun is false until exactly 120 minutes have passed and
        // then true again.
        answer(tapFavourite(adapter), Dialog.BUTTON_NEGATIVE);
        assertFalse(firstRun());
        later(Duration.ofMinutes(119));
        assertFalse(firstRun());
        later(Duration.ofMinutes(1));
        assertTrue(firstRun());

        // The second prompt appears only because firstrun was true again; the neutral answer
        // stores false, and the flag returns after 30 minutes.
        answer(tapFavourite(adapter), Dialog.BUTTON_NEUTRAL);
        later(Duration.ofMinutes(29));
        assertFalse(firstRun());
        later(Duration.ofMinutes(1));
        assertTrue(firstRun());
    }
}
