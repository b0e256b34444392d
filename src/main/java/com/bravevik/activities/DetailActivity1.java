/*
 * Shows another user's profile from intent extras: a picture slider, text sections that hide when
 * empty, location with a server-fetched distance and three percentages, and buttons to leave or
 * toggle a block. onCreate reads the extras, builds the views and starts getDistance. Its
 * background request passes its numbers to setDist, which writes them on the UI thread. The leave
 * button opens a new socket, emits a visit record naming both users and finishes, and onDestroy
 * later closes whichever socket the field then holds. The block label starts from the stored
 * user's block list and flips after each block request.
 */
package com.bravevik.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.daimajia.slider.library.Transformers.BaseTransformer;
import com.bravevik.R;
import com.bravevik.requests.BlockRequest;
import com.bravevik.utils.ChatServer;
import com.bravevik.utils.Me;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.thread.EventThread;

import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.joda.time.LocalDate;
import org.joda.time.Years;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailActivity1 extends AppCompatActivity{
    private SliderLayout mDemoSlider;
    /**
     * Set by the instance initializer and replaced by each click of the leave button. onDestroy
     * disconnects whichever instance is stored here at that point.
     */
    private Socket socket;
    /**
     * These four labels are written only by setDist, from a runnable posted to the UI thread.
     */
    private TextView distance;
    private TextView number1Lbl;
    private TextView number2Lbl;
    private TextView number3Lbl;
    /**
     * These four fields are filled by the leave button's handler just before it builds the visit
     * message.
     */
    private String myId;
    private String username;
    private String userid;
    private String recipientname;
    /**
     * Current block state shown on the block button. It starts from the stored block list and is
     * flipped on each click.
     */
    private Boolean isBlocked;
    /**
     * Id of the profile being shown, kept in a field because getDistance, the block-list scan and
     * the block handler all use it.
     */
    private String id;
    // The extras are read under the prefix of the class that was started, so that
    // DetailActivity2 and DetailActivityFavourites read the ones their callers put.
    private final String extra = "com.bravevik." + getClass().getSimpleName() + ".";

    {
        // IO.socket only builds the client and does not connect it. A malformed URL is logged and
        // leaves socket null.
        try {
            socket = IO.socket(ChatServer.URL);
        } catch (URISyntaxException e) {
            Log.d("myTag", e.getMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_1);

        //get intent and set all data
        Intent intent = getIntent();
        final String Inname = intent.getStringExtra(extra + "name");
        final String Inpicture = intent.getStringExtra(extra + "picture");
        final String Inpicture1 = intent.getStringExtra(extra + "picture1");
        final String Inpicture2 = intent.getStringExtra(extra + "picture2");
        final String Inpicture3 = intent.getStringExtra(extra + "picture3");
        final String Inpicture4 = intent.getStringExtra(extra + "picture4");
        final String Inabout = intent.getStringExtra(extra + "about");
        final String Inwork = intent.getStringExtra(extra + "work");
        final String Inhobbies = intent.getStringExtra(extra + "hobbies");
        final String InAndroidID = intent.getStringExtra(extra + "androidID");
        final String InIosID = intent.getStringExtra(extra + "iosID");
        final String Inlatitude = intent.getStringExtra(extra + "latitude");
        final String Ineducation = intent.getStringExtra(extra + "education");
        id = intent.getStringExtra(extra + "id");
        final String Inbirthday = intent.getStringExtra(extra + "birthday");
        final String Inonline = intent.getStringExtra(extra + "online");
        // Bundle.getBoolean yields false when this extra is absent.
        final Boolean Ingender = getIntent().getExtras().getBoolean(extra + "gender");

        //set images
        mDemoSlider = findViewById(R.id.slider);
        DefaultSliderView sliderView;
        // The main picture always produces a slide, so the slider is never empty. An empty URL
        // swaps in the placeholder drawable with Fit scaling instead of CenterCrop.
        if (!Inpicture.equals("")){

            sliderView = new DefaultSliderView(this);
            sliderView.image(Inpicture).setScaleType(BaseSliderView.ScaleType.CenterCrop);
            sliderView.bundle(new Bundle());
            sliderView.getBundle().putString("extra","0");
            mDemoSlider.addSlider(sliderView);
            mDemoSlider.setCustomIndicator(findViewById(R.id.custom_indicator));
        }else{
            sliderView = new DefaultSliderView(this);
            sliderView.image(R.drawable.placeholder_male).setScaleType(BaseSliderView.ScaleType.Fit);
            sliderView.bundle(new Bundle());
            sliderView.getBundle().putString("extra","0");
            mDemoSlider.addSlider(sliderView);
            mDemoSlider.setCustomIndicator(findViewById(R.id.custom_indicator));
        }
        // Pictures 1 to 4 each add a slide only when non-empty, in order. A slide's "extra" bundle
        // value keeps its picture index even when earlier pictures are skipped. For example, with
        // only picture3 present the slides are tagged "0" and "3".
        if (!Inpicture1.equals("")){
            DefaultSliderView sliderView1 = new DefaultSliderView(this);
            sliderView1.image(Inpicture1).setScaleType(BaseSliderView.ScaleType.CenterCrop);
            sliderView1.bundle(new Bundle());
            sliderView1.getBundle().putString("extra","1");
            mDemoSlider.addSlider(sliderView1);
            mDemoSlider.setCustomIndicator(findViewById(R.id.custom_indicator));
        }
        if (!Inpicture2.equals("")){
            DefaultSliderView defaultSliderView2 = new DefaultSliderView(this);
            defaultSliderView2.image(Inpicture2).setScaleType(BaseSliderView.ScaleType.CenterCrop);
            defaultSliderView2.bundle(new Bundle());
            defaultSliderView2.getBundle().putString("extra","2");
            mDemoSlider.addSlider(defaultSliderView2);
            mDemoSlider.setCustomIndicator(findViewById(R.id.custom_indicator));
        }
        if (!Inpicture3.equals("")){
            DefaultSliderView defaultSliderView3 = new DefaultSliderView(this);
            defaultSliderView3.image(Inpicture3)
                    .setScaleType(BaseSliderView.ScaleType.CenterCrop);
            defaultSliderView3.bundle(new Bundle());
            defaultSliderView3.getBundle().putString("extra","3");
            mDemoSlider.addSlider(defaultSliderView3);
            mDemoSlider.setCustomIndicator(findViewById(R.id.custom_indicator));
        }
        if (!Inpicture4.equals("")){
            DefaultSliderView defaultSliderView4 = new DefaultSliderView(this);
            defaultSliderView4.image(Inpicture4)
                    .setScaleType(BaseSliderView.ScaleType.CenterCrop);
            defaultSliderView4.bundle(new Bundle());
            defaultSliderView4.getBundle().putString("extra","4");
            mDemoSlider.addSlider(defaultSliderView4);
            mDemoSlider.setCustomIndicator(findViewById(R.id.custom_indicator));
        }
        mDemoSlider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
        mDemoSlider.setCustomIndicator(findViewById(R.id.custom_indicator));
        // Auto-cycling is stopped whatever the number of slides.
        mDemoSlider.stopAutoCycle();
        // With only the main picture, the second indicator view is used and the pager gets a
        // transformer whose onTransform does nothing.
        if (Inpicture1.equals("") && Inpicture2.equals("") && Inpicture3.equals("") && Inpicture4.equals("")){
            mDemoSlider.stopAutoCycle();
            mDemoSlider.setCustomIndicator(findViewById(R.id.custom_indicator2));
            mDemoSlider.setPagerTransformer(false, new BaseTransformer() {
                @Override
                protected void onTransform(View view, float v) {

                }
            });
        }

        //get distance information
        getDistance(id);
        // These lookups can follow the getDistance call because setDist posts its work to the UI
        // thread, and that work cannot run until onCreate returns.
        distance = findViewById(R.id.distance);
        number1Lbl = findViewById(R.id.number1);
        number2Lbl = findViewById(R.id.number2);
        number3Lbl = findViewById(R.id.number3);
        //get views
        final TextView name = findViewById(R.id.name);
        final TextView about = findViewById(R.id.about);
        final TextView work = findViewById(R.id.work);
        final TextView education = findViewById(R.id.education);
        final TextView hobbies = findViewById(R.id.hobbies);
        TextView location = findViewById(R.id.location);


        LinearLayout about_layout = findViewById(R.id.about_layout);
        TextView about_icon = findViewById(R.id.about_icon);
        TextView about_header = findViewById(R.id.about_header);

        // Each optional section hides its container, icon and header together when its extra is
        // the empty string. The text is still set below either way.
        if(Inabout.equals("")){
            about_layout.setVisibility(View.GONE);
            about_icon.setVisibility(View.GONE);
            about_header.setVisibility(View.GONE);
        }

        LinearLayout profession_layout = findViewById(R.id.profession_layout);
        TextView profession_icon = findViewById(R.id.profession_icon);
        TextView profession_header = findViewById(R.id.profession_header);

        if(Inwork.equals("")){
            profession_layout.setVisibility(View.GONE);
            profession_icon.setVisibility(View.GONE);
            profession_header.setVisibility(View.GONE);
        }

        LinearLayout interest_layout = findViewById(R.id.interest_layout);
        TextView interest_icon = findViewById(R.id.interest_icon);
        TextView interest_header = findViewById(R.id.interest_header);

        if(Inhobbies.equals("")){
            interest_layout.setVisibility(View.GONE);
            interest_icon.setVisibility(View.GONE);
            interest_header.setVisibility(View.GONE);
        }

        LinearLayout school_layout = findViewById(R.id.school_layout);
        TextView school_icon = findViewById(R.id.school_icon);
        TextView school_header = findViewById(R.id.school_header);

        if(Ineducation.equals("")){
            school_layout.setVisibility(View.GONE);
            school_icon.setVisibility(View.GONE);
            school_header.setVisibility(View.GONE);
        }



        //set strings to the views
        about.setText(Inabout);
        work.setText(Inwork);
        education.setText(Ineducation);
        hobbies.setText(Inhobbies);
        String Inlocation = intent.getStringExtra(extra + "location");
        // The current user's stored profile supplies the location that decides whether distance is
        // shown.
        Me me = new Me(DetailActivity1.this.getApplicationContext());
        String myLocation = me.loadMe().getLocation();
        // Location and distance are hidden when the latitude extra is exactly "50", or when either
        // location is empty or still "Loading...". Otherwise the location gets the localized
        // around suffix, for example "X" plus a space plus R.string.around.
        if (Inlatitude.equals("50") || Inlocation.equals("") || Inlocation.equals("Loading...") || myLocation.equals("") || myLocation.equals("Loading...")){
            location.setText("");
            location.setVisibility(View.GONE);
            distance.setVisibility(View.GONE);
        }else{
            location.setText(Inlocation + " " + getResources().getString(R.string.around));
            distance.setVisibility(View.VISIBLE);
        }
        name.setText(Inname);
        try {
            // The birthday extra is in seconds since the epoch and is scaled to milliseconds for
            // Date. For example, "86400" becomes 86,400,000 ms, one day after the epoch.
            Long birth = Long.parseLong(Inbirthday);
            Date time=new Date(birth*1000);

            // The year, month and day are formatted in the default time zone and then rebuilt as a
            // Joda LocalDate. Any parse failure lands in the catch below, and the name has already
            // been set above.
            SimpleDateFormat sdfyear = new SimpleDateFormat("yyyy");
            String dateStringyear = sdfyear.format(time);

            SimpleDateFormat sdfmonth = new SimpleDateFormat("MM");
            String dateStringmonth = sdfmonth.format(time);

            SimpleDateFormat sdfday = new SimpleDateFormat("dd");
            String dateStringday = sdfday.format(time);

            LocalDate dt = new LocalDate(Integer.parseInt(dateStringyear),Integer.parseInt(dateStringmonth),Integer.parseInt(dateStringday));
            LocalDate now = new LocalDate();
            // Years.yearsBetween counts only whole years elapsed up to today's local date.
            Years age = Years.yearsBetween(dt, now);
            name.setText(Inname);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Button btn_back = findViewById(R.id.saveBtn_detail);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A new socket replaces the field on every click, so the one onDestroy closes
                    // is the one carrying this visit.
                    socket = IO.socket(ChatServer.URL);
                } catch (URISyntaxException e) {
                    Log.d("myTag", e.getMessage());
                }
                socket.connect();

                Date date= new Date();
                // The visit time is in milliseconds, unlike the birthday extra, which is in
                // seconds.
                long time = date.getTime();
                Me me = new Me(DetailActivity1.this);
                myId= me.loadMe().get_id();

                username=me.loadMe().getFirst_name();
                // The recipient's id and name are read again from the intent under the same
                // prefix, not taken from the id field.
                userid = getIntent().getStringExtra(extra + "id");
                recipientname = getIntent().getStringExtra(extra + "name");

                JSONObject json = new JSONObject();

                // If a put fails, a toast is shown and the partly filled object is still emitted
                // below.
                try {
                    json.put("user", myId);
                    json.put("recipient", userid);
                    json.put("username", username);
                    json.put("recipientname", recipientname);
                    json.put("time", time);

                } catch (JSONException e) {
                    e.printStackTrace();
                    makeToast("something went wrong");
                }


                //send visit message over the socket
                socket.emit("client-visit:message", json);

                // The activity ends right after the emit. onDestroy is what waits for the
                // connection before closing the socket.
                finish();
            }
        });
        // Linear scan of the stored block list. Any match, including a duplicate entry, sets the
        // flag.
        Boolean isBlock = false;
        List<String> blockList = me.loadMe().getBlock();
        for (int p = 0; p < blockList.size(); p++ ){
            if (blockList.get(p).equals(id)){
                isBlock = true;
            }
        }
        isBlocked = isBlock;
        final String blockTitle = getResources().getString(R.string.block);
        final String unblockTitle = getResources().getString(R.string.unblock);

        Button btnblock = findViewById(R.id.block);
        btnblock.setText(isBlocked ? unblockTitle : blockTitle);
        // The same BlockRequest, with the current user's id and this profile's id, is made whether
        // the button reads block or unblock. The label is flipped locally after makeRequest
        // returns.
        btnblock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String myId = new Me(DetailActivity1.this).loadMe().get_id();
                //block
                BlockRequest b = new BlockRequest(DetailActivity1.this,myId,id);
                b.makeRequest();

                Button btn_block = findViewById(R.id.block);
                isBlocked = !isBlocked;
                btn_block.setText(isBlocked ? unblockTitle : blockTitle);

            }
        });

    }

    /**
     * Closes the socket that the back button opened. Its visit waits in the socket until the
     * connection is up, so a socket that is not yet connected is closed right after it connects,
     * once that visit has gone out.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Copies the field into a local so the runnable keeps this exact instance even if the
        // field is reassigned.
        final Socket visit = socket;
        // The check and the listener registration run on socket.io's event thread, where
        // connection state changes. So a connect cannot slip in between the check and the
        // listener.
        EventThread.exec(new Runnable() {
            @Override
            public void run() {
                if (visit.connected()) {
                    visit.disconnect();
                    return;
                }
                visit.once(Socket.EVENT_CONNECT, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        // nextTick defers the disconnect until the current connect handling
                        // finishes, giving any buffered emits their turn first.
                        EventThread.nextTick(new Runnable() {
                            @Override
                            public void run() {
                                visit.disconnect();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Posts this user's stored id and the target id as JSON, with the target also in the query
     * string and the stored token as the Authorization header. The parsed reply goes to setDist.
     */
    public void getDistance(final String id){
        AsyncTask<String,Void,Void> task = new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... strings) {
                OkHttpClient client = new OkHttpClient();
                JSONObject jsonBody = new JSONObject();
                try {
                    // A JSONException here is only printed, and the request is still sent with
                    // whatever body was built.
                    jsonBody.put("_id",new Me(DetailActivity1.this).loadId());
                    jsonBody.put("target", id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                RequestBody body = RequestBody.create(JSON, jsonBody.toString());

                Request request = new Request.Builder()
                        .addHeader("Authorization",new Me(DetailActivity1.this).loadToken())
                        .post(body)
                        .url(ChatServer.URL + "api/user/distance?_id=" + id)
                        .build();
                try {
                    // Network errors, a non-JSON body or a missing or non-integer key all end in
                    // the catch. In that case the labels keep their layout text.
                    Response response = client.newCall(request).execute();
                    JSONObject obj = new JSONObject(response.body().string());
                    Integer distance = obj.getInt("distance");
                    Integer number1 = obj.getInt("number1");
                    Integer number2 = obj.getInt("number2");
                    Integer number3 = obj.getInt("number3");
                    // The distance is divided by 1000 with integer division, so 2500 becomes 2 and
                    // 999 becomes 0.
                    setDist(distance / 1000,number1,number2,number3);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
        // execute takes no arguments, since doInBackground ignores its parameters and reads the id
        // captured from getDistance.
        task.execute();
    }

    /**
     * Posts the toast to the UI thread, so it can be called from any thread.
     */
    private void makeToast(final String s) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(DetailActivity1.this, s, Toast.LENGTH_LONG).show();
                }
            });
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes all four labels in one UI-thread runnable. For example, number1 = 42 shows the
     * number1 string followed by ": 42 %".
     */
    private void setDist(final int s, final int number1, final int number2, final int number3) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                distance.setText(s + " " + getResources().getString(R.string.km_detail));
                number1Lbl.setText(getResources().getString(R.string.number1) + ": " + number1 + " %");
                number2Lbl.setText(getResources().getString(R.string.number2) + ": " + number2 + " %");
                number3Lbl.setText(getResources().getString(R.string.number3) + ": " + number3 + " %");

            }
        });
    }
}
