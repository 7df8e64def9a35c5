package app.utils.docs.dummy;

/**
 * Activate when previous scene is selected
 */
public class dummyDocObsWhenPreviousSceneSelected {}
