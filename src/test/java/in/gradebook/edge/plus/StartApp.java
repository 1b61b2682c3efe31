/*
 * Starts the app under Robolectric, its host here: starts the API stand-in and points the app at
 * it, opens MainActivity with native graphics, saves target/screenshot.png and prints the texts on
 * the screen. Run: mvn -q test -Dtest=StartApp
 */
package in.gradebook.edge.plus;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import apistub.ApiServer;

import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		System.out.println("API stand-in: " + ApiServer.startOnce());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View root = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/screenshot.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Saved target/screenshot.png; the screen shows:");
		for (TextView v : AppTest.texts(root, new ArrayList<TextView>()))
			System.out.println("  " + v.getText());
	}
}
