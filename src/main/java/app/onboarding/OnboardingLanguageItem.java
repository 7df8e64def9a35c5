/*
 * Holds one language choice for the onboarding language list: its code, display name, local string
 * and two translation shares. It also turns the human share into the percentage texts that the
 * list cell shows.
 */
package app.onboarding;

public class OnboardingLanguageItem
{
	private String	languageName				= "";
	private String	languageCode				= "";
	private String	languageLocalString			= "";
	/**
	 * Both shares default to -1. The percentage getters treat that as no human share, and the list
	 * cell treats it as no AI figure.
	 */
	private double	languageTranslatedHuman		= -1;
	private double	languageTranslatedAi		= -1;
	
	public OnboardingLanguageItem(String langCode, String langName, String langLocalString, double langTranslatedHuman, double langTranslatedAi)
	{
		languageCode = langCode;
		languageName = langName;
		languageLocalString = langLocalString;
		languageTranslatedAi = langTranslatedAi;
		languageTranslatedHuman = langTranslatedHuman;
		
	}

	public String getLanguageName()
	{
		return languageName;
	}

	public void setLanguageName(String languageName)
	{
		this.languageName = languageName;
	}

	public String getLanguageCode()
	{
		return languageCode;
	}


	public void setLanguageCode(String languageCode)
	{
		this.languageCode = languageCode;
	}
		
	public String getLanguageLocalString()
	{
		return languageLocalString;
	}

	public void setLanguageLocalString(String languageLocalString)
	{
		this.languageLocalString = languageLocalString;
	}

	public double getLanguageTranslatedHuman()
	{
		return languageTranslatedHuman;
	}
	public void setLanguageTranslatedHuman(double languageTranslatedHuman)
	{
		this.languageTranslatedHuman = languageTranslatedHuman;
	}

	public double getLanguageTranslatedAi()
	{
		return languageTranslatedAi;
	}

	public void setLanguageTranslatedAi(double languageTranslatedAi)
	{
		this.languageTranslatedAi = languageTranslatedAi;
	}
	
	/**
	 * Truncates to whole percent, so 87.9 gives "87%"; any negative value gives "0.0%".
	 */
	public String getTranslatedPercentageHuman() 
	{
		if(languageTranslatedHuman<0.0) 
		{
			return "0.0%";
		}
		else
		{
			return (int)languageTranslatedHuman+"%";
		}
	}

	/**
	 * Derives the AI share as the remainder of the human share: 87.9 human gives 100.0-87.9=12.1,
	 * shown as "12%". A negative human share gives "100.0%".
	 */
	public String getTranslatedPercentageAI() 
	{
		if(languageTranslatedHuman<0.0) 
		{
			return "100.0%";
		}
		else
		{
			return (int)(100.0-languageTranslatedHuman)+"%";
		}
	}
	
	
}
