/*
 * Wraps one EventSub-style JSON envelope, a "metadata" object plus a "payload" object, and offers
 * lookups into it along with a set of ready-built sample envelopes. The constructor parses the
 * whole text once through the JSONObject parser. The getters then read that parsed tree: the three
 * metadata getters all go through getMetaData and differ only in the key they read, while
 * getPayload hands back the payload subtree for callers to dig into. Every sample is built by
 * createTestMessage, which splices a payload literal into one fixed envelope. The static fields
 * call it during class initialization, so all samples exist before the class is first used.
 */
package app.integrations.twitch;

import org.json.JSONObject;

/**
 * Because it is itself a JSONObject, every generic accessor such as opt, getJSONObject or toString
 * also works on the whole envelope, not only the getters declared here.
 */
public class EventSubMessage extends JSONObject
{
    /**
     * Parsing happens right here, so text that is not a JSON object makes the parent constructor
     * throw JSONException and no half-built message is ever returned.
     */
    public EventSubMessage(String message)
    {
        super(message);
    }

    public String getMessageId()
    {
        // The "error" value survives only when metadata is missing or is not an object. When
        // metadata exists but lacks message_id, optString yields "" instead, so a caller can tell
        // a broken envelope from a missing field.
        String output = "error";

        JSONObject json = getMetaData();
        if (json != null)
        {
            // optString turns a non-string value into its text and a JSON null into the default.
            // For example, "message_id": 42 gives "42", while "message_id": null gives "".
            output = json.optString("message_id", "");
        }
        return output;
    }

    /**
     * Follows the same rule as getMessageId: "error" when there is no metadata object, "" when the
     * key is absent or null.
     */
    public String getMessageType()
    {
        String output = "error";

        JSONObject json = getMetaData();
        if (json != null)
        {
            output = json.optString("message_type", "");
        }
        return output;
    }

    /**
     * The timestamp comes back exactly as written in the JSON, with no parsing or validation,
     * under the same "error" and "" rules as the other metadata getters.
     */
    public String getMessageTimeStamp()
    {
        String output = "error";

        JSONObject json = getMetaData();
        if (json != null)
        {
            output = json.optString("message_timestamp", "");
        }
        return output;
    }

    /**
     * Returns null in two cases: when the key is absent, and when its value is not an object,
     * since optJSONObject gives null for "metadata": "x". A returned object is the live child, so
     * edits made through it change this message.
     */
    public JSONObject getMetaData()
    {
        if (has("metadata")) 
        {
            return optJSONObject("metadata");
        }
        return null;
    }

    /**
     * Follows the same null rule as getMetaData. For the samples below, the result is the literal
     * passed to createTestMessage, whose "subscription" and "event" objects hold the data under
     * test.
     */
    public JSONObject getPayload()
    {
        if (has("payload")) 
        {
            return optJSONObject("payload");
        }
        return null;
    }

    // EVENTS

    public static EventSubMessage createTestMessage(String msg)
    {
        // The msg text is pasted in raw as the payload value, so it must itself be valid JSON or
        // the constructor throws. The metadata is fixed: every sample reports message_type
        // "notification" and subscription_type "channel.follow" whatever its payload's
        // subscription.type says. Code that routes on metadata therefore sees one type for all
        // samples, and only the payload tells them apart. The \r escapes add carriage returns,
        // which the parser skips as whitespace.
        return new EventSubMessage(
        """
            {\r
                "metadata": {\r
                    "message_id": "befa7b53-d79d-478f-86b9-120f112b044e",\r
                    "message_type": "notification",\r
                    "message_timestamp": "2022-11-16T10:11:12.464757833Z",\r
                    "subscription_type": "channel.follow",\r
                    "subscription_version": "1"\r
                },\r
                "payload": """+msg+"""
            }"""

        );
    }

    /**
     * Each sample is one shared static instance, built in declaration order when the class
     * initializes. A JSONException from any literal would surface as ExceptionInInitializerError
     * and leave the class unusable. In this whisper sample, the message body sits at
     * event.whisper.text.
     */
    public static EventSubMessage TESTMSG_WHISPER_EVENT_01 = createTestMessage("""
    {\r
  "subscription": {\r
    "id": "7297f7eb-3bf5-461f-8ae6-7cd7781ebce3",\r
    "status": "enabled",\r
    "type": "user.whisper.message",\r
    "version": "1",\r
    "condition": {\r
      "user_id": "423374343"\r
    },\r
    "transport": {\r
      "method": "webhook",\r
      "callback": "https://example.com/webhooks/callback"\r
    },\r
    "created_at": "2024-02-23T21:12:33.771005262Z"\r
  },\r
  "event": {\r
    "from_user_id": "423374343",\r
    "from_user_login": "glowillig",\r
    "from_user_name": "glowillig",\r
    "to_user_id": "424596340",\r
    "to_user_login": "quotrok",\r
    "to_user_name": "quotrok",\r
    "whisper_id": "some-whisper-id",\r
    "whisper": {\r
      "text": "a secret"\r
    }\r
  }\r
}"""
    );

    /**
     * Matches the first whisper sample except for whisper_id and the text. Sending both in turn
     * therefore looks like two distinct whispers from the same sender to the same receiver.
     */
    public static EventSubMessage TESTMSG_WHISPER_EVENT_02 = createTestMessage("""
    {\r
  "subscription": {\r
    "id": "7297f7eb-3bf5-461f-8ae6-7cd7781ebce3",\r
    "status": "enabled",\r
    "type": "user.whisper.message",\r
    "version": "1",\r
    "condition": {\r
      "user_id": "423374343"\r
    },\r
    "transport": {\r
      "method": "webhook",\r
      "callback": "https://example.com/webhooks/callback"\r
    },\r
    "created_at": "2024-02-23T21:12:33.771005262Z"\r
  },\r
  "event": {\r
    "from_user_id": "423374343",\r
    "from_user_login": "glowillig",\r
    "from_user_name": "glowillig",\r
    "to_user_id": "424596340",\r
    "to_user_login": "quotrok",\r
    "to_user_name": "quotrok",\r
    "whisper_id": "12345678",\r
    "whisper": {\r
      "text": "a second message of text"\r
    }\r
  }\r
}"""
    );

    // malformed whisper: the text is stored under "text2" instead of "text"
    public static EventSubMessage TESTMSG_WHISPER_EVENT_03_BAD_MESSAGE = createTestMessage("""
    {\r
  "subscription": {\r
    "id": "7297f7eb-3bf5-461f-8ae6-7cd7781ebce3",\r
    "status": "enabled",\r
    "type": "user.whisper.message",\r
    "version": "1",\r
    "condition": {\r
      "user_id": "423374343"\r
    },\r
    "transport": {\r
      "method": "webhook",\r
      "callback": "https://example.com/webhooks/callback"\r
    },\r
    "created_at": "2024-02-23T21:12:33.771005262Z"\r
  },\r
  "event": {\r
    "from_user_id": "423374343",\r
    "from_user_login": "glowillig",\r
    "from_user_name": "glowillig",\r
    "to_user_id": "424596340",\r
    "to_user_login": "quotrok",\r
    "to_user_name": "quotrok",\r
    "whisper_id": "some-whisper-id",\r
    "whisper": {\r
      "text2": "a secret"\r
    }\r
  }\r
}"""
    );

    /**
     * A subscription sample in which tier is a string, "1000", not a number, and is_gift is false,
     * so it exercises the plain, non-gift path.
     */
    public static EventSubMessage TESTMSG_SUBSCRIBE_EVENT_01 = createTestMessage("""
    {\r
        "subscription": {\r
            "id": "f1c2a387-161a-49f9-a165-0f21d7a4e1c4",\r
            "type": "channel.subscribe",\r
            "version": "1",\r
            "status": "enabled",\r
            "cost": 0,\r
            "condition": {\r
               "broadcaster_user_id": "1337"\r
            },\r
             "transport": {\r
                "method": "webhook",\r
                "callback": "https://example.com/webhooks/callback"\r
            },\r
            "created_at": "2019-11-16T10:11:12.634234626Z"\r
        },\r
        "event": {\r
            "user_id": "1234",\r
            "user_login": "cool_user",\r
            "user_name": "Cool_User",\r
            "broadcaster_user_id": "1337",\r
            "broadcaster_user_login": "cooler_user",\r
            "broadcaster_user_name": "Cooler_User",\r
            "tier": "1000",\r
            "is_gift": false\r
        }\r
    }"""
    );

    /**
     * Differs from the first subscription sample in user_id, in tier "2000" and in is_gift true,
     * so it covers the gifted, higher-tier path.
     */
    public static EventSubMessage TESTMSG_SUBSCRIBE_EVENT_02 = createTestMessage("""
    {\r
        "subscription": {\r
            "id": "f1c2a387-161a-49f9-a165-0f21d7a4e1c4",\r
            "type": "channel.subscribe",\r
            "version": "1",\r
            "status": "enabled",\r
            "cost": 0,\r
            "condition": {\r
               "broadcaster_user_id": "1337"\r
            },\r
             "transport": {\r
                "method": "webhook",\r
                "callback": "https://example.com/webhooks/callback"\r
            },\r
            "created_at": "2019-11-16T10:11:12.634234626Z"\r
        },\r
        "event": {\r
            "user_id": "6789",\r
            "user_login": "cool_user",\r
            "user_name": "Cool_User",\r
            "broadcaster_user_id": "1337",\r
            "broadcaster_user_login": "cooler_user",\r
            "broadcaster_user_name": "Cooler_User",\r
            "tier": "2000",\r
            "is_gift": true\r
        }\r
    }"""
    );

    /**
     * A named cheer of 67001 bits. The three lines ending in a backslash are text-block line
     * continuations, so those fields join onto one line of the string without carriage returns;
     * this changes only whitespace.
     */
    public static EventSubMessage TESTMSG_BITS_01 = createTestMessage("""
    {\r
        "subscription": {\r
            "id": "f1c2a387-161a-49f9-a165-0f21d7a4e1c4",\r
            "type": "channel.cheer",\r
            "version": "1",\r
            "status": "enabled",\r
            "cost": 0,\r
            "condition": {\r
                "broadcaster_user_id": "1337"\r
            },\r
             "transport": {\r
                "method": "webhook",\r
                "callback": "https://example.com/webhooks/callback"\r
            },\r
            "created_at": "2019-11-16T10:11:12.634234626Z"\r
        },\r
        "event": {\r
            "is_anonymous": false,\r
            "user_id": "bhfd8894",\
            "user_login": "james",\
            "user_name": "James",\
            "broadcaster_user_id": "1337",\r
            "broadcaster_user_login": "cooler_user",\r
            "broadcaster_user_name": "Cooler_User",\r
            "message": "pogchamp is the ruler",\r
            "bits": 67001\r
        }\r
    }"""
    );

    /**
     * An anonymous cheer: the user fields are JSON null, the message is empty and bits is 500.
     * optString on those user keys returns its default, while getString on them throws.
     */
    public static EventSubMessage TESTMSG_BITS_02 = createTestMessage("""
    {\r
        "subscription": {\r
            "id": "f1c2a387-161a-49f9-a165-0f21d7a4e1c4",\r
            "type": "channel.cheer",\r
            "version": "1",\r
            "status": "enabled",\r
            "cost": 0,\r
            "condition": {\r
                "broadcaster_user_id": "1337"\r
            },\r
             "transport": {\r
                "method": "webhook",\r
                "callback": "https://example.com/webhooks/callback"\r
            },\r
            "created_at": "2019-11-16T10:11:12.634234626Z"\r
        },\r
        "event": {\r
            "is_anonymous": true,\r
            "user_id": null,\r
            "user_login": null, \r
            "user_name": null, \r
            "broadcaster_user_id": "1337",\r
            "broadcaster_user_login": "cooler_user",\r
            "broadcaster_user_name": "Cooler_User",\r
            "message": "",\r
            "bits": 500\r
        }\r
    }"""
    );

    /**
     * A channel-points redemption whose condition.reward_id equals event.reward.id. The reward
     * cost of 100 is a number, and user_input carries the viewer's text.
     */
    public static EventSubMessage TESTMSG_CHANNEL_POINTS_01 = createTestMessage("""
    {\r
        "subscription": {\r
            "id": "f1c2a387-161a-49f9-a165-0f21d7a4e1c4",\r
            "type": "channel.channel_points_custom_reward_redemption.add",\r
            "version": "1",\r
            "status": "enabled",\r
            "cost": 0,\r
            "condition": {\r
                "broadcaster_user_id": "1337",\r
                "reward_id": "92af127c-7326-4483-a52b-b0da0be61c01" \r
            },\r
             "transport": {\r
                "method": "webhook",\r
                "callback": "https://example.com/webhooks/callback"\r
            },\r
            "created_at": "2019-11-16T10:11:12.634234626Z"\r
        },\r
        "event": {\r
            "id": "17fa2df1-ad76-4804-bfa5-a40ef63efe63",\r
            "broadcaster_user_id": "1337",\r
            "broadcaster_user_login": "cool_user",\r
            "broadcaster_user_name": "Cool_User",\r
            "user_id": "9001",\r
            "user_login": "cooler_user",\r
            "user_name": "Cooler_User",\r
            "user_input": "pogchamp",\r
            "status": "unfulfilled",\r
            "reward": {\r
                "id": "92af127c-7326-4483-a52b-b0da0be61c01",\r
                "title": "Test",\r
                "cost": 100,\r
                "prompt": "reward prompt"\r
            },\r
            "redeemed_at": "2020-07-15T17:16:03.17106713Z"\r
        }\r
    }"""
    );

    /**
     * Identical to the first redemption, including the event id, except for reward.title. Anything
     * that deduplicates by event id will treat the two as one redemption.
     */
    public static EventSubMessage TESTMSG_CHANNEL_POINTS_02 = createTestMessage("""
    {\r
        "subscription": {\r
            "id": "f1c2a387-161a-49f9-a165-0f21d7a4e1c4",\r
            "type": "channel.channel_points_custom_reward_redemption.add",\r
            "version": "1",\r
            "status": "enabled",\r
            "cost": 0,\r
            "condition": {\r
                "broadcaster_user_id": "1337",\r
                "reward_id": "92af127c-7326-4483-a52b-b0da0be61c01" \r
            },\r
             "transport": {\r
                "method": "webhook",\r
                "callback": "https://example.com/webhooks/callback"\r
            },\r
            "created_at": "2019-11-16T10:11:12.634234626Z"\r
        },\r
        "event": {\r
            "id": "17fa2df1-ad76-4804-bfa5-a40ef63efe63",\r
            "broadcaster_user_id": "1337",\r
            "broadcaster_user_login": "cool_user",\r
            "broadcaster_user_name": "Cool_User",\r
            "user_id": "9001",\r
            "user_login": "cooler_user",\r
            "user_name": "Cooler_User",\r
            "user_input": "pogchamp",\r
            "status": "unfulfilled",\r
            "reward": {\r
                "id": "92af127c-7326-4483-a52b-b0da0be61c01",\r
                "title": "title",\r
                "cost": 100,\r
                "prompt": "reward prompt"\r
            },\r
            "redeemed_at": "2020-07-15T17:16:03.17106713Z"\r
        }\r
    }"""
    );

    /**
     * A chat notification delivered over websocket transport. Its literal has no \r escapes.
     * notice_type is "resub", and resub is the only non-null notice object; it gives
     * cumulative_months 10 with streak_months null. The chat message text is empty.
     */
    public static EventSubMessage TESTMSG_CHAT_NOTIFICATION_RESUB = createTestMessage("""
    {
      "subscription": {
        "id": "dc1a3cfc-a930-4972-bf9e-0ffc4e7a8996",
        "status": "enabled",
        "type": "channel.chat.notification",
        "version": "1",
        "condition": {
          "broadcaster_user_id": "1971641",
          "user_id": "2914196"
        },
        "transport": {
          "method": "websocket",
          "session_id": "AgoQOtgGkFvXRlSkij343CndhIGY2VsbC1h"
        },
        "created_at": "2023-10-06T18:04:38.807682738Z",
        "cost": 0
      },
      "event": {
        "broadcaster_user_id": "1971641",
        "broadcaster_user_login": "streamer",
        "broadcaster_user_name": "streamer",
        "chatter_user_id": "49912639",
        "chatter_user_login": "viewer23",
        "chatter_user_name": "viewer23",
        "chatter_is_anonymous": false,
        "color": "",
        "badges": [],
        "system_message": "viewer23 subscribed at Tier 1. They've subscribed for 10 months!",
        "message_id": "d62235c8-47ff-a4f4--84e8-5a29a65a9c03",
        "message": {
          "text": "",
          "fragments": []
        },
        "notice_type": "resub",
        "sub": null,
        "resub": {
          "cumulative_months": 10,
          "duration_months": 0,
          "streak_months": null,
          "sub_plan": "1000",
          "is_gift": false,
          "gifter_is_anonymous": null,
          "gifter_user_id": null,
          "gifter_user_name": null,
          "gifter_user_login": null
        },
        "sub_gift": null,
        "community_sub_gift": null,
        "gift_paid_upgrade": null,
        "prime_paid_upgrade": null,
        "pay_it_forward": null,
        "raid": null,
        "unraid": null,
        "announcement": null,
        "bits_badge_tier": null,
        "charity_donation": null,
        "shared_chat_sub": null,
        "shared_chat_resub": null,
        "shared_chat_sub_gift": null,
        "shared_chat_community_sub_gift": null,
        "shared_chat_gift_paid_upgrade": null,
        "shared_chat_prime_paid_upgrade": null,
        "shared_chat_pay_it_forward": null,
        "shared_chat_raid": null,
        "shared_chat_announcement": null,
        "source_broadcaster_user_id": null,
        "source_broadcaster_user_login": null,
        "source_broadcaster_user_name": null,
        "source_message_id": null,
        "source_badges": null
      }
    }  
    """
    );

    /**
     * A power-up redemption in which custom_power_up carries a bits price of 100 instead of the
     * cost field used by the channel-points samples.
     */
    public static EventSubMessage TESTMSG_POWERUP_01 = createTestMessage("""
    {
      "subscription": {
        "id": "f1c2a387-161a-49f9-a165-0f21d7a4e1c4",
        "status": "enabled",
        "type": "channel.custom_power_up_redemption.add",
        "version": "1",
        "condition": {
          "broadcaster_user_id": "1971641",
        },
        "transport": {
          "method": "websocket",
          "session_id": "AgoQOtgGkFvXRlSkij343CndhIGY2VsbC1h"
        },
        "created_at": "2023-10-06T18:04:38.807682738Z",
        "cost": 0
      },
      "event": {
        "broadcaster_user_id": "1971641",
        "broadcaster_user_login": "streamer",
        "broadcaster_user_name": "streamer",
        "user_id": "49912639",
        "user_login": "viewer23",
        "user_name": "viewer23",
        "user_input": "pogchamp",
        "status": "unfulfilled",
        "custom_power_up": {
          "id": "92af127c-7326-4483-a52b-b0da0be61c01",
          "title": "SomeTitle",
          "bits": 100,
          "prompt": "Power-up prompt"
        },
        "redeemed_at": "2020-07-15T17:16:03.17106713Z"
      }
    }"""
    );

    /**
     * A "sub" chat notification with non-empty message text and a filled sub object. The
     * source_broadcaster_ fields are set, while source_message_id and every shared_chat_ object
     * stay null.
     */
    public static EventSubMessage TESTMSG_CHAT_NOTIFICATION_SUB = createTestMessage("""
    {
      "subscription": {
        "id": "dc1a3cfc-a930-4972-bf9e-0ffc4e7a8996",
        "status": "enabled",
        "type": "channel.chat.notification",
        "version": "1",
        "condition": {
          "broadcaster_user_id": "1971641",
          "user_id": "2914196"
        },
        "transport": {
          "method": "websocket",
          "session_id": "AgoQOtgGkFvXRlSkij343CndhIGY2VsbC1h"
        },
        "created_at": "2023-10-06T18:04:38.807682738Z",
        "cost": 0
      },
      "event": {
        "broadcaster_user_id": "1971641",
        "broadcaster_user_login": "streamer",
        "broadcaster_user_name": "streamer",
        "chatter_user_id": "49912639",
        "chatter_user_login": "viewer23",
        "chatter_user_name": "viewer23",
        "chatter_is_anonymous": false,
        "color": "",
        "badges": [],
        "system_message": "viewer23 subscribed at Tier 1. They've subscribed for 10 months!",
        "message_id": "d62235c8-47ff-a4f4--84e8-5a29a65a9c03",
        "message": {
          "text": "Deze heeft wel een message. Even kijken of het werkt?",
          "fragments": []
        },
        "notice_type": "sub",
        "sub": {
          "sub_plan": "1000",
          "is_prime": false,
          "duration_months": 0,
        },
        "resub": null,
        "sub_gift": null,
        "community_sub_gift": null,
        "gift_paid_upgrade": null,
        "prime_paid_upgrade": null,
        "pay_it_forward": null,
        "raid": null,
        "unraid": null,
        "announcement": null,
        "bits_badge_tier": null,
        "charity_donation": null,
        "shared_chat_sub": null,
        "shared_chat_resub": null,
        "shared_chat_sub_gift": null,
        "shared_chat_community_sub_gift": null,
        "shared_chat_gift_paid_upgrade": null,
        "shared_chat_prime_paid_upgrade": null,
        "shared_chat_pay_it_forward": null,
        "shared_chat_raid": null,
        "shared_chat_announcement": null,
        "source_broadcaster_user_id": "12345678",
        "source_broadcaster_user_login": "Source login maren",
        "source_broadcaster_user_name": "Source User Maren",
        "source_message_id": null,
        "source_badges": null
      }
    }    
    """
    );

}
