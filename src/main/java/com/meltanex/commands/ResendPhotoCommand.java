package com.meltanex.commands;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.meltanex.entities.CommandEntity;
import com.meltanex.services.UploadService;
import com.meltanex.tools.ZASToolkit;

import java.io.File;

/**
 * Kontroluje, czy zlecony do resend plik jest w kolejce lub umieszcza go
 * ponownie w kolejce, jeżeli został wysłany. Zwraca false, gdy pliku nie
 * znaleziono.
 */
public class ResendPhotoCommand extends ZASCommand {

	public static String COMMAND_NAME = "RESEND_PHOTO";

	@Override
	public String getName() {
		return COMMAND_NAME;
	}

	/**
	 * params holds the bare file name. A copy named "SENT" or "JATMP" plus that name is renamed
	 * back, e.g. "SENTa.jpg" becomes "a.jpg".
	 */
	@Override
	public boolean process(Context context, CommandEntity command) {
		Log.v("ResendPhotoCommand/process",
				"Resending photo file: " + command.getParams());
		String fileName = command.getParams();
		File dir = ZASToolkit.getActivePicturesDir(context);
		String[] files = dir.list();
		// list() returns null when the directory is missing or cannot be read.
		if (files == null) {
			// Fall back to the Pictures directory on external storage:
			dir = new File(
					ZASToolkit.getExternalStorageDir(context), "Pictures/");
			files = dir.list();
			if (files == null) {
				Log.v("ResendPhotoCommand/process",
						"Can't resend file: " + command.getParams()
								+ ", pictures storage not found...");
				return false;
			}
		}

		// The first match in listing order wins. That order is unspecified, so when several
		// variants exist, any branch may run.
		for (int i = 0; i < files.length; i++) {
			String foundFile = files[i];
			if (foundFile.equals(fileName)) {
				Log.v("ResendPhotoCommand/process", "File: "
						+ command.getParams()
						+ " is already in upload queue, aborting...");
				// Already queued, so nothing changes and the command counts as successful.
				return true;
			} else if (foundFile.equals("SENT" + fileName)) {
				File sent = new File(
						dir,
						"SENT" + fileName);
				File notSent = new File(
						ZASToolkit.getActivePicturesDir(context),
						fileName);
				notSent.getParentFile().mkdirs();
				// Dropping the prefix puts the file back in the queue, the active pictures
				// directory, wherever it was listed. The service is started afterwards so it
				// picks the file up.
				sent.renameTo(notSent);
				ZASToolkit.recordTransferQueued(context, "PHOTO",
						"Zdjęcie: " + fileName + " (ponowna wysyłka)", fileName);

				Log.v("ResendPhotoCommand/process", "File: "
						+ command.getParams()
						+ " readded to upload queue...");

				Log.d("ResendPhotoCommand/process",
						"####### Attempting to start uploadService");
				Intent intent = new Intent(context, UploadService.class);
				context.startService(intent);
				return true;
			} else if (foundFile.equals("JATMP" + fileName)) {
				File temporary = new File(
						dir,
						"JATMP" + fileName);
				File notSent = new File(
						ZASToolkit.getActivePicturesDir(context),
						fileName);
				notSent.getParentFile().mkdirs();
				temporary.renameTo(notSent);

				ZASToolkit.recordTransferQueued(context, "PHOTO",
						"Zdjęcie: " + fileName + " (ponowna wysyłka)", fileName);

				Log.v("ResendPhotoCommand/process", "File: "
						+ command.getParams()
						+ " readded to upload queue...");

				Log.d("ResendPhotoCommand/process",
						"####### Attempting to start uploadService");

				Intent intent = new Intent(context, UploadService.class);
				context.startService(intent);
				return true;
			}
		}
		Log.v("ResendPhotoCommand/process", "File: "
				+ command.getParams() + " not found...");
		// false only when no variant of the name exists.
		return false;
	}
}
