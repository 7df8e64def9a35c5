/*
 * Bean for one channel points custom reward as Twitch's Helix API describes it. fromJson fills it
 * from a reward object of the custom_rewards endpoint, the editor fills it from its form, and
 * TwitchApi reads it back through the getters to build create and update requests. The three
 * limit settings are nested beans, and a model built by fromJson always carries all three. Two
 * models are equal when their ids are equal, which is what removing a reward from a list relies on.
 */
package app.integrations.twitch;

import app.frames.Messages;

import java.util.Objects;

import org.json.JSONObject;

public class TwitchCustomRewardModel {

	/**
	 * Text colours of the status label in the settings list: paused, disabled and active.
	 */
	private static final String STATUS_COLOR_PAUSED = "#ffb84d";
	private static final String STATUS_COLOR_DISABLED = "#8c8c8c";
	private static final String STATUS_COLOR_ACTIVE = "#6fd36f";

	private String id = "";
	private String title = "";
	private String prompt = "";
	private int cost = 1;
	private String background_color = "";
	private boolean is_enabled = true;
	private boolean is_paused = false;
	private boolean is_user_input_required = false;
	private boolean should_redemptions_skip_request_queue = false;
	/**
	 * Twitch sends a timestamp or null here; the editor stores the text of its cooldown field.
	 */
	private String cooldown_expires_at = "";

	private MaxPerStreamSetting max_per_stream_setting;
	private MaxPerUserPerStreamSetting max_per_user_per_stream_setting;
	private GlobalCooldownSetting global_cooldown_setting;

	/**
	 * Reads a reward object such as {"id":"..","title":"..","cost":100,"is_enabled":true,
	 * "max_per_stream_setting":{"is_enabled":false,"max_per_stream":0},...}. Missing fields keep
	 * their defaults, and missing settings objects become disabled settings.
	 */
	public static TwitchCustomRewardModel fromJson(JSONObject json) {
		TwitchCustomRewardModel model = new TwitchCustomRewardModel();

		model.id = json.optString("id", "");
		model.title = json.optString("title", "");
		model.prompt = json.optString("prompt", "");
		model.cost = json.optInt("cost", 1);
		model.background_color = json.optString("background_color", "");
		model.is_enabled = json.optBoolean("is_enabled", true);
		model.is_paused = json.optBoolean("is_paused", false);
		model.is_user_input_required = json.optBoolean("is_user_input_required", false);
		model.should_redemptions_skip_request_queue = json.optBoolean("should_redemptions_skip_request_queue", false);
		// A JSON null reads as ""
		model.cooldown_expires_at = json.isNull("cooldown_expires_at") ? "" : json.optString("cooldown_expires_at", "");

		model.max_per_stream_setting = new MaxPerStreamSetting();
		JSONObject maxPerStream = json.optJSONObject("max_per_stream_setting");
		if(maxPerStream != null) {
			model.max_per_stream_setting.setIs_enabled(maxPerStream.optBoolean("is_enabled", false));
			model.max_per_stream_setting.setMax_per_stream(maxPerStream.optInt("max_per_stream", 0));
		}

		model.max_per_user_per_stream_setting = new MaxPerUserPerStreamSetting();
		JSONObject maxPerUser = json.optJSONObject("max_per_user_per_stream_setting");
		if(maxPerUser != null) {
			model.max_per_user_per_stream_setting.setIs_enabled(maxPerUser.optBoolean("is_enabled", false));
			model.max_per_user_per_stream_setting.setMax_per_user_per_stream(maxPerUser.optInt("max_per_user_per_stream", 0));
		}

		model.global_cooldown_setting = new GlobalCooldownSetting();
		JSONObject cooldown = json.optJSONObject("global_cooldown_setting");
		if(cooldown != null) {
			model.global_cooldown_setting.setIs_enabled(cooldown.optBoolean("is_enabled", false));
			model.global_cooldown_setting.setGlobal_cooldown_seconds(cooldown.optInt("global_cooldown_seconds", 0));
		}

		return model;
	}

	/**
	 * Paused wins over disabled, so a paused and disabled reward shows as paused.
	 */
	public String getStatusText() {
		if(is_paused) {
			return Messages.getString("General.paused");
		}
		if(!is_enabled) {
			return Messages.getString("General_off");
		}
		return Messages.getString("General_on");
	}

	/**
	 * CSS colour for the status text, in the same order of precedence as getStatusText.
	 */
	public String getStatusColorCode() {
		if(is_paused) {
			return STATUS_COLOR_PAUSED;
		}
		if(!is_enabled) {
			return STATUS_COLOR_DISABLED;
		}
		return STATUS_COLOR_ACTIVE;
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj) {
			return true;
		}
		if(!(obj instanceof TwitchCustomRewardModel)) {
			return false;
		}
		return Objects.equals(id, ((TwitchCustomRewardModel) obj).id);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPrompt() {
		return prompt;
	}

	public void setPrompt(String prompt) {
		this.prompt = prompt;
	}

	public int getCost() {
		return cost;
	}

	public void setCost(int cost) {
		this.cost = cost;
	}

	public String getBackground_color() {
		return background_color;
	}

	public void setBackground_color(String background_color) {
		// A null would break the isBlank checks in TwitchApi
		this.background_color = background_color == null ? "" : background_color;
	}

	public boolean getIs_enabled() {
		return is_enabled;
	}

	public void setIs_enabled(boolean is_enabled) {
		this.is_enabled = is_enabled;
	}

	public boolean getIs_paused() {
		return is_paused;
	}

	public void setIs_paused(boolean is_paused) {
		this.is_paused = is_paused;
	}

	public boolean getIs_user_input_required() {
		return is_user_input_required;
	}

	public void setIs_user_input_required(boolean is_user_input_required) {
		this.is_user_input_required = is_user_input_required;
	}

	public boolean getShould_redemptions_skip_request_queue() {
		return should_redemptions_skip_request_queue;
	}

	public void setShould_redemptions_skip_request_queue(boolean should_redemptions_skip_request_queue) {
		this.should_redemptions_skip_request_queue = should_redemptions_skip_request_queue;
	}

	public void setCooldown_expires_at(String cooldown_expires_at) {
		this.cooldown_expires_at = cooldown_expires_at;
	}

	public MaxPerStreamSetting getMax_per_stream_setting() {
		return max_per_stream_setting;
	}

	public void setMax_per_stream_setting(MaxPerStreamSetting max_per_stream_setting) {
		this.max_per_stream_setting = max_per_stream_setting;
	}

	public MaxPerUserPerStreamSetting getMax_per_user_per_stream_setting() {
		return max_per_user_per_stream_setting;
	}

	public void setMax_per_user_per_stream_setting(MaxPerUserPerStreamSetting max_per_user_per_stream_setting) {
		this.max_per_user_per_stream_setting = max_per_user_per_stream_setting;
	}

	public GlobalCooldownSetting getGlobal_cooldown_setting() {
		return global_cooldown_setting;
	}

	public void setGlobal_cooldown_setting(GlobalCooldownSetting global_cooldown_setting) {
		this.global_cooldown_setting = global_cooldown_setting;
	}

	/**
	 * Limit on redemptions per stream; off by default.
	 */
	public static class MaxPerStreamSetting {
		private boolean is_enabled = false;
		private int max_per_stream = 0;

		public boolean getIs_enabled() {
			return is_enabled;
		}

		public void setIs_enabled(boolean is_enabled) {
			this.is_enabled = is_enabled;
		}

		public int getMax_per_stream() {
			return max_per_stream;
		}

		public void setMax_per_stream(int max_per_stream) {
			this.max_per_stream = max_per_stream;
		}
	}

	/**
	 * Limit on redemptions per user per stream; off by default.
	 */
	public static class MaxPerUserPerStreamSetting {
		private boolean is_enabled = false;
		private int max_per_user_per_stream = 0;

		public boolean getIs_enabled() {
			return is_enabled;
		}

		public void setIs_enabled(boolean is_enabled) {
			this.is_enabled = is_enabled;
		}

		public int getMax_per_user_per_stream() {
			return max_per_user_per_stream;
		}

		public void setMax_per_user_per_stream(int max_per_user_per_stream) {
			this.max_per_user_per_stream = max_per_user_per_stream;
		}
	}

	/**
	 * Cooldown in seconds between two redemptions by anyone; off by default.
	 */
	public static class GlobalCooldownSetting {
		private boolean is_enabled = false;
		private int global_cooldown_seconds = 0;

		public boolean getIs_enabled() {
			return is_enabled;
		}

		public void setIs_enabled(boolean is_enabled) {
			this.is_enabled = is_enabled;
		}

		public int getGlobal_cooldown_seconds() {
			return global_cooldown_seconds;
		}

		public void setGlobal_cooldown_seconds(int global_cooldown_seconds) {
			this.global_cooldown_seconds = global_cooldown_seconds;
		}
	}
}
