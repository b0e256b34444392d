/*
 * Fills display-only profile cards for a CardStackView from a list of People, using the item_card2
 * layout. getView reuses or inflates a card through ViewHolder, then writes the name with age,
 * distance, three percentage scores and work. It loads the picture with Picasso, falling back to a
 * gender placeholder when loading fails or no picture URL is given. Unlike CardItemAdapter, it
 * binds no buttons, online badge or chat socket.
 */
package com.bravevik.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.bravevik.R;
import com.bravevik.internals.CardStackView;
import com.bravevik.models.People;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.LocalDate;
import org.joda.time.Years;

public class CardItemAdapter2 extends ArrayAdapter<People> {

	private Activity activity;
	private CardStackView cardStackView;

	/**
	 * Passes 0 as the layout resource because getView inflates item_card2 itself.
	 */
	public CardItemAdapter2(Activity activity, CardStackView cardStackView) {
		super(activity, 0);
			this.activity = activity;
			this.cardStackView = cardStackView;
	}

	@Override
	/** Bind items to card item layout. */

	public View getView(int position, View contentView, ViewGroup parent) {
		// A recycled contentView carries its ViewHolder as its tag, so view lookups run once per
		// inflated card.
		ViewHolder holder;
		if (contentView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			contentView = inflater.inflate(R.layout.item_card2, parent, false);
			holder = new ViewHolder(contentView);
			contentView.setTag(holder);
		} else {
			holder = (ViewHolder) contentView.getTag();
		}
		People spot = getItem(position);
		String Inbirthday = spot.getUser_birthday();
		final Boolean isMale = spot.getGender();
		// The plain name is set before the age step so it remains if parsing fails.
		holder.name.setText(spot.getFirst_name());
		try {
			// Without a null check, a missing birthday throws here and is caught below, so the
			// name line shows no age.
			Long birth = Long.parseLong(Inbirthday);
			// Seconds since the epoch become milliseconds for Date; the date parts are read in the
			// default time zone and rebuilt as a LocalDate, and yearsBetween counts only whole
			// years, so a birthday one day away still gives the lower age.
			Date time = new Date(birth * 1000L);
			SimpleDateFormat formatYear = new SimpleDateFormat("yyyy");
			String year = formatYear.format(time);
			SimpleDateFormat formatMonth = new SimpleDateFormat("MM");
			String month = formatMonth.format(time);
			SimpleDateFormat formatDay = new SimpleDateFormat("dd");
			String day = formatDay.format(time);
			LocalDate dt = new LocalDate(Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day));
			LocalDate now = new LocalDate();
			Years age = Years.yearsBetween(dt, now);
			holder.name.setText(spot.getFirst_name() + ", " + age.getYears());
		} catch (Exception e){
			e.printStackTrace();
		}
		// The unit here is a literal " km" rather than the R.string.km resource.
		holder.distance.setText(spot.getDistance() + " km");
		holder.match.setText(getContext().getResources().getString(R.string.compatibility));
		holder.number1.setText(getContext().getResources().getString(R.string.number1) + ": " + spot.getNumber1() + " %");
		holder.number2.setText(getContext().getResources().getString(R.string.number2) + ": " + spot.getNumber2() + " %");
		holder.number3.setText(getContext().getResources().getString(R.string.number3) + ": " + spot.getNumber3() + " %");
		holder.work.setText(spot.getWork());

		String imageUrl = spot.getPicture();
		// fit() defers the load until the ImageView is measured; centerCrop then fills it and
		// trims the overflow.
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
								// A null gender skips both branches, leaving no placeholder after
								// a failed load.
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
			// Clearing first means a null gender leaves an empty image rather than the earlier
			// one.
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
	 * Only the views this layout fills are looked up; button, buttonNo, about and education are
	 * never assigned and stay null.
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
			image = view.findViewById(R.id.item_card_image);
		}
	}
}
