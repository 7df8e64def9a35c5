/*
 * Shared by the integration tests: listens on the program's PubSub bus during each test
 * (registered as a JUnit extension field) and keeps every event message the integrations post
 * (state changes, awareness changes, their own messages), so a test can evaluate an event on a
 * button as HandleStateChangesService does (every message goes to the events of the pages shown).
 * Global events hear only the message types GlobalEventManager subscribes to: a test of a global
 * event adds it there (Flows.globalEvent) instead.
 */
package app.integrations;

import app.FxTestSupport;
import app.core.api.actions.BaseAction;
import app.core.api.events.BaseEventMsg;
import app.utils.PubSub;

import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

public final class BusRecorder implements BeforeEachCallback, AfterEachCallback {

	private final List<BaseEventMsg> seen = new CopyOnWriteArrayList<>();

	@Override
	public void beforeEach(ExtensionContext context) {
		PubSub.get().register(this);
	}

	@Override
	public void afterEach(ExtensionContext context) {
		PubSub.get().unregister(this);
	}

	@Subscribe
	public void onMessage(BaseEventMsg msg) {
		seen.add(msg);
	}

	public <T> List<T> of(Class<T> type) {
		List<T> result = new ArrayList<>();
		for (BaseEventMsg m : seen) {
			if (type.isInstance(m)) {
				result.add(type.cast(m));
			}
		}
		return result;
	}

	/** True when the event on a button matches (evaluate gives 1) one of the messages seen so far. */
	public boolean fires(BaseAction event) {
		for (BaseEventMsg m : seen) {
			if (event.evaluate(m, null, -1, -1, m.getLocalStates(), null) == 1) {
				return true;
			}
		}
		return false;
	}

	public void clear() {
		seen.clear();
	}

	/** A client fills its lists on its own thread: a read that meets it doing so counts as "not yet". */
	public static FxTestSupport.Check offThread(FxTestSupport.Check check) {
		return () -> {
			try {
				return check.holds();
			} catch (ConcurrentModificationException filling) {
				return false;
			}
		};
	}
}
