/*
 * Holds one choice of the first-run wizard's premade page list: the id the onboarding model uses
 * to pick the bundled page, the title and description shown in the list, and the name of its icon.
 */
package app.onboarding;

public class OnboardingPremadePageItem
{
	private int		id			= 0;
	private String	title		= "";
	private String	description	= "";
	private String	imageName	= "";

	public OnboardingPremadePageItem(int id, String title, String description, String imageName)
	{
		this.id = id;
		this.title = title;
		this.description = description;
		this.imageName = imageName;
	}

	public int getId()
	{
		return id;
	}

	public String getTitle()
	{
		return title;
	}

	public String getDescription()
	{
		return description;
	}

	public String getImageName()
	{
		return imageName;
	}

	/**
	 * The title, so the combo box shows the name where no cell draws the item.
	 */
	@Override
	public String toString()
	{
		return title;
	}
}
