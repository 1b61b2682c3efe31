/*
 * Downloads the picture at the URL held in an ImageView's tag and shows it in that view.
 */
package in.gradebook.edge.plus;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ImageDownloader extends AsyncTask<ImageView, Void, Bitmap> {
	ImageView imageView;

	@Override
	protected Bitmap doInBackground(ImageView... views) {
		imageView = views[0];
		try {
			InputStream in = new URL((String) imageView.getTag()).openStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap != null)
			imageView.setImageBitmap(bitmap);
	}
}
