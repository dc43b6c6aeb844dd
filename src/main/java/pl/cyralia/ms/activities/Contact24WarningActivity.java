/*
 * Collects a report made of a title, a description, an optional date range, up to five images, one
 * video, a map location and chosen categories, then posts it as a multipart request to the address
 * from GminyApplication.getUserWarningAdd(). onCreate binds the views, hides the map fragment and
 * starts FetchPlaceCategoriesTask, which fills mCategories in the background; the category dialog
 * can list categories only after that has finished. Gallery, camera and location pickers all
 * report back through onActivityResult, which fills selectedImages, videoUri, latitude and
 * longitude and adds removable previews. addPlaceSend starts SendPostDataTask, which runs
 * postMultipartData off the main thread and, on success, clears the form, finishes and opens
 * Contact24Activity.
 */
package pl.cyralia.ms.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.cyralia.ms.GminyApplication;
import pl.cyralia.ms.GminyDashboardActivity;
import pl.cyralia.ms.helpers.GminyOverlay;
import pl.cyralia.ms.helpers.JsonReader;
import pl.cyralia.ms.helpers.StringUtil;
import pl.cyralia.ms.items.Category;
import pl.cyralia.ms.items.User;
import pl.cyralia.ms.rytwiany.R;

public class Contact24WarningActivity extends FragmentActivity
{
    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to tell which
     * picker answered, so each value must differ from PICK_IMAGE, PICK_VIDEO, TAKE_CLIP_REQUEST
     * and PICK_LOCATION.
     */
    private static final int CAMERA_REQUEST = 1888;
    /**
     * Dialog ids for showDialog. onCreateDialog builds a date picker for these two ids and the
     * category dialog for any other id, such as the 0 used by selectCategories.
     */
    static final int DATE_DIALOG_TO_ID = 998;
    static final int DATE_DIALOG_FROM_ID = 999;
    /**
     * One flag per category, in the same order as mCategories. It stays null until the category
     * dialog is first built, and the dialog then writes each toggle straight into this array.
     */
    protected boolean[] _selections;
    EditText name;
    EditText description;
    EditText date_from;
    EditText date_to;
    BaseGminyActivity base;
    TextView header;
    Bitmap selectedImage;
    Bitmap selectedVideoThumb;
    private GoogleMap map;
    private SupportMapFragment mf;
    ProgressDialog dialog;
    GminyApplication app;
    Uri videoUri;
    HorizontalScrollView horizontalImages;
    LinearLayout selectedImagesLayout;
    ImageView selectedVideoView;
    private static final int PICK_IMAGE = 1;
    private static final int PICK_VIDEO = 3;
    private static final int TAKE_CLIP_REQUEST = 1889;
    private static final int PICK_LOCATION = 2;
    /**
     * A value of 0.0 for both coordinates means no location has been picked. These are sent as
     * they are, so an unpicked form posts "0.0" for each.
     */
    Double longitude = 0.0;
    Double latitude = 0.0;
    GminyOverlay itemizedoverlay;

    /**
     * mCategories is filled by FetchPlaceCategoriesTask. mOptions holds the names shown in the
     * dialog, and selectedImages holds the picked image URIs that postMultipartData uploads.
     */
    List<Category> mCategories = new ArrayList<Category>();
    List<String> mOptions = new ArrayList<String>();
    List<String> attachments = new ArrayList<String>();
    List<Uri> selectedImages = new ArrayList<Uri>();

    LinearLayout mapLay, mapHolder, vidHolder;
    Button mapIco;

    /**
     * year, month and day are read once from the current calendar when the activity is built. They
     * are the starting date of the first date picker shown.
     */
    final Calendar c = Calendar.getInstance();
    int year = c.get(Calendar.YEAR);
    int month = c.get(Calendar.MONTH);
    int day = c.get(Calendar.DAY_OF_MONTH);

    String selectedDate = "";

    /**
     * Both date listeners overwrite the shared year, month and day fields, which onCreateDialog
     * uses as the picker's start date. A picker first opened after the other one has been set
     * therefore starts at that date.
     */
    private DatePickerDialog.OnDateSetListener mDateSetFromListener =
            new DatePickerDialog.OnDateSetListener()
            {

                public void onDateSet(DatePicker view, int pyear,
                                      int pmonth, int pday)
                {
                    year = pyear;
                    month = pmonth;
                    day = pday;
                    EditText from = (EditText)findViewById(R.id.editText3);
                    // DatePicker months are zero-based, hence the +1. Nothing is zero-padded, so
                    // month index 2 and day 5 give text ending in -3-5.
                    from.setText(new StringBuilder().append(year).append("-")
                            .append(month + 1).append("-").append(day));

                }
            };

    private DatePickerDialog.OnDateSetListener mDateSetToListener =
            new DatePickerDialog.OnDateSetListener()
            {

                public void onDateSet(DatePicker view, int pyear,
                                      int pmonth, int pday)
                {
                    year = pyear;
                    month = pmonth;
                    day = pday;
                    EditText to = (EditText)findViewById(R.id.editText4);
                    to.setText(new StringBuilder().append(year).append("-")
                            .append(month + 1).append("-").append(day));

                }
            };

    /**
     * The positive button of the category dialog only logs the current choices; the choices
     * themselves are read later from _selections when the form is sent.
     */
    public class DialogButtonClickHandler implements
            DialogInterface.OnClickListener
    {
        public void onClick(DialogInterface dialog, int clicked)
        {

            switch (clicked)
            {
                case DialogInterface.BUTTON_POSITIVE:
                    printSelected();
                    break;
            }
        }
    }

    /**
     * Left empty because the multi-choice dialog already stores each toggle in the _selections
     * array it was given.
     */
    public class DialogSelectionClickHandler implements
            DialogInterface.OnMultiChoiceClickListener
    {
        public void onClick(DialogInterface dialog, int clicked,
                            boolean selected)
        {           }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact24_add_warning);

        app = (GminyApplication) getApplication();
        base = new BaseGminyActivity();

        mapLay = (LinearLayout) findViewById(R.id.mapLay);
        mapIco = (Button) findViewById(R.id.mapIco);

        mapHolder = (LinearLayout) findViewById(R.id.mapHolder);
        vidHolder = (LinearLayout) findViewById(R.id.vidHolder);

        // The map stays hidden until a location has been picked, and zoom controls are turned off.
        mf = (SupportMapFragment)
                getSupportFragmentManager().findFragmentById(R.id.map);

        map = mf.getMap();
        map.getUiSettings().setZoomControlsEnabled(false);
        mf.getView().setVisibility(View.GONE);

        // Puts the current user's session image into the header view through a BaseGminyActivity
        // helper instance.
        base.setupUser(this, (ImageView)findViewById(R.id.session));

        // findViews must run before the header text is set, because it is the one that assigns
        // header.
        findViews();

        header.setText("Dodaj utrudnienie");

        // Categories load in the background while a progress dialog is shown; until then
        // mCategories is empty.
        new FetchPlaceCategoriesTask().execute();
    }

    void findViews()
    {
        name = (EditText) findViewById(R.id.editText1);
        description = (EditText) findViewById(R.id.editText2);
        date_from = (EditText) findViewById(R.id.editText3);
        date_to = (EditText) findViewById(R.id.editText4);
        header =  (TextView) findViewById(R.id.top_header_text);
        selectedVideoView = (ImageView) findViewById(R.id.selectedVideoView);
        horizontalImages = (HorizontalScrollView) findViewById(R.id.horizontalImages);
        selectedImagesLayout = (LinearLayout) findViewById(R.id.selectedImages);
    }

    public void selectCategories(View v)
    {
        showDialog(0);
    }

    /**
     * Activity.showDialog builds a dialog once per id and reuses it, so this runs at most once for
     * each id that produces a dialog. When no categories have loaded yet it returns null and no
     * category dialog appears.
     */
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        if (id == DATE_DIALOG_FROM_ID)
        {
            dialog = new DatePickerDialog(this, mDateSetFromListener, year, month, day);
            return  dialog;
        }

        if (id == DATE_DIALOG_TO_ID)
        {
            dialog = new DatePickerDialog(this, mDateSetToListener, year, month, day);
            return  dialog;
        }

        if(mCategories.size() > 0)
        {
            // Names are added in mCategories order, so option i, _selections[i] and
            // mCategories.get(i) all describe the same category.
            for(Category c : mCategories)
            {
                mOptions.add(c.getName());
            }
            String[] options = mOptions.toArray(new String[mOptions.size()]);
            // A fresh array has every entry false, so no category starts checked.
            _selections = new boolean[options.length];
            return new android.app.AlertDialog.Builder(this)
                    .setTitle("Kategorie")
                    .setMultiChoiceItems(options, _selections,
                            new DialogSelectionClickHandler())
                    .setPositiveButton("Wybierz", new DialogButtonClickHandler())
                    .create();
        }
        return null;
    }

    protected void printSelected()
    {
        // Logs each category's name, id and checked state. It assumes _selections has one entry
        // per category, which holds when the dialog was built from the full list.
        for (int i = 0; i < mCategories.size(); i++)
        {
            Log.i("po wybraniu kategorii: ",
                    mCategories.get(i).getName() + " [id: " + mCategories.get(i).getId() +
                    "], selection: " + _selections[i]);
        }
    }

    /**
     * Name and description are required, while dates, media, location and categories are optional.
     * With both filled in, sending goes to a background task; otherwise a toast asks the user to
     * complete them.
     */
    public void addPlaceSend(View v)
    {
        if(name.getText().length() != 0 && description.getText().length() != 0)
            new SendPostDataTask().execute();
        else
            Toast.makeText(this, "Uzupełnij tytuł oraz opis", Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns true only when the server answered with status 1; every failure gives false.
     */
    public boolean postMultipartData(){

        User u = new User();

        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(GminyApplication.getUserWarningAdd());

        // Setting cookie store for request
        CookieStore cookieStore = User.cookieStore;
        HttpContext localContext = User.localContext;
        localContext.setAttribute("http.cookie-store", cookieStore);

        try
        {
            // BROWSER_COMPATIBLE mode writes the parts the way an HTML form upload would; every
            // image and the video go under the same repeated field name attachments[].
            MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

            File file;

            // If we have some images
            if(selectedImages.size() > 0)
            {
                for(Uri image : selectedImages)
                {
                    // Each content URI is resolved to a file path through the media store's DATA
                    // column, and the file's MIME type is guessed from that path's extension.
                    file = new File(getRealPathFromURI(image));
                    reqEntity.addPart("attachments[]", new FileBody(file,
                            getMimeType(getRealPathFromURI(image))));
                }
            }

            if(videoUri != null)
            {
                file = new File(getRealPathFromURI(videoUri));
                reqEntity.addPart("attachments[]", new FileBody(file,
                        getMimeType(getRealPathFromVideoURI(videoUri))));
            }

            // Name and description are encoded as UTF-8 so that non-ASCII letters survive; the
            // other text parts use StringBody's default charset.
            reqEntity.addPart("name", new StringBody(name.getEditableText().toString(), Charset.forName("UTF-8")));
            reqEntity.addPart("text", new StringBody(description.getEditableText().toString(), Charset.forName("UTF-8")));
            reqEntity.addPart("date_from", new StringBody(date_from.getEditableText().toString()));
            reqEntity.addPart("date_to", new StringBody(date_to.getEditableText().toString()));
            // Double.toString gives text such as 50.5, or 0.0 when no location was picked.
            reqEntity.addPart("latitude", new StringBody(latitude.toString()));
            reqEntity.addPart("longitude", new StringBody(longitude.toString()));

            // don't send categories if not choose
            if(mCategories.size() > 0)
            {
                List<String> selectedCategories = new ArrayList<String>();

                for(int x = 0; x < mCategories.size(); x++)
                {
                    // selections exist only once the category dialog has been opened
                    if(_selections != null && _selections[x])
                        selectedCategories.add(mCategories.get(x).getId());
                }

                String[] cats = selectedCategories.toArray(new String[selectedCategories.size()]);
                reqEntity.addPart("categories", new StringBody(StringUtil.implodeArray(cats, ",")));
            }

            httpPost.setEntity(reqEntity);

            // The post blocks, which is why this method is called only from
            // SendPostDataTask.doInBackground.
            HttpResponse response = httpClient.execute(httpPost, localContext);

            HttpEntity resEntity = response.getEntity();

            // The response body is logged; the caller thanks the user and closes only when the
            // server took the report, and any exception above gives false the same way.
            String serverResponse = EntityUtils.toString(resEntity);
            Log.d("Resp", serverResponse);
            // The body must be a JSON object with an integer status field. A body that is not
            // JSON, or has no status, throws and ends in the catch below with false.
            return new JSONObject(serverResponse).getInt("status") == 1;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Opens a chooser for any app that can return an image; the result comes back to
     * onActivityResult with PICK_IMAGE.
     */
    public void pickPhoto(View v)
    {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.pick_photo)), PICK_IMAGE);
    }

    public void pickVideo(View v)
    {
        Intent intent = new Intent();
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.pick_photo)), PICK_VIDEO);
    }

    /**
     * No output location is passed to the camera app, so whether a URI comes back depends on that
     * app; the result is handled under CAMERA_REQUEST.
     */
    public void cameraPhoto(View v)
    {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(cameraIntent, CAMERA_REQUEST);
    }

    /**
     * The result comes back under TAKE_CLIP_REQUEST and replaces any video already chosen.
     */
    public void cameraVideo(View v)
    {
        String strVideoPrompt = "Wybierz film";
        Intent cameraIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        startActivityForResult(Intent.createChooser(cameraIntent, strVideoPrompt), TAKE_CLIP_REQUEST);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Clear layout and restore memory
        unbindDrawables(findViewById(R.id.rootView));
        // Requests a garbage collection after the views have been detached; the runtime may ignore
        // it.
        System.gc();
    }

    /**
     * Walks the view tree depth first, detaching each background drawable's callback. Children are
     * visited before removeAllViews, since after removal getChildCount is 0 and nothing further
     * down would be reached.
     */
    private void unbindDrawables(View view)
    {
        if (view.getBackground() != null)
        {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }


    /**
     *
     *
     *   Listeners region
     *
     *
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // At most five images, counting gallery and camera picks together. For example, adding the
        // third image shows a remaining limit of 2, and a sixth pick shows the limit toast.
        int limiton = 5;

        if (resultCode == RESULT_OK)
        {
            if (requestCode == PICK_IMAGE && null != data && null != data.getData())
            {
                Uri selectedIm = data.getData();

                // The URI is added before the preview is built, so if the id parse or thumbnail
                // fails below, it stays in selectedImages and is still uploaded, only without a
                // preview or remove icon.
                if(selectedImages.size() < limiton)
                {
                    selectedImages.add(selectedIm);
                    Toast.makeText(this, "Pozostały limit: " + (limiton - selectedImages.size()),
                            Toast.LENGTH_SHORT).show();


                    try
                    {
                        List<String> segments = selectedIm.getPathSegments();
                        // The last path segment is taken as the media store id, for example 42 in
                        // a URI ending /images/media/42. A segment that is not a number throws
                        // NumberFormatException, which the catch below logs.
                        long id = Long.parseLong(segments.get(segments.size()-1));

                        selectedImage = MediaStore.Images.Thumbnails.getThumbnail(
                                getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);

                        RelativeLayout layout = (RelativeLayout) View.inflate(this, R.layout.removable_image, null);

                        ImageView theImage = (ImageView) layout.findViewById(R.id.gallery_image);
                        ImageView theIcon = (ImageView) layout.findViewById(R.id.remove_icon);

                        // The URI is kept as the icon's tag so the remove handler knows which
                        // entry to drop from selectedImages.
                        theIcon.setTag(selectedIm);
                        // set image bitmap
                        theImage.setImageBitmap(selectedImage);

                        selectedImagesLayout.addView(layout);

                        if(horizontalImages.getVisibility() == View.GONE)
                            horizontalImages.setVisibility(View.VISIBLE);

                        // add click listener to remove icon to remove image and layout view
                        theIcon.setOnClickListener(new View.OnClickListener()
                        {
                            public void onClick(View v)
                            {
                                // remove entry in arraylist

                                selectedImages.remove(v.getTag());

                                // get parent layout
                                RelativeLayout hideTarget = (RelativeLayout) v.getParent();
                                // remove from parent
                                selectedImagesLayout.removeView(hideTarget);
                                // redraw
                                selectedImagesLayout.invalidate();

                                // The strip is hidden again once the last image is removed and
                                // shown again on the next add.
                                if(selectedImages.size() < 1)
                                    horizontalImages.setVisibility(View.GONE);
                            }
                        });

                        Runtime.getRuntime().gc();

                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                    Toast.makeText(this, "Limit zdjęć został osiągnięty", Toast.LENGTH_SHORT).show();
            }
            else if (requestCode == CAMERA_REQUEST && null != data && null != data.getData())
            {
                // As in the gallery branch, a camera app that returns no data URI (only a
                // thumbnail) adds nothing.
                Uri selectedIm = data.getData();

                // Same limit check and preview steps as the gallery branch, sharing the same
                // selectedImages list.
                if(selectedImages.size() < limiton)
                {
                    selectedImages.add(selectedIm);
                    Toast.makeText(this, "Pozostały limit: " + (limiton - selectedImages.size()),
                            Toast.LENGTH_SHORT).show();

                    try
                    {
                        // Expects a media store URI whose last segment is a numeric id, as in the
                        // gallery branch.
                        List<String> segments = selectedIm.getPathSegments();
                        long id = Long.parseLong(segments.get(segments.size()-1));

                        selectedImage = MediaStore.Images.Thumbnails.getThumbnail(
                                getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);

                        RelativeLayout layout = (RelativeLayout) View.inflate(this, R.layout.removable_image, null);

                        ImageView theImage = (ImageView) layout.findViewById(R.id.gallery_image);
                        ImageView theIcon = (ImageView) layout.findViewById(R.id.remove_icon);

                        theIcon.setTag(selectedIm);
                        // set image bitmap
                        theImage.setImageBitmap(selectedImage);

                        selectedImagesLayout.addView(layout);

                        if(horizontalImages.getVisibility() == View.GONE)
                            horizontalImages.setVisibility(View.VISIBLE);

                        theIcon.setOnClickListener(new View.OnClickListener()
                        {
                            public void onClick(View v)
                            {
                                selectedImages.remove(v.getTag());
                                RelativeLayout hideTarget = (RelativeLayout) v.getParent();
                                selectedImagesLayout.removeView(hideTarget);
                                selectedImagesLayout.invalidate();

                                if(selectedImages.size() < 1)
                                    horizontalImages.setVisibility(View.GONE);
                            }
                        });

                        Runtime.getRuntime().gc();

                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                    Toast.makeText(this, "Limit zdjęć został osiągnięty", Toast.LENGTH_SHORT).show();
            }
            else if(requestCode == PICK_LOCATION)
            {   // remove all
                // Clears any earlier marker first, so only the newest picked location is shown.
                map.clear();

                // determine longitude and latitude of choosen place
                latitude = data.getDoubleExtra("latitude", 0.);
                // Coordinates come back as extras from PickLocationOnMapActivity, with 0.0 when an
                // extra is missing.
                longitude = data.getDoubleExtra("longitude", 0.);
                try
                {
                    // add it as marker
                    Bitmap bMap = BitmapFactory.decodeResource(getResources(), R.drawable.google_marker);

                    MarkerOptions marker = new MarkerOptions()
                            .position(new LatLng(latitude, longitude))
                            .icon(BitmapDescriptorFactory.fromBitmap(bMap));
                    map.addMarker(marker);

                    // The camera jumps to zoom 15 on the marker and then animates to zoom 16 over
                    // 2000 ms.
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 15));
                    map.animateCamera(CameraUpdateFactory.zoomTo(16), 2000, null);

                    mf.getView().setVisibility(View.VISIBLE); // show fragment
                    mapHolder.setVisibility(View.VISIBLE);  // show container

                }catch (Exception e)
                {
                    e.printStackTrace();
                }
                // The layout background changes to show that a location is set, and changes back
                // when the location is cleared.
                mapLay.setBackgroundResource(R.drawable.oznacznamapiea);
                final LinearLayout ml = (LinearLayout)findViewById(R.id.mapLay);
                // The map icon clears the chosen location; the listener is attached only after a
                // location has been picked, and repeated picks replace it. Once cleared, the icon
                // picks a location again.
                mapIco.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        ml.setBackgroundResource(R.drawable.oznacznamapie);
                        map.clear();
                        longitude = 0.;
                        latitude = 0.;
                        mf.getView().setVisibility(View.GONE);  // hide fragment
                        mapHolder.setVisibility(View.GONE);     // hide container
                        mapIco.setOnClickListener(new View.OnClickListener()
                        {
                            public void onClick(View v)
                            {
                                // Restores the original behaviour, so the next tap opens the
                                // location picker again.
                                pickLocation(v);
                            }
                        });
                    }
                });
            }
            else if(requestCode == PICK_VIDEO)
            {
                // Only one video is kept; a second pick overwrites videoUri and the earlier
                // thumbnail layout.
                videoUri = data.getData();
                vidHolder.removeAllViews();
                // The player is created only to read the duration and is released straight away.
                MediaPlayer mp = MediaPlayer.create(this, videoUri);
                // The duration is shown in whole seconds, e.g. 12500 ms shows as 12.
                // MediaPlayer.create returns null if the source cannot be opened.
                if (mp != null)
                {
                    Toast.makeText(this, "Czas trwania: "+(mp.getDuration()/1000)+" sek.", Toast.LENGTH_LONG).show();
                    mp.release();
                }

                try
                {
                    // The thumbnail is built from the file path found through the media store's
                    // DATA column; a URI without that column throws, which the catch logs, leaving
                    // videoUri set with no preview.
                    Bitmap selectedVideoThumb = ThumbnailUtils.createVideoThumbnail(getRealPathFromVideoURI(videoUri),
                            MediaStore.Images.Thumbnails.MINI_KIND);

                    RelativeLayout layout = (RelativeLayout) View.inflate(this, R.layout.removable_image, null);

                    ImageView theImage = (ImageView) layout.findViewById(R.id.gallery_image);
                    ImageView theIcon = (ImageView) layout.findViewById(R.id.remove_icon);

                    // Only one video preview lives in vidHolder, so removing it also clears
                    // videoUri and postMultipartData then sends no video.
                    theIcon.setTag(videoUri);
                    // set image bitmap
                    theImage.setImageBitmap(selectedVideoThumb);

                    vidHolder.addView(layout);

                    selectedVideoView.setVisibility(View.VISIBLE);
                    vidHolder.setVisibility(View.VISIBLE);

                    // add click listener to remove icon to remove image and layout view
                    theIcon.setClickable(true);
                    theIcon.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            // get parent layout
                            RelativeLayout hideTarget = (RelativeLayout) v.getParent();
                            // remove from parent
                            vidHolder.removeView(hideTarget);
                            // redraw
                            vidHolder.invalidate();

                            selectedVideoView.setVisibility(View.GONE);
                            vidHolder.setVisibility(View.GONE);

                            // With videoUri null, postMultipartData skips the video part.
                            videoUri = null;
                        }
                    });

                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
            else if(requestCode == TAKE_CLIP_REQUEST)
            {
                // Handled the same way as a picked video, so a recorded clip replaces any video
                // chosen earlier.
                videoUri = data.getData();
                vidHolder.removeAllViews();
                Log.d("VID",videoUri.toString());
                // The view is looked up again here; it is the same id that findViews bound.
                selectedVideoView = (ImageView)findViewById(R.id.selectedVideoView);
                MediaPlayer mp = MediaPlayer.create(this, videoUri);
                if (mp != null)
                {
                    Toast.makeText(this, "Czas trwania: "+(mp.getDuration()/1000)+" sek.", Toast.LENGTH_LONG).show();
                    mp.release();
                }

                try
                {
                    Bitmap selectedVideoThumb = ThumbnailUtils.createVideoThumbnail(getRealPathFromVideoURI(videoUri),
                            MediaStore.Images.Thumbnails.MINI_KIND);

                    RelativeLayout layout = (RelativeLayout) View.inflate(this, R.layout.removable_image, null);

                    ImageView theImage = (ImageView) layout.findViewById(R.id.gallery_image);
                    ImageView theIcon = (ImageView) layout.findViewById(R.id.remove_icon);

                    theIcon.setTag(videoUri);
                    // set image bitmap
                    theImage.setImageBitmap(selectedVideoThumb);

                    vidHolder.addView(layout);
                    selectedVideoView.setVisibility(View.VISIBLE);
                    vidHolder.setVisibility(View.VISIBLE);

                    // add click listener to remove icon to remove image and layout view
                    theIcon.setClickable(true);
                    theIcon.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            // get parent layout
                            RelativeLayout hideTarget = (RelativeLayout) v.getParent();
                            // remove from parent
                            vidHolder.removeView(hideTarget);
                            // redraw
                            vidHolder.invalidate();

                            selectedVideoView.setVisibility(View.GONE);
                            vidHolder.setVisibility(View.GONE);

                            videoUri = null;
                        }
                    });
                }
                catch (Exception e){
                    e.printStackTrace();
                }


            }
        }

        // Always forwarded, so that FragmentActivity can pass on results meant for its fragments.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Some helpers
     */
    void clearForm(){
        // Clears only the four text fields. Picked media, location and category choices stay as
        // they are, since the activity finishes right after this call.
        name.getEditableText().clear();
        description.getEditableText().clear();
        date_from.getEditableText().clear();
        date_to.getEditableText().clear();
    }

    /**
     * The first call builds the dialog in onCreateDialog; later calls reuse the same dialog, which
     * keeps the date last picked in it.
     */
    public void showDateFromPickerDialog(View v)
    {
        showDialog(DATE_DIALOG_FROM_ID);
    }

    public void showDateToPickerDialog(View v)
    {
        showDialog(DATE_DIALOG_TO_ID);
    }

    /**
     * Sends the user back to GminyDashboardActivity; FLAG_ACTIVITY_CLEAR_TOP reuses an existing
     * dashboard instance in the task and finishes the activities above it.
     */
    public void attachRedButtonListener()
    {
        Button infoButton = (Button) findViewById(R.id.menu_button);
        infoButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent i = new Intent(Contact24WarningActivity.this, GminyDashboardActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });
    }

    /**
     * Passes the current coordinates, 0.0 when none is set, so the picker can start from them; the
     * answer returns under PICK_LOCATION.
     */
    public void pickLocation(View v)
    {
        Intent i = new Intent(this, PickLocationOnMapActivity.class);
        i.putExtra("longitude", longitude);
        i.putExtra("latitude", latitude);
        startActivityForResult(i, PICK_LOCATION);
    }

    private String getRealPathFromVideoURI(Uri contentURI)
    {
        // Takes the first row's DATA column; an empty result or missing column is not handled
        // here.
        Cursor cursor = getContentResolver().query(contentURI, null, null, null, null);
        cursor.moveToFirst();
        int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
        String path = cursor.getString(idx);
        cursor.close();
        return path;
    }

    /**
     * For example, a path ending in .jpg gives the registered image type, while a path with no
     * known extension falls back to application/octet-stream.
     */
    private static String getMimeType(String url)
    {
        String type = null;
        // getFileExtensionFromUrl returns an empty string, not null, when there is no extension;
        // an unknown extension yields a null type, sent as application/octet-stream since
        // FileBody rejects null.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null)
        {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type != null ? type : "application/octet-stream";
    }

    /**
     * Queries every column of the URI, reads the DATA column of the first row as a file path and
     * closes the cursor before returning.
     */
    private String getRealPathFromURI(Uri contentURI)
    {
        Cursor cursor = getContentResolver().query(contentURI, null, null, null, null);
        cursor.moveToFirst();
        int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
        String path = cursor.getString(idx);
        cursor.close();
        return path;
    }

    /**
     * Task for fetching warning categories
     */
    private class FetchPlaceCategoriesTask extends AsyncTask<Void, Void, Void>{

        @Override
        protected void onPreExecute(){
            // The progress dialog is kept in the shared dialog field, which SendPostDataTask also
            // uses.
            dialog = ProgressDialog.show(Contact24WarningActivity.this, "", "Proszę czekać...");
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                // Expects a JSON object whose data array holds objects with string id and name
                // fields; each one becomes a Category in list order.
                JSONObject json_data = new JSONObject(JsonReader.read(GminyApplication.
                        getWarningCategories()));

                JSONArray feedArray = json_data.getJSONArray("data");

                if(feedArray.length() > 0)
                {
                    for(int x=0; x < feedArray.length(); x++)
                    {
                        JSONObject anObject = feedArray.getJSONObject(x);

                        mCategories.add(new Category(anObject.getString("id"), anObject.getString("name")));
                    }
                }
            }
            catch (JSONException e) {
                // When parsing fails partway, categories added before the bad element remain in
                // mCategories.
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v){

            //dismiss the dialog after getting all categories
            if (dialog != null && dialog.isShowing())
            {
                dialog.dismiss();
                dialog = null;
            }
        }
    }


    /**
     * Task for sending the warning
     */
    private class SendPostDataTask extends AsyncTask<Void, Void, Boolean>{

        @Override
        protected void onPreExecute(){
            dialog = ProgressDialog.show(Contact24WarningActivity.this, "", "Proszę czekać...");
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // Runs the blocking post off the main thread; its true or false reaches onPostExecute
            // as sent.
            return postMultipartData();
        }

        @Override
        protected void onPostExecute(Boolean sent){

            if (dialog != null && dialog.isShowing())
            {
                dialog.dismiss();
                dialog = null;
            }

            // A failed send keeps the form open with its data, so the user can try again.
            if (!sent)
            {
                Toast.makeText(Contact24WarningActivity.this, "Wystąpił nieznany błąd", Toast.LENGTH_SHORT).show();
                return;
            }

            // The keyboard is hidden before finishing, so it does not stay open over the next
            // screen.
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(description.getWindowToken(), 0);

            clearForm();

            Toast.makeText(Contact24WarningActivity.this, "Dziękujemy!", Toast.LENGTH_SHORT).show();
            finish();

            // FLAG_ACTIVITY_CLEAR_TOP brings back an existing Contact24Activity in the task, if
            // there is one, instead of stacking a new copy.
            Intent i = new Intent(Contact24WarningActivity.this, Contact24Activity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
    }

}
