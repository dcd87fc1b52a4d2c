/*
 * Renders the started main screen's decor view into a bitmap the window's size and saves it as
 * PNG. It then prints the title, each tab's label with the shown one marked, and the names in the
 * current tab.
 */
package torrolor.gatm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app as Android would (its host here is Robolectric): the launcher intent to
 * MainActivity, with the meme server stand-in running. Writes a screenshot of the window to
 * target/start.png and prints what the screen shows. Not one of the tests: run it with
 * mvn -q test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {
	@Test
	public void start() throws IOException {
		MainActivity main = startApp();
		View window = main.getWindow().getDecorView();
		// A window not yet laid out would have zero size, and createBitmap throws on a zero width
		// or height.
		Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screenshot));
		// The path is relative to the working directory, so the target folder must already exist.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			// PNG is lossless, so the quality 100 is ignored.
			screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Title: " + main.getTitle());
		TabWidget tabs = main.getTabHost().getTabWidget();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			String title = ((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.tabsText)).getText().toString();
			System.out.println("Tab: " + title + (i == main.getTabHost().getCurrentTab() ? " (shown)" : ""));
		}
		System.out.println("Memes: " + String.join(", ", names(main.getCurrentActivity())));
		System.out.println("Screenshot: target/start.png");
	}
}
