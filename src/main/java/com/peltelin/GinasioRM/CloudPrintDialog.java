/*
 * Passes the PDF named by the starting intent's data to the Android print service as one document
 * titled by the "title" extra, then closes itself at once. The print framework later calls the
 * adapter's onLayout and onWrite, which read the PDF through the content resolver and copy its
 * bytes unchanged into the file descriptor the service supplies.
 */
package com.peltelin.GinasioRM;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;

import com.peltelin.GinasioRM.lazyImages.Utils;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Hands the PDF of its intent's data to the system print service, under the intent's "title",
 * then finishes.
 */
public class CloudPrintDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Uri pdf = getIntent().getData();
		final String title = getIntent().getStringExtra("title");
		// With no data URI nothing is printed, but the activity still finishes below.
		if (pdf != null) {
			PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
			printManager.print(title, new PrintDocumentAdapter() {
				@Override
				public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
						CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
					// The page count is left unknown, and true reports the layout as changed, so
					// the service goes on to ask for a write.
					callback.onLayoutFinished(new PrintDocumentInfo.Builder(title)
							.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);
				}

				@Override
				public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
						CancellationSignal cancellationSignal, WriteResultCallback callback) {
					try {
						InputStream is = getContentResolver().openInputStream(pdf);
						OutputStream os = new FileOutputStream(destination.getFileDescriptor());
						Utils.CopyStream(is, os);
						is.close();
						os.close();
						// ALL_PAGES is reported whatever range was asked for, because the whole
						// file is copied.
						callback.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });
					} catch (Exception e) {
						callback.onWriteFailed(e.getMessage());
					}
				}
			}, null);
		}
		// Runs right after print is called, without waiting for the print job.
		finish();
	}
}
