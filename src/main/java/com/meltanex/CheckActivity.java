/*
 * Shows one inspection job and lets the user attach a photo (native camera, CameraXActivity or a
 * picked file), choose a rate through RateListActivity, open the job's location on a map and queue
 * the result for upload. Each launched screen reports back through onActivityResult, keyed by the
 * three ACTION_ request codes. A camera result can pass through a full-screen review dialog before
 * finalizePhotoCapture stores the file name on the job and persists the sync entity.
 * validateButtons rebuilds every row's state, text and icons from currentJob after each change.
 * Location listeners run between onResume and onPause, and doSend writes the last known location
 * into the rate record, saves it to a file, starts the upload and synchronize services and
 * finishes the activity.
 */
package com.meltanex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.meltanex.client.RemoteProcedure;
import com.meltanex.entities.JobEntity;
import com.meltanex.services.SynchronizeService;
import com.meltanex.services.UploadService;
import com.meltanex.tools.ZASLogger;
import com.meltanex.tools.ZASToolkit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Job detail screen whose state lives in the fields below and is reloaded from the launching
 * intent on every resume.
 */
public class CheckActivity extends AppCompatActivity {

	/**
	 * Filled in onResume by looking up the intent's "jobEntity" ID; while it is null,
	 * validateButtons leaves every row disabled.
	 */
	private JobEntity currentJob = null;
	/**
	 * Target file of the capture or pick in progress; saved in onSaveInstanceState so a camera
	 * result that arrives after recreation still finds its file.
	 */
	private File currentTakenPictureFile = null;
	/**
	 * Kept so onActivityResult can close a review dialog that is still open, for example after
	 * Retake has launched the camera again.
	 */
	private Dialog currentReviewDialog = null;
	/**
	 * Name of the serialized rate file written by doSend; doSendSerialized reads it back and
	 * deletes it once the server answers OK.
	 */
	private String currentRateFile = null;
	/**
	 * Blocks a second capture launch while one is running; cleared when the camera result arrives
	 * or when setup fails before launch.
	 */
	private boolean capturingPhoto = false;
	private LocationManager locationManager = null;
	private LocationListener locationListener = null;
	private ProgressDialog currentProgressDialog = null;
	/**
	 * Becomes true on the first GPS fix after a resume; from then on, network fixes no longer
	 * replace the last known location. onResume resets it.
	 */
	private boolean wasGPS = false;
	/**
	 * Request codes passed to startActivityForResult and matched in the onActivityResult switch.
	 */
	public static final int ACTION_TAKE_PICTURE_FROM_CAMERA = 0;
	public static final int ACTION_TAKE_PICTURE_FROM_FILE = 1;
	public static final int ACTION_SET_RATE = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ZASToolkit.applyColorTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jobactivity);
		setTitle("Szczegóły sprawdzenia");
		// Only the map and rate rows get listeners in code; the other buttons call their public
		// *Clicked methods by name.
		findViewById(R.id.jaShowOnMapButton).setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				showMapButtonClicked(v);
			}
		});
		findViewById(R.id.jaSetRateButton).setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				setRateButtonClicked(v);
			}
		});
		((ImageView) findViewById(R.id.jaShowOnMapButton).findViewById(R.id.row_icon)).setImageResource(R.drawable.ic_navigation);
		// currentJob is still null at this point, so every row starts disabled until onResume
		// loads the job.
		validateButtons();
		// przywraca currentTakenPictureFile po odtworzeniu Activity
		if (savedInstanceState != null && savedInstanceState.getSerializable("currentTakenPictureFile") != null) {
			currentTakenPictureFile = (File) savedInstanceState.getSerializable("currentTakenPictureFile");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The field is written only when set, and onCreate restores it only when the key is
		// present.
		if (currentTakenPictureFile != null) {
			outState.putSerializable("currentTakenPictureFile", currentTakenPictureFile);
		}
	}

	/**
	 * Launches the picker if one exists; otherwise it shows a toast and returns. The chosen image
	 * is handled in the ACTION_TAKE_PICTURE_FROM_FILE branch.
	 */
	public void browsePhotoButtonClicked(View v) {
		Intent photoPickerIntent = ZASToolkit.createPhotoPickIntent(this);
		if (photoPickerIntent == null) {
			Toast.makeText(this, "Nie znaleziono aplikacji do wyboru zdjęć na tym urządzeniu!", Toast.LENGTH_LONG)
					.show();
			return;
		}
		startActivityForResult(photoPickerIntent, ACTION_TAKE_PICTURE_FROM_FILE);
	}

	/**
	 * Creates an empty target file, records it in currentTakenPictureFile and starts either
	 * CameraXActivity or the system camera with ACTION_TAKE_PICTURE_FROM_CAMERA. currentJob must
	 * already be loaded.
	 */
	public void takePhotoButtonClicked(View v) {
		ZASLogger.log(this, "CheckActivity", "takePhotoButtonClicked - capturingPhoto=" + capturingPhoto);

		if (capturingPhoto) {
			ZASLogger.log(this, "CheckActivity", "takePhotoButtonClicked - odrzucone (poprzedni capture wciąż w toku)");
			return;
		}
		capturingPhoto = true;

		File activePicturesDir = ZASToolkit.getActivePicturesDir(this);
		// The "JATMPZASPIC" prefix marks the file as a draft; doSend later renames it by cutting
		// the name at "TMP".
		String photoFileName = ZASToolkit.getUniqueFileName(this, "JATMPZASPIC", currentJob.getPraca_id(), "jpg", false);
		File photoFile = new File(activePicturesDir, photoFileName);
		// The directory is created first so that createNewFile can succeed on a fresh install. A
		// failure resets capturingPhoto so the next tap can try again.
		activePicturesDir.mkdirs();
		try {
			photoFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
			ZASLogger.log(this, "CheckActivity", "takePhotoButtonClicked - createNewFile() failed: " + e);
			Toast.makeText(this, "Nie udało się przygotować pliku zdjęcia!", Toast.LENGTH_SHORT).show();
			capturingPhoto = false;
			return;
		}

		// Recorded before launch so that onActivityResult, the review dialog and
		// onSaveInstanceState all see the same file.
		currentTakenPictureFile = photoFile;
		Log.d("JobActivity", "Picture file path: "+currentTakenPictureFile.getAbsolutePath());

		Intent photoCaptureIntent;
		if (ZASToolkit.isCameraXEngine(this)) {
			// CameraXActivity dostaje ścieżkę pliku docelowego w outputFilePath
			photoCaptureIntent = new Intent(this, CameraXActivity.class);
			photoCaptureIntent.putExtra("outputFilePath", photoFile.getAbsolutePath());
			photoCaptureIntent.putExtra("captureLabel", "Strona: " + currentJob.getStrona());
		} else {
			// natywny aparat zapisuje pod URI przekazanym w EXTRA_OUTPUT
			photoCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera app writes through the content URI from getUriForFile, and the grant
			// flags give it permission to do so.
			photoCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, ZASToolkit.getUriForFile(this, photoFile));
			photoCaptureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			// With no camera app to resolve the intent, the flag is reset and nothing is launched.
			if (photoCaptureIntent.resolveActivity(getPackageManager()) == null) {
				ZASLogger.log(this, "CheckActivity", "takePhotoButtonClicked - brak aplikacji aparatu na urządzeniu");
				Toast.makeText(this, "Nie znaleziono aplikacji aparatu na tym urządzeniu!", Toast.LENGTH_LONG).show();
				capturingPhoto = false;
				return;
			}
		}
		ZASLogger.log(this, "CheckActivity", "takePhotoButtonClicked - startActivityForResult, engine=" + (ZASToolkit.isCameraXEngine(this) ? "CameraX" : "native") + ", file=" + photoFile.getName());
		startActivityForResult(photoCaptureIntent, ACTION_TAKE_PICTURE_FROM_CAMERA);
	}

	/**
	 * Runs after a camera capture is accepted, either directly or from the review dialog. It
	 * stores the file name on the job, refreshes the rows, persists the sync entity, adds the file
	 * to the media index and records a photo draft.
	 */
	public void finalizePhotoCapture() {
		currentJob.setPictureFileName(currentTakenPictureFile.getName());
		validateButtons();
		ZASToolkit.serializeList(CheckActivity.this, ZASState.getInstance(this).getCurrentSyncEntity());
		ZASToolkit.scanMedia(CheckActivity.this, currentTakenPictureFile);
		// The address is used unless it is null or empty; for example, address "" with nr_lokal
		// "12" records "12".
		String photoPlace = (currentJob.getAdres() != null && currentJob.getAdres().length() > 0) ? currentJob.getAdres() : currentJob.getNr_lokal();
		ZASToolkit.recordPhotoDraft(CheckActivity.this, ZASToolkit.barePhotoKey(currentTakenPictureFile.getName()), photoPlace, currentJob.getStrona());
	}

	// pokazuje pełnoekranowy dialog weryfikacji zdjęcia przed zapisaniem
	private void showPhotoReviewDialog() {
		// The dialog cannot be cancelled, so the user has to choose Accept, Retake or Cancel.
		final Dialog dialog = new Dialog(this, R.style.FullScreenDialogTheme);
		dialog.setContentView(R.layout.dialog_photo_review);
		dialog.setCancelable(false);
		currentReviewDialog = dialog;

		dialog.findViewById(R.id.reviewStrona).setVisibility(View.GONE);

		// wczytaj zdjęcie z pliku
		ImageView reviewPhoto = dialog.findViewById(R.id.reviewPhoto);
		// The photo is decoded with 1600x1600 bounds and then fitted to the screen's aspect. A
		// null bitmap leaves the image view empty.
		Bitmap scaled = ZASToolkit.loadScaledBitmap(currentTakenPictureFile, 1600, 1600);
		scaled = ZASToolkit.fitBitmapToScreenAspect(scaled);
		if (scaled != null) reviewPhoto.setImageBitmap(scaled);

		dialog.findViewById(R.id.reviewAcceptButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ZASLogger.log(CheckActivity.this, "CheckActivity", "Dialog weryfikacji - Zdjęcie OK, zaakceptowane");
				dialog.dismiss();
				currentReviewDialog = null;
				finalizePhotoCapture();
			}
		});
		// Retake deletes the rejected file and starts a new capture without dismissing this
		// dialog. onActivityResult closes the dialog when the new result arrives.
		dialog.findViewById(R.id.reviewRetakeButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ZASLogger.log(CheckActivity.this, "CheckActivity", "Dialog weryfikacji - Powtórz, odrzucone zdjęcie: " + (currentTakenPictureFile != null ? currentTakenPictureFile.getName() : "null"));
				if (currentTakenPictureFile != null) {
					currentTakenPictureFile.delete();
				}
				takePhotoButtonClicked(null);
			}
		});
		// Cancel throws away only this capture; a picture name the job already had stays as it
		// was.
		dialog.findViewById(R.id.reviewCancelButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ZASLogger.log(CheckActivity.this, "CheckActivity", "Dialog weryfikacji - Anuluj, przerwano cały proces");
				dialog.dismiss();
				currentReviewDialog = null;
				if (currentTakenPictureFile != null) {
					currentTakenPictureFile.delete();
					currentTakenPictureFile = null;
				}
			}
		});
		dialog.show();
		ZASToolkit.ensureFullscreenDialogWindow(dialog);
	}

	/**
	 * Resets everything through disableAllButtons and then re-enables the rows for a loaded job.
	 * Send is enabled only when the job has both a picture name and a rate ID above -1. For
	 * example, a photo with rate -1 keeps Send disabled with the uploadn icon.
	 */
	public void validateButtons() {
		View takePhotoButton = findViewById(R.id.jaTakePhotoButton);
		TextView pictureFileStateTextView = (TextView) findViewById(R.id.jaTakePhotoSubtitle);
		View setRateButton = findViewById(R.id.jaSetRateButton);
		TextView rateStateLabel = (TextView) setRateButton.findViewById(R.id.row_subtitle);
		ImageView rowIcon = (ImageView) setRateButton.findViewById(R.id.row_icon);
		Button sendButton = (Button) findViewById(R.id.jaSendButton);
		View showOnMapButton = findViewById(R.id.jaShowOnMapButton);
		TextView showOnMapSubtitle = (TextView) showOnMapButton.findViewById(R.id.row_subtitle);
		ImageButton showInfoButton = (ImageButton) findViewById(R.id.jaShowInfoButton);
		ImageView photoPreview = (ImageView) findViewById(R.id.jaPhotoPreview);

		// Both branches call disableAllButtons first, because the code below only overwrites the
		// fields that have values.
		if (currentJob == null)
			disableAllButtons();
		else {
			disableAllButtons();
			ZASToolkit.setEnabledWithAlpha(takePhotoButton, true);
			ZASToolkit.setEnabledWithAlpha(setRateButton, true);
			sendButton.setEnabled(false);
			ZASToolkit.setEnabledWithAlpha(showOnMapButton, true);
			showInfoButton.setEnabled(true);
			showOnMapSubtitle.setText(currentJob.getAdres());
			if (currentJob.getPictureFileName() != null) {
				pictureFileStateTextView.setText(currentJob.getPictureFileName());
				pictureFileStateTextView.setTextColor(getResources().getColor(R.color.color_row_status_ok));
				// The preview is read from the active pictures directory with 800x800 bounds and
				// is hidden if decoding returns null.
				File picFile = new File(ZASToolkit.getActivePicturesDir(this), currentJob.getPictureFileName());
				Bitmap previewBmp = ZASToolkit.loadScaledBitmap(picFile, 800, 800);
				if (previewBmp != null) {
					photoPreview.setImageBitmap(previewBmp);
					photoPreview.setVisibility(android.view.View.VISIBLE);
				} else photoPreview.setVisibility(android.view.View.GONE);
			}
			// A rate ID of -1 or lower means no rate; otherwise the name is looked up in the
			// current sync entity.
			if (currentJob.getRateID() > -1) {
				rateStateLabel.setText(ZASState.getInstance(this).getCurrentSyncEntity().findRateNameByID(currentJob.getRateID()));
				rateStateLabel.setTextColor(getResources().getColor(R.color.color_row_status_ok));
				rowIcon.setImageResource(R.drawable.rateok);
			}
			if (currentJob.getPictureFileName() != null) {
				if (currentJob.getRateID() > -1) {
					sendButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.uploadok, 0, 0, 0);
					sendButton.setEnabled(true);
				}
			}
		}
	}

	/**
	 * Puts every row back into its "nothing set" state: alert-coloured placeholder texts, default
	 * icons, no preview and all controls disabled.
	 */
	public void disableAllButtons() {
		View takePhotoButton = findViewById(R.id.jaTakePhotoButton);
		TextView pictureFileStateTextView = (TextView) findViewById(R.id.jaTakePhotoSubtitle);
		View setRateButton = findViewById(R.id.jaSetRateButton);
		TextView rateLabel = (TextView) setRateButton.findViewById(R.id.row_title);
		TextView rateStateLabel = (TextView) setRateButton.findViewById(R.id.row_subtitle);
		ImageView rowIcon = (ImageView) setRateButton.findViewById(R.id.row_icon);
		Button sendButton = (Button) findViewById(R.id.jaSendButton);
		View showOnMapButton = findViewById(R.id.jaShowOnMapButton);
		TextView showOnMapTitle = (TextView) showOnMapButton.findViewById(R.id.row_title);
		TextView showOnMapSubtitle = (TextView) showOnMapButton.findViewById(R.id.row_subtitle);
		ImageButton showInfoButton = (ImageButton) findViewById(R.id.jaShowInfoButton);
		ImageView photoPreview = (ImageView) findViewById(R.id.jaPhotoPreview);

		photoPreview.setImageDrawable(null);
		photoPreview.setVisibility(android.view.View.GONE);
		pictureFileStateTextView.setText("brak zdjęcia");
		pictureFileStateTextView.setTextColor(getResources().getColor(R.color.color_row_status_alert));
		rateLabel.setText("Ocena pracy");
		rateStateLabel.setText("brak oceny");
		rateStateLabel.setTextColor(getResources().getColor(R.color.color_row_status_alert));
		rowIcon.setImageResource(R.drawable.raten);
		showOnMapTitle.setText("Pokaż na mapie");
		showOnMapSubtitle.setText("brak lokalizacji");
		ZASToolkit.setEnabledWithAlpha(takePhotoButton, false);
		ZASToolkit.setEnabledWithAlpha(setRateButton, false);
		sendButton.setEnabled(false);
		ZASToolkit.setEnabledWithAlpha(showOnMapButton, false);
		showInfoButton.setEnabled(false);
		sendButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.uploadn, 0, 0, 0);
	}

	/**
	 * Any open review dialog is closed first. validateButtons runs before the switch, and again
	 * inside each branch after it changes the job.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(currentReviewDialog!=null){
			// zamknij ewentualny otwarty dialog weryfikacji
			currentReviewDialog.dismiss();
			currentReviewDialog = null;
		}
		validateButtons();
		switch (requestCode) {
			case ACTION_SET_RATE: {
				if (resultCode == RESULT_OK) {
					// The rate and its comment arrive as string extras; the rate is parsed to an int.
					String rateID = data.getExtras().getString("rateID");
					// After a recreation this result arrives before onResume has looked the job up.
					if (currentJob == null) currentJob = ZASToolkit.findJobByID(this, getIntent().getExtras().getString("jobEntity"));
					currentJob.setRateID(Integer.parseInt(rateID));
					currentJob.setComment(data.getExtras().getString("comment"));
					validateButtons();
					ZASToolkit.serializeList(this, ZASState.getInstance(this).getCurrentSyncEntity());
				}
				break;
			}
			case ACTION_TAKE_PICTURE_FROM_FILE: {
				if (resultCode == RESULT_OK) {
					// The previous capture file stays until the picked image is copied into a new
					// file and accepted as a photo; only then is it deleted.
					File previousPictureFile = currentTakenPictureFile;
					try {
						Uri inputUri = data.getData();
						File activePicturesDir = ZASToolkit.getActivePicturesDir(this);
						String photoFileName = ZASToolkit.getUniqueFileName(this, "JATMPZASPIC", currentJob.getPraca_id(), "jpg", false);
						File photoFile = new File(activePicturesDir, photoFileName);
						// Assigned before the copy starts so the catch block can delete a partly
						// written file.
						currentTakenPictureFile = photoFile;
						activePicturesDir.mkdirs();
						// try-with-resources closes both streams even if the copy fails; data
						// moves in 8 KB blocks until read returns -1.
						try (InputStream in = getContentResolver().openInputStream(inputUri);
						     OutputStream out = new FileOutputStream(photoFile)) {
							byte[] buf = new byte[8192];
							int len;
							while ((len = in.read(buf)) != -1) out.write(buf, 0, len);
						}
						// A copy that is not a photo is handed to discardNonPhotoFromQueue, the
						// previous file is restored, and break leaves the switch before the job is
						// changed.
						if (!ZASToolkit.isSupportedPhotoFile(currentTakenPictureFile)) {
							ZASToolkit.discardNonPhotoFromQueue(this, ZASToolkit.getActiveAccountId(this), currentTakenPictureFile, "wybrany plik nie jest zdjeciem");
							currentTakenPictureFile = previousPictureFile;
							Toast.makeText(this, "Nieobslugiwany format pliku - wybierz zdjecie", Toast.LENGTH_LONG).show();
							break;
						}
						if (previousPictureFile != null) previousPictureFile.delete();
						currentJob.setPictureFileName(currentTakenPictureFile.getName());
						validateButtons();
						ZASToolkit.serializeList(this, ZASState.getInstance(this).getCurrentSyncEntity());
						String photoPlace = (currentJob.getAdres() != null && currentJob.getAdres().length() > 0) ? currentJob.getAdres() : currentJob.getNr_lokal();
						ZASToolkit.recordPhotoDraft(this, ZASToolkit.barePhotoKey(currentTakenPictureFile.getName()), photoPlace, currentJob.getStrona());
					} catch (Exception e1) {
						e1.printStackTrace();
						// A failed copy leaves no partial file behind and keeps the previous photo.
						if (currentTakenPictureFile != previousPictureFile) currentTakenPictureFile.delete();
						currentTakenPictureFile = previousPictureFile;
						Toast.makeText(this, "Nie udało się skopiować wybranego pliku", Toast.LENGTH_LONG).show();
					}

				}
				break;
			}
			case ACTION_TAKE_PICTURE_FROM_CAMERA: {
				// Cleared before checking the outcome, so a failed or cancelled capture never
				// blocks the next attempt.
				capturingPhoto = false;
				ZASLogger.log(this, "CheckActivity", "onActivityResult ACTION_TAKE_PICTURE_FROM_CAMERA - resultCode=" + resultCode + ", file=" + (currentTakenPictureFile != null ? currentTakenPictureFile.getName() : "null"));
				if (ZASToolkit.isCaptureSuccessful(this, resultCode, currentTakenPictureFile)) {
					// The capture file is left in place here; only the job update is skipped.
					if (currentJob == null) {
						// Activity została odtworzona w trakcie capture
						Log.d("CheckActivity", "Capture succeeded but currentJob is null (Activity was recreated) - filename: " + currentTakenPictureFile.getName());
						ZASLogger.log(this, "CheckActivity", "Capture succeeded but currentJob is null after Activity recreation - filename: " + currentTakenPictureFile.getName());
						Toast.makeText(this, "Błąd: Nie można przetworzyć wyniku, spróbuj ponownie", Toast.LENGTH_LONG).show();
					} else if (ZASToolkit.getBooleanProperty(this, "settings_verifyPhotos")) {
						ZASLogger.log(this, "CheckActivity", "onActivityResult - pokazuję dialog weryfikacji zdjęcia");
						showPhotoReviewDialog();
					} else {
						ZASLogger.log(this, "CheckActivity", "onActivityResult - settings_verifyPhotos wyłączone, finalizePhotoCapture() bezpośrednio");
						finalizePhotoCapture();
					}
				} else {
					Log.d("CheckActivity", "ACTION_TAKE_PICTURE_FROM_CAMERA failed! resultCode: " + resultCode);
					ZASLogger.log(this, "CheckActivity", "ACTION_TAKE_PICTURE_FROM_CAMERA failed! resultCode: " + resultCode);
					// A user cancel stays silent; any other failure shows a toast. In both cases
					// the empty or partial file is deleted.
					if (resultCode != Activity.RESULT_CANCELED)
						Toast.makeText(this, "Nie udało się zapisać zdjęcia, spróbuj ponownie", Toast.LENGTH_LONG).show();
					if (currentTakenPictureFile != null) {
						currentTakenPictureFile.delete();
						currentTakenPictureFile = null;
					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Passes the job ID as "jobEntity"; the chosen rate comes back in the ACTION_SET_RATE branch.
	 */
	public void setRateButtonClicked(View v) {
		Intent intent = new Intent(this, RateListActivity.class);
		intent.putExtra("jobEntity", currentJob.getPraca_id());
		startActivityForResult(intent, ACTION_SET_RATE);
	}

	public void showMapButtonClicked(View v) {
		if (currentJob == null) return;
		// gps_xy is read as "longitude:latitude". For example, "21.01:52.23" gives
		// geo:0,0?q=52.23,21.01 followed by the address in parentheses. A value without ':' makes
		// the [1] index throw.
		String longitude = currentJob.getGps_xy().split(":")[0];
		String latitude = currentJob.getGps_xy().split(":")[1];
		String geoUri = "geo:0,0?q=" + latitude + "," + longitude + " (" + currentJob.getAdres() + ")";
		startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(geoUri)));
	}

	public void showInfoClicked(View v) {
		Intent intent = new Intent(this, InfoListActivity.class);
		intent.putExtra("jobEntity", currentJob.getPraca_id());
		startActivity(intent);
	}

	/**
	 * A null poster URL is treated as empty, and a blank one only shows a toast. Otherwise the URL
	 * is forced to https and opened in WebActivity.
	 */
	public void showPosterButtonClicked(View v) {
		if (currentJob == null) return;
		String posterUrl = currentJob.getPla_zdj();
		if (posterUrl == null) posterUrl = "";
		if (ZASToolkit.isBlankUrl(posterUrl)) {
			Toast.makeText(this, "Brak zdjęcia", Toast.LENGTH_SHORT).show();
			return;
		}
		posterUrl = ZASToolkit.forceHttps(posterUrl);
		Intent intent = new Intent(this, WebActivity.class);
		intent.putExtra("url", posterUrl);
		startActivity(intent);
	}

	/**
	 * When there is no picture, a confirmation dialog runs first and only "Tak" continues to
	 * doSend.
	 */
	public void sendButtonClicked(View v) {
		if (currentJob.getPictureFileName() == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Brak zdjęcia! Wysłać ocenę mimo to?").setCancelable(false)
					.setPositiveButton("Tak", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							doSend();
						}
					}).setNegativeButton("Nie", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		} else doSend();
	}

	/**
	 * Builds the rate record, saves it to a unique file, records the transfer (and the photo, if
	 * any) in the queue, removes the job from the sync entity when its rate is known, persists the
	 * list, starts both services and finishes.
	 */
	public void doSend() {
		if (currentJob == null) return;
		currentProgressDialog = ProgressDialog.show(this, "", getString(R.string.please_wait), true);
		// Without a last known location, longitude, latitude and accuracy are all sent as "0".
		String sLon = "0";
		String sLat = "0";
		String sAcc = "0";
		if (ZASState.getInstance(this).getLastKnownLocation() != null) {
			sLon = Double.toString(ZASState.getInstance(this).getLastKnownLocation().getLongitude());
			sLat = Double.toString(ZASState.getInstance(this).getLastKnownLocation().getLatitude());
			sAcc = Float.toString(ZASState.getInstance(this).getLastKnownLocation().getAccuracy());
		}
		String jobID = currentJob.getPraca_id();
		String rateID = Integer.toString(currentJob.getRateID());
		String actualPictureFileName = "nophoto";
		if (currentJob.getPictureFileName() != null) {
			String tmpPic = currentJob.getPictureFileName();
			File picturesDir = ZASToolkit.getActivePicturesDir(this);
			File oldFile = new File(picturesDir, tmpPic);
			// Keeps everything after the first "TMP". For example, a name beginning "JATMPZASPIC"
			// becomes one beginning "ZASPIC", and the draft file is renamed to match.
			actualPictureFileName = tmpPic.split("TMP")[1];
			File newFile = new File(picturesDir, actualPictureFileName);
			oldFile.renameTo(newFile);
		}
		String comment = currentJob.getComment();
		String serialized = ZASToolkit.createRateXMLString(this, jobID, rateID, sLon + ":" + sLat, sAcc, actualPictureFileName, comment);
		// Stored in currentRateFile, which doSendSerialized later needs in order to find the same
		// file.
		currentRateFile = ZASToolkit.getUniqueFileName(this, "ZASRATE", jobID, "SO", true);
		ZASToolkit.serializeObject(serialized, ZASToolkit.getActiveAccountFile(this, currentRateFile));
		ZASToolkit.recordTransferQueued(this, "CHECK_RATE", "Kontrola #" + jobID, currentRateFile);
		if (!actualPictureFileName.equals("nophoto")) {
			String photoPlace = (currentJob.getAdres() != null && currentJob.getAdres().length() > 0) ? currentJob.getAdres() : currentJob.getNr_lokal();
			ZASToolkit.recordPhotoQueued(this, "Zdjęcie: " + actualPictureFileName, actualPictureFileName, photoPlace, currentJob.getStrona());
		}
		currentProgressDialog.dismiss();
		// The job leaves the pending list only if its rate ID matches a known rate; otherwise it
		// stays and is saved with the rest.
		if (ZASState.getInstance(this).getCurrentSyncEntity().findRateByID(Integer.parseInt(rateID)) != null) {
			ZASState.getInstance(this).getCurrentSyncEntity().getJobs().remove(currentJob);
		}
		ZASToolkit.serializeList(this, ZASState.getInstance(this).getCurrentSyncEntity());
		Intent uploadService = new Intent(this, UploadService.class);
		startService(uploadService);
		Intent synchronizeService = new Intent(this, SynchronizeService.class);
		// forceNetwork asks the synchronize service to use the network even though the rate is
		// already queued on disk.
		synchronizeService.putExtra("forceNetwork", true);
		startService(synchronizeService);
		// The renamed file is scanned because its name changed after finalizePhotoCapture had
		// scanned the draft.
		if (!actualPictureFileName.equals("nophoto")) ZASToolkit.scanMedia(this, new File(ZASToolkit.getActivePicturesDir(this), actualPictureFileName));
		finish();
	}

	/**
	 * Reads the record doSend saved under currentRateFile, wraps it in <rates> and posts it to
	 * set-rates.jsp. An "OK" reply deletes the file; any other reply keeps it. Both paths dismiss
	 * the progress dialog and finish.
	 */
	public void doSendSerialized() {
		final CheckActivity context = this;
		RemoteProcedure setRates = new RemoteProcedure(ZASToolkit.getServiceEndpoint(this) + "set-rates.jsp", "SETRATES", ZASState.getInstance(this).getCurrentSessionID(this), "JobActivity: sendButtonClicked: SETRATES") {
			@Override
			public void onResponse(ResponseEnvelope responseEnvelope) {
				if (responseEnvelope.getMessage().equals("OK")) {
					Log.d("JobActivity", "Rate successfuly sent, removing serialized");
					File rateFile = ZASToolkit.getActiveAccountFile(context, currentRateFile);
					rateFile.delete();
					if (currentProgressDialog != null) currentProgressDialog.dismiss();
					Toast.makeText(context, "Ocena wysłana...", Toast.LENGTH_SHORT).show();
					finish();
				} else {
					Log.d("JobActivity", "Unable to set rate, leaving serialized");
					if (currentProgressDialog != null) currentProgressDialog.dismiss();
					finish();
				}
			}
		};
		String requestBody = (String) ZASToolkit.deserializeObject(ZASToolkit.getActiveAccountFile(this, currentRateFile));
		requestBody = "<rates>\n" + requestBody + "</rates>";
		setRates.setBody(requestBody);
		Log.d("JobActivity", requestBody);
		setRates.execute();
	}

	@Override
	protected void onResume() {
		// Reset before listeners start, so network fixes may again update the location until a new
		// GPS fix arrives.
		wasGPS = false;
		super.onResume();
		if (currentProgressDialog != null) currentProgressDialog.dismiss();
		startLocationTracking();
		// The job is looked up again on every resume, so changes saved while another screen was
		// open show up here; the launching intent must carry extras.
		String jobID = getIntent().getExtras().getString("jobEntity");
		if (jobID != null) {
			currentJob = ZASToolkit.findJobByID(this, jobID);
			if (currentJob != null) {
				Log.d("JobActivity", "Received location: " + currentJob.getAdres());
				((TextView) findViewById(R.id.jobLabel)).setText(currentJob.getNowy_mot());
				((TextView) findViewById(R.id.jobIndicatorTitle)).setText(currentJob.getAdres());
			}
		} else currentJob = null;
		validateButtons();
	}

	/**
	 * Creates the manager and listener lazily and registers the listener for every provider with
	 * zero time and distance limits, so each update is delivered.
	 */
	public void startLocationTracking() {
		if (locationManager == null)
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (locationListener == null) {
			locationListener = new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					// Network and other non-GPS fixes count only until the first GPS fix of this
					// resume.
					if (!location.getProvider().equals("gps")) {
						if (!wasGPS) {
							ZASState.getInstance(CheckActivity.this).setLastKnownLocation(location);
						}
					}
					// Every GPS fix becomes the last known location that doSend reads.
					if (location.getProvider().equals("gps")) {
						ZASState.getInstance(CheckActivity.this).setLastKnownLocation(location);
						wasGPS = true;
					}
					((TextView) findViewById(R.id.gpsStatusLabel)).setText(ZASToolkit.formatGpsStatusLabel(CheckActivity.this, location.getAccuracy()));
				}

				@Override
				public void onStatusChanged(String s, int i, Bundle bundle) {
				}

				@Override
				public void onProviderEnabled(String s) {
				}

				@Override
				public void onProviderDisabled(String s) {
				}
			};
			// The listener is already created at this point, so without permission nothing is
			// registered until removeLocationListeners clears it and tracking starts again.
			if (!ZASToolkit.hasLocationPermission(this)) return; // bez uprawnień do lokalizacji nie rejestrujemy nasłuchu
			for (String provider : locationManager.getAllProviders()) {
				locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
			}
		}
	}

	/**
	 * Both fields are nulled so the next startLocationTracking builds and registers a new
	 * listener.
	 */
	public void removeLocationListeners() {
		if (locationManager != null && locationListener != null)
			locationManager.removeUpdates(locationListener);
		locationManager = null;
		locationListener = null;
	}

	@Override
	protected void onPause() {
		removeLocationListeners();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		removeLocationListeners();
		super.onDestroy();
	}

	/**
	 * Every configuration change delivered here forces portrait orientation again.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

}
