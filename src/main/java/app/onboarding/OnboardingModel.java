/*
 * Collects the choices made across the onboarding steps and applies them when process() runs. It
 * sets the language, writes the selected starter pages into the pages folder, reloads pages and
 * saves the OBS and back button preferences. Each starter type maps to an icon archive, which is
 * unpacked into the icons folder, and to a JSON template that fills the page. The step views all
 * share this one model, so their choices persist between steps.
 */
package app.onboarding;

import app.categories.navigation.GoToPageAction;
import app.core.alert.MessageUtil;
import app.core.api.Api;
import app.core.objects.TemplatePage;
import app.core.pages.PageManager;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.utils.FileUtil;
import app.utils.LanguageUtil;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class OnboardingModel
{
	/**
	 * Type ids stored in selectedPremadePages, which createPage maps to an icon archive and a
	 * template. EMPTY, like any unmapped id, has no case, so it yields a fresh blank page.
	 */
	public static final int PREMADE_PAGE_TYPE_EMPTY = 0;
	public static final int PREMADE_PAGE_TYPE_OBS = 1;
	public static final int PREMADE_PAGE_TYPE_SLOBS = 2;
	public static final int PREMADE_PAGE_TYPE_PHOTOSHOP = 3;
	public static final int PREMADE_PAGE_TYPE_WINDOWS_TOOLS = 4;
	public static final int PREMADE_PAGE_TYPE_XSPLIT = 5;
	public static final int PREMADE_PAGE_TYPE_ASEPRITE = 6;
	

	/**
	 * Name stem for every generated page after the first, followed by its 1-based position, so the
	 * second page becomes "TP Generate Page 2".
	 */
	private final static String PREFIX_GENERATING_PAGE = "TP Generate Page ";
	
	private String selectedLanguage;
	
	private ArrayList<Integer> selectedPremadePages = new ArrayList<>();
	private boolean alwaysConnectObs = false;
	private boolean alwaysCreateBackToMainButtonOnNewPage = false;
	
	/**
	 * Kept for the step views; within this class it is only printed by print().
	 */
	private int currentStep = 0;
	
	public String getSelectedLanguage()
	{
		return selectedLanguage;
	}

	public void setSelectedLanguage(String selectedLanguage)
	{
		this.selectedLanguage = selectedLanguage;
	}

	public ArrayList<Integer> getSelectedPremadePages()
	{
		return selectedPremadePages;
	}
	
	public void addSelectedPremadePages(Integer pageId)
	{
		selectedPremadePages.add(pageId);
	}
	
	/**
	 * Because the argument is an Integer, ArrayList.remove(Object) drops the first equal value
	 * rather than using it as an index. Removing 3 therefore deletes the Photoshop entry, not the
	 * element at position 3.
	 */
	public void removeSelectedPremadePage(Integer premadePageTypeEmpty)
	{
		selectedPremadePages.remove(premadePageTypeEmpty);
	}
	
	public void clearSelectedPremadePages()
	{
		selectedPremadePages.clear();
	}

	public boolean isAlwaysConnectObs()
	{
		return alwaysConnectObs;
	}

	public void setAlwaysConnectObs(boolean alwaysConnectObs)
	{
		this.alwaysConnectObs = alwaysConnectObs;
	}

	public boolean isAlwaysCreateBackToMainButtonOnNewPage()
	{
		return alwaysCreateBackToMainButtonOnNewPage;
	}

	public void setAlwaysCreateBackToMainButtonOnNewPage(boolean alwaysCreateBackToMainButtonOnNewPage)
	{
		this.alwaysCreateBackToMainButtonOnNewPage = alwaysCreateBackToMainButtonOnNewPage;
	}

	public int getCurrentStep()
	{
		return currentStep;
	}

	public void setCurrentStep(int currentStep)
	{
		this.currentStep = currentStep;
	}
	
	public void process()
	{
		// selectedLanguage goes through the same conversion twice: once to a language tag for the
		// saved preference and once as the live Messages locale.
		String langObjectString = LanguageUtil.getLocaleFromString(selectedLanguage).toLanguageTag();
		Messages.currentLocale = LanguageUtil.getLocaleFromString(selectedLanguage);
		Pref.get().setLanguage(langObjectString);
		
		createSelectedPages();
		
		PageManager.get().load();
		
		Pref.get().setObsAutoStart(alwaysConnectObs);
		Pref.get().setAutoCreateBackButtons(alwaysCreateBackToMainButtonOnNewPage);
	}
	
	public void createSelectedPages()
	{
		//setup pages
		int pageCount = selectedPremadePages.size();
		System.out.println("Creating Starter Pages : "+pageCount);
		if(pageCount != 0)
		{
			for(int i=0;i<selectedPremadePages.size();i++)
			{
				int next = -1;
				// Every page except the last gets next = i+2, the 1-based number of the following
				// page. With three ids, i=0 builds "(main)" with next 2, i=1 builds "TP Generate
				// Page 2" with next 3, and i=2 builds "TP Generate Page 3" with next -1.
				if(i<selectedPremadePages.size()-1)
				{
					next = i+2;
				}
				if(i==0)
				{
					createPage("(main)",selectedPremadePages.get(i),next);
				}
				else
				{
					createPage(PREFIX_GENERATING_PAGE+(i+1),selectedPremadePages.get(i),next);
				}	
			}
		}
		else
		{
			// With nothing selected, a single "(main)" page is created from the base template
			// through PageManager instead of createPage.
			PageManager.get().load();
			PageManager.get().createPage("(main)", new File(Api.getPagesDir()+Api.BASE_TEMPLATE_PATH));
		}
	}
	
	/**
	 * Builds and saves one page file. It stops with an info message, writing nothing, if a file of
	 * that name already exists.
	 */
	private void createPage(String pageName, Integer pageId,int next)
	{
		TemplatePage newPage = new TemplatePage();
		String pagePath = File.separator + pageName + ".tml";
		String file = Api.getPagesDir() + pagePath;
		if (new File(file).exists())
		{
			MessageUtil.showInfoMessage(Messages.getString("OnboardingModel.title_page_already_exists"), Messages.getString("OnboardingModel.body_page_already_exists"));
			return;
		}
		
		String iconPackrelativePath = "";
		String pageTemplateFile = "";
		
		switch (pageId) 
		{
			case PREMADE_PAGE_TYPE_OBS:
				iconPackrelativePath = "fp_obs.png";
				pageTemplateFile = "fp_obs.json";
				break;
			case PREMADE_PAGE_TYPE_SLOBS:
				iconPackrelativePath = "fp_slobs.png";
				pageTemplateFile = "fp_slobs.json";
				break;
			case PREMADE_PAGE_TYPE_PHOTOSHOP:
				iconPackrelativePath = "fp_ps.png";
				pageTemplateFile = "fp_photoshop.json";
				break;
			case PREMADE_PAGE_TYPE_WINDOWS_TOOLS:
				iconPackrelativePath = "fp_win.png";
				pageTemplateFile = "fp_win.json";
				break;
			case PREMADE_PAGE_TYPE_XSPLIT:
				iconPackrelativePath = "fp_xs.png";
				pageTemplateFile = "fp_xsplit.json";
				break;
			case PREMADE_PAGE_TYPE_ASEPRITE:
				iconPackrelativePath = "fp_as.png";
				pageTemplateFile = "fp_aseprite.json";
				break;
		}
		
		if(!iconPackrelativePath.isBlank()) //copy icon pack icons
		{
			CopyFilesFromZipToIconFolder(iconPackrelativePath);
		}
		
		// A template page is created with the third argument false and then overwritten by
		// fromJson from the bundled JSON; a blank page is created with true.
		if(!pageTemplateFile.isBlank()) //copy template file 
		{
			//creates new file
			newPage.create(pageName, new File(Api.getPagesDir()+File.separator+pageName+".tml"),false);
			
			//loads selected template file and overwrites new page's contents
			InputStream inputStream = getClass().getResourceAsStream("/resources/" + pageTemplateFile);
			newPage.fromJson(FileUtil.readFromInputStream(inputStream),true);
		}
		else //fresh page
		{
			newPage.create(pageName, new File(Api.getPagesDir()+File.separator+pageName+".tml"),true);
		}
		
		
		
		String nextPage = null;
		if(next>-1)
		{
			nextPage = PREFIX_GENERATING_PAGE+(next);
		}
		
		// The "(main)" page's cell (3, 1) is reset. Only when a following page exists does it
		// become a black button that opens that page; with a single page it stays at its default.
		if (pageName.contains("(main)"))
		{
			newPage.getTouchObject(3, 1).resetToDefault(3, 1, null);
			
			if(nextPage != null && !nextPage.isEmpty())
			{
				newPage.getTouchObject(3, 1).setBackgroundTransparency(false);
				newPage.getTouchObject(3, 1).setBackgroundColor(Color.BLACK);
				newPage.getTouchObject(3, 1).setBackgroundEndColor(Color.BLACK);
				newPage.getTouchObject(3, 1).setTitle("Go to\n"+nextPage);
				GoToPageAction gotoAction = new GoToPageAction();
				gotoAction.setPage(File.separator+nextPage+".tml");
				newPage.getTouchObject(3, 1).addAction(gotoAction);
			}
			//the rest loads normally if there is no next page
		}
		else
		{
			// Every other page gets a black button at the same cell that returns to the base
			// template page. Generated pages thus link back to main, never onward.
			newPage.getTouchObject(3, 1).resetToDefault(3, 1, null);
			
			newPage.getTouchObject(3, 1).setBackgroundTransparency(false);
			newPage.getTouchObject(3, 1).setBackgroundColor(Color.BLACK);
			newPage.getTouchObject(3, 1).setBackgroundEndColor(Color.BLACK);
			newPage.getTouchObject(3, 1).setTitle("Go to\nMain\nPage");
			GoToPageAction gotoAction = new GoToPageAction();
			gotoAction.setPage(Api.BASE_TEMPLATE_PATH);
			newPage.getTouchObject(3, 1).addAction(gotoAction);
		}
		newPage.setTitle(pageName);
		newPage.save();
	}
	
	/**
	 * Unpacks the bundled archive named iconName into the icons folder, writing each entry under
	 * its own entry name. If the class-path stream is missing, it falls back to the resource's
	 * file path and returns quietly when that file does not exist.
	 */
	private void CopyFilesFromZipToIconFolder(String iconName)
	{
		InputStream input = MainStage.class.getResourceAsStream("/resources/" + iconName);

		File iconpackfile;
		
		if(input == null)
		{
			if(MainStage.class.getResource("/resources/" + iconName) == null)
			{
				return;
			}
			iconpackfile = new File(MainStage.class.getResource("/resources/" + iconName).getFile());
			if(iconpackfile == null || !iconpackfile.exists())
			{
				return;
			}
			else
			{
				try
				{
					input = new FileInputStream(iconpackfile);
				}
				catch (FileNotFoundException e)
				{
				}
				
			}
		}
		if(input != null)
		{
			File outputfolder = new File(Api.getIconsDir());
			outputfolder.mkdirs();

			// buffer for read and write data to file
			byte[] buffer = new byte[1024];
			try {
				ZipInputStream zis = new ZipInputStream(input);
				ZipEntry ze = zis.getNextEntry();
				// Each entry is copied in 1024-byte chunks until read returns 0 or less, then the
				// next entry is fetched. A read or write error shows an info message and ends the
				// unpacking.
				while(ze!=null){
					
					String fileName = ze.getName();
					File newFile = new File(outputfolder + File.separator + fileName);
					FileOutputStream fos = new FileOutputStream(newFile);
					int len;
					while ((len = zis.read(buffer)) > 0) {
						fos.write(buffer, 0, len);
					}
					
					fos.close(); 
					zis.closeEntry();
					ze = zis.getNextEntry();
				}
				zis.closeEntry();
				zis.close();
				input.close();
			} 
			catch (IOException e) 
			{
				MessageUtil.showInfoMessage(Messages.getString("MainFrame.Message_importing_icon_packs_error_prefix") + e.getMessage());
				e.printStackTrace();
			}
			finally
			{
				buffer = new byte[0];
			}
		}
			
		try 
		{
			input.close();
		} 
		catch (IOException e) {}
	}
	
	public void print()
	{
		System.out.println("");
		System.out.println("------- Step: "+currentStep+" -----------------------------------");
		System.out.println("");
		System.out.println("Language: "+selectedLanguage);
		String pages = "";
		for(Integer x : selectedPremadePages)
		{
			pages += x+", ";
		}
		System.out.println("Selected Pages: "+pages);
		System.out.println("");
		System.out.println("Always connect OBS: "+alwaysConnectObs);
		System.out.println("Create Back buttons: "+alwaysCreateBackToMainButtonOnNewPage);
		System.out.println("");
	}
	
	
}
