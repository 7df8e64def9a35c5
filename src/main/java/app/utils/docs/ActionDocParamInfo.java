/*
 * Turns one "* @param" doc-comment line into a record of a parameter's name, its description and
 * any listed choices. Only fromLine fills the options, and getOptions returns the stored list
 * itself.
 */
package app.utils.docs;

import app.utils.Tools;

import java.util.ArrayList;

public class ActionDocParamInfo {
	private String name;
	private String descriptions;
	private ArrayList<String> options= new ArrayList<>();
	
	public static ActionDocParamInfo fromLine(String line) {
		ActionDocParamInfo out= new ActionDocParamInfo();
		
		var data= line.replace("* @param", "").trim();
		
		out.setName(Tools.parseFrom(data, "{", "}")); // get the name
		// The name's braced text is removed first so the next parse finds the options braces, not
		// the name again.
		data= data.replace("{"+out.getName()+"}", "");
		
		// check for options
		var optionsString= Tools.parseFrom(data, "{", "}");
		if(optionsString != null && !optionsString.isBlank()) {
			optionsString= optionsString.replace("{", "").replace("}", "");
			String[] tokens= optionsString.split(",");
			for(String token: tokens) {
				// Blank tokens, as in "a,,b", are skipped.
				if(!token.trim().isBlank())
					out.addOptions(token.trim());
			}
			// Only the text before the options braces is kept, so the description must come before
			// them.
			data= data.substring(0, data.indexOf("{")).replace("{", "");
		}
		
		out.setDescriptions(data.trim());
		return out;
	}
	
	private void addOptions(String val) {
		options.add(val);
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescriptions() {
		return descriptions;
	}

	public void setDescriptions(String descriptions) {
		this.descriptions = descriptions;
	}

	public ArrayList<String> getOptions() {
		return options;
	}

	public void setOptions(ArrayList<String> options) {
		this.options = options;
	}
	
}
