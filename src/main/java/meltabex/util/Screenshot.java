package meltabex.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class Screenshot {

	/**
	 * Moves the image into DCIM/Camera under the same file name: it copies the bytes, deletes the
	 * source, then broadcasts a media scan so the copy shows in the gallery. When the copy fails,
	 * the source is kept and nothing is broadcast.
	 */
	public void CopyFileToCamera(Activity arg_act, String arg_SrcDirPath, String arg_ImageFileName) {
		FileInputStream tmp_fis = null;
		FileOutputStream tmp_fos = null;

		try {
			tmp_fis = new FileInputStream(arg_SrcDirPath + "/" + arg_ImageFileName);
			tmp_fos = new FileOutputStream(Environment.getExternalStorageDirectory() + "/DCIM/Camera/" + arg_ImageFileName);

			// 1024 * 1024 * 4 = 4,194,304 bytes per read; the loop ends when read returns -1.
			byte[] buffer = new byte[1024 * 1024 * 4];
			int readcount = 0;
			while (true) {
				readcount = tmp_fis.read(buffer);
				if (readcount == -1) {
					break;
				}
				tmp_fos.write(buffer, 0, readcount);
			}
			buffer = null;
			System.gc();

		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			try {
				tmp_fis.close();
				tmp_fos.close();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Delete screenshot
		File file = new File (arg_SrcDirPath + "/" + arg_ImageFileName);
		file.delete ();

		// Build scanfile intent to refresh gallery
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		// The scan path must match the copy target built above.
		File f = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera/" + arg_ImageFileName);
		Uri contentUri = Uri.fromFile(f);
		mediaScanIntent.setData(contentUri);
		arg_act.sendBroadcast(mediaScanIntent);
	}
}
