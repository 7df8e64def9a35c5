/*
 * Holds one page file: its display name, its path relative to the pages directory and the
 * TemplatePage loaded from it. load builds a new TemplatePage from that path and, on success,
 * registers the page's navigation settings with the PageManager singleton: navigation blocks,
 * activation tokens or the default auto-navigate page. reload cleans up the current page first, so
 * it expects load or setPage to have run before it.
 */
package app.core.pages;

import app.core.api.Api;
import app.core.logging.Logger;
import app.core.objects.TemplatePage;

public class PagesFile 
{
	private TemplatePage page;
	private String name;
	private String path;
	
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		// Every ".tml" in the name is removed, so "home.tml" is stored as "home".
		this.name = name.replace(".tml", "");
	}
	
	public void clear()
	{
		
	}
	
	public String getPath() 
	{
		return path;
	}

	public void setPath(String path) 
	{
		this.path = path;
	}	
	
	public TemplatePage getPage()
	{
		return page;
	}
	
	public void setPage(TemplatePage page)
	{
		this.page = page;
	}
	
	public void reload()
	{
		// Throws if no page was ever loaded or set, because cleanup is called on the existing
		// page.
		page.cleanup();
		load();
	}
	
	public boolean load()
	{		
		page = new TemplatePage();		
		// setPath must have run first; the relative path is appended directly to the pages
		// directory, and only a result of 1 counts as success.
		int result = page.loadFromFile(Api.getPagesDir() + path);
		if (result == 1)
		{
			// Pages that block navigation are registered by their relative path, not by the page
			// object.
			if (page.isShouldBlockPageNavigation())
			{
				PageManager.get().addPageBlocks(path);
			}
			
			// Activation types other than 0 to 3 register nothing, but loading still succeeds.
			switch (page.getActivationType())
			{
				case 0: break; 
				case 1:
				{
					if (page.getActivationToken() != null &&
						!page.getActivationToken().trim().isEmpty())
					{
						// For a token string of "a;;b" the empty middle part is skipped and "a"
						// and "b" are registered; the tokens are not trimmed, so " b" would be
						// stored with its space.
						String[] tokens = page.getActivationToken().split(";");
						
						if (tokens != null && tokens.length > 0)
						{
							for (String token : tokens)
							{
								if (token == null || token.trim().isEmpty())
								{
									continue;
								}
								
								PageManager.get().addAutoNavigationProcessToken(token, page);
							}
						}
					}
					break;
				}
				case 2:
				{
					if (page.getActivationToken() != null &&
						!page.getActivationToken().trim().isEmpty())
					{
						String[] tokens = page.getActivationToken().split(";");
						
						if (tokens != null && tokens.length > 0)
						{
							for (String token : tokens)
							{
								if (token == null || token.trim().isEmpty())
								{
									continue;
								}
								
								PageManager.get().addAutoNavigationWindowTitleToken(token, page);
							}
						}
					}
					break;
				}
				case 3: 
				{
					// If several pages have type 3, each one sets the default in turn, so the page
					// loaded last takes effect.
					PageManager.get().setDefaultAutoNavigatePage(path);
					break;
				}
			}
			return true;
		}
		
		// A failed load leaves the new, unloaded TemplatePage in the page field.
		Logger.get().logError("Pages", "Failed loading page: " + path);
		return false;
	}
}
