/*
 * Notifications kept by NotificationManager: each change is written encrypted to notifications.dat
 * and load() reads the same list back; a repeated notification refreshes the stored one, and
 * alerts that come again turn unread.
 */
package app.core.notifications;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.FxTestSupport;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NotificationManagerTest {

	private final String tag = "NT" + Long.toString(System.nanoTime(), 36) + "_";

	@BeforeAll
	static void startToolkit() {
		FxTestSupport.startFx();
	}

	@AfterEach
	void removeOwn() {
		NotificationManager.get().removeNotificationWithIdPart(tag);
	}

	private Notification make(String id, int level, long created) {
		Notification n = new Notification();
		n.setId(tag + id);
		n.setTitle("Title " + id);
		n.setMessage("Message " + id);
		n.setDateCreated(new Date(created));
		n.setDateLastUpdated(new Date(created));
		n.setImportanceLevel(level);
		n.setRead(false);
		return n;
	}

	private List<Notification> own() {
		List<Notification> result = new ArrayList<>();
		for (Notification n : NotificationManager.get().getNotifications()) {
			if (n.getId().startsWith(tag)) {
				result.add(n);
			}
		}
		return result;
	}

	@Test
	void notificationsAreStoredEncryptedAndLoadedBackInOrder() throws Exception {
		Notification alert = make("alert", Notification.LEVEL_RED, 1000);
		alert.setPinnedToTop(true);
		alert.setPluginOwner(true);
		alert.setOwnerPluginId("plugin" + tag);
		alert.addCustomAction(new NotificationAction.Builder().id("1").name("Open").type(NotificationAction.TYPE_GOTO_URL)
				.url("http://localhost/help").addData("a", "b").build());
		NotificationManager.get().addNotification(make("older", Notification.LEVEL_NORMAL, 2000));
		NotificationManager.get().addNotification(alert);
		NotificationManager.get().addNotification(make("newer", Notification.LEVEL_NORMAL, 3000));

		String raw = Files.readString(NotificationManager.DATAFILE_PATH, StandardCharsets.UTF_8);
		assertFalse(raw.contains(tag), "notifications.dat is not plain text");

		NotificationManager.get().load();
		List<Notification> read = own();
		assertEquals(List.of(tag + "alert", tag + "newer", tag + "older"), read.stream().map(Notification::getId).toList());
		Notification back = read.get(0);
		assertEquals("Title alert", back.getTitle());
		assertEquals("Message alert", back.getMessage());
		assertEquals(1000, back.getDateCreated().getTime());
		assertEquals(Notification.LEVEL_RED, back.getImportanceLevel());
		assertTrue(back.isPinnedToTop());
		assertTrue(back.isPluginOwner());
		assertEquals("plugin" + tag, back.getOwnerPluginId());
		NotificationAction action = back.getCustomActions().get(0);
		assertEquals("Open", action.getName());
		assertEquals("http://localhost/help", action.getUrl());
		assertEquals(List.of("a", "b"), action.getData());
	}

	@Test
	void aRepeatedNotificationRefreshesTheStoredOneAndOnlyAlertsTurnUnread() throws Exception {
		NotificationManager.get().addNotification(make("info", Notification.LEVEL_NORMAL, 1000));
		NotificationManager.get().addNotification(make("alert", Notification.LEVEL_RED, 1000));
		NotificationManager.get().setAsRead(tag + "INFO");
		NotificationManager.get().setAsRead(tag + "alert");
		int unread = NotificationManager.get().getUnreadNotificationCount();

		NotificationManager.get().addNotification(make("info", Notification.LEVEL_NORMAL, 5000));
		NotificationManager.get().addNotification(make("alert", Notification.LEVEL_RED, 5000));

		assertEquals(2, own().size());
		assertEquals(unread + 1, NotificationManager.get().getUnreadNotificationCount());
		for (Notification n : own()) {
			assertEquals(n.getId().endsWith("alert"), n.isNotRead(), n.getId());
			assertTrue(n.getDateLastUpdated().getTime() > 5000, "the stored entry is refreshed");
			assertEquals(1000, n.getDateCreated().getTime());
		}

		NotificationManager.get().load();
		assertTrue(own().stream().anyMatch(n -> n.getId().endsWith("info") && n.isRead()), "read state is stored");
	}
}
