/*
 * Binds a list of People to cards in a RecyclerView: each card shows a first name, a picture or a
 * gender placeholder, and an online badge worked out from a last-online time in seconds. Tapping a
 * card opens DetailActivityFavourites with the person's fields as extras, then emits a
 * "client-visit:message" event on a Socket.IO socket carrying the viewer's and the recipient's ids
 * and names. Half a second after a tap, a rating dialog may appear; it is gated by a "firstrun"
 * flag in the "PREFERENCE" shared preferences, which each of the three buttons clears. "No thanks"
 * and "remind me later" set the flag back after 2 hours or 30 minutes through the same Handler.
 * The data list is shared with the caller and replaced in place by updateData.
 */
package com.bravevik.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.bravevik.R;
import com.bravevik.activities.DetailActivityFavourites;
import com.bravevik.models.People;
import com.bravevik.utils.CircleTransform;
import com.bravevik.utils.ChatServer;
import com.bravevik.utils.Me;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.danlew.android.joda.JodaTimeAndroid;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.Years;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One socket serves every card: it is created in the constructor and connected while binding.
 * Click listeners read mDataset and mContext through the adapter at click time, so they see the
 * list as it is then, not as it was at bind time.
 */
public class FavouritesAdapter extends RecyclerView.Adapter<FavouritesAdapter.MyViewHolder> {


    /**
     * Set on each click from the name extra just put into the intent, then sent in the visit
     * event; as a field it keeps the last visited name.
     */
    private String recipientname;

    /**
     * Created once in the constructor; if ChatServer.URL is not a valid URI, the
     * URISyntaxException is only logged and the field is left null.
     */
    private Socket socket;


    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public CardView mCardView;
        public TextView mTextView;
        public TextView mText;
        public ImageView mNotification2;
        public ImageView mImageView;
        public ImageView mNotification;

        /**
         * Looks up the card, name, picture and badge views once, so binding never searches the
         * layout again; both layouts chosen in onCreateViewHolder need these four ids.
         */
        public MyViewHolder(View v) {
            super(v);
            mCardView = v.findViewById(R.id.card_view);
            mTextView = v.findViewById(R.id.tv_text);
            mImageView = v.findViewById(R.id.iv_image);
            mNotification = v.findViewById(R.id.notification);
        }
    }

    /**
     * Keeps the caller's list object itself, not a copy, together with the context. The socket is
     * built here but only connected later, in onBindViewHolder.
     */
    public FavouritesAdapter(ArrayList<People> myDataset, Context context) {
        try {
            socket = IO.socket(ChatServer.URL);
        } catch (URISyntaxException e) {
            Log.d("myTag", e.getMessage());
        }

        mDataset = myDataset;
        mContext = context;

        // Must run before DateTime.now() is called during binding, so that Joda has its time-zone
        // data.
        JodaTimeAndroid.init(context);
    }

    /**
     * Changes the list in place. This is the same list object the caller passed to the
     * constructor, so that list changes as well. The new items are copied first, so that list
     * itself may be passed too.
     */
    public void updateData(ArrayList<People> viewModels) {
        ArrayList<People> items = new ArrayList<>(viewModels);
        mDataset.clear();
        mDataset.addAll(items);
        // Every card is redrawn, since no per-item change is worked out.
        notifyDataSetChanged();
    }

    // Create new views (invoked by the layout manager)
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // create a new view
        View v;
        // KITKAT (API 19) and older get small_card_item, newer versions get card_item_grid.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.small_card_item, parent, false);

        } else {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_item_grid, parent, false);
        }
        MyViewHolder vh = new MyViewHolder(v);

        return vh;
    }


    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {


        // For a position past the end, the method returns without touching the holder, so the card
        // keeps whatever it showed before.
        if (mDataset.size() <= position || mDataset.size() == 0) {
            return;
        }

        final People u;
        try {
            u = mDataset.get(position);
            // A null entry is raised as an exception so the same catch logs it and leaves the card
            // unchanged.
            if (u == null) {
                throw new Exception("Out of boundaries");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        String onl = u.getOnline();
        String imageUrl = u.getPicture();
        final Boolean isMale = u.getGender();


        DateTime date = DateTime.now();

        // Both cutoffs are in seconds, the same unit as getOnline(). With now at 1,000,000 s,
        // dateMinutesBack is 998,200 and dateMinutes is 956,800. An online value of 999,000 then
        // shows online_1, 990,000 shows not_online_1, and 900,000 hides the badge.
        Long dateMinutesBack = date.minusMinutes(30).getMillis() / 1000;
        Long dateMinutes = date.minusMinutes(720).getMillis() / 1000;

        try {
            // Last-online time is in seconds: within 30 minutes counts as online, within 12 hours as recently online
            Long online = Long.parseLong(onl);

            // The comparisons are strict, so a time exactly 30 minutes ago counts as recent, not
            // online. If onl is not a number, the catch hides mNotification.
            if (online > dateMinutesBack) {

                holder.mNotification.setVisibility(View.VISIBLE);

                Picasso.with(mContext).load(R.drawable.online_1)
                        .into(holder.mNotification);

            } else if (online > dateMinutes) {

                holder.mNotification.setVisibility(View.VISIBLE);

                Picasso.with(mContext).load(R.drawable.not_online_1)
                        .into(holder.mNotification);
            } else {

                // Each branch sets visibility itself, because a recycled card may still show the
                // last person's badge.
                holder.mNotification.setVisibility(View.GONE);

            }
        } catch (Exception e) {
            holder.mNotification.setVisibility(View.GONE);
            e.printStackTrace();
        }


        String user_birthday = u.getUser_birthday();
        // The name is set before the birthday is parsed, so a bad birthday never stops the name
        // from showing.
        holder.mTextView.setText(u.getFirst_name());

        // The birthday is seconds since the epoch. It is split into year, month and day in the
        // device's default time zone and rebuilt as a LocalDate; 0, for example, gives 1970-01-01
        // in UTC but 1969-12-31 in zones west of it. A birthday that is not a number is caught and
        // only logged.
        try {
            Long birth = Long.parseLong(user_birthday);

            Date time = new Date(birth * 1000);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
            String yearout = sdf.format(time);

            SimpleDateFormat sdfm = new SimpleDateFormat("MM");
            String monthout = sdfm.format(time);

            SimpleDateFormat sdfd = new SimpleDateFormat("dd");
            String dayout = sdfd.format(time);

            LocalDate dt = new LocalDate(Integer.parseInt(yearout), Integer.parseInt(monthout), Integer.parseInt(dayout));
            LocalDate now = new LocalDate();

            Years.yearsBetween(dt, now);

        } catch (Exception e) {
            e.printStackTrace();
        }


        // Connects the shared socket before this card's click listener can emit on it; the call is
        // made each time a card is bound.
        socket.connect();


        // A new listener is set on every bind, which replaces the one a recycled card had for its
        // former person.
        holder.mCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final Context context = mContext;
                // The position is read when the click happens, not captured at bind time, because
                // items may have moved since. NO_POSITION (-1) marks a holder being removed and is
                // checked before indexing.
                Integer pos = holder.getAdapterPosition();
                final Intent intent;

                if (mDataset.size() > pos && pos != RecyclerView.NO_POSITION) {
                    People people = mDataset.get(pos);
                    intent = new Intent(context, DetailActivityFavourites.class);
                    // Every extra key shares the "com.bravevik.DetailActivityFavourites." prefix,
                    // and each holds one field of the clicked person.
                    intent.putExtra("com.bravevik.DetailActivityFavourites.name", people.getFirst_name());
                    intent.putExtra("com.bravevik.DetailActivityFavourites.picture", people.getPicture());
                    intent.putExtra("com.bravevik.DetailActivityFavourites.picture1", people.getPicture1());
                    intent.putExtra("com.bravevik.DetailActivityFavourites.picture2", people.getPicture2());
                    intent.putExtra("com.bravevik.DetailActivityFavourites.picture3", people.getPicture3());
                    intent.putExtra("com.bravevik.DetailActivityFavourites.picture4", people.getPicture4());
                    intent.putExtra("com.bravevik.DetailActivityFavourites.birthday", people.getUser_birthday());
                    intent.putExtra("com.bravevik.DetailActivityFavourites.about", people.getAbout());
                    intent.putExtra("com.bravevik.DetailActivityFavourites.id", people.get_id());
                    intent.putExtra("com.bravevik.DetailActivityFavourites.education", people.getEducation());
                    intent.putExtra("com.bravevik.DetailActivityFavourites.online", people.getOnline());
                    intent.putExtra("com.bravevik.DetailActivityFavourites.work", people.getWork());
                    intent.putExtra("com.bravevik.DetailActivityFavourites.hobbies", people.getHobbies());
                    intent.putExtra("com.bravevik.DetailActivityFavourites.gender", people.getGender());
                    intent.putExtra("com.bravevik.DetailActivityFavourites.location", people.getLocation());
                    intent.putExtra("com.bravevik.DetailActivityFavourites.androidID", people.getAndroidID());
                    intent.putExtra("com.bravevik.DetailActivityFavourites.iosID", people.getIosID());
                    intent.putExtra("com.bravevik.DetailActivityFavourites.latitude", people.getlatitude());


                    // The detail screen is started before the visit event is built, so a failure
                    // while building the event does not stop navigation.
                    context.startActivity(intent);

                    Date date = new Date();

                    // Milliseconds since the epoch, unlike the seconds used for online status and
                    // birthday above.
                    long currentTime = date.getTime();

                    Me me = new Me(mContext);

                    // Reads back the extra set just above, so this equals people.getFirst_name().
                    recipientname = intent.getStringExtra("com.bravevik.DetailActivityFavourites.name");

                    // The viewer's own name and id come from the profile stored through Me.
                    String myName = me.loadMe().getFirst_name();
                    String myId = me.loadMe().get_id();


                    JSONObject sendText = new JSONObject();
                    // A JSONException is only logged; the event below is still emitted with
                    // whatever fields were added before it.
                    try {


                        sendText.put("user", myId);
                        sendText.put("recipient", people.get_id());
                        sendText.put("username", myName);
                        sendText.put("recipientname", recipientname);
                        sendText.put("time", currentTime);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    socket.emit("client-visit:message", sendText);

                }
                // Created on the thread running onClick, the main thread, so every delayed
                // runnable below runs there. The same handler is later used by the dialog buttons
                // to set the flag again.
                final Handler handler = new Handler();

                // Shortly after opening a profile, ask for a rating unless postponed or declined
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        SharedPreferences prefs = mContext.getSharedPreferences(
                                "PREFERENCE", Context.MODE_PRIVATE);
                        // Defaults to true, so on a fresh install the dialog appears after the
                        // first tap.
                        boolean firstrun = prefs.getBoolean("firstrun", true);

                        if (firstrun) {
                            AlertDialog.Builder builder;
                            // LOLLIPOP and newer use the custom dialog theme; older versions use
                            // the default.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                builder = new AlertDialog.Builder(mContext, R.style.MyAlertDialogTheme_intro);

                            } else {
                                builder = new AlertDialog.Builder(mContext);
                            }
                            builder.setTitle(mContext.getResources().getString(R.string.rate_header_2))
                                    .setMessage(mContext.getResources().getString(R.string.rate_text_2))
                                    .setCancelable(false)
                                    .setPositiveButton(mContext.getResources().getString(R.string.rate_it_now), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.bravevik"));
                                            mContext.startActivity(browserIntent);

                                            SharedPreferences prefs = mContext.getSharedPreferences(
                                                    "PREFERENCE", Context.MODE_PRIVATE);
                                            prefs.edit().putBoolean("firstrun", false).apply();

                                        }
                                    })
                                    .setNegativeButton(mContext.getResources().getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                            SharedPreferences prefs = mContext.getSharedPreferences(
                                                    "PREFERENCE", Context.MODE_PRIVATE);
                                            // Clears the flag now and sets it again after
                                            // 7,200,000 ms, which is 2 hours. The delayed runnable
                                            // lives only in this Handler, so if the process ends
                                            // first the flag stays false.
                                            prefs.edit().putBoolean("firstrun", false).apply();

                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {

                                                    SharedPreferences prefs = mContext.getSharedPreferences(
                                                            "PREFERENCE", Context.MODE_PRIVATE);
                                                    prefs.edit().putBoolean("firstrun", true).apply();

                                                }
                                            }, 7200000);
                                        }
                                    })
                                    .setNeutralButton(mContext.getResources().getString(R.string.remind_me_later), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                            SharedPreferences prefs = mContext.getSharedPreferences(
                                                    "PREFERENCE", Context.MODE_PRIVATE);
                                            // Same pattern as "no thanks", but the flag comes back
                                            // after 1,800,000 ms, which is 30 minutes.
                                            prefs.edit().putBoolean("firstrun", false).apply();

                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {

                                                    SharedPreferences prefs = mContext.getSharedPreferences(
                                                            "PREFERENCE", Context.MODE_PRIVATE);
                                                    prefs.edit().putBoolean("firstrun", true).apply();

                                                }
                                            }, 1800000);
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            // AlertDialog needs an Activity context to show, so the context given
                            // to the constructor has to be one.
                            if (mContext != null) {
                                alert.show();
                            }

                            // The title, message and buttons are styled after show(), looking the
                            // views up in the dialog as it is displayed.
                            TextView textView = alert.findViewById(android.R.id.title);
                            if (textView != null) {
                                textView.setTextSize(24);
                            }

                            TextView textView2 = alert.findViewById(android.R.id.message);
                            ResourcesCompat.getFont(mContext, R.font.arial_rounded_mt_bold);
                            if(textView2!= null) {
                                textView2.setTextSize(17);
                                textView2.setTextColor(Color.parseColor("#424242"));
                            }

                            // In an AlertDialog, button3 is the neutral button, button2 the
                            // negative one and button1 the positive one.
                            Button neutralButton = alert.findViewById(android.R.id.button3);

                            neutralButton.setTextColor(mContext.getResources().getColor(R.color.nice_red));

                            Button negativeButton = alert.findViewById(android.R.id.button2);

                            negativeButton.setTextColor(mContext.getResources().getColor(R.color.nice_red));

                            Button positiveButton = alert.findViewById(android.R.id.button1);

                            positiveButton.setTextColor(mContext.getResources().getColor(R.color.nice_red));

                            ((Button) alert.findViewById(android.R.id.button3)).setTextSize(17);
                            ((Button) alert.findViewById(android.R.id.button2)).setTextSize(17);
                            ((Button) alert.findViewById(android.R.id.button1)).setTextSize(17);

                            // A transparent window background leaves only the themed dialog
                            // content visible, without the window's default backdrop.
                            alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        }

                    }
                }, 500);

            }
        });


        // An empty picture URL falls back to a placeholder chosen by gender. A real URL is loaded
        // through Picasso and cropped by CircleTransform.
        // A recycled card may still be loading the last person's picture.
        Picasso.with(mContext).cancelRequest(holder.mImageView);
        if (!imageUrl.equals("")) {

            // CircleTransform crops the downloaded picture before it is shown.
            ImageView iw = holder.mImageView;
            Picasso.with(mContext).load(imageUrl).transform(new CircleTransform()).into(iw);
        } else {
            if (isMale) {
                // The placeholder bitmap is decoded from resources on every bind;
                // setCircular(false) keeps it square rather than round.
                Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.placeholder_male);
                RoundedBitmapDrawable drw = RoundedBitmapDrawableFactory.create(mContext.getResources(), icon);
                drw.setCircular(false);
                holder.mImageView.setImageDrawable(drw);
            } else if (!isMale) {
                Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.placeholder_female);
                RoundedBitmapDrawable drw = RoundedBitmapDrawableFactory.create(mContext.getResources(), icon);
                drw.setCircular(false);
                holder.mImageView.setImageDrawable(drw);
            }
        }

    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // With no list, the adapter reports zero items, so no card is bound.
        int itemCount = mDataset != null ? mDataset.size() : 0;
        return itemCount;

    }

    private void makeToast(String text) {
        try {
            Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * The same list object passed to the constructor, so changes made by the caller or by
     * updateData are seen here and there.
     */
    private ArrayList<People> mDataset;

    /**
     * Used for Picasso, shared preferences, the rating dialog and starting activities.
     */
    public Context mContext;
}
