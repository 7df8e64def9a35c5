/*
 * The first-run wizard's finish step: the chosen language is stored, the chosen starter pages are
 * written from the bundled /resources/fp_*.json templates in the order chosen, the main page links
 * to the next page and the others link back to main; with nothing chosen a main page with the
 * example buttons is made. (A starter page with its icons unpacked, chosen in the wizard, is tested
 * with the program's first start in MainJavaFXAppTest.)
 */
package app.onboarding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.FxTestSupport;
import app.categories.navigation.GoToPageAction;
import app.categories.navigation.OpenUrlAction;
import app.core.api.Api;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.pages.PageManager;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.utils.LanguageUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class OnboardingModelTest {

	private static final String[] STARTER_PAGES = { "(main)", "TP Generate Page 2", "TP Generate Page 3" };
	private final Map<File, byte[]> setAside = new HashMap<>();
	private String language;
	private Locale locale;
	private boolean backButtons;

	@BeforeAll
	static void startToolkit() {
		FxTestSupport.startFx();
	}

	/** A first start has none of the starter pages yet; any left by other tests are set aside. */
	@BeforeEach
	void firstStart() throws Exception {
		language = Pref.get().getLanguage();
		locale = Messages.currentLocale;
		backButtons = Pref.get().shouldAutoCreateBackButtons();
		for (String name : STARTER_PAGES) {
			File page = page(name);
			if (page.exists()) {
				setAside.put(page, Files.readAllBytes(page.toPath()));
				page.delete();
			}
		}
		PageManager.get().load();
	}

	@AfterEach
	void restore() throws Exception {
		Pref.get().setLanguage(language);
		Messages.currentLocale = locale;
		Pref.get().setAutoCreateBackButtons(backButtons);
		for (String name : STARTER_PAGES) {
			page(name).delete();
		}
		for (Map.Entry<File, byte[]> e : setAside.entrySet()) {
			Files.write(e.getKey().toPath(), e.getValue());
		}
		PageManager.get().load();
	}

	private static File page(String name) {
		return new File(Api.getPagesDir(), name + ".tml");
	}

	private static TemplatePage read(String name) {
		TemplatePage page = new TemplatePage();
		assertEquals(TemplatePage.SUCCESS, page.loadFromFile(page(name).getPath()));
		return page;
	}

	private static String linkOf(TouchObject button) {
		return ((GoToPageAction) button.getActions().get(0)).getPage();
	}

	@Test
	void finishingWritesTheChosenStarterPagesAndStoresTheLanguage() throws Exception {
		OnboardingModel model = new OnboardingModel();
		model.setSelectedLanguage(LanguageUtil.LANGUAGE_DUTCH_STRING);
		model.addSelectedPremadePages(OnboardingModel.PREMADE_PAGE_TYPE_PHOTOSHOP);
		model.addSelectedPremadePages(OnboardingModel.PREMADE_PAGE_TYPE_EMPTY);
		model.setAlwaysCreateBackToMainButtonOnNewPage(true);

		model.process();

		assertEquals(LanguageUtil.LANGUAGE_DUTCH_LOCALE.toLanguageTag(), Pref.get().getLanguage());
		assertTrue(Pref.get().shouldAutoCreateBackButtons());

		TemplatePage main = read("(main)");
		assertEquals("Photoshop", main.getTouchObject(0, 0).getTitle());
		assertEquals("Go to\nTP Generate Page 2", main.getTouchObject(3, 1).getTitle());
		assertEquals(File.separator + "TP Generate Page 2.tml", linkOf(main.getTouchObject(3, 1)));

		TemplatePage second = read("TP Generate Page 2");
		assertTrue(second.getTouchObject(0, 0).isEmpty(), "an empty choice gives a blank page");
		assertEquals(Api.BASE_TEMPLATE_PATH, linkOf(second.getTouchObject(3, 1)));
		assertFalse(page("TP Generate Page 3").exists());

		assertEquals("(main)", PageManager.get().getPage(Api.BASE_TEMPLATE_PATH).getTitle());
	}

	@Test
	void withNoStarterPageChosenTheMainPageGetsTheExampleButtons() throws Exception {
		OnboardingModel model = new OnboardingModel();
		model.setSelectedLanguage(LanguageUtil.LANGUAGE_ENGLISH_STRING);

		model.process();

		TemplatePage main = read("(main)");
		assertTrue(main.getTouchObject(0, 0).getActions().get(0) instanceof OpenUrlAction);
		assertEquals(7, main.getTouchObject(0, 1).getActions().size(), "the example toggle button");
	}
}
