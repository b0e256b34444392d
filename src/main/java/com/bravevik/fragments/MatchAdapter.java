/*
 * Binds a list of Matches into RecyclerView cards. Each card shows the person's first name, plus
 * an age worked out from a birthday in epoch seconds, a presence badge from a last-seen time in
 * epoch seconds, and either a remote picture loaded by Picasso or a placeholder chosen by gender.
 * The constructor creates one socket.io client for the whole adapter. Every bind connects that
 * client and attaches a click listener. The listener opens DetailActivity2 with the person's
 * profile as extras, then emits a visit event naming both the visitor and the opened person.
 * Joda-Time is initialised in the constructor, before any bind reads the clock.
 */
package com.bravevik.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.bravevik.R;
import com.bravevik.activities.DetailActivity2;
import com.bravevik.models.Matches;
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

public class MatchAdapter extends RecyclerView.Adapter<MatchAdapter.MyViewHolder> {
    /**
     * The list is held by reference, so binds and clicks see whatever it contains at that moment;
     * getItemCount treats a null list as empty.
     */
    private ArrayList<Matches> mDataset;
    public Context mContext;
    /**
     * One client shared by every card; it stays null when IO.socket rejects the chat server URL.
     */
    private Socket socket;
    /**
     * Overwritten on each card click with the opened person's first name, just before it goes into
     * the visit message.
     */
    private String recipientname;
    private Me me;

    /**
     * Looks up the card's views once per inflated layout, so binding needs no further lookups.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public CardView mCardView;
        public TextView mTextView;
        public ImageView mImageView;
        public TextView mText;
        public ImageView mNotification;
        public MyViewHolder(View v) {
            super(v);
            mCardView = v.findViewById(R.id.card_view_3);
            mTextView = v.findViewById(R.id.tv_text);
            mImageView = v.findViewById(R.id.iv_image);
            mNotification = v.findViewById(R.id.notification);
        }
    }

    public MatchAdapter(ArrayList<Matches> myDataset, Context context) {
        try {
            // IO.socket only builds the client; nothing connects until a card is bound.
            socket = IO.socket(ChatServer.URL);
        } catch (URISyntaxException e) {
            Log.d("myTag", e.getMessage());
        }
        this.mDataset = myDataset;
        mContext = context;
        // Loads Joda-Time's time zone data from the context, which the DateTime and LocalDate
        // calls in onBindViewHolder rely on.
        JodaTimeAndroid.init(context);
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // Devices on API 19 or lower get the smaller card layout; both layouts must contain every
        // id MyViewHolder looks up.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.small_card_item, parent, false);

        } else {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_item_3, parent, false);
        }
        final MyViewHolder vh = new MyViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {

        // Guards against a position past the end of the list.
        if(mDataset.size() > position && mDataset.size() != 0) {
            Matches u = null;

            try {
                u = mDataset.get(position);
                if (u == null) {
                    throw new Exception("Out of boundaries");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A missing or null entry leaves the card untouched, so a recycled card keeps the
            // previous person's content.
            if(u == null) {
                return;
            }

            final String imageUrl = u.getPicture();
            final Boolean isMale = u.getGender();

            DateTime date = DateTime.now();
            // Both cutoffs are in epoch seconds to match the online value: with now at 1,000,000 s
            // they are 998,200 and 956,800, so an online of 999,000 shows online_1 and one of
            // 960,000 shows not_online_1.
            Long dateMinutesBack = date.minusMinutes(30).getMillis() / 1000;
            Long dateMinutes = date.minusMinutes(720).getMillis() / 1000;

            // Seen within 30 minutes shows online_1, within 12 hours shows not_online_1, and
            // anything older hides the badge, as does a null or non-numeric online value.
            try {
                Long online = Long.parseLong(u.getOnline());
                if (online > dateMinutesBack) {
                    holder.mNotification.setVisibility(View.VISIBLE);
                    Picasso.with(mContext).load(R.drawable.online_1).into(holder.mNotification);
                }else if(online > dateMinutes){
                    holder.mNotification.setVisibility(View.VISIBLE);
                    Picasso.with(mContext).load(R.drawable.not_online_1).into(holder.mNotification);
                }else{
                    holder.mNotification.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                holder.mNotification.setVisibility(View.GONE);
                e.printStackTrace();
            }

            String Inbirthday = u.getUser_birthday();
            // The name is set before parsing so the card still shows it, without an age, when the
            // birthday fails to parse.
            holder.mTextView.setText(u.getFirst_name());
            try {
                Long birth = Long.parseLong(Inbirthday);
                // The birthday is in epoch seconds, so it is multiplied by 1000 for Date; year,
                // month and day are then read in the device's default time zone.
                Date time = new Date(birth * 1000);

                SimpleDateFormat formatYear = new SimpleDateFormat("yyyy");
                String year = formatYear.format(time);
                SimpleDateFormat formatMonth = new SimpleDateFormat("MM");
                String month = formatMonth.format(time);
                SimpleDateFormat formatDay = new SimpleDateFormat("dd");
                String day = formatDay.format(time);

                int yearInt = Integer.parseInt(year);
                int monthInt = Integer.parseInt(month);
                int dayInt = Integer.parseInt(day);

                LocalDate dt = new LocalDate(yearInt, monthInt, dayInt);

                LocalDate now = new LocalDate();
                // yearsBetween counts only whole years, so a birthday one day short of its 24th
                // anniversary gives 23.
                Years age = Years.yearsBetween(dt, now);
                // The age is only added when the birthday parses.
                holder.mTextView.setText(u.getFirst_name() + ", " + age.getYears());
            } catch (Exception e) {
                e.printStackTrace();
            }


            // Runs on every bind, always on the same shared socket.
            socket.connect();
            // The listener is replaced on each bind, so a recycled card opens the person it now
            // shows.
            holder.mCardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                Context context = mContext;
                // The position is read at click time rather than captured at bind, because items
                // can move after binding; NO_POSITION means the card has no current item.
                Integer pos = holder.getAdapterPosition();

                if (mDataset.size() > pos && pos != RecyclerView.NO_POSITION) {
                    Matches people = mDataset.get(pos);
                    // Intent extras are looked up by exact key, so renaming a key here hides that
                    // value from any reader using the old key.
                    Intent intent = new Intent(context, DetailActivity2.class);
                    intent.putExtra("com.bravevik.DetailActivity2.name", people.getFirst_name());
                    intent.putExtra("com.bravevik.DetailActivity2.picture", people.getPicture());
                    intent.putExtra("com.bravevik.DetailActivity2.picture1", people.getPicture1());
                    intent.putExtra("com.bravevik.DetailActivity2.picture2", people.getPicture2());
                    intent.putExtra("com.bravevik.DetailActivity2.picture3", people.getPicture3());
                    intent.putExtra("com.bravevik.DetailActivity2.picture4", people.getPicture4());
                    intent.putExtra("com.bravevik.DetailActivity2.birthday", people.getUser_birthday());
                    intent.putExtra("com.bravevik.DetailActivity2.about", people.getAbout());
                    intent.putExtra("com.bravevik.DetailActivity2.id", people.get_id());
                    intent.putExtra("com.bravevik.DetailActivity2.education", people.getEducation());
                    intent.putExtra("com.bravevik.DetailActivity2.online", people.getOnline());
                    intent.putExtra("com.bravevik.DetailActivity2.work", people.getWork());
                    intent.putExtra("com.bravevik.DetailActivity2.gender", people.getGender());
                    intent.putExtra("com.bravevik.DetailActivity2.hobbies", people.getHobbies());
                    intent.putExtra("com.bravevik.DetailActivity2.location", people.getLocation());
                    intent.putExtra("com.bravevik.DetailActivity2.androidID", people.getAndroidID());
                    intent.putExtra("com.bravevik.DetailActivity2.iosID", people.getIosID());
                    intent.putExtra("com.bravevik.DetailActivity2.latitude", people.getlatitude());
                    context.startActivity(intent);

                    Date date = new Date();
                    // Epoch milliseconds, unlike the second-based online and birthday values.
                    long currentTime = date.getTime();
                    Me me = new Me(mContext);

                    // Read back from the intent, so it always equals people.getFirst_name().
                    recipientname = intent.getStringExtra("com.bravevik.DetailActivity2.name");
                    // The visitor's own name and id come from Me; the opened person's id and name
                    // come from people.
                    final String name = me.loadMe().getFirst_name();
                    final String myId = me.loadMe().get_id();

                    JSONObject json = new JSONObject();
                    try {
                        json.put("user", myId);
                        json.put("recipient", people.get_id());
                        json.put("username", name);
                        json.put("recipientname", recipientname);
                        json.put("time", currentTime);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Sent even if a put threw, in which case the message holds only the fields
                    // added before the failure.
                    socket.emit("client-visit:message", json);
                }
            }
        });


            // An empty picture URL falls back to a placeholder chosen by gender.
            // A recycled card may still be loading the last person's picture.
            Picasso.with(mContext).cancelRequest(holder.mImageView);
            if(!imageUrl.equals("")) {
                ImageView iw = holder.mImageView;
                Picasso.with(mContext).load(imageUrl).into(iw);
            }else{
                if(isMale) {
                    Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.placeholder_male);
                    RoundedBitmapDrawable drw = RoundedBitmapDrawableFactory.create(mContext.getResources(), icon);
                    drw.setCircular(false);
                    holder.mImageView.setImageDrawable(drw);
                }else if(!isMale){
                    Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.placeholder_female);
                    RoundedBitmapDrawable drw = RoundedBitmapDrawableFactory.create(mContext.getResources(), icon);
                    drw.setCircular(false);
                    holder.mImageView.setImageDrawable(drw);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero items.
        return (mDataset != null)? mDataset.size() : 0;
    }

    /**
     * Turns epoch seconds into a month/day/year string in the default time zone. An empty source
     * returns an empty string, and a non-numeric one throws NumberFormatException.
     */
    private String getDate(String source) {
        String convertedDate="";


        if(!source.equals("")) {
            final Long date = Long.parseLong(source);
            Date time = new Date(date * 1000);

            SimpleDateFormat formatYear = new SimpleDateFormat("yyyy");
            SimpleDateFormat formatMonth = new SimpleDateFormat("MM");
            SimpleDateFormat formatDay = new SimpleDateFormat("dd");

            String year = "";
            String month = "";
            String day;

            if (formatYear.format(time).split("").length > 2) {
                year = formatYear.format(time);
            } else {
                year = "0" + formatYear.format(time);
            }

            if (formatMonth.format(time).split("").length > 2) {
                month = formatMonth.format(time);
            } else {
                month = "0" + formatMonth.format(time);
            }


            if (formatDay.format(time).split("").length > 2) {
                day = formatDay.format(time);
            } else {
                day = "0" + formatDay.format(time);
            }

            // Parts are joined in month/day/year order, separated by slashes.
            convertedDate = month + "/" + day + "/" + year;
        }

        return convertedDate;
    }



    /**
     * Shows a long toast; any exception from creating or showing it is only logged.
     */
    private void makeToast(String string) {
        try{
            Toast.makeText(mContext, string, Toast.LENGTH_LONG).show();
        }catch(Exception e) {
            e.printStackTrace();
        }
    }
}
