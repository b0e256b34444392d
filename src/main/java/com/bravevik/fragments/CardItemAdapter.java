/*
 * Fills swipeable profile cards for a CardStackView from a list of People. getView reuses or
 * inflates an item_card layout through ViewHolder. It then writes the name with age, a recency
 * badge from the last-online time, distance, three percentage scores and work, and loads the
 * picture with Picasso, falling back to a gender placeholder. Each card's yes and no buttons post
 * a ReviewRequest, swipe the stack right or left, and emit a like or visit event with both users'
 * ids and names over a Socket.IO socket to ChatServer.URL. The click handlers write the shared
 * username, userid, myId and name fields before building each event.
 */
package com.bravevik.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.bravevik.R;
import com.bravevik.internals.CardStackView;
import com.bravevik.internals.SwipeDirection;
import com.bravevik.models.People;
import com.bravevik.requests.ReviewRequest;
import com.bravevik.utils.ChatServer;
import com.bravevik.utils.Me;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.Years;
import org.json.JSONException;
import org.json.JSONObject;

public class CardItemAdapter extends ArrayAdapter<People> {

	/**
	 * Created in the constructor and connected on every getView; each button click replaces it
	 * with a new socket before emitting.
	 */
	private Socket socket;
    /**
     * username, userid, myId and name are overwritten on each button click from the current user
     * and the clicked card, so they hold only the latest click's values.
     */
    private String username;
    private String userid;
    private String myId;
    private String name;
    private Activity activity;
    private CardStackView cardStackView;
    private People people;
    /**
     * Same object as activity; used for the Picasso badge loads and for toasts.
     */
    public Context mContext;

	/**
	 * Passes 0 as the layout resource because getView inflates item_card itself.
	 */
	public CardItemAdapter(Activity activity, CardStackView cardStackView) {
		super(activity, 0);
        try {
            // IO.socket only builds the client; no connection opens until connect() is called in
            // getView.
            socket = IO.socket(ChatServer.URL);
        } catch (URISyntaxException e) {
            Log.d("myTag", e.getMessage());
            }
            this.activity = activity;
            this.mContext = activity;
            this.cardStackView = cardStackView;

			}

	@Override
	@NonNull
	/** Bind items to card item layout. */

	public View getView(final int position, View contentView,
					@NonNull ViewGroup parent) {
		// A recycled contentView already carries its ViewHolder as its tag, so the id lookups run
		// once per inflated card.
		ViewHolder holder;
		if (contentView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			contentView = inflater.inflate(R.layout.item_card, parent, false);
			holder = new ViewHolder(contentView);
			contentView.setTag(holder);
		} else {
			holder = (ViewHolder) contentView.getTag();
		}
		final People spot = getItem(position);
		String Inbirthday = spot.getUser_birthday();
		// spot and isMale are final so the click listeners and the Picasso callback below capture
		// this card's person.
		final Boolean isMale = spot.getGender();

		socket.connect();
		// The plain name is set first so it still shows if the age computation below fails.
		holder.name.setText(spot.getFirst_name());
		try {
			if (spot.getUser_birthday() != null) {
				// The birthday string holds seconds since the epoch, and times 1000 gives the
				// milliseconds Date expects; a non-numeric string throws here and the card keeps
				// the plain name.
				Long birth = Long.parseLong(Inbirthday);
				Date time = new Date(birth * 1000L);
				SimpleDateFormat formatYear = new SimpleDateFormat("yyyy");
				String year = formatYear.format(time);
				SimpleDateFormat formatMonth = new SimpleDateFormat("MM");
				String month = formatMonth.format(time);
				SimpleDateFormat formatDay = new SimpleDateFormat("dd");
				String day = formatDay.format(time);
				// Year, month and day are read in the device's default time zone and rebuilt as a
				// Joda LocalDate, so yearsBetween counts whole years: born on day 15 of month 06
				// and checked on day 14 of month 06 twenty-five years later gives 24, not 25.
				LocalDate dt = new LocalDate(Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day));
				LocalDate now = new LocalDate();
				Years age = Years.yearsBetween(dt, now);
				holder.name.setText(spot.getFirst_name() + ", " + age.getYears());
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		DateTime date = DateTime.now();
		// Both cutoffs are in seconds to match the online timestamp: 30 minutes and 720 minutes
		// (12 hours) before now.
		Long dateMinutesBack = date.minusMinutes(30).getMillis()/1000;
		Long dateMinutes = date.minusMinutes(720).getMillis()/1000;
		try{
			// Seen 10 minutes ago shows online_1, 5 hours ago shows not_online_1, and 13 hours ago
			// hides the badge; a value exactly on a cutoff falls to the next branch because the
			// tests are strict, and a null or non-numeric value throws so the catch hides the
			// badge.
			Long online = Long.parseLong(spot.getOnline());
			if (online > dateMinutesBack){
				// Visibility is set in every branch because a recycled card may carry the previous
				// person's badge state.
				holder.mNotification.setVisibility(View.VISIBLE);
				Picasso.with(mContext).load(R.drawable.online_1).into(holder.mNotification);
			}
			else if(online > dateMinutes){
				holder.mNotification.setVisibility(View.VISIBLE);
				Picasso.with(mContext).load(R.drawable.not_online_1).into(holder.mNotification);
			}
			else{
				holder.mNotification.setVisibility(View.GONE);
			}
		} catch (Exception e){
			holder.mNotification.setVisibility(View.GONE);
			e.printStackTrace();
		}
		holder.distance.setText(spot.getDistance() + " " + getContext().getResources().getString(R.string.km));
		holder.match.setText(getContext().getResources().getString(R.string.compatibility));
		holder.number1.setText(getContext().getResources().getString(R.string.number1) + ": " + spot.getNumber1() + " %");
		holder.number2.setText(getContext().getResources().getString(R.string.number2) + ": " + spot.getNumber2() + " %");
		holder.number3.setText(getContext().getResources().getString(R.string.number3) + ": " + spot.getNumber3() + " %");
		holder.work.setText(spot.getWork());

		// Listeners are reset on every bind so a recycled card's buttons act on the person now
		// shown.
		holder.button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Records a "yes" review from the current user for this card's person, then pushes
				// the card off-screen to the right with a large x offset.
				new ReviewRequest(activity, new Me(getContext()).loadMe().get_id(), spot.get_id(), "yes").makeRequest();
				cardStackView.swipe(new Point(+8000, 0), SwipeDirection.Right);
				try {
					// If the URI fails, the log records it and the socket made earlier stays in
					// the field.
					socket = IO.socket(ChatServer.URL);
				} catch (URISyntaxException e) {
					Log.d("myTag", e.getMessage());
				}
				socket.connect();
				Date date = new Date();
				final long currentTime = date.getTime();
				final Me me = new Me(getContext());
				myId = me.loadMe().get_id();
				username = me.loadMe().getFirst_name();
				name = spot.getFirst_name();
				userid = spot.get_id();

				// If a put fails, a toast is shown but the event is still emitted with the fields
				// added before the failure.
				JSONObject json = new JSONObject();
				try {
					json.put("user", myId);
					json.put("recipient",userid);
					json.put("username", username);
					json.put("recipientname", name);
					json.put("time", currentTime);
				} catch (JSONException e) {
					e.printStackTrace();
					makeToast("something went wrong");
				}
				// The time field is the click moment in milliseconds, unlike the seconds used for
				// birthday and online.
				socket.emit("client-like:message",json);
			}
		});

		holder.buttonNo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Mirrors the yes handler with a "no" review, a left swipe, and a client-visit
				// event instead of client-like.
				new ReviewRequest(activity, new Me(getContext()).loadMe().get_id(), spot.get_id(), "no").makeRequest();
				cardStackView.swipe(new Point(-8000, 0), SwipeDirection.Left);
				try {
					socket = IO.socket(ChatServer.URL);
				} catch (URISyntaxException e) {
					Log.d("myTag", e.getMessage());
				}
				socket.connect();
				Date date = new Date();
				final long currentTime = date.getTime();
				final Me me = new Me(getContext());
				myId = me.loadMe().get_id();
				username = me.loadMe().getFirst_name();
				name = spot.getFirst_name();
				userid = spot.get_id();

				JSONObject json = new JSONObject();
				try {
					json.put("user", myId);
					json.put("recipient",spot.get_id());
					json.put("username", username);
					json.put("recipientname", name);
					json.put("time", currentTime);
				} catch (JSONException e) {
					e.printStackTrace();
					makeToast("something went wrong");
				}
				socket.emit("client-visit:message",json);
			}
		});

		String imageUrl = spot.getPicture();
		// fit() waits until the ImageView is measured, then centerCrop fills it and trims the
		// overflow.
		if (!imageUrl.equals("")) {
			Picasso.with(activity)
					.load(imageUrl)

					.fit()
					.centerCrop()
					.into(holder.image, new Callback() {
						@Override
						public void onSuccess() {
							//All is well
						}

						@Override
						public void onError() {
							// loading failed, fall back to a placeholder by gender
							if(isMale != null) {
								// Reached only when gender is known; a null gender leaves the
								// failed view without a placeholder.
								if (isMale.booleanValue()) {
									Log.d("Picasso", "Image load failed");
									Bitmap icon = BitmapFactory.decodeResource(getContext().getResources(),
											R.drawable.placeholder_male);
									RoundedBitmapDrawable drw = RoundedBitmapDrawableFactory.create(getContext().getResources(), icon);
									holder.image.setImageDrawable(drw);
								} else {
									Log.d("Picasso", "Image load failed");
									Bitmap icon = BitmapFactory.decodeResource(getContext().getResources(),
											R.drawable.placeholder_female);
									RoundedBitmapDrawable drw = RoundedBitmapDrawableFactory.create(getContext().getResources(), icon);
									holder.image.setImageDrawable(drw);
								}
							}
						}
					});


		} else {
			//imageUrl was empty, check if female male and set placeholder accordingly; a recycled
			// card may still show, or be loading, the last person's picture
			Picasso.with(activity).cancelRequest(holder.image);
			// Clearing first means a person with no gender shows an empty image rather than the
			// earlier one.
			holder.image.setImageDrawable(null);
			if(isMale != null) {
				if (isMale.booleanValue()) {
					Log.d("Picasso", "Image load failed");
					Bitmap icon = BitmapFactory.decodeResource(getContext().getResources(),
							R.drawable.placeholder_male);
					RoundedBitmapDrawable drw = RoundedBitmapDrawableFactory.create(getContext().getResources(), icon);
					holder.image.setImageDrawable(drw);
				} else {
					Log.d("Picasso", "Image load failed");
					Bitmap icon = BitmapFactory.decodeResource(getContext().getResources(),
							R.drawable.placeholder_female);
					RoundedBitmapDrawable drw = RoundedBitmapDrawableFactory.create(getContext().getResources(), icon);
					holder.image.setImageDrawable(drw);
				}
			}
		}
		return contentView;
	}

	private void removeFirst(){
	}

	/**
	 * Holds the card's child views, found once when the layout is inflated and reused each time
	 * the view is recycled.
	 */
	private class ViewHolder{
		public TextView name;
		public TextView distance;
		public TextView match;
		public TextView number1;
		public TextView number2;
		public TextView number3;
		public TextView work;
		public TextView about;
		public TextView education;
		public ImageView mNotification;
		public ImageView image;
		public ImageButton button;
		public ImageButton buttonNo;

		public ViewHolder(View view) {
			name = view.findViewById(R.id.item_card_name);
			distance = view.findViewById(R.id.item_card_distance);
			match = view.findViewById(R.id.match);
			number1 = view.findViewById(R.id.item_card_number1);
			number2 = view.findViewById(R.id.item_card_number2);
			number3 = view.findViewById(R.id.item_card_number3);
			work = view.findViewById(R.id.item_card_work);
			mNotification = view.findViewById(R.id.notification);
			image = view.findViewById(R.id.item_card_image);
			button = view.findViewById(R.id.buttonYes_1);
			buttonNo = view.findViewById(R.id.buttonNo_1);
		}
	}

	/**
	 * Any exception from building or showing the toast is printed and dropped, so the click that
	 * triggered it carries on.
	 */
	private void makeToast(String s) {
		try {
			Toast.makeText(mContext, s, Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
