package torrolor.gatm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

public class StartTest extends AppTest {
	@Test
	public void startsIntoThreeTabsListingTheBuiltInTemplates() {
		MainActivity main = startApp();
		assertEquals(3, main.getTabHost().getTabWidget().getTabCount());
		assertEquals("Browse", ((TextView) main.getTabHost().getTabWidget().getChildTabViewAt(0)
				.findViewById(R.id.tabsText)).getText().toString());
		ListActivity create = (ListActivity) main.getCurrentActivity();
		assertEquals(1, main.getTabHost().getCurrentTab());
		assertTrue(AppTest.names(create).contains("Success Kid"));
		assertTrue(AppTest.names(create).contains("Inception"));
	}
}
