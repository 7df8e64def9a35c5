package app.utils.docs.dummy;

/**
 * Activate when Scene selected (OBS)
 */
public class dummyDocObsWhenSceneSelected {}
