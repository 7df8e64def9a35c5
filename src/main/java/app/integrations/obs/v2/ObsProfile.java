/*
 * Base of the OBS profile models. It holds the profile's name, which is all the connection reports
 * about a profile, and leaves switching to the protocol-specific subclasses. A profile with an
 * empty name is the placeholder Obs.getProfileByName hands back for an unknown name, and isValid
 * tells it apart.
 */
package app.integrations.obs.v2;

public abstract class ObsProfile {

	private String name = "";

	public ObsProfile(String name) {
		setName(name);
	}

	/**
	 * Queues the request that makes this profile the current one in OBS.
	 */
	public abstract void setActive();

	/**
	 * Only a non-empty name counts as a known profile.
	 */
	public boolean isValid() {
		return !name.isEmpty();
	}

	public String getName() {
		return name;
	}

	/**
	 * A null name is stored as an empty one, so the profile is then treated as unknown.
	 */
	public void setName(String name) {
		this.name = name == null ? "" : name;
	}

	@Override
	public String toString() {
		return name;
	}
}
