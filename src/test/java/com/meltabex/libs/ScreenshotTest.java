/*
 * Checks Screenshot.CopyFileToCamera, given a folder and a file name. On success the file ends up
 * in DCIM/Camera on external storage and the source is removed. The newest broadcast also asks the
 * media scanner to scan the copy's file URI. When the Camera folder is missing, the copy fails,
 * the source stays and nothing is broadcast.
 */
package com.meltabex.libs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import meltabex.util.Screenshot;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotTest {
	@Rule
	public final UnityHost host = new UnityHost();

	@Test
	public void copyFileToCameraMovesTheImageAndBroadcastsAScan() throws Exception {
		File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		camera.mkdirs();
		File source = new File(host.activity.getCacheDir(), "shot.png");
		// The bytes only need to match the copy exactly; their content does not matter.
		byte[] image = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
		Files.write(source.toPath(), image);

		new Screenshot().CopyFileToCamera(host.activity, host.activity.getCacheDir().getPath(), "shot.png");

		File copy = new File(camera, "shot.png");
		assertArrayEquals(image, Files.readAllBytes(copy.toPath()));
		assertFalse(source.exists());
		List<Intent> broadcasts = shadowOf(host.activity).getBroadcastIntents();
		// The scan request is expected to be the newest broadcast.
		Intent scan = broadcasts.get(broadcasts.size() - 1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(copy), scan.getData());
	}

	@Test
	public void aFailedCopyKeepsTheSourceAndBroadcastsNothing() throws Exception {
		File source = new File(host.activity.getCacheDir(), "shot.png");
		Files.write(source.toPath(), new byte[] {1, 2, 3});
		// The count is taken before the call, so broadcasts sent during startup do not affect the
		// comparison.
		int broadcastsBefore = shadowOf(host.activity).getBroadcastIntents().size();

		// No DCIM/Camera folder on the storage, so the copy cannot be written.
		new Screenshot().CopyFileToCamera(host.activity, host.activity.getCacheDir().getPath(), "shot.png");

		assertTrue(source.exists());
		assertEquals(broadcastsBefore, shadowOf(host.activity).getBroadcastIntents().size());
	}
}
