/*
 * Shows people from a list as RecyclerView cards, each with a first name, a photo or gender
 * placeholder, and an online marker worked out from a last-seen time in epoch seconds. The
 * constructor keeps the caller's list and creates a Socket.IO client. Each bind connects that
 * client and attaches a click handler. A tap opens DetailActivity2 with the person's fields as
 * extras, then emits a visit event naming the current user and the person tapped. updateData swaps
 * the list contents in place and redraws every card.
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

public class VisitsAdapter extends RecyclerView.Adapter<VisitsAdapter.MyViewHolder> {
    public Context mContext;
    /**
     * Holds the same list object the caller passed in, so changes made through either reference
     * are seen by both.
     */
    private ArrayList<People> mDataset;
    /**
     * Created once per adapter and shared by every card's click handler.
     */
    private Socket socket;
    /**
     * Written on each card tap and read only within that same tap.
     */
    private String recipientname;

    public VisitsAdapter(ArrayList<People> myDataset, Context context) {

        try {
            socket = IO.socket(ChatServer.URL);
        } catch (URISyntaxException e) {
            Log.d("myTag", e.getMessage());
        }

        mDataset = myDataset;
        mContext = context;

        // Joda-Time on Android needs this init before time-zone work, and onBindViewHolder calls
        // DateTime.now and LocalDate.
        JodaTimeAndroid.init(context);

    }

    /**
     * Works on the same list object given to the constructor, so the caller's list changes too.
     * The new items are copied first, so that same list may be passed back in.
     */
    public void updateData(ArrayList<People> viewModels) {
        ArrayList<People> items = new ArrayList<>(viewModels);
        mDataset.clear();
        mDataset.addAll(items);
        notifyDataSetChanged();
    }

    // Create new views (invoked by the layout manager)
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        View v;
        // API level 19 and below get the small card layout and newer devices get the grid card.
        // viewType is not consulted, so every row uses one layout.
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

        // Guards against a position past the end if the list shrank before the layout manager
        // caught up.
        if (mDataset.size() > position && mDataset.size() != 0) {


            People u;
            try {
                u = mDataset.get(position);
                // A null entry is turned into an exception so that it shares the catch path, which
                // returns without binding this card.
                if (u == null) {
                    throw new Exception("Out of boundaries");
                }
            } catch (Exception e1) {
                e1.printStackTrace();
                return;
            }
            String onl = u.getOnline();
            String imageUrl = u.getPicture();
            Boolean isMale = u.getGender();

            // Online indicator: seen within the last 30 minutes, or within the last 12 hours
            DateTime date = DateTime.now();
            // The last-seen value is compared in epoch seconds, so the millisecond results are
            // divided by 1000.
            Long dateMinutesBack = date.minusMinutes(30).getMillis() / 1000;

            // 12 hours back: with now = 1,000,000 s, this is 956,800 s. A value of 999,000 gets
            // online_1, 970,000 gets not_online_1, and anything older hides the marker, as does a
            // value that does not parse.
            Long dateMinutes = date.minusMinutes(60*12).getMillis() / 1000;
            try {
                Long online = Long.parseLong(onl);
                if (online > dateMinutesBack) {
                    holder.mNotification.setVisibility(View.VISIBLE);
                    Picasso.with(mContext).load(R.drawable.online_1).into(holder.mNotification);
                } else if (online > dateMinutes) {
                    holder.mNotification.setVisibility(View.VISIBLE);
                    Picasso.with(mContext).load(R.drawable.not_online_1).into(holder.mNotification);
                } else {
                    holder.mNotification.setVisibility(View.GONE);
                }
            } catch (Exception e1) {
                holder.mNotification.setVisibility(View.GONE);
                e1.printStackTrace();
            }


            // The name is set before the birthday parse, so a bad birthday does not leave the card
            // without a name.
            String user_birthday = u.getUser_birthday();
            holder.mTextView.setText(u.getFirst_name());
            try {
                Long birth = Long.parseLong(user_birthday);

                // The birthday is stored in epoch seconds and Date takes milliseconds.
                Date time = new Date(birth * 1000);

                // Year, month and day come from formatting in the device's default time zone, so
                // the calendar day can shift with the zone.
                SimpleDateFormat fmt0 = new SimpleDateFormat("yyyy");
                String year = fmt0.format(time);


                SimpleDateFormat fmt1 = new SimpleDateFormat("MM");
                String month = fmt1.format(time);


                SimpleDateFormat fmt2 = new SimpleDateFormat("dd");
                String day = fmt2.format(time);


                LocalDate dt = new LocalDate(Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day));
                // this is the date to compare to
                LocalDate now = new LocalDate();
                // Counts whole years only, so a birthday later in the current year gives one less.
                Years age = Years.yearsBetween(dt, now);


            } catch (Exception e1) {
                e1.printStackTrace();
            }

            // Connects on every bind, and the click handlers below emit through this same socket.
            socket.connect();

            holder.mCardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Context context = mContext;
                    // The position is read when the tap happens rather than captured at bind time,
                    // so moves and removals made since binding are taken into account.
                    Integer pos = holder.getAdapterPosition();
                    // NO_POSITION arrives while the item is being removed or before layout; the
                    // size check covers a list that has shrunk.
                    if (mDataset.size() > pos && pos != RecyclerView.NO_POSITION) {

                        People people = mDataset.get(pos);

                        Intent intent = new Intent(context, DetailActivity2.class);
                        // Each extra key is the activity class name plus a field name, and the
                        // receiving activity must read the same keys.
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
                        intent.putExtra("com.bravevik.DetailActivity2.hobbies", people.getHobbies());
                        intent.putExtra("com.bravevik.DetailActivity2.gender", people.getGender());
                        intent.putExtra("com.bravevik.DetailActivity2.location", people.getLocation());
                        intent.putExtra("com.bravevik.DetailActivity2.androidID", people.getAndroidID());
                        intent.putExtra("com.bravevik.DetailActivity2.iosID", people.getIosID());
                        intent.putExtra("com.bravevik.DetailActivity2.latitude", people.getlatitude());
                        // The visit event is emitted after the detail screen starts, and neither
                        // waits for the other.
                        context.startActivity(intent);

                        Date date = new Date();
                        // Milliseconds since the epoch, unlike the seconds used for last-seen and
                        // birthday.
                        long t = date.getTime();
                        Me me = new Me(mContext);
                        // Reads back the first name put into the intent above, so it equals
                        // people.getFirst_name().
                        recipientname = intent.getStringExtra("com.bravevik.DetailActivity2.name");
                        String name = me.loadMe().getFirst_name();
                        String myId = me.loadMe().get_id();
                        JSONObject obj = new JSONObject();

                        // If any put fails, the exception is printed and the partly filled object
                        // is still emitted.
                        try {
                            obj.put("user", myId);
                            obj.put("recipient", people.get_id());
                            obj.put("username", name);
                            obj.put("recipientname", recipientname);
                            obj.put("time", t);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Sends user and recipient ids and names plus the tap time under the
                        // client-visit:message event.
                        socket.emit("client-visit:message", obj);

                    }

                }
            });




            // An empty URL falls back to a gender placeholder. A non-empty URL is loaded through
            // Picasso, which crops it to a circle.
            // A recycled card may still be loading the last person's picture.
            Picasso.with(mContext).cancelRequest(holder.mImageView);
            // This branch is reached only when the photo URL is non-empty.
            if (!imageUrl.equals("")) {
                ImageView iw = holder.mImageView;
                Picasso.with(mContext).load(imageUrl).transform(new CircleTransform()).into(iw);
            } else if (isMale) {
                Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(),
                        R.drawable.placeholder_male);
                RoundedBitmapDrawable drw = RoundedBitmapDrawableFactory.create(mContext.getResources(), icon);
                // Unlike the circle-cropped photo, the placeholder keeps its plain shape.
                drw.setCircular(false);
                holder.mImageView.setImageDrawable(drw);
            } else {
                // Reached only when isMale is false, so this test always passes here.
                if (!isMale) {
                    Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(),
                            R.drawable.placeholder_female);
                    RoundedBitmapDrawable drw = RoundedBitmapDrawableFactory.create(mContext.getResources(), icon);
                    drw.setCircular(false);
                    holder.mImageView.setImageDrawable(drw);
                }
            }



        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // A null list counts as empty instead of throwing.
        return mDataset != null ? mDataset.size() : 0;
    }


    private void makeToast(String text) {
        // Any exception from creating or showing the toast is printed and not passed on.
        try {
            Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Holds the views one card needs, so binding does not search the layout again.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView mText;
        public TextView mTextView;
        public ImageView mImageView;
        public CardView mCardView;
        public ImageView mNotification;
        public ImageView mNotification2;

        public MyViewHolder(View v) {

            super(v);
            // The ids must exist in both card layouts chosen in onCreateViewHolder, or
            // findViewById returns null for the missing ones.
            mCardView = v.findViewById(R.id.card_view);
            mTextView = v.findViewById(R.id.tv_text);
            mImageView = v.findViewById(R.id.iv_image);
            // mText and mNotification2 are not looked up in this constructor, so it leaves them
            // null.
            mNotification = v.findViewById(R.id.notification);

        }
    }
}
