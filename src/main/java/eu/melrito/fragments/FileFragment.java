/*
 * Lets the user pick an image from the gallery or take a camera photo, previews a down-sampled
 * copy and uploads it as a document of a chosen type with a name and description. The menu items
 * and the preview tap go through a Permission check whose callback starts either showFileChooser
 * (request code 0) or dispatchTakePictureIntent (request code 1). onActivityResult then stores the
 * image URI in fileUri, and setPic decodes it into the shared bitmap field, which decides whether
 * the send button is enabled. Send copies the form into fields and starts ImageUploadTask. In the
 * background, that task rescales the image to a JPEG, uploads it as a multipart request, then
 * saves the document record. Server errors reach the views through the handler.
 */
package eu.melrito.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import cz.solledor.nil.BaseFragment;
import cz.solledor.nil.util.Permission;
import cz.solledor.nil.util.PermissionCallback;

import eu.melrito.dialog.ProgressDialog;
import eu.melrito.util.AppState;
import eu.melrito.util.Configuration;
import eu.melrito.util.MultipartUtility;
import eu.melrito.util.RequestData;
import eu.shared.Util.ScreenUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import libs.org.json.JSONArray;
import libs.org.json.JSONException;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import seven.solution.R;

/**
 * Fragment that display options to load file from gallery or take photo for selecting it as attachment.
 *
 */
public class FileFragment extends BaseFragment {

    /**
     * Preview image in the layout; tapping it starts the camera path, the same as the camera menu
     * item.
     */
    public ImageView mImageView;

    /**
     * Down-sampled preview decoded by setPic; send is enabled only while it is non-null, and the
     * upload decodes its own copy from the URI instead of sending this one.
     */
    public Bitmap bitmap;

    /**
     * Source image for the upload: the gallery result for request code 0 or photoUri for request
     * code 1. It is saved across recreation in onSaveInstanceState.
     */
    public Uri fileUri;

    /**
     * Where the camera writes the photo; it becomes fileUri only once the camera returns one.
     */
    public Uri photoUri;

    public Button sendBtn;

    /**
     * Taken from the host intent's extras "id" and "type" and sent unchanged as d_c and d_b; type
     * 1 also picks the group label over the unit title.
     */
    public int objectId;
    public int objectType;

    /**
     * Filled from the form when send is pressed and read by ImageUploadTask on its background
     * thread; fileName gets ".jpg" appended in the d_d parameter.
     */
    public String description;
    public String fileName;
    public int documentType;

    public View rootView;

    /**
     * Document types from Configuration; the values fill the spinner in index order, so a spinner
     * position maps back to its key with keyAt, and that key is sent as d_e.
     */
    public SparseArray<String> docTypeArray;
    public Permission permissionStorage;
    public Permission permissionCamera;

    /**
     * Created on the thread that builds the fragment, normally the main thread, so the background
     * task posts its view changes through it.
     */
    public Handler handler = new Handler();

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The host activity must be started with extras carrying id and type.
        Bundle extras = getActivity().getIntent().getExtras();
        objectId = extras.getInt("id");
        objectType = extras.getInt("type");

        // Restored so that a camera or gallery result delivered after recreation still finds the
        // URI it belongs to.
        if (savedInstanceState != null) {
            fileUri = savedInstanceState.getParcelable("fileUri");
            photoUri = savedInstanceState.getParcelable("photoUri");
        }

        initPermissions();
    }

    /**
     * The gallery path needs storage only. The camera path adds camera and storage to one
     * Permission whose callback is dispatchTakePictureIntent.
     */
    public final void initPermissions() {
        permissionStorage = new Permission(new PermissionCallback() {
            @Override
            public void permissionCallback() {
                showFileChooser();
            }

            @Override
            public Activity getActivity() {
                return FileFragment.this.getActivity();
            }
        }, Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_file);

        permissionCamera = new Permission(new PermissionCallback() {
            @Override
            public void permissionCallback() {
                dispatchTakePictureIntent();
            }

            @Override
            public Activity getActivity() {
                return FileFragment.this.getActivity();
            }
        });

        permissionCamera.addPermission(Manifest.permission.CAMERA, R.string.permission_camera);
        permissionCamera.addPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_file);
    }

    /**
     * {@inheritDoc}
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        // fileUri and photoUri have to survive recreation of the fragment while the camera or
        // gallery activity is in front, because onActivityResult reads the photo through them.
        outState.putParcelable("fileUri", fileUri);
        outState.putParcelable("photoUri", photoUri);
        super.onSaveInstanceState(outState);
    }

    /**
     * {@inheritDoc}
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_file, container, false);

        mImageView = (ImageView) rootView.findViewById(R.id.file_preview);

        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permissionCamera.check();
            }
        });

        sendBtn = (Button) rootView.findViewById(R.id.sendBtn);

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Spinner sCategory = (Spinner) rootView.findViewById(R.id.file_type);

                int position = sCategory.getSelectedItemPosition();
                // Spinner positions line up with docTypeArray indexes because the adapter list was
                // built by valueAt in index order.
                documentType = docTypeArray.keyAt(position);

                description = ((EditText) rootView.findViewById(R.id.file_desc)).getText().toString();

                fileName = ((EditText) rootView.findViewById(R.id.file_name)).getText().toString();

                // An empty name falls back to the current time formatted as yyyyMMdd_HHmmss. It is
                // written back into the field so the user sees the name that was sent.
                if (fileName.equals("")) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
                    fileName = sdf.format(new Date());

                    ((EditText) rootView.findViewById(R.id.file_name)).setText(fileName);
                }

                // The task gets the current fileUri as its own copy, so a later pick does not
                // change an upload already started.
                new ImageUploadTask(fileUri).execute();
            }
        });

        Spinner spinner = (Spinner) rootView.findViewById(R.id.file_type);
        docTypeArray = Configuration.getDocTypeArray(getActivity());

        List<String> list = new ArrayList<>();

        for (int idx = 0; idx < docTypeArray.size(); idx++) {
            list.add(docTypeArray.valueAt(idx));
        }

        ArrayAdapter dataAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);

        // The last chosen type is kept in preferences under file_type and restored here before the
        // listener is attached.
        int spinnerPos = cz.solledor.nil.util.Configuration.getInt(getActivity(), "file_type", 0);
        spinner.setSelection(spinnerPos);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Save selected spinner position to Shared preferences
                cz.solledor.nil.util.Configuration.set(getActivity(), "file_type", pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Nothing here
            }
        });

        // Type 1 is a group, anything else a unit
        if (objectType == 1) {
            ((TextView) rootView.findViewById(R.id.file_assigned_to)).
                    setText(AppState.getActualGroup().getName());
        } else {
            ((TextView) rootView.findViewById(R.id.file_assigned_to)).
                    setText(AppState.getActualUnit().getTitle());
        }

        // Re-enables send when a decoded bitmap survived with the fragment while its view was
        // rebuilt.
        sendBtn.setEnabled(bitmap != null);

        return rootView;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.file_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();

        // The view is inflated anew, so a bitmap kept by the fragment has to be set on the new
        // ImageView.
        if (bitmap != null) {
            mImageView.setImageBitmap(bitmap);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Any item other than select_picture takes the camera path. Returning true marks every
        // item as handled here.
        if (item.getItemId() == R.id.select_picture) {
            permissionStorage.check();
        } else {
            permissionCamera.check();
        }

        return true;
    }

    public final void dispatchTakePictureIntent() {
        boolean fail = false;
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // When no activity can handle the capture intent, nothing happens and no toast is shown.
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
                // The authority has to match the FileProvider configured for this app, or
                // getUriForFile throws.
                photoUri = FileProvider.getUriForFile(getActivity(),
                        "seven.solution.fileprovider",
                        photoFile);
            } catch (IOException ex) {
                // An IOException leaves photoFile null, so the branch below also sets fail; the
                // toast is shown once either way.
                fail = true;
            }

            if (photoFile != null) {
                // The camera writes its result into photoUri, so a successful result with request
                // code 1 reads the photo from there rather than from the returned intent.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

                List<ResolveInfo> resInfoList = getActivity().getPackageManager()
                        .queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
                // Each app that can take the intent is granted read and write access to the
                // content URI. Without this, the camera app could not write to the FileProvider
                // URI.
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    getActivity().grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }

                // Request code 1 marks the camera result in onActivityResult.
                startActivityForResult(takePictureIntent, 1);
            } else {
                fail = true;
            }

            if (fail) {
                Toast.makeText(getActivity(), getString(R.string.inaccessible_external_storage),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Shows file chooser to select graphics file.
     */
    public final void showFileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");

        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            // Request code 0 marks the gallery result; only openable images are offered, and the
            // chooser lets the user pick the app that supplies them.
            startActivityForResult(
                    Intent.createChooser(intent, "Select a File to Upload"), 0);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), "Please install a File Manager.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == 1) {
            // Any earlier preview is recycled before a new one is decoded so its pixel memory is
            // released; the gallery branch does the same.
            if (resultCode == Activity.RESULT_OK) {
                if (bitmap != null) {
                    bitmap.recycle();
                    bitmap = null;
                }

                // The returned intent is not used; the photo is read from photoUri, where the
                // camera was told to write it.
                fileUri = photoUri;
                setPic();
            }
        } else if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                if (bitmap != null) {
                    bitmap.recycle();
                    bitmap = null;
                }

                // Get the Uri of the selected file
                fileUri = data.getData();
                setPic();
            }
        }

        // Runs for every result, including cancels. A decode that failed in setPic leaves bitmap
        // null and so keeps send disabled.
        sendBtn.setEnabled(bitmap != null);
    }

    /**
     * Create image file which receives photo taken by camera.
     *
     * @return Image file.
     * @throws IOException
     */
    public final File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        // createTempFile puts random digits between this prefix and the .jpg suffix, so files made
        // in the same second still get distinct names.
        String imageFileName = "JPEG_" + timeStamp + "_";
        // App-specific external pictures directory; the upload task also writes its rescaled JPEG
        // here.
        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        return File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
    }

    /**
     * Decodes fileUri in two passes: first only the size, then the pixels at a sample size fitted
     * to the screen. It stores the result in bitmap and shows it.
     */
    public final void setPic() {
        InputStream inputStream;

        try {
            // scale_factor is read as an exponent of two: 0 gives 1 and 2 gives 4. The result is
            // the smallest sample size setPic uses.
            int scaleFactor = (int) Math.pow(2, cz.solledor.nil.util.Configuration.getInt(getActivity(), "scale_factor", 0));

            inputStream = getActivity().getContentResolver().openInputStream(fileUri);
            if (inputStream != null) {
                // Get screen parameters
                Point size = ScreenUtil.getDisplaySize(getActivity());
                int targetW = size.x;
                int targetH = size.y;

                // Get the dimensions of the bitmap
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                // The bounds pass consumes the stream, so a second stream is opened for the real
                // decode.
                bmOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(inputStream, null, bmOptions);
                inputStream.close();

                int photoW = bmOptions.outWidth;
                int photoH = bmOptions.outHeight;

                // Determine how much to scale down the image, at least by the configured factor
                int minScale = Math.min(photoW / targetW, photoH / targetH);

                bmOptions.inJustDecodeBounds = false;
                // Example: a 4000x3000 photo on a 1080x1920 screen gives min(3, 1) = 1. With
                // scale_factor 0 the sample size is max(1, 1) = 1. A photo smaller than the screen
                // gives 0, so the configured factor wins.
                bmOptions.inSampleSize = Math.max(minScale, scaleFactor);
                bmOptions.inPurgeable = true;
                // RGB_565 stores two bytes per pixel, half of ARGB_8888, and drops alpha.
                bmOptions.inPreferredConfig = Bitmap.Config.RGB_565;

                inputStream = getActivity().getContentResolver().openInputStream(fileUri);
                if (inputStream != null) {
                    bitmap = BitmapFactory.decodeStream(inputStream, null, bmOptions);
                    inputStream.close();

                    // Landscape images are turned 90 degrees so the preview is upright in
                    // portrait; square and portrait images are left as they are.
                    if (photoH < photoW) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(90);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0,
                                bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    }

                    mImageView.setImageBitmap(bitmap);
                }
            }
        } catch (IOException e) {
            // On failure bitmap keeps its value, which after a fresh pick is null, so
            // onActivityResult leaves send disabled.
            e.printStackTrace();
        }
    }

    /**
     * Set rootView's errors box content.
     *
     * @param errors Errors array.
     */
    public final void showErrors(final JSONArray errors) {
        // Posted through the handler because the upload task calls this from its background
        // thread, and views may only be changed on the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                rootView.findViewById(R.id.errors_box).setVisibility(View.VISIBLE);

                TextView errorsView = (TextView) rootView.findViewById(R.id.errors);
                errorsView.setText("");

                ViewGroup.LayoutParams params = errorsView.getLayoutParams();
                // Height is reset to wrap content so the box grows to fit all messages.
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                errorsView.setLayoutParams(params);

                // Messages are separated by a blank line with no trailing newline; ["a","b"] shows
                // a, an empty line, then b. An entry whose getString throws is logged and skipped.
                for (int idx = 0; idx < errors.length(); idx++) {
                    try {
                        if (idx == errors.length() - 1) { // Last error
                            errorsView.append(errors.getString(idx));
                        } else {
                            errorsView.append(errors.getString(idx) + "\n");
                            errorsView.append("\n");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Task which upload file to the server.
     */
    public class ImageUploadTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Shadows the fragment's fileUri. The task swaps it for the rescaled file's URI, so the
         * fragment field keeps pointing at the picked image.
         */
        public Uri fileUri;

        /**
         * Creates new instance of task.
         *
         * @param uri File uri which have to be uploaded.
         */
        public ImageUploadTask(Uri uri) {
            this.fileUri = uri;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // onPostExecute dismisses this dialog by PROGRESS_DIALOG, also after a failed upload.
            ProgressDialog.newInstance(FileFragment.this)
                          .show(getFragmentManager(), String.valueOf(PROGRESS_DIALOG));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Boolean doInBackground(Void... params) {
            // Stays true unless the server returns errors or an IOException or JSONException ends
            // the upload.
            boolean ret = true;
            JSONArray jsonArray = null;

            try {
                String charset = "UTF-8";

                // Two requests are made. The multipart post returns the name the server stored the
                // file under, and saveDocument then links that file to the object.
                final MultipartUtility multipart = new MultipartUtility(getActivity(),
                        RequestData.prepareUrl("/cnt/mobile/uploadFile", "https://"),
                        RequestData.getSessionId(), charset);

                // The scaled copy is the task's own; the fragment's bitmap stays the one the preview shows.
                Bitmap bitmap = null;
                InputStream imageStream = getActivity().getContentResolver().openInputStream(fileUri);
                Bitmap tempBitmap = null;
                int originalWidth = 0;
                int originalHeight = 0;
                int scaleFactor = 1;
                int maxSize = 1920;
                int scaledWidth = 0;
                int scaledHeight = 0;

                // Get the dimensions of the bitmap
                final BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                bmOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(imageStream, null, bmOptions);
                imageStream.close();

                originalWidth = bmOptions.outWidth;
                originalHeight = bmOptions.outHeight;

                // The longer side sets the scale. Example: 4000x3000 gives scaleFactor 4000/1920 =
                // 2 and a target of 1920x1440 (3000 * 0.48). A square image, or one no larger than
                // 1920 on its long side, falls to the last branch and keeps its size.
                if (originalWidth > originalHeight && originalWidth > maxSize) {
                    scaleFactor = originalWidth / maxSize;
                    scaledWidth = maxSize;
                    scaledHeight = (int) (originalHeight * ((float) scaledWidth / originalWidth));
                } else if (originalWidth < originalHeight && originalHeight > maxSize) {
                    scaleFactor = originalHeight / maxSize;
                    scaledHeight = maxSize;
                    scaledWidth = (int) (originalWidth * ((float) scaledHeight / originalHeight));
                } else {
                    scaledWidth = originalWidth;
                    scaledHeight = originalHeight;
                }

                bmOptions.inJustDecodeBounds = false;
                // inSampleSize only shrinks the decode, here 4000x3000 to 2000x1500.
                // createScaledBitmap below then brings it to the exact target size.
                bmOptions.inSampleSize = scaleFactor;
                bmOptions.inPurgeable = true;
                bmOptions.inPreferredConfig = Bitmap.Config.RGB_565;

                imageStream = getActivity().getContentResolver().openInputStream(fileUri);

                //All the amazing images scaling work goes here
                tempBitmap = BitmapFactory.decodeStream(imageStream, null, bmOptions);

                // Decoding failed, retry with a smaller target size
                if (tempBitmap == null) {
                    if (imageStream != null) {
                        imageStream.close();
                    }

                    // Same choice with a smaller limit; 4000x3000 now gives scaleFactor 3 and a
                    // 1280x960 target.
                    maxSize = 1280;
                    scaleFactor = 1;

                    if (originalWidth > originalHeight && originalWidth > maxSize) {
                        scaleFactor = originalWidth / maxSize;
                        scaledWidth = maxSize;
                        scaledHeight = (int) (originalHeight * ((float) scaledWidth / originalWidth));
                    } else if (originalWidth < originalHeight && originalHeight > maxSize) {
                        scaleFactor = originalHeight / maxSize;
                        scaledHeight = maxSize;
                        scaledWidth = (int) (originalWidth * ((float) scaledHeight / originalHeight));
                    } else {
                        scaledWidth = originalWidth;
                        scaledHeight = originalHeight;
                    }

                    imageStream = getActivity().getContentResolver().openInputStream(fileUri);

                    // all the amazing images scaling work goes here
                    bmOptions.inJustDecodeBounds = false;
                    bmOptions.inSampleSize = scaleFactor;
                    bmOptions.inPurgeable = true;
                    bmOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                    tempBitmap = BitmapFactory.decodeStream(imageStream, null, bmOptions);
                }

                // If both decodes return null, fileUri stays the picked image and that file is
                // uploaded unscaled.
                if (tempBitmap != null) {
                    //Saving scaled bitmap to fileUri
                    bitmap = Bitmap.createScaledBitmap(tempBitmap, scaledWidth, scaledHeight, false);
                    FileOutputStream out = null;

                    try {
                        // The JPEG is written at quality 80. If writing throws before fileUri is
                        // reassigned, the picked image is uploaded instead.
                        File photoFile = createImageFile();
                        out = new FileOutputStream(photoFile);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                        // From here on the task uploads this rescaled file rather than the picked
                        // image.
                        fileUri = Uri.fromFile(photoFile);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (out != null) {
                                out.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }

                imageStream.close();

                // The image goes up as part r. The first line of the reply is parsed as a JSON
                // array whose first entry is the stored file name.
                multipart.addFilePart("r", fileUri);

                List<String> response = multipart.finish();

                JSONArray result = new JSONArray(response.get(0));

                String fileName = result.getString(0);

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                // The current group's id is sent as c even when objectType marks a unit.
                nameValuePairs.add(new BasicNameValuePair("c", AppState.getActualGroup().getId().toString()));
                nameValuePairs.add(new BasicNameValuePair("d_c", String.valueOf(objectId)));
                nameValuePairs.add(new BasicNameValuePair("d_b", String.valueOf(objectType)));
                // Joins the stored name and the user's name with a semicolon and adds .jpg to the
                // latter; a field value report is sent as the stored name, ';', then report.jpg.
                nameValuePairs.add(new BasicNameValuePair("d_d", fileName + ";" + FileFragment.this.fileName + ".jpg"));
                nameValuePairs.add(new BasicNameValuePair("d_e", String.valueOf(documentType)));
                nameValuePairs.add(new BasicNameValuePair("d_f", description));

                Response resp = RequestData.getInstance().post(
                        RequestData.prepareUrl("/cnt/mobile/saveDocument", "https://"), nameValuePairs);

                ResponseBody responseBody = resp.body();

                // A missing body leaves jsonArray null, and that counts as success, as does an
                // empty array; any entries are errors shown to the user.
                if (responseBody != null) {
                    jsonArray = new JSONArray(responseBody.string());
                }

                if (jsonArray != null && jsonArray.length() > 0) {
                    ret = false;
                    showErrors(jsonArray);
                } else {
                    // Hides an errors box left over from an earlier failed attempt.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            rootView.findViewById(R.id.errors_box).setVisibility(View.GONE);
                        }
                    });
                }
            } catch (IOException | JSONException e) {
                ret = false;
                e.printStackTrace();
            }

            return ret;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onPostExecute(Boolean ret) {
            // Dismissed before the activity check so the dialog is removed even when nothing else
            // is shown.
            myDismissDialog(PROGRESS_DIALOG);
            // Nothing is shown once the fragment has no activity (the screen was made anew).
            if (getActivity() == null) {
                return;
            }

            // Success clears the preview, bitmap and form fields and disables send. fileUri keeps
            // its value, but send stays disabled until a new image is decoded.
            if (ret) {
                Toast.makeText(getActivity(), getString(R.string.file_upload_ok), Toast.LENGTH_LONG).show();
                mImageView.setImageResource(R.drawable.file_placeholder);
                bitmap = null;

                sendBtn.setEnabled(false);

                ((EditText) rootView.findViewById(R.id.file_desc)).setText("");
                ((EditText) rootView.findViewById(R.id.file_name)).setText("");
            } else {
                Toast.makeText(getActivity(), getString(R.string.file_upload_error),
                        Toast.LENGTH_LONG).show();
            }
        }
    }
}
