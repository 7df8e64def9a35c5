/*
 * Turns one raw Twitch IRC chat line into a message object, or returns null and logs an error if
 * any step throws. fromTwitch splits the line at its first " :". The part before it is the tags
 * text, which gives the flags, badges, id, source room, colour and sub months. The part after it
 * gives the sender, taken from the prefix, and the chat text, which starts at the " :" after
 * "PRIVMSG". Badge flags are only ever switched on, so each parse starts from a fresh object.
 */
package app.integrations.twitch;

import app.core.logging.Logger;
import app.utils.StringUtils;

public class TwitchIncomingChatMessage {
	private String message = "";
	private String sender = "";
	private String id = "";
	/**
	 * Stays "-1" until a room id is set; setChatroomSource also maps a null id back to "-1".
	 */
	private String sourceChannelId = "-1";
	/**
	 * Kept when the tags have no colour, or when the parsed colour is null, because setSenderColor
	 * ignores null.
	 */
	private String senderColor = "#FF0F5F";
	private boolean isMod = false, isSub = false, isStaff = false, isTurbo = false,
			isBroadcaster = false, isAdmin = false, isVip = false, isAmbassador = false,
			isFirstMessage = false, isHighlightedMessage = false;

	/**
	 * Number of months taken from badge-info; it stays 0 when that tag is absent or not a number.
	 */
	private int subCount = 0;

	/**
	 * Parses an incoming message and returns the parsed data. Will return null if the message cannot be parsed
	 *
	 * @param incomingString The string to parse
	 * @return the parsed result
	 */
	public static TwitchIncomingChatMessage fromTwitch(String incomingString) {
		/*
		 * Section #1 of the message.
		 * You can get the user name from this section of the incoming message.
		 * Section 1 always starts with : and name, the name then always ends with !
		 *
		 * Section #2 of the message.
		 * You can get information about the type of user that sent the message from this section of the incoming message.
		 * This section always starts with PRIVMSG and contains: #channelname :message
		 *
		 */
		TwitchIncomingChatMessage msg = new TwitchIncomingChatMessage();
		// Any runtime exception in the steps below is caught, logged and turned into a null
		// result. For example, a line without "PRIVMSG" gives index -1, so substring throws.
		try {
			int section2Start = incomingString.indexOf("PRIVMSG");

			// The tags section ends at the first " :", before the sender and the message text
			int tagsEnd = incomingString.indexOf(" :");
			// With no " :" the tags string is empty, and every contains check below is false.
			String tags = tagsEnd >= 0 ? incomingString.substring(0, tagsEnd) : "";

			// Get and set the flags of this message
			msg.setMod(tags.contains("mod=1;"));
			msg.setFirstMessage(tags.contains("first-msg=1;"));
			msg.setHighlightedMessage(tags.contains("msg-id=highlighted-message;"));

			// Get and set any badges that are set for the user
			msg.parseBadges(tags);

			// Get and set the message id
			msg.parseId(tags);

			// Get and set the source chatroom id:
			if (tags.contains("source-room-id=")) {
				// Used only when the line carries a source-room-id tag; otherwise the id comes
				// from TwitchApi.getChannelId().
				msg.setChatroomSource(StringUtils.parse(tags, "source-room-id=", ";"));
			} else {
				msg.setChatroomSource(TwitchApi.getChannelId());
			}

			// Sets the sender color if present
			if (tags.contains("color=")) {
				msg.setSenderColor(StringUtils.parse(tags, "color=", ";"));
			}
			// Finds and sets the correct sub length if any
			if (tags.contains("badge-info=subscriber")) {
				int start = tags.indexOf("badge-info=subscriber");
				// Skip past "badge-info=subscriber/"
				start = start + 22;
				int end = tags.indexOf(";", start);

				// Finds the sub amount and sets the sub amount to the sender
				String subAmountString = tags.substring(start, end);
				int subAmount = 0;
				// A non-numeric value, such as an empty string, leaves the count at 0 instead of
				// failing the whole parse.
				try {
					subAmount = Integer.parseInt(subAmountString);
				} catch (Exception e) {
					subAmount = 0;
				}

				msg.setSubCount(subAmount);
			}

			/*
			 * Get the message out of the section
			 */
			String sub = incomingString.substring(section2Start);
			/* We should have this now: PRIVMSG #channelname :This is a chat message! */
			int sectionMsg = sub.indexOf(" :");
			// So now sectionMsg contains the index number of where to get the message
			String chatMessage = sub.substring(sectionMsg + 2).replaceAll("(\\r|\\n)", "");

			/*
			 * Now get the name of the sender
			 */
			int section1Start = incomingString.indexOf(" :");
			int sectionEndName = incomingString.indexOf("!", section1Start);
			String sender = incomingString.substring(section1Start + 2, sectionEndName);
			msg.setMessage(chatMessage);
			msg.setSender(sender);

			// Returns the message
			return msg;
		} catch (Exception e) {
			Logger.get().logError("Twitch", "Failed to parse chat message: " + e.getMessage());
		}

		return null;
	}

	/**
	 * Searching for ";id=" with its leading semicolon keeps keys such as "user-id=" from matching.
	 * For "...;id=abc;..." the +4 skips ";id=" and the id is "abc". If there is no match, the id
	 * stays "".
	 */
	private void parseId(String incomingString) {
		int start = incomingString.indexOf(";id=");
		int end = incomingString.indexOf(";", start + 4);

		if (!(start == -1 || end == -1)) {
			if (start < end) {
				id = incomingString.substring(start + 4, end);
			}
		}
	}

	/**
	 * Takes the value after ";badges=" (8 characters) up to the next semicolon and splits it on
	 * commas. Each flag is set when any badge contains its keyword, and both "subscriber" and
	 * "founder" count as a sub.
	 */
	private void parseBadges(String incomingString) {
		// @badge-info=subscriber/1;; @badge-info=;badges=sub-gifter/1; @badge-info=subscriber/1;
		int start = incomingString.indexOf(";badges=");
		int end = incomingString.indexOf(";", start + 6);

		// Gets the string from that start to end and then splits by , to get all different badges
		String badgesRow = incomingString.substring(start + 8, end);
		String[] badges = badgesRow.split(",");

		// Check all badges and set the correct type bool
		for (String badge : badges) {
			if (badge.trim().contains("subscriber") || badge.trim().contains("founder")) {
				isSub = true;
			}
			if (badge.trim().contains("staff")) {
				isStaff = true;
			}
			if (badge.trim().contains("turbo")) {
				isTurbo = true;
			}
			if (badge.trim().contains("broadcaster")) {
				isBroadcaster = true;
			}
			if (badge.trim().contains("admin")) {
				isAdmin = true;
			}
			if (badge.trim().contains("vip")) {
				isVip = true;
			}
			if (badge.trim().contains("ambassador")) {
				isAmbassador = true;
			}
		}
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	/**
	 * A null id is stored as "-1", so getChatroomSource never returns null.
	 */
	private void setChatroomSource(String channelSourceId) {
		if (channelSourceId == null) {
			this.sourceChannelId = "-1";
		} else {
			this.sourceChannelId = channelSourceId;
		}
	}

	public String getChatroomSource() {
		return sourceChannelId;
	}

	public boolean isMod() {
		return isMod;
	}

	public void setMod(boolean isMod) {
		this.isMod = isMod;
	}

	public boolean isSub() {
		return isSub;
	}

	public void setSub(boolean isSub) {
		this.isSub = isSub;
	}

	public boolean isStaff() {
		return isStaff;
	}

	public void setStaff(boolean isStaff) {
		this.isStaff = isStaff;
	}

	public boolean isTurbo() {
		return isTurbo;
	}

	public void setTurbo(boolean isTurbo) {
		this.isTurbo = isTurbo;
	}

	public boolean isBroadcaster() {
		return isBroadcaster;
	}

	public void setBroadcaster(boolean isBroadcaster) {
		this.isBroadcaster = isBroadcaster;
	}

	public boolean isAdmin() {
		return isAdmin;
	}

	public void setAdmin(boolean isAdmin) {
		this.isAdmin = isAdmin;
	}

	public boolean isVip() {
		return isVip;
	}

	public void setVip(boolean isVip) {
		this.isVip = isVip;
	}

	public boolean isFirstMessage() {
		return isFirstMessage;
	}

	public void setFirstMessage(boolean isFirstMessage) {
		this.isFirstMessage = isFirstMessage;
	}

	public int getSubCount() {
		return subCount;
	}

	public void setSubCount(int subCount) {
		this.subCount = subCount;
	}

	public boolean isAmbassador() {
		return isAmbassador;
	}

	public void setAmbassador(boolean isAmbassador) {
		this.isAmbassador = isAmbassador;
	}

	public boolean isHighlightedMessage() {
		return isHighlightedMessage;
	}

	public void setHighlightedMessage(boolean isHighlightedMessage) {
		this.isHighlightedMessage = isHighlightedMessage;
	}

	public String getId() {
		return id;
	}

	public void setId(String newId) {
		this.id = newId;
	}

	public String getSenderColor() {
		return senderColor;
	}

	/**
	 * Null is ignored, so the colour stays at its previous value or the default.
	 */
	public void setSenderColor(String hexColor) {
		if (hexColor != null) {
			this.senderColor = hexColor;
		}
	}
}
