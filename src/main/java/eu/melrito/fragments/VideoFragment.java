/*
 * Shows a snapshot image from a camera of the current unit and refreshes it about once a second.
 * load takes the unit from AppState and requests its camera list; the reply fills cameraList,
 * selects the first camera and calls init, which sets up the spinner and the picture size and
 * starts the loop. Each UPDATE_CAMERA message runs refreshCamera, whose ImageTask downloads and
 * scales the selected camera's snapshot in the background and shows it, after which
 * onImageTaskCompleted posts the next round one second later. A non-null task marks a round in
 * progress, and onDetach cancels it and drops pending messages, which ends the loop.
 */
package eu.melrito.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

import cz.solledor.nil.BaseFragment;

import eu.melrito.model.Camera;
import eu.melrito.model.unit.Unit;
import eu.melrito.util.AppState;
import eu.melrito.util.RequestData;
import eu.shared.Util.ScreenUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import libs.org.json.JSONArray;
import libs.org.json.JSONException;

import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import seven.solution.R;

public class VideoFragment extends BaseFragment {
	public View rootView;
	public Unit unit;
	/**
	 * Static, so all instances share it; each onCreate replaces it with a handler bound to the
	 * newest fragment.
	 */
	public static CameraHandler handler;
	public ArrayList<Camera> cameraList = new ArrayList<>();
	public Camera selectedCamera;
	/**
	 * Non-null only while a snapshot download runs; the spinner listener relies on this to avoid
	 * starting a second loop.
	 */
	public ImageTask task;
	/**
	 * Target size of the scaled picture in pixels; 0 until the root view has been laid out.
	 */
	public int width, height;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		handler = new CameraHandler(VideoFragment.this);
	}

	@Override
	public void onDetach() {
		if (task != null) {
			// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so
			// onImageTaskCompleted is not called and no new round is posted.
			task.cancel(true);
			task = null;
		}

		handler.removeCallbacksAndMessages(null);

		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_video, container, false);

		// On a recreated view the unit and camera list are already known, so only the views are
		// set up again.
		if (unit == null) {
			load();
		} else {
			init();
		}

		return rootView;
	}

	public final void load() {
		unit = AppState.getActualUnit();

		loadCameraList();
	}

	public final void loadCameraList() {
		List<NameValuePair> params = new ArrayList<>();

		String url = RequestData.prepareUrl("/cnt/mobile/cameraList", "https://");

		params.add(new BasicNameValuePair("d", unit.getId().toString()));

		executeRequestAsyncJsonArray(url, params, 0);
	}

	@Override
	public void onDownloadDataListener(Object result, Response response, int what) {
		super.onDownloadDataListener(result, response, what);
		JSONArray jsonMain = ((JSONArray) result);

		try {
			// Element 1 of the reply is the camera list; each camera is an array whose first two
			// strings go to the Camera constructor.
			int size = jsonMain.getJSONArray(1).length();
			for (int i = 0; i < size; i++) {
				JSONArray cam = jsonMain.getJSONArray(1).getJSONArray(i);

				Camera camera = new Camera(
						cam.getString(0),
						cam.getString(1)
				);
				cameraList.add(camera);
			}

			// With no cameras selectedCamera stays null, and each round of the loop ends without a
			// download.
			if (!cameraList.isEmpty()) {
				selectedCamera = cameraList.get(0);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Runs even after a parse error, so the loop starts with whatever cameras were read.
		init();
	}

	public final void init() {
		initCameraSpinner();
		initVideoSize();

		handler.sendEmptyMessage(CameraHandler.UPDATE_CAMERA);
	}


	public final void initCameraSpinner() {
		int size = cameraList.size();
		Spinner cameras = rootView.findViewById(R.id.camera);

		// The spinner is filled only when there is a choice to make; with one camera or none it
		// keeps the visibility the layout gives it.
		if (size > 1) {
			cameras.setVisibility(View.VISIBLE);

			String[] spinnerArray = new String[cameraList.size()];
			for (int i = 0; i < size; i++) {
				spinnerArray[i] = cameraList.get(i).getDescription();
			}
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, spinnerArray);
			spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			cameras.setAdapter(spinnerArrayAdapter);

			cameras.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
					selectedCamera = cameraList.get(i);
					// One loop runs: a task under way fetches from the new camera next round,
					// else the waiting round runs now.
					if (task == null) {
						handler.removeMessages(CameraHandler.UPDATE_CAMERA);
						handler.sendEmptyMessage(CameraHandler.UPDATE_CAMERA);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {
					// Drops a waiting round; a download already running still posts the next one
					// when it finishes.
					handler.removeMessages(CameraHandler.UPDATE_CAMERA);
				}
			});
		}
	}

	public void initVideoSize() {
		width = rootView.getWidth();
		height = rootView.getHeight();

		// Keep a 4:3 aspect ratio based on the limiting dimension
		if (ScreenUtil.isLandScape(getActivity())) {
			// Integer division rounds down first: a height of 601 gives 601 / 3 * 4 = 800, so the
			// width is always a multiple of 4 here, and the height a multiple of 3 in portrait.
			width = height / 3 * 4;
		} else {
			height = width / 4 * 3;
		}

		// View not laid out yet, try again later
		if (width == 0 && height == 0) {
			// Only the size is retried; the snapshot loop keeps running and skips downloads until
			// both sizes are non-zero.
			handler.sendEmptyMessageDelayed(CameraHandler.UPDATE_SIZE, 1000);
		}
	}

	public void refreshCamera() {

		// A new task every round, since an AsyncTask can be executed only once.
		task = new ImageTask(VideoFragment.this);
		task.execute();
	}

	public final void onImageTaskCompleted() {
		// The next round is posted one second after this one ended, so the real interval is one
		// second plus the download time.
		handler.sendEmptyMessageDelayed(CameraHandler.UPDATE_CAMERA, 1000);
		this.task = null;
	}

	public class ImageTask extends AsyncTask<Void, Void, Bitmap> {

		public VideoFragment fragment;

		public ImageTask(VideoFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public Bitmap doInBackground(Void... params) {

			Camera cam = selectedCamera;

			// Nothing to fetch without a camera, nothing to size it to before the layout.
			if (cam == null || width == 0 || height == 0) {
				return null;
			}
			Request request = new Request.Builder().url(cam.getSnapshotUrl()).build();
			// try-with-resources closes the response after decoding; a failed call gives null,
			// which still lets the loop go on.
			try (Response response = RequestData.getInstance().httpClient.newCall(request).execute()) {
				Bitmap bmp = BitmapFactory.decodeStream(response.body().byteStream());
				// BitmapFactory returns null for data it cannot decode, and then nothing is drawn
				// this round.
				return bmp == null ? null : Bitmap.createScaledBitmap(bmp, width, height, true);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		public void onPostExecute(Bitmap bmp) {

			// Draws only while the fragment is attached and the view exists; the next round is
			// posted either way.
			if (bmp != null && fragment.getActivity() != null && rootView != null) {
				
				ImageView iv= rootView.findViewById(R.id.video);
				iv.setImageBitmap(bmp);
			}

			notifyActivityTaskCompleted();
		}

		public final void notifyActivityTaskCompleted() {
			if ( null != this.fragment ) {
				this.fragment.onImageTaskCompleted();
			}
		}
	}

	public static class CameraHandler extends Handler {
		private final static int UPDATE_CAMERA = 1;
		private final static int UPDATE_SIZE = 2;

		public final WeakReference<VideoFragment> mFragment;

		public CameraHandler(VideoFragment fragment) {
			mFragment = new WeakReference<>(fragment);
		}

		@Override
		public void handleMessage(Message inputMessage) {
			// The weak reference lets a fragment that is gone be collected; messages arriving
			// after that are ignored.
			VideoFragment f = mFragment.get();

			if (f != null) {
				switch (inputMessage.what) {
					case UPDATE_SIZE:
						f.initVideoSize();
						break;
					case UPDATE_CAMERA:
						f.refreshCamera();
						break;
					default:
						break;
				}

				super.handleMessage(inputMessage);
			}
		}
	}
}
