/*
 * Drives CardItemAdapter and the read-only CardItemAdapter2 in Robolectric, with Anna signed in
 * and the local chat server running. Cards are either put in a CardStackView, where Yes and No
 * review the top card and swipe it away, or built one by one with getView to check texts, badge
 * colour and photo. Images load asynchronously, so colours are read through colour() inside
 * waitFor, which advances the main looper between checks.
 */
package com.bravevik.fragments;

import static android.os.Looper.getMainLooper;
import static com.bravevik.TestSupport.PICTURE;
import static com.bravevik.TestSupport.awaitLine;
import static com.bravevik.TestSupport.awaitMessage;
import static com.bravevik.TestSupport.person;
import static com.bravevik.TestSupport.signIn;
import static com.bravevik.TestSupport.startStandIn;
import static com.bravevik.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravevik.R;
import com.bravevik.internals.CardStackView;
import com.bravevik.models.People;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardItemAdapterTest {
    private AppCompatActivity activity;

    @Before
    public void setUp() throws Exception {
        startStandIn();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        signIn(activity, person("anna", "Anna", 29));
    }

    /**
     * The stack is put on screen and given the adapter while it is empty, so showCards loops from
     * min(1, -1) = -1 down to 0 and adds nothing; addAll then notifies the adapter's observers,
     * and the stack's observer rebuilds the cards.
     */
    private void stackOf(CardItemAdapter adapter, CardStackView stack, People... people) {
        activity.setContentView(stack);
        stack.setAdapter(adapter);
        adapter.addAll(people);
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    /** The colour in the middle of what an image view shows, 0 for nothing. */
    static int colour(ImageView view) {
        Drawable drawable = view.getDrawable();
        Bitmap bitmap = drawable instanceof RoundedBitmapDrawable ? ((RoundedBitmapDrawable) drawable).getBitmap()
                : drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
        // The middle pixel is read, for example (100, 100) for the 200 x 200 PICTURE.
        return bitmap == null ? 0 : bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static View top(CardStackView stack) {
        // The top card is the last child, since showCards adds the next card before it.
        return stack.getChildAt(stack.getChildCount() - 1);
    }

    @Test
    public void yesReviewsAndLikesTheTopCardAndBringsTheNextOneUp() throws Exception {
        CardStackView stack = new CardStackView(activity);
        stackOf(new CardItemAdapter(activity, stack), stack,
                new People(person("ben", "Ben", 31)), new People(person("carla", "Carla", 27).put("gender", false)));

        View card = top(stack);
        // person() puts the birthday 31 years and a day back, so the age reads 31; distance 12
        // shows as "12 km".
        assertEquals("Ben, 31", text(card, R.id.item_card_name));
        assertEquals("12 km", text(card, R.id.item_card_distance));
        assertEquals("Compatibility", text(card, R.id.match));
        assertEquals("Personality: 82 %", text(card, R.id.item_card_number1));
        assertEquals("Interests: 47 %", text(card, R.id.item_card_number2));
        assertEquals("Lifestyle: 90 %", text(card, R.id.item_card_number3));
        assertEquals("Engineer", text(card, R.id.item_card_work));
        ImageView badge = card.findViewById(R.id.notification);
        // Badge and photo arrive through asynchronous loads, so both are polled.
        waitFor(() -> colour(badge) == 0xFF43A047, "online badge");
        ImageView photo = card.findViewById(R.id.item_card_image);
        waitFor(() -> colour(photo) == 0xFF1E88E5, "photo");

        card.findViewById(R.id.buttonYes_1).performClick();
        // A Yes posts the yes review, sends a like message to Ben over the socket, and swipes the
        // card.
        awaitLine("POST /api/user/review", "authorization=token-anna", "{\"_id\":\"anna\",\"target\":\"ben\",\"review\":\"yes\"}");
        awaitMessage("client-like:message", "ben", "Ben");
        // Carla comes up only when the swipe animation's end action rebuilds the stack with top at
        // 1, so the test waits for it.
        waitFor(() -> text(top(stack), R.id.item_card_name).equals("Carla, 27"), "Carla's card on top");
    }

    @Test
    public void noReviewsTheTopCardAndReportsAVisit() throws Exception {
        CardStackView stack = new CardStackView(activity);
        stackOf(new CardItemAdapter(activity, stack), stack,
                new People(person("carla", "Carla", 27)), new People(person("ben", "Ben", 31)));

        // No on Carla's card posts the no review and sends a visit message instead of a like.
        top(stack).findViewById(R.id.buttonNo_1).performClick();
        awaitLine("POST /api/user/review", "{\"_id\":\"anna\",\"target\":\"carla\",\"review\":\"no\"}");
        awaitMessage("client-visit:message", "carla", "Carla");
        waitFor(() -> text(top(stack), R.id.item_card_name).equals("Ben, 31"), "Ben's card on top");
    }

    @Test
    public void theBadgeShowsOnlineWithin30MinutesAndRecentWithin12Hours() throws Exception {
        // As in a new process, where the cards are the first to ask for Picasso.
        Field picasso = Picasso.class.getDeclaredField("singleton");
        picasso.setAccessible(true);
        // Clearing the private singleton field makes Picasso build a new instance the next time
        // one is asked for.
        picasso.set(null, null);
        CardItemAdapter adapter = new CardItemAdapter(activity, new CardStackView(activity));
        long now = System.currentTimeMillis() / 1000;
        // Last seen 29 and 31 minutes ago, then 719 and 721 minutes ago: either side of 30 minutes
        // and of 12 hours.
        long[] seen = {now - 29 * 60, now - 31 * 60, now - 719 * 60, now - 721 * 60};
        // Within 30 minutes gives the first colour, up to 12 hours the second, and anything older
        // no badge at all: colour 0 with the view GONE.
        int[] colours = {0xFF43A047, 0xFFFB8C00, 0xFFFB8C00, 0};
        for (int i = 0; i < seen.length; i++) {
            adapter.add(new People(person("ben", "Ben", 31).put("online", String.valueOf(seen[i]))));
            ImageView badge = adapter.getView(i, null, new FrameLayout(activity)).findViewById(R.id.notification);
            int expected = colours[i];
            waitFor(() -> colour(badge) == expected, "badge colour " + Integer.toHexString(expected));
            assertEquals(expected == 0 ? View.GONE : View.VISIBLE, badge.getVisibility());
        }
    }

    @Test
    public void theReadOnlyCardShowsAgeInWholeYearsAndThePlaceholderByGender() throws Exception {
        CardItemAdapter2 adapter = new CardItemAdapter2(activity, new CardStackView(activity));
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        // Both birthdays sit at noon UTC: one is 30 years ago tomorrow, so the age is 29, the
        // other exactly 30 years ago today, giving 30; age counts whole years.
        long turns30Tomorrow = today.plusDays(1).minusYears(30).atTime(12, 0).toEpochSecond(ZoneOffset.UTC);
        long turned30Today = today.minusYears(30).atTime(12, 0).toEpochSecond(ZoneOffset.UTC);
        adapter.add(new People(person("ben", "Ben", 0).put("user_birthday", String.valueOf(turns30Tomorrow))
                .put("picture", "")));
        adapter.add(new People(person("carla", "Carla", 0).put("user_birthday", String.valueOf(turned30Today))
                .put("picture", "").put("gender", false)));
        // JSONObject.NULL makes People's gender null, which leaves the photo without any drawable.
        adapter.add(new People(person("dan", "Dan", 40).put("picture", "").put("gender", JSONObject.NULL)));

        View ben = adapter.getView(0, null, new FrameLayout(activity));
        View carla = adapter.getView(1, null, new FrameLayout(activity));
        View dan = adapter.getView(2, null, new FrameLayout(activity));
        assertEquals("Ben, 29", text(ben, R.id.item_card_name));
        assertEquals("Carla, 30", text(carla, R.id.item_card_name));
        assertEquals("12 km", text(ben, R.id.item_card_distance));
        assertEquals("Lifestyle: 90 %", text(ben, R.id.item_card_number3));
        assertEquals("Engineer", text(ben, R.id.item_card_work));
        assertNull(ben.findViewById(R.id.buttonYes_1));
        // The placeholders are checked without waiting: gender true gives the same colour as
        // PICTURE, which is the placeholder_male drawable, and false gives another.
        assertEquals(0xFF1E88E5, colour(ben.findViewById(R.id.item_card_image)));
        assertEquals(0xFFD81B60, colour(carla.findViewById(R.id.item_card_image)));
        assertNull(((ImageView) dan.findViewById(R.id.item_card_image)).getDrawable());
    }

    @Test
    public void aRecycledCardShowsTheNextPersonWithoutBirthdayOrPictureAndNoneOfTheLast() throws Exception {
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        CardStackView stack = new CardStackView(activity);
        People ben = new People(person("ben", "Ben", 31));
        People dora = new People(person("dora", "Dora", 40).put("user_birthday", "").put("picture", "")
                .put("gender", JSONObject.NULL));
        for (ArrayAdapter<People> adapter : Arrays.asList(new CardItemAdapter(activity, stack), new CardItemAdapter2(activity, stack))) {
            // A picture of its own for each adapter, so that none comes from Picasso's cache.
            String green = PICTURE.replace("placeholder_male", "online_1") + "?" + adapter.getClass().getSimpleName();
            // Eve alone gets that picture; Dora has no birthday, no picture and no gender.
            adapter.addAll(ben, dora, new People(person("eve", "Eve", 35).put("picture", green)));
            parent.removeAllViews();
            View card = adapter.getView(0, null, parent);
            parent.addView(card);
            ImageView photo = card.findViewById(R.id.item_card_image);
            waitFor(() -> colour(photo) == 0xFF1E88E5, "Ben's photo");

            // Reusing Ben's view for Dora must drop Ben's photo at once and show her name with no
            // age after it.
            adapter.getView(1, card, parent);
            assertEquals("Dora", text(card, R.id.item_card_name));
            assertNull(photo.getDrawable());
            // Switching to Eve starts a load of her picture, and switching straight back to Dora
            // must keep that load from landing on the reused view.
            adapter.getView(2, card, parent);
            adapter.getView(1, card, parent);
            // About one second of looper time and real time lets any late load finish before the
            // check.
            for (int i = 0; i < 10; i++) {
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
            }
            assertNull(adapter.getClass().getSimpleName(), photo.getDrawable());
        }
    }
}
