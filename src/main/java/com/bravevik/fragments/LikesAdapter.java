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

/**
 * Binds a list of People to cards showing a name, an avatar and an online indicator, and opens the
 * detail screen when a card is tapped.
 */
public class LikesAdapter extends RecyclerView.Adapter<LikesAdapter.MyViewHolder> {
    private ArrayList<People> mDataset;
    public Context mContext;
    private Socket socket;
    private String recipientname;
    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView mImageView;
        public TextView mTextView;
        public TextView mText;
        public CardView mCardView;
        public ImageView mNotification;
        public ImageView mNotification2;

        public MyViewHolder(View v) {
            super(v);
            mCardView = v.findViewById(R.id.card_view);
            mTextView = v.findViewById(R.id.tv_text);
            mImageView = v.findViewById(R.id.iv_image);
            mNotification = v.findViewById(R.id.notification);
        }
    }

    /**
     * This replaces the contents in place and redraws every row, since no item-level change is
     * reported. The new items are copied first, so the list the adapter holds may be passed too.
     */
    public void updateData(ArrayList<People> viewModels) {
        ArrayList<People> items = new ArrayList<>(viewModels);
        mDataset.clear();
        mDataset.addAll(items);
        this.notifyDataSetChanged();
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public LikesAdapter(ArrayList<People> myDataset , Context context) {

        try {
            socket = IO.socket(ChatServer.URL);
        } catch (URISyntaxException e) {
            Log.d("myTag", e.getMessage());
        }
        // The caller's list is kept, not copied, so updateData and any outside change to that list
        // act on the same object.
        mDataset = myDataset;
        mContext = context;
        // Joda-Time's time zone data must be loaded before DateTime.now() and LocalDate are used
        // while binding rows.
        JodaTimeAndroid.init(context);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public LikesAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent,
                                                        int viewType) {
        // create a new view
        View v;
        // API 19 and below get the small card layout, and newer versions get the grid card.
        if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT ){
             v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.small_card_item, parent, false);
        }else{

            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_item_grid, parent, false);
        }

        MyViewHolder vh = new MyViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        if (mDataset.size() > position) {

            if (!(mDataset.size() == 0)) {
                People u = null;
                try {
                    u = mDataset.get(position);

                    // A null entry skips binding, leaving the row with whatever this holder last
                    // showed.
                    if (u == null) {
                        throw new Exception("Out of boundaries");
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                    return;
                }

                String onl = u.getOnline();

                final String imageUrl = u.getPicture();
                Boolean isMale = u.getGender();
                // Time code
                // 1000 milisec per sec
                DateTime date = DateTime.now();
                // The online timestamp is in seconds, so both thresholds are cut down from
                // milliseconds to seconds. If now is 100,000 s, the 30-minute bound is 98,200 and
                // the 720-minute (12 hour) bound is 56,800.
                Long dateMinutesBack = date.minusMinutes(30).getMillis() / 1000;
                Long dateMinutes = date.minusMinutes(720).getMillis() / 1000;

                try {

                    // A null or non-numeric online value throws here and is caught, and the icon
                    // is hidden.
                    Long online = Long.parseLong(onl);
                    // The comparisons are strict, so a user seen exactly 30 minutes ago falls into
                    // the 12 hour band, and one seen exactly 12 hours ago gets no icon.
                    if (online > dateMinutesBack) {
                        holder.mNotification.setVisibility(View.VISIBLE);
                        Picasso.with(mContext)
                                .load(R.drawable.online_1)
                                .into(holder.mNotification);
                    } else if (online > dateMinutes) {
                        holder.mNotification.setVisibility(View.VISIBLE);
                        Picasso.with(mContext)
                                .load(R.drawable.not_online_1)
                                .into(holder.mNotification);
                    } else {
                        holder.mNotification.setVisibility(View.GONE);
                    }
                } catch (Exception e1) {
                    holder.mNotification.setVisibility(View.GONE);
                    e1.printStackTrace();
                }



                String user_birthday = u.getUser_birthday();
                holder.mTextView.setText(u.getFirst_name());
                try {
                    Long birth = Long.parseLong(user_birthday);
                    Date stime = new Date(birth*1000L); // *1000 is to convert seconds to milliseconds
                    SimpleDateFormat sdfyear = new SimpleDateFormat("yyyy"); // the format of your date
                    String year = sdfyear.format(stime);
                    SimpleDateFormat sdfmonth = new SimpleDateFormat("MM"); // the format of your date
                    String month = sdfmonth.format(stime);
                    SimpleDateFormat sdfday = new SimpleDateFormat("dd"); // the format of your date
                    String day = sdfday.format(stime);

                    // SimpleDateFormat uses the device's default time zone, so the birthday
                    // becomes the local calendar day before it is built into a LocalDate.
                    LocalDate dt = new LocalDate(Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day));
                    LocalDate now = new LocalDate();
                    Years.yearsBetween(dt, now);

                } catch (Exception e1) {
                    e1.printStackTrace();

                }

                socket.connect();
                holder.mCardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        final Context context = mContext;
                        // The position is read at click time rather than captured at bind time,
                        // because rows can move after binding. It is NO_POSITION while the holder
                        // has no adapter position, and the size check covers a list that shrank
                        // since the bind.
                        Integer pos = holder.getAdapterPosition();

                        if (mDataset.size() > pos) {
                            if (pos != RecyclerView.NO_POSITION) {

                                final People item = mDataset.get(pos);

                                // Extras are looked up by their exact key string, so each key here
                                // must match the one read by the receiving activity.
                                Intent intent = new Intent(context, DetailActivity2.class);
                                intent.putExtra("com.bravevik.DetailActivity2.name", item.getFirst_name());
                                intent.putExtra("com.bravevik.DetailActivity2.picture", item.getPicture());
                                intent.putExtra("com.bravevik.DetailActivity2.picture1", item.getPicture1());
                                intent.putExtra("com.bravevik.DetailActivity2.picture2", item.getPicture2());
                                intent.putExtra("com.bravevik.DetailActivity2.picture3", item.getPicture3());
                                intent.putExtra("com.bravevik.DetailActivity2.picture4", item.getPicture4());
                                intent.putExtra("com.bravevik.DetailActivity2.birthday", item.getUser_birthday());
                                intent.putExtra("com.bravevik.DetailActivity2.about", item.getAbout());
                                intent.putExtra("com.bravevik.DetailActivity2.id", item.get_id());
                                intent.putExtra("com.bravevik.DetailActivity2.education", item.getEducation());
                                intent.putExtra("com.bravevik.DetailActivity2.online", item.getOnline());
                                intent.putExtra("com.bravevik.DetailActivity2.work", item.getWork());
                                intent.putExtra("com.bravevik.DetailActivity2.hobbies", item.getHobbies());
                                intent.putExtra("com.bravevik.DetailActivity2.gender", item.getGender());
                                intent.putExtra("com.bravevik.DetailActivity2.location", item.getLocation());
                                intent.putExtra("com.bravevik.DetailActivity2.androidID", item.getAndroidID());
                                intent.putExtra("com.bravevik.DetailActivity2.iosID", item.getIosID());
                                intent.putExtra("com.bravevik.DetailActivity2.latitude", item.getlatitude());



                                // Starting an activity from a non-Activity context without
                                // FLAG_ACTIVITY_NEW_TASK throws, so mContext needs to be an
                                // Activity here.
                                context.startActivity(intent);

                                Date date = new Date();
                                // This time is in milliseconds, unlike the seconds used for the
                                // online and birthday values.
                                long time = date.getTime();
                                // Building a JSONObject for message construct
                                Me me = new Me(mContext);
                                recipientname = intent.getStringExtra("com.bravevik.DetailActivity2.name");
                                String myname = me.loadMe().getFirst_name();
                                String myid = me.loadMe().get_id();
                                JSONObject jsonObject = new JSONObject();
                                try {
                                    jsonObject.put("user", myid);
                                    jsonObject.put("recipient", item.get_id());
                                    jsonObject.put("username", myname);
                                    jsonObject.put("recipientname", recipientname);
                                    jsonObject.put("time", time);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                socket.emit("client-visit:message", jsonObject);
                            }
                        }
                    }
                });

                // A non-empty URL is loaded through Picasso as a circle, and an empty one falls
                // back to a gender placeholder bundled with the app.
                // A recycled card may still be loading the last person's picture.
                Picasso.with(mContext).cancelRequest(holder.mImageView);
                if (!imageUrl.equals("")) {
                    // create circular image
                    ImageView iw = holder.mImageView;
                    Picasso.with(mContext)
                            .load(imageUrl)
                            .transform(new CircleTransform())
                            .into(iw);

                } else {
                    if (isMale) {

                        Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(),
                                R.drawable.placeholder_male);

                        RoundedBitmapDrawable drw =
                                RoundedBitmapDrawableFactory.create(mContext.getResources(), icon);
                        drw.setCircular(false);
                        holder.mImageView.setImageDrawable(drw);
                    } else if (!isMale) {
                        Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(),
                                R.drawable.placeholder_female);

                        RoundedBitmapDrawable drw =
                                RoundedBitmapDrawableFactory.create(mContext.getResources(), icon);
                        drw.setCircular(false);
                        holder.mImageView.setImageDrawable(drw);
                    }
                }
            }
        }
    }






    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // A null dataset reports zero rows instead of throwing.
        return mDataset != null ? mDataset.size() : 0;
    }

    private void makeToast(String text) {
        try {

            Toast.makeText(mContext, text
                    , Toast.LENGTH_LONG).show();
        } catch (
                Exception e
                )

        {
            e.printStackTrace();
        }
    }
}
