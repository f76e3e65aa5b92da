/*
 * Shows one job, found by the "jobEntity" id from the launching intent, and lets the user attach a
 * photo, pick a rate, open the site on a map or in related screens, switch lights, and queue the
 * result for upload. onResume loads the job into currentJob and calls validateButtons. That method
 * first resets every control through disableAllButtons, then enables what the job's state allows,
 * including a two-column grid of photos from jobs at the same site. Photos and rates come back
 * through onActivityResult, keyed by the ACTION_ request codes; each accepted change is written to
 * the job and the shared sync entity is persisted with ZASToolkit.serializeList. doSend renames
 * the photo, writes a rate file, starts the upload and sync services and finishes the activity,
 * using the last known location that the listeners keep in ZASState between onResume and onPause.
 */
package com.meltanex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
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
import com.meltanex.entities.RateNameEntity;
import com.meltanex.services.SynchronizeService;
import com.meltanex.services.UploadService;
import com.meltanex.tools.ZASLogger;
import com.meltanex.tools.ZASToolkit;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 * Acts as its own media scanner client so that, on devices whose brand contains "MOTO", doSend can
 * connect, scan currentScanPath and disconnect through the two callbacks at the end of the class.
 */
public class JobActivity extends AppCompatActivity implements MediaScannerConnection.MediaScannerConnectionClient{

	/**
	 * Request codes for startActivityForResult; onActivityResult switches on these four values, so
	 * each must stay distinct.
	 */
	public static final int ACTION_TAKE_PICTURE_FROM_CAMERA = 0;
	public static final int ACTION_TAKE_PICTURE_FROM_FILE = 1;

	public static final int ACTION_SET_RATE = 2;
	public static final int ACTION_TAKE_SERIAL_PHOTOS = 3;

	/**
	 * Job shown on screen, set in onResume from the intent's "jobEntity" id; it is null when no id
	 * is given or the lookup finds nothing, and validateButtons then leaves every control
	 * disabled.
	 */
	private JobEntity currentJob = null;
	/**
	 * Target of the current capture or gallery copy; it is saved in onSaveInstanceState and
	 * restored in onCreate, so a camera result still finds its file after the activity is
	 * recreated.
	 */
	private File currentTakenPictureFile = null;
	/**
	 * Open photo review dialog, held so onActivityResult can dismiss it when a retake started from
	 * the dialog returns.
	 */
	private Dialog currentReviewDialog = null;

	/**
	 * Name of the rate file written by doSend; doSendSerialized reads that same file, so doSend
	 * must have run first.
	 */
	private String currentRateFile = null;

	/**
	 * Absolute path scanned in onMediaScannerConnected; doSend sets it just before calling
	 * connect().
	 */
	private String currentScanPath = "";

	private LocationManager locationManager = null;
	private LocationListener locationListener = null;
	private ProgressDialog currentProgressDialog = null;

	/**
	 * True once a GPS fix has arrived since the last onResume; while it is true, network fixes no
	 * longer overwrite the stored location.
	 */
	private boolean wasGPS = false;

	/**
	 * Created in onCreate only on devices whose brand contains "MOTO" and null otherwise; doSend
	 * touches it only under the same brand check.
	 */
	private MediaScannerConnection mediaScannerConnection = null;

	/** Blokada wielokrotnego klikniecia: flaga ustawiana przed startActivityForResult(CAMERA)
	 *  przez takePhotoButtonClicked, cofana w onActivityResult lub przy bledzie przygotowania.
	 *  Kolejne klikniecia sa ignorowane, dopoki poprzednie wywolanie aparatu sie nie zakonczy. */
	private boolean capturingPhoto = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		

		// The theme is applied before super.onCreate and setContentView, so the layout is inflated
		// with it.
		ZASToolkit.applyColorTheme(this);
		
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.jobactivity);
	    
	    setTitle("Szczegóły klejenia");

	    findViewById(R.id.jaShowOnMapButton).setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {

				showMapButtonClicked(v);
				
			}
		});
	    
	    findViewById(R.id.jaSetRateButton).setOnClickListener(new View.OnClickListener(){

	    	@Override
	    	public void onClick(View v) {

	    		setRateButtonClicked(v);

	    	}
	    });
	    
	    ((ImageView)findViewById(R.id.jaShowOnMapButton).findViewById(R.id.row_icon)).setImageResource(R.drawable.ic_navigation);
		

		// currentJob is still null at this point, so every control starts disabled until onResume
		// loads the job.
		validateButtons();

		if(android.os.Build.BRAND.contains("MOTO")){

			Log.d("JobActivity", "Detected Motorola Device - enabling MediaScannerConnection");
			ZASLogger.log(this, "JobActivity", "Detected Motorola Device - enabling MediaScannerConnection");
			mediaScannerConnection = new MediaScannerConnection(this, this);
		}

		// Only the picture file is restored here; currentJob is looked up again in onResume from
		// the intent extra.
		if(savedInstanceState != null)
		{
			if(savedInstanceState.getSerializable("currentTakenPictureFile") != null)
			{
				// Referencja do pliku gubi sie podczas Activity recreation - przywracamy.
				currentTakenPictureFile = (File) savedInstanceState.getSerializable("currentTakenPictureFile");
			}
		}
	}

	/**
	 * A null intent from ZASToolkit.createPhotoPickIntent means nothing can pick a photo, so only
	 * a toast is shown; otherwise the result comes back as ACTION_TAKE_PICTURE_FROM_FILE.
	 */
	public void browsePhotoButtonClicked(View target){

		Intent galleryIntent = ZASToolkit.createPhotoPickIntent(this);

		if(galleryIntent == null){

			Toast.makeText(this, "Nie znaleziono aplikacji do wyboru zdjęć na tym urządzeniu!", Toast.LENGTH_LONG).show();
			return;

		}

		startActivityForResult(galleryIntent, ACTION_TAKE_PICTURE_FROM_FILE);
	}
	
	public void takePhotoButtonClicked(View target){

		// Blokada wielokrotnego klikniecia - ignoruj, dopoki poprzednie wywolanie aparatu trwa
		ZASLogger.log(this, "JobActivity", "takePhotoButtonClicked - capturingPhoto=" + capturingPhoto);
		if(capturingPhoto){
			ZASLogger.log(this, "JobActivity", "takePhotoButtonClicked - odrzucone (poprzedni capture wciąż w toku)");
			return;
		}
		// Set before any other work. Each early return below clears it again, and onActivityResult
		// clears it when the camera returns; a missed reset would make every later click return at
		// the check above.
		capturingPhoto = true;

		// An empty target file is created up front so that the camera app or CameraXActivity
		// writes into a known path; its name is built from the "JATMPZASPIC" prefix and the job's
		// praca_id.
		File picturesDir = ZASToolkit.getActivePicturesDir(this);
		String fileName = ZASToolkit.getUniqueFileName(this, "JATMPZASPIC", currentJob.getPraca_id(), "jpg", false);
		File newPictureFile = new File(picturesDir, fileName);

		// The directory is made first because createNewFile throws IOException when the parent
		// directory does not exist.
		picturesDir.mkdirs();
		try{
			newPictureFile.createNewFile();
		}catch(IOException e){
			e.printStackTrace();
			ZASLogger.log(this, "JobActivity", "takePhotoButtonClicked - createNewFile() failed: " + e);
			Toast.makeText(this, "Nie udało się przygotować pliku zdjęcia!", Toast.LENGTH_SHORT).show();
			capturingPhoto = false;
			return;
		}

		currentTakenPictureFile = newPictureFile;

		Log.d("JobActivity", "Picture file path: " + currentTakenPictureFile.getAbsolutePath());

		// Wybor silnika: CameraX (wlasna aktywnosc) lub natywny intent ACTION_IMAGE_CAPTURE
		Intent captureIntent;
		// CameraXActivity gets the plain path and a "Strona: X" label. The native intent gets a
		// URI from ZASToolkit.getUriForFile plus read and write grants, so the external camera app
		// may write into the file.
		if(ZASToolkit.isCameraXEngine(this)){
			captureIntent = new Intent(this, CameraXActivity.class);
			captureIntent.putExtra("outputFilePath", newPictureFile.getAbsolutePath());
			captureIntent.putExtra("captureLabel", "Strona: " + currentJob.getStrona());
		}else{
			captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			captureIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, ZASToolkit.getUriForFile(this, newPictureFile));
			captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			// A null from resolveActivity means no installed activity handles the capture intent;
			// the flag is cleared so the button works again.
			if(captureIntent.resolveActivity(getPackageManager()) == null){
				// Brak aplikacji aparatu na urzadzeniu
				ZASLogger.log(this, "JobActivity", "takePhotoButtonClicked - brak aplikacji aparatu na urządzeniu");
				Toast.makeText(this, "Nie znaleziono aplikacji aparatu na tym urządzeniu!", Toast.LENGTH_LONG).show();
				capturingPhoto = false;
				return;
			}
		}
		ZASLogger.log(this, "JobActivity",
				"takePhotoButtonClicked - startActivityForResult, engine=" +
				(ZASToolkit.isCameraXEngine(this) ? "CameraX" : "native") +
				", file=" + newPictureFile.getName());
		startActivityForResult(captureIntent, ACTION_TAKE_PICTURE_FROM_CAMERA);
	}

	/**
	 * Commits the captured file to the job: stores its name, refreshes the controls, persists the
	 * sync entity, records a photo draft and starts a media scan. It runs straight from
	 * onActivityResult, or from the review dialog's accept button when settings_verifyPhotos is
	 * on; currentJob and currentTakenPictureFile must both be non-null.
	 */
	public void finalizePhotoCapture(){

		ZASLogger.log(this, "JobActivity", "Taken picture for job: " + currentJob.getPl_id() + ", filename: " + currentTakenPictureFile.getName());
		ZASLogger.log(this, "JobActivity", "DeviceBrand: " + android.os.Build.BRAND);

		Log.d("JobActivity", "DeviceBrand: >" + android.os.Build.BRAND + "<");

		// The name is stored before validateButtons so the photo row, the grid and the send button
		// already see the new photo.
		currentJob.setPictureFileName(currentTakenPictureFile.getName());
		validateButtons();
		ZASToolkit.serializeList(this, ZASState.getInstance(this).getCurrentSyncEntity());

		// Uses the local number when the address is null or empty; for example, adres "" with
		// nr_lokal "A12" records the draft under "A12".
		String photoAdres = (currentJob.getAdres() != null && currentJob.getAdres().length() > 0)
				? currentJob.getAdres() : currentJob.getNr_lokal();
		ZASToolkit.recordPhotoDraft(this,
				ZASToolkit.barePhotoKey(currentTakenPictureFile.getName()),
				photoAdres, currentJob.getStrona());

		// Motorola devices go through rescanMedia, while all others scan only this one file.
		if(android.os.Build.BRAND.contains("MOTO")){

			Log.d("JobActivity", "Using Motorola compatible media rescanning procedure");
			ZASLogger.log(this, "JobActivity", "Using Motorola compatible media rescanning procedure");

			ZASToolkit.rescanMedia(this);

		}else{

			ZASToolkit.scanMedia(this, currentTakenPictureFile);

		}

	}

	/**
	 * Pokazuje dialog weryfikacji zdjecia - monter decyduje czy kontynuowac
	 * proces wysylki. Wywoluje sie tylko gdy wlaczone jest settings_verifyPhotos.
	 * Wszystkie sciezki zapisuja do logow (ZASLogger).
	 */
	private void showPhotoReviewDialog(){

		Dialog dialog = new Dialog(this, R.style.FullScreenDialogTheme);
		dialog.setContentView(R.layout.dialog_photo_review);
		// Not cancelable, so the only ways out are the accept, retake and cancel buttons.
		dialog.setCancelable(false);
		currentReviewDialog = dialog;

		// Pole "Strona: X" ukryte w dialogu weryfikacji
		dialog.findViewById(R.id.reviewStrona).setVisibility(android.view.View.GONE);

		ImageView img = (ImageView)dialog.findViewById(R.id.reviewPhoto);
		// Skalowany bitmap dopasowany do proporcji ekranu
		android.graphics.Bitmap reviewBmp = ZASToolkit.fitBitmapToScreenAspect(ZASToolkit.loadScaledBitmap(currentTakenPictureFile, 1600, 1600));

		// When the bitmap cannot be loaded the image stays empty, but all three buttons still
		// work.
		if(reviewBmp != null){
			img.setImageBitmap(reviewBmp);
		}

		dialog.findViewById(R.id.reviewAcceptButton).setOnClickListener(new View.OnClickListener(){
			public void onClick(android.view.View v){
				ZASLogger.log(JobActivity.this, "JobActivity", "Dialog weryfikacji - Zdjęcie OK, zaakceptowane");
				dialog.dismiss();
				currentReviewDialog = null;
				finalizePhotoCapture();
			}
		});
		// Retake deletes the rejected file but leaves the dialog open. takePhotoButtonClicked can
		// start again because onActivityResult already cleared capturingPhoto, and
		// onActivityResult dismisses this dialog when the new capture returns.
		dialog.findViewById(R.id.reviewRetakeButton).setOnClickListener(new View.OnClickListener(){
			public void onClick(android.view.View v){
				ZASLogger.log(JobActivity.this, "JobActivity", "Dialog weryfikacji - Powtórz, odrzucone zdjęcie: " +
						(currentTakenPictureFile != null ? currentTakenPictureFile.getName() : "null"));
				if(currentTakenPictureFile != null){
					currentTakenPictureFile.delete();
				}
				takePhotoButtonClicked(null);
			}
		});
		// Cancel deletes the new file and forgets it. The job's stored picture name is not
		// changed, so a photo accepted earlier stays on the job.
		dialog.findViewById(R.id.reviewCancelButton).setOnClickListener(new View.OnClickListener(){
			public void onClick(android.view.View v){
				ZASLogger.log(JobActivity.this, "JobActivity", "Dialog weryfikacji - Anuluj, przerwano cały proces");
				dialog.dismiss();
				currentReviewDialog = null;
				if(currentTakenPictureFile != null){
					currentTakenPictureFile.delete();
					currentTakenPictureFile = null;
				}
			}
		});
		dialog.show();
		ZASToolkit.ensureFullscreenDialogWindow(dialog);
	}

	/**
	 * Rebuilds all control state from currentJob. Everything is reset first; then photo, rate, map
	 * and info are enabled, and the later blocks lock the rate, show the serial and light buttons,
	 * fill in the rate and turn on sending as the job allows.
	 */
	public void validateButtons(){
		
		Button sendButton = (Button)findViewById(R.id.jaSendButton);
		ImageButton showInfoButton = (ImageButton)findViewById(R.id.jaShowInfoButton);

		View btnPhoto = findViewById(R.id.jaTakePhotoButton);
		TextView photoSubtitle = (TextView)findViewById(R.id.jaTakePhotoSubtitle);

		View btnRate = findViewById(R.id.jaSetRateButton);
		TextView rateSubtitle = (TextView)btnRate.findViewById(R.id.row_subtitle);
		android.widget.ImageView rateIcon = (android.widget.ImageView)btnRate.findViewById(R.id.row_icon);

		View btnShowMap = findViewById(R.id.jaShowOnMapButton);
		TextView addrSubtitle = (TextView)btnShowMap.findViewById(R.id.row_subtitle);

		View btnSerial = findViewById(R.id.jaSerialButton);
		android.widget.ImageView serialIcon = (android.widget.ImageView)findViewById(R.id.jaSerialIcon);

		View btnLightsOn = findViewById(R.id.jaLightsONButton);
		View btnLightsOff = findViewById(R.id.jaLightsOFFButton);

		if(currentJob == null){

			disableAllButtons();
			return;

		}

		// Resetting on every call means no control enabled for an earlier state can stay enabled
		// after the job changes.
		disableAllButtons();

		// 1. Wybierz zdjecie
		ZASToolkit.setEnabledWithAlpha(btnPhoto, true);

		// 2. Okresl ocene - aktywne od razu, mozna ocenic bez zdjecia
		ZASToolkit.setEnabledWithAlpha(btnRate, true);

		// 3. Wyslij - aktywne tylko gdy jest zdjecie i ocena
		sendButton.setEnabled(false);
		// 4. Pokaz mape
		ZASToolkit.setEnabledWithAlpha(btnShowMap, true);
		showInfoButton.setEnabled(true);
		addrSubtitle.setText(currentJob.getAdres());

		// The serial button and the photo grid both use every job at this job's site; the serial
		// button appears only when there is more than one.
		Vector<JobEntity> sameSite = ZASState.getInstance(this).getCurrentSyncEntity().getJobsForSite(currentJob);
		if(sameSite.size() > 1){
			btnSerial.setVisibility(android.view.View.VISIBLE);
			ZASToolkit.setEnabledWithAlpha(btnSerial, true);
			serialIcon.setImageResource(R.drawable.sphotook);
		}

		if(currentJob.getPictureFileName() != null){

			photoSubtitle.setText(currentJob.getPictureFileName());
			photoSubtitle.setTextColor(getResources().getColor(R.color.color_row_status_ok));

		}

		// Galeria zdjec - wszystkie zdjecia dla tego samego adresu
		updatePhotoGrid(sameSite);

		// When popr_zdj is exactly "true", the rate is taken from ostat_ocena and the rate row is
		// locked; ostat_ocena must parse as an integer here.
		if(currentJob.getPopr_zdj().equals("true")){

			currentJob.setRateID(Integer.parseInt(currentJob.getOstat_ocena()));

			ZASToolkit.setEnabledWithAlpha(btnRate, false);

		}

		// The light buttons are shown and enabled only when typ_nosn contains "BL63D".
		if(currentJob.getTyp_nosn().contains("BL63D")){

			findViewById(R.id.jaLightsONButton).setVisibility(android.view.View.VISIBLE);
			findViewById(R.id.jaLightsOFFButton).setVisibility(android.view.View.VISIBLE);

			ZASToolkit.setEnabledWithAlpha(btnLightsOn, true);
			ZASToolkit.setEnabledWithAlpha(btnLightsOff, true);

		}

		// A rate ID above -1 counts as chosen, and its name is shown as the subtitle.
		if(currentJob.getRateID() > -1){

			rateSubtitle.setText(ZASState.getInstance(this).getCurrentSyncEntity().findRateNameByID(currentJob.getRateID()));
			rateSubtitle.setTextColor(getResources().getColor(R.color.color_row_status_ok));
			rateIcon.setImageResource(R.drawable.rateok);

		}else if(ZASToolkit.getBooleanProperty(this, "settings_autoPositive")){

			// autoPositive wybiera pierwsza pozytywna ocene z sekwencji dla ostatniej oceny

			Vector<Integer> rateIDs = ZASState.getInstance(this).getCurrentSyncEntity().getEntrySequence().get(Integer.parseInt(currentJob.getOstat_ocena()));

			// The loop takes the first rate in the sequence whose positive flag is "T"; for
			// example, IDs [4, 7, 9] where only 7 and 9 are positive pick 7. Every ID must resolve
			// through findRateByID. Only the in-memory job changes here, and nothing is
			// serialized.
			if(rateIDs != null){

				for(int i=0;i<rateIDs.size();i++){

					RateNameEntity newRate = ZASState.getInstance(this).getCurrentSyncEntity().findRateByID(rateIDs.get(i));

					if(newRate.getPositive().equals("T")){

						currentJob.setRateID(newRate.getId());
						rateSubtitle.setText(ZASState.getInstance(this).getCurrentSyncEntity().findRateNameByID(currentJob.getRateID()));
						rateSubtitle.setTextColor(getResources().getColor(R.color.color_row_status_ok));
						rateIcon.setImageResource(R.drawable.rateok);

						break;

					}

				}

			}

		}

		// Sending is enabled only when the job has both a picture name and a chosen rate; the
		// green upload icon marks that state.
		if(currentJob.getPictureFileName() != null && currentJob.getRateID() > -1){

			sendButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.uploadok, 0, 0, 0);
			sendButton.setEnabled(true);
		}
		
	}

	/**
	 * Renderuje siatke zdjec w 2 kolumnach.
	 * Tylko zdjecia dla tego samego adresu co aktualny job.
	 * Pod kazdym zdjeciem etykieta "Strona: X".
	 */
	private void updatePhotoGrid(Vector<JobEntity> sameSite){
		// The grid is cleared on every call, so repeated refreshes never add duplicate rows.
		android.widget.LinearLayout grid = (android.widget.LinearLayout)findViewById(R.id.jaPhotoGridContainer);
		grid.removeAllViews();

		// Filtruj - tylko zdjecia
		java.util.List<JobEntity> withPhotos = new java.util.ArrayList<JobEntity>();
		// Only jobs with a stored picture name get a cell.
		for(int i = 0; i < sameSite.size(); i++){
			if(sameSite.get(i).getPictureFileName() != null){
				withPhotos.add(sameSite.get(i));
			}
		}

		// With no photos the container is hidden and no rows are built.
		if(withPhotos.isEmpty()){
			grid.setVisibility(android.view.View.GONE);
			return;
		}

		File activePicturesDir = ZASToolkit.getActivePicturesDir(this);
		android.view.LayoutInflater inflater = getLayoutInflater();

		// 2 kolumny na wiersz
		for(int i = 0; i < withPhotos.size(); i += 2){
			// Each pass builds one row from items i and i+1; with 3 photos the rows hold [0, 1]
			// and [2, spacer].
			android.widget.LinearLayout row = new android.widget.LinearLayout(this);
			row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
			row.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
					android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
					android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
			));

			addPhotoCell(row, inflater, activePicturesDir, withPhotos.get(i));
			if(i + 1 < withPhotos.size()){
				addPhotoCell(row, inflater, activePicturesDir, withPhotos.get(i + 1));
			}else{
				// Pusta komorka zeby uniknac rozciagniecia Cell 1 - zachowaj 50/50 split
				android.view.View spacer = new android.view.View(this);
				// Zero size with weight 1 lets the spacer take the empty second slot of an
				// odd-sized last row.
				android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(0, 0, 1f);
				row.addView(spacer, lp);
			}

			grid.addView(row);
		}

		grid.setVisibility(android.view.View.VISIBLE);
	}

	private void addPhotoCell(android.widget.LinearLayout row, android.view.LayoutInflater inflater, File picturesDir, JobEntity job){
		android.view.View cell = inflater.inflate(R.layout.photo_grid_cell, row, false);
		android.widget.ImageView iv = (android.widget.ImageView)cell.findViewById(R.id.cellPhotoImage);
		android.widget.TextView chip = (android.widget.TextView)cell.findViewById(R.id.cellPhotoLabel);

		// The file is resolved in the active pictures directory by the job's stored name; a
		// missing file gives a null bitmap and an empty image.
		File photoFile = new File(picturesDir, job.getPictureFileName());
		// Skalowany bitmap zamiast dekodowania pelnego zdjecia
		android.graphics.Bitmap bmp = ZASToolkit.loadScaledBitmap(photoFile, 400, 400);
		if(bmp != null){
			iv.setImageBitmap(bmp);
		}

		String strona = job.getStrona();
		chip.setText("Strona: " + strona);

		// photoFile and strona are captured per cell, so each tap opens its own photo at the
		// larger 1600 size.
		cell.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(android.view.View v){
				showFullscreenPhoto(photoFile, strona);
			}
		});

		row.addView(cell);
	}

	private void showFullscreenPhoto(File photoFile, String strona){
		android.view.View root = getLayoutInflater().inflate(R.layout.dialog_photo_fullscreen, null);
		android.widget.ImageView iv = (android.widget.ImageView)root.findViewById(R.id.fullscreenPhotoImage);
		android.widget.TextView chip = (android.widget.TextView)root.findViewById(R.id.fullscreenPhotoLabel);

		android.graphics.Bitmap bmp = ZASToolkit.loadScaledBitmap(photoFile, 1600, 1600);
		if(bmp != null){
			iv.setImageBitmap(bmp);
		}
		chip.setText("Strona: " + strona);

		final android.app.Dialog dialog = new android.app.Dialog(this,
				android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.setContentView(root);
		// A tap anywhere on the content closes the fullscreen dialog.
		root.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(android.view.View v){
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/**
	 * Puts every dynamic control back to its "nothing chosen" look and disables it, and empties
	 * and hides the photo grid; validateButtons calls it before enabling anything.
	 */
	public void disableAllButtons(){

		View btnPhoto = findViewById(R.id.jaTakePhotoButton);
		TextView photoSubtitle = (TextView)findViewById(R.id.jaTakePhotoSubtitle);

		View btnRate = findViewById(R.id.jaSetRateButton);
		TextView rateTitle = (TextView)btnRate.findViewById(R.id.row_title);
		TextView rateSubtitle = (TextView)btnRate.findViewById(R.id.row_subtitle);
		android.widget.ImageView rateIcon = (android.widget.ImageView)btnRate.findViewById(R.id.row_icon);

		View btnShowMap = findViewById(R.id.jaShowOnMapButton);
		TextView addrTitle = (TextView)btnShowMap.findViewById(R.id.row_title);
		TextView addrSubtitle = (TextView)btnShowMap.findViewById(R.id.row_subtitle);

		android.widget.Button sendButton = (android.widget.Button)findViewById(R.id.jaSendButton);
		android.widget.ImageButton showInfoButton = (android.widget.ImageButton)findViewById(R.id.jaShowInfoButton);

		View btnSerial = findViewById(R.id.jaSerialButton);
		android.widget.ImageView serialIcon = (android.widget.ImageView)findViewById(R.id.jaSerialIcon);
		View btnLightsOn = findViewById(R.id.jaLightsONButton);
		View btnLightsOff = findViewById(R.id.jaLightsOFFButton);
		android.widget.LinearLayout photoGrid = (android.widget.LinearLayout)findViewById(R.id.jaPhotoGridContainer);

		// Wyczysc i ukryj galerie - wypelniana po zaladowaniu joba
		photoGrid.removeAllViews();
		photoGrid.setVisibility(android.view.View.GONE);

		// 1. Wybierz zdjecie - subtitle "brak zdjecia" w czerwieni
		photoSubtitle.setText("brak zdjęcia");
		photoSubtitle.setTextColor(getResources().getColor(R.color.color_row_status_alert));

		// 2. Okresl ocene - "brak oceny" w czerwieni, defaultowa ikona
		rateTitle.setText("Ocena pracy");
		rateSubtitle.setText("brak oceny");
		rateSubtitle.setTextColor(getResources().getColor(R.color.color_row_status_alert));
		rateIcon.setImageResource(R.drawable.raten);

		// 4. Pokaz mape - default tytul, "brak lokalizacji"
		addrTitle.setText("Pokaż na mapie");
		addrSubtitle.setText("brak lokalizacji");

		// Serial photos icon - default
		serialIcon.setImageResource(R.drawable.sphoton);

		// Disable wszystkich dynamicznych przyciskow
		ZASToolkit.setEnabledWithAlpha(btnPhoto, false);
		ZASToolkit.setEnabledWithAlpha(btnRate, false);
		sendButton.setEnabled(false);
		ZASToolkit.setEnabledWithAlpha(btnShowMap, false);
		showInfoButton.setEnabled(false);
		ZASToolkit.setEnabledWithAlpha(btnSerial, false);
		ZASToolkit.setEnabledWithAlpha(btnLightsOn, false);
		ZASToolkit.setEnabledWithAlpha(btnLightsOff, false);
		// Restores the default send icon, undoing the uploadok icon that validateButtons sets when
		// sending is allowed.
		sendButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.uploadn, 0, 0, 0);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// Dialog weryfikacji zawsze zamykany przy powrocie z innej aktywnosci
		if(currentReviewDialog != null){
			currentReviewDialog.dismiss();
			currentReviewDialog = null;
		}

		// Refreshed before the switch so the controls match currentJob even for results that
		// change nothing; the cases that change the job refresh again afterwards.
		validateButtons();

		switch(requestCode) {

			case ACTION_TAKE_PICTURE_FROM_CAMERA:

				// Zdejmij blokade przed dalszym przetwarzaniem - umozliwia "Powtorz"
				capturingPhoto = false;

				ZASLogger.log(this, "JobActivity", "onActivityResult ACTION_TAKE_PICTURE_FROM_CAMERA - resultCode=" +
						resultCode + ", file=" + (currentTakenPictureFile != null ? currentTakenPictureFile.getName() : "null"));

				// The result code and the target file both go to ZASToolkit.isCaptureSuccessful,
				// which decides between finishing the capture and discarding the file.
				if(ZASToolkit.isCaptureSuccessful(this, resultCode, currentTakenPictureFile)){
					// Activity mogla zostac odtworzona w trakcie robienia zdjecia - brak kontekstu klejenia
					if(currentJob == null){
						Log.d("JobActivity", "Capture succeeded but currentJob is null (Activity was recreated) - filename: " + currentTakenPictureFile.getName());
						ZASLogger.log(this, "JobActivity", "Capture succeeded but currentJob is null after Activity recreation - filename: " + currentTakenPictureFile.getName());
						Toast.makeText(this, "Błąd: Nie można przetworzyć wyniku, spróbuj ponownie", Toast.LENGTH_LONG).show();
						break;
					}

					// Gdy wlaczone settings_verifyPhotos - dialog weryfikacji przed finalizePhotoCapture
					if(ZASToolkit.getBooleanProperty(this, "settings_verifyPhotos")){
						ZASLogger.log(this, "JobActivity", "onActivityResult - pokazuję dialog weryfikacji zdjęcia");
						showPhotoReviewDialog();
					}else{
						ZASLogger.log(this, "JobActivity", "onActivityResult - settings_verifyPhotos wyłączone, finalizePhotoCapture() bezpośrednio");
						finalizePhotoCapture();
					}
				}else{

					Log.d("JobActivity", "ACTION_TAKE_PICTURE_FROM_CAMERA failed! resultCode: " + resultCode);
					ZASLogger.log(this, "JobActivity", "ACTION_TAKE_PICTURE_FROM_CAMERA failed! resultCode: " + resultCode);

					// A user cancel ends quietly; any other failure also shows a toast.
					if(resultCode != android.app.Activity.RESULT_CANCELED){
						Toast.makeText(this, "Nie udało się zapisać zdjęcia, spróbuj ponownie", Toast.LENGTH_LONG).show();
					}

					// The failed capture's file is deleted and forgotten, so a later save or
					// retake does not reuse it.
					if(currentTakenPictureFile != null){
						currentTakenPictureFile.delete();
						currentTakenPictureFile = null;
					}
				}

				break;
			
			case ACTION_TAKE_PICTURE_FROM_FILE:
				
				if(resultCode == RESULT_OK){

					// Any file still held from an earlier capture or pick is deleted only once the
					// gallery copy has been accepted as a photo and takes its place.
					File previousPictureFile = currentTakenPictureFile;

					try{

						// intent.getData() is the picked content URI; its bytes are copied into a
						// new file in the pictures directory, named the same way as a camera
						// capture.
						Uri uri = intent.getData();
						File picturesDir = ZASToolkit.getActivePicturesDir(this);
						String fileName = ZASToolkit.getUniqueFileName(this, "JATMPZASPIC", currentJob.getPraca_id(), "jpg", false);
						currentTakenPictureFile = new File(picturesDir, fileName);
						picturesDir.mkdirs();
						
						// try-with-resources closes both streams even when the copy fails part
						// way, copying in 8192-byte chunks until read returns -1.
						try (java.io.InputStream in = getContentResolver().openInputStream(uri);
							 java.io.OutputStream out = new java.io.FileOutputStream(currentTakenPictureFile)) {
							byte[] buf = new byte[8192];
							int len;
							while ((len = in.read(buf)) != -1) {
								out.write(buf, 0, len);
							}
						}
						
						// A copy that is not a photo goes to discardNonPhotoFromQueue. The job keeps
						// its previous picture, which is held again.
						if (!ZASToolkit.isSupportedPhotoFile(currentTakenPictureFile)) {
							ZASToolkit.discardNonPhotoFromQueue(this, ZASToolkit.getActiveAccountId(this),
									currentTakenPictureFile, "wybrany plik nie jest zdjeciem");
							currentTakenPictureFile = previousPictureFile;
							Toast.makeText(this, "Nieobslugiwany format pliku - wybierz zdjecie", Toast.LENGTH_LONG).show();
							// This break leaves the switch from inside the try, so
							// super.onActivityResult still runs.
							break;
						}

						// The previous file is deleted only after the copy has passed the photo
						// check and replaces it on the job.
						if(previousPictureFile != null) previousPictureFile.delete();
						currentJob.setPictureFileName(currentTakenPictureFile.getName());
						validateButtons();
						ZASToolkit.serializeList(this, ZASState.getInstance(this).getCurrentSyncEntity());

						String photoAdres = (currentJob.getAdres() != null && currentJob.getAdres().length() > 0)
								? currentJob.getAdres() : currentJob.getNr_lokal();
						ZASToolkit.recordPhotoDraft(this,
								ZASToolkit.barePhotoKey(currentTakenPictureFile.getName()),
								photoAdres, currentJob.getStrona());
						if(android.os.Build.BRAND.contains("MOTO")){

							Log.d("JobActivity", "Using Motorola compatible media rescanning procedure");
							ZASLogger.log(this, "JobActivity", "Using Motorola compatible media rescanning procedure");

							ZASToolkit.rescanMedia(this);

						}else{

							ZASToolkit.scanMedia(this, currentTakenPictureFile);

						}
						
					}catch (Exception e){
						// Any failure in the copy path, including a missing intent or URI, ends
						// here with a toast and no change to the job's picture name.
						e.printStackTrace();
						Toast.makeText(this, "Nie udało się wczytać wybranego pliku, spróbuj ponownie", Toast.LENGTH_LONG).show();
					}
					
				}
				break;
				
			case ACTION_SET_RATE:
				
				if(resultCode == RESULT_OK){

					// The rate ID arrives as a string and must parse as an integer below.
					String rate = intent.getExtras().getString("rateID");
					String comments = intent.getExtras().getString("comment");

					// After a recreation this result arrives before onResume has looked the job up.
					if(currentJob == null) currentJob = ZASToolkit.findJobByID(this, getIntent().getExtras().getString("jobEntity"));

					ZASLogger.log(this, "JobActivity", "Rate set for job: " + currentJob.getPl_id() + ", rate id: " + rate);

					currentJob.setRateID(Integer.parseInt(rate));
					currentJob.setComment(comments);

					validateButtons();
					ZASToolkit.serializeList(this, ZASState.getInstance(this).getCurrentSyncEntity());

				}
				break;
						
			case ACTION_TAKE_SERIAL_PHOTOS:
				
				// When the serial photo screen returns OK, this screen closes too.
				if(resultCode == RESULT_OK) finish();
				
				break;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	public void setRateButtonClicked(android.view.View v){

		Intent rateActivity = new Intent(this, RateListActivity.class);
		// The job's praca_id goes under "jobEntity", the same key onResume reads, so the rate list
		// can look the job up.
		rateActivity.putExtra("jobEntity", currentJob.getPraca_id());
		startActivityForResult(rateActivity, ACTION_SET_RATE);

	}

	public void showMapButtonClicked(android.view.View v){
		
		if(currentJob == null) return;
		
		// gps_xy must contain ":" with longitude before it and latitude after it, or the index [1]
		// throws.
		String longitude = currentJob.getGps_xy().split(":")[0];
		String latitude = currentJob.getGps_xy().split(":")[1];

		// The geo URI puts latitude first; for example, gps_xy "21.01:52.23" becomes
		// "geo:0,0?q=52.23,21.01".
		String url = "geo:0,0?q=" + latitude + "," + longitude;

		Intent showNavigation = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

		startActivity(showNavigation);
		
	}

	public void showInfoClicked(android.view.View v){
		
		Intent infoActivity = new Intent(this, InfoListActivity.class);
		infoActivity.putExtra("jobEntity", currentJob.getPraca_id());
		startActivity(infoActivity);		
		
	}

	public void serialButtonClicked(android.view.View v){
		
		Intent serialPhotoActivity = new Intent(this, SerialPhotoActivity.class);
		serialPhotoActivity.putExtra("jobEntity", currentJob.getPraca_id());
		startActivityForResult(serialPhotoActivity, ACTION_TAKE_SERIAL_PHOTOS);

	}

	public void showPosterButtonClicked(android.view.View v){
		
		if(currentJob == null) return;
		
		String imgURL = currentJob.getPla_zdj();
		
		// Pusty adres plakatu -> komunikat zamiast otwierania WebView
		if(imgURL == null) imgURL = "";
		// A null URL becomes "" before the blank check, so a missing poster shows a toast instead
		// of opening WebActivity.
		if(ZASToolkit.isBlankUrl(imgURL)){
			Toast.makeText(this, "Brak zdjęcia", Toast.LENGTH_SHORT).show();
			return;
		}

		imgURL = ZASToolkit.forceHttps(imgURL);

		Intent webActivity = new Intent(this, WebActivity.class);

		webActivity.putExtra("url", imgURL);
		startActivity(webActivity);
		
	}

	public void sendButtonClicked(android.view.View v){

		ZASLogger.log(this, "JobActivity", "Send button clicked (Job: " + currentJob.getPraca_id() + ")");

		// Without a photo the user must confirm first: "Tak" sends the rate alone, and "Nie" only
		// closes the dialog.
		if(currentJob.getPictureFileName() == null){

			ZASLogger.log(this, "JobActivity", "No Photo!, alert showed!");

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Brak zdjęcia! Wysłać ocenę mimo to?")
					.setCancelable(false)
					.setPositiveButton("Tak", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							ZASLogger.log(JobActivity.this, "JobActivity", "YES selected. Sending...");

							dialog.dismiss();
							doSend();

						}
					})
					.setNegativeButton("Nie", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							ZASLogger.log(JobActivity.this, "JobActivity", "NO selected. Dismissing...");

							dialog.dismiss();

						}
					});

			AlertDialog alert = builder.create();
			alert.show();

		}else{

			doSend();

		}
		
	}

	public void lightsONButtonClicked(android.view.View v){
		
		ZASLogger.log(this, "JobActivity", "Lights ON button clicked (Job: " + currentJob.getPraca_id() + " Loc#:" + currentJob.getNr_lokal() + ")");

		final View buttonON = findViewById(R.id.jaLightsONButton);
		final View buttonOFF = findViewById(R.id.jaLightsOFFButton);

		// Both light buttons stay disabled until a response arrives; either branch of onResponse
		// enables them again.
		buttonON.setEnabled(false);
		buttonOFF.setEnabled(false);

		final Context targetContext = this;
		
		RemoteProcedure rp = new RemoteProcedure(ZASToolkit.getServiceEndpoint(this) + "set-lights.jsp",  "SETLIGHTSON", ZASState.getInstance(this).getCurrentSessionID(this), "JobActivity: lightsONButtonClicked: SETLIGHTSON"){
			
			@Override
			public void onResponse(RemoteProcedure.ResponseEnvelope re) {
				
				String resultCode = re.getMessage();
				String resultDescription = re.getPlMessage();
				
				// Only the exact message "OK" counts as success; any other message shows the error
				// toast with the service's description.
				if(resultCode.equals("OK")){
					
					Log.d("JobActivity", "Lights successfully ON");
					
					if(currentProgressDialog != null) currentProgressDialog.dismiss();
					Toast.makeText(targetContext, "Dyspozycja włączenia oświetlenia wysłana poprawnie\nStatus usługi:" + resultDescription, Toast.LENGTH_LONG).show();
					
				}else{
					
					Log.d("JobActivity", "Błąd podczas wysyłania dyspozycji włączenia oświetlenia!");
					
					if(currentProgressDialog != null) currentProgressDialog.dismiss();
					Toast.makeText(targetContext, "Błąd usługi oświetlenia!\nStatus usługi:" + resultDescription, Toast.LENGTH_LONG).show();
					
				}

				buttonON.setEnabled(true);
				buttonOFF.setEnabled(true);

				
			}
		};
		
		// The request body names the job's location number and the action; the OFF variant below
		// differs only in the action value.
		String message = "<light-command>\n<set-light loc-number=\"" + currentJob.getNr_lokal() + "\" action=\"ON\"></set-light>\n</light-command>";
		// This timeout is set only on the ON request.
		rp.setTimeout(30000);
		rp.setBody(message);

		ZASLogger.log(this, "JobActivity:LightON ", "REQ:" + message + ")");
		Log.d("JobActivity:LightsON", message);

		rp.execute();		
		
	}

	public void lightsOFFButtonClicked(android.view.View v){
		
		// Follows the same flow as the ON handler: both buttons are locked, the request is sent,
		// and the buttons are re-enabled on any response.
		ZASLogger.log(this, "JobActivity", "Lights OFF button clicked (Job: " + currentJob.getPraca_id() + " Loc#:" + currentJob.getNr_lokal() + ")");

		final View buttonON = findViewById(R.id.jaLightsONButton);
		final View buttonOFF = findViewById(R.id.jaLightsOFFButton);

		buttonON.setEnabled(false);
		buttonOFF.setEnabled(false);

		final Context targetContext = this;
		
		RemoteProcedure rp = new RemoteProcedure(ZASToolkit.getServiceEndpoint(this) + "set-lights.jsp",  "SETLIGHTSOFF", ZASState.getInstance(this).getCurrentSessionID(this), "JobActivity: lightsOFFButtonClicked: SETLIGHTSOFF"){
			
			@Override
			public void onResponse(RemoteProcedure.ResponseEnvelope re) {
				
				String resultCode = re.getMessage();
				String resultDescription = re.getPlMessage();
				
				if(resultCode.equals("OK")){
					
					Log.d("JobActivity", "Lights successfully OFF");
					
					if(currentProgressDialog != null) currentProgressDialog.dismiss();
					Toast.makeText(targetContext, "Dyspozycja wyłączenia oświetlenia wysłana poprawnie\nStatus usługi:" + resultDescription, Toast.LENGTH_LONG).show();
					
				}else{
					
					Log.d("JobActivity", "Błąd podczas wysyłania dyspozycji wyłączenia oświetlenia!");
					
					if(currentProgressDialog != null) currentProgressDialog.dismiss();
					Toast.makeText(targetContext, "Błąd usługi oświetlenia!\nStatus usługi:" + resultDescription, Toast.LENGTH_LONG).show();
					
				}

				buttonON.setEnabled(true);
				buttonOFF.setEnabled(true);
				
				
			}
		};
		
		String message = "<light-command>\n<set-light loc-number=\"" + currentJob.getNr_lokal() + "\" action=\"OFF\"></set-light>\n</light-command>";
		rp.setBody(message);

		ZASLogger.log(this, "JobActivity:LightsOFF ", "REQ:" + message + ")");
		Log.d("JobActivity:LightsOFF", message);

		rp.execute();
		
	}

	public void doSend(){

		if(currentJob == null) return;

		// The progress dialog is shown and dismissed within this same call, before the services
		// start.
		currentProgressDialog = ProgressDialog.show(this, "", getString(R.string.please_wait), true);

		// "0" is sent for all three values when ZASState has no location yet.
		String longitude = "0";
		String latitude = "0";
		String accuracy = "0";
		
		if(ZASState.getInstance(this).getLastKnownLocation() != null){
			longitude = Double.toString(ZASState.getInstance(this).getLastKnownLocation().getLongitude());
			latitude = Double.toString(ZASState.getInstance(this).getLastKnownLocation().getLatitude());
			accuracy = Float.toString(ZASState.getInstance(this).getLastKnownLocation().getAccuracy());
		}
		
		String pracaId = currentJob.getPraca_id();
		String rateId = Integer.toString(currentJob.getRateID());
		String aPhotoName = "nophoto";
		File originalPic = null;
		File newPic = null;

		if(currentJob.getPictureFileName() != null){

			String originalJobPictureFileName = currentJob.getPictureFileName();
			File picturesDir = ZASToolkit.getActivePicturesDir(this);
			originalPic = new File(picturesDir, originalJobPictureFileName);

			// The stored name must contain "TMP"; the part between the first "TMP" and any next
			// one becomes the upload name, e.g. "JATMPZASPIC12.jpg" becomes "ZASPIC12.jpg".
			String newJobPictureFileName = originalJobPictureFileName.split("TMP")[1];
			newPic = new File(picturesDir, newJobPictureFileName);

			// The job's stored picture name is not changed here; the renamed file reaches the
			// server only through aPhotoName in the rate XML.
			originalPic.renameTo(newPic);
			aPhotoName = newJobPictureFileName;

		}
		
		String aComment = currentJob.getComment();
		
		// Coordinates are joined as "longitude:latitude", the same order gps_xy uses.
		String serializedRate = ZASToolkit.createRateXMLString(this, pracaId, rateId, longitude + ":" + latitude, accuracy, aPhotoName, aComment);

		ZASLogger.log(this, "JobActivity", "Generated rate XML fragmet: " + serializedRate);

		// The rate file gets the "ZASRATE" prefix and the "SO" extension, and its name is kept in
		// currentRateFile for doSendSerialized.
		String fileName = ZASToolkit.getUniqueFileName(this, "ZASRATE", pracaId, "SO", true);
		
		currentRateFile = fileName;

		ZASLogger.log(this, "JobActivity", "Creating rate file: " + fileName);

		ZASToolkit.serializeObject(serializedRate, ZASToolkit.getActiveAccountFile(this, fileName));
		ZASToolkit.recordTransferQueued(this, "JOB_RATE", "Klejenie #" + pracaId, fileName);
		// A queued-photo record is made only when a photo was renamed.
		if(!aPhotoName.equals("nophoto")){
			String photoAdres = (currentJob.getAdres() != null && currentJob.getAdres().length() > 0) ? currentJob.getAdres() : currentJob.getNr_lokal();
			ZASToolkit.recordPhotoQueued(this, "Zdjęcie: " + aPhotoName, aPhotoName, photoAdres, currentJob.getStrona());
		}

		currentProgressDialog.dismiss();

		// The job leaves the local list only when its rate ID resolves to a known rate, so a job
		// without a chosen rate stays in the list.
		if(ZASState.getInstance(this).getCurrentSyncEntity().findRateByID(Integer.parseInt(rateId)) != null){

			ZASLogger.log(this, "JobActivity", "Removing job: " + currentJob.getPraca_id() + " from local list");

			ZASState.getInstance(this).getCurrentSyncEntity().getJobs().remove(currentJob);

		}

		ZASLogger.log(this, "JobActivity", "Allocating rate for network upload during next sync, job id: " + currentJob.getPraca_id() + ", rate id: " + rateId);

		// The list is persisted after the removal so the job stays gone when the list is loaded
		// again.
		ZASToolkit.serializeList(this, ZASState.getInstance(this).getCurrentSyncEntity());
		ZASLogger.log(this, "JobActivity", "Local list reserialized");

		// The upload service starts first, then a sync with forceNetwork set to true.
		Intent queueUploadIntent = new Intent(this, UploadService.class);
		startService(queueUploadIntent);
		
		final Intent synchronizeIntent = new Intent(this, SynchronizeService.class);
		
		synchronizeIntent.putExtra("forceNetwork", true);
		
		ZASLogger.log(this, "JobActivity", "Forcing network sync...");

		startService(synchronizeIntent);

		if(android.os.Build.BRAND.contains("MOTO")){

			Log.d("JobActivity", "Using Motorola compatible mediaScannerConnection");
			ZASLogger.log(this, "JobActivity", "Using Motorola compatible mediaScannerConnection");

			File picturesDir = ZASToolkit.getActivePicturesDir(this);
			File newJobPictureFile = new File(picturesDir, aPhotoName);

			// currentScanPath is set before connect() because onMediaScannerConnected reads it;
			// without a photo the path ends in "nophoto".
			currentScanPath = newJobPictureFile.getAbsolutePath();

			mediaScannerConnection.connect();

			ZASToolkit.rescanMedia(this);

		}else{

			// On other devices the renamed file is scanned and the old name is unregistered; both
			// are null when there was no photo.
			ZASToolkit.scanMedia(this, newPic);
			ZASToolkit.unregisterMedia(this, originalPic);

		}

		this.finish();
		
	}

	/**
	 * Sends the rate file written by doSend, wrapped in a <rates> element. On "OK" the file is
	 * deleted; on any other result it is kept. The activity finishes in both cases.
	 */
	public void doSendSerialized(){

		RemoteProcedure rp = new RemoteProcedure(ZASToolkit.getServiceEndpoint(this) + "set-rates.jsp",  "SETRATES", ZASState.getInstance(this).getCurrentSessionID(this), "JobActivity: sendButtonClicked: SETRATES"){

			@Override
			public void onResponse(RemoteProcedure.ResponseEnvelope re) {

				String resultCode = re.getMessage();

				if(resultCode.equals("OK")){

					Log.d("JobActivity", "Rate successfuly sent, removing serialized");
					
					File rateFile = ZASToolkit.getActiveAccountFile(JobActivity.this, currentRateFile);
					rateFile.delete();

					if(currentProgressDialog != null) currentProgressDialog.dismiss();
					Toast.makeText(JobActivity.this, "Ocena wysłana...", Toast.LENGTH_SHORT).show();

					finish();

				}else{

					Log.d("JobActivity", "Unable to set rate, leaving serialized");

					if(currentProgressDialog != null) currentProgressDialog.dismiss();

					finish();

				}

			}
		};

		File rateFile = ZASToolkit.getActiveAccountFile(this, currentRateFile);
		// The file's content is read back as the XML fragment that doSend stored, then wrapped as
		// the request body.
		String tempRate = (String) ZASToolkit.deserializeObject(rateFile);
		String message = "<rates>\n" + tempRate + "</rates>";
		rp.setBody(message);

		Log.d("JobActivity", message);

		rp.execute();

	}

	@Override
	protected void onResume() {
		
		// Reset before tracking restarts, so each resume prefers network fixes again until a GPS
		// fix arrives.
		wasGPS = false;
		
		super.onResume();
		
		// Closes any progress dialog still open from before the activity was paused.
		if(currentProgressDialog != null) currentProgressDialog.dismiss();
		
		startLocationTracking();
		
	    // The launching intent must carry extras; a missing "jobEntity" leaves currentJob null and
	    // every control disabled.
	    String jobId = getIntent().getExtras().getString("jobEntity");
	    
	    if(jobId != null){
	    
	    	currentJob = ZASToolkit.findJobByID(this, jobId);
	    	
	    	if(currentJob != null){
	    	
	    		Log.d("JobActivity", "Received location: " + currentJob.getAdres());
	    		
	    		((TextView)findViewById(R.id.jobLabel)).setText(currentJob.getNowy_mot());
	    	
			    ((TextView)findViewById(R.id.jobIndicatorTitle)).setText(currentJob.getAdres());
	    	
	    	}	    	
	    	
	    }else{
	    	
	    	currentJob = null;
	    	
	    }
	    
	    // Runs whether or not the lookup succeeded, so the screen always matches currentJob.
	    validateButtons();
				
	}	
	
	public void startLocationTracking(){
		
		// Both fields are created lazily; removeLocationListeners sets them back to null so the
		// next call builds fresh ones.
		if (locationManager == null) {

			locationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);

		}

		if(locationListener == null){

			locationListener = new LocationListener() {

				public void onLocationChanged(Location location) {

					// wasGPS becomes true after the first GPS fix and is reset on each resume. A GPS
					// fix is always stored; a network fix only until the first GPS fix.
					if(!location.getProvider().equals("gps")){

						if(!wasGPS){

							ZASState.getInstance(JobActivity.this).setLastKnownLocation(location);

						}
						
					}
					
					// For fixes arriving network, gps, network: the first network fix is stored,
					// then the gps fix, and the last network fix is ignored.
					if(location.getProvider().equals("gps")) {
						ZASState.getInstance(JobActivity.this).setLastKnownLocation(location);
						wasGPS = true;
					}

					// The status label is updated for every fix, from any provider, even when the
					// fix is not stored.
					final TextView gpsLabel = (TextView)findViewById(R.id.gpsStatusLabel);
				    gpsLabel.setText(ZASToolkit.formatGpsStatusLabel(JobActivity.this, location.getAccuracy()));
					
				}

				public void onStatusChanged(String s, int i, Bundle bundle) {}

				public void onProviderDisabled(String s) {}

				public void onProviderEnabled(String s) {}
				
			};
			
			// The permission check runs after the listener is assigned. Without permission no
			// updates are requested, and later calls skip this block until onPause clears the
			// listener, so the next onResume tries again.
			if(!ZASToolkit.hasLocationPermission(this)) return;

        	// Updates are requested from every provider with zero minimum time and zero minimum
        	// distance.
        	for(String locationProviderName : locationManager.getAllProviders()) {

        		locationManager.requestLocationUpdates(locationProviderName, 0, 0, locationListener);

        	}
			
		}
		
	}	
	
	public void removeLocationListeners(){
		
		if(locationManager != null && locationListener != null){

		    locationManager.removeUpdates(locationListener);
		    
			
		}
		
		// Both are cleared even when removeUpdates was skipped, so the next startLocationTracking
		// starts from scratch.
		locationManager = null;
		locationListener = null;		
		
	}	
	
	@Override
    protected void onPause() {
		
        // Updates stop whenever the activity leaves the foreground and restart in onResume.
        removeLocationListeners();
		
        super.onPause();        
    }
	
	@Override
	public void onDestroy(){
		
		// A second call after onPause does nothing, because the null check skips removeUpdates.
		removeLocationListeners();
		
		super.onDestroy(); 
		
	}

	@Override
	public void onConfigurationChanged(Configuration conf){
		
		super.onConfigurationChanged(conf);

		// Locks the screen to portrait after any configuration change delivered here.
		setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);		
		
	}
	
	@Override
	public void onMediaScannerConnected() {
		
		// Scans the path set by doSend as image/jpeg.
		mediaScannerConnection.scanFile(currentScanPath,"image/jpeg");
		
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		
		// Disconnects after the scan finishes, so each connect() covers one file.
		mediaScannerConnection.disconnect();
		
	}	

	@Override
	protected void onSaveInstanceState(Bundle icicle) {
		
		super.onSaveInstanceState(icicle);

		// The file is stored only when set; onCreate checks the key for null before restoring it.
		if(currentTakenPictureFile != null) icicle.putSerializable("currentTakenPictureFile", currentTakenPictureFile);
			
	}	
	
}
