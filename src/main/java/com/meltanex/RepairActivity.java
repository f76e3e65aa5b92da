/*
 * Shows one repair, looked up in onResume from the "jobEntity" intent extra, and lets the user
 * attach a photo (from the camera or a picked file), choose a rate, send light on/off commands and
 * submit the rate. Results from the camera, the file picker and the rate list come back to
 * onActivityResult, which branches on the ACTION_ request codes. After each change,
 * validateButtons rebuilds every row's state from currentRepair, first resetting everything
 * through disableAllButtons. The photo in progress is held in currentTakenPictureFile, which is
 * saved across recreation, and capturingPhoto blocks a second capture until the camera result
 * arrives. doSend writes the rate XML to an account file, records queue entries, drops the repair
 * from the sync entity, persists it and starts UploadService and SynchronizeService before
 * finishing.
 */
package com.meltanex;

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
import com.meltanex.entities.RepairEntity;
import com.meltanex.services.SynchronizeService;
import com.meltanex.services.UploadService;
import com.meltanex.tools.ZASLogger;
import com.meltanex.tools.ZASToolkit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Works on a single repair per instance; onResume fetches it again, so in-memory edits only last
 * because each change is followed by serializeList on the shared sync entity.
 */
public class RepairActivity extends AppCompatActivity {
	
	/**
	 * Request codes passed to startActivityForResult; they must stay distinct because
	 * onActivityResult picks its branch by comparing requestCode against each of them.
	 */
	public final static int ACTION_TAKE_PICTURE_FROM_CAMERA = 0;
	public final static int ACTION_TAKE_PICTURE_FROM_FILE = 1;
	public final static int ACTION_SET_RATE =2;
	public final static int ACTION_TAKE_SERIAL_PHOTOS = 3;

	/**
	 * Stays null until onResume finds the repair; while null, validateButtons disables every row.
	 * After recreation a result can arrive before onResume runs, which is why onActivityResult
	 * checks it for null.
	 */
	private RepairEntity currentRepair = null;

	/**
	 * Target file of the current capture or the last attached photo. It is put into the
	 * saved-instance bundle, so a camera result delivered to a recreated activity can still check
	 * or delete the same file.
	 */
	private File currentTakenPictureFile = null;

	// Otwarty dialog weryfikacji zdjęcia (zamykany przy powrocie z innej aktywności)
	private Dialog currentReviewDialog = null;

	/**
	 * Account file name that doSend writes the rate XML into; unused_doSendSerialized reads the
	 * same name back, so it depends on doSend having run first.
	 */
	private String currentRateFile = null;

	/**
	 * Set when a capture starts; cleared on every setup failure and when the camera result
	 * arrives. It is not saved across recreation, so a recreated activity starts unlocked.
	 */
	private boolean capturingPhoto = false;

	/**
	 * Both are created lazily by startLocationTracking and set back to null by
	 * removeLocationListeners, so each resume registers a fresh listener.
	 */
	private LocationManager locationManager = null;
	private LocationListener locationListener = null;

	/**
	 * Shown only by doSend; dismissed there, in onResume and in the light-command callbacks, each
	 * of which checks it for null first.
	 */
	private ProgressDialog currentProgressDialog = null;

	/**
	 * Becomes true after the first gps fix; after that, fixes from other providers no longer
	 * overwrite the stored location. Reset on each resume.
	 */
	private boolean wasGPS = false;
	
	// implementacja onCreate
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// applyColorTheme MUSI być wywołane przed super.onCreate()
		ZASToolkit.applyColorTheme(this);
		super.onCreate(savedInstanceState);
        setContentView(R.layout.jobactivity);

        setTitle("Szczegóły naprawy");
        
        // The poster row is hidden for repairs; showPosterButtonClicked only shows a toast.
        findViewById(R.id.jaShowPlakatButton).setVisibility(View.GONE);
        
        findViewById(R.id.jaShowOnMapButton).setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		showMapButtonClicked(v);
        	}
        });
        
        findViewById(R.id.jaSetRateButton).setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		setRateButtonClicked(v);
        	}
        });
        
        // The map row reuses a shared row layout, so its icon, title and subtitle are found inside
        // the row by row_icon, row_title and row_subtitle.
        ImageView dispIcon = (ImageView) findViewById(R.id.jaShowOnMapButton).findViewById(R.id.row_icon);
        dispIcon.setImageResource(R.drawable.ic_navigation);
        
        // currentRepair is still null here, so this disables everything until onResume loads the
        // repair.
        validateButtons();

        // Odzyskanie śladu po zdjęciu po obrocie ekranu
        if (savedInstanceState != null && savedInstanceState.getSerializable("currentTakenPictureFile") != null) {
        	currentTakenPictureFile = (File) savedInstanceState.getSerializable("currentTakenPictureFile");
        }
	}

	/**
	 * Only the photo file survives recreation; the repair is reloaded in onResume, and
	 * capturingPhoto and any open dialogs are lost.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (currentTakenPictureFile != null) {
			outState.putSerializable("currentTakenPictureFile", currentTakenPictureFile);
		}
	}

	/**
	 * Returns after a toast when ZASToolkit supplies no picker intent; otherwise the chosen
	 * content comes back as ACTION_TAKE_PICTURE_FROM_FILE.
	 */
	public void browsePhotoButtonClicked(View v) {
		Intent pickIntent = ZASToolkit.createPhotoPickIntent(this);
		if (pickIntent == null) {
			Toast.makeText(this,
				"Nie znaleziono aplikacji do wyboru zdjęć na tym urządzeniu!",
				Toast.LENGTH_LONG).show();
			return;
		}
		// onActivityResult weryfikuje format wybranego pliku
		startActivityForResult(pickIntent, ACTION_TAKE_PICTURE_FROM_FILE);
	}

	/**
	 * Creates an empty target file named from the repair id, then hands its path (CameraX) or a
	 * content URI (system camera) to the capture screen. The result is checked against this file
	 * in onActivityResult.
	 */
	public void takePhotoButtonClicked(View v) {
		ZASLogger.log(this, "RepairActivity", "takePhotoButtonClicked - capturingPhoto="+capturingPhoto);
		if (capturingPhoto) {
			ZASLogger.log(this, "RepairActivity", "takePhotoButtonClicked - odrzucone (poprzedni capture wciąż w toku)");
			return;
		}
		// Set before any work so a second tap returns early; each early return below sets it back
		// to false, so the button is never left blocked.
		capturingPhoto = true;

		File picsDirectory = ZASToolkit.getActivePicturesDir(this);

		// Tworzenie/pobieranie pliku
		// Używamy ID naprawy, który jest unikalny dla naprawy
		String currentFileName = ZASToolkit.getUniqueFileName(this, "JATMPZASPIC", "R_"+currentRepair.getNaprawa_id(), "jpg", false);
		File file = new File(picsDirectory, currentFileName);

		// Create directory if does not exist
		picsDirectory.mkdirs();

		// Create temporary file, if the incoming result is successfull, it is renamed
		try {
			// createNewFile only returns false when the file already exists, and that case
			// continues; only an IOException stops the capture.
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
			ZASLogger.log(this, "RepairActivity", "takePhotoButtonClicked - createNewFile() failed: "+e);
			Toast.makeText(RepairActivity.this, "Nie udało się przygotować pliku zdjęcia!", Toast.LENGTH_SHORT).show();
			capturingPhoto = false;
			return;
		}

		// Recorded before launching so onActivityResult and onSaveInstanceState know which file to
		// verify or delete.
		currentTakenPictureFile = file;

		Log.d("JobActivity", "Picture file path: "+file.getAbsolutePath());

		Intent takePictureIntent;
		// The setting chosen in ZASToolkit decides between the app's own CameraX screen, which
		// gets a plain file path, and the system camera, which needs a content URI.
		if (ZASToolkit.isCameraXEngine(this)) {
			// Wlasny ekran CameraX
			takePictureIntent = new Intent(this, CameraXActivity.class);
			takePictureIntent.putExtra("outputFilePath", file.getAbsolutePath());
			takePictureIntent.putExtra("captureLabel", "Strona: "+currentRepair.getStrona());
		} else {
			// Natywny intent aparatu systemu
			takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			Uri outuri = ZASToolkit.getUriForFile(this, file);
			takePictureIntent.putExtra( MediaStore.EXTRA_OUTPUT, outuri);
			// Activity obcego aparatu musi mieć uprawnienie zapisu do naszego URI
			takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			// Checked only for the system camera intent; when no app can handle it, capture is
			// abandoned. The empty file created above stays on disk.
			if (takePictureIntent.resolveActivity(getPackageManager()) == null) {
				ZASLogger.log(this, "RepairActivity", "takePhotoButtonClicked - brak aplikacji aparatu na urządzeniu");
				Toast.makeText(this,
						"Nie znaleziono aplikacji aparatu na tym urządzeniu!",
						Toast.LENGTH_LONG).show();
				capturingPhoto = false;
				return;
			}
		}
		
		ZASLogger.log(this, "RepairActivity", "takePhotoButtonClicked - startActivityForResult, engine="+(ZASToolkit.isCameraXEngine(this)?"CameraX":"native")+", file="+file.getName());
		startActivityForResult(takePictureIntent, ACTION_TAKE_PICTURE_FROM_CAMERA);
	}

	// Finalizowanie zdjęcia to połączenie uaktualnienia repair + serializacji + skanu MediaStore
	public void finalizePhotoCapture() {
		// Assumes currentRepair and currentTakenPictureFile are both non-null. The name is set
		// before validateButtons so the preview row can load the file. The sync entity is
		// serialized afterwards so the attachment survives a restart.
		currentRepair.setPictureFileName(currentTakenPictureFile.getName());
		validateButtons();
		ZASToolkit.serializeList(this, ZASState.getInstance(this).getCurrentSyncEntity());
		ZASToolkit.scanMedia(this, currentTakenPictureFile);
		// Etykieta szkicu: adres, a gdy go brak - numer lokalu
		String pLabel = (currentRepair.getAdres() != null && currentRepair.getAdres().length() > 0)
				? currentRepair.getAdres() : currentRepair.getNr_lokal();
		// The draft is keyed by barePhotoKey of the file name and labelled with the address, or
		// with the local number when the address is null or empty.
		ZASToolkit.recordPhotoDraft(this, ZASToolkit.barePhotoKey(currentTakenPictureFile.getName()), pLabel, currentRepair.getStrona());
	}

	/**
	 * Full-screen and not cancelable, so only the three buttons close it. Accept finalizes the
	 * photo. Retake deletes the file and starts a new capture with the dialog still open. Cancel
	 * deletes the file and forgets it.
	 */
	private void showPhotoReviewDialog() {
		final Dialog dialog = new Dialog(RepairActivity.this, R.style.FullScreenDialogTheme);
		dialog.setContentView(R.layout.dialog_photo_review);
		dialog.setCancelable(false);
		currentReviewDialog = dialog;

		View stronaLabel = dialog.findViewById(R.id.reviewStrona);
		stronaLabel.setVisibility(View.GONE);

		ImageView reviewPhoto = (ImageView) dialog.findViewById(R.id.reviewPhoto);
		// Decoded at most 1600×1600 to limit memory; when decoding yields null, the image view is
		// left empty but the dialog still offers all three choices.
		Bitmap bmp = ZASToolkit.loadScaledBitmap(currentTakenPictureFile, 1600, 1600);
		bmp = ZASToolkit.fitBitmapToScreenAspect(bmp);
		if (bmp != null) reviewPhoto.setImageBitmap(bmp);

		dialog.findViewById(R.id.reviewAcceptButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ZASLogger.log(RepairActivity.this, "RepairActivity", "showPhotoReviewDialog - Zdjęcie OK, finalizuję zdjęcie");
				dialog.dismiss();
				currentReviewDialog = null;
				finalizePhotoCapture();
			}
		});

		dialog.findViewById(R.id.reviewRetakeButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ZASLogger.log(RepairActivity.this, "RepairActivity", "showPhotoReviewDialog - Powtórz, usuwam plik i ponawiam");
				if (currentTakenPictureFile != null) currentTakenPictureFile.delete();
				// The dialog is not dismissed here; onActivityResult dismisses currentReviewDialog
				// when the new capture returns, and shows a fresh one if needed.
				takePhotoButtonClicked(null);
			}
		});

		dialog.findViewById(R.id.reviewCancelButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ZASLogger.log(RepairActivity.this, "RepairActivity", "showPhotoReviewDialog - Anuluj, przerwano cały proces");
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
	 * Always calls disableAllButtons first and then enables only what the current repair allows,
	 * so repeated calls give the same result and nothing stays enabled from a previous state.
	 */
	public void validateButtons() {
		
		View takePhotoButton = findViewById(R.id.jaTakePhotoButton);
		TextView takePhotoSubtitle = (TextView) findViewById(R.id.jaTakePhotoSubtitle);
		
		View setRateButton = findViewById(R.id.jaSetRateButton);
		TextView setRateSubtitle = (TextView) setRateButton.findViewById(R.id.row_subtitle);
		ImageView setRateIcon = (ImageView) setRateButton.findViewById(R.id.row_icon);

		Button sendButton= (Button) findViewById(R.id.jaSendButton);
		
		View dispButton = findViewById(R.id.jaShowOnMapButton);
		TextView dispSubtitle = (TextView) dispButton.findViewById(R.id.row_subtitle);
		
		ImageButton infoButton = (ImageButton) findViewById(R.id.jaShowInfoButton);
		
		ImageView photoPreview = (ImageView) findViewById(R.id.jaPhotoPreview);
		
		View lightsONButton = findViewById(R.id.jaLightsONButton);
		View lightsOFFButton = findViewById(R.id.jaLightsOFFButton);
		
		
		if (currentRepair == null) {
			disableAllButtons();
		}else{
			
			disableAllButtons();

			// Enable the space buttons -> take photo and share
			ZASToolkit.setEnabledWithAlpha(takePhotoButton, true);

			ZASToolkit.setEnabledWithAlpha(setRateButton, true);
			
			sendButton.setEnabled(false);
			
			// Disposition mapping enabled
			ZASToolkit.setEnabledWithAlpha(dispButton, true);

			infoButton.setEnabled(true);
			
			dispSubtitle.setText(currentRepair.getAdres());

			ZASState.getInstance(this).getCurrentSyncEntity().getRepairsForSite(currentRepair);
			
			// Zdjęcie
			if (currentRepair.getPictureFileName() != null) {
				takePhotoSubtitle.setText(currentRepair.getPictureFileName());
				takePhotoSubtitle.setTextColor(getResources().getColor(R.color.color_row_status_ok));
				// The preview is decoded at most 800×800 from the active pictures directory; when
				// the file cannot be decoded, the preview is hidden.
				Bitmap preview = ZASToolkit.loadScaledBitmap(new File(ZASToolkit.getActivePicturesDir(this), currentRepair.getPictureFileName()), 800, 800);
				if (preview != null) { photoPreview.setImageBitmap(preview); photoPreview.setVisibility(View.VISIBLE); } else { photoPreview.setVisibility(View.GONE); }
			}

			// The light buttons are made visible only for repairs whose type contains this marker;
			// disableAllButtons does not hide them again.
			if (currentRepair.getTyp_nosn().contains("BL63D")) {
				lightsONButton.setVisibility(View.VISIBLE);
				lightsOFFButton.setVisibility(View.VISIBLE);
				ZASToolkit.setEnabledWithAlpha(lightsONButton, true);
				ZASToolkit.setEnabledWithAlpha(lightsOFFButton, true);
			}
			
			// Rate
			if (currentRepair.getRateID() > -1) {
				setRateSubtitle.setText(
						ZASState.getInstance(this).getCurrentSyncEntity().findRepairRateNameByID(currentRepair.getRateID())
						);
				setRateSubtitle.setTextColor(getResources().getColor(R.color.color_row_status_ok));
				
				setRateIcon.setImageResource(R.drawable.rateok);
			}
			
			// If the rate is set, enable the submit button
			if (currentRepair.getRateID() > -1)
			{
				sendButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.uploadok, 0, 0, 0);
				sendButton.setEnabled(true);
			}
		}
	}
	
	/**
	 * Resets every row to its empty state (texts, alert colors, icons) and disables it; the serial
	 * button is disabled here and nothing in this class enables it again.
	 */
	public void disableAllButtons() {
		View takePhotoButton = findViewById(R.id.jaTakePhotoButton);
		TextView takePhotoSubtitle = (TextView) findViewById(R.id.jaTakePhotoSubtitle);
		
		View setRateButton = findViewById(R.id.jaSetRateButton);
		TextView setRateTitle = (TextView) setRateButton.findViewById(R.id.row_title);
		TextView setRateSubtitle = (TextView) setRateButton.findViewById(R.id.row_subtitle);
		ImageView setRateIcon = (ImageView) setRateButton.findViewById(R.id.row_icon);

		Button sendButton= (Button) findViewById(R.id.jaSendButton);
		
		View dispButton = findViewById(R.id.jaShowOnMapButton);
		TextView dispTitle = (TextView) dispButton.findViewById(R.id.row_title);
		TextView dispSubtitle = (TextView) dispButton.findViewById(R.id.row_subtitle);
		
		ImageButton infoButton = (ImageButton) findViewById(R.id.jaShowInfoButton);
		
		View serialButton = findViewById(R.id.jaSerialButton);
		ImageView serialIcon = (ImageView) findViewById(R.id.jaSerialIcon);
		
		ImageView photoPreview = (ImageView) findViewById(R.id.jaPhotoPreview);
		photoPreview.setImageDrawable(null);
		photoPreview.setVisibility(View.GONE);
		
		takePhotoSubtitle.setText("brak zdjęcia");
		takePhotoSubtitle.setTextColor(getResources().getColor(R.color.color_row_status_alert));

		setRateTitle.setText("Ocena naprawy");
		setRateSubtitle.setText("brak oceny");
		setRateSubtitle.setTextColor(getResources().getColor(R.color.color_row_status_alert));
		setRateIcon.setImageResource(R.drawable.raten);

		dispTitle.setText("Pokaż na mapie");
		dispSubtitle.setText("brak lokalizacji");

		serialIcon.setImageResource(R.drawable.sphoton);
		
		// Disable the space buttons -> take photo, share and set type
		ZASToolkit.setEnabledWithAlpha(takePhotoButton, false);
		
		ZASToolkit.setEnabledWithAlpha(setRateButton, false);
		
		sendButton.setEnabled(false);
		
		// Disable the disposition mapping
		ZASToolkit.setEnabledWithAlpha(dispButton, false);

		infoButton.setEnabled(false);
		
		ZASToolkit.setEnabledWithAlpha(serialButton, false);
		sendButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.uploadn, 0, 0, 0);
	}
	
	// implementacja onActivityResult
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any open review dialog is dismissed first, so a result from a retake never stacks a
		// second dialog over the first.
		if (currentReviewDialog != null) {
			currentReviewDialog.dismiss();
			currentReviewDialog = null;
		}

		// Refreshes the rows before handling the result; the branches below refresh again after
		// changing the repair.
		validateButtons();
		
		if (requestCode == ACTION_SET_RATE) {
            if(resultCode == RESULT_OK){      

                // The rate list returns the id as text; Integer.parseInt below turns it into the
                // int id, so "3" becomes 3.
                String rateID=data.getExtras().getString("rateID");
                String comment=data.getExtras().getString("comment");
                
                // After a recreation this result arrives before onResume has looked the repair up.
                if (currentRepair == null) currentRepair = ZASToolkit.findRepairByID(this, getIntent().getExtras().getString("jobEntity"));
                currentRepair.setRateID(Integer.parseInt(rateID));
                currentRepair.setComment(comment);
                
                validateButtons();
    			ZASToolkit.serializeList(this, ZASState.getInstance(this).getCurrentSyncEntity());
            }
		} else if (requestCode == ACTION_TAKE_SERIAL_PHOTOS) {
			
			if (resultCode == RESULT_OK) {
				// A successful serial-photo result closes this screen as well.
				finish();
			}		
		} else if (requestCode == ACTION_TAKE_PICTURE_FROM_CAMERA) {
			capturingPhoto = false; // odblokuj - proces przechwytywania jest zakonczony
			ZASLogger.log(this, "RepairActivity", "onActivityResult ACTION_TAKE_PICTURE_FROM_CAMERA - resultCode="+resultCode+", file="+(currentTakenPictureFile!=null?currentTakenPictureFile.getName():"null"));
			// ZASToolkit decides success from both the result code and the target file, so
			// RESULT_OK alone does not count as a saved photo.
			if (ZASToolkit.isCaptureSuccessful(this, resultCode, currentTakenPictureFile)) {
				
				// Po odtworzeniu Activity w trakcie capture currentRepair jest null
				if (currentRepair == null) {
					// In this branch the captured file is kept on disk and currentTakenPictureFile
					// is not cleared.
					Log.d("RepairActivity", "Capture succeeded but currentRepair is null (Activity was recreated) - filename: " + currentTakenPictureFile.getName());
					Toast.makeText(RepairActivity.this, "Błąd: Nie można przetworzyć wyniku, spróbuj ponownie", Toast.LENGTH_LONG).show();
				} else if (ZASToolkit.getBooleanProperty(this, "settings_verifyPhotos")) {
					ZASLogger.log(this, "RepairActivity", "onActivityResult - pokazuję dialog weryfikacji zdjęcia");
					showPhotoReviewDialog();
				} else {
					ZASLogger.log(this, "RepairActivity", "onActivityResult - weryfikacja wyłączona, finalizuję bez dialogu");
					finalizePhotoCapture();
				}
			} else {
				Log.d("RepairActivity", "ACTION_TAKE_PICTURE_FROM_CAMERA failed! resultCode: " + resultCode);
				ZASLogger.log(this, "RepairActivity", "onActivityResult - capture nieudany, resultCode="+resultCode);
				// anulowanie przez uzytkownika nie jest bledem - bez komunikatu
				if (resultCode != RESULT_CANCELED) {
					Toast.makeText(RepairActivity.this, "Nie udało się zapisać zdjęcia, spróbuj ponownie", Toast.LENGTH_LONG).show();
				}
				// A failed or cancelled capture deletes the empty placeholder created in
				// takePhotoButtonClicked.
				if (currentTakenPictureFile != null) {
					currentTakenPictureFile.delete();
					currentTakenPictureFile = null;
				}
			}
		} else if (requestCode == ACTION_TAKE_PICTURE_FROM_FILE) {
			if(resultCode == RESULT_OK){
				// A picked file replaces any earlier temp photo, which is deleted only once the copy
				// is accepted as a photo.
				File previousPictureFile = currentTakenPictureFile;

				try {
					// If this throws before the new name is assigned, currentTakenPictureFile
					// still equals previousPictureFile, so the catch deletes nothing.
					Uri sourceUri = data.getData();

					File picturesDir = ZASToolkit.getActivePicturesDir(this);
					String fileName = ZASToolkit.getUniqueFileName(this, "JATMPZASPIC", "R_"+currentRepair.getNaprawa_id(), "jpg", false);
					// Switched before copying so the catch block knows which partial copy to
					// delete.
					currentTakenPictureFile = new File(picturesDir, fileName);
					picturesDir.mkdirs();

					// try-with-resources - strumienie zamykane nawet na trasie błędu
					try (InputStream in = getContentResolver().openInputStream(sourceUri);
						 OutputStream out = new FileOutputStream(currentTakenPictureFile)) {
						// Copies in 8192-byte chunks until read returns -1 at the end of the
						// source stream.
						byte[] buf = new byte[8192];
						int len;
						while ((len = in.read(buf)) != -1) {
							out.write(buf, 0, len);
						}
					}

					// Wybrany plik musi być zdjęciem
					if (!ZASToolkit.isSupportedPhotoFile(currentTakenPictureFile)) {
						// The rejected copy is handed to ZASToolkit, and the previous photo, if
						// any, becomes current again.
						ZASToolkit.discardNonPhotoFromQueue(this,
								ZASToolkit.getActiveAccountId(this), currentTakenPictureFile,
								"wybrany plik nie jest zdjeciem");
						currentTakenPictureFile = previousPictureFile;
						Toast.makeText(this, "Nieobslugiwany format pliku - wybierz zdjecie", Toast.LENGTH_LONG).show();
					} else {
						// The old temp photo is deleted only once the new copy has passed the
						// format check.
						if (previousPictureFile != null) previousPictureFile.delete();
						currentRepair.setPictureFileName(currentTakenPictureFile.getName());
						validateButtons();
						ZASToolkit.serializeList(this, ZASState.getInstance(this).getCurrentSyncEntity());
						// Rejestracja szkicu - wybrane zdjecie tez ma podpiecie
						String fbLabel = (currentRepair.getAdres() != null && currentRepair.getAdres().length() > 0)
								? currentRepair.getAdres() : currentRepair.getNr_lokal();
						ZASToolkit.recordPhotoDraft(this,
								ZASToolkit.barePhotoKey(currentTakenPictureFile.getName()), fbLabel,
								currentRepair.getStrona());
					}
				} catch (Exception e) {
					e.printStackTrace();
					// A failed copy leaves no partial file behind and keeps the previous photo.
					if (currentTakenPictureFile != previousPictureFile) currentTakenPictureFile.delete();
					currentTakenPictureFile = previousPictureFile;
					Toast.makeText(this, "Nie udało się skopiować wybranego pliku", Toast.LENGTH_LONG).show();
				}
			}
		}
		
		// The superclass is called last, after every branch has been handled.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The rate list gets the repair id under "jobEntity" and returns "rateID" and "comment" extras
	 * for the ACTION_SET_RATE branch.
	 */
	public void setRateButtonClicked(View v) {
		
		Intent rateIntent = new Intent(RepairActivity.this, RepairRateListActivity.class);
		rateIntent.putExtra("jobEntity", currentRepair.getNaprawa_id());
		startActivityForResult(rateIntent, ACTION_SET_RATE);
	}

	public void showMapButtonClicked(View v) {

		if (currentRepair == null) return;
		
		// gps_xy holds "longitude:latitude", while the geo query expects latitude first, so the
		// parts are swapped; for example, "21.01:52.23" gives "geo:0,0?q=52.23,21.01".
		String longitude = currentRepair.getGps_xy().split(":")[0];
		String latitude = currentRepair.getGps_xy().split(":")[1];
		
		// Prefiks geo: celuje w aplikację mapy
		String coords = "geo:0,0?q="+latitude+","+longitude;
		
		Intent mapIntent = new Intent( android.content.Intent.ACTION_VIEW, Uri.parse(coords));
		startActivity(mapIntent);
	}
	
	public void showInfoClicked(View v) {

		Intent infoIntent = new Intent(RepairActivity.this, RepairInfoListActivity.class);
		// The info list receives the repair id under the same "jobEntity" extra key that this
		// activity reads.
		infoIntent.putExtra("jobEntity", currentRepair.getNaprawa_id());
		startActivity(infoIntent);
	}
	
	public void showPosterButtonClicked(View v) {
		Toast.makeText(this, "Brak zdjęcia plakatu dla napraw", Toast.LENGTH_SHORT).show();
	}

	public void sendButtonClicked(View v) {

		// Without a photo, the user must confirm with "Tak" before doSend runs; "Nie" only closes
		// the prompt.
		if (this.currentRepair.getPictureFileName() == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Brak zdjęcia! Wysłać ocenę mimo to?")
			.setCancelable(false)
			.setPositiveButton("Tak", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					doSend();
				}
			})
			.setNegativeButton("Nie", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
			return;
		} else {
			// Wysylka przekazana do uslugi wysylania (UploadService)
			doSend();
		}
	}
	
	public void lightsONButtonClicked(View v) {
		// Both light buttons are disabled until the response arrives; onResponse enables them
		// again on both the success and the error path.
		ZASLogger.log(this, "RepairActivity", "Lights ON button clicked (Repair: "+currentRepair.getNaprawa_id()+" Loc#:"+currentRepair.getNr_lokal()+")");
		final View lightsONButton = findViewById(R.id.jaLightsONButton);
		final View lightsOFFButton = findViewById(R.id.jaLightsOFFButton);
		
		lightsONButton.setEnabled(false);
		lightsOFFButton.setEnabled(false);
		
		final Context context = this;
		
		// Posts to set-lights.jsp at the service endpoint with the current session id; the
		// anonymous subclass receives the reply.
		RemoteProcedure rp = new RemoteProcedure(ZASToolkit.getServiceEndpoint(this)+"set-lights.jsp", "SETLIGHTSON", ZASState.getInstance(this).getCurrentSessionID(this), "RepairActivity: lightsONButtonClicked: SETLIGHTSON") {
			@Override
			public void onResponse(ResponseEnvelope re) {

				String message = re.getMessage();
				String plmsg = re.getPlMessage();
				
				// Only a message of exactly "OK" counts as success; either way, the toast shows
				// the service's Polish status text.
				if (message.equals("OK")) {
					
					Log.d("RepairActivity", "Lights successfully ON");
					
					if(currentProgressDialog != null) currentProgressDialog.dismiss();
					
					Toast.makeText(context, "Dyspozycja włączenia oświetlenia wysłana poprawnie\n" + "Status usługi:"+plmsg, Toast.LENGTH_LONG).show();
					
				} else {
					
					
					Log.d("RepairActivity", "Błąd podczas wysyłania dyspozycji włączenia oświetlenia!");
					
					if(currentProgressDialog != null) currentProgressDialog.dismiss();
					Toast.makeText(context, "Błąd usługi oświetlenia!" + "\n" + "Status usługi:"+plmsg, Toast.LENGTH_LONG).show();
				}
				
				lightsONButton.setEnabled(true);
				lightsOFFButton.setEnabled(true);
			}
		};
		  
		// The command is addressed by the repair's local number, with action ON.
		String xmlout = 
		"<light-command>\n" +
		"<set-light loc-number=\""+currentRepair.getNr_lokal()+"\" action=\"ON\"></set-light>\n" +
		"</light-command>";
		
		// Allows up to 30000 ms for the lighting service to answer.
		rp.setTimeout(30000); // Aby nie uciął zbyt szybko
		
		rp.setBody(xmlout);
		ZASLogger.log(this, "RepairActivity:LightON ", "REQ:"+xmlout+")");
		Log.d("RepairActivity:LightsON", xmlout);
		rp.execute();
	}
	
	/**
	 * Same flow as the ON command but with action OFF; no timeout is set here, so
	 * RemoteProcedure's own default applies.
	 */
	public void lightsOFFButtonClicked(View v) {
		ZASLogger.log(this, "RepairActivity", "Lights OFF button clicked (Job: "+currentRepair.getNaprawa_id()+" Loc#:"+currentRepair.getNr_lokal()+")");
		final View lightsONButton = findViewById(R.id.jaLightsONButton);
		final View lightsOFFButton = findViewById(R.id.jaLightsOFFButton);
		
		lightsONButton.setEnabled(false);
		lightsOFFButton.setEnabled(false);
		
		final Context context = this;
		
		RemoteProcedure rp = new RemoteProcedure(ZASToolkit.getServiceEndpoint(this)+"set-lights.jsp", "SETLIGHTSOFF", ZASState.getInstance(this).getCurrentSessionID(this), "RepairActivity: lightsOFFButtonClicked: SETLIGHTSOFF") {
			@Override
			public void onResponse(ResponseEnvelope re) {

				String message = re.getMessage();
				String plmsg = re.getPlMessage();
				
				if (message.equals("OK")) {
					
					Log.d("RepairActivity", "Lights successfully OFF");
					
					if(currentProgressDialog != null) currentProgressDialog.dismiss();
					
					Toast.makeText(context, "Dyspozycja wyłączenia oświetlenia wysłana poprawnie\n" + "Status usługi:"+plmsg, Toast.LENGTH_LONG).show();
					
				} else {
					
					Log.d("RepairActivity", "Błąd podczas wysyłania dyspozycji wyłączenia oświetlenia!");
					
					if(currentProgressDialog != null) currentProgressDialog.dismiss();
					Toast.makeText(context, "Błąd usługi oświetlenia!" + "\n" + "Status usługi:"+plmsg, Toast.LENGTH_LONG).show();
				}
				
				lightsONButton.setEnabled(true);
				lightsOFFButton.setEnabled(true);
			}
		};
		  
		String xmlout = 
		"<light-command>\n" +
		"<set-light loc-number=\""+currentRepair.getNr_lokal()+"\" action=\"OFF\"></set-light>\n" +
		"</light-command>";
		
		rp.setBody(xmlout);
		ZASLogger.log(this, "RepairActivity:LightsOFF ", "REQ:"+xmlout+")");
		Log.d("RepairActivity:LightsOFF", xmlout);
		rp.execute();
	}
	
	/**
	 * Order matters: the rate XML is built and written, the queue entries are recorded, the repair
	 * is removed and persisted, and only then are the upload and sync services started.
	 */
	public void doSend() {
		
		// Jesli naprawy nie ma, brak co wysylac
		if (this.currentRepair == null) return;

		currentProgressDialog = ProgressDialog.show(this, "", getString(R.string.please_wait), true);
		
		// Stays "0" when ZASState has no fix, so the rate is still sent with position "0:0" and
		// accuracy "0".
		String lng = "0";
		String lat = "0";
		String acc = "0";
		if (ZASState.getInstance(this).getLastKnownLocation() != null) {
			lng = Double.toString(ZASState.getInstance(this).getLastKnownLocation().getLongitude());
			lat = Double.toString(ZASState.getInstance(this).getLastKnownLocation().getLatitude());
			acc = Float.toString(ZASState.getInstance(this).getLastKnownLocation().getAccuracy());
		}

		String repairID = currentRepair.getNaprawa_id();
		String rateID = Integer.toString(currentRepair.getRateID());
		
		// Picture must be preprocessed!
		String picname = "nophoto";
		
		if (currentRepair.getPictureFileName() != null) {
			File directory = ZASToolkit.getActivePicturesDir(this);
			File file = new File(directory, currentRepair.getPictureFileName());
			String newFileName = currentRepair.getPictureFileName();
			// The uploaded name is the part after the first "TMP" in the stored name; for example,
			// "ATMPB.jpg" becomes "B.jpg". The file is renamed on disk to match.
			newFileName = newFileName.split("TMP")[1];
			picname = newFileName;
			
			file.renameTo(new File(directory, newFileName));
		} 
		
		String comment = currentRepair.getComment();
		
		// Position goes in as "longitude:latitude", the same order as gps_xy.
		String result = ZASToolkit.createRepairRateXMLString(this, repairID, rateID, lng+":"+lat, acc, picname, comment);

		// Write rate XML to SO file
		currentRateFile = ZASToolkit.getUniqueFileName(this, "ZASRATE", repairID, "SO", true);
		// The XML string is serialized to a uniquely named "SO" file in the active account.
		ZASToolkit.serializeObject(result, ZASToolkit.getActiveAccountFile(this, currentRateFile));

		// Rejestracja PRZED usunięciem naprawy z sync i startem kolejki
		ZASToolkit.recordTransferQueued(this, "REPAIR", "Naprawa #" + repairID, currentRateFile);
		// Zdjecie z tej oceny tez do listy
		if (!picname.equals("nophoto")) {
			String photoLabel = "Zdjęcie: " + picname;
			String photoAddr = (currentRepair.getAdres() != null && currentRepair.getAdres().length() > 0)
					? currentRepair.getAdres() : currentRepair.getNr_lokal();
			ZASToolkit.recordPhotoQueued(this, photoLabel, picname, photoAddr, currentRepair.getStrona());
		}

		currentProgressDialog.dismiss();
		
		// Move the repair to 'to be sent' list - just remove it from original list, it is already serialized
		if (ZASState.getInstance(this).getCurrentSyncEntity().findRepairRateByID(Integer.parseInt(rateID))!=null) {
			ZASState.getInstance(this).getCurrentSyncEntity().getRepairs().remove(currentRepair);
		}
		ZASToolkit.serializeList(this, ZASState.getInstance(this).getCurrentSyncEntity());


		// Startuj upload run
		Intent uploadServiceIntent = new Intent(this, UploadService.class);
		// UploadService is started first, then SynchronizeService with forceNetwork set to true.
		startService(uploadServiceIntent);
		ZASLogger.log(this, "JobActivity", "Forcing network sync...");
		Intent syncServiceIntent = new Intent(this, SynchronizeService.class);
		syncServiceIntent.putExtra("forceNetwork", true);
		startService(syncServiceIntent);

		finish();
	}
	
	/**
	 * Reads the XML saved by doSend from currentRateFile, wraps it in a rates element and posts it
	 * to set-rates.jsp. On "OK" it deletes the file; the activity finishes on both outcomes.
	 */
	public void unused_doSendSerialized() {
		
		final Context context = this;
		
		RemoteProcedure rp = new RemoteProcedure(ZASToolkit.getServiceEndpoint(this)+"set-rates.jsp", "SETRATES", ZASState.getInstance(this).getCurrentSessionID(this), "JobActivity: sendButtonClicked: SETRATES") {
			@Override
			public void onResponse(ResponseEnvelope re) {

				String message = re.getMessage();
				if (message.equals("OK")) {
					
					Log.d("RepairActivity", "Rate successfuly sent, removing serialized");
					
					(ZASToolkit.getActiveAccountFile(context, currentRateFile)).delete();

					if(currentProgressDialog != null) currentProgressDialog.dismiss();
					Toast.makeText(context, "Ocena wysłana...", Toast.LENGTH_SHORT).show();
					
					RepairActivity.this.finish();
					
				} else {
					Log.d("RepairActivity", "Unable to set rate, leaving serialized");
					if(currentProgressDialog != null) currentProgressDialog.dismiss();
					RepairActivity.this.finish();
				}
				
			}
		};
		
		String data = (String) ZASToolkit.deserializeObject(ZASToolkit.getActiveAccountFile(this, currentRateFile));
		
		String xmlout = "<rates>\n"+ data + "</rates>";
		
		rp.setBody(xmlout);
		Log.d("JobActivity", xmlout);
		rp.execute();	 
	}

	// implementacja onResume - inicjalizuje ustawienia
	@Override
	protected void onResume() {
		
        // Reset before listening starts, so the first fixes from any provider are stored again
        // until gps reports.
        wasGPS = false;
        super.onResume();

		// Dismisses a progress dialog left over from before the pause.
		if(currentProgressDialog != null) currentProgressDialog.dismiss();

		startLocationTracking();
		
		// Requires the launching intent to carry extras; the repair id is read under "jobEntity".
		String jobEntityId = getIntent().getExtras().getString("jobEntity");
		
        if (jobEntityId != null) {
        	// The repair is looked up again on each resume, so changes saved by other screens are
        	// shown.
        	currentRepair = ZASToolkit.findRepairByID(this, jobEntityId);
			if (currentRepair != null) {
				Log.d("JobActivity", "Received location: "+currentRepair.getAdres());
				TextView jobLabel = (TextView) findViewById(R.id.jobLabel);
				// The label combines the repair's ocena_kontroli and nowy_motyw values on two
				// lines.
				jobLabel.setText(currentRepair.getOcena_kontroli()+"\n"+currentRepair.getNowy_motyw());
				
				TextView jobTitle = (TextView) findViewById(R.id.jobIndicatorTitle);
				jobTitle.setText(currentRepair.getAdres());
			}

        } else {
        	currentRepair = null;
        }
        
        validateButtons();
	}
	
	/**
	 * The listener and registration are skipped while locationListener exists; since onPause
	 * clears it, each resume registers once on every provider.
	 */
	public void startLocationTracking() {
		
		if (locationManager == null) {
			locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		}
		
		if (locationListener == null) {
			locationListener = new LocationListener() {
				
				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}
				
				@Override
				public void onProviderEnabled(String provider) {
				}
				
				@Override
				public void onProviderDisabled(String provider) {
				}
				
				@Override
				public void onLocationChanged(Location location) {
					// A non-gps fix is stored only until the first gps fix in this resume; gps
					// fixes are always stored. For example, network then gps then network keeps
					// the gps fix.
					if ((!location.getProvider().equals("gps")) && (!wasGPS)) {
						ZASState.getInstance(RepairActivity.this).setLastKnownLocation(location);
					}
					if (location.getProvider().equals("gps")) {
						ZASState.getInstance(RepairActivity.this).setLastKnownLocation(location);
						wasGPS = true;
					}
					((TextView)findViewById(R.id.gpsStatusLabel)).setText(ZASToolkit.formatGpsStatusLabel(RepairActivity.this, location.getAccuracy()));
				}
			};
			
			// Bez nadanego uprawnienia lokalizacji nie rejestrujemy nasłuchu
			if (!ZASToolkit.hasLocationPermission(this)) return;

			// Zero time and zero distance ask each provider for every update it produces.
			long minTimeMs = 0;
			float minDistanceM = 0;
			List<String> providers = locationManager.getAllProviders();
			for (String provider : providers) {
				locationManager.requestLocationUpdates(provider, minTimeMs, minDistanceM, locationListener);
			}
		}
	}
	
	/**
	 * Both fields are cleared even when unregistering is skipped, so startLocationTracking builds
	 * everything again.
	 */
	public void removeLocationListeners() {
		if (locationManager != null) {
			if (locationListener != null) {
				locationManager.removeUpdates(locationListener);
			}
		}
		locationManager = null;
		locationListener = null;
	}
	
	@Override
	protected void onPause() {
		// Updates stop whenever the screen is paused, before the superclass call.
		removeLocationListeners();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Unregisters again in case destruction happens without a matching pause.
		removeLocationListeners();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Locks the screen to portrait whenever a configuration change is delivered here.
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
	}

	/**
	 * Has no body; the serial button is kept disabled by disableAllButtons.
	 */
	public void serialButtonClicked(View v) {
	}
}
