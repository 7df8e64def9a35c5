/*
 * Base of the OBS scene collection models. It holds the collection's name, which is all the
 * connection reports about a collection, and leaves switching to the protocol-specific
 * subclasses. A collection with an empty name is the placeholder
 * Obs.getSceneCollectionByName hands back for an unknown name, and isValid tells it apart.
 */
package app.integrations.obs.v2;

public abstract class ObsSceneCollection {

	private String name = "";

	public ObsSceneCollection(String name) {
		setName(name);
	}

	/**
	 * Queues the request that makes this scene collection the current one in OBS.
	 */
	public abstract void setActive();

	/**
	 * Only a non-empty name counts as a known scene collection.
	 */
	public boolean isValid() {
		return !name.isEmpty();
	}

	public String getName() {
		return name;
	}

	/**
	 * A null name is stored as an empty one, so the collection is then treated as unknown.
	 */
	public void setName(String name) {
		this.name = name == null ? "" : name;
	}

	@Override
	public String toString() {
		return name;
	}
}
