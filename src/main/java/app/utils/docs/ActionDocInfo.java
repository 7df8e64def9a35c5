/*
 * Parses a tagged comment block from a source file into one documentation entry, sorts entries by
 * a fixed category ranking, and renders each entry as an HTML fragment or a Markdown section.
 * fromFile reads the file, finds the first block opened by the action marker, and passes each
 * following line to parseLine until the closing comment line. parseLine fills the fields by tag.
 * compareTo orders a list of entries by category rank, order number, reported kind and title.
 * getHtml and getMd only read the parsed fields, so they give meaningful output only after parsing
 * or after the setters have filled the object.
 */
package app.utils.docs;

import app.utils.FileUtil;
import app.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.FileUtils;

/**
 * Holds one documentation entry. Its natural order is the sort used for listing entries; equals is
 * inherited, so two entries can compare as 0 without being equal.
 */
public class ActionDocInfo  implements Comparable<ActionDocInfo>
{

	private String 						title = "Touch Portal Action";
	/**
	 * Fallback kind, returned by getType only while types is empty. parseLine never changes it;
	 * only setType does.
	 */
	private String 						type = "action";
	/**
	 * Image source written into the HTML img tag. parseLine stores it lowercased, and a null or
	 * blank value leaves the image out.
	 */
	private String 						image;
	/**
	 * parseLine stores this lowercased so it matches the lowercase keys of orderedCategoryList and
	 * getIconUrlFromCategory. The default value is in neither, so such entries sort last and get
	 * the fallback icon.
	 */
	private String 						category = "Unknown";
	private String 						description;
	/**
	 * File name, resolved against a fixed descriptions directory, whose contents getHtml embeds as
	 * an extended description.
	 */
	private String descriptionFile;
	private ArrayList<ActionDocParamInfo> params = new ArrayList<>();
	private ArrayList<String> 			notes = new ArrayList<>();
	/**
	 * Guide link. parseLine either splits a title off a pipe-separated value or derives one from
	 * the link's last path segment.
	 */
	private String 						guide;
	private String 						guideTitle;
	private ArrayList<String> 			requires = new ArrayList<>();
	/**
	 * Anchor id. A blank value means getHtml adds no id attribute and getMd falls back to a
	 * hyphenated title.
	 */
	private String 						tagLink = "";
	private ArrayList<ActionDocFaqItem> faqs = new ArrayList<>();
	private ArrayList<String> 			types = new ArrayList<>();

	/**
	 * Second sort key within a category: lower numbers come first. The default is 1.
	 */
	private int orderNumber = 1;
	/**
	 * Shown under the "Available since" label in the HTML output.
	 */
	private String tpVersion = "1.0";
	/**
	 * Short codes win, mac and lin. An empty list means unknown in the HTML and produces no
	 * Desktop support row in Markdown. Later checks match the codes exactly and are
	 * case-sensitive.
	 */
	private ArrayList<String> supportedPlatforms = new ArrayList<>();

	public ActionDocInfo()
	{
		super();
	}

	public static ActionDocInfo fromFile(File file)
	{
		try
		{
			// The whole content is read first only to test for the marker, so files without a
			// block are skipped before any line parsing.
			String fileContents = FileUtil.readFile(file.getAbsolutePath(), StandardCharsets.UTF_8);
			if (fileContents.contains("/** TP Action"))
			{
				ActionDocInfo info = new ActionDocInfo();
				boolean isParsingStarted = false;
				List<String> lines;
				lines = FileUtils.readLines(file,StandardCharsets.UTF_8);

				for (String line : lines)
				{
					// Lines before the marker are ignored, and the marker line itself is never
					// passed to parseLine.
					if (isParsingStarted)
					{
						// We have reached the end of the info section
						if (line.contains("*/"))
						{
							// Only the first block is parsed. Any line containing the
							// close-comment sequence ends it, even a line that also holds a tag.
							break;
						}
						else
						{
							info.parseLine(line);
						}
					}
					else
					{
						// Wait for the start...
						if (line.contains("/** TP Action"))
						{
							isParsingStarted = true;
						}
					}
				}

				// A block with no recognized tags still yields an entry that holds only the
				// defaults.
				return info;
			}
		}
		catch (Exception e)
		{
			System.err.println("Something went wrong: " + e.getMessage());
		}

		return null;
	}

	/**
	 * The first tag found by a substring test wins, so branch order decides the outcome when one
	 * tag's text starts with another's. The value is the line with the tag prefix and its
	 * following space removed, then trimmed. Lines with no known tag are ignored.
	 */
	private void parseLine(String line)
	{
		if (line.contains("* @title "))
		{
			this.title = line.replace("* @title ", "").trim();
		}
		else if (line.contains("* @type"))
		{
			// One @type line may name several kinds. They are added in the fixed order action,
			// event, connector, state, whatever their order in the text: "Event, Action" adds
			// action and then event. Repeated @type lines can add duplicates.
			String newType = line.replace("* @type ", "").trim();
			if (newType.toLowerCase().contains("action"))
				types.add("action");
			if (newType.toLowerCase().contains("event"))
				types.add("event");
			if (newType.toLowerCase().contains("connector"))
				types.add("connector");
			if (newType.toLowerCase().contains("state"))
				types.add("state");
		}
		else if (line.contains("* @category"))
		{
			this.category = line.replace("* @category ", "").trim().toLowerCase();
		}
		else if (line.contains("* @link_tag"))
		{
			this.tagLink = line.replace("* @link_tag ", "").trim().toLowerCase();
		}
		else if (line.contains("* @image"))
		{
			// The path is lowercased along with everything else, so it must match a lowercase
			// image location.
			this.image = line.replace("* @image ", "").trim().toLowerCase();
		}
		else if (line.contains("* @descriptionfile"))
		{
			// This branch must stay before the @description branch. A "@descriptionfile" line also
			// contains "@description" and would otherwise be stored as the description.
			descriptionFile = line.replace("* @descriptionfile ", "").trim();
		}
		else if (line.contains("* @description"))
		{
			this.description = line.replace("* @description ", "").trim();
		}
		else if (line.contains("* @ordernr"))
		{
			// A non-integer value throws NumberFormatException. fromFile catches it and discards
			// the whole entry.
			orderNumber = Integer.parseInt(line.replace("* @ordernr ", "").trim());
		}
		else if (line.contains("* @appversion"))
		{
			tpVersion = line.replace("* @appversion ", "").trim();
		}
		else if (line.contains("* @param"))
		{
			// ActionDocParamInfo.fromLine parses the parameter text and receives the raw line, tag
			// included.
			ActionDocParamInfo param = ActionDocParamInfo.fromLine(line);
			this.params.add(param);
		}
		else if (line.contains("* @note"))
		{
			String newNote = line.replace("* @note ", "").trim();
			notes.add(newNote);
		}
		else if (line.contains("* @require"))
		{
			String newRequirement = line.replace("* @require ", "").trim();
			requires.add(newRequirement);
		}
		else if (line.contains("* @guide"))
		{
			this.guide = line.replace("* @guide ", "").trim();

			// The form "link|title" splits into link and title. With any other number of parts,
			// the whole text stays as the link and no title is set.
			if (this.guide.contains("|"))
			{
				String [] parts = this.guide.split("\\|");
				if (parts.length == 2)
				{
					this.guide = parts[0];
					this.guideTitle = parts[1];
				}
			}
			else if (this.guide.lastIndexOf("/") > -1)
			{
				// Without a pipe, the title comes from the last path segment. Example:
				// "docs/key_press-v2.php" gives "/key_press-v2.php", the replacements reduce that
				// to "key press v2 " minus "v2", and trimming leaves "key press" before
				// StringUtils.capitalizeWords runs.
				String linkName = guide.substring(this.guide.lastIndexOf("/"));
				linkName = linkName.replace(".php", "");
				linkName = linkName.replace("_", " ");
				linkName = linkName.replace("-", " ");
				linkName = linkName.replace("/", "");
				linkName = linkName.replace("v1", "");
				linkName = linkName.replace("v2", "");
				linkName = linkName.replace("v3", "");
				linkName = linkName.trim();
				linkName = StringUtils.capitalizeWords(linkName);
				this.guideTitle = linkName;
			}
			else if (!this.guide.contains("http"))
			{
				// Text with neither a slash nor "http" is cleared, which getHtml treats as having
				// no guide.
				this.guide = "";
				this.guideTitle = "";
			}
		}
		else if (line.contains("* @faq"))
		{
			String faqUrl = line.replace("* @faq ", "").trim();
			ActionDocFaqItem newFaqItem = null;
			// The pipe form passes all parts to the ActionDocFaqItem array constructor. Text with
			// neither a pipe nor a slash adds no item.
			if (faqUrl.contains("|"))
			{
				String [] faqComponents = faqUrl.split("\\|");
				newFaqItem = new ActionDocFaqItem(faqComponents);
			}
			else if (faqUrl.lastIndexOf("/") > -1)
			{
				newFaqItem = new ActionDocFaqItem(faqUrl);
				// The title is derived from the last segment. For a link ending in
				// "/faq?faqId=42", that segment reduces to "42".
				String linkName = faqUrl.substring(faqUrl.lastIndexOf("/"));
				linkName = linkName.replace(".php", "");
				linkName = linkName.replace("_", " ");
				linkName = linkName.replace("-", " ");
				linkName = linkName.replace("v1", "");
				linkName = linkName.replace("v2", "");
				linkName = linkName.replace("v3", "");
				linkName = linkName.replace("/faq?faqId=", "");
				linkName = linkName.trim();
				linkName = StringUtils.capitalizeWords(linkName);
				newFaqItem.setTitle(linkName);
			}

			if (newFaqItem != null)
				this.faqs.add(newFaqItem);
		}
		else if (line.contains("* @platforms"))
		{
			String platformsRaw = line.replace("* @platforms ", "").trim();
			// "all", in any case, expands to the three codes. Otherwise each comma-separated value
			// is trimmed but kept as written, so only lowercase win, mac and lin are recognized
			// later.
			if (!platformsRaw.equalsIgnoreCase("all"))
			{
				String [] platforms = platformsRaw.split(",");
				for (String platform : platforms)
				{
					this.supportedPlatforms.add(platform.trim());
				}
			}
			else
			{
				this.supportedPlatforms.add("win");
				this.supportedPlatforms.add("mac");
				this.supportedPlatforms.add("lin");
			}
		}
	}

	/**
	 * Start of code for comparison sorting
	 */
	static ArrayList<String> orderedCategoryList = new ArrayList<>();
	/**
	 * A category's position in this list is its primary sort rank, and categories not listed sort
	 * after all listed ones. Entries must be lowercase to match parsed categories.
	 */
	static
	{
		orderedCategoryList.add("run");
		orderedCategoryList.add("nav");
		orderedCategoryList.add("input");
		orderedCategoryList.add("keyboard");
		orderedCategoryList.add("mouse");
		orderedCategoryList.add("utility");
		orderedCategoryList.add("tpfunction");
		orderedCategoryList.add("clipboard");
		orderedCategoryList.add("systemapp");
		orderedCategoryList.add("logic");
		orderedCategoryList.add("value"); // data processing
		orderedCategoryList.add("values"); // data processing
		orderedCategoryList.add("state_values");
		orderedCategoryList.add("state_button");
		orderedCategoryList.add("state_text");
		orderedCategoryList.add("state_number");
		orderedCategoryList.add("file");
		orderedCategoryList.add("fileio");
		orderedCategoryList.add("http");
		orderedCategoryList.add("visuals");
		orderedCategoryList.add("media");
		orderedCategoryList.add("obs");
		orderedCategoryList.add("twitch");
		orderedCategoryList.add("slobs");
		orderedCategoryList.add("sldesktop");
		orderedCategoryList.add("streamlabsdesktop");
		orderedCategoryList.add("xsplit");
		orderedCategoryList.add("selive");
		orderedCategoryList.add("ps");
		orderedCategoryList.add("photoshop");
		orderedCategoryList.add("lr");
		orderedCategoryList.add("lightroom");
		orderedCategoryList.add("hue");
	}

	/**
	 * Example: "keyboard" (index 3) sorts before "mouse" (index 4) regardless of order number. Two
	 * entries both in "mouse" are then compared by orderNumber, then getType, then title.
	 */
	@Override
	public int compareTo(ActionDocInfo o)
	{
		int indexA1 = orderedCategoryList.indexOf(this.category);
		int indexA2 = orderedCategoryList.indexOf(o.getCategory());

		// Two unlisted categories return 0 here without reaching the later keys, so their relative
		// order comes from how the sort treats ties, not from order number or title.
		if (indexA1 == -1 && indexA2 == -1)
		{
			return 0;
		}
		else if (indexA1 == -1)
		{
			return 1;
		}
		else if (indexA2 == -1)
		{
			return -1;
		}

		int result = Integer.compare(indexA1, indexA2);
		if (result != 0)
			return result;

		result = Integer.compare(this.orderNumber, o.getOrderNumber());
		if (result != 0)
			return result;

		// This compares getType rather than the field, so the first parsed kind decides.
		result = this.getType().compareTo(o.getType());
		if (result != 0)
			return result;

		return this.title.compareTo(o.getTitle());
	}

	/**
	 * End of code for comparison sorting
	 */

	//
	// Getters and Setters
	//

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	/**
	 * Returns the first element of types when there is one, otherwise the type field. The loop
	 * body runs at most once.
	 */
	public String getType()
	{
		for (String t : types)
		{
			return t;
		}
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getImage()
	{
		return image;
	}

	public void setImage(String image)
	{
		this.image = image;
	}

	public String getCategory()
	{
		return category;
	}

	public void setCategory(String category)
	{
		this.category = category;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public ArrayList<ActionDocParamInfo> getParams()
	{
		return params;
	}

	public void setParams(ArrayList<ActionDocParamInfo> params)
	{
		this.params = params;
	}

	public ArrayList<String> getNotes()
	{
		return notes;
	}

	public void setNotes(ArrayList<String> notes)
	{
		this.notes = notes;
	}

	public String getGuide()
	{
		return guide;
	}

	public String getGuideTitle()
	{
		return guideTitle;
	}

	public void setGuide(String guide)
	{
		this.guide = guide;
	}

	public ArrayList<String> getRequires()
	{
		return requires;
	}

	public void setRequires(ArrayList<String> requires)
	{
		this.requires = requires;
	}

	public String getTagLink()
	{
		return tagLink;
	}

	public void setTagLink(String tagLink)
	{
		this.tagLink = tagLink;
	}

	public ArrayList<ActionDocFaqItem> getFaqs()
	{
		return faqs;
	}

	public ArrayList<String> getTypes()
	{
		return types;
	}

	public void setTypes(ArrayList<String> types)
	{
		this.types = types;
	}

	public int getOrderNumber()
	{
		return orderNumber;
	}

	public void setOrderNumber(int orderNumber)
	{
		this.orderNumber = orderNumber;
	}

	public String getTpVersion()
	{
		return tpVersion;
	}

	public void setTpVersion(String tpVersion)
	{
		this.tpVersion = tpVersion;
	}

	public String getDescriptionFile()
	{
		return descriptionFile;
	}

	public void setDescriptionFile(String descriptionFile)
	{
		this.descriptionFile = descriptionFile;
	}

	/**
	 * The copy receives the same list instances as this object for notes, params, requires and
	 * types, so changing one of those lists through either object shows in both. Faqs, supported
	 * platforms and the guide title are not transferred, so the copy starts with their constructor
	 * defaults.
	 */
	public ActionDocInfo copy()
	{
		ActionDocInfo result = new ActionDocInfo();

		result.setCategory(this.getCategory());
		result.setDescription(this.getDescription());
		result.setDescriptionFile(this.getDescriptionFile());
		result.setGuide(this.getGuide());
		result.setImage(this.getImage());
		result.setNotes(this.getNotes());
		result.setParams(this.getParams());
		result.setRequires(this.getRequires());
		result.setTagLink(this.getTagLink());
		result.setTitle(this.getTitle());
		result.setTypes(this.getTypes());
		result.setTpVersion(this.getTpVersion());
		result.setOrderNumber(this.getOrderNumber());

		return result;
	}

	/**
	 * Removes only the first element equal to the argument. Afterwards getType may report the next
	 * kind, or fall back to the type field.
	 */
	public void removeType(String actionType)
	{
		types.remove(actionType);
	}

	// Generating HTML to copy to site
	public String getHtml()
	{
		// Each section is built as a separate string and then placed into the fixed template.
		// Absent sections are empty strings, so the template needs no conditionals.
		String linkTag = "";
		if (this.getTagLink() != null && !this.getTagLink().isBlank())
		{
			linkTag = " id=\"" + this.getTagLink() + "\" ";
		}

		String catIconUrl = getIconUrlFromCategory(this.getCategory());
		String actionType = StringUtils.capitalizeWords(this.getType());
		String availableSince = this.getTpVersion();
		String actionTypeColor = "";
		// The badge colour depends on the reported kind. For connector or any other kind it stays
		// empty, which leaves an empty background-color value.
		if (this.getType().equalsIgnoreCase("action"))
		{
			actionTypeColor = "#326dbf";
		}
		else if (this.getType().equalsIgnoreCase("event"))
		{
			actionTypeColor = "#6db63b";
		}
		else if (this.getType().equalsIgnoreCase("state"))
		{
			actionTypeColor = "#b63b3b";
		}
		String title = StringUtils.capitalizeWords(this.getTitle());
		String description = "";
		String descriptionExtended = "";
		String descriptionImgPath = "";

		if (this.getDescriptionFile() != null && !this.getDescriptionFile().isBlank())
		{
			// The extended description is read from a fixed directory joined with descriptionFile.
			// A missing file silently omits the section; a read error is printed but does not stop
			// rendering.
			File f = new File("C:\\Users\\user\\Documents\\ExampleCompany\\touch_portal_win\\PhonePCComm\\src\\app\\utils\\docs\\descriptions\\" + this.getDescriptionFile());

			if (f != null && f.exists() && f.isFile())
			{
				try
				{
					String content = FileUtil.readFile(f.getAbsolutePath(), Charsets.UTF_8);
					descriptionExtended += "<div class=\"featureDetailDescriptionExtended\">";
					descriptionExtended += content;
					descriptionExtended += "</div>";
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		// Falls back to the parsed description and then to a fixed placeholder sentence, so the
		// description block always has text.
		if (description == null || description.isBlank())
			description = this.getDescription();
		if (description == null || description.isBlank())
			description = "No description available for this entry...";

		if (this.getImage() != null && !this.getImage().isBlank())
			descriptionImgPath =  "<img class=\"featureDetailImage\" src=\"" + this.getImage() + "\" alt=\"The " + actionType + " '" + title +"' as visible in Touch Portal.\">";

		String params = "";
		// The container and heading are opened only for a non-empty list and closed by the
		// matching check after the loop.
		if (this.getParams().size() > 0)
		{
			params +=  "<div class=\"featureDetailParamsContainer\">";
			params += "<h4>" + actionType + " settings</h4>";
		}
		for (ActionDocParamInfo param : this.getParams())
		{
			params +=  "<div class=\"featureDetailParamsLine\">";
			params += "<div class=\"featureDetailParamsName\">";
			params += param.getName();
			params += "</div>";
			params += "<div class=\"featureDetailParamsDescription\">";
			params += param.getDescriptions();
			params += "</div>";
			params += "</div>";
		}
		if (this.getParams().size() > 0)
		{
			params += "</div>";
		}

		String notes = "";
		if (this.getNotes().size() > 0)
		{
			notes +=  "<div class=\"featureDetailNotesContainer\">";
		}
		for ( String note : this.getNotes())
		{
			notes += "<div class=\"featureDetailNotesBlock\">";
			notes += "<b>Note:</b> " + note;
			notes += "</div>";
		}
		if (this.getNotes().size() > 0)
		{
			notes +=  "</div>";
		}

		String linksList = "";
		// A guide of "-" counts as none. Whichever of the guide or FAQ sections comes first opens
		// the shared links container, and the check at the end closes it once.
		if (this.getGuide() != null && !this.getGuide().isBlank() && !this.getGuide().trim().equalsIgnoreCase("-"))
		{
			if (linksList.isBlank())
			{
				linksList +=  "<div class=\"featureDetailLinksContainer\">";
				linksList +=  "<span class=\"featureDetailLinksLabel\">Links: </span>";
			}

			if (this.getGuideTitle() != null && !this.getGuideTitle().isBlank())
			{
				linksList += "<a class=\"featureDetailLinksItem\" target=\"tpguides\" href=\"" + this.getGuide() + "\">Guide: " + this.getGuideTitle() + "</a>";
			}
			else
			{
				linksList += "<a class=\"featureDetailLinksItem\" target=\"tpguides\" href=\"" + this.getGuide() + "\">Guide</a>";
			}
		}

		if (this.getFaqs() != null && this.getFaqs().size() > 0)
		{
			if (linksList.isBlank())
			{
				linksList +=  "<div class=\"featureDetailLinksContainer\">";
				// When there is no guide, a line break follows the label before the FAQ links.
				linksList += "<span class=\"featureDetailLinksLabel\">Links: </span><br>";
			}

			for (ActionDocFaqItem item : this.getFaqs())
			{
				if (item.getTitle() != null && !item.getTitle().isBlank())
				{
					linksList += "<a class=\"featureDetailLinksItem\" target=\"tpfaq\" href=\"" + item.getUrl() + "\">FAQ Item: " + item.getTitle() + "</a>";
				}
				else
				{
					linksList += "<a class=\"featureDetailLinksItem\" target=\"tpfaq\" href=\"" + item.getUrl() + "\">FAQ Item</a>";
				}
			}
		}
		if (!linksList.isBlank())
		{
			linksList += "</div>";
		}

		String supportedCode = "";
		supportedCode += "<div class=\"featureInfoSupportedPlatformsContainer\">";
		supportedCode += "<div class=\"featureInfoSupportedPlatformsContainer2\">";

		// No platform codes means all three are shown as unknown. Otherwise each platform is shown
		// as available or not, so listing only "win" marks macOS and Linux as not available.
		if ( supportedPlatforms.isEmpty())
		{
			supportedCode += "<div title=\"Unknown on Windows\" class=\"featureInfoSupportedPlatformsPlatformContainer\" style=\"border: 1px solid #a7a7a7; background-color: #e7e7e7;\">";
			supportedCode += "<img class=\"featureInfoSupportedPlatformsIcon\" src=\"https://www.app-docs.example/images/icon_desktop.png\" alt=\"Windows Logo with questionmark indicating it is unknown whether this " + actionType + " is supported on Windows.\">";
			supportedCode += "<span style=\"left: 10px;\">?</span>";
			supportedCode += "</div>";
			supportedCode += "<div title=\"Unknown on macOS\" class=\"featureInfoSupportedPlatformsPlatformContainer\" style=\"border: 1px solid #a7a7a7; background-color: #e7e7e7;\">";
			supportedCode += "<img class=\"featureInfoSupportedPlatformsIcon\" src=\"https://www.app-docs.example/images/icon_ios.png\" alt=\"MacOS Logo with questionmark indicating it is unknown whether this " + actionType + " is supported on macOS.\" >";
			supportedCode += "<span style=\"left: 48px;\">?</span>";
			supportedCode += "</div>";
			supportedCode += "<div title=\"Unknown on Linux\" class=\"featureInfoSupportedPlatformsPlatformContainer\" style=\"border: 1px solid #a7a7a7; background-color: #e7e7e7;\">";
			supportedCode += "<img class=\"featureInfoSupportedPlatformsIcon\" src=\"https://www.app-docs.example/images/icon_linux.png\"  alt=\"Linux Logo with questionmark indicating it is unknown whether this " + actionType + " is supported on Linux.\">";
			supportedCode += "<span style=\"left: 86px;\">?</span>";
			supportedCode += "</div>";
		}
		else
		{
			if (supportedPlatforms.contains("win"))
			{
				supportedCode += "<div title=\"Available on Windows\" class=\"featureInfoSupportedPlatformsPlatformContainer\" style=\"border: 1px solid #a1cf69; background-color: #dbeec4;\">";
				supportedCode += "<img class=\"featureInfoSupportedPlatformsIcon\" src=\"https://www.app-docs.example/images/icon_desktop.png\"  alt=\"Green Windows Logo indicating this " + actionType + " is supported on Windows.\">";
				supportedCode += "</div>";
			}
			else
			{
				supportedCode += "<div title=\"Not available on Windows\" class=\"featureInfoSupportedPlatformsPlatformContainer\" style=\"border: 1px solid #cf6969; background-color: #eec4c4;\">";
				supportedCode += "<img class=\"featureInfoSupportedPlatformsIcon\" src=\"https://www.app-docs.example/images/icon_desktop.png\" alt=\"Red Windows Logo indicating this " + actionType + " is NOT supported on Windows.\">";
				supportedCode += "</div>";
			}
			if (supportedPlatforms.contains("mac"))
			{
				supportedCode += "<div title=\"Available on macOS\" class=\"featureInfoSupportedPlatformsPlatformContainer\" style=\"border: 1px solid #a1cf69; background-color: #dbeec4;\">";
				supportedCode += "<img class=\"featureInfoSupportedPlatformsIcon\" src=\"https://www.app-docs.example/images/icon_ios.png\" alt=\"Green macOS Logo indicating this " + actionType + " is supported on macOS.\" >";
				supportedCode += "</div>";
			}
			else
			{
				supportedCode += "<div title=\"Not available on macOS\" class=\"featureInfoSupportedPlatformsPlatformContainer\" style=\"border: 1px solid #cf6969; background-color: #eec4c4;\">";
				supportedCode += "<img class=\"featureInfoSupportedPlatformsIcon\" src=\"https://www.app-docs.example/images/icon_ios.png\" alt=\"Red macOS Logo indicating this " + actionType + " is NOT supported on macOS.\">";
				supportedCode += "</div>";
			}
			if (supportedPlatforms.contains("lin"))
			{
				supportedCode += "<div title=\"Available on Linux\" class=\"featureInfoSupportedPlatformsPlatformContainer\" style=\"border: 1px solid #a1cf69; background-color: #dbeec4;\">";
				supportedCode += "<img class=\"featureInfoSupportedPlatformsIcon\" src=\"https://www.app-docs.example/images/icon_linux.png\" alt=\"Green Linux Logo indicating this " + actionType + " is supported on Linux.\">";
				supportedCode += "</div>";
			}
			else
			{
				supportedCode += "<div title=\"Not available on Linux\" class=\"featureInfoSupportedPlatformsPlatformContainer\" style=\"border: 1px solid #cf6969; background-color: #eec4c4;\">";
				supportedCode += "<img class=\"featureInfoSupportedPlatformsIcon\" src=\"https://www.app-docs.example/images/icon_linux.png\" alt=\"Red Linux Logo indicating this " + actionType + " is NOT supported on Linux.\" >";
				supportedCode += "</div>";
			}
		}

		supportedCode += "</div>";
		supportedCode += "</div>";

		// The template has fourteen %s slots, filled in the order of the arguments below, so
		// adding or moving a slot needs the same change in the argument list. Argument values are
		// inserted literally, but a percent sign added to the template itself would be read as a
		// format specifier.
		String output = "\n"
			+ "	<div class=\"featureContainer\" %s>\n\n"
			+ "		<div class=\"featureDetailContainer\" id=\"%s\">\n"
			+ "			<h3 class=\"featureDetailTitle\">\n"
			+ "					%s\n"
			+ "			</h3>\n\n"
			+ "			<!-- Image for the actions, event or state -->\n"
			+ "			%s\n\n"
			+ "			<!-- Params -->\n"
			+ "			%s\n\n"
			+ "			<div class=\"featureDetailDescription\">\n"
			+ "					%s\n"
			+ "			</div>\n\n"
			+ "			<!-- Extended Details, if present -->\n"
			+ "			%s\n\n"
			+ "			<!-- Notes, if present -->\n"
			+ "			%s\n\n"
			+ "			<!-- Links -->\n"
			+ "			%s\n\n"
			+ "		</div>\n\n"
			+ "		<div class=\"featureInfoContainer\">\n"
			+ "			<div style=\"position: relative;\">\n"
			+ "				<div class=\"featureInfoType\" style=\"background-color: %s;\">\n"
			+ "					%s\n"
			+ "				</div>\n"
			+ "				<img src=\"%s\" class=\"featureInfoCategoryIcon\" alt=\"Icon showing the Touch Portal category this item belongs to.\">\n"
			+ "			</div>\n\n"
			+ "			<div style=\"position: relative; top: 12px;\">\n"
			+ "				<div class=\"featureInfoType\" style=\"background-color: #646464;\">\n"
			+ "					<p>%s</p>\n"
			+ "					<span>Available since</span>\n"
			+ "				</div>\n"
			+ "				<img src=\"https://www.app-docs.example/images/black_logo256.png\" class=\"featureInfoCategoryIcon\" alt=\"Touch Portal Logo used to accompany the version number this item was available from.\">\n\n"
			+ "			</div>\n\n"
			+ "			%s\n"
			+ "		</div>\n\n"
			+ "	</div>\n";

		// The inner id is the raw title with spaces turned into hyphens and parentheses removed:
		// "Send Key (Once)" becomes "Send-Key-Once".
		output = String.format(output,
			linkTag,
			this.getTitle().replace(" ", "-").replace("(", "").replace(")", ""),
			title,
			descriptionImgPath,
			params,
			description,
			descriptionExtended,
			notes,
			linksList,
			actionTypeColor,
			actionType,
			catIconUrl,
			availableSince,
			supportedCode
		);

		return output;
	}

	// Generating HTML to copy to site
	private static String getIconUrlFromCategory(String category)
	{
		// A switch on a String throws NullPointerException for a null category. Keys must match
		// exactly, and anything unmatched gets the fallback logo image; this includes listed sort
		// categories such as "hue".
		switch (category)
		{
		case "run":
			return "https://www.app-docs.example/docs/images/icon-run.png";
		case "nav":
			return "https://www.app-docs.example/docs/images/icon-nav.png";
		case "keyboard":
			return "https://www.app-docs.example/docs/images/icon-input_keyboard.png";
		case "mouse":
			return "https://www.app-docs.example/docs/images/icon-input_mouse.png";
		case "input":
			return "https://www.app-docs.example/docs/images/icon-input.png";
		case "clipboard":
			return "https://www.app-docs.example/docs/images/icon-utility.png";
		case "systemapp":
			return "https://www.app-docs.example/docs/images/icon-utility.png";
		case "utility":
			return "https://www.app-docs.example/docs/images/icon-utility.png";
		case "logic":
			return "https://www.app-docs.example/docs/images/icon-logic.png";
		case "tpfunction":
			return "https://www.app-docs.example/images/black_logo256.png";
		case "file":
			return "https://www.app-docs.example/docs/images/icon-file.png";
		case "http":
			return "https://www.app-docs.example/docs/images/icon-http.png";
		case "media":
			return "https://www.app-docs.example/docs/images/icon-media.png";
		case "obs":
			return "https://www.app-docs.example/docs/images/icon_obs.png";
		case "ps":
			return "https://www.app-docs.example/docs/images/icon-ps.png";
		case "photoshop":
			return "https://www.app-docs.example/docs/images/icon-ps.png";
		case "visuals":
			return "https://www.app-docs.example/docs/images/icon-visuals.png";
		case "twitch":
			return "https://www.app-docs.example/docs/images/icon-twitch.png";
		case "twitter":
			return "https://www.app-docs.example/docs/images/icon-twitter.png";

		}

		return "https://www.app-docs.example/images/black_logo256.png";
	}

	// Generating Markdown
	public String getMd()
	{
		// Produces a level-three heading, an optional description paragraph, a two-column field
		// table, an optional settings table and an optional notes list, ending with a blank line.
		StringBuilder md = new StringBuilder();

		String title = cleanText(StringUtils.capitalizeWords(this.getTitle()));
		String type = cleanText(this.getType());
		String id = cleanText(this.getTagLink());
		// An empty tag link, which is the default, makes the id the capitalized title with spaces
		// replaced by hyphens. Unlike the HTML id, parentheses are kept.
		if (id == null || id.isBlank())
		{
			id = title.replace(" ", "-");
		}
		String category = cleanText(this.getCategory());
		String description = cleanText(this.getDescription());
		String desktopSupport = cleanText(getSupportedDesktops());
		// appendMdRow skips rows whose value is blank, so an entry without platforms or without
		// recognized requirements has no such row.
		String upgradesRequired = getRequiredsPrettyString();

		md.append("### ").append(title).append("\n\n");

		if (!description.isEmpty())
		{
			md.append(description).append("\n\n");
		}

		md.append("| Field | Value |\n");
		md.append("|---|---|\n");

		appendMdRow(md, "Type", StringUtils.capitalizeFirstLetter(type));
		appendMdRow(md, "ID", id);
		appendMdRow(md, "Category", category);
		appendMdRow(md, "Execution context", "Desktop app");
		appendMdRow(md, "Desktop support", desktopSupport);
		appendMdRow(md, "Mobile app role", "Remote control only");
		appendMdRow(md, "Upgrades required", upgradesRequired);

		md.append("\n");

		if (this.getParams().size() > 0)
		{
			// The heading reads "details" for state entries and "settings" for every other kind.
			if (type.equalsIgnoreCase("state") || type.equalsIgnoreCase("states"))
			{
				md.append("#### " + StringUtils.capitalizeFirstLetter(type) + " details\n\n");
			}
			else
			{
				md.append("#### " + StringUtils.capitalizeFirstLetter(type) + " settings\n\n");
			}

			md.append("| Name | Description |\n");
			md.append("|---|---|\n");
		}

		for (ActionDocParamInfo param : this.getParams())
		{
			md.append("| ")
			.append(cleanTable(param.getName()))
			.append(" | ")
			.append(cleanTable(param.getDescriptions()))
			.append(" |\n");
		}

		if (this.getParams().size() > 0)
		{
			md.append("\n");
		}

		if (this.getNotes() != null && !this.getNotes().isEmpty())
		{
			md.append("#### Notes\n\n");

			for (String note : this.getNotes())
			{
				// Blank notes are skipped, but the heading is written whenever the list is
				// non-empty, even if every note is blank.
				String text = cleanText(note);

				if (!text.isEmpty())
				{
					md.append("- ").append(text).append("\n");
				}
			}
		}

		md.append("\n");

		return md.toString();
	}

	/**
	 * Builds a comma-separated list in the fixed order Windows, macOS, Linux: codes ["lin", "win"]
	 * give "Windows, Linux". Unknown codes are ignored, and no codes give an empty string.
	 */
	private String getSupportedDesktops()
	{
		String result = "";

		if (supportedPlatforms.contains("win"))
		{
			result += "Windows";
		}

		if (supportedPlatforms.contains("mac"))
		{
			if (!result.isBlank())
			{
				result += ", ";
			}

			result += "macOS";
		}

		if (supportedPlatforms.contains("lin"))
		{
			if (!result.isBlank())
			{
				result += ", ";
			}

			result += "Linux";
		}

		return result;
	}

	/**
	 * Codes match case-insensitively and unrecognized ones are dropped: ["PRO", "x", "gu"] gives
	 * "Pro, Graphics Upgrade". An empty list gives an empty string, which omits the row.
	 */
	private String getRequiredsPrettyString()
	{
		String result = "";

		for (String req : this.getRequires())
		{
			String addText = "";

			if (req.equalsIgnoreCase("pro"))
			{
				addText = "Pro";
			}
			else if (req.equalsIgnoreCase("md"))
			{
				addText = "Multiple Devices";
			}
			else if (req.equalsIgnoreCase("gu"))
			{
				addText = "Graphics Upgrade";
			}

			if (!addText.isBlank())
			{
				if (!result.isBlank())
				{
					result += ", ";
				}

				result += addText;
			}
		}

		return result;
	}

	private void appendMdRow(StringBuilder md, String field, String value)
	{
		// Returning early keeps rows with no meaningful value out of the table instead of leaving
		// an empty cell.
		if (value == null || value.trim().isEmpty())
		{
			return;
		}

		md.append("| ")
		.append(cleanTable(field))
		.append(" | ")
		.append(cleanTable(value))
		.append(" |\n");
	}

	/**
	 * Null-safe trim used for every Markdown value; null becomes the empty string.
	 */
	private String cleanText(String value)
	{
		return value == null ? "" : value.trim();
	}

	/**
	 * Escapes pipes and turns every line-break form into <br>, so a value stays inside one table
	 * cell. CRLF is replaced before the single characters so it yields one <br>, not two. Example:
	 * "a|b\r\nc" becomes "a\|b<br>c".
	 */
	private String cleanTable(String value)
	{
		return cleanText(value)
		.replace("|", "\\|")
		.replace("\r\n", "<br>")
		.replace("\n", "<br>")
		.replace("\r", "<br>");
	}
}
